import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts CatMID once in MicroEmulator, so that lcdui objects can be made, and reaches into the
 * MIDlet that the emulator's own class loader made.
 */
class Emulator {
    private static MIDlet midlet;

    static synchronized MIDlet start () {
        if (midlet == null) {
            Headless.main(new String[] {"--rms", "memory", "CatMID"});
            midlet = MIDletBridge.getCurrentMIDlet();
        }
        return midlet;
    }

    /** A field of an object of the emulator's classes, which this class loader cannot name. */
    static Field field (Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get (Object o, String name) throws Exception {
        return field(o, name).get(o);
    }

    static Object call (Object o, String name) throws Exception {
        return o.getClass().getMethod(name).invoke(o);
    }
}
