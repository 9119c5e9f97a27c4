import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Player2 {
    byte comboCount;
    public static final byte[] SPEED_TABLE = {50, 60, 70, 80, 100, 115, 115, 115, 115};
    public byte[] thresholds = SPEED_TABLE;
    public int lane;
    private int previousLane = -1;
    public int drift = 0;
    public int cooldown;
    public int cooldownMax = 200;
    private int leftLimit = -1;
    private int rightLimit = 1;
    private int progress;
    private int progressDelta;
    private static byte[][] LANE_TABLE = {null, {6, 6, 6, 4, 4, 4}, {6, 4, 4, 3, 2, 3}, {4, 3, 2, 2, 1, 2}, {4, 2, 2, 2, 1, 2}};
    private byte[][] laneTable = null;
    Layer track;
    public int maxLane = 4;
    private int offset = 0;
    public byte boost = 0;
    private Object[] resources = null;
    private static byte[] sampleData = null;
    private static byte[] sampleRates = null;
    private static Engine speedometer;
    private static boolean initialized = false;
    private static int[] trackIds;
    static int gameState;
    static int direction;
    static int phase;
    private static int lastPhase;
    private static int[][] LEVEL_SIZES = {{640, 640}, {640, 640}, {1920, 960}, {1920, 960}, {2560, 2560}, {1280, 960},
            {1920, 1920}, {1280, 960}, {1920, 1920}};
    static int baseWidth = 640;
    static int speedBase = 1600;
    static int scrollStep = 64;
    static int stepInterval = 2;
    static int roadMode = 1;
    static int distance;
    static int trackLength = 1024;
    static byte levelCount;
    private static int bgOffsetX;
    private static int bgOffsetY;
    private static int pitchOffset;
    private static int checkpointIndex;
    static boolean slowMotion = false;
    static int finishLine;
    static int levelIndex;
    private static int[][] LEVEL_DATA = {{1, 1700, 720, 950, -280}, {1, 1700, 720, 950, -280}, {1, 900, 720, 560, -280},
            {1, 720, 720, 560, -280}, {1, 360, 720, 280, -280}, {2, 180, 280, 300, 720, 540, -280},
            {4, 720, 600, 100, 720, 200, 800, 160, 840, 0, -160}, {0, 1650, 2000},
            {4, 180, 200, 100, 300, 200, 360, 160, 400, 0, -600}};
    private static int segmentIndex;
    private static int segmentLength;
    private static int segmentSpan;
    private static int segmentOffset;
    private static Engine roadSprite;
    private static Engine carSprite;
    private static Engine carSpriteAlt;
    private static Engine carSpriteAltTwo;
    private static Engine cornerSprite;
    private static Engine leftCornerSprite;
    private static Engine signSprite;
    static int cameraX;
    static int horizonY;
    static int[][][] levelScripts;
    private static byte scriptStride;
    static byte maxProgress = 0;
    static byte mode;
    static byte worldIndex;
    static byte stageIndex;
    private static String levelName;
    public static byte unlockedMask;
    private static byte crashed = 0;
    static int modeTimer = 0;
    static byte scanIndex;
    static byte scanRemainder;
    private static boolean parityTarget = true;
    static int speedScale = 1024;
    private static int boostTimer = 0;
    static int subState;
    static int elapsedTime;
    static byte playerScore;
    static byte opponentScore;
    static byte maxScore = 11;
    private static Layer hud;
    private static Engine[] digitSprites = new Engine[4];
    private static int[] digitValues = new int[4];
    private static int digitX;
    static byte rank = 0;
    private static String message;
    static int playerCount = 3;
    static byte[] scoreA = new byte[7];
    static byte[] scoreB = new byte[7];
    static byte winsA;
    static byte winsB;
    static byte round = 0;
    static int screenState;
    static int stateTimer;
    static Player2 playerOne = new Player2();
    static Player2 playerTwo = new Player2();
    private static String[] labels = new String[6];
    private static byte playerTrack;
    private static byte playerAnimId;
    private static int currentTrack = -1;
    private static boolean needsTrackReload = true;
    private static int opponentTrack;
    private static int startX;
    private static int startY;
    private static String[] trackNames = null;
    private static char[][] scoreboardA = null;
    private static char[][] scoreboardB = null;
    private static int[] currentLevelData = null;
    private static boolean needsLevelReload = true;
    private static int[] buffer = new int[30];
    private static char[][] messageLines = null;
    private static Object[] opponentResources = null;
    static int lastInput;
    static int pendingInput;
    static Engine titleSprite;
    private static Engine sprite1;
    private static Engine sprite2;
    private static Engine sprite3;
    private static Engine currentSprite;
    private static Layer road;
    static int hudY;
    static int nitroReady;
    private static int nitroTimer;
    private static boolean nitroActive;
    private static int nitroRemaining;
    private static Object[] playerResources = null;
    private static Engine infoSprite;
    private static int visibleRows;
    private static boolean isScrolling;
    private static int scrollOffset;
    private static int attempts;
    private static int columns = 2;
    private static Layer resultsLayer;
    private static Engine logoSprite;
    private static Engine gaugeSprite;
    private static int gaugeBarHeight;
    private static int gaugeX;
    private static int accel = 25;
    private static int speedValue;
    private static boolean boosting = false;
    private static int wobble;
    private static boolean wobbleDirection;
    private static int skyColor = 43776;
    private static byte flashCount = -1;
    private static int shakeTime;
    private static int shakeLimit;
    private static Engine cloudSprite;
    private static int margin;
    private static Layer tempLayer;
    private static Layer scoreLayer;
    private static boolean autoStart;
    private static byte subMode;
    private static int subTimer;
    private static char[][] pendingLines;

    static {
        margin = 5;
        pendingLines = null;
    }

    final byte slotFor(int speed) {
        byte slot = -1;
        for (int i = 0; i < 5; i++) {
            if (this.thresholds[i] == -1) {
                return slot;
            }
            if (speed >= (this.thresholds[i] & 0xff)) {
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
            if (speed >= (this.thresholds[i] & 0xff)) {
                slot--;
            }
        }
        return slot;
    }

    private void reset() {
        this.comboCount = 0;
        this.lane = 2;
        this.previousLane = -1;
        this.drift = 0;
        this.cooldown = 0;
        this.cooldownMax = 200;
        this.maxLane = 4;
        this.laneTable = LANE_TABLE;
        this.thresholds = SPEED_TABLE;
        this.progress = 0;
        this.progressDelta = 0;
        this.boost = 0;
        if (this.resources != null) {
            Engine.resetResources(this.resources);
        }
    }

    private void resetForTurn() {
        this.comboCount = 0;
        this.lane = 2;
        this.previousLane = -1;
        this.cooldown = 0;
        this.laneTable = LANE_TABLE;
        this.thresholds = SPEED_TABLE;
        if (this.resources != null) {
            Engine.resetResources(this.resources, 1);
        }
    }

    private void update(int timeStep) {
        this.cooldown -= timeStep;
        if (this.cooldown < 0) {
            this.cooldown = 0;
        }

        if (this.track.frame > -1 && timeStep > 0) {
            int prevRow = this.track.rows[0][4];
            this.track.tick(timeStep);
            if (prevRow >= this.track.rows[0][4]) {
                isUnlocked(5);
            }
        }

        Engine.updateResources(this.resources);

        this.progress += this.progressDelta;
        if (this.progress < 0) {
            this.progress = 0;
        }
        if (this.progress > 100) {
            this.progress = 100;
        }
        this.progressDelta = 0;
    }

    private void draw(Graphics g) {
        int offsetX;
        int currentX = offsetX = 256 * (this.lane - 2);
        if (this.cooldown > 0) {
            offsetX += ((this.previousLane - this.lane) * this.cooldown << 8) / this.cooldownMax;
        }

        int adjustedX = project(offsetX + (this.drift << 8 >> 1), this.offset) - project(0, this.offset) + cameraX;

        int trackY = this.offset;
        if (trackY == 0) {
            trackY -= 3;
        }
        this.track.setPosition(adjustedX, horizonY - trackY);
        this.track.draw(g);

        int indicatorX = project(currentX, this.offset) - project(0, this.offset) + cameraX;
        g.setColor(16777215);
        Engine.fillTriangle(g, indicatorX, indicatorX, Engine.screenHeight - 7 - 1, indicatorX - 3, indicatorX + 3,
                Engine.screenHeight - 1);
    }

    private boolean isUnlocked(int resourceId) {
        return Engine.hasResource(this.resources, resourceId);
    }

    public final void adjustProgress(int deltaProgress) {
        if (this.progress != 100 && Math.abs(deltaProgress) > Math.abs(this.progressDelta)) {
            this.progressDelta = deltaProgress;
        }
    }

    protected final boolean handleMove(int move) {
        boolean handled = false;
        switch (move) {
            case 1:
                if (this.cooldown <= 0 && this.lane > 1) {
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
                if (phase == 4) {
                    phase = 3;
                    this.lane = 3;
                } else if (phase == 0) {
                    phase = 1;
                    this.lane = 1;
                } else {
                    this.lane = phase;
                }
                gameState = 0;
                flashCount = 2;
                shakeTime = 0;
                shakeLimit = 800;
                break;
            default:
                break;
        }
        return handled;
    }

    protected final void resolveHit(byte power, byte shotMode, byte sizeColumn, int targetPhase) {
        if (levelIndex > 5) {
            return;
        }
        if (power == 5) {
            this.progress = 0;
            accel = 125;
            shakeLimit = 0;
            shakeTime = 0;
            flashCount = -1;
            boosting = false;
            skyColor = 43776;
            startRun(targetPhase, 0, 1, 1);
            Engine.playSound(184549777, false);
            return;
        }

        int laneGap;
        if ((laneGap = phase - this.lane) > 0) {
            int excess;
            if ((excess = laneGap - this.rightLimit) == 1) {
                power--;
                shotMode = 1;
                sizeColumn = 0;
                adjustProgress(-20);
            } else if (excess > 1) {
                power = 0;
            }
        } else if (laneGap < 0) {
            int excess;
            if ((excess = laneGap - this.leftLimit) == -1) {
                power--;
                shotMode = 1;
                sizeColumn = 0;
                adjustProgress(-20);
            } else if (excess < -1) {
                power = 0;
            }
        }

        if (power > 0) {
            if (shotMode != roadMode && roadMode != 1) {
                if (this.boost > 0) {
                    power = 1;
                    adjustProgress(-10);
                } else if (shotMode != 1) {
                    power--;
                    adjustProgress(-10);
                }
            } else if ((shotMode == roadMode || roadMode == 1) && shotMode != 1) {
                if (power < 4) {
                    power++;
                }
                adjustProgress(5);
            }
        }

        if (this == playerOne) {
            byte rating = power;
            nitroRemaining = 800;
            if (rating == 1) {
                currentSprite = titleSprite;
            } else if (rating == 2) {
                currentSprite = sprite1;
            } else if (rating == 3) {
                currentSprite = sprite2;
            } else if (rating >= 4) {
                currentSprite = null;
                road.setPosition((Engine.screenWidth >> 1) + (sprite2.width() >> 1), hudY);
                road.setFrame(1, false);
                nitroRemaining = road.rows[0][11] - road.rows[0][4];
            } else {
                currentSprite = null;
                nitroRemaining = 0;
            }
        }

        if (power == 4) {
            adjustProgress(10);
            this.comboCount++;
        } else {
            this.comboCount = 0;
        }

        if (power == 2) {
            adjustProgress(-5);
        }

        if (power > 0) {
            if (this.laneTable[power][levelIndex] == 1) {
                adjustProgress(10);
                sizeColumn = 1;
                Engine.playSound(184549841, false);
            }
            startRun(targetPhase, this.laneTable[power][levelIndex], sizeColumn, shotMode);
        }
    }

    static void loadSampleData() {
        try {
            DataInputStream database = new DataInputStream(new ByteArrayInputStream(Engine.readBytes(587399606)));
            int count = database.readByte() << 1;
            sampleData = new byte[count];
            for (int index = 0; index < count; index++) {
                sampleData[index] = database.readByte();
            }

            count = database.readByte() * 3;
            sampleRates = new byte[count];
            for (int index = 0; index < count; index++) {
                sampleRates[index] = database.readByte();
            }

            database.close();
            Engine.releaseData(587399606);
        } catch (IOException e) {
        }
    }

    private static void updateHud(int timeStep) {
        road.tick(timeStep);
        if (boosting) {
            if (wobbleDirection) {
                if ((wobble += timeStep << 1) >= 1024) {
                    wobble = 1024 - wobble % 1024;
                    wobbleDirection = !wobbleDirection;
                }
            } else if ((wobble -= timeStep << 1) <= 0) {
                wobble = -wobble % 1024;
                wobbleDirection = !wobbleDirection;
            }
            // Blend the green channel between 128 and 255 while boosting
            skyColor = (128 * (1024 - wobble) + 255 * wobble >> 10) << 8;
        }

        if (shakeTime < shakeLimit && ((shakeTime += timeStep) >= shakeLimit
                || shakeTime >= 100 && shakeTime - timeStep < 100 && flashCount > 0)) {
            flashCount--;
        }

        int targetSpeed = playerOne.progress << 10;
        if (speedValue < targetSpeed) {
            if ((speedValue += timeStep * accel) >= targetSpeed) {
                speedValue = targetSpeed;
                accel = 25;
            }
        } else if (speedValue > targetSpeed && (speedValue -= timeStep * accel) <= targetSpeed) {
            speedValue = targetSpeed;
            accel = 25;
        }

        if (playerOne.progress == 100) {
            resultsLayer.tick(timeStep);
            return;
        }
        Engine.applyRows(resultsLayer.rows, 0);
    }

    static void drawScene(Graphics g) {
        int tileHeight = speedometer.height();
        g.setColor(2372937);
        g.fillRect(0, 0, Engine.screenWidth, tileHeight >> 1);
        g.setColor(14920013);
        g.fillRect(0, tileHeight, Engine.screenWidth, horizonY - 68 - tileHeight);

        int tileWidth = speedometer.width();
        int baseX = project(0, 92);
        int tileX = baseX - project(0, 92) + cameraX;
        if (((Engine.screenWidth + tileWidth - 1) / tileWidth & 1) == 1) {
            tileX -= tileWidth >> 1;
        }
        if (tileX > 0) {
            tileX -= (tileX / tileWidth + 1) * tileWidth;
        }
        if (tileX < -tileWidth) {
            tileX += -tileX / tileWidth * tileWidth;
        }
        for (; tileX < Engine.screenWidth; tileX += tileWidth) {
            speedometer.drawAt(g, tileX, 0);
            speedometer.drawAt(g, tileX, speedometer.height() - 10);
        }

        drawCourt(g, 2);

        int progressDist = distance;
        if (direction == 1) {
            progressDist = trackLength - distance;
        }

        // Draw order depends on which side of the court the runner is
        if (progressDist > trackLength) {
            drawRunner(g, (byte) 0);
            playerTwo.draw(g);
            drawCourt(g, 0);
            drawCourt(g, 1);
        } else if (progressDist > trackLength >> 1) {
            playerTwo.draw(g);
            drawCourt(g, 0);
            drawRunner(g, (byte) 0);
            drawCourt(g, 1);
        } else {
            playerTwo.draw(g);
            drawCourt(g, 0);
            drawCourt(g, 1);
            drawRunner(g, (byte) 0);
        }

        gaugeSprite.drawAt(g, gaugeX, 5);
        int barProgress;
        if ((barProgress = speedValue >> 10) > playerOne.progress) {
            drawGaugeBar(0, playerOne.progress, skyColor, g);
            drawGaugeBar(playerOne.progress, barProgress, 16711680, g);
        } else {
            if (barProgress < playerOne.progress) {
                drawGaugeBar(barProgress, playerOne.progress, 7143168, g);
            }
            drawGaugeBar(0, barProgress, skyColor, g);
        }
        logoSprite.drawAt(g, gaugeX - 2, 2);
        resultsLayer.draw(g);

        playerOne.draw(g);

        if (nitroReady == 1 && levelIndex < 6) {
            nitroRemaining = 800;
            if (playerOne.thresholds[5] * trackLength / 100 - distance >= 50) {
                if (playerOne.thresholds[4] * trackLength / 100 - distance <= 50) {
                    currentSprite = sprite3;
                } else if (playerOne.thresholds[3] * trackLength / 100 - distance <= 50) {
                    currentSprite = sprite2;
                } else if (playerOne.thresholds[2] * trackLength / 100 - distance <= 50) {
                    currentSprite = sprite1;
                } else {
                    currentSprite = titleSprite;
                }
            } else {
                currentSprite = null;
                nitroRemaining = 0;
            }
        }

        if (currentSprite != null) {
            if (nitroRemaining > 0) {
                int centerX = Engine.screenWidth >> 1;
                if (!nitroActive) {
                    currentSprite.drawAnchored(g, centerX, hudY, 6);
                } else {
                    currentSprite.drawAnchored(g, centerX, hudY, 6);
                    currentSprite.drawAnchored(g, centerX + sprite2.width(), hudY, 6);
                }
            }
        } else if (!nitroActive) {
            road.draw(g);
        } else {
            int savedX = road.offsetX;
            road.draw(g);
            road.offsetX += sprite2.width();
            road.draw(g);
            road.offsetX = savedX;
        }

        drawRunner(g, (byte) 1);
        if (flashCount == 2) {
            g.setColor(-1);
            g.fillRect(0, 0, Engine.screenWidth, Engine.screenHeight);
            flashCount--;
        }
    }

    private static void resetRace() {
        direction = 0;
        lastPhase = 2;
        phase = 2;
        speedBase = 1600;
        baseWidth = 640;
        scrollStep = 64;
        stepInterval = 2;
        roadMode = 1;
        levelIndex = 2;
        trackLength = distance = LEVEL_SIZES[levelIndex][0] * speedBase >> 10;
        levelCount = 0;
        segmentIndex = 1;
        segmentLength = LEVEL_DATA[levelIndex][segmentIndex + 1];
        segmentSpan = 90;
        segmentOffset = (LEVEL_DATA[levelIndex][segmentIndex] << 10) / segmentLength * segmentSpan >> 10;
        segmentOffset = segmentLength > 0 ? segmentLength - segmentOffset : -(segmentLength + segmentOffset);
        pitchOffset = 0;
        bgOffsetY = 0;
        bgOffsetX = 0;
        finishLine = trackLength - (trackLength >> 3);
        slowMotion = false;
        gameState = 0;
    }

    public static void startCrashRun(int targetPhase) {
        gameState = 1;
        startRun(targetPhase, 5, 0, 1);
    }

    public static void startRun(int targetPhase, int level, int sizeColumn, int newRoadMode) {
        if (gameState > 1) {
            return;
        }
        gameState = 1;
        distance = 0;
        checkpointIndex = 0;
        lastPhase = phase;
        phase = targetPhase;

        if (level == 6 || level == 7) {
            level = Engine.randomInRange(6, 8);
        }

        trackLength = LEVEL_SIZES[level][sizeColumn] * speedBase >> 10;
        levelIndex = level;
        roadMode = newRoadMode;
        finishLine = trackLength - (trackLength >> 3);
        slowMotion = false;

        if ((gameState = levelIndex - 5 + 1) > 1) {
            if (gameState == 4) {
                finishLine -= trackLength >> 1;
                slowMotion = true;
            }
        } else {
            gameState = 1;
            levelCount++;
            if (speedBase > baseWidth && levelCount % stepInterval == 0) {
                speedBase -= scrollStep;
            }
        }

        triggerAll(direction);
        bgOffsetX = 256 * (lastPhase - 2);

        if ((direction = direction != 0 && direction != 2 ? 0 : 1) == 1) {
            bgOffsetY = computeScale(1024);
            pitchOffset = 150;
        } else {
            bgOffsetY = computeScale(0);
            pitchOffset = 90;
        }

        if (levelIndex <= 1) {
            pitchOffset += 40;
        }
        segmentIndex = 1;
        int segmentStart = LEVEL_DATA[levelIndex][segmentIndex];
        segmentLength = LEVEL_DATA[levelIndex][segmentIndex + 1];

        segmentSpan = pitchOffset;
        pitchOffset = project(pitchOffset, bgOffsetY);
        segmentOffset = (segmentStart << 10) / segmentLength * segmentSpan >> 10;
        segmentOffset = segmentLength > 0 ? segmentLength - segmentOffset : -(segmentLength + segmentOffset);
    }

    private static void advanceRun(int timeStep) {
        if (gameState == 0) {
            return;
        }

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
        int segmentStart = LEVEL_DATA[levelIndex][segmentIndex];
        int progress;

        if ((progress = (distance << 10) / trackLength) > segmentLength && segmentLength > 0
                && LEVEL_DATA[levelIndex][0] > checkpointIndex) {
            segmentIndex += 2;
            checkpointIndex++;

            segmentStart = LEVEL_DATA[levelIndex][segmentIndex];
            segmentLength = LEVEL_DATA[levelIndex][segmentIndex + 1];

            segmentSpan = 150;
            if (direction == 0 && checkpointIndex == 0 || direction == 1 && checkpointIndex > 0) {
                segmentSpan = 90;
            }

            segmentOffset = segmentLength - LEVEL_DATA[levelIndex][segmentIndex - 1];

            if (checkpointIndex == 0 || checkpointIndex == LEVEL_DATA[levelIndex][0]) {
                segmentOffset = (segmentStart << 10) / segmentLength * segmentSpan >> 10;
                segmentOffset = segmentLength > 0 ? segmentLength - segmentOffset : -(segmentLength + segmentOffset);
            }

            if (checkpointIndex > 0) {
                segmentSpan = 0;
            }
        }

        int local = segmentIndex > 1 ? progress - LEVEL_DATA[levelIndex][segmentIndex - 1] : progress;
        pitchOffset = project(segmentStart != 0
                ? -((local << 10) / segmentStart * (local - segmentOffset) >> 10) + segmentSpan
                : 0, bgOffsetY);

        switch (gameState) {
            case 1:
                if (gameState != 3 && distance >= trackLength && distance - timeStep <= trackLength) {
                    triggerAll(2 + direction);
                }
                // falls through to the overrun check
            case 3:
                if (distance >= trackLength + (trackLength >> 2)
                        && distance - timeStep < trackLength + (trackLength >> 2)) {
                    triggerAll(4);
                    gameState = 3;
                }
                break;
            case 2:
                if (distance >= trackLength >> 1 && distance - timeStep < trackLength >> 1) {
                    direction = direction == 1 ? 0 : 1;
                    slowMotion = true;
                }
                if (checkpointIndex == 0) {
                    break;
                }
                // falls through
            case 4:
                if (slowMotion && timeStep == 0) {
                    triggerAll(4);
                    gameState = 3;
                }
                break;
            default:
                break;
        }
        bgOffsetX = 256 * (lastPhase - 2) + 256 * (phase - lastPhase) * distance / trackLength;
        bgOffsetY = computeScale(((direction == 1 ? trackLength - distance : distance) << 10) / trackLength);
    }

    private static void drawRunner(Graphics g, byte layer) {
        if (gameState == 0) {
            return;
        }

        int distanceModifier = distance;
        if (direction == 1) {
            distanceModifier = trackLength - distance;
        }
        int resultX = project(bgOffsetX, bgOffsetY) - project(0, bgOffsetY) + cameraX;
        int resultY = horizonY - bgOffsetY;

        if (layer == 0) {
            if (distanceModifier >= 0 && distanceModifier <= trackLength) {
                signSprite.drawAnchored(g, resultX, resultY, 3);
            }

            Engine body = roadSprite;
            if (roadMode == 0) {
                body = cornerSprite;
            }
            if (roadMode == 2) {
                body = leftCornerSprite;
            }
            body.drawAnchored(g, resultX, resultY - pitchOffset, 33);
            return;
        }

        if (layer == 1 && (direction != 0 || distance <= trackLength)) {
            Engine car = carSprite;
            if (roadMode == 0) {
                car = carSpriteAlt;
            }
            if (roadMode == 2) {
                car = carSpriteAltTwo;
            }
            car.drawAnchored(g, resultX, resultY - pitchOffset, 33);
        }
    }

    // Height of the runner above the court for a run position in 0..1024
    private static int computeScale(int factor) {
        if (factor == -1024) {
            factor += 100;
        }
        return 144 + (factor * -4 >> 10) + -147456 / (factor + 1024);
    }

    // Perspective projection: the court is 146 wide at depth 0 and 84 wide at depth 68
    private static int project(int coord, int depth) {
        return ((depth * 84 + 146 * (68 - depth)) * coord >> 10) / 68;
    }

    static void selectStage(byte world, byte stage) {
        worldIndex = world;
        stageIndex = stage;
        levelName = Engine.getString(levelScripts[worldIndex][0][0] + 570360086);
        int[] script = levelScripts[worldIndex][1 + stageIndex];

        if (currentLevelData != script) {
            currentLevelData = script;
            playerCount = script[8];
            int sampleIndex = currentLevelData[6] << 1;
            startX = sampleData[sampleIndex + 1];
            opponentTrack = sampleData[sampleIndex];
            startY = currentLevelData[7];
            maxScore = (byte) currentLevelData[9];
            needsLevelReload = true;
        }

        int trackId = currentLevelData[5];
        if (currentTrack != trackId) {
            if (currentTrack != -1) {
                playerOne.track = null;
                playerOne.resources = null;
                playerResources = null;
                for (int record = 0; record < 3; record++) {
                    labels[record] = null;
                }
            }

            currentTrack = trackId;
            int sampleIndex = sampleRates[3 * currentTrack] << 1;
            playerAnimId = sampleData[sampleIndex + 1];
            playerTrack = sampleData[sampleIndex];
            needsTrackReload = true;
        }

        if (levelScripts[worldIndex][0][2] == 1) {
            Engine.difficulty = 3;
        }
    }

    public static void load(int state) {
        if (trackIds == null) {
            trackIds = new int[13];
            trackIds[0] = 570622340;
            trackIds[1] = 570622379;
            trackIds[2] = 604176800;
            trackIds[3] = 604176842;
            trackIds[4] = 570622347;
            trackIds[5] = 570622329;
            trackIds[6] = 570622393;
            trackIds[7] = 604176792;
            trackIds[8] = 604176793;
            trackIds[9] = 604176794;
            trackIds[10] = 570622348;
            trackIds[11] = 570622352;
            trackIds[12] = 570622383;
            Engine.scrambleIds(trackIds, 0, trackIds.length - 1, 16744447);
        }

        switch (state) {
            case 0:
                if (!initialized) {
                    Engine.beginSegment((short) 10);
                    Engine.encodeIds(trackIds);
                    Engine baseSprite = new Engine(Engine.loadSpriteData(570622340));
                    leftCornerSprite = baseSprite;
                    cornerSprite = baseSprite;
                    roadSprite = baseSprite;
                    carSprite = new Engine(Engine.loadSpriteData(570622379));
                    cornerSprite = new Engine(Engine.loadSpriteData(570622340, 604176800));
                    carSpriteAlt = new Engine(Engine.loadSpriteData(570622379, 604176800));
                    leftCornerSprite = new Engine(Engine.loadSpriteData(570622340, 604176842));
                    carSpriteAltTwo = new Engine(Engine.loadSpriteData(570622379, 604176842));
                    signSprite = new Engine(Engine.loadSpriteData(570622347));
                    cloudSprite = new Engine(Engine.loadSpriteData(570622329), 5);
                    Engine ratingSprite = new Engine(Engine.loadSpriteData(570622393));
                    sprite3 = ratingSprite;
                    sprite2 = ratingSprite;
                    sprite1 = ratingSprite;
                    titleSprite = ratingSprite;
                    sprite1 = new Engine(Engine.loadSpriteData(570622393, 604176792));
                    sprite2 = new Engine(Engine.loadSpriteData(570622393, 604176793));
                    sprite3 = new Engine(Engine.loadSpriteData(570622393, 604176794));
                    speedometer = new Engine(Engine.loadSpriteData(570622348));
                    logoSprite = new Engine(Engine.loadSpriteData(570622352));
                    gaugeSprite = new Engine(Engine.loadSpriteData(570622383));
                    Engine.decodeIds(trackIds);
                    Engine.endSegment((short) 10);

                    Engine.endSegment((short) 20);
                    Engine.beginSegment((short) 20);
                    Engine.endSegment((short) 20);
                    hud = new Layer();
                    Engine.beginSegment((short) 20);
                    Engine.setCamera(1, 0);
                    hud.setOrigin(1, 0);
                    hud.setPosition(Engine.screenWidth >> 1, (Engine.screenHeight >> 1) - (Engine.screenHeight >> 4));
                    Engine.endSegment((short) 20);
                    Engine.beginSegment((short) 20);

                    Engine.setCamera(0, 0);
                    road = new Layer();
                    Engine.setCamera(0, 0);
                    road.setOrigin(0, 0);
                    Engine.setCamera(0, 0);

                    boolean paused = Engine.loadingPaused;
                    Engine.loadingPaused = false;
                    for (int digit = 0; digit < 10; digit++) {
                        Engine.readBytes(digit + 570556672);
                    }
                    Engine.loadingPaused = paused;

                    Engine.endSegment((short) 20);
                    initialized = true;
                }
                break;

            case 2:
                leftCornerSprite = null;
                cornerSprite = null;
                roadSprite = null;
                carSprite = null;
                signSprite = null;
                cloudSprite = null;
                speedometer = null;
                sprite3 = null;
                sprite2 = null;
                sprite1 = null;
                titleSprite = null;
                road = null;
                logoSprite = null;
                gaugeSprite = null;
                hud = null;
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
                if (needsTrackReload) {
                    Engine.beginSegment((short) 90);
                    playerOne.track = new Layer();
                    Engine.setCamera(playerAnimId, 0);
                    playerOne.track.setOrigin(playerAnimId, 0);
                    playerOne.track.setFrame(0, true);
                    Engine.endSegment((short) 90);

                    Engine.beginSegment((short) 30);
                    int index = 0;
                    buffer[index++] = 587399493 + playerTrack;
                    buffer[index++] = sampleRates[1 + 3 * currentTrack] + 570360086;
                    buffer[index++] = sampleRates[2 + 3 * currentTrack] + 570360086;
                    while (index < 30) {
                        buffer[index++] = 0;
                    }

                    Engine.encodeIds(buffer);
                    DataInputStream input = new DataInputStream(
                            new ByteArrayInputStream(Engine.readBytes(playerTrack + 587399493)));
                    playerResources = new Object[5];
                    try {
                        Engine.readObjects(playerResources, input);
                        input.close();
                    } catch (IOException e) {
                    }

                    Thread.yield();
                    labels[0] = Engine.getString(sampleRates[1 + 3 * currentTrack] + 570360086);
                    labels[1] = Engine.getString(sampleRates[2 + 3 * currentTrack] + 570360086);
                    Engine.decodeIds(buffer);
                    playerOne.resources = Engine.loadResources(playerResources, playerOne);

                    tempLayer.setOrigin(playerAnimId, 0);
                    tempLayer.setFrame(0, true);
                    tempLayer.setPosition(0, 0);
                    Engine.endSegment((short) 30);

                    Engine.beginSegment((short) 20);
                    gaugeX = Engine.screenWidth - logoSprite.width();
                    gaugeBarHeight = logoSprite.height() / 3;
                    Engine.setCamera(2, 0);
                    Engine.loadProgress += 20;
                    Engine.setCamera(0, 0);

                    resultsLayer = new Layer();
                    resultsLayer.setOrigin(0, 0);
                    resultsLayer.setPosition(Engine.screenWidth - 2, 2);
                    resultsLayer.setFrame(0, true);
                    Engine.loadProgress += 20;
                    Engine.endSegment((short) 20);
                } else {
                    Engine.loadProgress += 140;
                }

                if (needsLevelReload) {
                    Engine.beginSegment((short) 160);
                    playerTwo.track = new Layer();
                    Engine.setCamera(startX, startY);
                    playerTwo.track.setOrigin(startX, startY);
                    playerTwo.track.setFrame(0, true);
                    Engine.endSegment((short) 160);

                    Engine.beginSegment((short) 40);
                    int recordCount = 0;
                    buffer[recordCount++] = 587399493 + opponentTrack;
                    for (int temp = 10; temp < currentLevelData.length; temp++) {
                        buffer[recordCount++] = currentLevelData[temp] + 570360086;
                    }
                    while (recordCount < 30) {
                        buffer[recordCount++] = 0;
                    }

                    Engine.encodeIds(buffer);
                    DataInputStream database = new DataInputStream(
                            new ByteArrayInputStream(Engine.readBytes(opponentTrack + 587399493)));
                    opponentResources = new Object[5];
                    try {
                        Engine.readObjects(opponentResources, database);
                        database.close();
                    } catch (IOException e) {
                    }

                    Thread.yield();
                    for (int label = 0; label <= 2; label++) {
                        labels[label + 3] = Engine.getString(currentLevelData[label + 10] + 570360086);
                    }
                    int nameCount = currentLevelData.length - 13;
                    trackNames = new String[nameCount];
                    for (int name = 0; name < nameCount; name++) {
                        trackNames[name] = Engine.getString(currentLevelData[name + 13] + 570360086);
                    }
                    Engine.decodeIds(buffer);

                    playerTwo.resources = Engine.loadResources(opponentResources, playerTwo);
                    scoreLayer.setOrigin(startX, startY);
                    scoreLayer.setFrame(0, true);
                    scoreLayer.setPosition(0, 0);
                    Layer layer = scoreLayer;
                    if (layer.bounds == null) {
                        layer.bounds = new int[4];
                    }
                    layer.bounds[0] = Integer.MAX_VALUE;
                    layer.bounds[1] = Integer.MAX_VALUE;
                    layer.bounds[2] = Integer.MIN_VALUE;
                    layer.bounds[3] = Integer.MIN_VALUE;
                    layer.setClip(2);
                    Engine.endSegment((short) 40);
                } else {
                    Engine.loadProgress += 200;
                }
                resetRace();
                playerOne.offset = -3;
                playerTwo.offset = 68;
                playerOne.reset();
                resetNitro();
                playerTwo.reset();
                speedScale = 1024;
                needsLevelReload = false;
                needsTrackReload = false;
                break;

            case 2:
                playerOne.track = null;
                playerOne.resources = null;
                playerResources = null;
                for (int record = 0; record < 3; record++) {
                    labels[record] = null;
                }
                currentTrack = -1;
                needsTrackReload = true;
                speedValue = 0;
                accel = 25;
                boosting = false;
                skyColor = 43776;
                flashCount = -1;
                shakeLimit = 0;
                shakeTime = 0;
                resultsLayer = null;
                // falls through
            case 1:
                playerTwo.track = null;
                playerTwo.resources = null;
                opponentResources = null;
                Engine.releaseAnimation(startX, startY);
                for (int record = 0; record < 3; record++) {
                    labels[record + 3] = null;
                }
                trackNames = null;
                scoreboardB = null;
                scoreboardA = null;
                needsLevelReload = true;
                currentLevelData = null;
                break;

            default:
                break;
        }
        Engine.loadProgress = 430;
        if (state == 2) {
            System.gc();
        }
    }

    private static void setPhase(byte newMode) {
        modeTimer = 0;
        mode = newMode;

        switch (newMode) {
            case 2: {
                int buttons = 3;
                crashed = 0;
                String title;
                String value;

                if (screenState == 8) {
                    title = Engine.getString(570360228);
                    value = Engine.getString(570360242);
                    buttons = 3;

                    if (Engine.difficulty == 0) {
                        Engine.setMenuState(1);
                        int completed = 0;
                        for (int world = 1; world < worldIndex; world++) {
                            completed += levelScripts[world].length - 1;
                        }
                        byte reached;
                        if ((reached = (byte) (completed + stageIndex + 1)) > maxProgress) {
                            maxProgress = reached;
                            if (reached == 1) {
                                crashed = 1;
                            }
                            Engine.showUnlock();
                        }

                        if (levelScripts[worldIndex].length - 1 > stageIndex + 1) {
                            value += "\n\n" + Engine.getString(570360226);
                            selectStage(worldIndex, (byte) (stageIndex + 1));
                            setWins((byte) 0, (byte) 0);
                            resetScores();
                            Engine.setHeld(false);
                        } else {
                            title = Engine.getString(570360186);

                            Engine.formatArgs[0] = levelName;
                            value = Engine.formatText(Engine.getString(570360271), Engine.formatArgs);
                            Engine.formatArgs[0] = null;

                            if ((unlockedMask & 1 << worldIndex) == 0) {
                                unlockedMask |= 1 << worldIndex;
                                Engine.showUnlock();
                            }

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
                    } else if (Engine.difficulty == 1) {
                        value += "\n\n" + Engine.getString(570360241);
                    }

                    attempts = 0;
                } else {
                    winsA = 0;
                    winsB = 0;
                    if (Engine.difficulty == 0) {
                        Engine.setHeld(false);
                    }

                    title = Engine.getString(570360190);
                    value = Engine.getString(570360192) + "\n\n" + Engine.getString(570360241);
                }

                Engine.showDialog(value, title, buttons);
                Engine.pendingCommand = 104;

                if (screenState == 8 && Engine.difficulty == 0) {
                    Engine.exitRequested = true;
                    return;
                }
                break;
            }

            case 5:
                if ((unlockedMask & 1 << worldIndex) == 0) {
                    unlockedMask |= 1 << worldIndex;
                    Engine.showUnlock();
                    return;
                }
                break;

            case 7:
                crashed = 0;
                Engine.showDialog(Engine.getString(570360244), Engine.getString(570360222), 3);
                Engine.pendingCommand = 104;
                break;

            default:
                break;
        }
    }

    static int tick(int timeStep) {
        int command = 0;
        boolean validInput = (Engine.inputFlags & 0x10) != 0;
        int bufferedInput = Engine.lastEvent;

        switch (mode) {
            case 0:
                modeTimer += timeStep;
                if (validInput) {
                    modeTimer = 2000;
                }
                if (modeTimer >= 2000) {
                    mode = 1;
                }
                break;

            case 1:
                if (screenState != 8 && screenState != 9) {
                    stateTimer += timeStep;
                    boolean fire = (Engine.inputFlags & 0x10) != 0;

                    switch (screenState) {
                        case 0: {
                            boolean skip = (Engine.inputFlags & 0x10) != 0;
                            subTimer += timeStep;
                            switch (subMode) {
                                case 0:
                                    if (skip) {
                                        subTimer = 1500;
                                    }
                                    if (subTimer >= 1500) {
                                        setSubMode(autoStart ? (byte) 1 : (byte) 2);
                                    }
                                    break;
                                case 1:
                                    if (skip) {
                                        subTimer = 5000;
                                    }
                                    if (subTimer >= 5000) {
                                        int portraitWidth = scoreLayer.bounds[2] - scoreLayer.bounds[0];
                                        scoreboardA = Engine.wrapText(
                                                trackNames[Engine.randomInRange(0, currentLevelData[0])],
                                                Engine.screenWidth - portraitWidth - (margin << 2));
                                        scoreboardB = Engine.wrapText(
                                                trackNames[currentLevelData[0]
                                                        + Engine.randomInRange(0, currentLevelData[1])],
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
                                setScreenState(Engine.difficulty >= 3 ? 5 : 4);
                            }
                            break;
                        }

                        case 3:
                            updateHud(timeStep);
                            playerOne.update(timeStep);
                            playerTwo.update(timeStep);

                            if (stateTimer > 10000 || currentLevelData[4] == -1) {
                                setScreenState(5);
                            }
                            break;

                        case 4:
                            updateHud(timeStep);
                            if (fire || stateTimer > 2000) {
                                messageLines = null;
                                if (winsA > playerCount >> 1) {
                                    setScreenState(7);
                                } else if (winsB > playerCount >> 1) {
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
                            if (Engine.fireHeld && (subState == 3 || subState == 4 || subState == 5)
                                    && (Engine.inputFlags & 0x100000) != 0) {
                                playerOne.progress = 100;
                            }

                            elapsedTime += timeStep;
                            updateHud(timeStep);
                            if (boostTimer > 0 && (boostTimer -= timeStep) <= 0) {
                                speedScale = 1024;
                            }

                            switch (subState) {
                                case 0:
                                case 2:
                                    hud.tick(timeStep);
                                    playerOne.update(timeStep);
                                    playerTwo.update(timeStep);
                                    advanceRun(timeStep);

                                    if (elapsedTime > 2000) {
                                        message = null;
                                        digitSprites[3] = null;
                                        digitSprites[2] = null;
                                        digitSprites[1] = null;
                                        digitSprites[0] = null;
                                        hud.reset();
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
                                    if ((Engine.inputFlags & 0x100) != 0) {
                                        held = 256;
                                    }
                                    if ((Engine.inputFlags & 0x10) != 0) {
                                        held = 16;
                                    }
                                    if ((Engine.inputFlags & 0x80) != 0) {
                                        held = 128;
                                    }
                                    if ((Engine.inputFlags & 0x200) != 0 && gameState == 1
                                            && (Engine.difficulty < 3 || rank == 10)
                                            && (direction == 0 || distance < trackLength + (trackLength >> 3))
                                            && playerOne.progress >= 100 && playerOne.isUnlocked(262)) {
                                        boosting = true;
                                        wobble = 0;
                                        if (distance > trackLength) {
                                            playerOne.isUnlocked(3);
                                        }
                                        Engine.playSound(184549818, false);
                                    }

                                    if (held != 0 && lastInput == 0) {
                                        lastInput = held;
                                        playerOne.isUnlocked(259);
                                    }

                                    if (lastInput != 0 && (Engine.lastInputFlags & lastInput) == 0) {
                                        playerOne.isUnlocked(260);
                                        nitroTimer = 0;
                                        nitroReady = 0;
                                        lastInput = 0;
                                    }

                                    if (pendingInput == 257) {
                                        pendingInput = -1;
                                    }
                                    if ((Engine.inputFlags & 0x40) != 0) {
                                        playerOne.isUnlocked(257);
                                    } else if ((Engine.lastInputFlags & 0x40) != 0) {
                                        pendingInput = 257;
                                    }

                                    if (pendingInput == 258) {
                                        pendingInput = -1;
                                    }
                                    if ((Engine.inputFlags & 0x20) != 0) {
                                        playerOne.isUnlocked(258);
                                    } else if ((Engine.lastInputFlags & 0x20) != 0) {
                                        pendingInput = 258;
                                    }
                                }
                                // falls through
                                case 1: {
                                    updateNitro(timeStep);
                                    int scaledStep = timeStep * speedScale >> 10;
                                    playerOne.update(scaledStep);
                                    playerTwo.update(scaledStep);
                                    advanceRun(scaledStep);
                                    break;
                                }

                                case 3:
                                case 4:
                                    playerOne.update(timeStep);
                                    playerTwo.update(timeStep);
                                    updateNitro(timeStep);
                                    if ((Engine.inputFlags & 0x10) != 0) {
                                        if (subState == 3) {
                                            playerOne.isUnlocked(261);
                                        } else {
                                            playerTwo.isUnlocked(261);
                                        }
                                        setSubState(5);
                                    }
                                    break;

                                case 6:
                                    if (Engine.difficulty >= 3) {
                                        setSubState(nextTurnState());
                                        break;
                                    }
                                    setSubState(0);
                                    break;

                                case 7:
                                    playerOne.update(timeStep);
                                    playerTwo.update(timeStep);
                                    if (elapsedTime > 2000) {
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
                                attempts++;
                                round++;
                                if (++winsA << 1 > playerCount) {
                                    nextState = 7;
                                } else {
                                    scoreboardA = Engine.wrapText(
                                            trackNames[Engine.randomInRange(0, currentLevelData[0])],
                                            Engine.screenWidth - 29 - 20);
                                    scoreboardB = Engine.wrapText(
                                            trackNames[currentLevelData[0] + Engine.randomInRange(0, currentLevelData[1])],
                                            Engine.screenWidth - 29 - 20);
                                    if (Engine.difficulty == 0) {
                                        Engine.setHeld(false);
                                    }
                                }
                                setScreenState(Engine.difficulty < 3 ? nextState : 8);
                                break;
                            }
                            if (subState == 9) {
                                attempts++;
                                round++;
                                if (++winsB << 1 > playerCount) {
                                    nextState = 7;
                                } else {
                                    scoreboardA = Engine.wrapText(
                                            trackNames[Engine.randomInRange(0, currentLevelData[0])],
                                            Engine.screenWidth - 29 - 20);
                                    scoreboardB = Engine.wrapText(
                                            trackNames[currentLevelData[0] + Engine.randomInRange(0, currentLevelData[1])],
                                            Engine.screenWidth - 29 - 20);
                                    if (Engine.difficulty == 0) {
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
                            boolean confirm = fire || (Engine.inputFlags & 0x400000) != 0;
                            if (isScrolling) {
                                if ((Engine.inputFlags & 0x100) != 0 && scrollOffset > 0) {
                                    scrollOffset--;
                                }
                                if ((Engine.inputFlags & 0x80) != 0 && scrollOffset + visibleRows < playerCount) {
                                    scrollOffset++;
                                }
                            }

                            if (confirm) {
                                if (winsA > playerCount >> 1) {
                                    setScreenState(8);
                                } else {
                                    setScreenState(9);
                                }
                                isScrolling = false;
                                visibleRows = 0;
                                scrollOffset = 0;
                                infoSprite = null;
                                Engine.releaseData(570360210);
                                Engine.releaseData(570360227);
                                Engine.releaseData(570360233);
                                Engine.releaseData(570360248);
                                if (playerCount > 1) {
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
                int nextPhase = 2;
                if (Engine.difficulty == 4) {
                    nextPhase = 5;
                }
                setPhase((byte) nextPhase);
                break;

            case 2:
            case 7:
                if (crashed == 1) {
                    setPhase((byte) 7);
                    break;
                }
                if (bufferedInput == 4194304) {
                    mode = 1;
                    resetRace();
                    resetNitro();

                    switch (Engine.difficulty) {
                        case 0:
                        case 3:
                            if (screenState == 8) {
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

    static void paint(Graphics g) {
        switch (mode) {
            case 0:
                Engine.fillBackground(g, 30635);
                Engine.drawText(g, levelName, Engine.screenWidth >> 1, Engine.screenHeight >> 1, 17);
                return;
            case 1:
                switch (screenState) {
                    case 0: {
                        int offsetX = 0;
                        int value = subTimer;
                        int rowHeight = Engine.lineHeight();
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

                        int paddingHorz = scoreLayer.bounds[2] - scoreLayer.bounds[0];
                        pendingLines = null;
                        int boxX = 0;
                        int boxY = 0;
                        switch (subMode) {
                            case 1: {
                                Engine.drawText(g, labels[3], paddingHorz + 5, 5, 20);
                                String string;
                                if ((string = labels[4]).length() > 16) {
                                    int split = string.indexOf(",");
                                    split++;
                                    Engine.drawText(g, string.substring(0, split), paddingHorz + 5, rowHeight + 5, 20);
                                    split++;
                                    Engine.drawText(g, string.substring(split), paddingHorz + 25, 5 + (rowHeight << 1), 20);
                                    Engine.drawText(g, labels[5], paddingHorz + 5, 5 + rowHeight * 3, 20);
                                } else {
                                    Engine.drawText(g, labels[4], paddingHorz + 5, rowHeight + 5, 20);
                                    Engine.drawText(g, labels[5], paddingHorz + 5, 5 + (rowHeight << 1), 20);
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
                                boxX = margin << 1;
                                boxY = 0;
                                pendingLines = scoreboardA;
                                break;
                            case 3:
                                boxX = -margin;
                                boxY = Engine.screenHeight;
                                pendingLines = scoreboardB;
                                break;
                            default:
                                break;
                        }

                        if (pendingLines != null) {
                            int textHeight = pendingLines[1].length * Engine.lineHeight();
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
                                textX = (paddingHorz + (Engine.screenWidth + (margin << 1))) >> 1;
                            }
                            Engine.drawLines(pendingLines, g, 0, pendingLines[1].length, textX, boxY + margin, 17);
                        }
                        pendingLines = null;
                        int shift = offsetX >> 2;
                        scoreLayer.setPosition(-shift, 0);
                        scoreLayer.draw(g);
                        tempLayer.setPosition(Engine.screenWidth - 29 + shift,
                                Engine.screenHeight - 32 - Engine.font.height());
                        tempLayer.draw(g);
                        return;
                    }

                    case 3:
                    case 5:
                        drawScene(g);
                        switch (subState) {
                            case 0:
                                if (Engine.difficulty < 3) {
                                    g.setColor(30635);
                                    g.fillRect(0, digitX + 5, Engine.screenWidth, Engine.lineHeight());
                                    Engine.drawText(g, message, Engine.screenWidth >> 1, digitX + 5, 17);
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
                        hud.draw(g);
                        drawDigits((byte) 1, hud.offsetX - 16, hud.offsetY - 8, g);
                        drawDigits((byte) 0, hud.offsetX + 6, hud.offsetY - 8, g);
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
                        int headerHeight = (infoSprite.height() << 1) + (infoSprite.height() >> 1);
                        g.setColor(30635);
                        g.fillRect(0, 0, Engine.screenWidth, headerHeight);
                        infoSprite.drawAnchored(g, Engine.screenWidth >> 1, infoSprite.height(), 3);
                        Engine.drawText(g, Engine.getString(570360210), Engine.screenWidth >> 1,
                                infoSprite.height() - (Engine.lineHeight() >> 1), 17);
                        int columnWidth = Engine.screenWidth / columns;
                        int rowHeight = Engine.lineHeight();
                        int rowColor = 2798551;
                        int barHeight;
                        int gapHeight = (barHeight = rowHeight >> 1) >> 1;
                        int arrowLeft = (Engine.screenWidth >> 1) - 3;
                        int arrowRight = (Engine.screenWidth >> 1) + 7;
                        if (playerCount > 1) {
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
                        if ((visibleRows = (Engine.screenHeight - (rowY + barHeight + gapHeight + 7)) / rowHeight)
                                >= playerCount) {
                            visibleRows = playerCount;
                        } else {
                            isScrolling = true;
                        }

                        for (int recordIdx = scrollOffset; recordIdx < scrollOffset + visibleRows; recordIdx++) {
                            int cellX = 0;
                            boolean recorded = winsA + winsB > recordIdx;
                            for (int colIdx = 0; colIdx < columns; colIdx++) {
                                g.setColor(rowColor);
                                g.fillRect(cellX, rowY, columnWidth + columns, rowHeight);
                                switch (colIdx) {
                                    case 0:
                                        if (playerCount > 1) {
                                            Engine.drawText(g, String.valueOf(recordIdx + 1),
                                                    cellX + (columnWidth >> 1), rowY, 17);
                                            break;
                                        }
                                        Engine.drawText(g, recorded ? String.valueOf(scoreA[recordIdx]) : "-",
                                                cellX + (columnWidth >> 1), rowY, 17);
                                        break;
                                    case 1:
                                        if (playerCount > 1) {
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
                        if (isScrolling && scrollOffset + visibleRows < playerCount) {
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

    static final void locateStage(int stageNumber, boolean skipSpecial) {
        scanIndex = 0;
        byte stageCount = 0;
        scanRemainder = (byte) (stageNumber % scriptStride);
        while (scanRemainder >= stageCount && scanIndex < levelScripts.length - 1) {
            scanRemainder -= stageCount;
            stageCount = (byte) (levelScripts[++scanIndex].length - 1);
            if (skipSpecial && levelScripts[scanIndex][0][2] == 1) {
                if (scanRemainder >= stageCount) {
                    stageCount = 0;
                    continue;
                }
                scanRemainder = 0;
                scanIndex++;
            }
        }
    }

    static void loadLevelScripts() {
        try {
            DataInputStream database = new DataInputStream(new ByteArrayInputStream(Engine.readBytes(587399627)));

            byte worldCount = database.readByte();
            levelScripts = new int[worldCount][][];
            for (int levelId = 0; levelId < worldCount; levelId++) {
                byte stageCount = database.readByte();
                if (levelId > 0) {
                    scriptStride += stageCount;
                }
                int[][] level = new int[stageCount + 1][];
                levelScripts[levelId] = level;
                int[] param = new int[3];
                level[0] = param;
                param[0] = database.readUnsignedByte();
                param[1] = database.readByte();
                param[2] = database.readByte();

                for (int stage = 0; stage < stageCount; stage++) {
                    int temp = database.readUnsignedByte();
                    int temp2 = database.readUnsignedByte();
                    int temp3 = database.readUnsignedByte();
                    int temp4 = database.readUnsignedByte();
                    int total = temp + 13 + temp2 + temp3 + temp4;
                    int[] data = new int[total];
                    level[stage + 1] = data;
                    data[0] = temp;
                    data[1] = temp2;
                    data[2] = temp3;
                    data[3] = temp4;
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

    public static void triggerAll(int step) {
        playerOne.isUnlocked(step);
        playerTwo.isUnlocked(step);
        Engine.tickAudio(step);
    }

    static void resetScores() {
        playerScore = 0;
        opponentScore = 0;
    }

    private static int nextTurnState() {
        if (Engine.difficulty >= 3) {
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

    static void setSubState(int value) {
        elapsedTime = 0;
        switch (value) {
            case 0:
                if (Engine.difficulty < 3) {
                    digitValues[3] = -1;
                    digitValues[2] = -1;
                    digitValues[1] = -1;
                    digitValues[0] = -1;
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

                    for (int index = 0; index < 4; index++) {
                        if (digitValues[index] != -1) {
                            for (int check = 0; check < index; check++) {
                                if (digitValues[check] == digitValues[index]) {
                                    digitSprites[index] = digitSprites[check];
                                    break;
                                }
                            }

                            if (digitSprites[index] == null) {
                                digitSprites[index] = new Engine(Engine.loadSpriteData(570556672 + digitValues[index]));
                                digitX = hud.offsetY + (digitSprites[index].height() >> 1);
                            }
                        }
                    }

                    hud.setFrame(0, false);
                    hud.state = 16;
                }

                if (subState == 1) {
                    value = 2;
                    break;
                }
                Engine.formatArgs[0] = labels[0];
                if (direction == 1 && levelIndex < 7 || direction == 0 && levelIndex > 6) {
                    Engine.formatArgs[0] = labels[3];
                }
                message = Engine.formatText(Engine.getString(570360212), Engine.formatArgs);
                break;

            case 3:
            case 4:
                resetRace();
                resetNitro();
                playerOne.resetForTurn();
                playerTwo.resetForTurn();

                if (value == 3) {
                    direction = 1;
                    phase = 3;
                    playerOne.lane = 3;
                    playerOne.drift = -1;
                    break;
                }
                direction = 0;
                phase = 1;
                playerTwo.lane = 1;
                playerTwo.drift = 1;
                break;

            case 6:
                if (direction == 1 && levelIndex < 7 || direction == 0 && levelIndex > 6) {
                    if (Engine.difficulty < 3) {
                        opponentScore++;
                    }
                    playerOne.adjustProgress(-50);
                    triggerAll(7);
                } else {
                    if (Engine.difficulty < 3) {
                        playerScore++;
                    }
                    if (levelIndex != 0) {
                        playerOne.adjustProgress(20);
                    }
                    triggerAll(6);
                }
                boosting = false;
                skyColor = 43776;
                speedScale = 1024;
                break;

            case 7:
                resetRace();
                if (playerScore > opponentScore && winsA + 1 << 1 > playerCount) {
                    if (levelScripts[worldIndex].length - 1 <= stageIndex + 1) {
                        triggerAll(9);
                    } else {
                        triggerAll(8);
                    }
                    if (Engine.difficulty < 3) {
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

    static void setWins(byte a, byte b) {
        winsA = a;
        winsB = b;
        round = (byte) (winsA + winsB);
    }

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
                phase = 2;
                lastPhase = 2;
                playerTwo.lane = 2;
                playerOne.lane = 2;
                subMode = 0;
                autoStart = true;
                if (screenState == 2) {
                    autoStart = false;
                }
                screenState = 0;
                // falls through
            case 6:
                speedValue = 0;
                playerOne.reset();
                playerTwo.reset();
                messageLines = null;
                Engine.formatArgs[0] = labels[0];
                if (subState == 9) {
                    Engine.formatArgs[0] = labels[3];
                }
                Engine.formatArgs[1] = Integer.toString(round);
                messageLines = Engine.wrapText(Engine.formatText(Engine.getString(570360265), Engine.formatArgs),
                        Engine.screenWidth - 4);
                if (Engine.currentPage != 101) {
                    Engine.switchPage(2);
                    return;
                }
                break;

            case 3:
                setSubState(1);
                if (currentLevelData[4] > -1) {
                    Engine.playSound(currentLevelData[4], false);
                    return;
                }
                break;

            case 4: {
                messageLines = null;
                String value;
                if (playerCount == 1) {
                    Engine.formatArgs[0] = Integer.toString(maxScore);
                    value = "\n" + Engine.formatText(Engine.getString(570360253), Engine.formatArgs);
                } else {
                    Engine.formatArgs[0] = Integer.toString(playerCount);
                    value = "\n" + Engine.formatText(Engine.getString(570360214), Engine.formatArgs);

                    Engine.formatArgs[0] = Integer.toString(maxScore);
                    value += "\n" + Engine.formatText(Engine.getString(570360253), Engine.formatArgs);

                    Engine.formatArgs[0] = Integer.toString(round + 1);
                    value += "\n" + Engine.formatText(Engine.getString(570360236), Engine.formatArgs);

                    Engine.formatArgs[0] = Integer.toString(winsA);
                    Engine.formatArgs[1] = Integer.toString(winsB);
                    value += "\n" + Engine.formatText(Engine.getString(570360200), Engine.formatArgs);
                }

                if (Engine.difficulty == 0 && levelScripts[worldIndex].length - 1 == stageIndex + 1) {
                    Engine.formatArgs[0] = levelName + "\n";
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
                infoSprite = Engine.defaultInfo;
                if (playerCount > 1) {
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

    public static void resetNitro() {
        lastInput = 0;
        nitroTimer = 0;
        nitroReady = 0;
        nitroActive = false;
        hudY = horizonY - 46;
        nitroRemaining = 0;
        currentSprite = null;
    }

    static int inputDirection() {
        switch (lastInput) {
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

    private static void updateNitro(int timeStep) {
        if (nitroReady != 0) {
            nitroActive = (nitroTimer += timeStep) >= 50 * trackLength / 100;
        }

        if (nitroRemaining > 0 && (nitroRemaining -= timeStep) <= 0) {
            currentSprite = null;
            nitroTimer = 0;
            nitroActive = false;
        }
    }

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

    private static void drawCourt(Graphics g, int id) {
        int offsetX = project(0, 46) - project(0, 46) + cameraX;
        int offsetY = horizonY - 46;

        if (id == 1) {
            cloudSprite.drawPart(g, offsetX, offsetY, 36, 0);
            cloudSprite.drawPart(g, offsetX, offsetY, 40, 2);
            return;
        }

        int left;
        int right = (left = project(-512, 0) - project(0, 0) + cameraX) + 146 - 1;
        int top;
        int bottom = (top = project(-512, 68) - project(0, 68) + cameraX) + 84 - 1;
        int y = horizonY - 68;
        if (id == 2) {
            g.setColor(14920013);
        } else {
            g.setColor(225280);
            g.fillRect(top, y, 84, 68);
        }

        if (top > left) {
            int py = 0;
            int temp;
            for (int px = top; px > -3 && (temp = 68 * (top - px) / (top - left)) <= 68; px--) {
                if (id == 0) {
                    if (px > -1) {
                        g.setColor(225280);
                        g.fillRect(px, y + temp, 1, 68 - temp);
                    }
                    if (py != temp) {
                        g.setColor(16777215);
                        g.fillRect(px + 1, y + py, 2, temp - py);
                        py = temp;
                    }
                } else if (py != temp) {
                    g.fillRect(0, y + py, px + 1, temp - py);
                    py = temp;
                }
            }
            if (id == 2 && top > 0) {
                g.fillRect(0, y + 68, top, 3);
            }
        }

        if (bottom < right) {
            int py = 0;
            int temp;
            for (int px = bottom; px < Engine.screenWidth + 2 && (temp = 68 * (px - bottom) / (right - bottom)) <= 68; px++) {
                if (id == 0) {
                    if (px < Engine.screenWidth) {
                        g.setColor(225280);
                        g.fillRect(px, y + temp, 1, 68 - temp);
                    }
                    if (py != temp) {
                        g.setColor(16777215);
                        g.fillRect(px - 2, y + py, 2, temp - py);
                        py = temp;
                    }
                } else if (py != temp) {
                    g.fillRect(px - 1, y + py, Engine.screenWidth - px + 1, temp - py);
                    py = temp;
                }
            }
            if (id == 2 && left + 146 < Engine.screenWidth) {
                g.fillRect(left + 146, y + 68, Engine.screenWidth - (left + 146), 3);
            }
        }

        if (id == 0) {
            // Center line from the far edge to the near edge
            int xs = top + 42;
            int xe = left + 73;
            if (xs == xe) {
                g.fillRect(xs - 1, y, 2, 68);
            } else {
                int adv = 1;
                if (xs > xe) {
                    adv = -1;
                }
                int py = 0;
                for (int px = xs; px != xe + adv; px += adv) {
                    int temp = 68 * (xs - px) / (xs - xe);
                    if (py != temp) {
                        g.fillRect(px - adv - 1, y + py, 2, temp - py);
                        py = temp;
                    } else if (px == xe) {
                        g.fillRect(px - adv - 1, y + py, 2, temp - py);
                    }
                }
            }
            g.fillRect(top, y, 84, 2);
            g.fillRect(left + 2, y + 68 - 2, 142, 2);
            g.setColor(79872);
            g.fillRect(left, y + 68, 146, 3);
        }
    }

    static void createLayers() {
        tempLayer = new Layer();
        scoreLayer = new Layer();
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
