/*
 * The MIDlet builds the display, loads shared resources and saved progress, then runs a frame loop
 * on its own thread that ticks the match and repaints with a 40 ms sleep between frames. Menu
 * choices call startMatch, which picks a stage and shows the canvas; the loop then loads the stage
 * on page 2 and ticks it on pages 101 and 3. Commands arrive on the UI thread. Menu on the canvas
 * only sets leaving, which the loop thread acts on at its next frame, and dialog answers go into
 * Engine.dialogAnswer and clear pendingCommand.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// The start: the menu, and the loop that runs a match.
public final class TableTennis extends MIDlet implements CommandListener, Runnable {
    static final Command CONTINUE = new Command("Continue", Command.OK, 1);
    static final Command MENU = new Command("Menu", Command.BACK, 1);
    private static final Command EXIT = new Command("Exit", Command.EXIT, 1);
    static TableTennis game;
    final Display display;
    final GameScreen screen = new GameScreen();
    final List menu = new List("Table Tennis", List.IMPLICIT, new String[] {"Tournament", "Exhibition", "Training"},
            null);
    private volatile boolean leaving;
    private Thread loop;

    public TableTennis() {
        // Set first because Engine.showDialog reaches the display and the command listener through
        // it.
        game = this;
        display = Display.getDisplay(this);
        screen.addCommand(MENU);
        screen.setCommandListener(this);
        menu.addCommand(EXIT);
        menu.setCommandListener(this);

        Engine.screenWidth = screen.getWidth();
        Engine.screenHeight = screen.getHeight();
        // A blank image as tall as the default font, so Engine.lineHeight returns that font's
        // height.
        Engine.font = new Engine(Image.createImage(1, Font.getDefaultFont().getHeight()));
        Engine.resultsHeader = new Engine(Engine.loadImage(0x22040020));
        Player2.loadCharacters();
        Player2.loadLevelScripts();
        Player2.createLayers();
        Player2.cameraX = Engine.screenWidth >> 1;
        // The court's near edge; the lane marker lies below it, at the screen's bottom
        Player2.nearEdgeY = Engine.screenHeight - 11;
        try {
            RecordStore store = RecordStore.openRecordStore(Engine.SAVE, true);
            // Record 1 holds maxProgress then unlockedMask, as Engine.saveProgress writes them.
            if (store.getNumRecords() > 0) {
                byte[] record = store.getRecord(1);
                Player2.maxProgress = record[0];
                Player2.unlockedMask = record[1];
            }
            store.closeRecordStore();
        } catch (RecordStoreException e) {
        }
    }

    protected void startApp() {
        // startApp also runs on resume, so the thread and menu are set up only the first time.
        if (loop == null) {
            loop = new Thread(this);
            loop.start();
            display.setCurrent(menu);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        // Clearing loop ends run's while loop after its current frame.
        loop = null;
    }

    public void run() {
        // Each frame gets the real time since the previous one, so play speed does not depend on
        // the sleep length.
        long last = System.currentTimeMillis();
        while (loop != null) {
            long now = System.currentTimeMillis();
            frame((int) (now - last));
            last = now;
            screen.repaint();
            screen.serviceRepaints();
            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
            }
        }
    }

    void frame(int timeStep) {
        Engine.keysPressed = screen.takePressed();
        // Handled here on the loop thread, so leaving never interrupts a tick partway through.
        if (leaving) {
            leaving = false;
            leaveMatch();
        }
        switch (Engine.currentPage) {
            case 2:
                // The load runs once, then page 101 starts the match.
                Player2.load(0);
                Engine.switchPage(101);
                break;
            case 3:
            case 101:
                // tick switches to page 2 after it returns 43: leaving wins
                if (Engine.pendingCommand != 104 && Player2.tick(timeStep) == 43) {
                    leaveMatch();
                }
                break;
            default:
                break;
        }
    }

    private void leaveMatch() {
        Engine.exit();
        Player2.load(2);
        display.setCurrent(menu);
    }

    // 0 Tournament, 1 Exhibition, 2 Training
    void startMatch(int choice) {
        Engine.matchType = choice;
        if (choice == 2) {
            // Training always uses world 0, stage 0.
            Player2.selectStage((byte) 0, (byte) 0);
        } else {
            int reached = Player2.maxProgress;
            if (choice == 1) {
                // Exhibition picks any stage up to the furthest reached: maxProgress 2 gives
                // randomInRange(0, 3), so 0, 1 or 2.
                reached = Engine.randomInRange(0, reached + 1);
            }
            Player2.locateStage(reached, true);
            Player2.selectStage(Player2.foundWorld, Player2.foundStage);
        }
        Player2.mode = 0;
        Player2.setWins((byte) 0, (byte) 0);
        Player2.resetScores();
        Player2.setScreenState(1);
        display.setCurrent(screen);
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == EXIT) {
            destroyApp(true);
            notifyDestroyed();
        } else if (command == List.SELECT_COMMAND) {
            startMatch(menu.getSelectedIndex());
        } else if (displayable == screen) {
            leaving = true;
        } else {
            // a dialog's answer
            Engine.dialogAnswer = command == CONTINUE ? 0x400000 : 1;
            // Clearing pendingCommand lets frame tick the match again.
            Engine.pendingCommand = 0;
            display.setCurrent(screen);
        }
    }
}
