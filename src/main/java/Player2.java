/*
 * Runs a two-player lane ball game: a ball run travels between a near and a far player over a
 * perspective court, hits are weakened or strengthened by lane reach and spin, a gauge fills
 * toward a smash, points make win-by-two games, games make a majority match, and won matches
 * advance saved stage and world progress. Match state is static; the instances playerOne and
 * playerTwo hold per-player lane, cooldown, gauge and animation. tick steps a nested state machine
 * (mode, screenState, subState or subMode) and paint draws what those states select.
 * loadCharacters, loadLevelScripts and createLayers must precede selectStage and load(0).
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Each instance is one side of the rally. resolveHit compares this == playerOne to decide whether
 * to show hit ratings, so only the near player's hits produce rating sprites or the burst.
 */
public final class Player2 {
    /**
     * Consecutive hits that resolveHit rated at power 4; any other power resets it to 0.
     */
    byte comboCount;
    /**
     * Percentages of runLength. slotFor counts the first five as rising steps and the last four as
     * falling steps, and a -1 entry ends its scan early. drawScene reads entries 2 to 5 to pick a
     * guide rating.
     */
    public static final byte[] TIMING_TABLE = {50, 60, 70, 80, 100, 115, 115, 115, 115};
    /**
     * Starts as a reference to the shared TIMING_TABLE, and reset and resetForTurn point it back
     * there, so writing into this array would change every player's timing.
     */
    public byte[] thresholds = TIMING_TABLE;
    /**
     * Lane index where 2 is the centre: draw places the figure 256 units per lane from the centre.
     * handleMove keeps stepped moves within 1..3, while move 4 copies ballLane after pulling 0 and
     * 4 in to 1 and 3.
     */
    public int lane;
    /**
     * Lane before the last move; draw slides the figure from here toward lane while cooldown runs
     * down. It is -1 until the first move, when cooldown is still 0 and the slide term is skipped.
     */
    private int previousLane = -1;
    /**
     * Extra sideways offset in half-lane steps: draw adds drift << 8 >> 1, i.e. 128 units per
     * step. setSubState sets it to -1 or 1 for the serving side; reset clears it, resetForTurn
     * keeps it.
     */
    public int drift = 0;
    /**
     * Milliseconds left in the current lane change; handleMove refuses new steps until update
     * counts it down to 0.
     */
    public int cooldown;
    /**
     * Duration given to cooldown on each move and the divisor for the slide in draw, so it must
     * stay above 0.
     */
    public int cooldownMax = 200;
    /**
     * Lane gaps to the ball that still count as in reach: resolveHit weakens a hit one lane beyond
     * these and turns it into a miss further out.
     */
    private int leftLimit = -1;
    private int rightLimit = 1;
    /**
     * Power gauge, kept in 0..100 by update. At 100 a smash can be requested and adjustGauge
     * ignores further changes.
     */
    private int gauge;
    /**
     * Pending gauge change for the next update; adjustGauge keeps only the largest-magnitude
     * request, so changes within one frame don't add up.
     */
    private int gaugeDelta;
    /**
     * Next shot kind by [power][current shotKind]: power 1..4 picks the row and shotKind 0..5 the
     * column. Row 0 is null because resolveHit only looks up a row when power is above 0. A result
     * of 1 also earns a gauge bonus and forces size column 1.
     */
    private static byte[][] SHOT_TABLE = {null, {6, 6, 6, 4, 4, 4}, {6, 4, 4, 3, 2, 3}, {4, 3, 2, 2, 1, 2}, {4, 2, 2, 2, 1, 2}};
    /**
     * Per-player reference to SHOT_TABLE, set by reset and resetForTurn; resolveHit reads it, so
     * one of those must run before the first hit.
     */
    private byte[][] shotTable = null;
    /**
     * Animated body; update treats element [0][4] of its rows as the animation clock and sends
     * event 5 when that clock fails to move forward across a tick.
     */
    Layer figure;
    public int maxLane = 4;
    /**
     * Depth into the court, 0 at the near edge to 68 at the far edge; load places playerOne at -3
     * and playerTwo at 68.
     */
    private int depth = 0;
    /**
     * When above 0, a hit whose spin differs from a spinning ball drops to power 1 instead of
     * losing a single level.
     */
    public byte boost = 0;
    /**
     * Controller object from Engine.createController; every event goes through handleEvent, and
     * update steps it once per frame.
     */
    private Object[] controller = null;
    /**
     * Pairs per character: character file id offset, then animation set, indexed by character * 2.
     */
    private static byte[] characters = null;
    /**
     * Triples per playable character: an index into characters, then two string ids that become
     * labels[0] and labels[1].
     */
    private static byte[] playerCharacters = null;
    /**
     * Background tile repeated across the top of the screen by drawScene.
     */
    private static Engine crowdSprite;
    /**
     * True once load(0) has built the shared sprites; load(2) clears it so the next load(0)
     * rebuilds them.
     */
    private static boolean initialized = false;
    /**
     * Resource ids loaded together in load(0), sorted once on first use and reused afterwards.
     */
    private static int[] spriteIds;
    /**
     * Ball run phase: 0 idle (advanceRun and drawBall do nothing), 1 normal flight, 2 to 4 the
     * special kinds 6 to 8 (shotKind - 4), and 3 also after an overrun. startRun refuses to start
     * while it is above 1.
     */
    static int runState;
    /**
     * Travel direction of the current run. After startRun flips it, 1 means far-to-near (start
     * depth 68) and 0 near-to-far (start depth 0); kind-6 runs flip it again halfway.
     */
    static int direction;
    /**
     * Lane the ball is heading to; 0..4 can occur, and handleMove's move 4 pulls the edge lanes
     * in.
     */
    static int ballLane;
    /**
     * Lane the current run started from; advanceRun interpolates ballX from here to ballLane.
     */
    private static int lastBallLane;
    /**
     * Base run lengths by [shotKind][sizeColumn], scaled by flightScale / 1024; e.g. kind 2 column
     * 0 at the starting scale 1600 gives 1920 * 1600 >> 10 = 3000.
     */
    private static int[][] SHOT_LENGTHS = {{640, 640}, {640, 640}, {1920, 960}, {1920, 960}, {2560, 2560}, {1280, 960},
            {1920, 1920}, {1280, 960}, {1920, 1920}};
    /**
     * Floor for flightScale, which startRun lowers by flightScaleStep every shotsPerStep normal
     * shots; from 1600 down to 640 takes 15 steps, i.e. 30 normal shots, after which runs stay at
     * 640/1024 of their base length.
     */
    static int minFlightScale = 640;
    static int flightScale = 1600;
    static int flightScaleStep = 64;
    static int shotsPerStep = 2;
    /**
     * Spin on the ball: 0 and 2 are opposite spins, 1 neutral. It chooses the ball sprites and is
     * compared against the hitter's spin in resolveHit.
     */
    static int ballSpin = 1;
    /**
     * Progress along the run in the same units as timeStep; a run can continue past runLength,
     * which the overrun events and the drawing order rely on.
     */
    static int distance;
    static int runLength = 1024;
    /**
     * Normal shots started since resetRun; only its remainder modulo shotsPerStep matters, for the
     * speed-up.
     */
    static byte shotCount;
    private static int ballX;
    private static int ballDepth;
    private static int ballHeight;
    private static int bounceCount;
    /**
     * While true, advanceRun slows time in proportion to the distance left to finishLine and
     * freezes the run once it is passed.
     */
    static boolean slowMotion = false;
    /**
     * Point where a slowed run stops: 7/8 of runLength, or 3/8 for runState 4; e.g. runLength 3000
     * gives 2625, or 2625 - 1500 = 1125.
     */
    static int finishLine;
    /**
     * Current shot kind 0..8, the row into SHOT_LENGTHS and SHOT_ARCS; kinds above 5 make
     * resolveHit return without a shot.
     */
    static int shotKind;
    /**
     * Height arcs per shot kind. Element 0 is how many times the run may switch to a following
     * segment, then pairs of (arc divisor, segment end in progress units out of 1024) are read at
     * segmentIndex and segmentIndex + 1. A segment end that is not positive is never switched away
     * from, so it marks the last arc.
     */
    private static int[][] SHOT_ARCS = {{1, 1700, 720, 950, -280}, {1, 1700, 720, 950, -280}, {1, 900, 720, 560, -280},
            {1, 720, 720, 560, -280}, {1, 360, 720, 280, -280}, {2, 180, 280, 300, 720, 540, -280},
            {4, 720, 600, 100, 720, 200, 800, 160, 840, 0, -160}, {0, 1650, 2000},
            {4, 180, 200, 100, 300, 200, 360, 160, 400, 0, -600}};
    /**
     * Index of the current pair's arc divisor in SHOT_ARCS[shotKind]; starts at 1 and moves by 2
     * per switch.
     */
    private static int segmentIndex;
    /**
     * End of the current segment in progress units, where 1024 equals runLength.
     */
    private static int segmentLength;
    /**
     * Height at the start of the current arc before projection; set to 0 after a switch so the new
     * arc starts from the ground.
     */
    private static int segmentSpan;
    /**
     * Local progress at which the arc's height returns toward zero, derived from the divisor, span
     * and segment end.
     */
    private static int segmentOffset;
    /**
     * Ball sprites: the base pair plus spin variants; the front ones are drawn in drawBall's
     * second layer, over the near player.
     */
    private static Engine ballSprite;
    private static Engine ballFrontSprite;
    private static Engine ballFrontSpinUpSprite;
    private static Engine ballFrontSpinDownSprite;
    private static Engine ballSpinUpSprite;
    private static Engine ballSpinDownSprite;
    private static Engine shadowSprite;
    /**
     * Screen x of the court's centre line; every projected x is offset by it.
     */
    static int cameraX;
    /**
     * Screen y of the near court edge; things at depth d are drawn at nearEdgeY - d.
     */
    static int nearEdgeY;
    /**
     * Per world: [0] holds {name string id, a second byte, a flag that selectStage and locateStage
     * test for 1} and [1..] one int array per stage, laid out as loadLevelScripts reads it.
     */
    static int[][][] levelScripts;
    /**
     * Total stages across worlds 1 and up, the modulus locateStage uses; world 0 is left out.
     */
    private static byte tournamentStages;
    /**
     * Highest stage number reached in progression play, counted across worlds from world 1;
     * setMode saves progress when it grows.
     */
    static byte maxProgress = 0;
    /**
     * Top-level screen: 0 world title card, 1 match in progress, 2 and 7 end-of-match dialogs, 5
     * exit.
     */
    static byte mode;
    static byte worldIndex;
    static byte stageIndex;
    private static String worldName;
    /**
     * One bit per world, set when that world is completed; setMode saves progress whenever a new
     * bit is added.
     */
    public static byte unlockedMask;
    /**
     * Set to 1 when maxProgress first reaches 1, so tick shows the mode-7 dialog before handling
     * the normal end-of-match answer.
     */
    private static byte firstWin = 0;
    /**
     * Milliseconds spent in the current mode; the mode-0 title card advances after 2000.
     */
    static int modeTimer = 0;
    /**
     * Results written by locateStage.
     */
    static byte foundWorld;
    static byte foundStage;
    /**
     * Which score parity gives playerOne the serve in nextTurnState.
     */
    private static boolean parityTarget = true;
    /**
     * Rally speed factor out of 1024 applied in subStates 5 and 1; reset to 1024 when
     * timeScaleTimer runs out or a point ends.
     */
    static int timeScale = 1024;
    private static int timeScaleTimer = 0;
    /**
     * Rally phase inside screenStates 3 and 5: 0 and 2 score panel, 1 pre-rally, 3 and 4 playerOne
     * or playerTwo waiting to serve, 5 live rally, 6 point scored, 7 game over, 8 and 9 game won
     * or lost.
     */
    static int subState;
    static int elapsedTime;
    /**
     * Points in the current game; maxScore starts at 11 and is replaced by each stage's value.
     */
    static byte playerScore;
    static byte opponentScore;
    static byte maxScore = 11;
    private static Layer scorePanel;
    /**
     * Score digit images: [0] and [1] the player's tens and ones, [2] and [3] the opponent's;
     * equal digits share one Engine.
     */
    private static Engine[] digitSprites = new Engine[4];
    /**
     * Digit values behind digitSprites, -1 where no digit is shown.
     */
    private static int[] digitValues = new int[4];
    /**
     * Screen y of the point message, set below the score panel when digits are loaded.
     */
    private static int messageY;
    static byte rank = 0;
    private static String message;
    /**
     * Games in the match; a side wins the match with more than half of them.
     */
    static int matchGames = 3;
    /**
     * Points per game by round index, shown on the results screen; seven slots.
     */
    static byte[] scoreA = new byte[7];
    static byte[] scoreB = new byte[7];
    /**
     * Games won by playerOne (A) and playerTwo (B).
     */
    static byte winsA;
    static byte winsB;
    /**
     * Index of the current game; setWins makes it winsA + winsB.
     */
    static byte round = 0;
    /**
     * Match screen inside mode 1: 0 intro, 3 pre-rally, 4 rules and standing, 5 rally, 6 game
     * result, 7 results table, 8 match won, 9 match lost. setScreenState turns requests for 1 and
     * 2 into 0.
     */
    static int screenState;
    /**
     * Milliseconds since setScreenState; screens 3, 4 and 6 time out on it.
     */
    static int stateTimer;
    /**
     * Near player, driven by keys in tick; playerTwo is the far player, which tick never moves
     * from keys.
     */
    static Player2 playerOne = new Player2();
    static Player2 playerTwo = new Player2();
    /**
     * Name strings: [0] and [1] for the player character, [3] to [5] for the opponent from its
     * stage data.
     */
    private static String[] labels = new String[6];
    private static byte playerCharacterFile;
    private static byte playerAnimationSet;
    /**
     * Index into playerCharacters of the loaded player character, -1 when none is loaded.
     */
    private static int playerCharacter = -1;
    /**
     * Set when selectStage or load(2) needs the next load(0) to rebuild the player figure, data
     * and controller.
     */
    private static boolean needsPlayerReload = true;
    private static int opponentCharacterFile;
    private static int opponentAnimationSet;
    private static int opponentVariant;
    /**
     * Quote strings from the stage: the first stageData[0] entries belong to the opponent, the
     * next stageData[1] to the player.
     */
    private static String[] quotes = null;
    /**
     * Quote text already wrapped for the intro, picked at random when a game ends or during the
     * intro's names step.
     */
    private static char[][] opponentQuote = null;
    private static char[][] playerQuote = null;
    /**
     * Current stage array; selectStage compares the reference to decide whether the opponent must
     * reload.
     */
    private static int[] stageData = null;
    private static boolean needsOpponentReload = true;
    /**
     * Id list for Engine.loadIds, filled from the front and padded with 0 to its 30 slots.
     */
    private static int[] idBuffer = new int[30];
    private static char[][] messageLines = null;
    private static Object[] opponentData = null;
    /**
     * Key mask of the hit key being held (16, 128 or 256), 0 when none; hitSpin turns it into a
     * spin.
     */
    static int hitKey;
    /**
     * 257 or 258 while the matching move key is held without a fresh press this frame; otherwise
     * -1, or 0 before the first rally.
     */
    static int heldMove;
    /**
     * Sprites for hit ratings 1 to 4; rating3Sprite's width also spaces the doubled ratings and
     * the burst.
     */
    static Engine rating1Sprite;
    private static Engine rating2Sprite;
    private static Engine rating3Sprite;
    private static Engine rating4Sprite;
    /**
     * Rating sprite currently displayed, or null to show the burst animation instead.
     */
    private static Engine ratingSprite;
    private static Layer burst;
    /**
     * Screen y of the rating display, set by resetRating.
     */
    static int ratingY;
    /**
     * When not 0, updateRating counts guideTimer up and longHold turns on after half a run;
     * drawScene then shows guide ratings.
     */
    static int guideShown;
    private static int guideTimer;
    private static boolean longHold;
    /**
     * Milliseconds the current rating stays visible.
     */
    private static int ratingTimeLeft;
    private static Object[] playerData = null;
    /**
     * Header image for the results table, taken from Engine when screenState 7 starts.
     */
    private static Engine resultsHeader;
    /**
     * Result rows that fit on screen, computed by paint; isScrolling turns true when fewer than
     * matchGames fit.
     */
    private static int visibleRows;
    private static boolean isScrolling;
    private static int scrollOffset;
    private static int gamesPlayed;
    /**
     * Columns in the results table: 3 with a game-number column when matchGames is above 1, else
     * 2.
     */
    private static int columns = 2;
    /**
     * Glow animation over the gauge, advanced only while the gauge is full.
     */
    private static Layer gaugeGlow;
    private static Engine gaugeFrameSprite;
    private static Engine gaugeSprite;
    /**
     * Height of the flat part of the gauge bar, a third of the frame image height.
     */
    private static int gaugeBarHeight;
    private static int gaugeX;
    /**
     * Speed of the displayed gauge in shownGauge units (gauge << 10) per millisecond: 25 normally,
     * 125 after a smash empties the gauge. E.g. draining 100 to 0 at 125 takes 102400 / 125 = 819
     * ms.
     */
    private static int gaugeRate = 25;
    /**
     * Displayed gauge times 1024, easing toward playerOne.gauge << 10 in updateHud.
     */
    private static int shownGauge;
    /**
     * True from an accepted smash request until the point ends or a smash hit resolves; drives the
     * gauge color wobble.
     */
    private static boolean smashing = false;
    /**
     * Wobble phase 0..1024 for the smash color, bouncing between its ends; wobbleDirection is true
     * while rising.
     */
    private static int wobble;
    private static boolean wobbleDirection;
    /**
     * Color of the gauge fill; put back to this value whenever smashing ends.
     */
    private static int gaugeColor = 43776;
    /**
     * Screen flash steps: 2 makes the next drawScene cover the screen once and drops it to 1; -1
     * means no flash.
     */
    private static byte flashCount = -1;
    /**
     * Milliseconds into the flash, counted up to flashLimit by updateHud.
     */
    private static int flashTime;
    private static int flashLimit;
    private static Engine netSprite;
    /**
     * Spacing in pixels around the intro quote boxes.
     */
    private static int margin;
    /**
     * Character portraits for the intro; created by createLayers, which must run before load(0)
     * binds them.
     */
    private static Layer playerPortrait;
    private static Layer opponentPortrait;
    private static boolean showNames;
    /**
     * Intro step in screenState 0: 0 slide in, 1 names, 2 opponent quote, 3 player quote, 4 slide
     * out, 5 done.
     */
    private static byte subMode;
    /**
     * Milliseconds in the current intro step.
     */
    private static int subTimer;
    /**
     * Quote lines picked by paint for the current intro step, cleared again after drawing.
     */
    private static char[][] quoteLines;

