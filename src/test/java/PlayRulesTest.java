/*
 * Checks play rules through the shared Player2 statics. The tests cover how hit timing maps to a
 * slot, how resolveHit changes the shot kind, who serves at a given score, held-key movement and
 * the opponent's walk, and the smash. Each test except the first starts a match at stage 0 first.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class PlayRulesTest extends Phone {
    @Test
    public void slotForRatesTheTiming() {
        int[] percent = {49, 50, 60, 70, 80, 100, 114, 115};
        // Pairs with percent by index: 49 gives -1, 50 to 80 give 0 to 3, 100 and 114 give 4, and
        // 115 drops back to 0.
        int[] slot = {-1, 0, 1, 2, 3, 4, 4, 0};
        for (int i = 0; i < percent.length; i++) {
            assertEquals(slot[i], Player2.playerOne.slotFor(percent[i]));
        }
    }

    // The shot kind that a hit of power 3 starts from the given shot kind against a ball with the given spin
    private static int hit(int kind, int ballSpin, int laneGap, int spin) {
        Player2.runState = 0;
        Player2.shotKind = kind;
        Player2.ballSpin = ballSpin;
        Player2.ballLane = 3;
        // The gap is set by placing the player left of ball lane 3: a gap of 2 puts the player in
        // lane 1.
        Player2.playerOne.lane = 3 - laneGap;
        Player2.playerOne.resolveHit((byte) 3, (byte) spin, (byte) 0, 2);
        return Player2.shotKind;
    }

    @Test
    public void resolveHitWeakensShotsFromAfarOrAgainstTheSpin() {
        startAt(0, 0);
        // Kind 3 with spin 1 against ball spin 1 becomes 2 at gaps 0 and 1 but stays 3 at gap 2.
        // Spin 2 against ball spin 0 keeps 3, and kind 4 with no spin becomes 1.
        assertEquals(2, hit(3, 1, 0, 1));
        assertEquals(2, hit(3, 1, 1, 1));
        assertEquals(3, hit(3, 1, 2, 1));
        assertEquals(3, hit(3, 0, 0, 2));
        assertEquals(1, hit(4, 0, 0, 0));
    }

    @Test
    public void serveChangesEveryTwoPointsThenEveryPointFromTenAll() {
        startAt(0, 0);
        // Each row is player score, opponent score and expected serve state: 1-0 gives 3, 1-1 and
        // 2-1 give 4, 2-2 gives 3, then 10-10 gives 3 and 11-10 gives 4.
        int[][] scores = {{1, 0, 3}, {1, 1, 4}, {2, 1, 4}, {2, 2, 3}, {10, 10, 3}, {11, 10, 4}};
        for (int i = 0; i < scores.length; i++) {
            serveAt(scores[i][0], scores[i][1]);
            assertEquals(scores[i][2], Player2.subState);
        }
    }

    @Test
    public void heldKeysRepeatMovesAndTheOpponentWalksToTheBall() {
        startAt(0, 0);
        press(FIRE);
        assertEquals(3, Player2.playerOne.lane);
        // Fifteen frames with LEFT held move the player only two lanes, from 3 to 1.
        hold(LEFT, 600);
        assertEquals(1, Player2.playerOne.lane);
        // Stops one frame short of the run's end, when the opponent should already be standing in
        // the ball's lane.
        while (Player2.distance < Player2.runLength - FRAME) {
            game.frame(FRAME);
        }
        assertEquals(0, Player2.direction);
        assertEquals(Player2.ballLane, Player2.playerTwo.lane);
    }

    @Test
    public void aFullGaugeArmsASmashThatLeavesWhenTheBallArrives() {
        startAt(0, 0);
        serveAt(1, 1);
        // Fire is held down while pound is tapped, then released. After 500 ms, keypad 0 is
        // tapped, and the test waits out direction 1 to read the shot kind.
        game.screen.keyPressed(FIRE);
        press(Canvas.KEY_POUND);
        game.screen.keyReleased(FIRE);
        run(500);
        press(Canvas.KEY_NUM0);
        while (Player2.direction == 1) {
            game.frame(FRAME);
        }
        assertEquals(5, Player2.shotKind);
    }
}
