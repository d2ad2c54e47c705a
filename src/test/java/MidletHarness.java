// MidletHarness: runs a MIDlet inside the JUnit JVM under MicroEmulator 2.0.4, headless (no window).
// Booted once per JVM like org.microemu.app.Headless: a 240x320 resizable device, a memory RecordStore
// (it outlives a MIDlet restart within the JVM; clearRecordStores() empties it), the JAD properties given
// to start(), and keys sent through the Display's real input path (MicroEmulator's "event-thread"),
// waited for before press/release return. startApp runs on the calling (test) thread.
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

public final class MidletHarness {
    public static final int WIDTH = 240, HEIGHT = 320;
    /** The last URL the MIDlet passed to platformRequest (null if none since start()). */
    public static volatile String lastPlatformRequest;
    private static Emulator emulator;
    private static volatile Throwable startError;

    /** A Common whose JAD properties can be set (its field is protected). */
    private static final class Emulator extends Common {
        Emulator(EmulatorContext context) {
            super(context);
        }

        void setJad(Map<String, String> properties) {
            jad.clear();
            for (Map.Entry<String, String> e : properties.entrySet()) {
                jad.getMainAttributes().putValue(e.getKey(), e.getValue());
            }
        }
    }

    private static synchronized Emulator boot() {
        if (emulator == null) {
            System.setProperty("java.awt.headless", "true");
            EmulatorContext context = new EmulatorContext() {
                private final DisplayComponent displayComponent = new NoUiDisplayComponent();
                private final InputMethod inputMethod = new J2SEInputMethod();
                private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
                private final FontManager fontManager = new J2SEFontManager();
                public DisplayComponent getDisplayComponent() { return displayComponent; }
                public InputMethod getDeviceInputMethod() { return inputMethod; }
                public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
                public FontManager getDeviceFontManager() { return fontManager; }
                public InputStream getResourceAsStream(String name) {
                    return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
                }
                public boolean platformRequest(String url) {
                    lastPlatformRequest = url;
                    return false;
                }
            };
            Message.addListener(new MessageListener() { // MicroEmulator reports startApp's exception here
                public void showMessage(int level, String title, String text, Throwable t) {
                    if (level == Message.ERROR && startError == null) {
                        startError = t != null ? t : new IllegalStateException(title + ": " + text);
                    }
                }
            });
            Emulator e = new Emulator(context);
            e.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory",
                    "--resizableDevice", "" + WIDTH, "" + HEIGHT)),
                    new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                    J2SEDevice.class);
            emulator = e;
        }
        return emulator;
    }

    /**
     * Starts the MIDlet class (e.g. "GameMidlet", loaded from the test classpath) with these JAD
     * properties (leave a key out to have getAppProperty return null); destroys the MIDlet started
     * before, if any. Returns once startApp has returned; throws what startApp threw.
     */
    public static MIDlet start(String className, Map<String, String> jad) throws Exception {
        Emulator e = boot();
        e.setJad(jad);
        lastPlatformRequest = null;
        startError = null;
        Method m = Common.class.getDeclaredMethod("startMidlet", Class.class, MIDletAccess.class);
        m.setAccessible(true);
        if (m.invoke(e, Class.forName(className), MIDletBridge.getMIDletAccess()) == null) {
            throw rethrow(startError != null ? startError : new IllegalStateException("cannot start " + className));
        }
        sync(); // Display.setCurrent takes effect on the event thread
        return MIDletBridge.getCurrentMIDlet();
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** The Displayable the current MIDlet last set on its Display (null before any). */
    public static Displayable current() {
        return display().getCurrent();
    }

    /** Presses a key (a MIDP key code: Canvas.KEY_NUM5, -1 up, -5 select, -6/-7 soft keys...). */
    public static void press(int keyCode) throws InterruptedException {
        display().keyPressed(keyCode);
        sync();
    }

    public static void release(int keyCode) throws InterruptedException {
        display().keyReleased(keyCode);
        sync();
    }

    /** Presses and releases a key. */
    public static void key(int keyCode) throws InterruptedException {
        press(keyCode);
        release(keyCode);
    }

    /**
     * Waits until the event thread has handled the events queued so far (keys, setCurrent,
     * callSerially, repaints), and then those that they queued in turn.
     */
    public static void sync() throws InterruptedException {
        for (int pass = 0; pass < 2; pass++) {
            final CountDownLatch done = new CountDownLatch(1);
            Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(new Runnable() {
                public void run() {
                    done.countDown();
                }
            });
            if (!done.await(5, TimeUnit.SECONDS)) {
                throw new IllegalStateException("MicroEmulator's event thread is stuck");
            }
        }
    }

    /** Paints the current Canvas into a new 240x320 image, on this thread; its exceptions propagate. */
    public static Image paint() throws Exception {
        Image image = Image.createImage(WIDTH, HEIGHT);
        Method paint = Canvas.class.getDeclaredMethod("paint", Graphics.class);
        paint.setAccessible(true);
        try {
            paint.invoke(current(), image.getGraphics());
        } catch (java.lang.reflect.InvocationTargetException ex) {
            throw rethrow(ex.getCause());
        }
        return image;
    }

    private static Exception rethrow(Throwable t) {
        if (t instanceof Error) {
            throw (Error) t;
        }
        return (Exception) t;
    }

    /** Deletes every record store (the memory RecordStore is shared by all MIDlets of the JVM). */
    public static void clearRecordStores() {
        boot().getRecordStoreManager().deleteStores();
    }
}
