/*
 * Unit checks on Engine's text wrapping and argument formatting, Layer's looping, ending and held
 * animations, and Player2's stage lookup. Only the layer test loads data first, with
 * loadAnimation.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Font;

import org.junit.Test;

public class TextAndLayerTest extends Phone {
    @Test
    public void wrapTextBreaksAtSpacesNewlinesAndOverlongWords() {
        int width = Font.getDefaultFont().stringWidth("First to 11");
        // Row 1 holds the start and end offsets of the second line. Here it starts at offset 11,
        // the space after "11", and ends at 18, the string's length. After "a\nb" the line starts
        // at the newline, and "abcdef" splits at 3.
        assertArrayEquals(new char[] {11, 18}, Engine.wrapText("First to 11 points", width)[1]);
        assertArrayEquals(new char[] {1, 3}, Engine.wrapText("a\nb", width)[1]);
        width = Font.getDefaultFont().stringWidth("abc");
        assertArrayEquals(new char[] {3, 6}, Engine.wrapText("abcdef", width)[1]);
    }

    @Test
    public void formatTextFillsArgumentsAndSkipsNull() {
        assertEquals("Mia wins game 2", Engine.formatText("%0 wins game %1", new String[] {"Mia", "2"}));
        assertEquals(" wins game 3", Engine.formatText("%0 wins game %1", new String[] {null, "3"}));
    }

    @Test
    public void layerLoopsEndsOrHolds() {
        Engine.loadAnimation(0, 0);
        Layer layer = new Layer();
        layer.bind(0, 0);
        layer.play(0, true);
        assertEquals(300, layer.rows[0][11]);
        // After 350 ms the loop is still playing, and rows[0][4] reads 50, which is 350 less the
        // 300 in rows[0][11].
        layer.tick(350);
        assertEquals(0, layer.animation);
        assertEquals(50, layer.rows[0][4]);

        layer.play(1, false);
        layer.tick(700);
        assertEquals(-1, layer.animation);

        layer.play(1, false);
        // With state 16 the same 700 ms keeps animation 1 and leaves rows[0][4] at 599 instead of
        // ending.
        layer.state = 16;
        layer.tick(700);
        assertEquals(1, layer.animation);
        assertEquals(599, layer.rows[0][4]);
    }

    @Test
    public void locateStageSkipsTrainingAndWrapsAfterTheLastStage() {
        // For reached stages 0 to 3, the expected world and stage are (1,0), (1,1), (2,0) and then
        // (1,0) again.
        int[][] stages = {{1, 0}, {1, 1}, {2, 0}, {1, 0}};
        for (int reached = 0; reached < stages.length; reached++) {
            Player2.locateStage(reached, true);
            assertEquals(stages[reached][0], Player2.foundWorld);
            assertEquals(stages[reached][1], Player2.foundStage);
        }
    }
}
