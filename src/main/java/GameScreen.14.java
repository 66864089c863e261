import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

// Main game canvas: paints the screens, handles key and pointer input,
// and saves and loads progress and grid records.
public final class GameScreen extends BaseCanvas implements Runnable, CommandListener {
    public Config track = null;
    private  Actor []          cars = null;
    private           Hud              hud = null;
    private           LevelData              hud2 = null;
    private boolean           paused = false;
    private boolean           finished2 = false;

    private   Display          display = null;
    private boolean           running = true;
    private   Font             font = null;
    private   Thread           thread = null;
    private static int[] laneOrder = {0, 1, 2, 3, 4, 5, 6, 7};
    private    Image                 backgroundImage = null;
    private    Image                 background = null;
    private    Image                 buttonImage2 = null;
    private    Image                 titleImage2 = null;
    private    Image                 carSheet = null;
    private    Image                 bgImage = null;
    private    Image                 arrowImage = null;
    private    Image                 digitStrip = null;
    private    Image                 focusImage = null;
    private    Image                 dotImage = null;
    private    Image                 buttonImage = null;
    private    Image                 spriteSheet = null;
    private          Image[]        bannerImages = new Image[6];
    private          Image[]        carImages = new Image[13];
    private          Image[]        headImages = new Image[7];
    private    Image                 titleImage = null;
    private    Image                 hpImage = null;
    private          Image[]        itemImages = null;
    private          Image[]        barImages = new Image[3];
    private    Image                 panelImage = null;
    private    Image                 overlayImage = null;
    private    Image cursorImage = null;
    private    Image                 chooseEnemyImage = null;
    private    Image                 selectEnemyImage = null;
    private    Image                 frameImage = null;
    private    Image hintImage = null;
    private    Image extraImage = null;
    private    Image                 digitSheet = null;
    private    Image gaugeImage = null;
    private    Image rectImage = null;
    private          Image[]        arrowImages = new Image[2];
    private    Image                 bigMapSelectImage = null;
    private    Image checkIcon = null;
    private    Image detailImage = null;
    private          Image[]        numberImages = new Image[6];
    private    Image                 arkImage = null;
    private    Image buttonPressedImage = null;
    private    Image buttonFocusImage = null;
    private    Image                 aimImage = null;
    private    Image softKeyImage = null;
    private          Image[]        carImages2 = new Image[25];
    private    Image                 carImage = null;
    private    Image resultImage = null;
    private    Image[] currentHeadImages = null;
    private    Image                 dashLightImage = null;
    private          Image[]        cardImages = new Image[2];
    private    Image                 mapImage = null;
    private    Image                 boardImage = null;
    private    Image cursorImage2 = null;
    private    Image                 badgeImage2 = null;
    private    Image                 stageImage = null;
    private    Image backdropImage = null;
    private    Image editImage = null;
    private    Image barImage = null;
    private          Image[]        gurImages = new Image[3];
    private    Image                 carRiseImage = null;
    private    Image carAcceImage = null;
    private    Image                 carEdgeImage = null;
    private    Image carSwerveImage = null;
    private    Image                 badImage = null;
    private    Image carHitImage = null;
    private    Image                 carFountImage = null;
    private          Image[]        animFrames = new Image[5];
    private    Image animSheet = null;
    private    Image                 badgeImage = null;
    private    Graphics              graphics = null;
    private boolean           altLayout = false;
    private byte              screenState = -1;
    private SpriteSheet         saveData = null;
    private byte[][]          levelData = null;
    private byte[][]          byteTable = null;
    private short[][][]       frameRects = new short[6][][];
    private byte[][][][]      frameData = new byte[6][][][];
    /**
     * Bit flags for keys currently held; see keyPressed for the mapping.
     */
    private          int              pendingInput = 0;
    private boolean           pointerDown = false;
    /**
     * x and y of the last pointer press, narrowed to short.
     */
    private          short[]          touchPos = new short[2];
    private          int              frameCounter = 0;
    private          int              phase = 0;
    private          int              animFlags = 0;
    private    short                  boardOffsetY = 0;
    private    short                  comboCount = 0;
    private          byte             comboStep = 0;
    private boolean[][]       progressGrid = null;
    private          boolean[]        unlocked = null;
    private          boolean[]        completed = null;
    private           int progressValue;
    private    int                  carCount = 0;
    private          byte[]           itemTypes = null;
    private          byte[][]         assignments = null;
    private          int              bonusValue = 0;
    private boolean           finished = false;
    private          boolean[]        achieved = new boolean[8];
    private                boolean[]  drawnFlags = new boolean[4];
    private                byte           blinkPhase = 0;
    private                byte            oddTileSize = 0;
    private                byte            evenTileSize = 0;
    private                short            heatLevel = 0;
    /**
     * Spacing of the reveal grid used in paint.
     */
    private                byte            tileStep = 16;
    private byte                 idleTicks = 0;
    private byte blinkTick = 0;
    private              short offsetX = 0;
    private                int[][]        gridValues = null;
    private                String[][]     gridLabels = null;
    private byte fadeState = 0;
    private String titleText = null;
    private String subtitleText = null;
    public static byte mode = -1;
    /**
     * Vertical shake offsets indexed by shakeIndex.
     */
    private byte[]             steerOffsets = {5, -5, 5, -5};
    private                byte           shakeIndex = -1;
    private          RecordStore            recordStore;

