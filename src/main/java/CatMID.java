/*
 * Starts the game: the constructor stores the instance, shows the GameView and loads the channel
 * settings, quitting if they cannot be read. readInfo gets its bytes from the /channel resource
 * through DecryptBuffer and reads the fields in a fixed order into static fields, which getPrice
 * and getFormatPrice read later. startApp and pauseApp pass lifecycle events on to the view, and
 * quitApp ends the MIDlet through the stored instance.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet 主类，游戏入口。
 */
public class CatMID extends MIDlet {
    /**
     * MIDlet 实例，用于向平台提出启动或结束请求。
     */
    public static CatMID instance;

    /**
     * 主游戏视图。
     */
    private GameView disp = new GameView();

    /**
     * 配置版本号。
     */
    public static int version = 0;

    /**
     * 机型。
     */
    public static String mobile_type = "";

    /**
     * 机型编号。
     */
    public static String mobile_type_no = "";

    /**
     * 渠道编号。
     */
    public static String channel_id = "";

    /**
     * WAP 地址。
     */
    public static String wap_url = "";

    /**
     * 关于信息。
     */
    public static String about = "";

    /**
     * 标志图片。
     */
    public static Image[] img_logos = null;

    /**
     * 是否为 WAP 格式。
     */
    public static boolean ifwapFormat = false;

    /**
     * 长号码。
     */
    public static String long_number = "";

    /**
     * 指令词。
     */
    public static String instruction_word = "";

    /**
     * 售价。
     */
    public static int price = 0;

    /**
     * 初始化显示并读取配置。
     */
    public CatMID () {
        // Set first, because quitApp below works through this static reference.
        instance = this;
        Display.getDisplay(this).setCurrent(disp);
        // If the settings cannot be read, quitApp ends the MIDlet at once, but the rest of the
        // constructor still runs.
        if (!readInfo()) {
            quitApp();
        }
        disp.url = "http://portal.example/go";
    }

    /**
     * 恢复主视图。
     */
    public void startApp () {
        if (disp == null) {
            disp = new GameView();
        }
        if (disp != null) {
            // Each start or return from pause resumes the view.
            disp.resume();
        }
    }

    /**
     * 暂停主视图，特定状态除外。
     */
    public void pauseApp () {
        if (disp != null) {
            // The view is not paused while its last key code is 102.
            if (disp.lastKey != 102) {
                disp.pause();
            }
        }
    }

    /**
     * MIDlet 结束回调，此处不做处理。
     *
     * @param unconditional 是否无条件结束
     */
    public void destroyApp (boolean unconditional) {
    }

    /**
     * 销毁 MIDlet 实例并通知平台退出。
     */
    public static void quitApp () {
        instance.destroyApp(true);
        // The instance is cleared only after the platform has been told the MIDlet is done.
        instance.notifyDestroyed();
        instance = null;
    }

    /**
     * 读取并解析配置项。
     *
     * @return 配置是否读取成功
     */
    public static boolean readInfo () {
        try {
            // The fields come in this order: short version, a format byte (1 turns the format flag
            // on), three UTF strings only when that flag is set, then a URL string, an about
            // string, a short logo count, two UTF strings and an int price. Any short or broken
            // data throws, and the method then returns false.
            byte[] b = DecryptBuffer("".getClass().getResourceAsStream("/channel"));
            ByteArrayInputStream bos = new ByteArrayInputStream(b);
            DataInputStream dos = new DataInputStream(bos);
            version = dos.readShort();
            ifwapFormat = (dos.readByte() == 1);
            if (ifwapFormat) {
                mobile_type = dos.readUTF();
                mobile_type_no = dos.readUTF();
                channel_id = dos.readUTF();
            }
            wap_url = dos.readUTF();
            about = dos.readUTF();
            about = null;
            about = "示例游戏\n工作室\n客服电话 ：\n000-00000000\nEMAIL：\nsupport@studio.example\n";
            // Only the array size is read here; its elements stay null.
            img_logos = new Image[dos.readShort()];
            long_number = dos.readUTF();
            instruction_word = dos.readUTF();
            price = dos.readInt();
            dos.close();
            bos.close();
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * 对文件内容进行解密。
     *
     * @param instream 原始文件输入流
     * @return 解密后的数据
     */
    private static byte[] DecryptBuffer (InputStream instream) throws IOException {
        byte[] key;
        key = "PLACEHOLDER_KEY".getBytes();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int n = -1;
        byte[] buffer = new byte[2048];
        // The whole stream is read in 2048-byte chunks until read returns 0 or -1.
        while ((n = instream.read(buffer)) > 0) {
            bos.write(buffer, 0, n);
        }
        instream = null;
        buffer = bos.toByteArray();
        bos.close();
        for (int i = 0; i < buffer.length; i++) {
            // Each byte is XORed with the key byte at i modulo the key length, so the key repeats
            // over the data and applying the same step again gives back the input.
            buffer[i] ^= (byte)key[i % key.length];
        }
        return buffer;
    }

    /**
     * 返回售价的原始数值字符串。
     *
     * @return 售价数字文本
     */
    public static String getPrice () {
        return price + "";
    }

    /**
     * 以元为单位返回售价文本。
     *
     * @param flag 是否总是保留小数位
     * @return 格式化后的售价
     */
    public static String getFormatPrice (boolean flag) {
        String t = "";
        // price is kept in tenths of a yuan: 25 gives "2.5", and 20 gives "2", or "2.0" when flag
        // is true.
        int c = price / 10;
        int f = price % 10;
        if (f == 0 && !flag) {
            t = c + "";
        } else {
            t = c + "." + f;
        }
        return t;
    }
}
