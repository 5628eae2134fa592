import javax.microedition.lcdui.Graphics;

/**
 * 地图绘制器：绘制地图、物件、光标与玩家，并处理物件交互。
 */
public class MapPainter {
    /**
     * 格子的像素边长。
     */
    public static final int TILE = 16;

    /**
     * 各地块值的颜色：草地、小路、水、树。
     */
    private static final int[] COLORS = {0x3c8c3c, 0xc8b478, 0x3c64c8, 0x285028};

    /**
     * 共享数据模型。
     */
    private GameModel model;

    /**
     * @param model 共享数据模型
     */
    public MapPainter (GameModel model) {
        this.model = model;
    }

    /**
     * 检查对象编号是否在操作所读的数据表中。
     *
     * @param idx    对象编号
     * @param op     指令类型，4 到 7 为库存，其余为单位
     * @param amount 变化量
     * @param flag   保留参数
     * @return 是否存在
     */
    boolean check (int idx, int op, int amount, boolean flag) {
        String[][] table = (op >= 4 && op <= 7) ? model.canvas.stockTable : model.canvas.unitTable;
        return model.canvas.lookup(table, idx, 0, -1, null, false) != -1;
    }

    /**
     * 与格子上的物件交互：动作 5 为查看，在消息框中显示物件的文字。
     *
     * @param tile   地块
     * @param action 动作
     * @param value  地块值
     * @param value2 地块值
     * @param sprite 物件的文字，无物件时为空
     * @param extra  保留参数
     */
    void interact (byte tile, int action, int value, int value2, String sprite, Object extra) {
        if (action == 5 && sprite != null) {
            MessageBox.of(model).show(sprite, null, 2);
        }
    }

    /**
     * 绘制地图、物件、光标与玩家。
     *
     * @param g 画笔
     */
    void paint (Graphics g) {
        for (int i = 0; i < model.tiles.length; i ++) {
            int x = i % model.width * TILE, y = i / model.width * TILE;
            g.setColor(COLORS[model.tiles[i]]);
            g.fillRect(x, y, TILE, TILE);
            if (model.sprites[i] != null) {
                g.setColor(0x8b4513);
                g.fillRect(x + 3, y + 3, TILE - 6, TILE - 6);
            }
        }
        if (model.showCursor) {
            g.setColor(0xffff00);
            g.drawRect(model.index % model.width * TILE, model.index / model.width * TILE, TILE - 1, TILE - 1);
        }
        ActionScreen p = model.player;
        g.setColor(0xff8000);
        g.fillRect(p.x + 2, p.y + 2, TILE - 4, TILE - 4);
        // A dark dot on the side the player faces (attrs[9]: 0 down, 1 right, 2 up, 3 left).
        int d = p.attrs[9];
        g.setColor(0);
        g.fillRect(p.x + (d == 1 ? 10 : d == 3 ? 3 : 6), p.y + (d == 0 ? 10 : d == 2 ? 3 : 6), 3, 3);
    }
}
