/*
 * GameHarness: runs the real MIDlet (HorseEngine) in-process inside MicroEmulator 2.0.4's headless
 * mode, so JUnit tests can drive its Canvas with device key codes and read its static fields.
 *
 * Boot: org.microemu.app.Headless.main("--usesystemclassloader", "--rms", "memory",
 * "--logCallLocation", "false", "HorseEngine"): no window (NoUiDisplayComponent), the default device
 * (176x220, keys UP -1 DOWN -2 LEFT -3 RIGHT -4 SELECT -5 soft -6/-7, digits 48..57), the MIDlet class
 * and its resources come from the test class path (no JAR/JAD), record stores live in memory.
 * startApp() runs on the calling thread; key events and paints run on MicroEmulator's "event-thread".
 * The MIDlet's notifyDestroyed() does not exit the JVM (MicroEmulator calls System.exit only with
 * --quit); it switches to MicroEmulator's launcher, which running() reports.
 * java.awt.headless is set to true in start() (matters when DISPLAY is set: AWT would try X11).
 *
 * One start per test class: start() in @BeforeClass, stop() in @AfterClass (start() stops a MIDlet
 * still running first). Caveats for a second start in the same JVM: MIDlet classes are loaded once,
 * so static fields keep earlier values unless the MIDlet's constructor re-initialises them, and
 * threads the MIDlet started keep running after stop() unless its destroyApp ends them (Surefire
 * reuseForks=false gives each test class a fresh JVM). Record stores are empty on each start().
 * Class path: the microemulator jar must come BEFORE midpapi20/cldcapi11 ("API Stub" jars whose
 * classes throw); start() checks this.
 */
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * The key codes below are the default device's (UP -1 to SOFT_RIGHT -7). They only work while that
 * device is the one MicroEmulator loads.
 */
public final class GameHarness {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    private static MIDlet midlet;

    private GameHarness() {}

    /** Boots MicroEmulator headless with the MIDlet HorseEngine and returns after its startApp(). */
    public static void start() { start("HorseEngine"); }

    public static synchronized void start(String midletClass) {
        // Stopping first runs the old MIDlet's destroyApp and drops its context, so MIDletBridge's
        // current MIDlet belongs to this boot alone.
        stop();
        // This has to be set before Headless.main touches any AWT class, since AWT reads the
        // property once.
        System.setProperty("java.awt.headless", "true");
        // The jar that supplied Display tells which one won on the class path. With the stub jar
        // first, emulator calls would throw.
        String api = String.valueOf(Display.class.getProtectionDomain().getCodeSource().getLocation());
        if (api.contains("midpapi")) throw new AssertionError("MIDP API stubs (" + api + ") come before microemulator on the class path");
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--logCallLocation", "false", midletClass});
        // Headless.main returns after startApp. A null or different current MIDlet means the
        // launch failed and the launcher took over.
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        if (m == null || !m.getClass().getName().equals(midletClass))
            throw new AssertionError("MicroEmulator did not start " + midletClass + " (see its log above)");
        midlet = m;
        flush(); // startApp's Display.setCurrent is queued on the event thread; let it land
    }

    /** Calls the MIDlet's destroyApp(true) and drops its emulator context (closes media players);
     *  safe to call twice. Threads the MIDlet started itself keep running unless destroyApp ends them. */
    public static synchronized void stop() {
        if (midlet == null) return;
        try {
            MIDletAccess a = MIDletBridge.getMIDletAccess(midlet);
            // destroyApp runs only while the MIDlet is current. After its own notifyDestroyed it
            // has already left.
            if (a != null && running()) a.destroyApp(true);
        } catch (Exception ignored) { // MIDletStateChangeException: it refused, drop it anyway
        }
        MIDletContext c = MIDletBridge.getMIDletContext(midlet);
        // The context is dropped even when destroyApp threw or was skipped, so the next start()
        // begins clean.
        if (c != null) MIDletBridge.destroyMIDletContext(c);
        midlet = null;
    }

    /** False once the MIDlet has called notifyDestroyed() (MicroEmulator then shows its launcher). */
    public static boolean running() { return midlet != null && MIDletBridge.getCurrentMIDlet() == midlet; }

    /** Device key press through the emulator's input method (as a real key on the device). Returns
     *  after the event thread has delivered it, i.e. after Canvas.keyPressed(keyCode) has run. */
    public static void press(int keyCode) {
        J2SEButton b = button(keyCode);
        // A matching button goes through the input method as a device key would, with '\0' because
        // arrow and soft keys carry no character. Codes without a button go straight to the
        // display.
        if (b != null) ((J2SEInputMethod) inputMethod()).buttonPressed(b, '\0');
        else displayAccess().keyPressed(keyCode);
        flush();
    }

