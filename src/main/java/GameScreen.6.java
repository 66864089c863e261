import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen coordinates in this class assume a 240 by 320 canvas. 120 is the horizontal centre and
 * 320 is the bottom edge.
 */
public final class GameScreen extends BaseCanvas implements Runnable, CommandListener {

    private CarMidlet midlet = null;
    public Config track = null;
    private Actor[] cars = null;
    private Hud hud = null;
    private LevelData hud2 = null;
    private Display display = null;
    private boolean running = true;
    private Font font = null;
    private Thread thread = null;

    private Image backgroundImage = null;
    private Image background = null;
    private Image bgImage = null;
    private Image arrowImage = null;
    private Image focusImage = null;
    private Image dotImage = null;
    private Image buttonImage = null;
    private Image detailImage = null;

    private Image[] numberImages = new Image[6];
    private Image arkImage = null;
    private Image buttonPressedImage = null;
    private Image buttonFocusImage = null;
    private Image aimImage = null;
    private Image carImage = null;
    private Image resultRowImage = null;
    private Image[] currentHeadImages = null;
    private Image dashLightImage = null;
    private Image boostFlashImage = null;
    private Image playerMarkerImage = null;
    private Image badgeImage2 = null;
    private Image editImage = null;
    private Image barImage = null;
    private Image[] gurImages = new Image[3];
    private Image carRiseImage = null;
    private Image carAcceImage = null;
    private Image carEdgeImage = null;
    private Image carSwerveImage = null;
    private Image badImage = null;
    private Image carHitImage = null;
    private Image carFountImage = null;
    private Image[] animFrames = new Image[5];
    private Image extraImage = null;
    private Image badgeImage = null;
    private Graphics graphics = null;
    private int frameCount = 0;
    private boolean altLayout = false;
    private byte[][] levelData = null;
    private short[][][] frameRects = new short[6][][];
    private int phase = 0;
    private int lapCounter = 0;
    private byte gameState = 0;
    private boolean altMode = false;
    private byte animFrame = 0;
    private byte shownResultRows = 0;
    private short fadeHeight = 0;
    private short barX = 0;
    private byte[] resultOrder = null;
    private int[] resultTimes = null;
    private int tick = 0;
    private byte blinkPhase2 = 0;
    private short comboCount = 0;
    private byte badgeStyle = 0;
    private byte animFrame2 = 0;
    private byte[] lineIndexA = new byte[12];
    private byte[] lineIndexB = new byte[4];
    private short[] cameraOffset = new short[2];
    private long lastPressTime = 0L;
    private int bonusTimer = 0;
    private boolean[][] optionAvailable = null;
    private byte[][] assignments = null;

    private int bonusValue = 0;

    private boolean[] drawnFlags = new boolean[4];
    private byte blinkPhase = 0;
    private boolean hintShown = false;
    private byte selectedGroup = 0;
    private byte selectedOption = 0;
    private String currentName = null;
    private short headerScroll = 0;
    /**
     * Starts at -1, but paintScreen uses it as a table index when mode is 2, so it must be set
     * before then.
     */
    private byte selectedIndex = -1;
    public byte[] counts = new byte[4];
    private boolean bonusRound = false;
    private byte selectedSlot = 0;
    /**
     * This field is static, so its value is shared by every GameScreen instance and survives after
     * one is replaced.
     */
    public static byte currentMode = -1;
    private byte jumpOffset = 0;
    private byte bobPhase = 0;
    private long startTime = 0L;

    public byte mode = 0;


    private int[] barTargets = new int[7];
    private int[] barValues = new int[7];

    /**
     * -1 means no car is marked.
     */
    private byte markedCar = -1;