    static {
        margin = 5;
        quoteLines = null;
    }

    /**
     * Maps a timing percentage to a rating slot: starting at -1, it adds one for each of the first
     * five thresholds reached and subtracts one for each later threshold reached, stopping at a -1
     * entry. With TIMING_TABLE, 75 gives 2 (passes 50, 60, 70), 100 gives 4, 120 gives 4 - 4 = 0
     * and 40 stays -1. Thresholds are read as unsigned bytes, so values above 127 still compare
     * correctly.
     */
    final byte slotFor(int percent) {
        byte slot = -1;
        for (int i = 0; i < 5; i++) {
            if (this.thresholds[i] == -1) {
                return slot;
            }
            if (percent >= (this.thresholds[i] & 0xff)) {
                slot++;
            }
        }
        for (int i = 5; i < 9; i++) {
            if (i == 9) {
                return -1;
            }
            if (this.thresholds[i] == -1) {
                return slot;
            }
            if (percent >= (this.thresholds[i] & 0xff)) {
                slot--;
            }
        }
        return slot;
    }

    /**
     * Full reset before a game: lane back to the centre, gauge emptied, pending change, drift and
     * boost cleared, shared tables restored, and the controller reset through Engine.
     */
    private void reset() {
        this.comboCount = 0;
        this.lane = 2;
        this.previousLane = -1;
        this.drift = 0;
        this.cooldown = 0;
        this.cooldownMax = 200;
        this.maxLane = 4;
        this.shotTable = SHOT_TABLE;
        this.thresholds = TIMING_TABLE;
        this.gauge = 0;
        this.gaugeDelta = 0;
        this.boost = 0;
        if (this.controller != null) {
            Engine.resetController(this.controller);
        }
    }

    /**
     * Reset between points: unlike reset it keeps the gauge, drift, boost and cooldownMax, and
     * resets the controller with the extra argument 1.
     */
    private void resetForTurn() {
        this.comboCount = 0;
        this.lane = 2;
        this.previousLane = -1;
        this.cooldown = 0;
        this.shotTable = SHOT_TABLE;
        this.thresholds = TIMING_TABLE;
        if (this.controller != null) {
            Engine.resetController(this.controller, 1);
        }
    }

    /**
     * Per-frame step in a fixed order: run down the move cooldown, advance the animation, step the
     * controller, then apply the gauge change collected since the last update.
     */
    private void update(int timeStep) {
        this.cooldown -= timeStep;
        if (this.cooldown < 0) {
            this.cooldown = 0;
        }

        // Only when an animation is bound and time passes; a clock value that did not grow across
        // the tick is reported to the controller as event 5.
        if (this.figure.animation > -1 && timeStep > 0) {
            int prevTime = this.figure.rows[0][4];
            this.figure.tick(timeStep);
            if (prevTime >= this.figure.rows[0][4]) {
                handleEvent(5);
            }
        }

        Engine.updateController(this.controller);

        // Clamping keeps 0..100, so e.g. 95 + 10 gives 100 and 5 - 20 gives 0.
        this.gauge += this.gaugeDelta;
        if (this.gauge < 0) {
            this.gauge = 0;
        }
        if (this.gauge > 100) {
            this.gauge = 100;
        }
        // Cleared so the next frame's adjustGauge calls start from zero.
        this.gaugeDelta = 0;
    }

    /**
     * Draws the figure at its lane, slid between lanes during a move and shifted by drift, then a
     * small triangle at the bottom of the screen under the target lane.
     */
    private void draw(Graphics g) {
        int offsetX;
        int currentX = offsetX = 256 * (this.lane - 2);
        if (this.cooldown > 0) {
            // Slide back toward previousLane in proportion to remaining cooldown: moving 2 to 3
            // with 100 of 200 ms left gives 256 + (-1 * 100 << 8) / 200 = 128, halfway between
            // lanes.
            offsetX += ((this.previousLane - this.lane) * this.cooldown << 8) / this.cooldownMax;
        }

        // Projects the court-space x at this player's depth and recentres it on cameraX.
        int adjustedX = project(offsetX + (this.drift << 8 >> 1), this.depth) - project(0, this.depth) + cameraX;

        int figureY = this.depth;
        // A player at depth 0 is drawn 3 pixels lower.
        if (figureY == 0) {
            figureY -= 3;
        }
        this.figure.setPosition(adjustedX, nearEdgeY - figureY);
        this.figure.draw(g);

        // Uses the target lane without slide or drift, so the marker jumps at once while the
        // figure slides.
        int indicatorX = project(currentX, this.depth) - project(0, this.depth) + cameraX;
        g.setColor(16777215);
        Engine.fillTriangle(g, indicatorX, indicatorX, Engine.screenHeight - 7 - 1, indicatorX - 3, indicatorX + 3,
                Engine.screenHeight - 1);
    }

    /**
     * Forwards an event code to this player's controller and returns its result.
     */
    private boolean handleEvent(int event) {
        return Engine.handleEvent(this.controller, event);
    }

    /**
     * Keeps only the strongest change requested before the next update: after 5, then -20, then 10
     * the pending change is -20. A full gauge ignores all changes, so it stays at 100 until
     * something sets gauge directly.
     */
    public final void adjustGauge(int delta) {
        if (this.gauge != 100 && Math.abs(delta) > Math.abs(this.gaugeDelta)) {
            this.gaugeDelta = delta;
        }
    }

    /**
     * Moves 1 and 2 step left or right within lanes 1..3 only when no move is in progress, and
     * both report handled even when refused. Move 4 snaps to the ball's lane, pulling 0 and 4 in
     * to 1 and 3, stops the run and starts an 800 ms flash, and returns false.
     */
    protected final boolean handleMove(int move) {
        boolean handled = false;
        switch (move) {
            case 1:
                if (this.cooldown <= 0 && this.lane > 1) {
                    // Post-decrement stores the old lane as previousLane before stepping.
                    this.previousLane = this.lane--;
                    this.cooldown = this.cooldownMax;
                }
                handled = true;
                break;
            case 2:
                if (this.cooldown <= 0 && this.lane < 3) {
                    this.previousLane = this.lane++;
                    this.cooldown = this.cooldownMax;
                }
                handled = true;
                break;
            case 4:
                if (ballLane == 4) {
                    ballLane = 3;
                    this.lane = 3;
                } else if (ballLane == 0) {
                    ballLane = 1;
                    this.lane = 1;
                } else {
                    this.lane = ballLane;
                }
                runState = 0;
                flashCount = 2;
                flashTime = 0;
                flashLimit = 800;
                break;
            default:
                break;
        }
        return handled;
    }

    /**
     * Turns a hit attempt into the next run. Power 5 is a smash; otherwise power is reduced for
     * reach, adjusted for spin, shown as a rating for playerOne, scored into combo and gauge, and
     * used with shotTable to pick the next shot kind. Power 0 or below starts no run.
     */
    protected final void resolveHit(byte power, byte spin, byte sizeColumn, int targetLane) {
        if (shotKind > 5) {
            return;
        }
        // Smash: empties the gauge at once and shows the fall at the fast gaugeRate, cancels flash
        // and wobble, and sends a kind-0 run with size column 1 and neutral spin.
        if (power == 5) {
            this.gauge = 0;
            gaugeRate = 125;
            flashLimit = 0;
            flashTime = 0;
            flashCount = -1;
            smashing = false;
            gaugeColor = 43776;
            startRun(targetLane, 0, 1, 1);
            Engine.playSound(184549777, false);
            return;
        }

        int laneGap;
        // Reach check: with rightLimit 1, ball in lane 4 and player in lane 2 gives gap 2, excess
        // 1, so the hit loses a level, goes flat and costs 20 gauge; from lane 1 the excess is 2
        // and the hit misses.
        if ((laneGap = ballLane - this.lane) > 0) {
            int excess;
            if ((excess = laneGap - this.rightLimit) == 1) {
                power--;
                spin = 1;
                sizeColumn = 0;
                adjustGauge(-20);
            } else if (excess > 1) {
                power = 0;
            }
        } else if (laneGap < 0) {
            int excess;
            if ((excess = laneGap - this.leftLimit) == -1) {
                power--;
                spin = 1;
                sizeColumn = 0;
                adjustGauge(-20);
            } else if (excess < -1) {
                power = 0;
            }
        }

        if (power > 0) {
            // A hit whose spin differs from a spinning ball drops to power 1 when boost is set, or
            // otherwise loses a level if it carries spin itself; matching spin, or spin on a flat
            // ball, adds a level up to 4 and 5 gauge.
            if (spin != ballSpin && ballSpin != 1) {
                if (this.boost > 0) {
                    power = 1;
                    adjustGauge(-10);
                } else if (spin != 1) {
                    power--;
                    adjustGauge(-10);
                }
            } else if ((spin == ballSpin || ballSpin == 1) && spin != 1) {
                if (power < 4) {
                    power++;
                }
                adjustGauge(5);
            }
        }

        // Only the near player's hits are rated on screen; power 4 or more plays the burst beside
        // the centre, whose display time comes from two entries of the burst's animation row
        // instead of the fixed 800 ms.
        if (this == playerOne) {
            ratingTimeLeft = 800;
            if (power == 1) {
                ratingSprite = rating1Sprite;
            } else if (power == 2) {
                ratingSprite = rating2Sprite;
            } else if (power == 3) {
                ratingSprite = rating3Sprite;
            } else if (power >= 4) {
                ratingSprite = null;
                burst.setPosition((Engine.screenWidth >> 1) + (rating3Sprite.width() >> 1), ratingY);
                burst.play(1, false);
                ratingTimeLeft = burst.rows[0][11] - burst.rows[0][4];
            } else {
                ratingSprite = null;
                ratingTimeLeft = 0;
            }
        }

        // Because adjustGauge keeps only the largest change, a power-4 hit's +10 is lost if a -20
        // reach penalty was requested in the same frame.
        if (power == 4) {
            adjustGauge(10);
            this.comboCount++;
        } else {
            this.comboCount = 0;
        }

        if (power == 2) {
            adjustGauge(-5);
        }

        if (power > 0) {
            // A next kind of 1 from the table forces size column 1, so that run's length comes
            // from SHOT_LENGTHS[1][1].
            if (this.shotTable[power][shotKind] == 1) {
                adjustGauge(10);
                sizeColumn = 1;
                Engine.playSound(184549841, false);
            }
            startRun(targetLane, this.shotTable[power][shotKind], sizeColumn, spin);
        }
    }

