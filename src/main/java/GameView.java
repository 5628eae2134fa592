/*
 * Loads the comma-separated data tables, the text table and a tile map into a new shared model,
 * then runs a loop of ten ticks a second that walks the player, finds the tile the player faces
 * and repaints when flag bit 1 is set. Each key goes to the player's handler after being recorded
 * in lastKey, and a release always sends key 0 with the release flag. The loop lives only while
 * the field loop holds its own thread, so resume and pause start and stop it by setting that
 * field. tick counts down the message box, and paint draws the box only while its count is above
 * zero.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * 主游戏视图：载入数据表、文本与地图，运行游戏循环并绘制画面。
 */
public class GameView extends Canvas implements Runnable {
    /**
     * 门户地址。
     */
    public String url = "";

    /**
     * 最近一次按下的键码。
     */
    public int lastKey;

    /**
     * 待切换的场景，-1 表示没有。
     */
    public int nextScreen = -1;

    /**
     * 忙碌计数，大于 0 时忽略按键。
     */
    public int busy;

    /**
     * 教程进度；此版本没有教程，各步均已完成。
     */
    public byte[] tutorial = {1, 1, 1};

    /**
     * 模式提示的剩余帧数。
     */
    public int timer;

    /**
     * 地图提示。
     */
    public String hint = "";

    /**
     * 数据表，每行按逗号分列，第 0 列为编号。
     */
    public String[][] stockTable, unitTable, slotTable, priceTable, entryTable;

    /**
     * 共享数据模型。
     */
    public GameModel model;

    /**
     * 游戏循环线程，为空时循环结束。
     */
    private Thread loop;

    /**
     * 载入数据并创建模型。
     */
    public GameView () {
        stockTable = load("/stock.csv");
        unitTable = load("/unit.csv");
        slotTable = load("/slot.csv");
        priceTable = load("/price.csv");
        entryTable = load("/entry.csv");
        model = new GameModel(this);
        String[][] t = load("/texts.csv");
        // The last row has the highest index.
        model.texts = new String[Integer.parseInt(t[t.length - 1][0]) + 1];
        // An id with no row stays null, and a repeated id keeps the later row's text; only column
        // 1 is kept, so a text is cut at its first comma.
        for (int i = 0; i < t.length; i ++) {
            model.texts[Integer.parseInt(t[i][0])] = t[i][1];
        }
        // The map: the hint, then rows of tile digits, then objects as column,row,text.
        String[][] m = load("/map.txt");
        hint = m[0][0];
        // Tile rows are the one-column lines after the hint, and the scan stops at the first line
        // with a comma, so the map needs at least one object row after its tiles.
        int rows = 1;
        while (m[rows].length == 1) {
            rows ++;
        }
        // The first tile row sets the width, and every row is read with that width.
        model.width = m[1][0].length();
        // rows also counts the hint line. For example, a hint plus 10 digit lines of 12 characters
        // ends the scan at rows = 11, giving 10 * 12 = 120 cells.
        model.tiles = new byte[(rows - 1) * model.width];
        model.sprites = new String[model.tiles.length];
        for (int i = 0; i < model.tiles.length; i ++) {
            model.tiles[i] = (byte)(m[1 + i / model.width][0].charAt(i % model.width) - '0');
        }
        for (int i = rows; i < m.length; i ++) {
            // Object rows are column,row,text, so "5,2,..." with width 12 lands in cell 2 * 12 + 5
            // = 29. A later row for the same cell replaces the earlier text.
            model.sprites[Integer.parseInt(m[i][1]) * model.width + Integer.parseInt(m[i][0])] = m[i][2];
        }
        // Integer division puts the start on a whole tile near the middle: width 12 gives column 6
        // (x = 96), and 10 tile rows give row 5 (y = 80).
        model.player.x = model.width / 2 * MapPainter.TILE;
        model.player.y = (rows - 1) / 2 * MapPainter.TILE;
    }

