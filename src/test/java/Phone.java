import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;

/**
 * Runs the MIDlet from its JAR (target/mpfiaOR.jar) in MicroEmulator, headless, against the
 * stand-in server on the port its NTJ-* settings name, and drives it with the phone's keys.
 * One phone a test JVM: the build forks a JVM for each test class.
 */
public class Phone {
    /**
     * These are MicroEmulator's negative codes for the soft and arrow keys. Digits and '#' are
     * passed as their char codes, e.g. '9' is 57.
     */
    public static final int LEFT = -3, UP = -1, RIGHT = -4, DOWN = -2, SELECT = -5, SOFT1 = -6, SOFT2 = -7;

    /** The stand-in server's port, as the build wrote it into the JAR's NTJ-* settings. */
    public static final int PORT = Integer.getInteger("stub.port", 18080);
    /**
     * This must match the port built into the JAR, or the MIDlet asks a server that isn't there.
     */
    public static final String SITE = "http://localhost:" + PORT + "/site/";

    /** Starts MicroEmulator's device with no MIDlet, for tests of the app's classes alone. */
    public static void device() {
        // With no arguments the device starts with no MIDlet.
        Headless.main(new String[0]);
    }

    /** Starts the stand-in server and the MIDlet, as a new user does. */
    public static void start() throws Exception {
        // The server comes up before the MIDlet, so its first requests, such as the storage
        // download, are answered.
        StandInServer.start(PORT);
        // The log is cleared before launch, so it holds this run's requests from the first one on.
        StandInServer.LOG.clear();
        Headless.main(new String[] {"target/mpfiaOR.jar"});
    }

    /** Starts the MIDlet and waits until its launcher shows; returns the launcher. */
    public static Object startToLauncher() throws Exception {
        start();
        return launcher();
    }

    /** Waits until the MIDlet's launcher shows; returns the launcher. */
    static Object launcher() throws Exception {
        waitFor("the launcher", () -> {
            Object launcher = get(midlet(), "launcherScreen");
            // Being shown is not enough. The launcher must also have its renderer, whose focus the
            // tests read.
            return launcher != null && shown() == launcher && (Boolean) call(launcher, "hasRenderer");
        });
        return get(midlet(), "launcherScreen");
    }

    /**
     * Restarts the MIDlet as the phone would: MicroEmulator opens the JAR again (new classes, so
     * no static state survives; the record stores stay) and its launcher's Start command runs it.
     */
    public static Object restart() throws Exception {
        Object old = midlet();
        Common.openMIDletUrlSafe(new File("target/mpfiaOR.jar").toURI().toString());
        // Just after the open, the old MIDlet can still be current.
        waitFor("MicroEmulator's launcher", () -> midlet() != old && midlet() instanceof Launcher);
        Launcher l = (Launcher) midlet();
        // This runs Start as its command does, without a key.
        l.commandAction((Command) get(l, "CMD_LAUNCH"), (Displayable) get(l, "menuList"));
        // The name is compared, not the class: the reopened JAR's classes come from a new loader.
        waitFor("the MIDlet", () -> midlet().getClass().getName().equals("mpfiaOR"));
        return launcher();
    }

    /** The text of the page shown (the page records of the MIDlet's canvas), or "". */
    public static String pageText() throws Exception {
        Object page = get(get(midlet(), "launcherScreen"), "page");
        // The page records are read as UTF-8 whole. Non-text bytes don't stop a contains() from
        // finding the text.
        return page == null ? "" : new String((byte[]) get(page, "data"), StandardCharsets.UTF_8);
    }

    /** Waits up to ten seconds for a page with the text. */
    public static void waitPage(String text) throws Exception {
        waitFor("a page with " + text, () -> pageText().contains(text));
    }

    /** Starts the MIDlet, opens the site from the launcher and its browsing page (access key 0). */
    public static Object startToBrowsing() throws Exception {
        Object view = startToLauncher();
        key(SELECT);
        waitPage(view, "index.htm");
        key('0');
        waitPage(view, "browse.htm");
        return view;
    }

    /** Waits until the view (a BrowserView) shows a page whose base URL ends with the text; returns the page. */
    public static Object waitPage(Object view, String end) throws Exception {
        waitFor(end, () -> get(view, "page") != null && String.valueOf(get(get(view, "page"), "baseUrl")).endsWith(end));
        return get(view, "page");
    }

    public static Object midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public static Displayable current() {
        return display().getCurrent();
    }

    /** The pane (launcher, page, map...) that owns the shared canvas now, or null. */
    public static Object shown() throws Exception {
        Displayable d = current();
        // a field, not a call: past 15 calls of one method the JDK's generated accessor fails under MicroEmulator's class loader
        return d != null && d.getClass().getName().equals("CanvasScreen") ? get(d, "listener") : null;
    }

    /** Presses and releases a key on the current screen. */
    public static void key(int code) throws Exception {
        display().keyPressed(code);
        display().keyReleased(code);
        // The 150 ms lets the MIDlet handle this key before the next one.
        Thread.sleep(150);
    }

    /** Chooses the current form's or alert's first command, as its soft key does; returns it. */
    public static Command command() throws Exception {
        Displayable d = current();
        // This takes the first command only and throws if the screen has none.
        Command c = (Command) ((java.util.Vector<?>) call(d, "getCommands")).get(0);
        ((CommandListener) get(d, "listener")).commandAction(c, d);
        return c;
    }

    /** Waits up to ten seconds for a request whose line contains the text; returns that line. */
    public static String waitRequest(String text) throws Exception {
        // 100 tries of 100 ms give ten seconds.
        for (int i = 0; i < 100; i++) {
            // The loop holds LOG's lock while iterating, so an add made under that lock can't land
            // mid-loop.
            synchronized (StandInServer.LOG) {
                for (String line : StandInServer.LOG)
                    if (line.contains(text)) return line;
            }
            Thread.sleep(100);
        }
        // The message lists the whole log, to show what was asked for instead.
        throw new AssertionError("no request with " + text + " in " + StandInServer.LOG);
    }

    /** Waits until the popup panel (a LoadingPanel) has played its opening zoom: keys wait for it. */
    public static void waitZoomed(Object panel) throws Exception {
        waitFor("the panel's opening zoom", () -> (Boolean) get(panel, "animationShown") && !(Boolean) get(get(panel, "animator"), "running"));
    }

    /** Waits up to ten seconds for the condition. */
    public static void waitFor(String what, java.util.concurrent.Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100; i++) {
            // The condition is tested before the first sleep, so a condition already true returns
            // at once. An exception from it ends the wait.
            if (condition.call()) return;
            Thread.sleep(100);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** Reads a field of an app object (any class up the hierarchy). */
    public static Object get(Object o, String name) throws Exception {
        // The search walks up the hierarchy. The first class that declares the name wins, so a
        // subclass field hides a superclass field of the same name.
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Calls a method of an app object by name and argument count. */
    public static Object call(Object o, String name, Object... args) throws Exception {
        // Methods match by name and argument count only. With overloads of the same count,
        // getDeclaredMethods gives no fixed order.
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
            for (Method m : c.getDeclaredMethods())
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    // Private methods can be called too. An exception thrown inside arrives
                    // wrapped in InvocationTargetException.
                    m.setAccessible(true);
                    return m.invoke(o, args);
                }
        throw new NoSuchMethodException(name);
    }
}
