import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas for a node map (updateState) and a three-step selection flow: group at selectStep 0, car
 * at 1, option dialog at 2 (handleAction, paintScreen2). Drawing assumes a 240x320 screen
 * throughout.
 */
public final class GameScreen extends BaseCanvas implements Runnable, CommandListener {

    private Hud hud = null;
    private Image titleImage2 = null;
    private Image carSheet = null;
    private Image bgImage = null;
    private Image spriteSheet = null;
    /**
     * Indexed by selectedGroup, with group 6 mapped to 0.
     */
    private Image[] bannerImages = new Image[6];
    // small car preview images
    private Image[] carImages = new Image[13];
    private Image[] headImages = new Image[7];
    private Image titleImage = null;
    private Image hpImage = null;
    private Image[] itemImages = null;
    private Image[] barImages = new Image[3];

    private Image panelImage = null;

    private Image imageL = null;
    private Image chooseEnemyImage = null;
    private Image selectEnemyImage = null;
    private Image detailImage = null;
    private Image[] numberImages = new Image[6];

    private Image backImage = null;

    private Graphics graphics = null;
    private byte[][][][] frameData = new byte[6][][][];

    // bit flags of the keys pressed since the last update
    private int pendingInput = 0;

    private boolean touchEnabled = true;
    private int frameCounter = 0;

    private int phase = 0;

    /**
     * Parallel to itemImages: entry i is the car id whose image is itemImages[i].
     */
    private byte[] carIds = null;
    private byte[] extraData = null;
    private byte slotIndex = 0;
    private int rowCount = 0;
    private int maxUnlocked;
    private int carCount = 0;
    private byte[] itemTypes = null;
    private boolean[] drawnFlags = new boolean[4];
    private byte blinkPhase = 0;
    private short offsetX = 0;
    private short dragX = 0;
    private short dragY = 0;
    private byte pulseValue = 0;
    private byte[] bonusFlags = null;
    private boolean[] bonusDone = null;
    private boolean pulseRising = true;
    private boolean blinkOn = false;
    private byte blinkPeriod = 5;
    private byte blinkTimer = 0;
    private byte currentNode = -1;
    private byte targetNode = 0;
    private byte moveStep = 0;
    private short offsetLimit = 120;
    private String titleText = null;
    private String subtitleText = null;
    private byte selectedGroup = 0;
    private byte groupCount = 7;
    private byte selectStep = 0;
    private byte selectedCar = 0;
    private byte optionRow = 0;
    private byte listTop = 0;
    private byte visibleRows = 3;
    private byte allGroupIndex = -1;
    private byte firstOptionValue = 1;
    private byte secondOptionValue = 0;
    private short bounceOffset = 0;
    private short bounceLimit = 0;
    public static byte currentMode = -1;
    private byte topBadge = -1;
    private byte sideBadge = -1;
    private byte bottomBadge = -1;
    private byte animFrame = 0;
    private boolean showArrows = false;
    private short panelY = 0;
    private short clipHeight = 0;
    private short leftX = 0;
    private short centerX = 0;
    private short dustX = 0;
    private short dustY = 0;
    private short previewX = 0;
    private short iconX = 0;
    private short progressHeight = 0;
    private int[] barWidths = new int[7];

