/*
 * Runs the game on a windowless MicroEmulator device so tests can drive it frame by frame without
 * a screen. The first test builds the emulator and one static TableTennis game. Before every later
 * test, launch returns the game to page 0 and clears the shared Player2 and Engine fields. The
 * helpers move time in fixed frames and feed key taps. They wait on the display thread, reach
 * non-public commands by reflection, and read the screen back either as drawn strings or as
 * pixels. Every helper reads and writes the same static game and Player2/Engine state, so each
 * test must run after launch.
 */
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.Timeout;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

// The tests' phone: MicroEmulator's default device with no window, the game launched on it, and a match driven frame by frame
public abstract class Phone {
    /**
     * Each frame call advances the game by this many milliseconds, so run rounds up to whole
     * frames: run(500) makes 13 calls, 520 ms in all.
     */
    static final int FRAME = 40;
    /**
     * Static, so every test in every subclass shares the one instance until it is replaced;
     * SavedProgressTest assigns a new one to relaunch.
     */
    static TableTennis game;

    /**
     * Several helpers loop until the game reaches a state; this rule ends a test that never gets
     * there.
     */
    @Rule
    public Timeout timeout = Timeout.seconds(60);

    @Before
    public void launch() throws Exception {
        // Only the first test pays for building the emulator and game; later tests reuse them.
        if (game == null) {
            // Headless context: a no-UI display component with J2SE input, display and fonts.
            // Resources come from the test classpath, and every platform request is refused by
            // returning false.
            EmulatorContext context = new EmulatorContext() {
                private final DisplayComponent display = new NoUiDisplayComponent();
                private final InputMethod input = new J2SEInputMethod();
                // The device display is given this context itself, so it can reach the other
                // members defined here.
                private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
                private final FontManager fonts = new J2SEFontManager();

                public DisplayComponent getDisplayComponent() {
                    return display;
                }

                public InputMethod getDeviceInputMethod() {
                    return input;
                }

                public DeviceDisplay getDeviceDisplay() {
                    return deviceDisplay;
                }

                public FontManager getDeviceFontManager() {
                    return fonts;
                }

                public InputStream getResourceAsStream(String name) {
                    return Phone.class.getResourceAsStream(name);
                }

                public boolean platformRequest(String url) {
                    return false;
                }
            };
            Common emulator = new Common(context);
            // Record stores live in memory, so data saved earlier in the same run can be read by a
            // later relaunch of the game.
            emulator.setRecordStoreManager(new MemoryRecordStoreManager());
            emulator.setDevice(DeviceImpl.create(context, Phone.class.getClassLoader(),
                    "org/microemu/device/default/device.xml", J2SEDevice.class));
            game = new TableTennis();
        }
        // A previous test may have left the game off page 0; the MENU command plus one frame lets
        // the game act on it.
        if (Engine.currentPage != 0) {
            game.commandAction(TableTennis.MENU, game.screen);
            game.frame(FRAME);
        }
        // Cleared on every launch so one test's progress, unlocks or queued command cannot change
        // the next test's result.
        Player2.maxProgress = 0;
        Player2.unlockedMask = 0;
        Engine.pendingCommand = 0;
    }

    static void run(int ms) {
        for (int time = 0; time < ms; time += FRAME) {
            game.frame(FRAME);
        }
    }

    /**
     * Press and release happen before the frame, so the game sees a single tap.
     */
    static void press(int keyCode) {
        game.screen.keyPressed(keyCode);
        game.screen.keyReleased(keyCode);
        game.frame(FRAME);
    }

    /**
     * Frames run while the key is down, so anything the game repeats for a held key gets the time
     * to act; no frame follows the release.
     */
    static void hold(int keyCode, int ms) {
        game.screen.keyPressed(keyCode);
        run(ms);
        game.screen.keyReleased(keyCode);
    }

    // Starts a match at the stage that follows reached stages, and skips its opening screens
    static void startAt(int reached, int choice) {
        Player2.maxProgress = (byte) reached;
        game.startMatch(choice);
        skipToServe();
    }

    static void skipToServe() {
        // Taps fire until screenState is 5 and subState is at least 3; the timeout rule ends the
        // loop if that is never reached.
        while (Player2.screenState != 5 || Player2.subState < 3) {
            press(FIRE);
        }
    }