    protected final void paint(final Graphics graphics) {
    	byte shake = 0;
        // Each frame starts on a white buffer with the clip reset to the full 240x320, so clipped
        // drawing from earlier cannot cut this frame off.
        this.graphics.setColor(16777215);
        this.graphics.fillRect(0, 0, 240, 320);
        this.graphics.setClip(0, 0, 240, 320);
        if (!running) {
            this.graphics.setColor(0);
            this.graphics.fillRect(0, 0, 240, 320);
            this.graphics.setColor(16777215);
            // Subtraction binds before the shift, so this is (240 - width) / 2. A width of 96
            // centres at x 72.
            this.graphics.drawString("\u6309\u5de6\u8f6f\u952e\u7ee7\u7eed", 240 - font.stringWidth("\u6309\u5de6\u8f6f\u952e\u7ee7\u7eed") >> 1, 160, 20);
        }
        else if (frameCounter == 0) {
        	GameScreen gameScreen = this;
            this.graphics.setColor(16777215);
            gameScreen.graphics.fillRect(0, 0, 240, 320);
            if (gameScreen.buttonImage2 != null) {
                drawImage(gameScreen.graphics, gameScreen.buttonImage2, 240 - gameScreen.buttonImage2.getWidth() >> 1, 320 - gameScreen.buttonImage2.getHeight() >> 1);
            }
            // The logo line shows "logo" followed by the current idleTicks value.
            final String string = new StringBuffer().append("logo").append(gameScreen.idleTicks).toString();
            drawColoredText(string, gameScreen.graphics, GameData.seedB, 240 - gameScreen.font.stringWidth(string) >> 1, 160 - fontHeight);
        }
        else {
            if (frameCounter == GameData.idThree) {
                drawStartScreen();
            }
            else if (frameCounter == GameData.idTwo) {
                drawHelpScreen();
            }
            else if (frameCounter == GameData.idFour) {
                drawMainScreen();
            }
            else if (frameCounter == GameData.idFive) {
                drawSettingsScreen();
            }
            else if (frameCounter == GameData.idSix) {
                drawMenu();
            }
            else if (frameCounter == GameData.idSeven) {
                paintScreen();
            }
            else if (frameCounter == GameData.idTen) {
                drawOverlay();
            }
            else if (frameCounter == GameData.idEight) {
                paintScreen2();
            }
            else if (frameCounter == GameData.idNine) {
                drawIntroScreen();
            }
            else if (frameCounter == GameData.idEleven) {
                drawListScreen();
            }
            else if (frameCounter == GameData.idOne) {
                GameScreen gameScreen2 = this;
                if (backgroundImage != null) {
                    drawImage(gameScreen2.graphics, gameScreen2.backgroundImage, 240 - gameScreen2.backgroundImage.getWidth() >> 1, 320 - gameScreen2.backgroundImage.getHeight() >> 1);
                }
                // blinkTick 1 to 4 selects row blinkTick - 1 of tireRects and shadowRects. A value
                // of 0 or 5 and above draws nothing.
                if (gameScreen2.blinkTick != 0 && gameScreen2.blinkTick < 5) {
                    drawImageRegion(gameScreen2.graphics, gameScreen2.background, GameData.tireRects[gameScreen2.blinkTick - 1][0], GameData.tireRects[gameScreen2.blinkTick - 1][1], GameData.tireRects[gameScreen2.blinkTick - 1][2], GameData.tireRects[gameScreen2.blinkTick - 1][3], GameData.shadowRects[gameScreen2.blinkTick - 1][0], GameData.shadowRects[gameScreen2.blinkTick - 1][1]);
                }
            }
            else if (frameCounter == GameData.idTwelve) {
                paintGame();
            }
            else if (frameCounter == GameData.idSixteen) {
                drawCredits();
            }
            else if (frameCounter == GameData.idSeventeen) {
                GameScreen gameScreen3 = this;
                this.graphics.setColor(0);
                gameScreen3.graphics.fillRect(0, 0, 240, 320);
                drawColoredText(GameData.musicPrompt, gameScreen3.graphics, GameData.seedA, 240 - gameScreen3.font.stringWidth(GameData.musicPrompt) >> 1, 160);
                // Each text is drawn twice, offset by 1 px, first in seedA and then in seedB, so
                // the second copy sits over a shadow.
                drawColoredText(GameData.musicPrompt, gameScreen3.graphics, GameData.seedB, (240 - gameScreen3.font.stringWidth(GameData.musicPrompt) >> 1) + 1, 161);
                drawColoredText(GameData.yesText, gameScreen3.graphics, GameData.seedA, 2, 318 - fontHeight);
                drawColoredText(GameData.yesText, gameScreen3.graphics, GameData.seedB, 3, 319 - fontHeight);
                drawColoredText(GameData.noText, gameScreen3.graphics, GameData.seedA, 238 - fontWidth, 318 - fontHeight);
                drawColoredText(GameData.noText, gameScreen3.graphics, GameData.seedB, 239 - fontWidth, 319 - fontHeight);
            }
            else if (frameCounter == GameData.idEighteen) {
                drawScene();
            }
            // Overlays are drawn after the screen body, in this order: header (bit 0x4), status
            // bar (0x1), footer (0x2).
            if ((phase & 0x4) == 0x4) {
                drawHeader();
            }
            if ((phase & 0x1) == 0x1) {
                drawStatusBar();
            }
            if ((phase & 0x2) == 0x2) {
                drawFooter();
            }
        }
        if (running) {
            // The black fill comes after the screen content but before the soft keys, so during a
            // fade only the soft key labels stay visible.
            if (fadeState != 0) {
                this.graphics.setColor(0);
                this.graphics.fillRect(0, 0, 240, 320);
            }
            final GameScreen gameScreen4 = this;
            if (titleText != null || gameScreen4.subtitleText != null) {
                // The soft key bar sits with its bottom on row 319. The left label goes at x 0 and
                // the right label at 240 minus its width.
                final int i = 319 - GameData.scoreRects[0][3];
                final int n = 240 - GameData.scoreRects[0][2];
                // These checks compare references, so titleText and subtitleText must hold the
                // GameData constants themselves. An equal but separate string matches nothing.
                if (gameScreen4.titleText == GameData.confirmText) {
                    drawImageRegion(gameScreen4.graphics, gameScreen4.softKeyImage, GameData.scoreRects[0][0], GameData.scoreRects[0][1], GameData.scoreRects[0][2], GameData.scoreRects[0][3], 0, i);
                }
                else if (gameScreen4.titleText == GameData.menuText) {
                    drawImageRegion(gameScreen4.graphics, gameScreen4.softKeyImage, GameData.scoreRects[1][0], GameData.scoreRects[1][1], GameData.scoreRects[1][2], GameData.scoreRects[1][3], 0, i);
                }
                if (gameScreen4.subtitleText == GameData.backText) {
                    drawImageRegion(gameScreen4.graphics, gameScreen4.softKeyImage, GameData.scoreRects[2][0], GameData.scoreRects[2][1], GameData.scoreRects[2][2], GameData.scoreRects[2][3], n, i);
                }
                else if (gameScreen4.subtitleText == GameData.skipText) {
                    drawImageRegion(gameScreen4.graphics, gameScreen4.softKeyImage, GameData.scoreRects[3][0], GameData.scoreRects[3][1], GameData.scoreRects[3][2], GameData.scoreRects[3][3], n, i);
                }
                else if (gameScreen4.subtitleText == GameData.pauseText) {
                    drawImageRegion(gameScreen4.graphics, gameScreen4.softKeyImage, GameData.scoreRects[4][0], GameData.scoreRects[4][1], GameData.scoreRects[4][2], GameData.scoreRects[4][3], n, i);
                }
                else if (gameScreen4.subtitleText == GameData.exitConfirm) {
                    drawImageRegion(gameScreen4.graphics, gameScreen4.softKeyImage, GameData.scoreRects[5][0], GameData.scoreRects[5][1], GameData.scoreRects[5][2], GameData.scoreRects[5][3], n, i);
                }
            }
            // shakeIndex is -1 for no shake, or 0..3 to pick a vertical offset of +5 or -5 for the
            // final copy.
            if (shakeIndex != -1) {
                shake = steerOffsets[shakeIndex];
            }
            // Everything above was drawn through this.graphics. From here on the plain name
            // graphics is the paint parameter, and titleImage2 is copied onto it.
            if ((animFlags & 0x400) == 0x400) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                // Tile reveal transition: only columns whose left edge lies below heatLevel are
                // drawn, and the clip size alternates in a checkerboard between oddTileSize and
                // evenTileSize. With tileStep 16 the loops cover 240/16+1 = 16 columns and
                // 320/16+1 = 21 rows, so a partial tile still covers the far edges. With heatLevel
                // 50, columns 0 to 3 (x 0, 16, 32, 48) are drawn.
                for (int j = 0; j < 240 / tileStep + 1 && j * tileStep < heatLevel; ++j) {
                    for (int n2 = 0; n2 < 320 / tileStep + 1; ++n2) {
                        if (j % 2 != n2 % 2) {
                            graphics.setClip(j * tileStep, n2 * tileStep,  oddTileSize,  oddTileSize);
                        }
                        else {
                            graphics.setClip(j * tileStep, n2 * tileStep,  evenTileSize,  evenTileSize);
                        }
                        drawImage(graphics, titleImage2, 0, 0);
                    }
                }
            }
            else {
                drawImage(graphics, titleImage2, 0, shake + 0);
            }
        }
        else {
            drawImage(graphics, titleImage2, 0, 0);
        }
        serviceRepaints();
    }

    private void flushSaveData() {
        // Does nothing unless altLayout is set.
        if (!altLayout) {
            return;
        }
        if (saveData == null) {
            saveData = new SpriteSheet();
        }
        // If open fails, current is reset to -1 and open is tried once more. Mode and level are
        // then set in either case.
        if (saveData.open(screenState, screenState)) {
            saveData.setMode(-1);
            saveData.setLevel(3);
        }
        else {
            saveData.current = -1;
            saveData.open(screenState, screenState);
            saveData.setMode(-1);
            saveData.setLevel(3);
        }
    }

    private void releaseSaveData() {
        if (saveData != null) {
            saveData.close();
        }
    }

    /**
     * Each held key sets one bit in pendingInput, so several keys can be held at once. 48 to 57
     * are the digit key codes KEY_NUM0 to KEY_NUM9. Key 2 shares 0x1 with -1, 8 shares 0x2 with
     * -2, 4 shares 0x4 with -3, 6 shares 0x8 with -4, and 5 shares 0x10 with -5.
     */
    protected final void keyPressed(final int n) {
        if (n == -6) {
            pendingInput |= 0x100;
        }
        else if (n == -7) {
            pendingInput |= 0x200;
        }
        else if (n == -1 || n == 50) {
            pendingInput |= 0x1;
        }
        else if (n == -2 || n == 56) {
            pendingInput |= 0x2;
        }
        else if (n == -3 || n == 52) {
            pendingInput |= 0x4;
        }
        else if (n == -4 || n == 54) {
            pendingInput |= 0x8;
        }
        else if (n == 49) {
            pendingInput |= 0x20;
        }
        else if (n == 51) {
            pendingInput |= 0x40;
        }
        else if (n == -5 || n == 53) {
            pendingInput |= 0x10;
        }
        else if (n == 48) {
            pendingInput |= 0x80;
        }
    }

    protected final void pointerPressed(final int n, final int n2) {
        pointerDown = true;
        touchPos[0] = (short)n;
        touchPos[1] = (short)n2;
    }

    protected final void pointerReleased(final int n, final int n2) {
        // Only the pressed state is cleared. touchPos keeps the last press position.
        pointerDown = false;
    }

    protected final void keyReleased(final int n) {
        if (pendingInput == 0) {
            return;
        }
        // Each bit is cleared only if it is set, so the XOR can never turn a bit on. Only the
        // first matching branch runs for each release.
        if (n == -6 && (pendingInput & 0x100) == 0x100) {
            pendingInput ^= 0x100;
        }
        else if (n == -7 && (pendingInput & 0x200) == 0x200) {
            pendingInput ^= 0x200;
        }
        else if ((n == -1 || n == 50) && (pendingInput & 0x1) == 0x1) {
            pendingInput ^= 0x1;
        }
        else if ((n == -2 || n == 56) && (pendingInput & 0x2) == 0x2) {
            pendingInput ^= 0x2;
        }
        else if ((n == -3 || n == 52) && (pendingInput & 0x4) == 0x4) {
            pendingInput ^= 0x4;
        }
        else if ((n == -4 || n == 54) && (pendingInput & 0x8) == 0x8) {
            pendingInput ^= 0x8;
        }
        else if (n == 49 && (pendingInput & 0x20) == 0x20) {
            pendingInput ^= 0x20;
        }
        else if (n == 51 && (pendingInput & 0x40) == 0x40) {
            pendingInput ^= 0x40;
        }
        else if ((n == -5 || n == 53) && (pendingInput & 0x10) == 0x10) {
            pendingInput ^= 0x10;
        }
    }

    // --- Save/load and text helpers ---------------------------------------
    private void saveGridRecords() {
        // Record layout: for each cell in row order, an int followed by a UTF string. gridLabels
        // must match gridValues in shape. A null label makes writeUTF throw, and every exception
        // here is swallowed, so the stored record is left unchanged.
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            for (int i = 0; i < gridValues.length; ++i) {
                for (int j = 0; j < gridValues[i].length; ++j) {
                    dataOutputStream.writeInt(gridValues[i][j]);
                    dataOutputStream.writeUTF(gridLabels[i][j]);
                }
            }
            dataOutputStream.close();
            final byte[] array = byteArrayOutputStream.toByteArray();
            recordStore = RecordStore.openRecordStore(GameData.randomRecordStoreName, true);
            // Overwrites record 1 if the store has any record, and creates it otherwise.
            if (recordStore.getNumRecords() > 0) {
                recordStore.setRecord(1, array, 0, array.length);
            }
            else {
                recordStore.addRecord(array, 0, array.length);
            }
            recordStore.closeRecordStore();
        }
        catch (Exception ex) {}
    }

    /**
     * The read order must match saveProgress field for field. The lengths of progressGrid,
     * unlocked and completed are not stored, so those arrays must already exist with the same
     * lengths they had when saved. Returns true only when a stored record was read. It returns
     * false after writing defaults, and also on any record store or stream error.
     */
    private boolean loadProgress() {
        try {
            recordStore = RecordStore.openRecordStore(GameData.gameRecordStoreName, true);
            if (recordStore.getNumRecords() > 0) {
                final byte[] record = recordStore.getRecord(1);
                final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(record));
                finished2 = dataInputStream.readBoolean();
                for (int i = 0; i < progressGrid.length; ++i) {
                    for (int j = 0; j < progressGrid[i].length; ++j) {
                        progressGrid[i][j] = dataInputStream.readBoolean();
                    }
                }
                for (int k = 0; k < unlocked.length; ++k) {
                    unlocked[k] = dataInputStream.readBoolean();
                }
                for (int l = 0; l < completed.length; ++l) {
                    completed[l] = dataInputStream.readBoolean();
                }
                progressValue = dataInputStream.readInt();
                carCount = dataInputStream.readInt();
                // carCount comes from the record, so both car arrays are rebuilt at the saved
                // size. Each car always has 7 assignment slots.
                assignments = new byte[carCount][7];
                itemTypes = new byte[carCount];
                for (int n = 0; n < carCount; ++n) {
                    for (int n2 = 0; n2 < 7; ++n2) {
                        assignments[n][n2] = dataInputStream.readByte();
                    }
                }
                for (int n3 = 0; n3 < carCount; ++n3) {
                    itemTypes[n3] = dataInputStream.readByte();
                }
                bonusValue = dataInputStream.readInt();
                for (int n4 = 0; n4 < 8; ++n4) {
                    achieved[n4] = dataInputStream.readBoolean();
                }
                for (int n5 = 0; n5 < drawnFlags.length; ++n5) {
                    drawnFlags[n5] = dataInputStream.readBoolean();
                }
                finished = dataInputStream.readBoolean();
                recordStore.closeRecordStore();
                return true;
            }
            finished2 = false;
            for (int n6 = 0; n6 < progressGrid.length; ++n6) {
                for (int n7 = 0; n7 < progressGrid[n6].length; ++n7) {
                    progressGrid[n6][n7] = false;
                }
            }
            // Defaults for a fresh save. Unlocked must have at least 17 entries, because indices
            // up to 16 are set here.
            for (int n8 = 1; n8 < unlocked.length; ++n8) {
                unlocked[n8] = false;
            }
            unlocked[0] = true;
            unlocked[4] = true;
            unlocked[7] = true;
            unlocked[10] = true;
            unlocked[13] = true;
            unlocked[16] = true;
            for (int n9 = 0; n9 < completed.length; ++n9) {
                completed[n9] = false;
            }
            // Six starting cars with fixed item types. Every assignment slot starts at -1.
            itemTypes = new byte[carCount = 6];
            itemTypes[0] = 1;
            itemTypes[1] = 5;
            itemTypes[2] = 8;
            itemTypes[3] = 11;
            itemTypes[4] = 14;
            itemTypes[5] = 17;
            assignments = new byte[carCount][7];
            for (int n10 = 0; n10 < 7; ++n10) {
                for (int n11 = 0; n11 < carCount; ++n11) {
                    assignments[n11][n10] = -1;
                }
            }
            progressValue = (bonusValue = 0);
            for (int n12 = 0; n12 < 8; ++n12) {
                achieved[n12] = false;
            }
            for (int n13 = 0; n13 < drawnFlags.length; ++n13) {
                drawnFlags[n13] = false;
            }
            finished = false;
            recordStore.closeRecordStore();
            return false;
        }
        catch (RecordStoreNotOpenException ex2) {
            ex2.printStackTrace();
        }
        catch (InvalidRecordIDException ex3) {
            ex3.printStackTrace();
        }
        catch (RecordStoreException ex4) {
            ex4.printStackTrace();
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * The write order defines the record layout that loadProgress reads back. With carCount 6, the
     * part after the three flag arrays is 4 + 4 + 42 + 6 + 4 + 8 + 4 + 1 = 73 bytes, since
     * writeInt takes 4 bytes and writeBoolean and writeByte take 1. The first boolean adds 1 more.
     */
    private void saveProgress() {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            dataOutputStream.writeBoolean(finished2);
            for (int i = 0; i < progressGrid.length; ++i) {
                for (int j = 0; j < progressGrid[i].length; ++j) {
                    dataOutputStream.writeBoolean(progressGrid[i][j]);
                }
            }
            for (int k = 0; k < unlocked.length; ++k) {
                dataOutputStream.writeBoolean(unlocked[k]);
            }
            for (int l = 0; l < completed.length; ++l) {
                dataOutputStream.writeBoolean(completed[l]);
            }
            dataOutputStream.writeInt(progressValue);
            dataOutputStream.writeInt(carCount);
            for (int n = 0; n < carCount; ++n) {
                for (int n2 = 0; n2 < 7; ++n2) {
                    dataOutputStream.writeByte(assignments[n][n2]);
                }
            }
            for (int n3 = 0; n3 < carCount; ++n3) {
                dataOutputStream.writeByte(itemTypes[n3]);
            }
            dataOutputStream.writeInt(bonusValue);
            for (int n4 = 0; n4 < 8; ++n4) {
                dataOutputStream.writeBoolean(achieved[n4]);
            }
            for (int n5 = 0; n5 < drawnFlags.length; ++n5) {
                dataOutputStream.writeBoolean(drawnFlags[n5]);
            }
            dataOutputStream.writeBoolean(finished);
            dataOutputStream.close();
            final byte[] array = byteArrayOutputStream.toByteArray();
            recordStore = RecordStore.openRecordStore(GameData.gameRecordStoreName, true);
            // Only record 1 is used. A new store gives its first added record the id 1, so later
            // saves overwrite that same record.
            if (recordStore.getNumRecords() > 0) {
                recordStore.setRecord(1, array, 0, array.length);
            }
            else {
                recordStore.addRecord(array, 0, array.length);
            }
            recordStore.closeRecordStore();
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        catch (RecordStoreFullException ex2) {
            ex2.printStackTrace();
        }
        catch (RecordStoreNotFoundException ex3) {
            ex3.printStackTrace();
        }
        catch (RecordStoreException ex4) {
            ex4.printStackTrace();
        }
    }

    private static void drawOutlinedText(final String s, final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5) {
        graphics.setClip(n2, n3, n4, n5);
        // Characters per line and lines that fit in the box. n4 below fontWidth makes n6 zero and
        // the modulo throws. With n4 120, fontWidth 12 and 25 characters, that is 10 per line in 3
        // lines, the last holding 5. Lines beyond n7 are not drawn.
        final int n6 = n4 / fontWidth;
        final int n7 = n5 / (fontHeight + 1);
        final int length = s.length();
        final int n8 = (length % n6 == 0) ? (length / n6) : (length / n6 + 1);
        int n9 = n3;
        graphics.setColor(n);
        for (int i = 0; i < n7; ++i) {
            if (i < n8) {
                drawText(s, graphics, i * n6, (i == n8 - 1) ? (length - i * n6) : n6, n2, n9);
                n9 += fontHeight + 1;
            }
        }
        // Resets the clip so later drawing on the same Graphics is not confined to this box.
        graphics.setClip(0, 0, 240, 320);
    }

    private static short drawTextWidth(final String s, final Graphics graphics, final int n, final int n2, int n3, final int n4) {
        final int n5 = n4 / fontWidth;
        int n6 = 0;
        graphics.setColor(n);
        // Breaks the text into lines of n4 / fontWidth characters. n4 must be at least fontWidth,
        // or the step is 0 and the loop never advances. Returns the height used: 25 characters at
        // 10 per line gives 3 lines, so 3 * (fontHeight + 1). An empty string returns 0.
        for (int i = 0; i < s.length(); i += n5) {
            drawText(s, graphics, i, (i + n5 < s.length()) ? n5 : (s.length() - i), n2, n3);
            n3 += fontHeight + 1;
            ++n6;
        }
        return (short)(n6 * (fontHeight + 1));
    }

    /**
     * Drops image and level references in batches, with a collection request between batches to
     * free memory before onResourcesReleased runs.
     */
    private void releaseResources() {
        cars = null;
        track = null;
        // Asks for collection right after the cars and track are released, before the image
        // references are cleared.
        System.gc();
        for (int i = 0; i < animFrames.length; ++i) {
            animFrames[i] = null;
            frameRects[i] = null;
            frameData[i] = null;
        }
        animSheet = null;
        levelData = null;
        byteTable = null;
        dashLightImage = null;
        backgroundImage = null;
        backdropImage = null;
        background = null;
        editImage = null;
        buttonImage2 = null;
        carSheet = null;
        bgImage = null;
        badgeImage2 = null;
        arrowImage = null;
        digitStrip = null;
        focusImage = null;
        dotImage = null;
        buttonImage = null;
        spriteSheet = null;
        mapImage = null;
        boardImage = null;
        cursorImage2 = null;
        barImage = null;
        carRiseImage = null;
        carAcceImage = null;
        carEdgeImage = null;
        badImage = null;
        carSwerveImage = null;
        carFountImage = null;
        stageImage = null;
        badgeImage = null;
        carHitImage = null;
        System.gc();
        for (int j = 0; j < bannerImages.length; ++j) {
            bannerImages[j] = null;
        }
        for (int k = 0; k < animFrames.length; ++k) {
            animFrames[k] = null;
        }
        for (int l = 0; l < cardImages.length; ++l) {
            cardImages[l] = null;
        }
        if (carImages != null) {
            for (int n = 0; n < carImages.length; ++n) {
                carImages[n] = null;
            }
        }
        for (int n2 = 0; n2 < headImages.length; ++n2) {
            headImages[n2] = null;
        }
        for (int n3 = 0; n3 < gurImages.length; ++n3) {
            gurImages[n3] = null;
        }
        titleImage = null;
        System.gc();
        hpImage = null;
        if (itemImages != null) {
            for (int n4 = 0; n4 < itemImages.length; ++n4) {
                itemImages[n4] = null;
            }
            itemImages = null;
        }
        System.gc();
        for (int n5 = 0; n5 < barImages.length; ++n5) {
            barImages[n5] = null;
        }
        if (currentHeadImages != null) {
            for (int n6 = 0; n6 < currentHeadImages.length; ++n6) {
                currentHeadImages[n6] = null;
            }
            currentHeadImages = null;
        }
        panelImage = null;
        overlayImage = null;
        cursorImage = null;
        System.gc();
        chooseEnemyImage = null;
        selectEnemyImage = null;
        frameImage = null;
        hintImage = null;
        System.gc();
        extraImage = null;
        digitSheet = null;
        gaugeImage = null;
        rectImage = null;
        for (int n7 = 0; n7 < arrowImages.length; ++n7) {
            arrowImages[n7] = null;
        }
        bigMapSelectImage = null;
        checkIcon = null;
        System.gc();
        detailImage = null;
        for (int n8 = 0; n8 < numberImages.length; ++n8) {
            numberImages[n8] = null;
        }
        arkImage = null;
        buttonPressedImage = null;
        buttonFocusImage = null;
        aimImage = null;
        for (int n9 = 0; n9 < carImages2.length; ++n9) {
            carImages2[n9] = null;
        }
        carImage = null;
        levelData = null;
        byteTable = null;
        resultImage = null;
        System.gc();
        onResourcesReleased();
    }

    // Draws the number n3 right-aligned so that its last digit ends at x = n, on the line y = 290.
    private void drawTile(final Graphics graphics, int n, final int n2, final int n3) {
        String s = "";
        final String string = new StringBuffer().append(s).append(n3).toString();
        s = string;
        final char[] charArray = string.toCharArray();
        // Digits are drawn from the last one backwards, stepping 11 px left each time. Glyphs sit
        // 12 px apart in digitStrip. For n = 100 and n3 = 305, the 5 goes at x 89, the 0 at 78 and
        // the 3 at 67. n3 must be non-negative, since a '-' would give a negative source x.
        for (int i = charArray.length - 1; i >= 0; --i) {
            n -= 11;
            drawImageRegion(graphics, digitStrip, (charArray[i] - '0') * 12, 0, 11, digitStrip.getHeight(), n, 290);
        }
    }
}