    // Previews how the highlighted option would change the stats and builds the matching text.
    private void applySelection() {
        int count = 0;
        int foundIndex = 0;
        // Maps selectedOption, which counts only the available entries, to a real table index.
        // With availability {false, true, true} and selectedOption 1, foundIndex becomes 2.
        for (int index = 0; index < optionAvailable[selectedGroup].length; index++) {
            if (optionAvailable[selectedGroup][index]) {
                if (count == selectedOption)
                    foundIndex = index;
                count++;
            }
        }
        // When the group has no available option, the bars are zeroed and the text is cleared
        // instead of previewing anything.
        if (count != 0) {
            byte group = selectedGroup;
            byte unitType = selectedSlot;
            int index = foundIndex;

            byte groupIndex = group;
            GameScreen screen = this;

            // The preview always starts from the current targets, so switching between options
            // never accumulates deltas.
            for (int t = 0; t < screen.barTargets.length; t++)
                screen.barValues[t] = screen.barTargets[t];
            outer:
            for (int t = 0; t < GameData.rewardTiers.length; t++) {
                if (groupIndex == t) {
                    for (int u = 0; u < GameData.rewardTiers[t].length; u++) {
                        if (index == u) {
                            // If the slot already holds an option in this group, its effects are
                            // subtracted first, so a preview replaces the old option instead of
                            // stacking on it.
                            if (screen.assignments[unitType][t] != -1) {
                                // Each effect row holds pairs of a stat index and a delta, so the
                                // step is 2.
                                for (int k = 0; k < GameData.upgradeEffectTable[t][screen.assignments[unitType][t]].length; k += 2) {
                                    int stat = GameData.upgradeEffectTable[t][screen.assignments[unitType][t]][k];
                                    int current = screen.barValues[stat];
                                    int delta = GameData.upgradeEffectTable[t][screen.assignments[unitType][t]][k + 1];
                                    screen.barValues[stat] = current - delta;
                                }
                            }
                            for (int k = 0; k < GameData.upgradeEffectTable[t][index].length; k += 2) {
                                int stat = GameData.upgradeEffectTable[t][index][k];
                                int current = screen.barValues[stat];
                                int delta = GameData.upgradeEffectTable[t][index][k + 1];
                                screen.barValues[stat] = current + delta;
                            }
                            break outer;
                        }
                    }
                }
            }

            currentName = "";


            for (int t = 0; t < barValues.length; t++) {
                if (barValues[t] != barTargets[t])
                    currentName = new StringBuffer().append(currentName).append(GameData.statLabels[t]).append(barTargets[t]).append("-").append(barValues[t]).append("  ").toString();
            }

            // Restarts the header scroll so the new text is shown from its beginning.
            headerScroll = 0;


        } else {
            for (int index = 0; index < barValues.length; index++)
                barValues[index] = 0;
            currentName = "";
        }
    }


    /**
     * Builds "label delta " for each stat pair of the choice. A choice with no pairs gives an
     * empty string.
     */
    private static String describeEffects(int category, int choice) {

        String label = "";


        for (int v = 0; v < GameData.upgradeEffectTable[category][choice].length; v += 2)
            label = new StringBuffer().append(label).append(GameData.statLabels[GameData.upgradeEffectTable[category][choice][v]]).append(GameData.upgradeEffectTable[category][choice][v + 1]).append(" ").toString();

        return label;

    }