    private void updateState() {
        if (titleText != GameData.confirmText) {
            titleText = GameData.confirmText;
        }
        if (subtitleText != GameData.backText) {
            subtitleText = GameData.exitConfirm;
        }
        // Keys pressed while the cursor is still sliding are dropped, so a new move can only start
        // once currentNode has caught up with targetNode.
        if (currentNode != targetNode) {
            pendingInput = 0;
        }
        // Either confirm bit (0x100 or 0x10) takes priority over every other key and leaves
        // through setScreen(11). Otherwise back (0x200) goes to setScreen(27), and only one
        // direction is handled per update, tested in the order 4, 1, 8, 2.
        if ((pendingInput & 0x100) != 256 && (pendingInput & 0x10) != 16) {
            if ((pendingInput & 0x200) == 512) {
                setScreen(27, null);
            } else if ((pendingInput & 4) == 4) {
                // move to a neighbouring node that lies in the pressed direction
                if (targetNode == currentNode) {
                    if (targetNode != 0 && targetNode != 13) {
                        // A middle node moves left only when at most one neighbour lies further
                        // left. If both do, nothing happens; if one does, the target steps one
                        // index toward it. Nodes 0 and 13 are handled apart so that index -1 and
                        // 14 are never read.
                        if (GameData.finishSpriteRects[currentNode - 1][0] >= GameData.finishSpriteRects[currentNode][0]
                                || GameData.finishSpriteRects[currentNode + 1][0] >= GameData.finishSpriteRects[currentNode][0]) {
                            if (GameData.finishSpriteRects[currentNode - 1][0] < GameData.finishSpriteRects[currentNode][0]) {
                                targetNode--;
                                if (targetNode < 0) {
                                    targetNode = 0;
                                }
                            } else if (GameData.finishSpriteRects[currentNode + 1][0] < GameData.finishSpriteRects[currentNode][0]) {
                                targetNode++;
                                // Forward steps are capped by maxUnlocked first and then by the
                                // last node, 13.
                                if (targetNode > maxUnlocked) {
                                    targetNode = (byte) maxUnlocked;
                                }
                                if (targetNode > 13) {
                                    targetNode = 13;
                                }
                            }
                        }
                    } else if (targetNode == 0) {
                        if (GameData.finishSpriteRects[currentNode + 1][0] < GameData.finishSpriteRects[currentNode][0]) {
                            targetNode++;
                            if (targetNode > maxUnlocked) {
                                targetNode = (byte) maxUnlocked;
                            }
                            if (targetNode > 13) {
                                targetNode = 13;
                            }
                        }
                    } else if (targetNode == 13) {
                        if (GameData.finishSpriteRects[currentNode - 1][0] < GameData.finishSpriteRects[currentNode][0]) {
                            targetNode--;
                            if (targetNode < 0) {
                                targetNode = 0;
                            }
                        }
                    }
                }
            } else if ((pendingInput & 1) == 1) {
                if (targetNode == currentNode) {
                    if (targetNode != 0 && targetNode != 13) {
                        if (GameData.finishSpriteRects[currentNode - 1][1] >= GameData.finishSpriteRects[currentNode][1]
                                || GameData.finishSpriteRects[currentNode + 1][1] >= GameData.finishSpriteRects[currentNode][1]) {
                            if (GameData.finishSpriteRects[currentNode - 1][1] < GameData.finishSpriteRects[currentNode][1]) {
                                targetNode--;
                                if (targetNode < 0) {
                                    targetNode = 0;
                                }
                            } else if (GameData.finishSpriteRects[currentNode + 1][1] < GameData.finishSpriteRects[currentNode][1]) {
                                targetNode++;
                                if (targetNode > maxUnlocked) {
                                    targetNode = (byte) maxUnlocked;
                                }
                                if (targetNode > 13) {
                                    targetNode = 13;
                                }
                            }
                        }
                    } else if (targetNode == 0) {
                        if (GameData.finishSpriteRects[currentNode + 1][1] < GameData.finishSpriteRects[currentNode][1]) {
                            targetNode++;
                            if (targetNode > maxUnlocked) {
                                targetNode = (byte) maxUnlocked;
                            }
                            if (targetNode > 13) {
                                targetNode = 13;
                            }
                        }
                    } else if (targetNode == 13) {
                        if (GameData.finishSpriteRects[currentNode - 1][1] < GameData.finishSpriteRects[currentNode][1]) {
                            targetNode--;
                            if (targetNode < 0) {
                                targetNode = 0;
                            }
                        }
                    }
                }
            } else if ((pendingInput & 8) == 8) {
                if (targetNode == currentNode) {
                    // At node 9 the target is preset to 10 before the neighbour test. The test
                    // still compares around node 9 but steps from 10, so the result can be 9, 10,
                    // or 11 capped by maxUnlocked.
                    if (currentNode == 9) {
                        targetNode = 10;
                    }
                    if (targetNode != 0 && targetNode != 13) {
                        if (GameData.finishSpriteRects[currentNode - 1][0] <= GameData.finishSpriteRects[currentNode][0]
                                || GameData.finishSpriteRects[currentNode + 1][0] <= GameData.finishSpriteRects[currentNode][0]) {
                            if (GameData.finishSpriteRects[currentNode - 1][0] > GameData.finishSpriteRects[currentNode][0]) {
                                targetNode--;
                                if (targetNode < 0) {
                                    targetNode = 0;
                                }
                            } else if (GameData.finishSpriteRects[currentNode + 1][0] > GameData.finishSpriteRects[currentNode][0]) {
                                targetNode++;
                                if (targetNode > maxUnlocked) {
                                    targetNode = (byte) maxUnlocked;
                                }
                                if (targetNode > 13) {
                                    targetNode = 13;
                                }
                            }
                        }
                    } else if (targetNode == 0) {
                        if (GameData.finishSpriteRects[currentNode + 1][0] > GameData.finishSpriteRects[currentNode][0]) {
                            targetNode++;
                            if (targetNode > maxUnlocked) {
                                targetNode = (byte) maxUnlocked;
                            }
                            if (targetNode > 13) {
                                targetNode = 13;
                            }
                        }
                    } else if (targetNode == 13) {
                        if (GameData.finishSpriteRects[currentNode - 1][0] > GameData.finishSpriteRects[currentNode][0]) {
                            targetNode--;
                            if (targetNode < 0) {
                                targetNode = 0;
                            }
                        }
                    }
                }
            } else if ((pendingInput & 2) == 2) {
                if (targetNode == currentNode) {
                    if (targetNode != 0 && targetNode != 13) {
                        if (GameData.finishSpriteRects[currentNode - 1][1] <= GameData.finishSpriteRects[currentNode][1]
                                || GameData.finishSpriteRects[currentNode + 1][1] <= GameData.finishSpriteRects[currentNode][1]) {
                            if (GameData.finishSpriteRects[currentNode - 1][1] > GameData.finishSpriteRects[currentNode][1]) {
                                targetNode--;
                                if (targetNode < 0) {
                                    targetNode = 0;
                                }
                            } else if (GameData.finishSpriteRects[currentNode + 1][1] > GameData.finishSpriteRects[currentNode][1]) {
                                targetNode++;
                                if (targetNode > maxUnlocked) {
                                    targetNode = (byte) maxUnlocked;
                                }
                                if (targetNode > 13) {
                                    targetNode = 13;
                                }
                            }
                        }
                    } else if (targetNode == 0) {
                        if (GameData.finishSpriteRects[currentNode + 1][1] > GameData.finishSpriteRects[currentNode][1]) {
                            targetNode++;
                            if (targetNode > maxUnlocked) {
                                targetNode = (byte) maxUnlocked;
                            }
                            if (targetNode > 13) {
                                targetNode = 13;
                            }
                        }
                    } else if (targetNode == 13) {
                        if (GameData.finishSpriteRects[currentNode - 1][1] > GameData.finishSpriteRects[currentNode][1]) {
                            targetNode--;
                            if (targetNode < 0) {
                                targetNode = 0;
                            }
                        }
                    }
                }
            }
        } else {
            setScreen(11, null);
        }

        // pulseValue runs up to 11 and back down to -1 before turning, so its range is -1..11.
        if (pulseRising) {
            pulseValue++;
            if (pulseValue > 10) {
                pulseRising = !pulseRising;
            }
        } else {
            pulseValue--;
            if (pulseValue < 0) {
                pulseRising = !pulseRising;
            }
        }
        // Each bonus entry pulses the same way as pulseValue, so bonusDone must be at least as
        // long as bonusFlags.
        if (bonusFlags != null) {
            for (int idx = 0; idx < bonusFlags.length; idx++) {
                if (bonusDone[idx]) {
                    bonusFlags[idx]++;
                    if (bonusFlags[idx] > 10) {
                        bonusDone[idx] = !bonusDone[idx];
                    }
                } else {
                    bonusFlags[idx]--;
                    if (bonusFlags[idx] < 0) {
                        bonusDone[idx] = !bonusDone[idx];
                    }
                }
            }
        }

        // blinkTimer cycles through 0..blinkPeriod, so 6 values with the default of 5. blinkOn
        // flips on every call regardless of the timer.
        blinkTimer++;
        if (blinkTimer > blinkPeriod) {
            blinkTimer = 0;
        }
        blinkOn = !blinkOn;
        int delta = 0;
        int deltaY = 0;
        // slide the cursor towards the target node over ten steps
        if (currentNode != targetNode) {
            // The cursor offset grows by a tenth of the gap per call, rounded toward zero, and
            // snaps after 11 calls. For example, a gap of 45 adds 4 per call; at the snap dragX
            // and dragY return to 0. delta stays 0 when no slide is running.
            delta = GameData.finishSpriteRects[currentNode][0] - GameData.finishSpriteRects[targetNode][0];
            int dy = GameData.finishSpriteRects[currentNode][1] - GameData.finishSpriteRects[targetNode][1];
            dragX += delta / 10;
            dragY += dy / 10;
            moveStep++;
            if (moveStep > 10) {
                currentNode = targetNode;
                moveStep = 0;
                dragX = 0;
                dragY = 0;
            }
        }
        // The map scrolls only during a slide, and only once the target is within 20 px of either
        // screen edge. offsetX is kept at or below 0, and this branch also keeps it at or above
        // -240.
        if (GameData.finishSpriteRects[targetNode][0] + offsetX >= 220) {
            offsetX += delta / 10;
            if (offsetX < -240) {
                offsetX = -240;
            }
        }
        if (GameData.finishSpriteRects[targetNode][0] + offsetX <= 20) {
            offsetX += delta / 10;
            if (offsetX > 0) {
                offsetX = 0;
            }
        }
        if (offsetX > 0) {
            offsetX = 0;
        }
        // Every key is acted on at most once; the bits are cleared even when nothing used them.
        pendingInput = 0;
    }

