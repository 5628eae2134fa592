/*
 * Tests the MIDlet that the emulator starts, reaching its members by reflection because the
 * emulator's class loader made it. Static members such as price and instance are read directly.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

public class CatMIDTest {
    @Test
    public void startShowsTheGameViewAndReadsTheShippedChannel () throws Exception {
        MIDlet m = Emulator.start();
        Object view = Emulator.get(m, "disp");
        // setCurrent takes effect on the emulator's event thread.
        for (int i = 0; i < 50 && Display.getDisplay(m).getCurrent() == null; i ++) {
            Thread.sleep(100);
        }
        assertSame(view, Display.getDisplay(m).getCurrent());
        assertEquals(Boolean.TRUE, m.getClass().getMethod("readInfo").invoke(null));
        // The shipped price of 20, in tenths, formats as "2".
        assertEquals(20, m.getClass().getField("price").getInt(null));
        assertEquals("2", m.getClass().getMethod("getFormatPrice", boolean.class).invoke(null, Boolean.FALSE));
        assertEquals(Boolean.FALSE, Emulator.get(Emulator.get(view, "model"), "paused"));
    }

    @Test
    public void withoutTheChannelTheMIDletQuits () throws Exception {
        Emulator.start();
        // Outside the emulator's class loader "/channel" is not found. A thread of its own gives
        // this MIDlet a context apart from the running one.
        final CatMID[] made = new CatMID[1];
        Thread t = new Thread() {
            public void run () {
                made[0] = new CatMID();
            }
        };
        // join makes sure made[0] is assigned before the asserts read it.
        t.start();
        t.join();
        assertNotNull(made[0]);
        assertNull(CatMID.instance);
        assertFalse(CatMID.readInfo());
    }

    @Test
    public void pauseAppPausesTheViewUnlessTheLastKeyWas102 () throws Exception {
        MIDlet m = Emulator.start();
        Object view = Emulator.get(m, "disp");
        Object model = Emulator.get(view, "model");
        Emulator.call(m, "pauseApp");
        assertEquals(Boolean.TRUE, Emulator.get(model, "paused"));
        assertNull(Emulator.get(view, "loop"));
        Emulator.call(m, "startApp");
        assertEquals(Boolean.FALSE, Emulator.get(model, "paused"));
        assertNotNull(Emulator.get(view, "loop"));
        // The emulator's MIDlet is shared across tests, so lastKey is reset in finally.
        Emulator.field(view, "lastKey").setInt(view, 102);
        try {
            Emulator.call(m, "pauseApp");
            assertEquals(Boolean.FALSE, Emulator.get(model, "paused"));
        } finally {
            Emulator.field(view, "lastKey").setInt(view, 0);
        }
    }

    @Test
    public void priceTextIsInTenths () {
        // Prices are in tenths: 25 gives "2.5", 30 gives "3", and "3.0" appears only when true is
        // passed.
        CatMID.price = 25;
        assertEquals("25", CatMID.getPrice());
        assertEquals("2.5", CatMID.getFormatPrice(false));
        CatMID.price = 30;
        assertEquals("3", CatMID.getFormatPrice(false));
        assertEquals("3.0", CatMID.getFormatPrice(true));
    }
}