    /** Device key release. The default device has repeat events, so its input method delivers
     *  keyReleased 50 ms after the key goes up; this waits for that. */
    public static void release(int keyCode) {
        J2SEButton b = button(keyCode);
        if (b != null) ((J2SEInputMethod) inputMethod()).buttonReleased(b, '\0');
        else displayAccess().keyReleased(keyCode);
        // 80 ms covers the input method's 50 ms delay before keyReleased, so flush() then finds it
        // queued.
        sleep(80);
        flush();
    }

    public static void key(int keyCode) { press(keyCode); release(keyCode); }

    /** Waits until every event queued so far (keys, paints, callSerially) has been dispatched.
     *  Returns early if the MIDlet is destroyed meanwhile (its event queue is then dropped). */
    public static void flush() {
        // A destroyed MIDlet's queue is dropped, so a callSerially would never run and the wait
        // would time out.
        if (!running()) return;
        CountDownLatch done = new CountDownLatch(1);
        // callSerially runs after every event queued before it, so the latch opening means all of
        // them were dispatched.
        Display.getDisplay(midlet).callSerially(done::countDown);
        waitUntil(() -> done.getCount() == 0 || !running(), 5000);
    }

    /** Polls cond every 10 ms; fails the test if it is not true within timeoutMs. */
    public static void waitUntil(BooleanSupplier cond, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!cond.getAsBoolean()) {
            // The deadline is checked only after cond fails, so cond gets one more look at the
            // timeout.
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met within " + timeoutMs + " ms");
            sleep(10);
        }
    }

    public static void sleep(long ms) {
        // An interrupt becomes a test failure instead of a silently shortened wait.
        try { Thread.sleep(ms); } catch (InterruptedException e) { throw new AssertionError(e); }
    }

    /** Waits through the logos to the sound question and answers it (yes or no): the main menu. */
    public static void toMainMenu(boolean sound) {
        waitUntil(() -> HorseEngine.currentScreen == 4 && HorseEngine.screenProgram != null, 15000);
        sleep(200);
        // The sound question's first item is yes, and DOWN moves to no.
        if (!sound) key(DOWN);
        key(FIRE);
        waitUntil(() -> HorseEngine.currentScreen == 5 && HorseEngine.currentMode == 100, 3000);
    }

    /** New game from the main menu, through the intro onto the field. */
    public static void newGame() {
        select(0);
        waitUntil(() -> HorseEngine.currentScreen == 12 && HorseEngine.currentLevel == 308 && HorseEngine.loadingMode == 0, 10000);
        select(1);
        // currentLevel 201 with no screenProgram is the field, the same check closeAll() makes.
        waitUntil(() -> HorseEngine.currentLevel == 201 && HorseEngine.screenProgram == null, 2000);
    }

    /** Walks the player with one arrow key until the coordinate (0 x, 1 y) has reached to. */
    public static void walk(int keyCode, int coordinate, int to) {
        // RIGHT and DOWN raise the coordinate and the others lower it. Walking LEFT to x 80: at
        // 240, (240-80)*-1 = -160 keeps going; at 78, (78-80)*-1 = 2 stops. Overshoot between
        // polls still counts as reached.
        int sign = keyCode == RIGHT || keyCode == DOWN ? 1 : -1;
        press(keyCode);
        waitUntil(() -> (HorseEngine.player[coordinate] - to) * sign >= 0, 10000);
        release(keyCode);
    }

    /** Walks from the start marker through gate 4 into the paddock, beside its horses. */
    public static void walkToPaddock() {
        walk(DOWN, 1, 186);
        walk(LEFT, 0, 80);
        walk(DOWN, 1, 216);
    }

    public static int[][] horses() {
        return HorseEngine.findObjects(5, 9999, -1, true);
    }

    /** From the field: the game menu, your horses (listed last first), horse n: its screen. */
    public static void openHorse(int n) {
        key(SOFT_RIGHT);
        waitUntil(() -> HorseEngine.currentScreen == 13, 2000);
        select(3);
        waitUntil(() -> HorseEngine.currentMode == 152, 2000);
        // The list shows the last horse first, so with 2 horses, horse 0 is item 1 and horse 1 is
        // item 0.
        select(horses().length - 1 - n);
        waitUntil(() -> HorseEngine.currentMode == HorseCanvas.HORSE_SCREEN, 2000);
        // This compares references: the shown horse must be that very array.
        if (horses()[n] != HorseEngine.shownHorse) throw new AssertionError("another horse");
    }

    /** Chooses an item of the horse's screen; its message closes with OK onto the field. */
    public static void care(int item) {
        select(item);
        // Level 202 is the message that care actions end with.
        waitUntil(() -> HorseEngine.currentLevel == 202, 2000);
        closeAll();
    }

    /** Runs the ticks faster until the condition holds, closing the dialogs that events show. */
    public static void fastUntil(int ticksPerFrame, java.util.function.BooleanSupplier done, Runnable eachTime) {
        // ticksPerFrame is static. The finally puts it back to 1 so a failed wait does not leave
        // later tests running fast.
        HorseEngine.ticksPerFrame = ticksPerFrame;
        try {
            long end = System.currentTimeMillis() + 60000;
            while (!done.getAsBoolean()) {
                if (System.currentTimeMillis() > end) throw new AssertionError("not in time");
                eachTime.run();
                // Events open their message at level 202, and FIRE answers OK so the ticks go on.
                if (HorseEngine.currentLevel == 202) key(FIRE);
                sleep(10);
            }
        } finally {
            HorseEngine.ticksPerFrame = 1;
        }
    }

    /** From wherever the player is on the field: the start marker, then into the stable or the store. */
    public static void toStable() {
        // Moving the player onto the start marker directly makes the walk below start from the
        // same place every time.
        HorseEngine.player[0] = 240;
        HorseEngine.player[1] = 114;
        walk(UP, 1, 60);
    }

    public static void toStore() {
        HorseEngine.player[0] = 240;
        HorseEngine.player[1] = 114;
        walk(RIGHT, 0, 438);
        walk(UP, 1, 60);
    }

    /** Moves the cursor to item n of the screen (hidden items left out) and selects it. */
    public static void select(int item) {
        sleep(200);
        // screenHistory[6 * historySlot] is read as the focused item of the current screen.
        // Presses stop after 40 so a missing item fails rather than loops.
        for (int n = 0; HorseEngine.screenHistory[6 * HorseEngine.historySlot] > item; n++) {
            if (n > 40) throw new AssertionError("no item " + item);
            key(UP);
        }
        for (int n = 0; HorseEngine.screenHistory[6 * HorseEngine.historySlot] < item; n++) {
            if (n > 40) throw new AssertionError("no item " + item);
            key(DOWN);
        }
        key(FIRE);
    }

    /** Moves the cursor down to the action item of an action and selects it. */
    public static void selectAction(int action) {
        sleep(200);
        // An item word carries its kind in the low 4 bits (2 is an action) and the action id in
        // bits 4 to 19. For example 0x72 is an action with id 7.
        for (int n = 0; (HorseEngine.screenProgram[HorseEngine.focusedItemPos] & 0xf) != 2 || (HorseEngine.screenProgram[HorseEngine.focusedItemPos] >> 4 & 0xffff) != action; n++) {
            if (n > 30) throw new AssertionError("no action " + action);
            key(DOWN);
            sleep(50);
        }
        key(FIRE);
    }

    /** Goes back (right soft key) until the field shows. */
    public static void closeAll() {
        // Each SOFT_RIGHT goes back one screen, and screenProgram null means none is left. The cap
        // of 20 catches a screen that never goes back.
        for (int n = 0; HorseEngine.screenProgram != null; n++) {
            if (n > 20) throw new AssertionError("a screen that does not go back: " + HorseEngine.currentMode);
            key(SOFT_RIGHT);
        }
        waitUntil(() -> HorseEngine.currentLevel == 201, 2000);
    }

    /** The paragraphs laid out on the screen, joined. */
    public static String paragraphs() {
        StringBuilder text = new StringBuilder();
        for (int n = 0; n < HorseEngine.paragraphs.size(); n++)
            for (String line : (String[]) HorseEngine.paragraphs.elementAt(n)) text.append(line).append(' ');
        return text.toString();
    }

    /** Holds a key for ms. */
    public static void hold(int keyCode, long ms) {
        press(keyCode);
        sleep(ms);
        release(keyCode);
    }

    private static InputMethod inputMethod() { return DeviceFactory.getDevice().getInputMethod(); }

    private static DisplayAccess displayAccess() { return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess(); }

    private static J2SEButton button(int keyCode) {
        // Only the J2SE input method has J2SEButtons. Elsewhere null sends keys through
        // DisplayAccess.
        if (!(inputMethod() instanceof J2SEInputMethod)) return null;
        for (Object o : DeviceFactory.getDevice().getButtons())
            if (o instanceof J2SEButton && ((J2SEButton) o).getKeyCode() == keyCode) return (J2SEButton) o;
        return null;
    }
}