    private void paintScreen2() {
        // The tile count comes from the width of partsSpriteRects[3], while the step is
        // backImage's width, so the two must match to cover the screen. For example, width 50
        // gives 240/50+1 = 5 tiles, or 250 px.
        int count = 240 / GameData.partsSpriteRects[3][2] + 1;
        for (int col = 0; col < count; col++) {
            drawImage(graphics, backImage, col * backImage.getWidth(), 0);
        }
        drawSprite(graphics, spriteSheet, GameData.partsSpriteRects[0][0], GameData.partsSpriteRects[0][1],
                GameData.partsSpriteRects[0][2], GameData.partsSpriteRects[0][3], 0, panelY);

        // The group buttons are drawn only while clipHeight is 0. The selected one gets hpImage 3
        // px outside the button; the others get titleImage over the head.
        if (clipHeight == 0) {
            for (int col = 0; col < GameData.menuButtonRects.length; col++) {
                drawImage(graphics, headImages[col], GameData.menuButtonRects[col][0] + 2,
                        panelY + GameData.menuButtonRects[col][1] + 2);
                if (col == selectedGroup) {
                    drawImage(graphics, hpImage, GameData.menuButtonRects[col][0] - 3,
                            panelY + GameData.menuButtonRects[col][1] - 3);
                } else {
                    drawImage(graphics, titleImage, GameData.menuButtonRects[col][0] + 2,
                            panelY + GameData.menuButtonRects[col][1] + 2);
                }
            }
        }

        // The same part is revealed clipHeight pixels at a time. This copy is mirrored and grows
        // upward from its bottom edge, while the next one grows downward from its top.
        graphics.setClip(GameData.smallIconRects[7][0],
                panelY + GameData.smallIconRects[7][1] + GameData.partsSpriteRects[5][3] - clipHeight,
                GameData.partsSpriteRects[5][2], clipHeight);
        drawSpriteMode(graphics, spriteSheet, GameData.partsSpriteRects[5][0], GameData.partsSpriteRects[5][1],
                GameData.partsSpriteRects[5][2], GameData.partsSpriteRects[5][3], GameData.smallIconRects[7][0],
                panelY + GameData.smallIconRects[7][1], 1);
        graphics.setClip(GameData.smallIconRects[6][0], panelY + GameData.smallIconRects[6][1],
                GameData.partsSpriteRects[5][2], clipHeight);
        drawSprite(graphics, spriteSheet, GameData.partsSpriteRects[5][0], GameData.partsSpriteRects[5][1],
                GameData.partsSpriteRects[5][2], GameData.partsSpriteRects[5][3], GameData.smallIconRects[6][0],
                panelY + GameData.smallIconRects[6][1]);

        // Each clipped section resets the clip to the full screen so later draws are not cut.
        graphics.setClip(0, 0, 240, 320);

        if (selectStep == 1) {
            drawSprite(graphics, panelImage, GameData.trackSpriteRects[18][0], GameData.trackSpriteRects[18][1],
                    GameData.trackSpriteRects[18][2], GameData.trackSpriteRects[18][3], 93, 24);
        } else if (selectStep == 2) {
            drawSprite(graphics, panelImage, GameData.trackSpriteRects[19][0], GameData.trackSpriteRects[19][1],
                    GameData.trackSpriteRects[19][2], GameData.trackSpriteRects[19][3], 93, 24);
        }

        drawSprite(graphics, spriteSheet, GameData.partsSpriteRects[1][0], GameData.partsSpriteRects[1][1],
                GameData.partsSpriteRects[1][2], GameData.partsSpriteRects[1][3], leftX,
                GameData.partsSpriteRects[0][3]);
        if (sideBadge != -1) {
            drawSprite(graphics, spriteSheet, GameData.partsSpriteRects[19 + sideBadge][0],
                    GameData.partsSpriteRects[19 + sideBadge][1], GameData.partsSpriteRects[19 + sideBadge][2],
                    GameData.partsSpriteRects[19 + sideBadge][3], leftX + GameData.smallIconRects[2 + sideBadge][0],
                    GameData.partsSpriteRects[0][3] + GameData.smallIconRects[2 + sideBadge][1]);
        }
        // barWidths[row] clips the bar image so only that many pixels show. bountyThresholds gives
        // each row's y offset and must not have more than 7 entries.
        for (int row = 0; row < GameData.bountyThresholds.length; row++) {
            graphics.setClip(leftX + 27, GameData.partsSpriteRects[0][3] + GameData.bountyThresholds[row],
                    barWidths[row], barImages[0].getHeight());
            drawImage(graphics, barImages[0], leftX + 27, GameData.partsSpriteRects[0][3] + GameData.bountyThresholds[row]);

        }
        graphics.setClip(0, 0, 240, 320);

        int spare = 0;
        drawSprite(graphics, spriteSheet, GameData.partsSpriteRects[14][0], GameData.partsSpriteRects[14][1],
                GameData.partsSpriteRects[14][2], GameData.partsSpriteRects[14][3], centerX + 14,
                dustX + GameData.partsSpriteRects[0][3] + 9);
        drawImage(graphics, imageL, centerX + 27, dustX + GameData.partsSpriteRects[0][3] + 9
                + (selectedCar - listTop) * imageL.getHeight() + 3);
        if (itemImages != null) {
            // Only visibleRows entries starting at listTop are drawn. The highlight above sits at
            // the same (row - listTop) slot as the selected car.
            for (int row = listTop; row < carIds.length && row - listTop < visibleRows; row++) {
                drawPanel(graphics, 6 + carIds[row], centerX + 25,
                        dustX + GameData.partsSpriteRects[0][3] + 9 + (row - listTop) * imageL.getHeight() + 3, 0);
            }
        }

        if (selectStep == 0) {
            // Because >> binds looser than + and -, this is (320 - h + 40) / 2: centred
            // vertically, then 20 px lower. For example, h = 100 gives 130.
            drawSprite(graphics, spriteSheet, GameData.partsSpriteRects[2][0], GameData.partsSpriteRects[2][1],
                    GameData.partsSpriteRects[2][2], GameData.partsSpriteRects[2][3], 120 - offsetLimit
                            - GameData.partsSpriteRects[2][2], 320 - GameData.partsSpriteRects[2][3] + 40 >> 1);
            drawSpriteMode(graphics, spriteSheet, GameData.partsSpriteRects[2][0], GameData.partsSpriteRects[2][1],
                    GameData.partsSpriteRects[2][2], GameData.partsSpriteRects[2][3], 120 + offsetLimit, 320
                            - GameData.partsSpriteRects[2][3] + 40 >> 1, 2);
            if (phase == 0) {
                // The clip keeps the scrolling text inside the two panel halves, inset 28 px on
                // each side.
                graphics.setClip(120 - GameData.partsSpriteRects[2][2] + 28, (320 - GameData.partsSpriteRects[2][3] + 40 >> 1) + 21, (GameData.partsSpriteRects[2][2]-28)<<1, GameData.partsSpriteRects[2][3] - 42);
                // The value returned here sets how far the text may scroll before handleAction
                // restarts it.
                bounceLimit = drawTextWidth(GameData.characterBios[selectedGroup], graphics, GameData.seedA, 120
                        - GameData.partsSpriteRects[2][2] + 28, (320 - GameData.partsSpriteRects[2][3] + 40 >> 1) + 21
                        + bounceOffset, (GameData.partsSpriteRects[2][2]-28)<<1);
                // The text is drawn a second time one pixel to the right with GameData.seedB, over
                // the same clip and scroll offset.
                drawTextWidth(GameData.characterBios[selectedGroup], graphics, GameData.seedB, 120
                        - GameData.partsSpriteRects[2][2] + 28 + 1, (320 - GameData.partsSpriteRects[2][3] + 40 >> 1) + 21 + bounceOffset, (GameData.partsSpriteRects[2][2]-28)<<1);
                graphics.setClip(0, 0, 240, 320);
            }
        }
        drawSprite(graphics, spriteSheet, GameData.partsSpriteRects[2][0], GameData.partsSpriteRects[2][1],
                GameData.partsSpriteRects[2][2], GameData.partsSpriteRects[2][3], centerX, GameData.partsSpriteRects[0][3] + 9);
        if (bottomBadge != -1) {
            drawSprite(graphics, spriteSheet, GameData.partsSpriteRects[15 + bottomBadge][0],
                    GameData.partsSpriteRects[15 + bottomBadge][1], GameData.partsSpriteRects[15 + bottomBadge][2],
                    GameData.partsSpriteRects[15 + bottomBadge][3], centerX + GameData.smallIconRects[5][0],
                    GameData.partsSpriteRects[0][3] + GameData.smallIconRects[5][1]
                            - GameData.partsSpriteRects[15 + bottomBadge][3] / 2 + 9);
        }
        if (showArrows) {
            drawSprite(graphics, spriteSheet, GameData.partsSpriteRects[4][0], GameData.partsSpriteRects[4][1],
                    GameData.partsSpriteRects[4][2], GameData.partsSpriteRects[4][3], GameData.smallIconRects[0][0],
                    panelY + GameData.smallIconRects[0][1]);
            drawSpriteMode(graphics, spriteSheet, GameData.partsSpriteRects[4][0], GameData.partsSpriteRects[4][1],
                    GameData.partsSpriteRects[4][2], GameData.partsSpriteRects[4][3], GameData.smallIconRects[1][0],
                    panelY + GameData.smallIconRects[1][1], 2);
        }

        if (topBadge != -1) {
            drawSprite(graphics, spriteSheet, GameData.partsSpriteRects[6 + topBadge][0],
                    GameData.partsSpriteRects[6 + topBadge][1], GameData.partsSpriteRects[6 + topBadge][2],
                    GameData.partsSpriteRects[6 + topBadge][3], 240 - GameData.partsSpriteRects[6 + topBadge][2] >> 1,
                    GameData.partsSpriteRects[0][3]);
            drawSprite(graphics, spriteSheet, GameData.partsSpriteRects[6 + topBadge][0],
                    GameData.partsSpriteRects[6 + topBadge][1], GameData.partsSpriteRects[6 + topBadge][2],
                    GameData.partsSpriteRects[6 + topBadge][3], 240 - GameData.partsSpriteRects[6 + topBadge][2] >> 1,
                    GameData.partsSpriteRects[0][3] + GameData.partsSpriteRects[2][3]
                            - GameData.partsSpriteRects[6 + topBadge][2] + topBadge * 3);
        }
        drawSprite(graphics, spriteSheet, GameData.partsSpriteRects[12][0], GameData.partsSpriteRects[12][1],
                GameData.partsSpriteRects[12][2], GameData.partsSpriteRects[12][3], previewX
                        + GameData.partsSpriteRects[8 + animFrame % 4][2], 290
                        - GameData.partsSpriteRects[12][3] + 9);
        int r0 = 0;
        // the second half of the animation is drawn mirrored
        if (animFrame / 4 > 0) {
            r0 = 1;
        }
        drawSpriteMode(graphics, spriteSheet, GameData.partsSpriteRects[8 + animFrame % 4][0],
                GameData.partsSpriteRects[8 + animFrame % 4][1], GameData.partsSpriteRects[8 + animFrame % 4][2],
                GameData.partsSpriteRects[8 + animFrame % 4][3], previewX, 290
                        - GameData.partsSpriteRects[8 + animFrame % 4][3] / 2, r0);
        // The banner is revealed progressHeight pixels tall, centred on y 290, so it opens from
        // the middle outward.
        graphics.setClip(previewX + GameData.smallIconRects[8][0], 290 - progressHeight / 2,
                bannerImages[0].getWidth(), progressHeight);
        // bannerImages has only 6 entries, so group 6 shows banner 0.
        drawImage(graphics, bannerImages[selectedGroup == 6 ? (byte) 0 : selectedGroup], previewX + GameData.smallIconRects[8][0],
                290 - bannerImages[0].getHeight() / 2);

        graphics.setClip(0, 0, 240, 320);
        drawImage(graphics, carImages[selectedGroup], 5, dustY);
        drawSprite(graphics, spriteSheet, GameData.partsSpriteRects[13][0], GameData.partsSpriteRects[13][1],
                GameData.partsSpriteRects[13][2], GameData.partsSpriteRects[13][3], 72, dustY
                        + carImages[selectedGroup].getHeight() - GameData.partsSpriteRects[13][3]);

        drawPanel(graphics, selectedGroup, 90, dustY + carImages[selectedGroup].getHeight()
                - GameData.partsSpriteRects[13][3] + 3, 0);

        if (itemImages != null && itemImages[selectedCar] != null && selectStep != 0) {
            drawImage(graphics, itemImages[selectedCar], iconX, GameData.partsSpriteRects[0][3]);
        }
        if (selectStep == 2) {
            drawSprite(graphics, panelImage, GameData.trackSpriteRects[0][0], GameData.trackSpriteRects[0][1],
                    GameData.trackSpriteRects[0][2], GameData.trackSpriteRects[0][3], 240 - GameData.trackSpriteRects[0][2] >> 1,
                    (320 - chooseEnemyImage.getHeight() >> 1) - 30);

            // Enough middle rows are stacked for the dialog to reach chooseEnemyImage's height.
            // For example, height 120, top cap 50 and row 10 give (120 - 20) / 10 + 1 = 11 rows.
            int rows = (chooseEnemyImage.getHeight() - (GameData.trackSpriteRects[0][3] - 30)) / GameData.trackSpriteRects[1][3] + 1;
            for (int row = 0; row < rows; row++) {
                drawSprite(graphics, panelImage, GameData.trackSpriteRects[1][0], GameData.trackSpriteRects[1][1],
                        GameData.trackSpriteRects[1][2], GameData.trackSpriteRects[1][3], 240 - GameData.trackSpriteRects[1][2] >> 1,
                        (320 - chooseEnemyImage.getHeight() >> 1) - 30 + GameData.trackSpriteRects[0][3] + row * GameData.trackSpriteRects[1][3]);
            }

            drawSprite(graphics, panelImage, GameData.trackSpriteRects[2][0], GameData.trackSpriteRects[2][1],
                    GameData.trackSpriteRects[2][2], GameData.trackSpriteRects[2][3], 240 - GameData.trackSpriteRects[2][2] >> 1, 320
                            + chooseEnemyImage.getHeight() >> 1);
            drawImage(graphics, chooseEnemyImage, 240 - chooseEnemyImage.getWidth() >> 1, 320
                    - chooseEnemyImage.getHeight() >> 1);
            drawFrame(graphics, (240 - chooseEnemyImage.getWidth() >> 1) + 91, (320 - chooseEnemyImage.getHeight() >> 1) + 6, firstOptionValue);
            drawSprite(graphics, detailImage, GameData.carIconRects[secondOptionValue][0], GameData.carIconRects[secondOptionValue][1],
                    GameData.carIconRects[secondOptionValue][2], GameData.carIconRects[secondOptionValue][3], (240 - chooseEnemyImage.getWidth() >> 1) + 69, (320
                            - chooseEnemyImage.getHeight() >> 1) + 32);
            drawImage(graphics, numberImages[secondOptionValue], (240 - chooseEnemyImage.getWidth() >> 1) + 12, (320
                    - chooseEnemyImage.getHeight() >> 1) + 65);

            // Each option row is 28 px below the previous one, and optionRow is only 0 or 1.
            drawImage(graphics, selectEnemyImage, (240 - chooseEnemyImage.getWidth() >> 1) + 54, (320
                    - chooseEnemyImage.getHeight() >> 1) + 1 + optionRow * 28);

        }

    }