    /**
     * Reads the character tables from one data resource: a count byte then that many pairs,
     * another count byte then that many triples. On an IOException the arrays keep what was read
     * so far.
     */
    static void loadCharacters() {
        try {
            DataInputStream database = new DataInputStream(new ByteArrayInputStream(Engine.readBytes(587399606)));
            int count = database.readByte() << 1;
            characters = new byte[count];
            for (int index = 0; index < count; index++) {
                characters[index] = database.readByte();
            }

            count = database.readByte() * 3;
            playerCharacters = new byte[count];
            for (int index = 0; index < count; index++) {
                playerCharacters[index] = database.readByte();
            }

            database.close();
            Engine.releaseData(587399606);
        } catch (IOException e) {
        }
    }

    /**
     * Advances HUD timers: the burst animation, the smash color wobble, the flash steps, the
     * displayed gauge and the gauge glow.
     */
    private static void updateHud(int timeStep) {
        burst.tick(timeStep);
        if (smashing) {
            if (wobbleDirection) {
                // Triangle wave at 2 units per ms: rising past 1024 reflects back, e.g. 1000 + 40
                // = 1040 becomes 1024 - 16 = 1008 and starts falling; a full cycle takes about
                // 1024 ms.
                if ((wobble += timeStep << 1) >= 1024) {
                    wobble = 1024 - wobble % 1024;
                    wobbleDirection = !wobbleDirection;
                }
            } else if ((wobble -= timeStep << 1) <= 0) {
                wobble = -wobble % 1024;
                wobbleDirection = !wobbleDirection;
            }
            // Blend the green channel between 128 and 255 while smashing
            gaugeColor = (128 * (1024 - wobble) + 255 * wobble >> 10) << 8;
        }

        // Steps flashCount down once when flashTime reaches flashLimit, and once when it crosses
        // 100 ms while the count is still above 0.
        if (flashTime < flashLimit && ((flashTime += timeStep) >= flashLimit
                || flashTime >= 100 && flashTime - timeStep < 100 && flashCount > 0)) {
            flashCount--;
        }

        int targetGauge = playerOne.gauge << 10;
        // Eases at gaugeRate per ms and snaps to the target when it would overshoot, then returns
        // to the normal rate; e.g. 0 to 20 at rate 25 takes 20480 / 25 = 819 ms.
        if (shownGauge < targetGauge) {
            if ((shownGauge += timeStep * gaugeRate) >= targetGauge) {
                shownGauge = targetGauge;
                gaugeRate = 25;
            }
        } else if (shownGauge > targetGauge && (shownGauge -= timeStep * gaugeRate) <= targetGauge) {
            shownGauge = targetGauge;
            gaugeRate = 25;
        }

        // The glow runs only while the gauge is full; otherwise its animation time is held at 0 so
        // it restarts from the beginning next time.
        if (playerOne.gauge == 100) {
            gaugeGlow.tick(timeStep);
            return;
        }
        Engine.setAnimationTime(gaugeGlow.rows, 0);
    }

    /**
     * Draws the match view back to front: the top band and the area between crowd and court, the
     * tiled crowd, the court surroundings, then the far player, court, net and ball in an order
     * set by the ball's position, then the gauge, the near player, ratings, the ball's front layer
     * and any flash.
     */
    static void drawScene(Graphics g) {
        int tileHeight = crowdSprite.height();
        g.setColor(2372937);
        g.fillRect(0, 0, Engine.screenWidth, tileHeight >> 1);
        g.setColor(14920013);
        g.fillRect(0, tileHeight, Engine.screenWidth, nearEdgeY - 68 - tileHeight);

        int tileWidth = crowdSprite.width();
        int baseX = project(0, 92);
        // baseX cancels, so tiles are anchored on cameraX; with an odd number of tiles across the
        // screen they shift half a tile to stay centred.
        int tileX = baseX - project(0, 92) + cameraX;
        if (((Engine.screenWidth + tileWidth - 1) / tileWidth & 1) == 1) {
            tileX -= tileWidth >> 1;
        }
        // Brings the first tile into [-tileWidth, 0] so the row starts at or before the left edge:
        // tileWidth 40 and tileX 88 gives 88 - 3 * 40 = -32, and -100 gives -100 + 80 = -20.
        if (tileX > 0) {
            tileX -= (tileX / tileWidth + 1) * tileWidth;
        }
        if (tileX < -tileWidth) {
            tileX += -tileX / tileWidth * tileWidth;
        }
        for (; tileX < Engine.screenWidth; tileX += tileWidth) {
            crowdSprite.drawAt(g, tileX, 0);
            crowdSprite.drawAt(g, tileX, crowdSprite.height() - 10);
        }

        drawCourt(g, 2);

        // Distance of the ball from the near edge in run units: direction 1 runs from the far end,
        // so it is counted back from runLength.
        int progressDist = distance;
        if (direction == 1) {
            progressDist = runLength - distance;
        }

        // Draw order depends on which side of the court the ball is
        if (progressDist > runLength) {
            drawBall(g, (byte) 0);
            playerTwo.draw(g);
            drawCourt(g, 0);
            drawCourt(g, 1);
        } else if (progressDist > runLength >> 1) {
            playerTwo.draw(g);
            drawCourt(g, 0);
            drawBall(g, (byte) 0);
            drawCourt(g, 1);
        } else {
            playerTwo.draw(g);
            drawCourt(g, 0);
            drawCourt(g, 1);
            drawBall(g, (byte) 0);
        }

        gaugeSprite.drawAt(g, gaugeX, 5);
        int barProgress;
        // Draining: the fill up to the real value plus a tail in another color down to the
        // displayed value. Filling: a third color from displayed up to real, with the fill over
        // the displayed part.
        if ((barProgress = shownGauge >> 10) > playerOne.gauge) {
            drawGaugeBar(0, playerOne.gauge, gaugeColor, g);
            drawGaugeBar(playerOne.gauge, barProgress, 16711680, g);
        } else {
            if (barProgress < playerOne.gauge) {
                drawGaugeBar(barProgress, playerOne.gauge, 7143168, g);
            }
            drawGaugeBar(0, barProgress, gaugeColor, g);
        }
        gaugeFrameSprite.drawAt(g, gaugeX - 2, 2);
        gaugeGlow.draw(g);

        playerOne.draw(g);

        // Guide preview: while the ball is at least 50 units short of the last threshold (115%),
        // pick the highest rating whose threshold is within 50 units or passed. With runLength
        // 3000 and distance 2360, 3450 - 2360 and 3000 - 2360 exceed 50 but 2400 - 2360 = 40, so
        // rating3Sprite shows.
        if (guideShown == 1 && shotKind < 6) {
            ratingTimeLeft = 800;
            if (playerOne.thresholds[5] * runLength / 100 - distance >= 50) {
                if (playerOne.thresholds[4] * runLength / 100 - distance <= 50) {
                    ratingSprite = rating4Sprite;
                } else if (playerOne.thresholds[3] * runLength / 100 - distance <= 50) {
                    ratingSprite = rating3Sprite;
                } else if (playerOne.thresholds[2] * runLength / 100 - distance <= 50) {
                    ratingSprite = rating2Sprite;
                } else {
                    ratingSprite = rating1Sprite;
                }
            } else {
                ratingSprite = null;
                ratingTimeLeft = 0;
            }
        }

        // longHold doubles the rating, or the burst, one rating3 width to the right; the burst's x
        // is restored after the second draw.
        if (ratingSprite != null) {
            if (ratingTimeLeft > 0) {
                int centerX = Engine.screenWidth >> 1;
                if (!longHold) {
                    ratingSprite.drawAnchored(g, centerX, ratingY, 6);
                } else {
                    ratingSprite.drawAnchored(g, centerX, ratingY, 6);
                    ratingSprite.drawAnchored(g, centerX + rating3Sprite.width(), ratingY, 6);
                }
            }
        } else if (!longHold) {
            burst.draw(g);
        } else {
            int savedX = burst.offsetX;
            burst.draw(g);
            burst.offsetX += rating3Sprite.width();
            burst.draw(g);
            burst.offsetX = savedX;
        }

        drawBall(g, (byte) 1);
        // Flash state 2 covers the whole screen for one frame and steps down, so each flash fills
        // the screen once.
        if (flashCount == 2) {
            g.setColor(-1);
            g.fillRect(0, 0, Engine.screenWidth, Engine.screenHeight);
            flashCount--;
        }
    }

    /**
     * Sets the idle run: shotKind 2 at flightScale 1600 gives runLength 3000 with distance already
     * 3000, so nothing is mid-flight, and the speed-up restarts from 1600. runState 0 keeps
     * advanceRun and drawBall inactive.
     */
    private static void resetRun() {
        direction = 0;
        lastBallLane = 2;
        ballLane = 2;
        flightScale = 1600;
        minFlightScale = 640;
        flightScaleStep = 64;
        shotsPerStep = 2;
        ballSpin = 1;
        shotKind = 2;
        runLength = distance = SHOT_LENGTHS[shotKind][0] * flightScale >> 10;
        shotCount = 0;
        segmentIndex = 1;
        segmentLength = SHOT_ARCS[shotKind][segmentIndex + 1];
        segmentSpan = 90;
        segmentOffset = (SHOT_ARCS[shotKind][segmentIndex] << 10) / segmentLength * segmentSpan >> 10;
        segmentOffset = segmentLength > 0 ? segmentLength - segmentOffset : -(segmentLength + segmentOffset);
        ballHeight = 0;
        ballDepth = 0;
        ballX = 0;
        finishLine = runLength - (runLength >> 3);
        slowMotion = false;
        runState = 0;
    }

    /**
     * Forces runState to 1 first because startRun refuses while it is above 1, so a smash can
     * start during special or overrun phases; sends kind 5 with size column 0 and neutral spin.
     */
    public static void startSmash(int targetLane) {
        runState = 1;
        startRun(targetLane, 5, 0, 1);
    }

    /**
     * Starts a ball run to targetLane: takes the length from kind and size column, sets runState
     * from the kind, speeds up on normal shots, fires event direction, flips direction and places
     * the ball at its start depth and height on the first arc segment.
     */
    public static void startRun(int targetLane, int kind, int sizeColumn, int newBallSpin) {
        if (runState > 1) {
            return;
        }
        runState = 1;
        distance = 0;
        bounceCount = 0;
        lastBallLane = ballLane;
        ballLane = targetLane;

        // Kinds 6 and 7 are replaced by a kind from Engine.randomInRange(6, 8).
        if (kind == 6 || kind == 7) {
            kind = Engine.randomInRange(6, 8);
        }

        runLength = SHOT_LENGTHS[kind][sizeColumn] * flightScale >> 10;
        shotKind = kind;
        ballSpin = newBallSpin;
        finishLine = runLength - (runLength >> 3);
        slowMotion = false;

        // runState = shotKind - 4: kinds 6, 7, 8 give 2, 3, 4, and kind 8 also stops half a run
        // earlier in slow motion. Kinds 0..5 give 1 or less and count as normal shots: with
        // shotsPerStep 2, every second one lowers flightScale by 64 until 640.
        if ((runState = shotKind - 5 + 1) > 1) {
            if (runState == 4) {
                finishLine -= runLength >> 1;
                slowMotion = true;
            }
        } else {
            runState = 1;
            shotCount++;
            if (flightScale > minFlightScale && shotCount % shotsPerStep == 0) {
                flightScale -= flightScaleStep;
            }
        }

        // Sent with the direction before it flips.
        triggerAll(direction);
        ballX = 256 * (lastBallLane - 2);

        // Flips 0 or 2 to 1 and anything else to 0; 1 starts at the far edge (depthAt(1024) = 68)
        // 150 high, 0 at the near edge (depthAt(0) = 0) 90 high.
        if ((direction = direction != 0 && direction != 2 ? 0 : 1) == 1) {
            ballDepth = depthAt(1024);
            ballHeight = 150;
        } else {
            ballDepth = depthAt(0);
            ballHeight = 90;
        }

        // Kinds 0 and 1 start 40 higher.
        if (shotKind <= 1) {
            ballHeight += 40;
        }
        segmentIndex = 1;
        int segmentStart = SHOT_ARCS[shotKind][segmentIndex];
        segmentLength = SHOT_ARCS[shotKind][segmentIndex + 1];

        // segmentSpan keeps the unprojected height; ballHeight becomes its projection at the start
        // depth.
        segmentSpan = ballHeight;
        ballHeight = project(ballHeight, ballDepth);
        // The offset makes the first arc come down at the segment end: kind 2 from the near edge
        // has divisor 900, end 720 and span 90, so (900 << 10) / 720 * 90 >> 10 = 112 and the
        // offset is 720 - 112 = 608. A negative segment end uses -(end + offset) instead.
        segmentOffset = (segmentStart << 10) / segmentLength * segmentSpan >> 10;
        segmentOffset = segmentLength > 0 ? segmentLength - segmentOffset : -(segmentLength + segmentOffset);
    }

