import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/** Test helper: the suite's MIDlet run by MicroEmulator without a window, as the phone runs it. */
class Phone {
    static GameMIDlet midlet;
    static CardGameCanvas canvas;
    private static Thread loop;

    /** Starts GameMIDlet in the phone's language (null: none set); keep = false starts with empty record stores. */
    static void start(String locale, boolean keep) throws Exception {
        if (locale == null) {
            System.clearProperty("microedition.locale");
        } else {
            System.setProperty("microedition.locale", locale);
        }
        // The system class loader lets the MIDlet's classes be cast to the test's own GameMIDlet
        // and CardGameCanvas.
        if (MIDletBridge.getMicroEmulator() == null) {
            Headless.main(new String[] {"--usesystemclassloader", "GameMIDlet"});
        } else {
            if (!keep) {
                // Stores are wiped only on restarts; the first start runs on the emulator's fresh
                // stores.
                MIDletBridge.getRecordStoreManager().deleteStores();
            }
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        await(() -> MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet && current() instanceof CardGameCanvas);
        midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
        canvas = (CardGameCanvas) current();
        loop = (Thread) field(midlet, "gameThread");
        screen();
    }

    /** Ends the game loop the way the Exit item does and waits for the MIDlet to be gone. */
    static void stop() throws Exception {
        // MicroEmulator fails to close sound players still open at the end
        await(((List<?>) field(MIDletBridge.class, "players"))::isEmpty);
        // State 3 is what the Exit item sets, and it makes the game loop return.
        canvas.setState(3);
        loop.join(5000);
        await(() -> !(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet));
    }

    static Displayable current() {
        return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    /** Paints the canvas as the phone does and returns the texts drawn, one a line. */
    static String screen() {
        final StringBuffer drawn = new StringBuffer();
        // Only strings are recorded, in the order drawn. Shapes, colours and images are ignored.
        canvas.paint(new Graphics() {
            private Font font = Font.getDefaultFont();
            public void drawString(String s, int x, int y, int anchor) { drawn.append(s).append('\n'); }
            public Font getFont() { return font; }
            public void setFont(Font f) { font = f; }
            public void setClip(int x, int y, int w, int h) { }
            public void setColor(int rgb) { }
            public void fillRect(int x, int y, int w, int h) { }
            public void fillArc(int x, int y, int w, int h, int start, int arc) { }
            public void drawImage(Image image, int x, int y, int anchor) { }
        });
        return drawn.toString();
    }

    /** The whole text page, title first, one screen line a line. */
    static String page() {
        StringBuffer text = new StringBuffer(field(canvas, "title") + "\n");
        String[] lines = (String[]) field(CardGameCanvas.class, "lines");
        for (int i = 0; i < (Integer) field(CardGameCanvas.class, "lineCount"); i++) {
            text.append(lines[i]).append('\n');
        }
        return text.toString();
    }

    /** Presses keys, each after a tick of the game loop (it ignores a key held since its last tick). */
    static void press(int... keys) throws InterruptedException {
        for (int key : keys) {
            // Waiting one tick of the loop plus 60 ms margin puts each key in a tick of its own.
            Thread.sleep(canvas.getLimit() + 60);
            canvas.keyPressed(key);
        }
    }

    /** A tap at x, y; the phone handles it when it paints. */
    static void tap(int x, int y) {
        canvas.pointerPressed(x, y);
        canvas.pointerReleased(x, y);
        // The canvas handles taps while painting, so a paint is needed for the tap to take effect.
        screen();
    }

    /** Invokes one of GameMIDlet's commands on the screen shown. */
    static void command(String name) {
        // The command runs on the test thread and has finished when this returns.
        midlet.commandAction((Command) field(midlet, name), current());
    }

    /** The labels of the commands on the canvas, as the phone's soft keys offer them. */
    static String commands() {
        StringBuffer labels = new StringBuffer();
        try {
            // getCommands is not public MIDP API, so it is read through reflection on the
            // emulator's Displayable.
            Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
            getCommands.setAccessible(true);
            for (Object command : (Vector<?>) getCommands.invoke(canvas)) {
                labels.append(((Command) command).getLabel()).append(", ");
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return labels.toString();
    }

    /** A private field of the game's code, read as the tests may. */
    static Object field(Object owner, String name) {
        try {
            // A Class as owner means a static field, read with a null instance.
            Field f = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner instanceof Class ? null : owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static String record(String store) throws Exception {
        // The data sits in the first record. A store that does not exist throws
        // RecordStoreNotFoundException.
        return new String(RecordStore.openRecordStore(store, false).getRecord(1));
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        // A last check after the deadline lets a condition met at the final moment pass.
        assertTrue("condition not reached in 5 s", condition.getAsBoolean());
    }
}
