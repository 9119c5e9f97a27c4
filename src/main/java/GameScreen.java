/*
 * Paints according to Engine.currentPage: a white loading bar on page 2 and the match through
 * Player2.paint on other nonzero pages. Key events arrive on the UI thread as bit masks. Held keys
 * go straight into Engine.keysHeld and fireHeld, while new presses gather in pressed until the
 * loop thread collects them with takePressed.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// The match's canvas: draws the pages and turns keys into Engine's input masks.
public final class GameScreen extends Canvas {
    private int pressed;

    protected void paint(Graphics g) {
        if (Engine.currentPage == 2) {
            Engine.fillBackground(g, 0);
            g.setColor(0xFFFFFF);
            // The bar is full at loadProgress 430: on a 240-wide screen, 215 gives 220 * 215 / 430
            // = 110 pixels.
            g.fillRect(10, (getHeight() >> 1) - 3, (getWidth() - 20) * Engine.loadProgress / 430, 6);
        } else if (Engine.currentPage != 0) {
            Player2.paint(g);
        }
    }

    protected void keyPressed(int keyCode) {
        int key = keyBit(keyCode);
        // Locked because takePressed reads and clears this on the loop thread.
        synchronized (this) {
            pressed |= key;
        }
        Engine.keysHeld |= key;
        Engine.fireHeld = (Engine.keysHeld & 0x10) != 0;
    }

    protected void keyReleased(int keyCode) {
        Engine.keysHeld &= ~keyBit(keyCode);
        Engine.fireHeld = (Engine.keysHeld & 0x10) != 0;
    }

    // The keys pressed since the last call
    synchronized int takePressed() {
        int keys = pressed;
        pressed = 0;
        return keys;
    }

    private int keyBit(int keyCode) {
        // Number keys are checked before game actions, so 2, 4, 5, 6 and 8 give the same bits as
        // Up, Left, Fire, Right and Down; unmapped keys give 0.
        switch (keyCode) {
            case KEY_NUM0:
                return 0x200;
            case KEY_POUND:
                return 0x100000;
            case KEY_NUM2:
                return 0x100;
            case KEY_NUM4:
                return 0x40;
            case KEY_NUM5:
                return 0x10;
            case KEY_NUM6:
                return 0x20;
            case KEY_NUM8:
                return 0x80;
            default:
                break;
        }
        switch (getGameAction(keyCode)) {
            case FIRE:
                return 0x10;
            case RIGHT:
                return 0x20;
            case LEFT:
                return 0x40;
            case DOWN:
                return 0x80;
            case UP:
                return 0x100;
            default:
                return 0;
        }
    }
}