    /**
     * Moves the active run by timeStep: optional slow motion, segment switching and arc height,
     * phase events at run end and overrun, then ball x and depth.
     */
    private static void advanceRun(int timeStep) {
        if (runState == 0) {
            return;
        }

        // Scales time by remaining / 1024 with remaining floored at 150, so near the end the run
        // moves at 150/1024 speed; past finishLine the step becomes 0 and the run freezes.
        if (slowMotion) {
            int remaining;
            if ((remaining = finishLine - distance) < 0) {
                remaining = 0;
            } else if (remaining < 150) {
                remaining = 150;
            }
            timeStep = timeStep * remaining >> 10;
        }

        distance += timeStep;
        int segmentStart = SHOT_ARCS[shotKind][segmentIndex];
        int progress;

        // progress is distance in 1/1024ths of runLength; a switch needs a positive segment end
        // and switches left, counted by bounceCount against element 0.
        if ((progress = (distance << 10) / runLength) > segmentLength && segmentLength > 0
                && SHOT_ARCS[shotKind][0] > bounceCount) {
            segmentIndex += 2;
            bounceCount++;

            segmentStart = SHOT_ARCS[shotKind][segmentIndex];
            segmentLength = SHOT_ARCS[shotKind][segmentIndex + 1];

            segmentSpan = 150;
            // The span choice only feeds the offset on the last allowed switch; afterwards span is
            // set to 0 so the new arc rises from the ground.
            if (direction == 0 && bounceCount == 0 || direction == 1 && bounceCount > 0) {
                segmentSpan = 90;
            }

            // By default the new arc comes down at its end measured from the previous segment's
            // end; on the last allowed switch the offset is recomputed from the divisor as in
            // startRun.
            segmentOffset = segmentLength - SHOT_ARCS[shotKind][segmentIndex - 1];

            if (bounceCount == 0 || bounceCount == SHOT_ARCS[shotKind][0]) {
                segmentOffset = (segmentStart << 10) / segmentLength * segmentSpan >> 10;
                segmentOffset = segmentLength > 0 ? segmentLength - segmentOffset : -(segmentLength + segmentOffset);
            }

            if (bounceCount > 0) {
                segmentSpan = 0;
            }
        }

        // Parabola in local progress: height = span - local * (local - offset) / divisor. Kind 2's
        // first arc gives 90 at local 0 and 90 - (819 * 112 >> 10) = 90 - 89 = 1 at local 720. A
        // zero divisor keeps the ball on the ground.
        int local = segmentIndex > 1 ? progress - SHOT_ARCS[shotKind][segmentIndex - 1] : progress;
        ballHeight = project(segmentStart != 0
                ? -((local << 10) / segmentStart * (local - segmentOffset) >> 10) + segmentSpan
                : 0, ballDepth);

        // Phase events: normal runs announce arrival as distance crosses runLength (event 2 plus
        // direction) and then, like runState 3, an overrun at 1.25 * runLength (event 4, runState
        // 3), e.g. 3750 for runLength 3000.
        switch (runState) {
            case 1:
                if (runState != 3 && distance >= runLength && distance - timeStep <= runLength) {
                    triggerAll(2 + direction);
                }
                // falls through to the overrun check
            case 3:
                if (distance >= runLength + (runLength >> 2)
                        && distance - timeStep < runLength + (runLength >> 2)) {
                    triggerAll(4);
                    runState = 3;
                }
                break;
            // Kind-6 runs turn back at the halfway point, reversing direction and slowing down;
            // once a bounce has happened they share runState 4's ending.
            case 2:
                if (distance >= runLength >> 1 && distance - timeStep < runLength >> 1) {
                    direction = direction == 1 ? 0 : 1;
                    slowMotion = true;
                }
                if (bounceCount == 0) {
                    break;
                }
                // falls through
            case 4:
                // A slowed run whose step has become 0 has passed finishLine, so it ends as an
                // overrun with event 4.
                if (slowMotion && timeStep == 0) {
                    triggerAll(4);
                    runState = 3;
                }
                break;
            default:
                break;
        }
        // Linear from the start lane to ballLane in 256 units per lane, continuing past runLength;
        // depth is mirrored for direction 1 so it falls from 68 toward 0.
        ballX = 256 * (lastBallLane - 2) + 256 * (ballLane - lastBallLane) * distance / runLength;
        ballDepth = depthAt(((direction == 1 ? runLength - distance : distance) << 10) / runLength);
    }

    /**
     * Layer 0 draws the shadow, only while the ball is over the run, and the spin-matched ball in
     * depth order; layer 1 draws the front sprite over the near player, except once a near-to-far
     * ball has passed the far end.
     */
    private static void drawBall(Graphics g, byte layer) {
        if (runState == 0) {
            return;
        }

        int distanceModifier = distance;
        if (direction == 1) {
            distanceModifier = runLength - distance;
        }
        int resultX = project(ballX, ballDepth) - project(0, ballDepth) + cameraX;
        int resultY = nearEdgeY - ballDepth;

        if (layer == 0) {
            if (distanceModifier >= 0 && distanceModifier <= runLength) {
                shadowSprite.drawAnchored(g, resultX, resultY, 3);
            }

            Engine ball = ballSprite;
            if (ballSpin == 0) {
                ball = ballSpinUpSprite;
            }
            if (ballSpin == 2) {
                ball = ballSpinDownSprite;
            }
            ball.drawAnchored(g, resultX, resultY - ballHeight, 33);
            return;
        }

        if (layer == 1 && (direction != 0 || distance <= runLength)) {
            Engine front = ballFrontSprite;
            if (ballSpin == 0) {
                front = ballFrontSpinUpSprite;
            }
            if (ballSpin == 2) {
                front = ballFrontSpinDownSprite;
            }
            front.drawAnchored(g, resultX, resultY - ballHeight, 33);
        }
    }

    // Depth of the ball into the court for a run position in 0..1024
    private static int depthAt(int factor) {
        // A factor of -1024 would divide by zero; it occurs when a far-to-near run has gone twice
        // its length.
        if (factor == -1024) {
            factor += 100;
        }
        // Gives 0 at factor 0, 68 at 1024, and 144 - 2 - 96 = 46 at 512, the depth drawCourt uses
        // for the net row.
        return 144 + (factor * -4 >> 10) + -147456 / (factor + 1024);
    }

    // Perspective projection: the court is 146 wide at depth 0 and 84 wide at depth 68
    private static int project(int coord, int depth) {
        // E.g. project(-512, 0) = (9928 * -512 >> 10) / 68 = -73, half the near width;
        // project(256, 68) = 1428 / 68 = 21, one lane at the far edge.
        return ((depth * 84 + 146 * (68 - depth)) * coord >> 10) / 68;
    }

    /**
     * Switches to a world and stage. The opponent is marked for reload only when the stage array
     * changes, the player only when the stage's character differs, in which case the old player
     * resources are dropped at once. Needs loadLevelScripts and loadCharacters to have run.
     */
    static void selectStage(byte world, byte stage) {
        worldIndex = world;
        stageIndex = stage;
        worldName = Engine.getString(levelScripts[worldIndex][0][0] + Engine.STRING_BASE);
        int[] script = levelScripts[worldIndex][1 + stageIndex];

        if (stageData != script) {
            stageData = script;
            matchGames = script[8];
            // stageData[6] picks the opponent's character pair, [7] its variant, [8] games per
            // match and [9] points per game.
            int characterIndex = stageData[6] << 1;
            opponentAnimationSet = characters[characterIndex + 1];
            opponentCharacterFile = characters[characterIndex];
            opponentVariant = stageData[7];
            maxScore = (byte) stageData[9];
            needsOpponentReload = true;
        }

        int character = stageData[5];
        if (playerCharacter != character) {
            if (playerCharacter != -1) {
                playerOne.figure = null;
                playerOne.controller = null;
                playerData = null;
                for (int record = 0; record < 3; record++) {
                    labels[record] = null;
                }
            }

            playerCharacter = character;
            // The playable character's first entry indexes characters, giving the file and the
            // animation set.
            int characterIndex = playerCharacters[3 * playerCharacter] << 1;
            playerAnimationSet = characters[characterIndex + 1];
            playerCharacterFile = characters[characterIndex];
            needsPlayerReload = true;
        }

        // A world flagged 1 switches Engine.matchType to 3, which in this class stops points from
        // being counted and always gives playerOne the serve.
        if (levelScripts[worldIndex][0][2] == 1) {
            Engine.matchType = 3;
        }
    }

    /**
     * state 0 builds the shared sprites once and loads whichever characters are flagged, then
     * resets the run and both players; state 2 frees the shared sprites and the player and falls
     * into state 1, which frees the opponent. Engine.loadProgress climbs from 90 to 430 along the
     * way.
     */
    public static void load(int state) {
        if (spriteIds == null) {
            spriteIds = new int[13];
            spriteIds[0] = 570622340;
            spriteIds[1] = 570622379;
            spriteIds[2] = 604176800;
            spriteIds[3] = 604176842;
            spriteIds[4] = 570622347;
            spriteIds[5] = 570622329;
            spriteIds[6] = 570622393;
            spriteIds[7] = 604176792;
            spriteIds[8] = 604176793;
            spriteIds[9] = 604176794;
            spriteIds[10] = 570622348;
            spriteIds[11] = 570622352;
            spriteIds[12] = 570622383;
            // Sorted once; the array is then reused by every load(0).
            Engine.sortIds(spriteIds, 0, spriteIds.length - 1, 16744447);
        }

        switch (state) {
            case 0:
                if (!initialized) {
                    Engine.beginSegment(10);
                    Engine.loadIds(spriteIds);
                    // Spin variants are loaded as the base image id plus a second id.
                    ballSprite = new Engine(Engine.loadImage(570622340));
                    ballFrontSprite = new Engine(Engine.loadImage(570622379));
                    ballSpinUpSprite = new Engine(Engine.loadImage(570622340, 604176800));
                    ballFrontSpinUpSprite = new Engine(Engine.loadImage(570622379, 604176800));
                    ballSpinDownSprite = new Engine(Engine.loadImage(570622340, 604176842));
                    ballFrontSpinDownSprite = new Engine(Engine.loadImage(570622379, 604176842));
                    shadowSprite = new Engine(Engine.loadImage(570622347));
                    netSprite = new Engine(Engine.loadImage(570622329), 5);
                    rating1Sprite = new Engine(Engine.loadImage(570622393));
                    rating2Sprite = new Engine(Engine.loadImage(570622393, 604176792));
                    rating3Sprite = new Engine(Engine.loadImage(570622393, 604176793));
                    rating4Sprite = new Engine(Engine.loadImage(570622393, 604176794));
                    crowdSprite = new Engine(Engine.loadImage(570622348));
                    gaugeFrameSprite = new Engine(Engine.loadImage(570622352));
                    gaugeSprite = new Engine(Engine.loadImage(570622383));
                    Engine.releaseIds(spriteIds);
                    Engine.endSegment(10);

                    Engine.endSegment(20);
                    Engine.beginSegment(20);
                    Engine.endSegment(20);
                    scorePanel = new Layer();
                    Engine.beginSegment(20);
                    Engine.loadAnimation(1, 0);
                    scorePanel.bind(1, 0);
                    scorePanel.setPosition(Engine.screenWidth >> 1, (Engine.screenHeight >> 1) - (Engine.screenHeight >> 4));
                    Engine.endSegment(20);
                    Engine.beginSegment(20);

                    Engine.loadAnimation(0, 0);
                    burst = new Layer();
                    Engine.loadAnimation(0, 0);
                    burst.bind(0, 0);
                    Engine.loadAnimation(0, 0);

                    // The ten digit resources are read with Engine.loadingPaused cleared, and the
                    // flag is restored afterwards; setSubState later loads digit images from the
                    // same consecutive ids.
                    boolean paused = Engine.loadingPaused;
                    Engine.loadingPaused = false;
                    for (int digit = 0; digit < 10; digit++) {
                        Engine.readBytes(digit + 570556672);
                    }
                    Engine.loadingPaused = paused;

                    Engine.endSegment(20);
                    initialized = true;
                }
                break;

            case 2:
                ballSpinDownSprite = null;
                ballSpinUpSprite = null;
                ballSprite = null;
                ballFrontSprite = null;
                shadowSprite = null;
                netSprite = null;
                crowdSprite = null;
                rating4Sprite = null;
                rating3Sprite = null;
                rating2Sprite = null;
                rating1Sprite = null;
                burst = null;
                gaugeFrameSprite = null;
                gaugeSprite = null;
                scorePanel = null;
                digitSprites[3] = null;
                digitSprites[2] = null;
                digitSprites[1] = null;
                digitSprites[0] = null;
                initialized = false;
                break;

            default:
                break;
        }

        Engine.loadProgress = 90;
        switch (state) {
            case 0:
                if (needsPlayerReload) {
                    Engine.beginSegment(90);
                    playerOne.figure = new Layer();
                    Engine.loadAnimation(playerAnimationSet, 0);
                    playerOne.figure.bind(playerAnimationSet, 0);
                    playerOne.figure.play(0, true);
                    Engine.endSegment(90);

                    Engine.beginSegment(30);
                    int index = 0;
                    // Id list for the player: the character data file and both label strings,
                    // zero-padded.
                    idBuffer[index++] = 587399493 + playerCharacterFile;
                    idBuffer[index++] = playerCharacters[1 + 3 * playerCharacter] + Engine.STRING_BASE;
                    idBuffer[index++] = playerCharacters[2 + 3 * playerCharacter] + Engine.STRING_BASE;
                    while (index < 30) {
                        idBuffer[index++] = 0;
                    }

                    Engine.loadIds(idBuffer);
                    DataInputStream input = new DataInputStream(
                            new ByteArrayInputStream(Engine.readBytes(playerCharacterFile + 587399493)));
                    playerData = new Object[5];
                    try {
                        Engine.readCharacter(playerData, input);
                        input.close();
                    } catch (IOException e) {
                    }

                    Thread.yield();
                    labels[0] = Engine.getString(playerCharacters[1 + 3 * playerCharacter] + Engine.STRING_BASE);
                    labels[1] = Engine.getString(playerCharacters[2 + 3 * playerCharacter] + Engine.STRING_BASE);
                    Engine.releaseIds(idBuffer);
                    // The controller is made from the freshly read character data and bound to
                    // playerOne.
                    playerOne.controller = Engine.createController(playerData, playerOne);

                    playerPortrait.bind(playerAnimationSet, 0);
                    playerPortrait.play(0, true);
                    playerPortrait.setPosition(0, 0);
                    Engine.endSegment(30);

                    Engine.beginSegment(20);
                    // The gauge sits against the right edge of the screen.
                    gaugeX = Engine.screenWidth - gaugeFrameSprite.width();
                    gaugeBarHeight = gaugeFrameSprite.height() / 3;
                    Engine.loadAnimation(2, 0);
                    Engine.loadProgress += 20;
                    Engine.loadAnimation(0, 0);

                    gaugeGlow = new Layer();
                    gaugeGlow.bind(0, 0);
                    gaugeGlow.setPosition(Engine.screenWidth - 2, 2);
                    gaugeGlow.play(0, true);
                    Engine.loadProgress += 20;
                    Engine.endSegment(20);
                } else {
                    Engine.loadProgress += 140;
                }

                if (needsOpponentReload) {
                    Engine.beginSegment(160);
                    playerTwo.figure = new Layer();
                    Engine.loadAnimation(opponentAnimationSet, opponentVariant);
                    playerTwo.figure.bind(opponentAnimationSet, opponentVariant);
                    playerTwo.figure.play(0, true);
                    Engine.endSegment(160);

                    Engine.beginSegment(40);
                    int index = 0;
                    idBuffer[index++] = 587399493 + opponentCharacterFile;
                    // Every stage string id from index 10 on: three labels, then all quotes.
                    for (int datum = 10; datum < stageData.length; datum++) {
                        idBuffer[index++] = stageData[datum] + Engine.STRING_BASE;
                    }
                    while (index < 30) {
                        idBuffer[index++] = 0;
                    }

                    Engine.loadIds(idBuffer);
                    DataInputStream database = new DataInputStream(
                            new ByteArrayInputStream(Engine.readBytes(opponentCharacterFile + 587399493)));
                    opponentData = new Object[5];
                    try {
                        Engine.readCharacter(opponentData, database);
                        database.close();
                    } catch (IOException e) {
                    }

                    Thread.yield();
                    for (int label = 0; label <= 2; label++) {
                        labels[label + 3] = Engine.getString(stageData[label + 10] + Engine.STRING_BASE);
                    }
                    // Quote ids start at index 13, after the three label ids.
                    int nameCount = stageData.length - 13;
                    quotes = new String[nameCount];
                    for (int name = 0; name < nameCount; name++) {
                        quotes[name] = Engine.getString(stageData[name + 13] + Engine.STRING_BASE);
                    }
                    Engine.releaseIds(idBuffer);

                    playerTwo.controller = Engine.createController(opponentData, playerTwo);
                    opponentPortrait.bind(opponentAnimationSet, opponentVariant);
                    opponentPortrait.play(0, true);
                    opponentPortrait.setPosition(0, 0);
                    if (opponentPortrait.bounds == null) {
                        opponentPortrait.bounds = new int[4];
                    }
                    // Bounds are reset to an empty box before growBounds(2); paint takes bounds[2]
                    // - bounds[0] as the portrait width.
                    opponentPortrait.bounds[0] = Integer.MAX_VALUE;
                    opponentPortrait.bounds[1] = Integer.MAX_VALUE;
                    opponentPortrait.bounds[2] = Integer.MIN_VALUE;
                    opponentPortrait.bounds[3] = Integer.MIN_VALUE;
                    opponentPortrait.growBounds(2);
                    Engine.endSegment(40);
                } else {
                    Engine.loadProgress += 200;
                }
                // Every load(0) leaves a fresh idle run, full player resets and normal speed, even
                // when nothing was reloaded.
                resetRun();
                playerOne.depth = -3;
                playerTwo.depth = 68;
                playerOne.reset();
                resetRating();
                playerTwo.reset();
                timeScale = 1024;
                needsOpponentReload = false;
                needsPlayerReload = false;
                break;

            // Dropping the player also resets the gauge display and flash, then falls into the
            // opponent release.
            case 2:
                playerOne.figure = null;
                playerOne.controller = null;
                playerData = null;
                for (int record = 0; record < 3; record++) {
                    labels[record] = null;
                }
                playerCharacter = -1;
                needsPlayerReload = true;
                shownGauge = 0;
                gaugeRate = 25;
                smashing = false;
                gaugeColor = 43776;
                flashCount = -1;
                flashLimit = 0;
                flashTime = 0;
                gaugeGlow = null;
                // falls through
            case 1:
                playerTwo.figure = null;
                playerTwo.controller = null;
                opponentData = null;
                Engine.releaseAnimation(opponentAnimationSet, opponentVariant);
                for (int record = 0; record < 3; record++) {
                    labels[record + 3] = null;
                }
                quotes = null;
                playerQuote = null;
                opponentQuote = null;
                needsOpponentReload = true;
                stageData = null;
                break;

            default:
                break;
        }
        Engine.loadProgress = 430;
        // Only the full release asks for garbage collection.
        if (state == 2) {
            System.gc();
        }
    }

