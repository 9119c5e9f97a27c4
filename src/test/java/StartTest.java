/*
 * Checks how a match begins: what the first tournament stage loads, the text of each opening
 * screen, and sampled court pixels. It also checks that training reaches play after five screens.
 * Texts are read through the Graphics stub and pixels through render, both from the shared Phone
 * helpers.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest extends Phone {
    @Test
    public void tournamentLoadsItsFirstStage() {
        // Three level scripts exist; choice 0 picks world 1, stage 0, one game to 11. The page is
        // 2 at once and 101 after one frame, with loadProgress at 430.
        assertEquals(3, Player2.levelScripts.length);
        game.startMatch(0);
        assertEquals(1, Player2.worldIndex);
        assertEquals(0, Player2.stageIndex);
        assertEquals(1, Player2.matchGames);
        assertEquals(11, Player2.maxScore);
        assertEquals(2, Engine.currentPage);
        game.frame(FRAME);
        assertEquals(101, Engine.currentPage);
        assertEquals(430, Engine.loadProgress);
    }

    @Test
    public void tournamentShowsItsOpeningScreens() {
        game.startMatch(0);
        game.frame(FRAME);
        // Screens follow in order: title, two taps to the intro, a quote, the reply, then after
        // 500 ms the rules with an empty line between name and goal.
        assertEquals("Spring Open|", texts());
        press(FIRE);
        press(FIRE);
        String intro = texts();
        assertTrue(intro, intro.startsWith("Mia Sato|Osaka, Japan|Fast hands|VS|Alex|Club player|"));
        press(FIRE);
        String quote = texts();
        // Either of two openings is accepted for the quote.
        assertTrue(quote, quote.startsWith("Nobody reads") || quote.startsWith("I have been"));
        press(FIRE);
        assertEquals("I came here to win.|", texts());
        press(FIRE);
        run(500);
        assertEquals("Mia Sato||First to 11 points|", texts());
        press(FIRE);
        game.frame(FRAME);
        Image court = render();
        // For a screen 320 high, this gives 160 - 20 = 140; the zeros are sampled 8 pixels above
        // it.
        int panelY = Engine.screenHeight / 2 - Engine.screenHeight / 16;
        // the score panel, and a white "0" on each side of it
        assertEquals(0x202060, pixel(court, Engine.screenWidth / 2, panelY));
        assertEquals(0xFFFFFF, pixel(court, Engine.screenWidth / 2 - 12, panelY - 8));
        assertEquals(0xFFFFFF, pixel(court, Engine.screenWidth / 2 + 10, panelY - 8));
        // 2100 ms is 53 frames, after which the serve prompt is expected.
        run(2100);
        assertEquals("Press fire to serve|", texts());
    }

    @Test
    public void trainingSkipsTheRules() {
        game.startMatch(2);
        game.frame(FRAME);
        assertEquals("Training|", texts());
        // Five taps move past the training screens, then 500 ms lets play begin with matchType 3.
        for (int screen = 0; screen < 5; screen++) {
            press(FIRE);
        }
        run(500);
        assertEquals(3, Engine.matchType);
        assertEquals(5, Player2.screenState);
        // you, the opponent, the net and the gauge's frame
        Image court = render();
        int middle = Engine.screenWidth / 2;
        // Sampled above nearEdgeY: you at 10, the opponent at 78, and the net at 50 and 10 right
        // of the middle. The gauge frame is sampled 3 pixels from the right edge and 10 down.
        assertEquals(0x3070E0, pixel(court, middle, Player2.nearEdgeY - 10));
        assertEquals(0x20A060, pixel(court, middle, Player2.nearEdgeY - 68 - 10));
        assertEquals(0xE0E0E0, pixel(court, middle + 10, Player2.nearEdgeY - 46 - 4));
        assertEquals(0xFFFFFF, pixel(court, Engine.screenWidth - 3, 10));
        run(2100);
        assertEquals("Press fire to serve|", texts());
    }
}
