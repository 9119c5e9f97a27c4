/*
 * Checks the dialogs shown when a match ends and where each answer leads, starting each test at a
 * chosen stage and match type. A tournament win raises maxProgress, offers Continue and Menu, and
 * shows a first-win dialog before the next stage loads. Winning a world's last stage opens the
 * next world, while the final offers Menu only and returns to the list. A loss and an exhibition
 * win each offer a replay of the same stage from zero games, and Menu leaves training so that a
 * new match loads.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

public class DialogTest extends Phone {
    // Continue goes back to the court, to load the stage of the world's stages from no games
    private static void continueTo(int stage) {
        answer(TableTennis.CONTINUE);
        assertSame(game.screen, shown());
        assertEquals(2, Engine.currentPage);
        assertEquals(1, Player2.worldIndex);
        assertEquals(stage, Player2.stageIndex);
        assertEquals(0, Player2.winsA + Player2.winsB + Player2.opponentScore);
    }

    @Test
    public void firstWinShowsItsDialogThenTheNextStageLoads() throws Exception {
        startAt(0, 0);
        Alert won = playToDialog();
        // While the dialog is up, pendingCommand 104 keeps frame from ticking the match.
        assertEquals(104, Engine.pendingCommand);
        assertEquals("Match won", won.getTitle());
        assertEquals("You won the match!\n\nYour next opponent is waiting.", won.getString());
        assertEquals(2, commands(won).size());
        // Progress is already raised before the player answers.
        assertEquals(1, Player2.maxProgress);
        answer(TableTennis.CONTINUE);
        assertEquals("First win!", ((Alert) shown()).getTitle());
        continueTo(1);
        // One frame loads the stage and moves to page 101.
        game.frame(FRAME);
        assertEquals(101, Engine.currentPage);
    }

    @Test
    public void winningTheWorldOpensTheNextWorld() {
        startAt(1, 0);
        Alert won = playToDialog();
        assertEquals("Tournament won!", won.getTitle());
        assertEquals("You won the Spring Open\n\nThe next tournament is open.", won.getString());
        answer(TableTennis.CONTINUE);
        game.frame(FRAME);
        assertEquals("World Cup|", texts());
    }

    @Test
    public void winningTheFinalEndsTheTournamentWithMenuOnly() throws Exception {
        startAt(2, 0);
        Alert won = playToDialog();
        assertEquals("You won the World Cup\n\nYou have won every tournament!", won.getString());
        // With no tournament left, only Menu is offered.
        assertEquals(1, commands(won).size());
        answer(TableTennis.MENU);
        assertEquals(0, Engine.currentPage);
        assertSame(game.menu, shown());
    }

    @Test
    public void aLostMatchOffersAReplayFromZeroGames() {
        startAt(0, 0);
        serveAt(0, 10);
        press(FIRE);
        run(5000);
        Alert lost = playToDialog();
        assertEquals("Match lost", lost.getTitle());
        assertEquals("You lost the match.\n\nPlay again?", lost.getString());
        // The opponent's 11 points in the first game.
        assertEquals(11, Player2.scoreB[0]);
        continueTo(0);
    }

    @Test
    public void exhibitionOffersToPlayTheSameOpponentAgain() {
        startAt(0, 1);
        Alert won = playToDialog();
        assertEquals("You won the match!\n\nPlay again?", won.getString());
        // Exhibition wins leave progress unchanged.
        assertEquals(0, Player2.maxProgress);
        continueTo(0);
    }

    @Test
    public void menuLeavesTrainingAndANewMatchLoadsAgain() {
        startAt(0, 2);
        press(FIRE);
        run(8000);
        // Training keeps no score even after a long rally.
        assertEquals(0, Player2.playerScore + Player2.opponentScore);
        assertEquals(3, Player2.subState);
        // Menu on the screen only marks leaving; the next frame returns to the list.
        game.commandAction(TableTennis.MENU, game.screen);
        game.frame(FRAME);
        assertEquals(0, Engine.currentPage);
        assertSame(game.menu, shown());
        game.startMatch(0);
        game.frame(FRAME);
        assertEquals(101, Engine.currentPage);
        assertEquals("Spring Open|", texts());
    }
}
