/*
 * Holds the game's shared state and services. It loads jar resources named by hex id into a cache,
 * reads a line-keyed string table and fills %n placeholders, and wraps and draws text. It also
 * builds palette-swapped PNG sprites, loads animation sets, and runs controllers that turn game
 * events into Player2 moves and hits. Sound playback, dialogs and a two-byte save record round it
 * out. Each instance wraps one image, optionally split into equal-width parts, and serves as a
 * sprite for Layer. Byte resources and strings share one Hashtable keyed by id, which is filled
 * unless loadingPaused is set. Input masks, the current page and dialog answers are statics
 * written by GameScreen and TableTennis and read by the match loop.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// A sprite (its instances), and the engine's statics: resources, text, animation sets, players, sound and pages.
public final class Engine {
    /**
     * Name of the record store holding the save; TableTennis reads the same record back at
     * startup.
     */
    static final String SAVE = "progress";
    /**
     * getString subtracts this from an id to get the number that starts a line of strings.txt.
     */
    static final int STRING_BASE = 570360086;
    private static final int ANIMATION_BASE = 0x23040000;
    private static final int VARIANT_BASE = 0x24040000;
    private static final int MUSIC_BASE = 0x0B040000;
    private static final int HIT_SOUND = 0x0B040100;
    private static final int IDLE = 1;
    private static final int SWING = 2;

    static int screenWidth;
    static int screenHeight;
    /**
     * Only its height is used, through lineHeight; TableTennis builds it from a blank image as
     * tall as the default font.
     */
    static Engine font;
    static Engine resultsHeader;
    static int matchType;
    /**
     * Keys newly pressed since the previous frame, taken from GameScreen once per frame; keysHeld
     * below uses the same bits for keys still down.
     */
    static int keysPressed;
    static int keysHeld;
    static boolean fireHeld;
    static int dialogAnswer;
    /**
     * While this is 104, TableTennis.frame skips Player2.tick; a dialog answer sets it back to 0.
     */
    static int pendingCommand;
    /**
     * GameScreen paints nothing on 0, a loading bar on 2 and the court on other pages;
     * TableTennis.frame loads the stage on 2 and ticks the match on 3 and 101.
     */
    static int currentPage;
    /**
     * The loading bar is full when this reaches 430.
     */
    static int loadProgress;
    /**
     * While set, readBytes and getString still return their data but do not cache it.
     */
    static boolean loadingPaused;
    static boolean exitRequested;
    static boolean held;
    static int menuState;
    /**
     * Shared argument slots for formatText's %0 and %1.
     */
    static String[] formatArgs = new String[2];
    /**
     * Keyed by set << 8 | variant; each value is {Engine[] sprites, short[][] frames}.
     */
    static Hashtable animations = new Hashtable();
    /**
     * Byte arrays and strings share this table, both keyed by their int id.
     */
    private static Hashtable cache = new Hashtable();
    private static Random random = new Random();
    private static int segmentStart;
    private static String strings;

    // A sound gives back its player when it ends
    private static final PlayerListener CLOSE_AT_END = new PlayerListener() {
        public void playerUpdate(Player player, String event, Object data) {
            if (END_OF_MEDIA.equals(event)) {
                player.close();
            }
        }
    };

    private final Image image;
    /**
     * Width of one part of a strip of side-by-side frames; pixels past parts * partWidth are never
     * drawn, e.g. a 100-pixel image in 3 parts gives 33.
     */
    private final int partWidth;

    Engine(Image image) {
        this(image, 1);
    }

    Engine(Image image, int parts) {
        this.image = image;
        this.partWidth = image.getWidth() / parts;
    }

    int width() {
        return partWidth;
    }

    int height() {
        return image.getHeight();
    }

    void drawAt(Graphics g, int x, int y) {
        g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    }

    void drawAnchored(Graphics g, int x, int y, int anchor) {
        g.drawImage(image, x, y, anchor);
    }

    /**
     * Part n starts at x = n * partWidth and spans the image's full height.
     */
    void drawPart(Graphics g, int x, int y, int anchor, int part) {
        g.drawRegion(image, part * partWidth, 0, partWidth, image.getHeight(), 0, x, y, anchor);
    }

    // Resources: the file res/<id in hex> in the jar
    static byte[] readBytes(int id) {
        // A cache hit returns at once; a missing file returns null without caching, so a later
        // call tries again.
        Integer key = new Integer(id);
        byte[] data = (byte[]) cache.get(key);
        if (data == null) {
            data = readFile("/res/" + Integer.toHexString(id));
            if (!loadingPaused && data != null) {
                cache.put(key, data);
            }
        }
        return data;
    }

    /**
     * Reads the whole stream in 1 KB chunks until read gives 0 or -1; returns null when the
     * resource is absent or a read fails.
     */
    private static byte[] readFile(String name) {
        InputStream in = Engine.class.getResourceAsStream(name);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            for (int count; (count = in.read(chunk)) > 0;) {
                out.write(chunk, 0, count);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    static void releaseData(int id) {
        cache.remove(new Integer(id));
    }

    /**
     * Ids whose top byte is 0x21 are strings and go through getString, zero entries are skipped,
     * and all others are read as bytes. loadingPaused is cleared for the loop so everything gets
     * cached, then restored.
     */
    static void loadIds(int[] ids) {
        boolean paused = loadingPaused;
        loadingPaused = false;
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] >>> 24 == 0x21) {
                getString(ids[i]);
            } else if (ids[i] != 0) {
                readBytes(ids[i]);
            }
        }
        loadingPaused = paused;
    }

    static void releaseIds(int[] ids) {
        for (int i = 0; i < ids.length; i++) {
            releaseData(ids[i]);
        }
    }

    /**
     * Stable insertion sort of ids[from..to], both ends inclusive, comparing only id & mask. E.g.
     * mask 0xFF on {0x105, 0x203} gives {0x203, 0x105}, since 0x03 < 0x05.
     */
    static void sortIds(int[] ids, int from, int to, int mask) {
        for (int i = from + 1; i <= to; i++) {
            int id = ids[i];
            int at = i;
            for (; at > from && (ids[at - 1] & mask) > (id & mask); at--) {
                ids[at] = ids[at - 1];
            }
            ids[at] = id;
        }
    }

    // String k is the line "k text" of res/strings.txt
    static String getString(int id) {
        Integer key = new Integer(id);
        String text = (String) cache.get(key);
        if (text == null) {
            // strings.txt is read once and prefixed with a newline, so the first line also matches
            // the "\n<key> " search.
            if (strings == null) {
                try {
                    strings = "\n" + new String(readFile("/res/strings.txt"), "UTF-8");
                } catch (IOException e) {
                    strings = "";
                }
            }
            // E.g. id STRING_BASE + 7 searches for "\n7 "; the text runs from after that space to
            // the next newline or the end, and trim also drops a carriage return.
            int start = strings.indexOf("\n" + (id - STRING_BASE) + " ");
            start = strings.indexOf(' ', start) + 1;
            int end = strings.indexOf('\n', start);
            text = strings.substring(start, end < 0 ? strings.length() : end).trim();
            if (!loadingPaused) {
                cache.put(key, text);
            }
        }
        return text;
    }

    /**
     * Replaces % and one digit d with args[d]; a null arg is dropped, and a % not followed by a
     * digit stays as it is. E.g. "Game %0" with args[0] = "2" gives "Game 2"; each digit must be
     * below args.length.
     */
    static String formatText(String template, String[] args) {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < template.length(); i++) {
            char c = template.charAt(i);
            if (c == '%' && i + 1 < template.length() && Character.isDigit(template.charAt(i + 1))) {
                String arg = args[template.charAt(++i) - '0'];
                if (arg != null) {
                    text.append(arg);
                }
            } else {
                text.append(c);
            }
        }
        return text.toString();
    }

    /**
     * Remembers loadProgress so that endSegment can set it to this start plus size; a segment
     * advances the bar by exactly size, however many steps ran inside it.
     */
    static void beginSegment(int size) {
        segmentStart = loadProgress;
    }

    static void endSegment(int size) {
        loadProgress = segmentStart + size;
    }

    /**
     * Returns from up to to - 1; to must exceed from, because Random.nextInt needs a positive
     * bound. E.g. (1, 4) gives 1, 2 or 3.
     */
    static int randomInRange(int from, int to) {
        return from + random.nextInt(to - from);
    }

    static Image loadImage(int id) {
        byte[] png = readBytes(id);
        return Image.createImage(png, 0, png.length);
    }

    // The sprite with the palette resource in place of its PNG's PLTE colours
    static Image loadImage(int id, int palette) {
        byte[] png = readBytes(id);
        byte[] colours = readBytes(palette);
        // Works on a copy so the cached PNG bytes stay unchanged for other callers.
        byte[] recoloured = new byte[png.length];
        System.arraycopy(png, 0, recoloured, 0, png.length);
        // Chunks follow the 8-byte PNG signature, each made of a 4-byte length, 4-byte type, the
        // data and a 4-byte CRC, hence the step of 12 + length. E.g. an IHDR with 13 data bytes
        // moves the search from 8 to 33.
        int at = 8;
        while (recoloured[at + 4] != 'P' || recoloured[at + 5] != 'L') {
            at += 12 + readInt(recoloured, at);
        }
        // The palette overwrites the chunk's data in place and the length field is kept, so the
        // palette resource must hold as many bytes as the original PLTE data.
        System.arraycopy(colours, 0, recoloured, at + 8, colours.length);
        // PNG's CRC-32 over the chunk type and data: reflected polynomial 0xEDB88320, starting
        // from all ones, inverted at the end, then stored big-endian after the data.
        int crc = -1;
        for (int i = at + 4; i < at + 8 + colours.length; i++) {
            crc ^= recoloured[i] & 0xff;
            for (int bit = 0; bit < 8; bit++) {
                crc = crc >>> 1 ^ 0xEDB88320 & -(crc & 1);
            }
        }
        crc = ~crc;
        for (int i = 0; i < 4; i++) {
            recoloured[at + 8 + colours.length + i] = (byte) (crc >> 24 - 8 * i);
        }
        return Image.createImage(recoloured, 0, recoloured.length);
    }

    /**
     * Assembles four unsigned bytes big-endian, the order PNG uses for chunk lengths.
     */
    private static int readInt(byte[] data, int at) {
        return (data[at] & 0xff) << 24 | (data[at + 1] & 0xff) << 16 | (data[at + 2] & 0xff) << 8 | data[at + 3] & 0xff;
    }

    static void fillBackground(Graphics g, int rgb) {
        g.setColor(rgb);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * Fills a quadrilateral with horizontal top and bottom edges as two triangles that share the
     * diagonal from top-left to bottom-right.
     */
    static void fillTriangle(Graphics g, int topLeftX, int topRightX, int topY, int bottomLeftX, int bottomRightX,
            int bottomY) {
        g.fillTriangle(topLeftX, topY, topRightX, topY, bottomRightX, bottomY);
        g.fillTriangle(topLeftX, topY, bottomRightX, bottomY, bottomLeftX, bottomY);
    }

    static int lineHeight() {
        return font.height();
    }

    static void drawText(Graphics g, String text, int x, int y, int anchor) {
        g.setFont(Font.getDefaultFont());
        g.setColor(0);
        // drawString does not accept VCENTER, so it becomes TOP after raising y by half a line:
        // with lineHeight 12, y drops by 6. The XOR assumes TOP was not already set.
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= lineHeight() >> 1;
            anchor ^= Graphics.VCENTER | Graphics.TOP;
        }
        g.drawString(text, x, y, anchor);
    }

    // [0] the text, [1] where each line ends
    static char[][] wrapText(String text, int width) {
        // Greedy wrapping: a line grows while its characters fit in width and stops at a newline.
        // If the next character is inside a word, the line breaks at its last space, and a
        // character too wide for any line goes alone so the loop always advances. E.g. "ab cde"
        // with room for four characters gives ends {2, 6}, which are "ab" and "cde". Ends are
        // stored as chars, and empty text yields one empty line.
        Font textFont = Font.getDefaultFont();
        char[] chars = text.toCharArray();
        // There is at most one line per character, plus one.
        char[] ends = new char[chars.length + 1];
        int count = 0;
        int start = 0;
        do {
            int end = start;
            int space = -1;
            while (end < chars.length && chars[end] != '\n' && textFont.charsWidth(chars, start, end + 1 - start) <= width) {
                if (chars[end] == ' ') {
                    space = end;
                }
                end++;
            }
            if (end < chars.length && chars[end] != '\n' && chars[end] != ' ') {
                if (space > start) {
                    end = space;
                } else if (end == start) {
                    end++;
                }
            }
            ends[count++] = (char) end;
            start = lineStart(chars, end);
        } while (start < chars.length);
        char[] lineEnds = new char[count];
        System.arraycopy(ends, 0, lineEnds, 0, count);
        return new char[][] {chars, lineEnds};
    }

    // Where the line after the one that ends at end starts: past the space or newline that broke it
    private static int lineStart(char[] chars, int end) {
        return end < chars.length && (chars[end] == ' ' || chars[end] == '\n') ? end + 1 : end;
    }

    static void drawLines(char[][] lines, Graphics g, int first, int count, int x, int y, int anchor) {
        // VCENTER centres the whole block: 3 lines at lineHeight 12 raise y by 18; each line
        // starts just past the previous line's end.
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= count * lineHeight() >> 1;
            anchor ^= Graphics.VCENTER | Graphics.TOP;
        }
        for (int line = first; line < first + count; line++) {
            int start = line > 0 ? lineStart(lines[0], lines[1][line - 1]) : 0;
            drawText(g, new String(lines[0], start, lines[1][line] - start), x, y, anchor);
            y += lineHeight();
        }
    }

    // Animation set n is res/2304000n: its sprite ids, then per animation its frames (sprite, dx, dy, ms)
    static void loadAnimation(int set, int variant) {
        // Each variant of a set is a separate entry, so variant must fit in 8 bits; a key that is
        // already loaded is not read again.
        Integer key = new Integer(set << 8 | variant);
        if (animations.get(key) != null) {
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(readBytes(ANIMATION_BASE + set)));
            Engine[] sprites = new Engine[in.readByte()];
            for (int i = 0; i < sprites.length; i++) {
                int id = in.readInt();
                // Variant 0 uses the PNGs as they are; any other variant swaps in the palette at
                // VARIANT_BASE + variant.
                sprites[i] = new Engine(variant == 0 ? loadImage(id) : loadImage(id, VARIANT_BASE + variant));
            }
            short[][] anims = new short[in.readByte()][];
            for (int i = 0; i < anims.length; i++) {
                // Frames are flattened to four shorts each: sprite index, dx, dy, ms; Layer sums
                // index 3 as the duration and skips negative sprite indices.
                anims[i] = new short[in.readByte() * 4];
                for (int at = 0; at < anims[i].length; at += 4) {
                    anims[i][at] = in.readByte();
                    anims[i][at + 1] = in.readShort();
                    anims[i][at + 2] = in.readShort();
                    anims[i][at + 3] = in.readShort();
                }
            }
            in.close();
            animations.put(key, new Object[] {sprites, anims});
        } catch (IOException e) {
        }
    }

    static void releaseAnimation(int set, int variant) {
        animations.remove(new Integer(set << 8 | variant));
    }

    static void setAnimationTime(int[][] rows, int time) {
        // The same slot where Layer.tick keeps its ms position.
        rows[0][4] = time;
    }

    // A character file: the count, then the powers that the character returns with
    static void readCharacter(Object[] out, DataInputStream in) throws IOException {
        byte[] powers = new byte[in.readByte()];
        in.readFully(powers);
        out[0] = powers;
    }

    // A player's controller: the player, its powers, and {smash armed, point ended}
    static Object[] createController(Object[] data, Player2 player) {
        return new Object[] {player, data[0], new int[2]};
    }

    // A game event for this player; see Player2.triggerAll and tick
    static boolean handleEvent(Object[] controller, int event) {
        Player2 player = (Player2) controller[0];
        int[] state = (int[]) controller[2];
        // A lane from 1 to 3 is drawn on every call but is used only by hits and smashes.
        int lane = randomInRange(1, 4);
        if (player == Player2.playerOne) {
            switch (event) {
                case 257:
                case 258:
                    // Moves 257 and 258 become handleMove 1 and 2.
                    return player.handleMove(event - 256);
                case 259:
                    Player2.guideShown = 1;
                    return true;
                case 260:
                    // A timed swing lands only when direction and runState are both 1. The slot
                    // comes from the ball's progress as a percentage, e.g. distance 45 of
                    // runLength 50 gives 90.
                    if (Player2.direction == 1 && Player2.runState == 1) {
                        player.figure.play(SWING, false);
                        player.resolveHit(player.slotFor(Player2.distance * 100 / Player2.runLength),
                                (byte) Player2.hitSpin(), (byte) 0, lane);
                    }
                    return true;
                case 261:
                    player.figure.play(SWING, false);
                    player.resolveHit((byte) 5, (byte) 1, (byte) 0, lane);
                    return true;
                case 262:
                    // Arms a smash that the next event 3 fires once.
                    state[0] = 1;
                    return true;
                case 3:
                    if (state[0] == 1) {
                        state[0] = 0;
                        Player2.startSmash(lane);
                    }
                    return true;
                case 4:
                    // The point end is signalled only once until resetController clears the flag.
                    if (state[1] == 0) {
                        state[1] = 1;
                        Player2.setSubState(6);
                    }
                    return true;
                default:
                    break;
            }
        } else if (event == 2 || event == 261) {
            byte[] powers = (byte[]) controller[1];
            player.figure.play(SWING, false);
            if (event == 2) {
                player.resolveHit(powers[randomInRange(0, powers.length)], (byte) randomInRange(0, 3), (byte) 0, lane);
            } else {
                player.resolveHit((byte) 5, (byte) 1, (byte) 0, lane);
            }
            return true;
        }
        // A non-looping swing sets animation to -1 when it ends; only then does event 5 restart
        // the looping idle. The return value says whether the event was handled.
        if (event == 5 && player.figure.animation == -1) {
            player.figure.play(IDLE, true);
            return true;
        }
        return false;
    }

    // Each frame: you repeat a held move; the opponent walks to the ball's lane
    static void updateController(Object[] controller) {
        Player2 player = (Player2) controller[0];
        // Nothing repeats or moves while cooldown runs, so each step waits out the previous one.
        if (player.cooldown > 0) {
            return;
        }
        if (player == Player2.playerOne) {
            if (Player2.subState == 5 && (Player2.heldMove == 257 || Player2.heldMove == 258)) {
                player.handleMove(Player2.heldMove - 256);
            }
        } else if (Player2.direction == 0 && Player2.runState == 1 && player.lane != Player2.ballLane) {
            // The opponent steps one lane at a time toward the ball's lane, and only while
            // direction is 0 and runState is 1.
            player.handleMove(player.lane > Player2.ballLane ? 1 : 2);
        }
    }

    static void resetController(Object[] controller) {
        resetController(controller, 0);
    }

    static void resetController(Object[] controller, int turn) {
        // Clears both the smash-armed and point-ended flags before idling.
        int[] state = (int[]) controller[2];
        state[0] = 0;
        state[1] = 0;
        ((Player2) controller[0]).figure.play(IDLE, true);
    }

    // Small numbers are a stage's music
    static void playSound(int id, boolean loop) {
        // Ids with a zero top byte are stage numbers and are offset into the music resources.
        if (id >>> 24 == 0) {
            id += MUSIC_BASE;
        }
        try {
            // Looping tracks keep their player; one-shots close theirs at end of media. Any
            // exception, including a missing resource, leaves the sound unplayed.
            Player player = Manager.createPlayer(new ByteArrayInputStream(readBytes(id)), "audio/x-wav");
            if (loop) {
                player.setLoopCount(-1);
            } else {
                player.addPlayerListener(CLOSE_AT_END);
            }
            player.start();
        } catch (Exception e) {
            // no audio device
        }
    }

    static void playEventSound(int event) {
        if (event == 0 || event == 1) {
            playSound(HIT_SOUND, false);
        }
    }

    // Bit 2 of buttons is Continue, bit 1 is Menu; the answer goes to dialogAnswer
    static void showDialog(String text, String title, int buttons) {
        Alert dialog = new Alert(title, text, null, null);
        // The alert stays until a command is chosen; TableTennis.commandAction then writes
        // 0x400000 for Continue or 1 otherwise into dialogAnswer.
        dialog.setTimeout(Alert.FOREVER);
        if ((buttons & 2) != 0) {
            dialog.addCommand(TableTennis.CONTINUE);
        }
        if ((buttons & 1) != 0) {
            dialog.addCommand(TableTennis.MENU);
        }
        dialog.setCommandListener(TableTennis.game);
        // 0 reads as no answer yet until the listener runs.
        dialogAnswer = 0;
        TableTennis.game.display.setCurrent(dialog);
    }

    static void switchPage(int page) {
        currentPage = page;
    }

    static void exit() {
        // Page 0 stops both painting and ticking.
        switchPage(0);
    }

    static void saveProgress() {
        try {
            // RMS record ids start at 1, so record 1 is the first record added. It holds
            // maxProgress then unlockedMask, matching what TableTennis reads, and failures skip
            // the save.
            RecordStore store = RecordStore.openRecordStore(SAVE, true);
            byte[] record = {Player2.maxProgress, Player2.unlockedMask};
            if (store.getNumRecords() == 0) {
                store.addRecord(record, 0, 2);
            } else {
                store.setRecord(1, record, 0, 2);
            }
            store.closeRecordStore();
        } catch (RecordStoreException e) {
        }
    }

    static void setHeld(boolean value) {
        held = value;
    }

    static void setMenuState(int state) {
        menuState = state;
    }
}