    /**
     * Drives the selection flow. Confirm moves forward a step, back moves one step back or leaves
     * the screen, and directions change the group, the car or the dialog values depending on
     * selectStep.
     */
    private void handleAction() {
        if (titleText != GameData.confirmText) {
            titleText = GameData.confirmText;
        }
        if (subtitleText != GameData.backText) {
            subtitleText = GameData.backText;
        }
        if ((pendingInput & 0x100) != 256 && (pendingInput & 0x10) != 16) {
            if ((pendingInput & 0x200) == 512) {
                // Going back into step 0 restarts the description scroll at 30.
                if (selectStep > 0) {
                    selectStep--;
                    if (selectStep == 0) {
                        applyFlags((short) 4);
                        bounceOffset = 30;
                        handleInput((short) 64);
                    }
                } else {
                    // Back at the first step leaves for GameData.idTwo.
                    loadScreen(GameData.idTwo);
                }
            } else if ((pendingInput & 4) == 4) {
                if (selectStep == 0) {
                    selectedGroup--;
                    if (selectedGroup < 0) {
                        // Group selection wraps both ways over 0..groupCount-1.
                        selectedGroup = (byte) (groupCount - 1);
                    }
                    bounceOffset = 30;
                    handleInput((short) 8);
                    handleInput((short) 64);
                } else if (selectStep == 2) {
                    if (optionRow == 0) {
                        firstOptionValue--;
                        // firstOptionValue wraps over 1..7 and secondOptionValue over 0..5. The
                        // second also indexes numberImages, which has 6 entries.
                        if (firstOptionValue < 1) {
                            firstOptionValue = 7;
                        }
                    } else {
                        secondOptionValue--;
                        if (secondOptionValue < 0) {
                            secondOptionValue = 5;
                        }
                    }
                }
            } else if ((pendingInput & 1) == 1) {
                if (selectStep == 1) {
                    byte prevIndex = selectedCar;
                    // Here the group's list must hold at least one car; otherwise selectedCar
                    // becomes -1 and carIds is read at that index.
                    selectedCar--;
                    if (selectedCar < 0) {
                        selectedCar = (byte) (itemImages.length - 1);
                        // Wrapping from the first car to the last shows the final page. For
                        // example, 5 cars with 3 visible rows give selectedCar 4 and listTop 2.
                        listTop = (byte) (itemImages.length - visibleRows > 0 ? itemImages.length - visibleRows : 0);
                    }
                    // Moving above the window scrolls it up by one row; moving below it scrolls
                    // down by one.
                    if (selectedCar < listTop) {
                        listTop--;
                    }
                    // A one-car list wraps onto itself, so no change is signalled.
                    if (prevIndex != selectedCar) {
                        handleInput((short) 16);
                    }

                    // computeStats runs for every itemTypes entry equal to the chosen id, so with
                    // duplicates the last match is applied last.
                    for (int typeIndex = 0; typeIndex < itemTypes.length; typeIndex++) {
                        if (carIds[selectedCar] == itemTypes[typeIndex]) {
                            computeStats(typeIndex);
                        }
                    }
                } else {
                    // The up and down keys toggle optionRow at steps 0 and 2 alike, though it is
                    // only used by the step 2 dialog.
                    optionRow++;
                    optionRow %= 2;
                }
            } else if ((pendingInput & 8) == 8) {
                if (selectStep == 0) {
                    selectedGroup++;
                    if (selectedGroup >= groupCount) {
                        selectedGroup = 0;
                    }
                    bounceOffset = 30;
                    handleInput((short) 8);
                    handleInput((short) 64);

                } else if (selectStep == 2) {
                    if (optionRow == 0) {
                        firstOptionValue++;
                        if (firstOptionValue > 7) {
                            firstOptionValue = 1;
                        }
                    } else {
                        secondOptionValue++;
                        if (secondOptionValue > 5) {
                            secondOptionValue = 0;
                        }
                    }
                }
            } else if ((pendingInput & 2) == 2) {
                if (selectStep == 1) {
                    byte prevIndex = selectedCar;
                    selectedCar++;
                    if (selectedCar == itemImages.length) {
                        selectedCar = 0;
                        listTop = 0;
                    }
                    if (selectedCar - listTop >= visibleRows) {
                        listTop++;
                    }
                    if (prevIndex != selectedCar) {
                        handleInput((short) 16);
                    }
                    for (int typeIndex = 0; typeIndex < itemTypes.length; typeIndex++) {
                        if (carIds[selectedCar] == itemTypes[typeIndex]) {
                            computeStats(typeIndex);
                        }
                    }
                } else {
                    optionRow++;
                    optionRow %= 2;
                }
            }
        } else if (selectStep == 0) {
            itemImages = null;
            int idx = 0;
            this.selectedCar = 0;
            listTop = 0;
            // This is always true after itemImages was cleared above, so the list and its images
            // are rebuilt from "/res/car/<id>.png" on every confirm at step 0.
            if (itemImages == null) {
                carIds = null;
                int count = 0;

                // collect the cars that belong to the selected group
                for (int j = 0; j < carCount; j++) {
                    // The counting loop and the filling loop below must use the same test, or the
                    // arrays are sized wrong for what is put in them. With allGroupIndex at -1, no
                    // group takes every car.
                    if (findUnitGroup(itemTypes[j]) == selectedGroup || allGroupIndex == selectedGroup) {
                        count++;
                    }
                }
                itemImages = new Image[count];
                carIds = new byte[count];
                int filled = 0;
                for (int k = 0; k < carCount; k++) {
                    if (findUnitGroup(itemTypes[k]) == selectedGroup) {
                        itemImages[filled] = loadImage("/res/car/" + itemTypes[k] + ".png");
                        carIds[filled] = itemTypes[k];
                        filled++;
                    } else if (allGroupIndex == selectedGroup) {
                        itemImages[filled] = loadImage("/res/car/" + itemTypes[k] + ".png");
                        carIds[filled] = itemTypes[k];
                        filled++;
                    }
                }
            }
            // Both dialog values start at 0 here; step 2 then sets firstOptionValue to 7.
            firstOptionValue = 0;
            secondOptionValue = 0;
            // Group 6 has no stats of its own and uses group 0's.
            computeStats(selectedGroup == 6 ? 0 : (int) selectedGroup);
            selectStep = 1;
            handleInput((short) 4);
        } else if (selectStep == 1) {
            selectStep = 2;
            firstOptionValue = 7;
        } else {
            // Confirm in the dialog leaves for GameData.idSeven.
            loadScreen(GameData.idSeven);
        }
        // scroll the group description text
        if (selectStep == 0 && phase == 0) {
            bounceOffset--;
            if (bounceOffset < -bounceLimit) {
                bounceOffset = 30;
            }
        }
        pendingInput = 0;

    }
}