    // Serves, walks to the ball and returns it at the best time, until the point ends
    static void playPoint() {
        // Substates 3 and 4 are the two serve states that serveAt waits for; fire is tapped until
        // the serve is made.
        while (Player2.subState == 3 || Player2.subState == 4) {
            press(FIRE);
        }
        while (Player2.subState == 5) {
            Player2 you = Player2.playerOne;
            // With direction 1 and runState 1, it first steps one lane toward ballLane whenever
            // cooldown allows. Once lanes match, it fires when distance reaches runLength. Integer
            // division means 799 of 800 gives 99 and waits one more frame.
            if (Player2.direction == 1 && Player2.runState == 1 && you.cooldown == 0 && you.lane != Player2.ballLane) {
                press(you.lane > Player2.ballLane ? LEFT : RIGHT);
            } else if (Player2.direction == 1 && Player2.runState == 1
                    && Player2.distance * 100 / Player2.runLength >= 100) {
                press(FIRE);
            } else {
                game.frame(FRAME);
            }
        }
    }

    // Plays the match through its results to the dialog that follows
    static Alert playToDialog() {
        // Points are played when screenState is 5, and fire is tapped through every other screen
        // until pendingCommand becomes 104; the dialog is then read after the display thread
        // catches up.
        while (Engine.pendingCommand != 104) {
            if (Player2.screenState == 5) {
                playPoint();
            }
            press(FIRE);
        }
        return (Alert) shown();
    }

    // The phone shows a new displayable on its own thread: wait until what came before is done
    static Displayable shown() {
        // A one-element array lets the anonymous Runnable set the flag. callSerially runs it after
        // the calls queued before it. The wait stops after 200 polls of 5 ms, about one second,
        // and the current displayable is returned either way.
        final boolean[] done = new boolean[1];
        game.display.callSerially(new Runnable() {
            public void run() {
                done[0] = true;
            }
        });
        for (int wait = 0; wait < 200 && !done[0]; wait++) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
            }
        }
        return game.display.getCurrent();
    }

    // The commands that a displayable offers (MicroEmulator keeps them out of the API)
    static Vector commands(Displayable displayable) throws Exception {
        // getDeclaredMethod looks only at methods declared on Displayable itself, and
        // setAccessible is needed because the method is not public.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        return (Vector) commands.invoke(displayable);
    }

    // Sets the score, and plays on to the serve that it gives
    static void serveAt(int playerScore, int opponentScore) {
        Player2.playerScore = (byte) playerScore;
        Player2.opponentScore = (byte) opponentScore;
        // Substate 0 restarts the point with the new score; the loop stops at the first serve
        // state, 3 or 4, which tells who serves.
        Player2.setSubState(0);
        while (Player2.subState != 3 && Player2.subState != 4) {
            game.frame(FRAME);
        }
    }

    static void answer(Command command) {
        // The command goes to whatever displayable is shown once pending display work is done, and
        // one frame lets the game act on it.
        game.commandAction(command, shown());
        game.frame(FRAME);
    }

    // The texts that the screen shows now
    static String texts() {
        final StringBuffer texts = new StringBuffer();
        // Only drawString records anything, each string followed by '|'; the overridden fill,
        // colour, font and image calls do nothing, so a title alone reads "Spring Open|".
        game.screen.paint(new Graphics() {
            public void drawString(String text, int x, int y, int anchor) {
                texts.append(text).append('|');
            }

            public void setColor(int rgb) {
            }

            public void setFont(Font font) {
            }

            public void fillRect(int x, int y, int width, int height) {
            }

            public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
            }

            public void drawImage(Image image, int x, int y, int anchor) {
            }

            public void drawRegion(Image image, int x, int y, int width, int height, int transform, int atX, int atY,
                    int anchor) {
            }
        });
        return texts.toString();
    }

    static Image render() {
        // Paints into a mutable off-screen image the size of the game screen, so tests can sample
        // real pixels.
        Image image = Image.createImage(Engine.screenWidth, Engine.screenHeight);
        game.screen.paint(image.getGraphics());
        return image;
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // getRGB gives ARGB; masking off alpha lets tests compare plain 0xRRGGBB values.
        return rgb[0] & 0xFFFFFF;
    }

    /**
     * Keypad 5 fires, and 4 and 6 step left and right.
     */
    static final int FIRE = Canvas.KEY_NUM5;
    static final int LEFT = Canvas.KEY_NUM4;
    static final int RIGHT = Canvas.KEY_NUM6;
}
