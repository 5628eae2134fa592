import java.util.Vector;

/**
 * 角色基类，保存属性、计时、入口与消息。
 */
public class BaseScreen {
    /**
     * 共享数据模型。
     */
    protected GameModel model;

    /**
     * 属性表：[5] 等级，[9] 方向，[10] 移动状态，[11] 朝向，[13] 槽位，[20] 类型，[22] 步长，[60] 组号。
     */
    protected byte[] attrs = new byte[61];

    /**
     * 统计数值。
     */
    protected short[] scores = new short[22];

    /**
     * 计时：[0] 累计时间，[1] 每级所需时间。
     */
    protected int[] timers = new int[2];

    /**
     * 动作入口，每行 16 列。
     */
    protected byte[][] entries = new byte[21][16];

    /**
     * 待处理的消息队列。
     */
    protected Vector messages = new Vector();

    /**
     * 是否已结束。
     */
    protected boolean finished;

    /**
     * 是否处于激活状态。
     */
    protected boolean active;

    /**
     * 当前槽位。
     */
    protected byte currentSlot;

    /**
     * 地图上的像素坐标。
     */
    protected int x, y;

    /**
     * @param model 共享数据模型
     */
    public BaseScreen (GameModel model) {
        this.model = model;
    }

    /**
     * 激活或停用角色。
     *
     * @param on 是否激活
     */
    void activate (boolean on) {
        active = on;
    }

    /**
     * @return 是否已结束
     */
    boolean isFinished () {
        return finished;
    }

    /**
     * 设置方向、朝向与移动状态。
     *
     * @param dir    方向：0 下，1 右，2 上，3 左
     * @param facing 朝向
     * @param moving 移动状态，1 为行走
     */
    void setMotion (int dir, int facing, int moving) {
        attrs[9] = (byte)dir;
        attrs[11] = (byte)facing;
        attrs[10] = (byte)moving;
    }

    /**
     * 更新槽位状态：类型 0 为升一级。
     *
     * @param kind  更新类型
     * @param slot  槽位
     * @param value 数值
     * @param flag  保留参数
     */
    void updateSlot (int kind, int slot, int value, boolean flag) {
        // Kind 0 spends one level's time on a level; kind 1, the slot change, needs nothing here
        // beyond what setStage sets itself.
        if (kind == 0) {
            attrs[5] ++;
            timers[0] -= timers[1];
        }
    }
}
