import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * 消息框，显示带标题的文本，到时自动关闭。
 */
public class MessageBox {
    /**
     * 共享数据模型。
     */
    private GameModel model;

    /**
     * 标题，可为空。
     */
    public String title;

    /**
     * 正文，换行符分行。
     */
    public String text;

    /**
     * 剩余显示帧数，0 表示关闭。
     */
    public int state;

    /**
     * @param model 共享数据模型
     */
    private MessageBox (GameModel model) {
        this.model = model;
    }

    /**
     * 返回模型唯一的消息框，首次使用时创建。
     *
     * @param model 共享数据模型
     * @return 消息框
     */
    public static MessageBox of (GameModel model) {
        if (model.dialog == null) {
            model.dialog = new MessageBox(model);
        }
        return model.dialog;
    }

    /**
     * 打开消息框。
     *
     * @param text  正文
     * @param extra 保留参数
     * @param time  显示秒数
     */
    public void show (String text, Object extra, int time) {
        this.text = text;
        // The view's loop ticks ten times a second.
        state = time * 10;
        model.flags |= 1;
    }

    /**
     * 倒计时一帧，关闭时清除标题。
     */
    void tick () {
        if (state > 0 && -- state == 0) {
            title = null;
            model.flags |= 1;
        }
    }

    /**
     * 在屏幕底部绘制消息框。
     *
     * @param g 画笔
     * @param w 屏幕宽度
     * @param h 屏幕高度
     */
    void paint (Graphics g, int w, int h) {
        String[] lines = GameView.split(text, '\n');
        Font f = Font.getDefaultFont();
        int n = lines.length + (title == null ? 0 : 1);
        int top = h - n * f.getHeight() - 8;
        g.setColor(0xffffff);
        g.fillRect(2, top, w - 5, h - top - 3);
        g.setColor(0);
        g.drawRect(2, top, w - 5, h - top - 3);
        int y = top + 4;
        if (title != null) {
            g.setFont(Font.getFont(f.getFace(), Font.STYLE_BOLD, f.getSize()));
            g.drawString(title, 6, y, Graphics.TOP | Graphics.LEFT);
            y += f.getHeight();
        }
        g.setFont(f);
        for (int i = 0; i < lines.length; i ++) {
            g.drawString(lines[i], 6, y + i * f.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
    }
}