    // Draws the road, the cars and the race HUD.
    private void paintScreen() {
        // Nothing is drawn until a track is assigned.
        if (track == null) return;
        track.drawRoad(graphics, 120, 320, (phase & 2) != 2);
        int unitCount = 0;
        int foundLine = 0;
        // The race scene is drawn only when phase bit 2 is clear, and either bit 4 is clear or
        // lapCounter is 21. Otherwise only the road is painted.
        if ((phase & 2) != 2 && (((phase & 4) != 4) || lapCounter == 21)) {
            // Rows are painted from 19 down to 0, so lower-numbered rows and their cars cover
            // higher-numbered ones.
            for (int row = 19; row >= 0; row--) {
                int actorIndex = track.segmentAt(row + track.firstRow);
                for (int c = 0; c < cars.length; c++) {
                    if (cars[c].distance == actorIndex) {
                        // Other cars are placed from the row's own width and then shifted by the
                        // player's lateral position, which keeps the player at x 120.
                        int spread = track.rowWidth(row) * cars[c].lateralPosition() / Config.rowScale;
                        if (c == 0) {
                            cars[c].render(graphics, 120, 320 - track.rowOffsets[row][1] - jumpOffset - bobPhase, 0, spriteForKind(cars[c].kind), carImage, carRiseImage, carAcceImage, carEdgeImage, carSwerveImage, badImage, carHitImage, aimImage, null);
                        } else {
                            cars[c].render(graphics, 120 + track.rowOffsets[row][0] + spread - cars[0].lateralPosition(), 320 - track.rowOffsets[row][1], row, spriteForKind(cars[c].kind), carImage, null, null, null, null, null, null, null, carFountImage);
                        }
                    }
                    if (c == markedCar) {
                        // The marker follows the car only after it moves more than 7 pixels on
                        // either axis. Smaller movements leave the marker where it is.
                        if (absValue(cameraOffset[0] - cars[c].screenX) > 7 || absValue(cameraOffset[1] - cars[c].screenY) > 7) {
                            cameraOffset[0] = cars[c].screenX;
                            cameraOffset[1] = cars[c].screenY;
                        }
                        drawRegion(graphics, aimImage, GameData.markerSpriteRects[animFrame][0], GameData.markerSpriteRects[animFrame][1], GameData.markerSpriteRects[animFrame][2], GameData.markerSpriteRects[animFrame][3], cameraOffset[0] - GameData.markerSpriteRects[animFrame][2] / 2, cameraOffset[1] - GameData.markerSpriteRects[animFrame][3] / 2);
                    }
                }
                track.drawRowScenery(graphics, 120, 320, actorIndex, row, arkImage);
                track.drawRowMarks(graphics, 120, 320, cars[0].getLap(), actorIndex, row, dashLightImage);
            }
            track.drawOverlay(graphics, 120, 320);
            int slotA = 0;
            int slotB = 0;
            drawRegion(graphics, bgImage, GameData.hudSpriteRects[7][0], GameData.hudSpriteRects[7][1], GameData.hudSpriteRects[7][2], GameData.hudSpriteRects[7][3], 10, 5 + (GameData.buttonSpriteRects[0][3] - GameData.hudSpriteRects[7][3]));
            int x1 = 10 + (GameData.hudSpriteRects[7][2] + 3);
            byte levelCap;
            // Lap 0 is shown as lap 1, and the value is capped at Config.lapCount, so levelCap - 1
            // stays inside buttonSpriteRects.
            if ((levelCap = cars[0].getLap() == 0 ? (byte) 1 : cars[0].getLap()) > Config.lapCount) levelCap = Config.lapCount;
            drawRegion(graphics, buttonImage, GameData.buttonSpriteRects[levelCap - 1][0], GameData.buttonSpriteRects[levelCap - 1][1], GameData.buttonSpriteRects[levelCap - 1][2], GameData.buttonSpriteRects[levelCap - 1][3], x1, 5);
            int x2 = x1 + (GameData.buttonSpriteRects[levelCap - 1][2] + 3);
            drawRegion(graphics, buttonImage, GameData.buttonSpriteRects[3][0], GameData.buttonSpriteRects[3][1], GameData.buttonSpriteRects[3][2], GameData.buttonSpriteRects[3][3], x2, 5 + (GameData.buttonSpriteRects[0][3] - GameData.buttonSpriteRects[3][3]));
            int x3 = x2 + (GameData.buttonSpriteRects[3][2] + 3);
            // Sprite 3 is the separator and sprite 3 + lapCount is the lap total. Each sprite is
            // bottom-aligned to sprite 0 by offsetting by the difference in height.
            drawRegion(graphics, buttonImage, GameData.buttonSpriteRects[3 + Config.lapCount][0], GameData.buttonSpriteRects[3 + Config.lapCount][1], GameData.buttonSpriteRects[3 + Config.lapCount][2], GameData.buttonSpriteRects[3 + Config.lapCount][3], x3, 5 + (GameData.buttonSpriteRects[0][3] - GameData.buttonSpriteRects[3 + Config.lapCount][3]));
            track.drawMiniMap(graphics, 10, 20);
            for (int other = 1; other < cars.length; other++) {
                track.drawMiniMapCar(graphics, 10, 20, cars[other].distance, false);
            }
            // The player is marked last so the player's dot sits on top of the others on the mini
            // map.
            track.drawMiniMapCar(graphics, 10, 20, cars[0].distance, true);
            int score = cars[0].getScore();
            drawRegion(graphics, bgImage, GameData.hudSpriteRects[20][0], GameData.hudSpriteRects[20][1], GameData.hudSpriteRects[20][2], GameData.hudSpriteRects[20][3], 240 - GameData.hudSpriteRects[20][2] - GameData.hudSpriteRects[21][2], 0);
            drawRegion(graphics, bgImage, GameData.hudSpriteRects[21][0], GameData.hudSpriteRects[21][1], GameData.hudSpriteRects[21][2], GameData.hudSpriteRects[21][3], 240 - GameData.hudSpriteRects[21][2], 0);
            // The score is in hundredths of a second and is drawn right to left, 7 pixels per
            // glyph, as mm:ss:cc, where -1 draws the separator. For example, 12345 shows as
            // 02:03:45. Minutes above 99 lose their leading digits.
            drawCounter(graphics, 230, 9, score % 100 % 10);
            drawCounter(graphics, 223, 9, score % 100 / 10);
            drawCounter(graphics, 216, 9, -1);
            drawCounter(graphics, 209, 9, score % 6000 / 100 % 10);
            drawCounter(graphics, 202, 9, score % 6000 / 100 / 10);
            drawCounter(graphics, 195, 9, -1);
            drawCounter(graphics, 188, 9, score / 6000 % 10);
            drawCounter(graphics, 181, 9, score / 6000 / 10);
            int x4 = 240 - GameData.hudSpriteRects[20][2] - GameData.hudSpriteRects[21][2] + 8;
            drawImageAt(graphics, currentHeadImages[0], x4, 0);
            x4 += 26;
            drawRegion(graphics, focusImage, GameData.titleSpriteRects[cars[0].styleIndex - 1][0], GameData.titleSpriteRects[cars[0].styleIndex - 1][1], GameData.titleSpriteRects[cars[0].styleIndex - 1][2], GameData.titleSpriteRects[cars[0].styleIndex - 1][3], x4, 21 - GameData.titleSpriteRects[cars[0].styleIndex - 1][3]);
            int x5 = 240 - GameData.hudSpriteRects[2][2];
            short s = GameData.hudSpriteRects[20][3];
            drawRegion(graphics, bgImage, GameData.hudSpriteRects[2][0], GameData.hudSpriteRects[2][1], GameData.hudSpriteRects[2][2], GameData.hudSpriteRects[2][3], x5, s);
            x5 += 75;
            int y5 = s + GameData.hudSpriteRects[2][3];
            drawFrame(graphics, x5, y5 - 5 - arrowImage.getHeight(), bonusValue);
            y5 += 20;
            if (mode == 2) {
                Object o = null;
                // Each rule line is drawn twice, offset by one pixel in each direction, with seedB
                // drawn over seedA. Lines are right-aligned 3 pixels from the edge.
                if (GameData.enemyStatTable[selectedIndex][7] != 0) {
                    String text;
                    drawTextAt(text = GameData.raceRules[6], graphics, GameData.seedA, 240 - this.font.stringWidth(text) - 3, y5);
                    drawTextAt(text, graphics, GameData.seedB, 240 - this.font.stringWidth(text) - 2, y5 + 1);
                    y5 += lineHeight + 4;
                }
                if (GameData.enemyStatTable[selectedIndex][1] != 0) {
                    String text;
                    drawTextAt(text = new StringBuffer().append(GameData.raceRules[0]).append(GameData.enemyStatTable[selectedIndex][1]).append(GameData.raceRules[7]).toString(), graphics, GameData.seedA, 240 - this.font.stringWidth(text) - 3, y5);
                    drawTextAt(text, graphics, GameData.seedB, 240 - this.font.stringWidth(text) - 2, y5 + 1);
                    y5 += lineHeight + 4;
                }
                if (GameData.enemyStatTable[selectedIndex][9] != 0) {
                    String text;
                    drawTextAt(text = new StringBuffer().append(GameData.raceRules[1]).append(counts[0]).append(GameData.raceRules[5]).append(GameData.enemyStatTable[selectedIndex][9]).toString(), graphics, GameData.seedA, 240 - this.font.stringWidth(text) - 3, y5);
                    drawTextAt(text, graphics, GameData.seedB, 240 - this.font.stringWidth(text) - 2, y5 + 1);
                    y5 += lineHeight + 4;
                }
                // For this rule -1 means absent, while the other rules use 0.
                if (GameData.enemyStatTable[selectedIndex][5] != -1) {
                    String text;
                    drawTextAt(text = new StringBuffer().append(GameData.raceRules[2]).append(counts[2]).append(GameData.raceRules[5]).append(GameData.enemyStatTable[selectedIndex][5]).toString(), graphics, GameData.seedA, 240 - this.font.stringWidth(text) - 3, y5);
                    drawTextAt(text, graphics, GameData.seedB, 240 - this.font.stringWidth(text) - 2, y5 + 1);
                    y5 += lineHeight + 4;
                }
                if (GameData.enemyStatTable[selectedIndex][6] != 0) {
                    String text;
                    drawTextAt(text = new StringBuffer().append(GameData.raceRules[3]).append(counts[1]).append(GameData.raceRules[5]).append(GameData.enemyStatTable[selectedIndex][6]).toString(), graphics, GameData.seedA, 240 - this.font.stringWidth(text) - 3, y5);
                    drawTextAt(text, graphics, GameData.seedB, 240 - this.font.stringWidth(text) - 2, y5 + 1);
                    y5 += lineHeight + 4;
                }
                if (GameData.enemyStatTable[selectedIndex][11] != 0) {
                    String text;
                    // This is the last possible line, so y5 is not advanced after it.
                    drawTextAt(text = new StringBuffer().append(GameData.raceRules[4]).append(counts[3]).append(GameData.raceRules[5]).append(GameData.enemyStatTable[selectedIndex][11]).toString(), graphics, GameData.seedA, 240 - this.font.stringWidth(text) - 3, y5);
                    drawTextAt(text, graphics, GameData.seedB, 240 - this.font.stringWidth(text) - 2, y5 + 1);
                }
            }
            int x6 = 240 - GameData.hudSpriteRects[8][2] - 25 - GameData.hudSpriteRects[0][2] + 4;
            int y6 = 320 - GameData.hudSpriteRects[0][3];
            drawRegion(graphics, bgImage, GameData.hudSpriteRects[0][0], GameData.hudSpriteRects[0][1], GameData.hudSpriteRects[0][2], GameData.hudSpriteRects[0][3], x6, y6);
            x6 += 5;
            y6 += 8;
            int barWidth = GameData.hudSpriteRects[5][2] * this.hud.getProgress() / 100;
            // A full bar shows an animated 6-pixel strip chosen by animFrame2. Otherwise the bar
            // sprite is clipped to the progress width.
            if (this.hud.getProgress() == 100) {
                drawRegion(graphics, barImage, 0, animFrame2 * 6, barImage.getWidth(), 6, x6, y6);
            } else {
                graphics.setClip(x6, y6, barWidth, GameData.hudSpriteRects[5][3]);
                drawRegion(graphics, bgImage, GameData.hudSpriteRects[5][0], GameData.hudSpriteRects[5][1], GameData.hudSpriteRects[5][2], GameData.hudSpriteRects[5][3], x6, y6);
                // The clip is restored to the full screen because everything drawn later assumes
                // no clip.
                graphics.setClip(0, 0, 240, 320);
            }
            int x7 = 240 - GameData.hudSpriteRects[1][2];
            int y7 = 320 - GameData.hudSpriteRects[8][3] - 20;
            drawRegion(graphics, bgImage, GameData.hudSpriteRects[1][0], GameData.hudSpriteRects[1][1], GameData.hudSpriteRects[1][2], GameData.hudSpriteRects[1][3], x7, y7);
            // A first value of -1 marks an empty queue slot. The pressed-button sheet has eight
            // rows; slot 0 uses its right half and slot 1 its left half.
            if (cars[0].queue[0][0] != -1) {
                drawRegion(graphics, buttonPressedImage, buttonPressedImage.getWidth() >> 1, cars[0].queue[0][0] * (buttonPressedImage.getHeight() / 8), buttonPressedImage.getWidth() >> 1, buttonPressedImage.getHeight() / 8, x7 + 3, y7 + 3);
                // buttonFocusImage holds cells 7 pixels wide, one per queued value.
                drawRegion(graphics, buttonFocusImage, cars[0].queue[0][1] * 7, 0, 7, 10, x7 + 15, y7 + 15);
            }
            int x8 = 240 - GameData.hudSpriteRects[8][2] - 25;
            y7 += 20;
            drawRegion(graphics, bgImage, GameData.hudSpriteRects[8][0], GameData.hudSpriteRects[8][1], GameData.hudSpriteRects[8][2], GameData.hudSpriteRects[8][3], x8, y7);
            if (cars[0].queue[1][0] != -1) {
                drawRegion(graphics, buttonPressedImage, 0, cars[0].queue[1][0] * (buttonPressedImage.getHeight() / 8), buttonPressedImage.getWidth() >> 1, buttonPressedImage.getHeight() / 8, x8 + 6, y7 + 6);
                drawRegion(graphics, buttonFocusImage, cars[0].queue[1][1] * 7, 0, 7, 10, x8 + 20, y7 + 20);
            }
            int y8 = 320 - GameData.hudSpriteRects[3][3];
            drawRegion(graphics, bgImage, GameData.hudSpriteRects[3][0], GameData.hudSpriteRects[3][1], GameData.hudSpriteRects[3][2], GameData.hudSpriteRects[3][3], 0, y8, 2);
            y8 += 29;
            int gaugeWidth = GameData.hudSpriteRects[4][2] * cars[0].getBoostLevel() / 100;
            graphics.setClip(66, y8, gaugeWidth, GameData.hudSpriteRects[4][3]);
            drawRegion(graphics, bgImage, GameData.hudSpriteRects[4][0], GameData.hudSpriteRects[4][1], GameData.hudSpriteRects[4][2], GameData.hudSpriteRects[4][3], 66, y8);
            graphics.setClip(0, 0, 240, 320);
            if (cars[0].getBoostLevel() == 100) {
                int flash = 0;
                // The flash frame alternates every two ticks, and the extra transform is applied
                // only when tick / 2 is 2.
                if (tick / 2 == 2) flash = 1;
                drawRegion(graphics, boostFlashImage, 0, tick / 2 % 2 * (boostFlashImage.getHeight() >> 1), boostFlashImage.getWidth(), boostFlashImage.getHeight() >> 1, 66, y8 - 1, flash);
            }
            y8 += 7;
            // Pips scale energy to tenths of getSpeed() and are capped at 10, using sprites 10 to
            // 19. getSpeed() must not return 0.
            int pips = cars[0].energy * 10 / cars[0].getSpeed();
            for (int p = 0; p < (pips > 10 ? 10 : pips); p++) {
                drawRegion(graphics, bgImage, GameData.hudSpriteRects[p + 10][0], GameData.hudSpriteRects[p + 10][1], GameData.hudSpriteRects[p + 10][2], GameData.hudSpriteRects[p + 10][3], 34 - (GameData.hudSpriteRects[p + 10][2] >> 1), y8 - GameData.hudSpriteRects[p + 10][3]);
            }
            drawTile(graphics, 46, 290, cars[0].energy);
            if (hintShown && blinkPhase > 2) {
                // Centres the text. The subtraction binds before the shift, giving (240 - width)
                // >> 1.
                drawOutlinedText(GameData.operationHints[1], 240 - this.font.stringWidth(GameData.operationHints[1]) >> 1, 290);
            }
            // A blinkPhase2 of 2 hides the badge. Style 2 draws the same frame with transform 2.
            if (comboCount != 0 && blinkPhase2 != 2 && badgeStyle == 1) {
                drawRegion(graphics, badgeImage2, 0, blinkPhase2 * (badgeImage2.getHeight() >> 1), badgeImage2.getWidth(), badgeImage2.getHeight() >> 1, 240 - badgeImage2.getWidth() >> 1, 320 - badgeImage2.getHeight() >> 1);
            } else if (comboCount != 0 && blinkPhase2 != 2 && badgeStyle == 2) {
                drawRegion(graphics, badgeImage2, 0, blinkPhase2 * (badgeImage2.getHeight() >> 1), badgeImage2.getWidth(), badgeImage2.getHeight() >> 1, 240 - badgeImage2.getWidth() >> 1, 320 - badgeImage2.getHeight() >> 1, 2);
            }
            if (gameState == 1 && startTime != 0L) {
                int countdown;
                // Counts 2, 1, 0 over the first three seconds and then stays at -1. Elapsed 2.5 s
                // gives sprite 0, and 3 s or more gives sprite 3.
                if ((countdown = 2 - (int) ((System.currentTimeMillis() - startTime) / 1000L)) < -1) countdown = -1;
                if (countdown == -1) {
                    drawRegion(graphics, dotImage, GameData.carSpriteRects[3][0], GameData.carSpriteRects[3][1], GameData.carSpriteRects[3][2], GameData.carSpriteRects[3][3], 240 - GameData.carSpriteRects[3][2] >> 1, 320 - GameData.carSpriteRects[3][3] >> 1);
                } else {
                    drawRegion(graphics, dotImage, GameData.carSpriteRects[countdown][0], GameData.carSpriteRects[countdown][1], GameData.carSpriteRects[countdown][2], GameData.carSpriteRects[countdown][3], 240 - GameData.carSpriteRects[countdown][2] >> 1, 320 - GameData.carSpriteRects[countdown][3] >> 1);
                }
            } else if (gameState == 2) {
                graphics.setColor(0);
                for (int line = 0; line < fadeHeight; line++) {
                    graphics.fillRect(0, line << 1, 240, 1);
                }
                // The fade blackens every other scanline, so 160 lines cover all 320 pixels. Until
                // then this returns, and every overlay below is skipped.
                if (fadeHeight != 160) return;
                // Centres up to five rows vertically. With rows 40 pixels high plus the 10-pixel
                // gap, five rows give (320 - 250) >> 1 = 35.
                int listTop = 320 - (resultRowImage.getHeight() + 10) * (cars.length > 5 ? 5 : cars.length) >> 1;
                int listIndex = 0;
                // At most five rows are shown. Rows before shownResultRows are settled, and the
                // row equal to shownResultRows is the one still sliding in at barX, so the bound
                // is inclusive.
                for (; listIndex < resultOrder.length && unitCount < 5 && unitCount <= shownResultRows; unitCount++, listIndex++) {
                    // The fifth row is kept for the player when the player has not been listed yet.
                    if (unitCount == 4 && foundLine == 0) {
                        // The fifth row is reserved for the player, so this skips ahead to the
                        // entry equal to 0; resultOrder must contain 0 at or after this index, or
                        // the loop runs past the end of the array.
                        for (; resultOrder[listIndex] != 0; listIndex++) ;
                    }
                    if (unitCount < shownResultRows) {
                        int rowX = 240 - resultRowImage.getWidth() >> 1;
                        int rowY = listTop + unitCount * (resultRowImage.getHeight() + 10);
                        drawImageAt(graphics, resultRowImage, rowX, rowY);
                        drawImageAt(graphics, currentHeadImages[resultOrder[listIndex]], rowX + 20, rowY + 8);
                        if (resultOrder[listIndex] == 0) {
                            foundLine = 1;
                            drawImageAt(graphics, playerMarkerImage, rowX - playerMarkerImage.getWidth(), rowY + (resultRowImage.getHeight() - playerMarkerImage.getHeight() >> 1));
                        }
                        // The place sprite is chosen by listIndex rather than unitCount, so a
                        // player row pulled up into the fifth slot still shows the player's real
                        // place.
                        drawRegion(graphics, focusImage, GameData.titleSpriteRects[listIndex][0], GameData.titleSpriteRects[listIndex][1], GameData.titleSpriteRects[listIndex][2], GameData.titleSpriteRects[listIndex][3], rowX + 48, rowY + 17 - GameData.titleSpriteRects[listIndex][3]);
                        drawCounter(graphics, rowX + 97, rowY + 21, resultTimes[listIndex] % 100 % 10);
                        rowX -= 7;
                        drawCounter(graphics, rowX + 97, rowY + 21, resultTimes[listIndex] % 100 / 10);
                        rowX -= 7;
                        drawCounter(graphics, rowX + 97, rowY + 21, -1);
                        rowX -= 7;
                        drawCounter(graphics, rowX + 97, rowY + 21, resultTimes[listIndex] % 6000 / 100 % 10);
                        rowX -= 7;
                        drawCounter(graphics, rowX + 97, rowY + 21, resultTimes[listIndex] % 6000 / 100 / 10);
                        rowX -= 7;
                        drawCounter(graphics, rowX + 97, rowY + 21, -1);
                        rowX -= 7;
                        drawCounter(graphics, rowX + 97, rowY + 21, resultTimes[listIndex] / 6000 % 10);
                        rowX -= 7;
                        drawCounter(graphics, rowX + 97, rowY + 21, resultTimes[listIndex] / 6000 / 10);
                    } else if (shownResultRows <= 5) {
                        int rowX = barX;
                        int rowY = listTop + unitCount * (resultRowImage.getHeight() + 10);
                        drawImageAt(graphics, resultRowImage, rowX, rowY);
                        drawImageAt(graphics, currentHeadImages[resultOrder[listIndex]], rowX + 20, rowY + 8);
                        if (resultOrder[listIndex] == 0) {
                            foundLine = 1;
                        }
                        drawRegion(graphics, focusImage, GameData.titleSpriteRects[listIndex][0], GameData.titleSpriteRects[listIndex][1], GameData.titleSpriteRects[listIndex][2], GameData.titleSpriteRects[listIndex][3], rowX + 48, rowY + 17 - GameData.titleSpriteRects[listIndex][3]);
                        drawCounter(graphics, rowX + 97, rowY + 21, resultTimes[listIndex] % 100 % 10);
                        rowX -= 7;
                        drawCounter(graphics, rowX + 97, rowY + 21, resultTimes[listIndex] % 100 / 10);
                        rowX -= 7;
                        drawCounter(graphics, rowX + 97, rowY + 21, -1);
                        rowX -= 7;
                        drawCounter(graphics, rowX + 97, rowY + 21, resultTimes[listIndex] % 6000 / 100 % 10);
                        rowX -= 7;
                        drawCounter(graphics, rowX + 97, rowY + 21, resultTimes[listIndex] % 6000 / 100 / 10);
                        rowX -= 7;
                        drawCounter(graphics, rowX + 97, rowY + 21, -1);
                        rowX -= 7;
                        drawCounter(graphics, rowX + 97, rowY + 21, resultTimes[listIndex] / 6000 % 10);
                        rowX -= 7;
                        drawCounter(graphics, rowX + 97, rowY + 21, resultTimes[listIndex] / 6000 / 10);
                    }
                }
            }
            if (currentMode != -1) {
                drawRegion(graphics, dotImage, GameData.carSpriteRects[6][0], GameData.carSpriteRects[6][1], GameData.carSpriteRects[6][2], GameData.carSpriteRects[6][3], 120 - GameData.carSpriteRects[6][2] - 25, 320 - GameData.carSpriteRects[6][3] >> 1);
                // currentMode must be at least 1 here, because sprite currentMode - 1 sits between
                // sprites 6 and 7.
                drawRegion(graphics, dotImage, GameData.carSpriteRects[currentMode - 1][0], GameData.carSpriteRects[currentMode - 1][1], GameData.carSpriteRects[currentMode - 1][2], GameData.carSpriteRects[currentMode - 1][3], 240 - GameData.carSpriteRects[currentMode - 1][2] >> 1, 320 - GameData.carSpriteRects[currentMode - 1][3] >> 1);
                drawRegion(graphics, dotImage, GameData.carSpriteRects[7][0], GameData.carSpriteRects[7][1], GameData.carSpriteRects[7][2], GameData.carSpriteRects[7][3], 145, 320 - GameData.carSpriteRects[7][3] >> 1);
            }
            if (cars[0].isMoving() && gameState == 3) {
                // White (0xFFFFFF) lines are drawn 50 pixels above the car, and grey (0xA0A0A0)
                // lines at the wheels.
                graphics.setColor(16777215);
                for (int k = 0; k < currentLineCount(); k++)
                    graphics.drawLine(cars[0].screenX + GameData.physicsVectors[lineIndexA[k]][0], cars[0].screenY + GameData.physicsVectors[lineIndexA[k]][1] - 50, cars[0].screenX + GameData.physicsVectors[lineIndexA[k]][2], cars[0].screenY + GameData.physicsVectors[lineIndexA[k]][3] - 50);
                graphics.setColor(10526880);
                for (int k = 0; k < currentLineCountB(); k++)
                    graphics.drawLine(cars[0].screenX + GameData.wheelOffsets[lineIndexB[k]][0], cars[0].screenY + GameData.wheelOffsets[lineIndexB[k]][1], cars[0].screenX + GameData.wheelOffsets[lineIndexB[k]][2], cars[0].screenY + GameData.wheelOffsets[lineIndexB[k]][3]);
            }
            if (bonusRound) {
                drawOutlinedText(GameData.autoDrivingText, 240 - this.font.stringWidth(GameData.autoDrivingText) >> 1, 160);
            }
            return;
        }
    }

}
