/*
 * Plays points through key presses and frames. The first test scores a point, then steers the
 * player to the ball's lane and swings only after the ball passes 116 percent of its run, so the
 * opponent's score reaches 2. The second plays a best-of-three stage game by game, through the
 * game-end and rules screens, into the results table.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MatchTest extends Phone {
    @Test
    public void aPointWonThenAPointLostByLateTiming() {
        startAt(0, 0);
        assertEquals(3, Player2.subState);
        playPoint();
        assertEquals(1, Player2.playerScore);
        assertEquals(0, Player2.opponentScore);

        serveAt(1, 1);
        assertEquals(4, Player2.subState);
        press(FIRE);
        Player2 you = Player2.playerOne;
        // Moves only when cooldown is over and the player is off the ball's lane; otherwise a
        // frame passes.
        while (Player2.distance * 100 / Player2.runLength < 116) {
            if (you.cooldown == 0 && you.lane != Player2.ballLane) {
                press(you.lane > Player2.ballLane ? LEFT : RIGHT);
            } else {
                game.frame(FRAME);
            }
        }
        press(FIRE);
        run(2000);
        assertEquals(1, Player2.playerScore);
        assertEquals(2, Player2.opponentScore);
    }

    @Test
    public void bestOfThreeGoesThroughTheNextGameToTheResults() {
        startAt(1, 0);
        assertEquals(3, Player2.matchGames);
        while (Player2.screenState == 5) {
            playPoint();
            game.frame(FRAME);
        }
        assertEquals(11, Player2.scoreA[0]);
        assertEquals(6, Player2.screenState);
        assertEquals("Alex wins game 1|", texts());
        // Fire steps through the screens until the rules screen, state 4.
        while (Player2.screenState != 4) {
            press(FIRE);
        }
        String rules = texts();
        assertTrue(rules, rules.contains("|First to 11 points|Game 2|Games 1 - 0|"));
        skipToServe();
        while (Player2.screenState == 5) {
            playPoint();
            game.frame(FRAME);
        }
        assertEquals(7, Player2.screenState);
        assertEquals(3, Engine.currentPage);
        // The third game was never played, so its row shows dashes.
        assertEquals("Results|Game|You|Opponent|1|11|0|2|11|0|3|-|-|", texts());
    }
}
