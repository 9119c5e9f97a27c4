import static org.junit.Assert.assertEquals;

import org.junit.Test;

// A launch of its own: the game loads its data once for each launch
public class SavedProgressTest extends Phone {
    @Test
    public void savedProgressIsReadAtTheNextLaunch() {
        startAt(0, 0);
        playToDialog();
        answer(TableTennis.MENU);
        // Cleared, so the assert only passes if the new launch reads the saved value back.
        Player2.maxProgress = 0;
        game = new TableTennis();
        assertEquals(1, Player2.maxProgress);
        game.startMatch(0);
        assertEquals(1, Player2.stageIndex);
    }
}
