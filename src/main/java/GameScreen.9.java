import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable, CommandListener {
   public Config config = null;
   private Hud hud = null;
   private LevelData levelData = null;
   private Font font = null;
   private Image logoImage = null;
   private Image arrowImage = null;
   private Image titleImage = null;
   private Image badgeImage = null;
   private Image dotImage = null;
   private Image overlayImage = null;
   private Image spriteSheet = null;
   private Image[] bannerImages = new Image[6];
   private Image[] carImages = new Image[13];
   private Image panelImage = null;
   private Image cursorImage = null;
   private Image framImage = null;
   private Image categorySheet = null;
   private Image digitSheet = null;
   private Image rectImage = null;
   private Image hintImage = null;
   private Image checkIcon = null;
   private Image markImage = null;
   private Image backImage = null;
   private Image[] cardImages = new Image[2];
   private Image introBackground = null;
   private Image[] gurImages = new Image[3];
   private Image carHitImage = null;
   private Image effectImage = null;
   private Graphics bufferGraphics = null;
   private byte[][] byteTable = null;
   private byte[][][][] frameData = new byte[6][][][];
   // bit flags of the pressed keys and soft keys
   private int keyFlags = 0;
   private boolean pointerPressed = false;

   private boolean touchEnabled = true;
   private short[] touchPos = new short[2];
   private boolean active = true;
   private byte[] stateBytes = null;
   private boolean fromMainMenu = false;
   private boolean[][] purchasedParts = null;
   private boolean[] completed = null;

   private int bonusValue = 0;

   private boolean finished = false;
   private boolean[] settingFlags = new boolean[4];
   private byte blinkPhase = 0;

   private short panelX = 0;
   private byte introStage = 0;

   private byte rowCount = 0;
   private byte[] rowTypes = null;
   private byte maxIndex = 0;

   private byte barOffset = 0;
   private byte selectedCategory = 0;
   private byte selectedItem = 0;
   private short itemScroll = 0;
   private short effectScroll = 0;


   private short panelTop = 0;
   private short offsetLimit = 120;
   private byte panelRows = 0;
   private byte selectedIndex = -1;
   private byte firstVisible = (byte)0;
   private short listOffset = (short)0;

   private String titleText = null;
   private String subtitleText = null;

   /**
    * Draws the intro onto the back buffer. It has a tiled frame between y 45 and 135, the current
    * picture, and the story text scrolled by panelX and clipped below the picture.
    */
   private void drawIntroScreen() {
      this.drawImage(this.bufferGraphics, this.introBackground, 0, 0);
      // Enough edge tiles to span 230 px, plus one for the partial last tile. With a 20 px tile
      // this is 230 / 20 + 1 = 12 tiles, covering 240 px.
      byte introColumns = (byte)(230 / GameData.bannerSpriteRects[1][2] + 1);
      // The same count for the 60 px side edges, from the left-edge tile height.
      byte introRows = (byte)(60 / GameData.bannerSpriteRects[3][3] + 1);

      int i;
      for(i = 0; i < introColumns; ++i) {
         // The top edge sits at y 45. The bottom edge is placed so its lower side ends at y 135.
         this.drawRegion(this.bufferGraphics, this.rectImage, GameData.bannerSpriteRects[1][0], GameData.bannerSpriteRects[1][1], GameData.bannerSpriteRects[1][2], GameData.bannerSpriteRects[1][3], GameData.bannerSpriteRects[0][0] + i * GameData.bannerSpriteRects[1][2], 45);
         this.drawRegion(this.bufferGraphics, this.rectImage, GameData.bannerSpriteRects[5][0], GameData.bannerSpriteRects[5][1], GameData.bannerSpriteRects[5][2], GameData.bannerSpriteRects[5][3], GameData.bannerSpriteRects[0][0] + i * GameData.bannerSpriteRects[1][2], 135 - GameData.bannerSpriteRects[5][3]);
      }

      for(i = 0; i < introRows; ++i) {
         // The side edges start just below the top-left corner, so they do not overlap it
         // vertically.
         this.drawRegion(this.bufferGraphics, this.rectImage, GameData.bannerSpriteRects[3][0], GameData.bannerSpriteRects[3][1], GameData.bannerSpriteRects[3][2], GameData.bannerSpriteRects[3][3], 0, 45 + GameData.bannerSpriteRects[0][3] + i * GameData.bannerSpriteRects[3][3]);
         this.drawRegion(this.bufferGraphics, this.rectImage, GameData.bannerSpriteRects[7][0], GameData.bannerSpriteRects[7][1], GameData.bannerSpriteRects[7][2], GameData.bannerSpriteRects[7][3], 240 - GameData.bannerSpriteRects[7][2], 45 + GameData.bannerSpriteRects[0][3] + i * GameData.bannerSpriteRects[3][3]);
      }

      // Corners are drawn after the edges so they cover the edge tiles' ends.
      this.drawRegion(this.bufferGraphics, this.rectImage, GameData.bannerSpriteRects[0][0], GameData.bannerSpriteRects[0][1], GameData.bannerSpriteRects[0][2], GameData.bannerSpriteRects[0][3], 0, 45);
      this.drawRegion(this.bufferGraphics, this.rectImage, GameData.bannerSpriteRects[4][0], GameData.bannerSpriteRects[4][1], GameData.bannerSpriteRects[4][2], GameData.bannerSpriteRects[4][3], 0, 135 - GameData.bannerSpriteRects[4][3]);
      this.drawRegion(this.bufferGraphics, this.rectImage, GameData.bannerSpriteRects[2][0], GameData.bannerSpriteRects[2][1], GameData.bannerSpriteRects[2][2], GameData.bannerSpriteRects[0][3], 240 - GameData.bannerSpriteRects[2][2], 45);
      this.drawRegion(this.bufferGraphics, this.rectImage, GameData.bannerSpriteRects[6][0], GameData.bannerSpriteRects[6][1], GameData.bannerSpriteRects[6][2], GameData.bannerSpriteRects[6][3], 240 - GameData.bannerSpriteRects[6][2], 135 - GameData.bannerSpriteRects[6][3]);
      // Shift binds looser than minus, so this is (240 - width) / 2, centring the picture
      // horizontally.
      this.drawImage(this.bufferGraphics, this.gurImages[this.introStage], 240 - this.gurImages[this.introStage].getWidth() >> 1, 60);
      // The clip runs from just below the picture down to y 300. With a 60 px picture, text shows
      // between y 180 and 300.
      this.bufferGraphics.setClip(0, 120 + this.gurImages[this.introStage].getHeight(), 240, 180 - this.gurImages[this.introStage].getHeight());
      // i is reused here as the text x, starting at 40.
      i = 40;
      // panelX is the text's current top. It falls by 2 every update, which scrolls the text
      // upward.
      int textY = (int)this.panelX;

      // Text is laid out one character per fixed fontWidth step. A '\n' is not drawn but still
      // advances x, so it never forces a line break.
      for(int charIndex = 0; charIndex < GameData.introTexts[0].length(); ++charIndex) {
         if(GameData.introTexts[0].charAt(charIndex) != '\n') {
            // Each glyph is drawn twice, the second time 1 px right and down in the other colour,
            // for a shadowed look.
            this.bufferGraphics.setColor(GameData.seedA);
            drawTextRange(GameData.introTexts[0], this.bufferGraphics, charIndex, 1, i, textY);
            this.bufferGraphics.setColor(GameData.seedB);
            drawTextRange(GameData.introTexts[0], this.bufferGraphics, charIndex, 1, i + 1, textY + 1);
         }

         // Wraps when the next glyph would pass x 200. With fontWidth 8 that is 160 / 8 = 20
         // characters per line.
         if((i += this.fontWidth) + this.fontWidth > 200) {
            i = 40;
            textY += this.fontHeight + 1;
         }
      }

      // Restores the full 240x320 clip so later drawing is not cut off.
      this.bufferGraphics.setClip(0, 0, 240, 320);
   }

   /**
    * One intro tick. It handles skip, scrolls the text, switches pictures at one and two thirds of
    * the text height, and leaves for the main menu once the text has scrolled out.
    */
   private void updateIntroScroll() {
      // The intro offers only the right soft key. A null title also keeps checkPointerInput from
      // raising flag 256.
      if(this.titleText != null) {
         this.titleText = null;
      }

      if(this.subtitleText != GameData.skipText) {
         this.subtitleText = GameData.skipText;
      }

      // Flag 512 is the right soft key, which skips the intro.
      if((this.keyFlags & 512) == 512) {
         this.finished = true;
         this.loadScreen(GameData.mainMenuScreen);
      } else {
         this.panelX = (short)(this.panelX - 2);
         // Line count from the character count. With 100 characters and fontWidth 8 it is 100 /
         // (200 / 8) + 1 = 5.
         int lineCount = GameData.introTexts[0].length() / (200 / this.fontWidth) + 1;
         // The text is done once its whole height, (fontHeight + 1) per line, has scrolled above
         // the clip top at 120 + picture height.
         if(this.panelX < -(this.fontHeight + 1) * lineCount + (120 + this.gurImages[this.introStage].getHeight())) {
            this.finished = true;
            this.loadScreen(GameData.mainMenuScreen);
         } else if(this.introStage == 0 && this.panelX < -(this.fontHeight + 1) * lineCount / 3 + (120 + this.gurImages[this.introStage].getHeight())) {
            this.introStage = (byte)1;
         } else if(this.introStage == 1 && this.panelX < (-(this.fontHeight + 1) * lineCount << 1) / 3 + (120 + this.gurImages[this.introStage].getHeight())) {
            this.introStage = (byte)2;
         }
      }

      // Flags are cleared every tick, so one press is handled exactly once.
      this.keyFlags = 0;
   }

   /**
    * Mission list tick. There are 30 entries (0 to 29), shown four at a time from firstVisible.
    * The selected mission's description scrolls as a ticker.
    */
   private void updateListInput() {
      if(this.titleText != GameData.confirmText) {
         this.titleText = GameData.confirmText;
      }

      if(this.subtitleText != GameData.backText) {
         this.subtitleText = GameData.backText;
      }

      // Flags 256 and 16 both confirm. Any other key is looked at only when neither is set.
      if((this.keyFlags & 256) != 256 && (this.keyFlags & 16) != 16) {
         if((this.keyFlags & 512) == 512) {
            this.loadScreen(this.fromMainMenu ? GameData.mainMenuScreen : GameData.gameMenuScreen);
         } else if((this.keyFlags & 4) == 4) {
            // Flag 4 pages up four rows. The selection and the window each clamp at 0.
            this.selectedIndex -= 4;
            if(this.selectedIndex < 0) {
               this.selectedIndex = 0;
            }

            this.firstVisible -= 4;
            if(this.firstVisible < 0) {
               this.firstVisible = 0;
            }

            // Every move restarts the ticker at -(w - 26) * 2, where w is the frame width. With w
            // 100 that is -148.
            this.listOffset = (short)(-(GameData.uiSpriteRects[2][2] - 26) << 1);
         } else if((this.keyFlags & 1) == 1) {
            --this.selectedIndex;
            if(this.selectedIndex < this.firstVisible) {
               // Moving above the window scrolls it up by four, or back to 0 if fewer than four
               // rows remain above.
               this.firstVisible -= this.firstVisible - 4 < 0?this.firstVisible:4;
            }

            if(this.selectedIndex < 0) {
               this.selectedIndex = 0;
            }

            this.listOffset = (short)(-(GameData.uiSpriteRects[2][2] - 26) << 1);
         } else if((this.keyFlags & 8) == 8) {
            this.selectedIndex += 4;
            // 29 is the last entry, and the window start never passes 26, so the four rows shown
            // end at 29.
            if(this.selectedIndex > 29) {
               this.selectedIndex = 29;
            }

            this.firstVisible = (byte)(this.firstVisible + 4);
            if(this.firstVisible > 26) {
               this.firstVisible = (byte)26;
            }

            this.listOffset = (short)(-(GameData.uiSpriteRects[2][2] - 26) << 1);
         } else if((this.keyFlags & 2) == 2) {
            ++this.selectedIndex;
            if(this.selectedIndex > this.firstVisible + 3) {
               // Moving below the window scrolls it down by four, capped at 26. From 24 it goes to
               // 26, from 20 it goes to 24.
               this.firstVisible = (byte)(this.firstVisible + (this.firstVisible + 4 >= 28?26 - this.firstVisible:4));
            }

            if(this.selectedIndex > 29) {
               this.selectedIndex = 29;
            }

            this.listOffset = (short)(-(GameData.uiSpriteRects[2][2] - 26) << 1);
         }
      } else if(this.selectedIndex != -1) {
         this.loadScreen(GameData.raceScreen);
      }

      // The ticker advances 5 px per tick and restarts once the whole description has passed.
      this.listOffset = (short)(this.listOffset + 5);
      if((int)this.listOffset > this.font.stringWidth(GameData.missionDescriptions[this.selectedIndex])) {
         this.listOffset = (short)(-(GameData.uiSpriteRects[2][2] - 26) << 1);
      }

      this.keyFlags = 0;
   }

   /**
    * Draws the mission list. The panel height follows panelRows, and the two arrows sit
    * offsetLimit px either side of centre.
    */
   private void drawListScreen() {
      // Enough background tiles to span 240 px, plus one for the partial last tile.
      int tiles = 240 / GameData.uiSpriteRects[3][2] + 1;

      int i;
      for(i = 0; i < tiles; ++i) {
         this.drawImage(this.bufferGraphics, this.backImage, i * this.backImage.getWidth(), 0);
      }

      this.drawRegion(this.bufferGraphics, this.panelImage, GameData.trackSpriteRects[16][0], GameData.trackSpriteRects[16][1], GameData.trackSpriteRects[16][2], GameData.trackSpriteRects[16][3], 240 - GameData.trackSpriteRects[16][2] >> 1, this.panelTop);
      if(this.panelRows > 0) {
         // The same end piece, region 21, caps both the top (drawn in mode 1) and the bottom of
         // the panel body.
         this.drawRegionMode(this.bufferGraphics, this.panelImage, GameData.trackSpriteRects[21][0], GameData.trackSpriteRects[21][1], GameData.trackSpriteRects[21][2], GameData.trackSpriteRects[21][3], 240 - GameData.trackSpriteRects[21][2] >> 1, this.panelTop + GameData.trackSpriteRects[16][3], 1);
      }

      for(i = 0; i < this.panelRows - 1 && this.panelRows < 4; ++i) {
         this.drawRegion(this.bufferGraphics, this.panelImage, GameData.trackSpriteRects[20][0], GameData.trackSpriteRects[20][1], GameData.trackSpriteRects[20][2], GameData.trackSpriteRects[20][3], 240 - GameData.trackSpriteRects[20][2] >> 1, this.panelTop + GameData.trackSpriteRects[16][3] + GameData.trackSpriteRects[21][3] + i * GameData.trackSpriteRects[20][3]);
      }

      if(this.panelRows > 0) {
         this.drawRegion(this.bufferGraphics, this.panelImage, GameData.trackSpriteRects[21][0], GameData.trackSpriteRects[21][1], GameData.trackSpriteRects[21][2], GameData.trackSpriteRects[21][3], 240 - GameData.trackSpriteRects[21][2] >> 1, this.panelTop + GameData.trackSpriteRects[16][3] + GameData.trackSpriteRects[21][3] + (this.panelRows - 1) * GameData.trackSpriteRects[20][3]);
      }

      // The arrows are drawn at 120 ± offsetLimit. At the initial 120 the left one ends at x 0 and
      // the right one starts at x 240, both off-screen.
      this.drawRegion(this.bufferGraphics, this.spriteSheet, GameData.uiSpriteRects[2][0], GameData.uiSpriteRects[2][1], GameData.uiSpriteRects[2][2], GameData.uiSpriteRects[2][3], 120 - this.offsetLimit - GameData.uiSpriteRects[2][2], 320 - GameData.uiSpriteRects[2][3] - 20);
      this.drawRegionMode(this.bufferGraphics, this.spriteSheet, GameData.uiSpriteRects[2][0], GameData.uiSpriteRects[2][1], GameData.uiSpriteRects[2][2], GameData.uiSpriteRects[2][3], 120 + this.offsetLimit, 320 - GameData.uiSpriteRects[2][3] - 20, 2);
      if(this.selectedIndex != -1) {
         int star;
         // Four visible rows. Numbers are shown 1-based, so the row at firstVisible 0 shows 1.
         for(i = 0; i < 4; ++i) {
            LevelData.drawDigit(this.bufferGraphics, (240 - GameData.trackSpriteRects[20][2] >> 1) + 36, this.panelTop + GameData.trackSpriteRects[16][3] + i * GameData.trackSpriteRects[20][3] + 8, (int)(i + this.firstVisible + 1));
            int starX = (240 - GameData.trackSpriteRects[20][2] >> 1) + 36;

            // levelRequirements gives how many star icons the row shows. Each icon is spaced by
            // its width plus 2 px.
            for(star = 0; star < GameData.levelRequirements[i + this.firstVisible]; ++star) {
               this.drawRegion(this.bufferGraphics, this.panelImage, GameData.trackSpriteRects[15][0], GameData.trackSpriteRects[15][1], GameData.trackSpriteRects[15][2], GameData.trackSpriteRects[15][3], starX, this.panelTop + GameData.trackSpriteRects[16][3] + i * GameData.trackSpriteRects[20][3] + 6 + this.fontHeight);
               starX += GameData.trackSpriteRects[15][2] + 2;
            }

            // The completed and not-completed icons are both right-aligned to x 205.
            if(this.completed[i + this.firstVisible]) {
               this.drawRegion(this.bufferGraphics, this.panelImage, GameData.trackSpriteRects[14][0], GameData.trackSpriteRects[14][1], GameData.trackSpriteRects[14][2], GameData.trackSpriteRects[14][3], 205 - GameData.trackSpriteRects[14][2], this.panelTop + GameData.trackSpriteRects[16][3] + i * GameData.trackSpriteRects[20][3] + GameData.trackSpriteRects[20][3] + 5 - GameData.trackSpriteRects[14][3] - 3);
            } else {
               this.drawRegion(this.bufferGraphics, this.panelImage, GameData.trackSpriteRects[13][0], GameData.trackSpriteRects[13][1], GameData.trackSpriteRects[13][2], GameData.trackSpriteRects[13][3], 205 - GameData.trackSpriteRects[13][2], this.panelTop + GameData.trackSpriteRects[16][3] + i * GameData.trackSpriteRects[20][3] + GameData.trackSpriteRects[20][3] + 5 - GameData.trackSpriteRects[13][3] - 3);
            }

            if(this.selectedIndex == i + this.firstVisible) {
               this.drawImage(this.bufferGraphics, this.cursorImage, (240 - GameData.trackSpriteRects[20][2] >> 1) + 33, this.panelTop + GameData.trackSpriteRects[16][3] + i * GameData.trackSpriteRects[20][3] + 6);
            }
         }

         // The ticker clip is 2 * (w - 26) wide, centred on x 120. With w 100 it starts at x 46
         // and is 148 px wide.
         this.bufferGraphics.setClip(120 - GameData.uiSpriteRects[2][2] + 26, 300 - (GameData.uiSpriteRects[2][3] >> 1) - (this.fontHeight >> 1) - 1, GameData.uiSpriteRects[2][2] - 26 << 1, this.fontHeight + 2);
         drawOutlinedText(GameData.missionDescriptions[this.selectedIndex], this.bufferGraphics, GameData.seedA, 120 - GameData.uiSpriteRects[2][2] + 26 - (int)this.listOffset, 300 - (GameData.uiSpriteRects[2][3] >> 1) - (this.fontHeight >> 1) - 1);
         drawOutlinedText(GameData.missionDescriptions[this.selectedIndex], this.bufferGraphics, GameData.seedB, 120 - GameData.uiSpriteRects[2][2] + 27 - (int)this.listOffset, 300 - (GameData.uiSpriteRects[2][3] >> 1) - (this.fontHeight >> 1));
         this.bufferGraphics.setClip(0, 0, 240, 320);
      }

   }

   /**
    * Draws the upgrade shop. The body grows by barOffset strips, and the parts table is drawn only
    * once barOffset equals maxIndex.
    */
   private void drawSettingsScreen() {
      int tiles = 240 / GameData.uiSpriteRects[3][2] + 1;

      int i;
      for(i = 0; i < tiles; ++i) {
         this.drawImage(this.bufferGraphics, this.backImage, i * this.backImage.getWidth(), 0);
      }

      this.drawRegion(this.bufferGraphics, this.panelImage, GameData.trackSpriteRects[0][0], GameData.trackSpriteRects[0][1], GameData.trackSpriteRects[0][2], GameData.trackSpriteRects[0][3], 240 - GameData.trackSpriteRects[0][2] >> 1, 10);

      for(i = 0; i < this.barOffset; ++i) {
         this.drawRegion(this.bufferGraphics, this.panelImage, GameData.trackSpriteRects[1][0], GameData.trackSpriteRects[1][1], GameData.trackSpriteRects[1][2], GameData.trackSpriteRects[1][3], 240 - GameData.trackSpriteRects[0][2] >> 1, i * GameData.trackSpriteRects[1][3] + 10 + GameData.trackSpriteRects[0][3]);
      }

      // When full, the bottom piece is pinned to end at y 310. Until then it follows the last
      // strip.
      if(this.barOffset == this.maxIndex) {
         this.drawRegion(this.bufferGraphics, this.panelImage, GameData.trackSpriteRects[2][0], GameData.trackSpriteRects[2][1], GameData.trackSpriteRects[2][2], GameData.trackSpriteRects[2][3], 240 - GameData.trackSpriteRects[0][2] >> 1, 310 - GameData.trackSpriteRects[2][3]);
      } else {
         this.drawRegion(this.bufferGraphics, this.panelImage, GameData.trackSpriteRects[2][0], GameData.trackSpriteRects[2][1], GameData.trackSpriteRects[2][2], GameData.trackSpriteRects[2][3], 240 - GameData.trackSpriteRects[0][2] >> 1, 10 + GameData.trackSpriteRects[0][3] + this.barOffset * GameData.trackSpriteRects[1][3]);
      }

      this.drawRegion(this.bufferGraphics, this.panelImage, GameData.trackSpriteRects[17][0], GameData.trackSpriteRects[17][1], GameData.trackSpriteRects[17][2], GameData.trackSpriteRects[17][3], 240 - GameData.trackSpriteRects[17][2] >> 1, 32);

      // Seven category tabs. Tab icons are 15x15 frames side by side in digitSheet, and frame 7 (x
      // 105 = 7 * 15) is the overlay for the selected tab.
      for(i = 0; i < 7; ++i) {
         this.drawRegion(this.bufferGraphics, this.panelImage, GameData.trackSpriteRects[12][0], GameData.trackSpriteRects[12][1], GameData.trackSpriteRects[12][2], GameData.trackSpriteRects[12][3], (240 - GameData.trackSpriteRects[17][2] + 6 >> 1) + i * (GameData.trackSpriteRects[12][2] + 8), 32 + GameData.trackSpriteRects[17][3] + 3);
         this.drawRegion(this.bufferGraphics, this.digitSheet, i * 15, 0, 15, 15, (240 - GameData.trackSpriteRects[17][2] + 6 >> 1) + i * (GameData.trackSpriteRects[12][2] + 8), 32 + GameData.trackSpriteRects[17][3] + 3);
         if(i == this.selectedCategory) {
            this.drawRegion(this.bufferGraphics, this.digitSheet, 105, 0, 15, 15, (240 - GameData.trackSpriteRects[17][2] + 6 >> 1) + i * (GameData.trackSpriteRects[12][2] + 8), 32 + GameData.trackSpriteRects[17][3] + 3);
         }
      }

      if(this.barOffset == this.maxIndex) {
         // The inner area is inset 35 px on each side and 53 px below the panel top at y 10.
         int[] margins = new int[]{35, 53};
         // One more column than fits, so the last partial column reaches the inner edge. The clips
         // cut it off.
         int columns = (GameData.trackSpriteRects[0][2] - (margins[0] << 1)) / GameData.trackSpriteRects[5][2] + 1;
         // Rows of height h plus a 1 px gap between y 63 and 268. With h 20 that gives 205 / 21 =
         // 9 rows.
         int rows = (268 - (10 + margins[1])) / (GameData.trackSpriteRects[4][3] + 1);
         this.bufferGraphics.setClip((240 - GameData.trackSpriteRects[0][2] >> 1) + margins[0], 10 + margins[1], GameData.trackSpriteRects[0][2] - (margins[0] << 1), GameData.trackSpriteRects[5][3]);

         for(i = 0; i < columns; ++i) {
            this.drawRegion(this.bufferGraphics, this.panelImage, GameData.trackSpriteRects[5][0], GameData.trackSpriteRects[5][1], GameData.trackSpriteRects[5][2], GameData.trackSpriteRects[5][3], (240 - GameData.trackSpriteRects[0][2] >> 1) + margins[0] + i * GameData.trackSpriteRects[5][2], 10 + margins[1]);
            this.drawRegion(this.bufferGraphics, this.categorySheet, GameData.menuSpriteRects[this.selectedCategory + 3][0], GameData.menuSpriteRects[this.selectedCategory + 3][1], GameData.menuSpriteRects[this.selectedCategory + 3][2], GameData.menuSpriteRects[this.selectedCategory + 3][3], 240 - GameData.menuSpriteRects[this.selectedCategory + 3][2] >> 1, 10 + margins[1] + (GameData.trackSpriteRects[5][3] - GameData.menuSpriteRects[this.selectedCategory + 3][3] >> 1));
         }

         this.bufferGraphics.setClip((240 - GameData.trackSpriteRects[0][2] >> 1) + margins[0], 0, GameData.trackSpriteRects[0][2] - (margins[0] << 1), 320);

         int tmp;
         for(i = 0; i < rows; ++i) {
            for(tmp = 0; tmp < columns; ++tmp) {
               this.drawRegion(this.bufferGraphics, this.panelImage, GameData.trackSpriteRects[4][0], GameData.trackSpriteRects[4][1], GameData.trackSpriteRects[4][2], GameData.trackSpriteRects[4][3], (240 - GameData.trackSpriteRects[0][2] >> 1) + margins[0] + tmp * GameData.trackSpriteRects[5][2], 12 + margins[1] + GameData.trackSpriteRects[5][3] + i * (GameData.trackSpriteRects[4][3] + 1));
            }

            // Row 0 is the header, so item k sits in row k + 1. The selected row gets a fill of
            // 0x8D5F74 with a 0x26343B border.
            if(i == this.selectedItem + 1) {
               this.bufferGraphics.setColor(9265012);
               this.bufferGraphics.fillRect((240 - GameData.trackSpriteRects[0][2] >> 1) + margins[0] + 1, 12 + margins[1] + GameData.trackSpriteRects[5][3] + i * (GameData.trackSpriteRects[4][3] + 1) + 1, GameData.trackSpriteRects[0][2] - (margins[0] << 1) - 2, GameData.trackSpriteRects[4][3] - 2);
               this.bufferGraphics.setColor(2503739);
               this.bufferGraphics.drawRect((240 - GameData.trackSpriteRects[0][2] >> 1) + margins[0], 12 + margins[1] + GameData.trackSpriteRects[5][3] + i * (GameData.trackSpriteRects[4][3] + 1), GameData.trackSpriteRects[0][2] - (margins[0] << 1) - 1, GameData.trackSpriteRects[4][3]);
            }
         }

         for(i = 0; i < rows; ++i) {
            if(i == 0) {
               // i is 0 here, so the row offset term drops out and the header sits at the table
               // top.
               drawOutlinedText(GameData.partHeaderText, this.bufferGraphics, GameData.seedA, (240 - GameData.trackSpriteRects[0][2] >> 1) + margins[0] + 15, 12 + margins[1] + GameData.trackSpriteRects[5][3] + i * (GameData.trackSpriteRects[4][3] + 1 + (this.fontHeight - GameData.trackSpriteRects[4][3])) - 1);
               drawOutlinedText(GameData.partHeaderText, this.bufferGraphics, GameData.seedB, (240 - GameData.trackSpriteRects[0][2] >> 1) + margins[0] + 16, 12 + margins[1] + GameData.trackSpriteRects[5][3] + i * (GameData.trackSpriteRects[4][3] + 1 + (this.fontHeight - GameData.trackSpriteRects[4][3])));
               drawOutlinedText(GameData.priceText, this.bufferGraphics, GameData.seedA, 150, 12 + margins[1] + GameData.trackSpriteRects[5][3] + i * (GameData.trackSpriteRects[4][3] + 1 + (this.fontHeight - GameData.trackSpriteRects[4][3])) - 1);
               drawOutlinedText(GameData.priceText, this.bufferGraphics, GameData.seedB, 151, 12 + margins[1] + GameData.trackSpriteRects[5][3] + i * (GameData.trackSpriteRects[4][3] + 1 + (this.fontHeight - GameData.trackSpriteRects[4][3])));
            } else if(i <= GameData.upgradePartNames[this.selectedCategory].length) {
               // only the selected row scrolls its name
               tmp = 0;
               if(i == this.selectedItem + 1) {
                  tmp = this.itemScroll;
               }

               // Names are clipped to the left half so a long name scrolling by itemScroll never
               // runs into the price column.
               this.bufferGraphics.setClip((240 - GameData.trackSpriteRects[0][2] >> 1) + margins[0], 0, (GameData.trackSpriteRects[0][2] >> 1) - margins[0], 320);
               drawOutlinedText(GameData.upgradePartNames[this.selectedCategory][i - 1], this.bufferGraphics, GameData.seedA, (240 - GameData.trackSpriteRects[0][2] >> 1) + margins[0] + 2 - tmp, 12 + margins[1] + GameData.trackSpriteRects[5][3] + i * (GameData.trackSpriteRects[4][3] + 1) - 1);
               drawOutlinedText(GameData.upgradePartNames[this.selectedCategory][i - 1], this.bufferGraphics, GameData.seedB, (240 - GameData.trackSpriteRects[0][2] >> 1) + margins[0] + 3 - tmp, 12 + margins[1] + GameData.trackSpriteRects[5][3] + i * (GameData.trackSpriteRects[4][3] + 1));
               // The right half holds either the owned mark, centred on x 180, or the price from
               // rewardTiers.
               this.bufferGraphics.setClip(120, 0, (GameData.trackSpriteRects[0][2] >> 1) - margins[0], 320);
               if(this.purchasedParts[this.selectedCategory][i - 1]) {
                  this.drawImage(this.bufferGraphics, this.cardImages[1], 180 - this.cardImages[1].getWidth() / 2, 12 + margins[1] + GameData.trackSpriteRects[5][3] + i * (GameData.trackSpriteRects[4][3] + 1) + (GameData.trackSpriteRects[4][3] - this.cardImages[1].getHeight()) - 1);
               } else {
                  this.drawFrame(this.bufferGraphics, 240 - margins[0] - (240 - GameData.trackSpriteRects[0][2] >> 1) - 10, 12 + margins[1] + GameData.trackSpriteRects[5][3] + i * (GameData.trackSpriteRects[4][3] + 1) + (this.fontHeight - GameData.trackSpriteRects[4][3]) - 1 + (GameData.trackSpriteRects[4][3] - this.arrowImage.getHeight() >> 1), GameData.rewardTiers[this.selectedCategory][i - 1]);
               }
            }
         }

         // bonusValue is drawn in the price column of the last row.
         this.drawFrame(this.bufferGraphics, 240 - margins[0] - (240 - GameData.trackSpriteRects[0][2] >> 1) - 10, 12 + margins[1] + GameData.trackSpriteRects[5][3] + (rows - 1) * (GameData.trackSpriteRects[4][3] + 1) - (this.arrowImage.getHeight() - GameData.trackSpriteRects[4][3]), this.bonusValue);
         this.bufferGraphics.setClip(0, 0, 240, 320);
         drawOutlinedText(GameData.partIntroLabel, this.bufferGraphics, GameData.seedA, (240 - GameData.trackSpriteRects[0][2] >> 1) + margins[0] + 5, 304 - this.fontHeight - 4);
         drawOutlinedText(GameData.partIntroLabel, this.bufferGraphics, GameData.seedB, (240 - GameData.trackSpriteRects[0][2] >> 1) + margins[0] + 6, 304 - this.fontHeight - 3);
         tmp = this.font.stringWidth(GameData.partIntroLabel);
         // The effects ticker is clipped to the space right of the label, so it scrolls without
         // covering the label.
         this.bufferGraphics.setClip((240 - GameData.trackSpriteRects[0][2] >> 1) + margins[0] + 6 + tmp, 304 - this.fontHeight - 3, GameData.trackSpriteRects[0][2] - (margins[0] << 1) - tmp - 4, this.fontHeight + 1);
         drawOutlinedText(describeEffects(this.selectedCategory, this.selectedItem), this.bufferGraphics, GameData.seedA, (240 - GameData.trackSpriteRects[0][2] >> 1) + margins[0] + 5 + tmp - this.effectScroll, 304 - this.fontHeight - 4);
         drawOutlinedText(describeEffects(this.selectedCategory, this.selectedItem), this.bufferGraphics, GameData.seedB, (240 - GameData.trackSpriteRects[0][2] >> 1) + margins[0] + 6 + tmp - this.effectScroll, 304 - this.fontHeight - 3);
         this.bufferGraphics.setClip(0, 0, 240, 320);
      }

   }

   /**
    * Shop tick. Flags 4 and 8 change category, 1 and 2 change the part, and confirm checks
    * ownership and price before opening screen 15 or 22.
    */
   private void updateSettingsInput() {
      if(this.titleText != GameData.confirmText) {
         this.titleText = GameData.confirmText;
      }

      if(this.subtitleText != GameData.backText) {
         this.subtitleText = GameData.backText;
      }

      int[] margins = new int[]{35, 53};
      // Touches are turned into soft key flags first, so a touch acts in this same tick.
      this.checkPointerInput();
      if((this.keyFlags & 256) != 256 && (this.keyFlags & 16) != 16) {
         if((this.keyFlags & 512) == 512) {
            this.loadScreen(this.fromMainMenu?GameData.mainMenuScreen:GameData.gameMenuScreen);
         } else if((this.keyFlags & 4) == 4) {
            // Categories wrap around at both ends. Changing category resets the part and both
            // tickers.
            --this.selectedCategory;
            if(this.selectedCategory < 0) {
               this.selectedCategory = (byte)(GameData.upgradePartNames.length - 1);
            }

            this.itemScroll = 0;
            this.selectedItem = (byte)0;
            this.effectScroll = 0;
         } else if((this.keyFlags & 8) == 8) {
            ++this.selectedCategory;
            if(this.selectedCategory >= GameData.upgradePartNames.length) {
               this.selectedCategory = (byte)0;
            }

            this.itemScroll = 0;
            this.selectedItem = (byte)0;
            this.effectScroll = 0;
         } else if((this.keyFlags & 1) == 1) {
            // Parts wrap around within the current category.
            --this.selectedItem;
            if(this.selectedItem < 0) {
               this.selectedItem = (byte)(GameData.upgradePartNames[this.selectedCategory].length - 1);
            }

            this.itemScroll = 0;
         } else if((this.keyFlags & 2) == 2) {
            ++this.selectedItem;
            if(this.selectedItem >= GameData.upgradePartNames[this.selectedCategory].length) {
               this.selectedItem = (byte)0;
            }

            this.itemScroll = 0;
         }
      } else if(this.purchasedParts[this.selectedCategory][this.selectedItem]) {
         this.setScreen(15, GameData.alreadyBoughtText);
      } else if(this.isAvailable(-GameData.rewardTiers[this.selectedCategory][this.selectedItem])) {
         this.isAvailable(GameData.rewardTiers[this.selectedCategory][this.selectedItem]);
         this.setScreen(22, GameData.buyConfirmPrompt);
      } else {
         this.setScreen(15, GameData.insufficientCoinsText);
      }

      // The name ticker runs only when the name is wider than the half-panel column. It moves 3 px
      // per tick and restarts at 6 - width, just left of the column.
      if((GameData.trackSpriteRects[0][2] >> 1) - margins[0] < this.font.stringWidth(GameData.upgradePartNames[this.selectedCategory][this.selectedItem])) {
         this.itemScroll += 3;
         if((int)this.itemScroll > this.font.stringWidth(GameData.upgradePartNames[this.selectedCategory][this.selectedItem])) {
            this.itemScroll = (short)(-this.font.stringWidth(GameData.upgradePartNames[this.selectedCategory][this.selectedItem]) + 6);
         }
      }

      // The effects ticker always runs, with the same 3 px step and 6 - width restart.
      int effectWidth = this.font.stringWidth(describeEffects(this.selectedCategory, this.selectedItem));
      this.effectScroll += 3;
      if(this.effectScroll >= effectWidth) {
         this.effectScroll = (short)(-effectWidth + 6);
      }

      this.keyFlags = 0;
   }

   // maps a touch on a soft key area to the soft key flags
   private void checkPointerInput() {
      // Both touch areas are the size of scoreRects[0], in the bottom-left and bottom-right
      // corners, ending at y 319.
      int buttonY = 319 - GameData.scoreRects[0][3];
      int rightX = 240 - GameData.scoreRects[0][2];
      if(this.touchEnabled && this.pointerPressed) {
         // A corner responds only while its label is shown. The left corner is tested first.
         if(this.titleText != null && isInside(this.touchPos[0], this.touchPos[1], 0, buttonY, GameData.scoreRects[0][2], GameData.scoreRects[0][3])) {
            this.keyFlags |= 256;
         } else if(this.subtitleText != null && isInside(this.touchPos[0], this.touchPos[1], rightX, buttonY, GameData.scoreRects[0][2], GameData.scoreRects[0][3])) {
            this.keyFlags |= 512;
         }

         // The press is consumed here, so one touch raises a flag only once.
         this.pointerPressed = false;
      }
   }

   /**
    * rowTypes must already hold at least 8 entries. It is filled so that entry i is i for 0 to 7.
    */
   private void initTable() {
      this.rowCount = (byte)8;

      for(int i = 0; i < 6; ++i) {
         this.rowTypes[i] = (byte)i;
      }

      this.rowTypes[7] = 7;
      this.rowTypes[6] = 6;
   }
}