    /**
     * Enters a top-level mode. Mode 2 builds the end-of-match dialog: after a win in progression
     * play it records progress and moves to the next stage or world, or reports completion; after
     * a loss it clears the wins. Mode 5 only records the world as unlocked and mode 7 shows a
     * one-off dialog. Dialog modes set Engine.pendingCommand to 104.
     */
    private static void setMode(byte newMode) {
        modeTimer = 0;
        mode = newMode;

        switch (newMode) {
            case 2: {
                int buttons = 3;
                firstWin = 0;
                String title;
                String value;

                if (screenState == 8) {
                    title = Engine.getString(570360228);
                    value = Engine.getString(570360242);
                    buttons = 3;

                    if (Engine.matchType == 0) {
                        Engine.setMenuState(1);
                        int completed = 0;
                        // The stage number reached counts all stages of worlds 1 to worldIndex - 1
                        // plus this stage; e.g. world 1 with 4 stages, then world 2 stage index 1,
                        // gives 4 + 1 + 1 = 6.
                        for (int world = 1; world < worldIndex; world++) {
                            completed += levelScripts[world].length - 1;
                        }
                        byte reached;
                        if ((reached = (byte) (completed + stageIndex + 1)) > maxProgress) {
                            maxProgress = reached;
                            if (reached == 1) {
                                firstWin = 1;
                            }
                            Engine.saveProgress();
                        }

                        // Length minus 1 is the stage count, so this asks whether another stage
                        // follows in this world.
                        if (levelScripts[worldIndex].length - 1 > stageIndex + 1) {
                            value += "\n\n" + Engine.getString(570360226);
                            selectStage(worldIndex, (byte) (stageIndex + 1));
                            setWins((byte) 0, (byte) 0);
                            resetScores();
                            Engine.setHeld(false);
                        } else {
                            title = Engine.getString(570360186);

                            Engine.formatArgs[0] = worldName;
                            value = Engine.formatText(Engine.getString(570360271), Engine.formatArgs);
                            Engine.formatArgs[0] = null;

                            if ((unlockedMask & 1 << worldIndex) == 0) {
                                unlockedMask |= 1 << worldIndex;
                                Engine.saveProgress();
                            }

                            // Next world if there is one; otherwise worldIndex steps past the last
                            // world, which tick later reads as the end of progression.
                            if (levelScripts.length > worldIndex + 1) {
                                modeTimer = 0;
                                selectStage((byte) (worldIndex + 1), (byte) 0);
                                setWins((byte) 0, (byte) 0);
                                resetScores();
                                Engine.setHeld(false);
                                value += "\n\n" + Engine.getString(570360202);
                            } else {
                                buttons = 1;
                                Engine.setHeld(true);
                                worldIndex++;

                                if (levelScripts.length == worldIndex) {
                                    value += "\n\n" + Engine.getString(570360269);
                                }
                            }
                        }
                    } else if (Engine.matchType == 1) {
                        value += "\n\n" + Engine.getString(570360241);
                    }

                    gamesPlayed = 0;
                } else {
                    winsA = 0;
                    winsB = 0;
                    if (Engine.matchType == 0) {
                        Engine.setHeld(false);
                    }

                    title = Engine.getString(570360190);
                    value = Engine.getString(570360192) + "\n\n" + Engine.getString(570360241);
                }

                Engine.showDialog(value, title, buttons);
                Engine.pendingCommand = 104;

                // Won progression matches also request exit through Engine.exitRequested.
                if (screenState == 8 && Engine.matchType == 0) {
                    Engine.exitRequested = true;
                    return;
                }
                break;
            }

            case 5:
                if ((unlockedMask & 1 << worldIndex) == 0) {
                    unlockedMask |= 1 << worldIndex;
                    Engine.saveProgress();
                    return;
                }
                break;

            case 7:
                firstWin = 0;
                Engine.showDialog(Engine.getString(570360244), Engine.getString(570360222), 3);
                Engine.pendingCommand = 104;
                break;

            default:
                break;
        }
    }

