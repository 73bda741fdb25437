import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs the MIDlet in MicroEmulator's headless host in the test JVM, as the README starts it, and
 * drives it: keys, waits, static fields and methods of its classes (through its class loader).
 */
public final class EmulatorHarness {
    public static final String MIDLET = "GloftTOPG", APP_CLASSPATH = "target/classes";
    /** Soft keys; UP/DOWN/LEFT/RIGHT/FIRE send -1..-5 (keyOf). */
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private static MIDlet midlet;
    private static String started;

    private EmulatorHarness() {
    }

    /** Starts GloftTOPG from target/classes with rms "memory", once per JVM. */
    public static void start() {
        start(MIDLET, APP_CLASSPATH, "memory");
    }

    /** Starts the MIDlet once per JVM. rms: "memory" (empty at start) or "file" (see rmsFolder). */
    public static synchronized void start(String midletClass, String appClasspath, String rms) {
        String key = midletClass + " " + appClasspath + " " + rms;
        if (started != null && !started.equals(key)) {
            throw new IllegalStateException("already started as " + started);
        }
        if (started == null) {
            restart(midletClass, appClasspath, rms);
        }
    }

    /** Starts it anew in a new class loader (fresh statics); exit the old one first. */
    public static synchronized void restart(String midletClass, String appClasspath, String rms) {
        System.setProperty("java.awt.headless", "true");
        final MIDlet before = MIDletBridge.getCurrentMIDlet();
        org.microemu.app.Headless.main(new String[] {"--appclasspath", appClasspath,
                "--resizableDevice", "128", "160", "--rms", rms, midletClass});
        waitFor(midletClass + " started", () -> {
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            return m != null && m != before && m.getClass().getName().equals(midletClass);
        }, 10000);
        midlet = MIDletBridge.getCurrentMIDlet();
        started = midletClass + " " + appClasspath + " " + rms;
        // Display.setCurrent is queued to the emulator's event thread.
        waitFor("a current Displayable", () -> current() != null, 10000);
    }

    /** Where rms "file" keeps NAME.rs files; delete it before a start for a clean slate. */
    public static File rmsFolder() {
        return new File(System.getProperty("user.home"), ".microemulator/suite-null");
    }

    public static MIDlet midlet() {
        return midlet;
    }

    /** The emulator's MIDlet class loader. */
    public static ClassLoader loader() {
        return midlet.getClass().getClassLoader();
    }

    /** True once the MIDlet called notifyDestroyed (the emulator's launcher is then current). */
    public static boolean destroyed() {
        return MIDletBridge.getCurrentMIDlet() != midlet;
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** The Displayable shown now, or null. */
    public static Displayable current() {
        return destroyed() ? null : display().getCurrent();
    }

    /** The device's key code for a game action (Canvas.UP, Canvas.FIRE, ...). */
    public static int keyOf(int gameAction) {
        return ((Canvas) current()).getKeyCode(gameAction);
    }

    /** Queues a key press for the emulator's event thread, as a device key does. */
    public static void press(int keyCode) {
        display().keyPressed(keyCode);
    }

    public static void release(int keyCode) {
        display().keyReleased(keyCode);
    }

    /**
     * Waits until the emulator's event thread has handled all it was given so far: queued keys and
     * the paint under way (Display.callSerially runs after them). False after timeoutMs.
     */
    public static boolean drain(long timeoutMs) {
        CountDownLatch done = new CountDownLatch(1);
        display().getDisplay().callSerially(done::countDown);
        try {
            return done.await(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs r on the emulator's event thread, between two frames, and waits for it. */
    public static void betweenFrames(Runnable r) {
        CountDownLatch done = new CountDownLatch(1);
        display().getDisplay().callSerially(() -> {
            r.run();
            done.countDown();
        });
        try {
            done.await();
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Press, hold for holdMs, release. */
    public static void tap(int keyCode, long holdMs) {
        press(keyCode);
        sleep(holdMs);
        release(keyCode);
    }

    /** Polls cond every 10 ms: true once it holds, false after timeoutMs. */
    public static boolean waitUntil(BooleanSupplier cond, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            sleep(10);
        }
        return true;
    }

    /** waitUntil that fails with an AssertionError naming what was awaited. */
    public static void waitFor(String what, BooleanSupplier cond, long timeoutMs) {
        if (!waitUntil(cond, timeoutMs)) {
            throw new AssertionError("timed out after " + timeoutMs + " ms waiting for " + what);
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A MIDlet class, loaded and initialized by the MIDlet's loader. */
    public static Class<?> midletClass(String name) {
        try {
            return Class.forName(name, true, loader());
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static Field field(String cls, String name) throws NoSuchFieldException {
        Field f = midletClass(cls).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** A static field's value (primitives boxed). */
    public static Object get(String cls, String field) {
        try {
            return field(cls, field).get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static int getInt(String cls, String field) {
        return ((Number) get(cls, field)).intValue();
    }

    /** Sets a static field (an Integer for an int, ...). */
    public static void set(String cls, String field, Object value) {
        try {
            field(cls, field).set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Calls a static method, found by name and argument count, on the test's thread. */
    public static Object call(String cls, String method, Object... args) {
        for (Method m : midletClass(cls).getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                try {
                    return m.invoke(null, args);
                } catch (InvocationTargetException e) {
                    if (e.getCause() instanceof RuntimeException) {
                        throw (RuntimeException) e.getCause();
                    }
                    throw new IllegalStateException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException("no method " + cls + "." + method + "/" + args.length);
    }

    /** A copy of the 128x160 screen as last painted, or null before the first paint. */
    public static BufferedImage screen() throws ReflectiveOperationException {
        Object dd = DeviceFactory.getDevice().getDeviceDisplay();
        Field f = dd.getClass().getDeclaredField("context");
        f.setAccessible(true);
        J2SEMutableImage img = (J2SEMutableImage) ((EmulatorContext) f.get(dd)).getDisplayComponent().getDisplayImage();
        if (img == null) {
            return null;
        }
        Image awt = img.getImage();
        BufferedImage copy = new BufferedImage(awt.getWidth(null), awt.getHeight(null), BufferedImage.TYPE_INT_RGB);
        copy.getGraphics().drawImage(awt, 0, 0, null);
        return copy;
    }
}
