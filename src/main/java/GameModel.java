/**
 * 共享数据模型：玩家、队伍、地图与界面状态。
 */
public class GameModel {
    /**
     * 调试开关，发布版本为 false。
     */
    public static boolean debugMode = false;

    /**
     * 当前模式，调试模式下为 1。
     */
    public static byte mode;

    /**
     * 主游戏视图。
     */
    public GameView canvas;

    /**
     * 玩家。
     */
    public ActionScreen player;

    /**
     * 队伍中的英雄。
     */
    public ActionScreen[] heroes;

    /**
     * 地图绘制器。
     */
    public MapPainter painter;

    /**
     * 消息框，首次使用时创建。
     */
    public MessageBox dialog;

    /**
     * 文本表，按编号索引。
     */
    public String[] texts;

    /**
     * 升级消息中名字前后的文字。
     */
    public String prefix = "[", suffix = "]";

    /**
     * 游戏阶段，为 2 时忽略按键。
     */
    public int phase;

    /**
     * 是否暂停。
     */
    public boolean paused;

    /**
     * 标志位，位 1 表示需要重绘。
     */
    public int flags;

    /**
     * 玩家面对的格子上是否有物件。
     */
    public boolean showCursor;

    /**
     * 地图各格的地块值。
     */
    public byte[] tiles;

    /**
     * 地图各格上物件的文字，无物件时为空。
     */
    public String[] sprites;

    /**
     * 地图每行的格数。
     */
    public int width;

    /**
     * 当前地图帧。
     */
    public int frame;

    /**
     * 玩家面对的格子。
     */
    public int index;

    /**
     * 是否允许延后的入口。
     */
    public boolean allowLate;

    /**
     * 创建绘制器、玩家与队伍。
     *
     * @param canvas 主游戏视图，须在创建玩家之前设置
     */
    public GameModel (GameView canvas) {
        this.canvas = canvas;
        painter = new MapPainter(this);
        player = new ActionScreen(this);
        player.attrs[22] = 6;
        player.allocateTable((byte)0);
        heroes = new ActionScreen[3];
        for (int i = 0; i < heroes.length; i ++) {
            heroes[i] = new ActionScreen(this);
            // Hero types 1 to 3 name the heroes texts[113] to texts[115].
            heroes[i].attrs[20] = (byte)(i + 1);
            heroes[i].attrs[5] = 1;
            heroes[i].timers[1] = 50;
            heroes[i].allocateTable((byte)1);
        }
    }

    /**
     * 统计玩家的库存或单位数量。
     *
     * @param id    对象编号
     * @param stock 为真时统计库存，否则统计单位
     * @param flag  保留参数
     * @return 数量
     */
    int countItems (int id, boolean stock, boolean flag) {
        if (stock) {
            return player.stock[id][2];
        }
        int n = 0;
        for (int i = 0; i < player.units.size(); i ++) {
            if (((byte[])player.units.elementAt(i))[0] == id) {
                n ++;
            }
        }
        return n;
    }

    /**
     * 返回地图格子的地块值。
     *
     * @param frame 地图帧
     * @param index 格子
     * @param layer 图层，此地图只有 0
     * @param flag  保留参数
     * @return 地块值
     */
    int getTileValue (int frame, int index, int layer, boolean flag) {
        return tiles[index];
    }
}