    /**
     * Advances the current mode by timeStep ms and returns a command for the caller: 0 normally,
     * 43 after an exit, 102 when progression moves on to another stage. The fire key and the
     * dialog answer are sampled once at the start.
     */
    static int tick(int timeStep) {
        int command = 0;
        boolean firePressed = (Engine.keysPressed & 0x10) != 0;
        int answer = Engine.dialogAnswer;

        switch (mode) {
            case 0:
                modeTimer += timeStep;
                if (firePressed) {
                    modeTimer = 2000;
                }
                // The title card lasts 2000 ms; fire jumps straight there.
                if (modeTimer >= 2000) {
                    mode = 1;
                }
                break;

            case 1:
                // Screens 8 and 9 end the match and hand over to a dialog mode below.
                if (screenState != 8 && screenState != 9) {
                    stateTimer += timeStep;
                    boolean fire = (Engine.keysPressed & 0x10) != 0;

                    switch (screenState) {
                        case 0: {
                            boolean skip = (Engine.keysPressed & 0x10) != 0;
                            subTimer += timeStep;
                            // Intro steps: slide in 1500 ms, names 5000, each quote 5500, slide
                            // out 500; fire skips any step but the last.
                            switch (subMode) {
                                case 0:
                                    if (skip) {
                                        subTimer = 1500;
                                    }
                                    if (subTimer >= 1500) {
                                        // With showNames false (a later game of the match) the
                                        // names step is skipped, and the quotes wrapped when the
                                        // previous game ended are shown.
                                        setSubMode(showNames ? (byte) 1 : (byte) 2);
                                    }
                                    break;
                                case 1:
                                    if (skip) {
                                        subTimer = 5000;
                                    }
                                    if (subTimer >= 5000) {
                                        int portraitWidth = opponentPortrait.bounds[2] - opponentPortrait.bounds[0];
                                        // A random opponent quote from the first stageData[0]
                                        // entries and a player quote from the next stageData[1],
                                        // wrapped to the space beside each portrait.
                                        opponentQuote = Engine.wrapText(
                                                quotes[Engine.randomInRange(0, stageData[0])],
                                                Engine.screenWidth - portraitWidth - (margin << 2));
                                        playerQuote = Engine.wrapText(
                                                quotes[stageData[0]
                                                        + Engine.randomInRange(0, stageData[1])],
                                                Engine.screenWidth - 29 - (margin << 2));
                                        setSubMode((byte) (subMode + 1));
                                    }
                                    break;
                                case 2:
                                case 3:
                                    if (skip) {
                                        subTimer = 5500;
                                    }
                                    if (subTimer >= 5500) {
                                        setSubMode((byte) (subMode + 1));
                                    }
                                    break;
                                case 4:
                                    if (subTimer >= 500) {
                                        setSubMode((byte) 5);
                                    }
                                    break;
                                default:
                                    break;
                            }
                            if (subMode == 5) {
                                // matchType 3 and above skip the rules screen and go straight to
                                // the rally.
                                setScreenState(Engine.matchType >= 3 ? 5 : 4);
                            }
                            break;
                        }

                        case 3:
                            updateHud(timeStep);
                            playerOne.update(timeStep);
                            playerTwo.update(timeStep);

                            // The pre-rally waits 10 s, or ends at once when the stage has no
                            // sound.
                            if (stateTimer > 10000 || stageData[4] == -1) {
                                setScreenState(5);
                            }
                            break;

                        case 4:
                            updateHud(timeStep);
                            if (fire || stateTimer > 2000) {
                                messageLines = null;
                                // More than half the games, e.g. 2 of 3, ends the match; otherwise
                                // this round's scores are cleared for a new game.
                                if (winsA > matchGames >> 1) {
                                    setScreenState(7);
                                } else if (winsB > matchGames >> 1) {
                                    setScreenState(7);
                                } else {
                                    opponentScore = 0;
                                    scoreB[round] = 0;
                                    playerScore = 0;
                                    scoreA[round] = 0;
                                    setScreenState(3);
                                }
                            }
                            break;

                        case 5: {
                            // With Engine.fireHeld set, key bit 0x100000 fills the gauge while
                            // serving or in a rally.
                            if (Engine.fireHeld && (subState == 3 || subState == 4 || subState == 5)
                                    && (Engine.keysPressed & 0x100000) != 0) {
                                playerOne.gauge = 100;
                            }

                            elapsedTime += timeStep;
                            updateHud(timeStep);
                            if (timeScaleTimer > 0 && (timeScaleTimer -= timeStep) <= 0) {
                                timeScale = 1024;
                            }

                            switch (subState) {
                                case 0:
                                case 2:
                                    scorePanel.tick(timeStep);
                                    playerOne.update(timeStep);
                                    playerTwo.update(timeStep);
                                    advanceRun(timeStep);

                                    // The score panel stays 2000 ms; then digits are dropped, the
                                    // round's scores recorded and the next serve chosen.
                                    if (elapsedTime > 2000) {
                                        message = null;
                                        digitSprites[3] = null;
                                        digitSprites[2] = null;
                                        digitSprites[1] = null;
                                        digitSprites[0] = null;
                                        scorePanel.reset();
                                        for (int index = 0; index < 4; index++) {
                                            if (digitValues[index] != -1) {
                                                digitValues[index] = -1;
                                            }
                                        }
                                        scoreA[round] = playerScore;
                                        scoreB[round] = opponentScore;
                                        setSubState(nextTurnState());
                                    }
                                    break;

                                case 5: {
                                    int held = 0;
                                    // Later checks win, so 0x80 beats 0x10, which beats 0x100,
                                    // when several are pressed; hitSpin maps 256, 16, 128 to spin
                                    // 0, 1, 2.
                                    if ((Engine.keysPressed & 0x100) != 0) {
                                        held = 256;
                                    }
                                    if ((Engine.keysPressed & 0x10) != 0) {
                                        held = 16;
                                    }
                                    if ((Engine.keysPressed & 0x80) != 0) {
                                        held = 128;
                                    }
                                    // Smash request: needs a normal run, a full gauge, matchType
                                    // below 3 or rank 10, a ball going away or not yet past 9/8 of
                                    // its run, and the controller must accept event 262. If the
                                    // ball has already passed its end, event 3 is sent as well.
                                    if ((Engine.keysPressed & 0x200) != 0 && runState == 1
                                            && (Engine.matchType < 3 || rank == 10)
                                            && (direction == 0 || distance < runLength + (runLength >> 3))
                                            && playerOne.gauge >= 100 && playerOne.handleEvent(262)) {
                                        smashing = true;
                                        wobble = 0;
                                        if (distance > runLength) {
                                            playerOne.handleEvent(3);
                                        }
                                        Engine.playSound(184549818, false);
                                    }

                                    // A hit key press starts a hold (event 259) only when no hold
                                    // is active; releasing that key sends 260 and clears the
                                    // guide.
                                    if (held != 0 && hitKey == 0) {
                                        hitKey = held;
                                        playerOne.handleEvent(259);
                                    }

                                    if (hitKey != 0 && (Engine.keysHeld & hitKey) == 0) {
                                        playerOne.handleEvent(260);
                                        guideTimer = 0;
                                        guideShown = 0;
                                        hitKey = 0;
                                    }

                                    // heldMove is cleared every frame and set again only while the
                                    // key stays down without a new press, so it reflects this
                                    // frame's hold.
                                    if (heldMove == 257) {
                                        heldMove = -1;
                                    }
                                    if ((Engine.keysPressed & 0x40) != 0) {
                                        playerOne.handleEvent(257);
                                    } else if ((Engine.keysHeld & 0x40) != 0) {
                                        heldMove = 257;
                                    }

                                    if (heldMove == 258) {
                                        heldMove = -1;
                                    }
                                    if ((Engine.keysPressed & 0x20) != 0) {
                                        playerOne.handleEvent(258);
                                    } else if ((Engine.keysHeld & 0x20) != 0) {
                                        heldMove = 258;
                                    }
                                }
                                // falls through
                                case 1: {
                                    // Rally time is scaled by timeScale / 1024 for the players and
                                    // ball, while ratings run on real time.
                                    updateRating(timeStep);
                                    int scaledStep = timeStep * timeScale >> 10;
                                    playerOne.update(scaledStep);
                                    playerTwo.update(scaledStep);
                                    advanceRun(scaledStep);
                                    break;
                                }

                                case 3:
                                case 4:
                                    playerOne.update(timeStep);
                                    playerTwo.update(timeStep);
                                    updateRating(timeStep);
                                    // Fire serves: the serving side gets event 261 and the rally
                                    // starts.
                                    if ((Engine.keysPressed & 0x10) != 0) {
                                        if (subState == 3) {
                                            playerOne.handleEvent(261);
                                        } else {
                                            playerTwo.handleEvent(261);
                                        }
                                        setSubState(5);
                                    }
                                    break;

                                case 6:
                                    // Without scoring (matchType 3 and above) the next serve
                                    // follows at once; otherwise the score panel shows first.
                                    if (Engine.matchType >= 3) {
                                        setSubState(nextTurnState());
                                        break;
                                    }
                                    setSubState(0);
                                    break;

                                case 7:
                                    playerOne.update(timeStep);
                                    playerTwo.update(timeStep);
                                    if (elapsedTime > 2000) {
                                        // Game over needs a two-point lead, or 50 points for
                                        // either side.
                                        if (playerScore > opponentScore + 1 || playerScore >= 50) {
                                            setSubState(8);
                                        } else if (opponentScore > playerScore + 1 || opponentScore >= 50) {
                                            setSubState(9);
                                        }
                                    }
                                    break;

                                default:
                                    break;
                            }

                            int nextState = 6;
                            if (subState == 8) {
                                gamesPlayed++;
                                round++;
                                // Pre-increment then double: with matchGames 3 the second win
                                // gives 4 > 3 and the results table; otherwise new quotes are
                                // wrapped for the next game's intro.
                                if (++winsA << 1 > matchGames) {
                                    nextState = 7;
                                } else {
                                    opponentQuote = Engine.wrapText(
                                            quotes[Engine.randomInRange(0, stageData[0])],
                                            Engine.screenWidth - 29 - 20);
                                    playerQuote = Engine.wrapText(
                                            quotes[stageData[0] + Engine.randomInRange(0, stageData[1])],
                                            Engine.screenWidth - 29 - 20);
                                    if (Engine.matchType == 0) {
                                        Engine.setHeld(false);
                                    }
                                }
                                // In matchType 3 and above a won game ends the match at once.
                                setScreenState(Engine.matchType < 3 ? nextState : 8);
                                break;
                            }
                            if (subState == 9) {
                                gamesPlayed++;
                                round++;
                                if (++winsB << 1 > matchGames) {
                                    nextState = 7;
                                } else {
                                    opponentQuote = Engine.wrapText(
                                            quotes[Engine.randomInRange(0, stageData[0])],
                                            Engine.screenWidth - 29 - 20);
                                    playerQuote = Engine.wrapText(
                                            quotes[stageData[0] + Engine.randomInRange(0, stageData[1])],
                                            Engine.screenWidth - 29 - 20);
                                    if (Engine.matchType == 0) {
                                        Engine.setHeld(false);
                                    }
                                }
                                setScreenState(nextState);
                            }
                            break;
                        }

                        case 6:
                            updateHud(timeStep);
                            playerOne.update(timeStep);
                            playerTwo.update(timeStep);
                            if (fire || stateTimer > 2000) {
                                messageLines = null;
                                setScreenState(2);
                            }
                            break;

                        case 7: {
                            // Confirm is fire or key bit 0x400000; up and down scroll only while
                            // not all rows fit.
                            boolean confirm = fire || (Engine.keysPressed & 0x400000) != 0;
                            if (isScrolling) {
                                if ((Engine.keysPressed & 0x100) != 0 && scrollOffset > 0) {
                                    scrollOffset--;
                                }
                                if ((Engine.keysPressed & 0x80) != 0 && scrollOffset + visibleRows < matchGames) {
                                    scrollOffset++;
                                }
                            }

                            if (confirm) {
                                if (winsA > matchGames >> 1) {
                                    setScreenState(8);
                                } else {
                                    setScreenState(9);
                                }
                                isScrolling = false;
                                visibleRows = 0;
                                scrollOffset = 0;
                                resultsHeader = null;
                                // Releases the header strings that paint drew on the results
                                // screen.
                                Engine.releaseData(570360210);
                                Engine.releaseData(570360227);
                                Engine.releaseData(570360233);
                                Engine.releaseData(570360248);
                                if (matchGames > 1) {
                                    columns = 3;
                                } else {
                                    columns = 2;
                                }
                            }
                            break;
                        }

                        default:
                            break;
                    }
                    break;
                }
                // Reached only from screens 8 and 9: matchType 4 exits, others open the
                // end-of-match dialog.
                int nextMode = 2;
                if (Engine.matchType == 4) {
                    nextMode = 5;
                }
                setMode((byte) nextMode);
                break;

            case 2:
            case 7:
                // The first-win dialog comes first and clears firstWin, so a later tick handles
                // the answer.
                if (firstWin == 1) {
                    setMode((byte) 7);
                    break;
                }
                // An answer of 4194304 continues play; any other value exits with command 43.
                if (answer == 4194304) {
                    mode = 1;
                    resetRun();
                    resetRating();

                    switch (Engine.matchType) {
                        case 0:
                        case 3:
                            if (screenState == 8) {
                                // worldIndex past the last world means progression is finished and
                                // the game exits; a new world starts with its title card (mode 0).
                                if (worldIndex < levelScripts.length) {
                                    command = 102;
                                    setScreenState(1);
                                    modeTimer = 0;
                                    if (stageIndex == 0) {
                                        mode = 0;
                                    }
                                    break;
                                }
                                Engine.setMenuState(2);
                                command = 43;
                                Engine.exit();
                                break;
                            }
                            if (screenState == 9) {
                                setWins((byte) 0, (byte) 0);
                                resetScores();
                            }
                            break;

                        case 1:
                            setWins((byte) 0, (byte) 0);
                            resetScores();
                            break;

                        default:
                            break;
                    }
                } else {
                    Engine.setMenuState(2);
                    command = 43;
                    Engine.exit();
                }

                // Every path ends by restarting the intro through screenState 1 with fresh timers.
                setScreenState(1);
                subState = 0;
                elapsedTime = 0;
                stateTimer = 0;
                modeTimer = 0;
                break;

            case 5:
                command = 43;
                Engine.exit();
                Engine.setMenuState(2);
                break;

            default:
                break;
        }

        return command;
    }