    /**
     * 读取资源文件的非空行，每行按逗号分列。
     *
     * @param name 资源名
     * @return 各行的列
     */
    private String[][] load (String name) {
        try {
            InputStream in = getClass().getResourceAsStream(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int c;
            while ((c = in.read()) != -1) {
                out.write(c);
            }
            in.close();
            // Blank lines are dropped below, including the empty piece after a final newline. A
            // "\r\n" ending leaves the '\r' on the last column.
            String[] lines = split(new String(out.toByteArray(), "UTF-8"), '\n');
            Vector rows = new Vector();
            for (int i = 0; i < lines.length; i ++) {
                if (lines[i].length() > 0) {
                    rows.addElement(split(lines[i], ','));
                }
            }
            String[][] t = new String[rows.size()][];
            rows.copyInto(t);
            return t;
        } catch (IOException ex) {
            // Only IOException is caught, and it is rethrown unchecked with the resource name.
            throw new RuntimeException(name + ": " + ex);
        }
    }

    /**
     * 在数据表中查找编号所在行的一列。
     *
     * @param table 数据表
     * @param id    第 0 列的编号
     * @param col   列号
     * @param def   找不到该行时的返回值
     * @param out   非空时把该列的文本放入 out[0]
     * @param flag  保留参数
     * @return 该列的整数值，找不到或取文本时为 def
     */
    public int lookup (String[][] table, int id, int col, int def, String[] out, boolean flag) {
        // The first row whose column 0 parses to id wins, so column 0 of every row scanned must be
        // an integer.
        for (int i = 0; i < table.length; i ++) {
            if (Integer.parseInt(table[i][0]) == id) {
                // When out is given, a found row and a missing row both return def; only out[0]
                // tells them apart, and it is left untouched when the id is missing.
                if (out != null) {
                    out[0] = table[i][col];
                    return def;
                }
                return Integer.parseInt(table[i][col]);
            }
        }
        return def;
    }

    /**
     * 按一个字符拆分字符串，保留空段。
     *
     * @param s 字符串
     * @param c 分隔符
     * @return 各段
     */
    public static String[] split (String s, char c) {
        Vector parts = new Vector();
        int from = 0, at;
        // Empty pieces are kept: "a,,b" gives {"a", "", "b"}, and "" gives {""}.
        while ((at = s.indexOf(c, from)) >= 0) {
            parts.addElement(s.substring(from, at));
            from = at + 1;
        }
        parts.addElement(s.substring(from));
        String[] r = new String[parts.size()];
        parts.copyInto(r);
        return r;
    }

    /**
     * 取消暂停并启动游戏循环。
     */
    public void resume () {
        model.paused = false;
        // A thread still sleeping from before pause sees that loop is no longer itself and exits,
        // so only the new thread keeps ticking.
        if (loop == null) {
            loop = new Thread(this);
            loop.start();
        }
    }

    /**
     * 暂停并结束游戏循环。
     */
    public void pause () {
        model.paused = true;
        // Clearing the field is what stops run; the thread ends after its current sleep.
        loop = null;
    }

    /**
     * 重绘画面。
     */
    public void refresh () {
        repaint();
    }

    /**
     * 游戏循环，每秒十帧。
     */
    public void run () {
        Thread me = Thread.currentThread();
        while (loop == me) {
            tick();
            try {
                // 100 ms a tick gives ten ticks a second, the rate MessageBox.show assumes when it
                // multiplies seconds by ten.
                Thread.sleep(100);
            } catch (InterruptedException ex) {
            }
        }
    }

    /**
     * 一帧：行走、找出面对的格子、倒计时，需要时重绘。
     */
    void tick () {
        ActionScreen p = model.player;
        int d = p.attrs[9], rows = model.tiles.length / model.width, t = MapPainter.TILE;
        // One step in direction attrs[9]: 0 down, 1 right, 2 up, 3 left.
        int dx = d == 1 ? 1 : d == 3 ? -1 : 0, dy = d == 0 ? 1 : d == 2 ? -1 : 0;
        // The player walks only while no message box is open.
        if (p.attrs[10] == 1 && (model.dialog == null || model.dialog.state == 0)) {
            // The position is clamped between 0 and the top-left pixel of the last column or row.
            // With width 12 and a step of 6, x stays within 0..176.
            p.x = Math.max(0, Math.min((model.width - 1) * t, p.x + dx * p.attrs[22]));
            p.y = Math.max(0, Math.min((rows - 1) * t, p.y + dy * p.attrs[22]));
            model.flags |= 1;
        }
        // This takes the tile under the player's centre, (x + 8) / 16, then steps one tile in the
        // facing direction. For example, x = 96, y = 80 facing right gives column 7, row 5.
        int col = (p.x + t / 2) / t + dx;
        int row = (p.y + t / 2) / t + dy;
        boolean inside = col >= 0 && col < model.width && row >= 0 && row < rows;
        if (inside) {
            model.index = row * model.width + col;
        }
        // When the faced tile is off the map, index keeps its old value, but showCursor is false,
        // so that stale cell is neither outlined nor used as faced.
        model.showCursor = inside && model.sprites[model.index] != null;
        if (model.dialog != null) {
            model.dialog.tick();
        }
        // The mode text only needs a repaint when its count reaches zero, so that it is erased.
        if (timer > 0 && -- timer == 0) {
            model.flags |= 1;
        }
        if ((model.flags & 1) != 0) {
            // Clearing the bit before repainting means the next tick repaints only if something
            // sets the bit again.
            model.flags &= ~1;
            repaint();
        }
    }

    /**
     * 绘制地图、消息框与模式提示。
     *
     * @param g 画笔
     */
    protected void paint (Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        model.painter.paint(g);
        // model.dialog stays set once it is made, so a state of 0 is what marks the box closed.
        if (model.dialog != null && model.dialog.state > 0) {
            model.dialog.paint(g, getWidth(), getHeight());
        }
        if (timer > 0) {
            g.setColor(0xffffff);
            g.drawString("MODE " + GameModel.mode, getWidth() - 2, 2, Graphics.TOP | Graphics.RIGHT);
        }
    }

    /**
     * 记录键码并交给玩家处理；102 打开门户地址。
     *
     * @param code 键码
     */
    public void keyPressed (int code) {
        // lastKey is recorded even when the player ignores the key; CatMIDTest relies on it, since
        // pausing right after key 102 leaves the game running.
        lastKey = code;
        if (code == 102) {
            // The launcher gets its own thread so that the key event returns at once; key 102
            // still reaches the player's handler below.
            new Thread(new UrlLauncher(this)).start();
        }
        model.player.handleKey(code, false);
    }

    /**
     * 按住不放时同按下处理。
     *
     * @param code 键码
     */
    public void keyRepeated (int code) {
        lastKey = code;
        model.player.handleKey(code, false);
    }

    /**
     * 松开按键时以键 0 结束行走。
     *
     * @param code 键码
     */
    public void keyReleased (int code) {
        // Which key was released is ignored, so releasing any key ends the walk.
        model.player.handleKey(0, true);
    }
}