    /**
     * Draws according to mode and screenState, reading state prepared by tick and the setters; for
     * the results table it also sets visibleRows and isScrolling, which tick relies on.
     */
    static void paint(Graphics g) {
        switch (mode) {
            case 0:
                Engine.fillBackground(g, 30635);
                Engine.drawText(g, worldName, Engine.screenWidth >> 1, Engine.screenHeight >> 1, 17);
                return;
            case 1:
                switch (screenState) {
                    case 0: {
                        int offsetX = 0;
                        int value = subTimer;
                        int rowHeight = Engine.lineHeight();
                        // Slide offset: step 0 goes from a full screen width to 0 over 500 ms and
                        // step 4 from 0 back out; portraits shift by a quarter of it.
                        switch (subMode) {
                            case 0:
                                value = 500 - subTimer;
                                // falls through
                            case 4:
                                if (value < 0) {
                                    value = 0;
                                }
                                if (value > 500) {
                                    value = 500;
                                }
                                offsetX = Engine.screenWidth * value / 500;
                                break;
                            default:
                                break;
                        }
                        g.setColor(30635);
                        g.fillRect(0, 0, Engine.screenWidth, Engine.screenHeight);

                        int portraitWidth = opponentPortrait.bounds[2] - opponentPortrait.bounds[0];
                        quoteLines = null;
                        int boxX = 0;
                        int boxY = 0;
                        switch (subMode) {
                            case 1: {
                                Engine.drawText(g, labels[3], portraitWidth + 5, 5, 20);
                                String place;
                                // A long place label is split after its comma, dropping the next
                                // character, with the second half indented; the third label then
                                // moves down a row.
                                if ((place = labels[4]).length() > 16) {
                                    int split = place.indexOf(",");
                                    split++;
                                    Engine.drawText(g, place.substring(0, split), portraitWidth + 5, rowHeight + 5, 20);
                                    split++;
                                    Engine.drawText(g, place.substring(split), portraitWidth + 25, 5 + (rowHeight << 1), 20);
                                    Engine.drawText(g, labels[5], portraitWidth + 5, 5 + rowHeight * 3, 20);
                                } else {
                                    Engine.drawText(g, labels[4], portraitWidth + 5, rowHeight + 5, 20);
                                    Engine.drawText(g, labels[5], portraitWidth + 5, 5 + (rowHeight << 1), 20);
                                }

                                Engine.drawText(g, Engine.getString(570360270), Engine.screenWidth >> 1,
                                        (Engine.screenHeight >> 1) - 15, 17);
                                Engine.drawText(g, labels[0], Engine.screenWidth - 29 - 5,
                                        Engine.screenHeight - 5 - rowHeight * 3, 24);
                                Engine.drawText(g, labels[1], Engine.screenWidth - 29 - 5,
                                        Engine.screenHeight - 5 - (rowHeight << 1), 24);
                                break;
                            }
                            case 2:
                                // Opponent quote in a box at the top, player quote at the bottom
                                // raised by its own height; each has a backing box offset by
                                // margin.
                                boxX = margin << 1;
                                boxY = 0;
                                quoteLines = opponentQuote;
                                break;
                            case 3:
                                boxX = -margin;
                                boxY = Engine.screenHeight;
                                quoteLines = playerQuote;
                                break;
                            default:
                                break;
                        }

                        if (quoteLines != null) {
                            // The length of quoteLines[1] serves as the line count, matching what
                            // drawLines is given below.
                            int textHeight = quoteLines[1].length * Engine.lineHeight();
                            if (boxY > 0) {
                                boxY -= textHeight + (margin << 2);
                            }

                            g.setColor(5131853);
                            g.fillRect(boxX + margin, boxY + margin, Engine.screenWidth - margin,
                                    textHeight + (margin << 1));
                            g.setColor(16777215);
                            g.fillRect(boxX, boxY, Engine.screenWidth - margin, textHeight + (margin << 1));

                            int textX;
                            if (boxY > 0) {
                                textX = (Engine.screenWidth - 29 - (margin << 1)) >> 1;
                            } else {
                                textX = (portraitWidth + (Engine.screenWidth + (margin << 1))) >> 1;
                            }
                            Engine.drawLines(quoteLines, g, 0, quoteLines[1].length, textX, boxY + margin, 17);
                        }
                        quoteLines = null;
                        int shift = offsetX >> 2;
                        opponentPortrait.setPosition(-shift, 0);
                        opponentPortrait.draw(g);
                        playerPortrait.setPosition(Engine.screenWidth - 29 + shift,
                                Engine.screenHeight - 32 - Engine.font.height());
                        playerPortrait.draw(g);
                        return;
                    }

                    case 3:
                    case 5:
                        drawScene(g);
                        // subState 0 adds the point message when points are counted, 0 and 2 draw
                        // the score panel, and 3 and 4 show a serve prompt instead.
                        switch (subState) {
                            case 0:
                                if (Engine.matchType < 3) {
                                    g.setColor(30635);
                                    g.fillRect(0, messageY + 5, Engine.screenWidth, Engine.lineHeight());
                                    Engine.drawText(g, message, Engine.screenWidth >> 1, messageY + 5, 17);
                                }
                                break;
                            case 2:
                                break;
                            case 3: {
                                int offsetY = Engine.screenHeight - (Engine.screenHeight >> 3);
                                g.setColor(30635);
                                g.fillRect(0, offsetY, Engine.screenWidth, Engine.lineHeight());
                                Engine.drawText(g, Engine.getString(570360260), Engine.screenWidth >> 1, offsetY, 17);
                                return;
                            }
                            case 4: {
                                int offsetY = Engine.screenHeight - (Engine.screenHeight >> 3);
                                g.setColor(30635);
                                g.fillRect(0, offsetY, Engine.screenWidth, Engine.lineHeight());
                                Engine.drawText(g, Engine.getString(570360221), Engine.screenWidth >> 1, offsetY, 17);
                                return;
                            }
                            default:
                                return;
                        }
                        scorePanel.draw(g);
                        // Player digits end left of the panel centre, opponent digits start right
                        // of it.
                        drawDigits((byte) 1, scorePanel.offsetX - 16, scorePanel.offsetY - 8, g);
                        drawDigits((byte) 0, scorePanel.offsetX + 6, scorePanel.offsetY - 8, g);
                        return;

                    case 4:
                        Engine.fillBackground(g, 30635);
                        Engine.drawText(g, labels[3], Engine.screenWidth >> 1, 5, 17);
                        Engine.drawLines(messageLines, g, 0, messageLines[1].length, Engine.screenWidth >> 1,
                                5 + Engine.lineHeight(), 17);
                        return;

                    case 6:
                        Engine.fillBackground(g, 30635);
                        Engine.drawLines(messageLines, g, 0, messageLines[1].length, Engine.screenWidth >> 1,
                                Engine.screenHeight >> 1, 3);
                        return;

                    case 7: {
                        // The header area is 2.5 header heights tall.
                        int headerHeight = (resultsHeader.height() << 1) + (resultsHeader.height() >> 1);
                        g.setColor(30635);
                        g.fillRect(0, 0, Engine.screenWidth, headerHeight);
                        resultsHeader.drawAnchored(g, Engine.screenWidth >> 1, resultsHeader.height(), 3);
                        Engine.drawText(g, Engine.getString(570360210), Engine.screenWidth >> 1,
                                resultsHeader.height() - (Engine.lineHeight() >> 1), 17);
                        int columnWidth = Engine.screenWidth / columns;
                        int rowHeight = Engine.lineHeight();
                        int rowColor = 2798551;
                        int barHeight;
                        int gapHeight = (barHeight = rowHeight >> 1) >> 1;
                        int arrowLeft = (Engine.screenWidth >> 1) - 3;
                        int arrowRight = (Engine.screenWidth >> 1) + 7;
                        if (matchGames > 1) {
                            Engine.drawText(g, Engine.getString(570360227), columnWidth >> 1,
                                    headerHeight - Engine.lineHeight(), 17);
                            Engine.drawText(g, Engine.getString(570360233), Engine.screenWidth >> 1,
                                    headerHeight - Engine.lineHeight(), 17);
                            Engine.drawText(g, Engine.getString(570360248), Engine.screenWidth - (columnWidth >> 1),
                                    headerHeight - Engine.lineHeight(), 17);
                        } else {
                            Engine.drawText(g, Engine.getString(570360233), columnWidth >> 1,
                                    headerHeight - Engine.lineHeight(), 17);
                            Engine.drawText(g, Engine.getString(570360248), Engine.screenWidth - (columnWidth >> 1),
                                    headerHeight - Engine.lineHeight(), 17);
                        }
                        if (isScrolling && scrollOffset > 0) {
                            g.setColor(16758840);
                            Engine.fillTriangle(g, ((arrowLeft + arrowRight) >> 1) - 3, ((arrowLeft + arrowRight) >> 1) - 3,
                                    headerHeight - 7 - Engine.lineHeight() - barHeight,
                                    ((arrowLeft + arrowRight) >> 1) - 7, (arrowLeft + arrowRight) >> 1,
                                    headerHeight - Engine.lineHeight() - barHeight);
                        }
                        g.setColor(16758840);
                        g.fillRect(0, headerHeight, Engine.screenWidth, barHeight);
                        int rowY = headerHeight + barHeight;
                        g.setColor(30635);
                        g.fillRect(0, rowY, Engine.screenWidth, gapHeight);
                        rowY += gapHeight;
                        // Rows that fit between the header bars and the bottom; when every game
                        // fits, visibleRows is clamped to matchGames, otherwise scrolling is
                        // turned on for tick.
                        if ((visibleRows = (Engine.screenHeight - (rowY + barHeight + gapHeight + 7)) / rowHeight)
                                >= matchGames) {
                            visibleRows = matchGames;
                        } else {
                            isScrolling = true;
                        }

                        for (int recordIdx = scrollOffset; recordIdx < scrollOffset + visibleRows; recordIdx++) {
                            int cellX = 0;
                            // A game has scores only once it has been played, i.e. its index is
                            // below winsA + winsB.
                            boolean recorded = winsA + winsB > recordIdx;
                            for (int colIdx = 0; colIdx < columns; colIdx++) {
                                g.setColor(rowColor);
                                g.fillRect(cellX, rowY, columnWidth + columns, rowHeight);
                                switch (colIdx) {
                                    case 0:
                                        if (matchGames > 1) {
                                            Engine.drawText(g, String.valueOf(recordIdx + 1),
                                                    cellX + (columnWidth >> 1), rowY, 17);
                                            break;
                                        }
                                        Engine.drawText(g, recorded ? String.valueOf(scoreA[recordIdx]) : "-",
                                                cellX + (columnWidth >> 1), rowY, 17);
                                        break;
                                    case 1:
                                        if (matchGames > 1) {
                                            Engine.drawText(g, recorded ? String.valueOf(scoreA[recordIdx]) : "-",
                                                    cellX + (columnWidth >> 1), rowY, 17);
                                            break;
                                        }
                                        Engine.drawText(g, recorded ? String.valueOf(scoreB[recordIdx]) : "-",
                                                cellX + (columnWidth >> 1), rowY, 17);
                                        break;
                                    case 2:
                                        Engine.drawText(g, recorded ? String.valueOf(scoreB[recordIdx]) : "-",
                                                cellX + (columnWidth >> 1), rowY, 17);
                                        break;
                                    default:
                                        break;
                                }
                                // Cell color alternates every cell, so with three columns
                                // consecutive rows start on different colors.
                                rowColor = rowColor == 2798551 ? 631240 : 2798551;
                                cellX += columnWidth;
                            }
                            rowY += rowHeight;
                            g.setColor(30635);
                            g.fillRect(0, rowY, Engine.screenWidth, gapHeight);
                            rowY += gapHeight;
                        }

                        g.setColor(16758840);
                        g.fillRect(0, rowY, Engine.screenWidth, barHeight);
                        rowY += barHeight;
                        g.setColor(30635);
                        g.fillRect(0, rowY, Engine.screenWidth, Engine.screenHeight - rowY);
                        int arrowY = rowY + barHeight;
                        if (isScrolling && scrollOffset + visibleRows < matchGames) {
                            g.setColor(16758840);
                            Engine.fillTriangle(g, ((arrowLeft + arrowRight) >> 1) - 7, (arrowLeft + arrowRight) >> 1,
                                    arrowY, ((arrowLeft + arrowRight) >> 1) - 3, ((arrowLeft + arrowRight) >> 1) - 3,
                                    arrowY + 7);
                        }
                        return;
                    }

                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * Converts an overall stage number, taken modulo tournamentStages, into foundWorld and
     * foundStage by subtracting each world's stage count from world 1 on; e.g. worlds of 4 and 3
     * stages turn number 5 into world 2, stage 1. With skipSpecial a world flagged 1 is not
     * counted: numbers beyond it carry on unchanged into the next world, and numbers inside it go
     * to the next world's first stage.
     */
    static final void locateStage(int stageNumber, boolean skipSpecial) {
        foundWorld = 0;
        byte stageCount = 0;
        foundStage = (byte) (stageNumber % tournamentStages);
        while (foundStage >= stageCount && foundWorld < levelScripts.length - 1) {
            foundStage -= stageCount;
            stageCount = (byte) (levelScripts[++foundWorld].length - 1);
            if (skipSpecial && levelScripts[foundWorld][0][2] == 1) {
                if (foundStage >= stageCount) {
                    stageCount = 0;
                    continue;
                }
                foundStage = 0;
                foundWorld++;
            }
        }
    }

    /**
     * Reads the world and stage tables: a world count, then per world a stage count and three
     * header bytes, then per stage four unsigned group sizes, a signed byte later used as a sound
     * id (-1 for none) and the rest unsigned. Each stage array has 13 fixed slots plus the sum of
     * the group sizes; tournamentStages adds up the stages of worlds 1 and up.
     */
    static void loadLevelScripts() {
        try {
            DataInputStream database = new DataInputStream(new ByteArrayInputStream(Engine.readBytes(587399627)));

            byte worldCount = database.readByte();
            levelScripts = new int[worldCount][][];
            for (int world = 0; world < worldCount; world++) {
                byte stageCount = database.readByte();
                if (world > 0) {
                    tournamentStages += stageCount;
                }
                int[][] script = new int[stageCount + 1][];
                levelScripts[world] = script;
                int[] param = new int[3];
                script[0] = param;
                param[0] = database.readUnsignedByte();
                param[1] = database.readByte();
                param[2] = database.readByte();

                for (int stage = 0; stage < stageCount; stage++) {
                    int firstGroup = database.readUnsignedByte();
                    int secondGroup = database.readUnsignedByte();
                    int thirdGroup = database.readUnsignedByte();
                    int fourthGroup = database.readUnsignedByte();
                    int total = firstGroup + 13 + secondGroup + thirdGroup + fourthGroup;
                    int[] data = new int[total];
                    script[stage + 1] = data;
                    data[0] = firstGroup;
                    data[1] = secondGroup;
                    data[2] = thirdGroup;
                    data[3] = fourthGroup;
                    data[4] = database.readByte();

                    for (int datum = 5; datum < total; datum++) {
                        data[datum] = database.readUnsignedByte();
                    }
                }
            }

            database.close();
            Engine.releaseData(587399627);
        } catch (IOException e) {
        }
        System.gc();
    }

    /**
     * Sends one event to both players' controllers and lets Engine play the matching sound.
     */
    public static void triggerAll(int step) {
        playerOne.handleEvent(step);
        playerTwo.handleEvent(step);
        Engine.playEventSound(step);
    }

    static void resetScores() {
        playerScore = 0;
        opponentScore = 0;
    }

    /**
     * Chooses who serves next: 3 for playerOne, 4 for playerTwo, 7 when the game is over. Before
     * either side reaches maxScore the serve changes every two points, after that every point, and
     * parityTarget says which parity belongs to playerOne. E.g. 3-2 gives (5 / 2) & 1 = 0, even,
     * so playerOne; 11-10 gives 21, odd, so playerTwo; 12-10 ends the game.
     */
    private static int nextTurnState() {
        if (Engine.matchType >= 3) {
            return 3;
        }
        boolean even;
        if (playerScore < maxScore && opponentScore < maxScore) {
            even = ((playerScore + opponentScore) / 2 & 1) == 0;
        } else {
            if (playerScore > opponentScore + 1 || playerScore >= 50 || opponentScore > playerScore + 1
                    || opponentScore >= 50) {
                return 7;
            }
            even = (playerScore + opponentScore & 1) == 0;
        }

        if (parityTarget == even) {
            return 3;
        }
        return 4;
    }

    /**
     * Enters a rally phase and resets elapsedTime. The requested value can change: 0 arriving from
     * 1 becomes 2, so the pre-rally shows the panel without the point message.
     */
    static void setSubState(int value) {
        elapsedTime = 0;
        switch (value) {
            case 0:
                if (Engine.matchType < 3) {
                    digitValues[3] = -1;
                    digitValues[2] = -1;
                    digitValues[1] = -1;
                    digitValues[0] = -1;
                    // Scores split into tens and ones; a single-digit score leaves the tens slot
                    // at -1.
                    if (playerScore < 10) {
                        digitValues[1] = playerScore;
                    } else {
                        digitValues[1] = playerScore % 10;
                        digitValues[0] = playerScore / 10;
                    }

                    if (opponentScore < 10) {
                        digitValues[3] = opponentScore;
                    } else {
                        digitValues[3] = opponentScore % 10;
                        digitValues[2] = opponentScore / 10;
                    }

                    // Equal digits reuse an earlier Engine; any other digit loads its image from
                    // the consecutive digit ids.
                    for (int index = 0; index < 4; index++) {
                        if (digitValues[index] != -1) {
                            for (int check = 0; check < index; check++) {
                                if (digitValues[check] == digitValues[index]) {
                                    digitSprites[index] = digitSprites[check];
                                    break;
                                }
                            }

                            if (digitSprites[index] == null) {
                                digitSprites[index] = new Engine(Engine.loadImage(570556672 + digitValues[index]));
                                messageY = scorePanel.offsetY + (digitSprites[index].height() >> 1);
                            }
                        }
                    }

                    scorePanel.play(0, false);
                    scorePanel.state = 16;
                }

                if (subState == 1) {
                    value = 2;
                    break;
                }
                Engine.formatArgs[0] = labels[0];
                // Names the point winner: the opponent when the ball was heading to the near
                // player on kinds up to 6, or away on kinds 7 and 8, the same test subState 6
                // scores with.
                if (direction == 1 && shotKind < 7 || direction == 0 && shotKind > 6) {
                    Engine.formatArgs[0] = labels[3];
                }
                message = Engine.formatText(Engine.getString(570360212), Engine.formatArgs);
                break;

            case 3:
            case 4:
                resetRun();
                resetRating();
                playerOne.resetForTurn();
                playerTwo.resetForTurn();

                // playerOne serves from lane 3 with direction 1, which startRun flips so the ball
                // goes away from it; playerTwo serves from lane 1 toward the near side.
                if (value == 3) {
                    direction = 1;
                    ballLane = 3;
                    playerOne.lane = 3;
                    playerOne.drift = -1;
                    break;
                }
                direction = 0;
                ballLane = 1;
                playerTwo.lane = 1;
                playerTwo.drift = 1;
                break;

            case 6:
                // A ball reaching the near side on kinds up to 6, or leaving it on kinds 7 and 8,
                // is a point for the opponent and costs playerOne 50 gauge; otherwise playerOne
                // scores and, unless the last shot was kind 0, gains 20.
                if (direction == 1 && shotKind < 7 || direction == 0 && shotKind > 6) {
                    if (Engine.matchType < 3) {
                        opponentScore++;
                    }
                    playerOne.adjustGauge(-50);
                    triggerAll(7);
                } else {
                    if (Engine.matchType < 3) {
                        playerScore++;
                    }
                    if (shotKind != 0) {
                        playerOne.adjustGauge(20);
                    }
                    triggerAll(6);
                }
                // Any smash glow ends and rally speed returns to normal with the point.
                smashing = false;
                gaugeColor = 43776;
                timeScale = 1024;
                break;

            case 7:
                resetRun();
                // A match-winning game when playerOne leads and one more win passes half of
                // matchGames: event 9 if this was the world's last stage, else 8.
                if (playerScore > opponentScore && winsA + 1 << 1 > matchGames) {
                    if (levelScripts[worldIndex].length - 1 <= stageIndex + 1) {
                        triggerAll(9);
                    } else {
                        triggerAll(8);
                    }
                    if (Engine.matchType < 3) {
                        Engine.playSound(184549827, false);
                    }
                    break;
                }
                if (playerScore < opponentScore) {
                    Engine.playSound(184549811, false);
                }
                break;

            default:
                break;
        }

        subState = value;
    }

    /**
     * side 1 draws the player's digits ending at x, side 0 the opponent's starting at x; a single
     * digit is drawn at x alone. Spacing is half the tens width plus half the ones width.
     */
    static void drawDigits(byte side, int x, int y, Graphics graphics) {
        int first = side == 1 ? 0 : 2;
        if (digitSprites[first] != null) {
            int spacing = (digitSprites[first].width() >> 1) + (digitSprites[first + 1].width() >> 1);
            if (side == 1) {
                digitSprites[first].drawAt(graphics, x - spacing, y);
                digitSprites[first + 1].drawAt(graphics, x, y);
                return;
            }
            digitSprites[first].drawAt(graphics, x, y);
            digitSprites[first + 1].drawAt(graphics, x + spacing, y);
            return;
        }
        if (digitSprites[first + 1] != null) {
            digitSprites[first + 1].drawAt(graphics, x, y);
        }
    }

    /**
     * Also sets round to the number of games played.
     */
    static void setWins(byte a, byte b) {
        winsA = a;
        winsB = b;
        round = (byte) (winsA + winsB);
    }

    /**
     * Enters a match screen and prepares it. Requests for 1 and 2 reset the game and become the
     * intro (screen 0), with names shown only for 1, then share screen 6's reset and round
     * message; 3 starts the pre-rally with the stage sound, 4 writes the rules and standing, 5
     * starts with the score panel and 7 sets up the results table.
     */
    static void setScreenState(int next) {
        stateTimer = 0;
        screenState = next;

        switch (next) {
            case 0:
                resetSubMode();
                return;

            case 1:
            case 2:
                resetSubMode();
                resetScores();
                ballLane = 2;
                lastBallLane = 2;
                playerTwo.lane = 2;
                playerOne.lane = 2;
                subMode = 0;
                showNames = true;
                // Tested before screenState is overwritten with 0.
                if (screenState == 2) {
                    showNames = false;
                }
                screenState = 0;
                // falls through
            case 6:
                shownGauge = 0;
                playerOne.reset();
                playerTwo.reset();
                messageLines = null;
                Engine.formatArgs[0] = labels[0];
                // Names the opponent when the last game was lost.
                if (subState == 9) {
                    Engine.formatArgs[0] = labels[3];
                }
                Engine.formatArgs[1] = Integer.toString(round);
                messageLines = Engine.wrapText(Engine.formatText(Engine.getString(570360265), Engine.formatArgs),
                        Engine.screenWidth - 4);
                // Switches Engine to page 2 unless its current page is 101.
                if (Engine.currentPage != 101) {
                    Engine.switchPage(2);
                    return;
                }
                break;

            case 3:
                setSubState(1);
                if (stageData[4] > -1) {
                    Engine.playSound(stageData[4], false);
                    return;
                }
                break;

            case 4: {
                messageLines = null;
                String value;
                if (matchGames == 1) {
                    Engine.formatArgs[0] = Integer.toString(maxScore);
                    value = "\n" + Engine.formatText(Engine.getString(570360253), Engine.formatArgs);
                } else {
                    Engine.formatArgs[0] = Integer.toString(matchGames);
                    value = "\n" + Engine.formatText(Engine.getString(570360214), Engine.formatArgs);

                    Engine.formatArgs[0] = Integer.toString(maxScore);
                    value += "\n" + Engine.formatText(Engine.getString(570360253), Engine.formatArgs);

                    Engine.formatArgs[0] = Integer.toString(round + 1);
                    value += "\n" + Engine.formatText(Engine.getString(570360236), Engine.formatArgs);

                    Engine.formatArgs[0] = Integer.toString(winsA);
                    Engine.formatArgs[1] = Integer.toString(winsB);
                    value += "\n" + Engine.formatText(Engine.getString(570360200), Engine.formatArgs);
                }

                // On the last stage of a world in progression play the text also names the world.
                if (Engine.matchType == 0 && levelScripts[worldIndex].length - 1 == stageIndex + 1) {
                    Engine.formatArgs[0] = worldName + "\n";
                    value += "\n\n" + Engine.formatText(Engine.getString(570360254), Engine.formatArgs);
                }

                Engine.formatArgs[1] = null;
                Engine.formatArgs[0] = null;
                messageLines = Engine.wrapText(value, Engine.screenWidth - 4);
                return;
            }

            case 5:
                setSubState(0);
                return;

            case 7:
                isScrolling = false;
                visibleRows = 0;
                scrollOffset = 0;
                resultsHeader = Engine.resultsHeader;
                if (matchGames > 1) {
                    columns = 3;
                } else {
                    columns = 2;
                }
                Engine.switchPage(3);
                break;

            default:
                break;
        }
    }

    public static void resetRating() {
        hitKey = 0;
        guideTimer = 0;
        guideShown = 0;
        longHold = false;
        // 46 above the near edge, the depth drawCourt uses for the net.
        ratingY = nearEdgeY - 46;
        ratingTimeLeft = 0;
        ratingSprite = null;
    }

    /**
     * Spin from the held hit key: 0x100 gives 0, 0x80 gives 2, 0x10 or no key gives neutral 1.
     */
    static int hitSpin() {
        switch (hitKey) {
            case 16:
                return 1;
            case 128:
                return 2;
            case 256:
                return 0;
            default:
                return 1;
        }
    }

    /**
     * Counts the guide hold against half the run, e.g. 1500 for runLength 3000, and ends the
     * rating display when its time runs out.
     */
    private static void updateRating(int timeStep) {
        if (guideShown != 0) {
            longHold = (guideTimer += timeStep) >= 50 * runLength / 100;
        }

        if (ratingTimeLeft > 0 && (ratingTimeLeft -= timeStep) <= 0) {
            ratingSprite = null;
            guideTimer = 0;
            longHold = false;
        }
    }

    /**
     * Draws gauge percentages from..to: up to 65% as a flat bar, then a ramp of 2-pixel columns,
     * each one pixel taller, starting at 65% of the width. With a 60-pixel gauge and to = 100 the
     * ramp is 35 * 60 / 100 = 21 pixels, 11 columns; below 65 the ramp width is negative and
     * nothing is added.
     */
    private static void drawGaugeBar(int from, int to, int color, Graphics g) {
        if (to == 0) {
            return;
        }

        int barStart = gaugeX + from * gaugeSprite.width() / 100;
        int barEnd = to < 65 ? gaugeX + to * gaugeSprite.width() / 100 : gaugeX + 65 * gaugeSprite.width() / 100;
        int barHeight = gaugeBarHeight;

        g.setColor(color);
        if (from < 65) {
            g.fillRect(barStart, 5, barEnd - barStart, barHeight);
        }

        // Past 65% the bar grows taller in 2-pixel steps
        int rampWidth = (to - 65) * gaugeSprite.width() / to;
        for (int step = 0; step < rampWidth; step += 2) {
            g.fillRect(barEnd, 5, 2, barHeight);
            barHeight++;
            barEnd += 2;
        }
    }

    /**
     * id 1 draws the net, id 2 fills the ground outside the slanted side edges, and id 0 draws the
     * court surface, side lines, centre line and baselines. The court is 146 wide at the near edge
     * and 84 at the far edge, 68 deep, centred on cameraX.
     */
    private static void drawCourt(Graphics g, int id) {
        int offsetX = project(0, 46) - project(0, 46) + cameraX;
        int offsetY = nearEdgeY - 46;

        if (id == 1) {
            netSprite.drawPart(g, offsetX, offsetY, 36, 0);
            netSprite.drawPart(g, offsetX, offsetY, 40, 2);
            return;
        }

        int nearLeft;
        // Near edge spans nearLeft..nearLeft + 145 with nearLeft = cameraX - 73; the far edge
        // starts at farLeft = cameraX - 42 and spans 84 pixels.
        int nearRight = (nearLeft = project(-512, 0) - project(0, 0) + cameraX) + 146 - 1;
        int farLeft;
        int farRight = (farLeft = project(-512, 68) - project(0, 68) + cameraX) + 84 - 1;
        int y = nearEdgeY - 68;
        if (id == 2) {
            g.setColor(14920013);
        } else {
            g.setColor(225280);
            g.fillRect(farLeft, y, 84, 68);
        }

        if (farLeft > nearLeft) {
            int py = 0;
            int edgeY;
            // Walks left from the far corner; edgeY is how far down the slanted edge this column
            // lies, e.g. 68 * 10 / 31 = 21 ten pixels in. It stops a few pixels off-screen or past
            // the near corner.
            for (int px = farLeft; px > -3 && (edgeY = 68 * (farLeft - px) / (farLeft - nearLeft)) <= 68; px--) {
                if (id == 0) {
                    if (px > -1) {
                        g.setColor(225280);
                        g.fillRect(px, y + edgeY, 1, 68 - edgeY);
                    }
                    // Side line pieces are drawn only where edgeY steps, each covering that step
                    // vertically.
                    if (py != edgeY) {
                        g.setColor(16777215);
                        g.fillRect(px + 1, y + py, 2, edgeY - py);
                        py = edgeY;
                    }
                } else if (py != edgeY) {
                    g.fillRect(0, y + py, px + 1, edgeY - py);
                    py = edgeY;
                }
            }
            if (id == 2 && farLeft > 0) {
                g.fillRect(0, y + 68, farLeft, 3);
            }
        }

        if (farRight < nearRight) {
            int py = 0;
            int edgeY;
            for (int px = farRight; px < Engine.screenWidth + 2 && (edgeY = 68 * (px - farRight) / (nearRight - farRight)) <= 68; px++) {
                if (id == 0) {
                    if (px < Engine.screenWidth) {
                        g.setColor(225280);
                        g.fillRect(px, y + edgeY, 1, 68 - edgeY);
                    }
                    if (py != edgeY) {
                        g.setColor(16777215);
                        g.fillRect(px - 2, y + py, 2, edgeY - py);
                        py = edgeY;
                    }
                } else if (py != edgeY) {
                    g.fillRect(px - 1, y + py, Engine.screenWidth - px + 1, edgeY - py);
                    py = edgeY;
                }
            }
            if (id == 2 && nearLeft + 146 < Engine.screenWidth) {
                g.fillRect(nearLeft + 146, y + 68, Engine.screenWidth - (nearLeft + 146), 3);
            }
        }

        if (id == 0) {
            // Center line from the far edge to the near edge
            int xs = farLeft + 42;
            int xe = nearLeft + 73;
            // With the widths above both ends come to cameraX and the line is vertical; the
            // stepped branch handles ends that differ.
            if (xs == xe) {
                g.fillRect(xs - 1, y, 2, 68);
            } else {
                int adv = 1;
                if (xs > xe) {
                    adv = -1;
                }
                int py = 0;
                for (int px = xs; px != xe + adv; px += adv) {
                    int edgeY = 68 * (xs - px) / (xs - xe);
                    if (py != edgeY) {
                        g.fillRect(px - adv - 1, y + py, 2, edgeY - py);
                        py = edgeY;
                    } else if (px == xe) {
                        g.fillRect(px - adv - 1, y + py, 2, edgeY - py);
                    }
                }
            }
            // Far baseline along the top, near baseline inset 2 pixels, then a 3-pixel band below
            // the near edge.
            g.fillRect(farLeft, y, 84, 2);
            g.fillRect(nearLeft + 2, y + 68 - 2, 142, 2);
            g.setColor(79872);
            g.fillRect(nearLeft, y + 68, 146, 3);
        }
    }

    /**
     * Must run before load(0), which binds both portraits.
     */
    static void createLayers() {
        playerPortrait = new Layer();
        opponentPortrait = new Layer();
    }

    private static void resetSubMode() {
        subMode = 0;
        subTimer = 0;
    }

    private static void setSubMode(byte value) {
        subTimer = 0;
        subMode = value;
    }
}
