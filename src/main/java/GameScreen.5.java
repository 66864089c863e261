import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable, CommandListener {
   private Hud oHud = null;
   private Display oDisplay = null;
   private boolean bContinue = true;
   private Font font = null;
   private Image partsImage = null;
   private Image[] imageSlots = new Image[6];
   private Image[] unitIcons = null;
   private Image[] barImages = new Image[3];
   private Image trackImage = null;
   private Image menuImage = null;
   private Image slotIcons = null;
   private Image spareImage = null;
   private Image backgroundTile = null;
   private Image[] markerImages = new Image[2];
   private Image frameImage = null;
   private Graphics bufferGraphics = null;
   private byte[][] byteGrid = null;
   private byte[][][][] spriteData = new byte[6][][][];
   private int keyState = 0;

   private boolean cSLC = true;
   private boolean specialMode = false;

   private int counter = 0;
   private boolean[][] partsOwned = null;
   private int unitCount = 0;

   private byte[] unitTypes = null;
   private byte[][] equippedParts = null;
   private boolean[] flags = new boolean[4];

   private byte subState = 0;
   private byte panelRowsTarget = 0;

   private byte panelRows = 0;
   private byte visibleRows = 0;
   private byte scrollTop = 0;
   private byte page = 0;
   private byte slotIndex = 0;
   private byte partIndex = 0;
   private String strAreaName = null;
   private short descScroll = 0;
   private byte partNameScroll = 0;
   private String t1 = null;
   private String t2 = null;
   private byte unitIndex = 0;

   public static byte m_byteMode = -1;
   private byte titleIcon = -1;
   private byte leftIcon = -1;
   private byte bTip = -1;

   private short leftX = 0;
   private short centerX = 0;
   private short iconX = 0;

   private int[] aiGap = new int[7];
   private int[] aiRGap = new int[7];

   private int[] aiBar = new int[7];

   /**
    * This draws the header, stat bars and sliding panel into the back buffer. Page 0 lists units
    * and page 1 lists the owned parts of the selected slot.
    */
   private void drawMenu() {
      // The tile count covers the 240 px screen width, with one extra tile for the remainder. If
      // the rect width is 50, 240 / 50 + 1 = 5 tiles cover 250 px. The step uses the image's own
      // width, so the two widths must agree.
      int tilesNeeded = (240 / GameData.partsSpriteRects[3][2]) + 1;
      for (int i = 0; i < tilesNeeded; i++) {
         drawImage(this.bufferGraphics, this.backgroundTile, i * this.backgroundTile.getWidth(), 0);
      }

      drawRegion(this.bufferGraphics, this.partsImage, GameData.partsSpriteRects[1][0],GameData.partsSpriteRects[1][1],GameData.partsSpriteRects[1][2],GameData.partsSpriteRects[1][3], leftX, 5);
      if (leftIcon != -1) {
         drawRegion(this.bufferGraphics, this.partsImage, GameData.partsSpriteRects[19+leftIcon][0],GameData.partsSpriteRects[19+leftIcon][1],GameData.partsSpriteRects[19+leftIcon][2],GameData.partsSpriteRects[19+leftIcon][3], leftX + GameData.smallIconRects[2+leftIcon][0], 5 +GameData.smallIconRects[2+leftIcon][1]);
      }

      for (int i = 0; i < GameData.bountyThresholds.length; i++) {
         // The clip width aiGap[i] shows only that much of the base bar. Nothing more is drawn
         // when aiBar is 0 or equal to aiRGap. Bar image 1 marks a value below aiRGap and bar
         // image 2 a value above it. The loop bound comes from bountyThresholds, whose entries are
         // y offsets, so its length must not exceed the 7 entries of the ai arrays.
         this.bufferGraphics.setClip(leftX + 27, 5 + GameData.bountyThresholds[i], this.aiGap[i], this.barImages[0].getHeight());
         drawImage(this.bufferGraphics, this.barImages[0], leftX + 27, 5 + GameData.bountyThresholds[i]);
         if (this.aiBar[i] != 0 && this.aiBar[i] != this.aiRGap[i] && this.aiBar[i] < this.aiRGap[i]) {
            // aiBar is scaled against 999. With a 100 px bar image, aiBar = 500 shows 50 px.
            this.bufferGraphics.setClip(leftX + 27, 5 + GameData.bountyThresholds[i], this.aiBar[i] * this.barImages[1].getWidth()
                  / 999, this.barImages[1].getHeight());
            drawImage(this.bufferGraphics, this.barImages[1], leftX + 27, 5 + GameData.bountyThresholds[i]);
         } else if (this.aiBar[i] != 0 && this.aiBar[i] != this.aiRGap[i] && this.aiBar[i] > this.aiRGap[i]) {
            this.bufferGraphics.setClip(leftX + 27, 5 + GameData.bountyThresholds[i], this.aiBar[i] * this.barImages[2].getWidth()
                  / 999, this.barImages[2].getHeight());
            drawImage(this.bufferGraphics, this.barImages[2], leftX + 27, 5 + GameData.bountyThresholds[i]);
         }
      }
      // The full 240x320 clip is restored so later drawing is not cut off.
      this.bufferGraphics.setClip(0, 0, 240, 320);
      drawRegion(this.bufferGraphics, this.partsImage, GameData.partsSpriteRects[2][0],GameData.partsSpriteRects[2][1],GameData.partsSpriteRects[2][2],GameData.partsSpriteRects[2][3], centerX, 14);
      if (this.bTip != -1) {
         drawRegion(this.bufferGraphics, this.partsImage, GameData.partsSpriteRects[15+bTip][0],GameData.partsSpriteRects[15+bTip][1],GameData.partsSpriteRects[15+bTip][2],GameData.partsSpriteRects[15+bTip][3],  centerX + GameData.smallIconRects[5][0], 5 + GameData.smallIconRects[5][1] - GameData.partsSpriteRects[15+bTip][3]/2 +9);
      }
      if (this.titleIcon != -1) {
         drawRegion(this.bufferGraphics, this.partsImage, GameData.partsSpriteRects[6+titleIcon][0], GameData.partsSpriteRects[6+titleIcon][1], GameData.partsSpriteRects[6+titleIcon][2], GameData.partsSpriteRects[6+titleIcon][3],
               (240-GameData.partsSpriteRects[6+titleIcon][2]) >> 1, 5);
         drawRegion(this.bufferGraphics, this.partsImage, GameData.partsSpriteRects[6+titleIcon][0], GameData.partsSpriteRects[6+titleIcon][1], GameData.partsSpriteRects[6+titleIcon][2], GameData.partsSpriteRects[6+titleIcon][3],
               (240-GameData.partsSpriteRects[6+titleIcon][2]) >> 1, 5+GameData.partsSpriteRects[2][3]-GameData.partsSpriteRects[6+titleIcon][2]+titleIcon*3);
      }
      // unitIcons may be null. When present, unitIndex must stay within its length.
      if (this.unitIcons != null && this.unitIcons[this.unitIndex] != null) {
         drawImage(this.bufferGraphics, this.unitIcons[this.unitIndex], iconX, 5);
      }

      drawRegion(this.bufferGraphics, this.trackImage, GameData.trackSpriteRects[0][0], GameData.trackSpriteRects[0][1], GameData.trackSpriteRects[0][2], GameData.trackSpriteRects[0][3], (240-GameData.trackSpriteRects[0][2])>>1, 10+GameData.partsSpriteRects[1][3]);
      for (int i = 0; i < this.panelRows; i++)
         drawRegion(this.bufferGraphics, this.trackImage, GameData.trackSpriteRects[1][0], GameData.trackSpriteRects[1][1], GameData.trackSpriteRects[1][2], GameData.trackSpriteRects[1][3], (240-GameData.trackSpriteRects[0][2])>>1, i*GameData.trackSpriteRects[1][3] + 10+GameData.partsSpriteRects[1][3] + GameData.trackSpriteRects[0][3]);
      // While panelRows is below panelRowsTarget, the footer follows the last strip, so the panel
      // grows row by row. Once they are equal, the footer is pinned to y = 310 minus its height
      // and the content below is drawn.
      if (panelRows == panelRowsTarget)
         drawRegion(this.bufferGraphics, this.trackImage, GameData.trackSpriteRects[2][0], GameData.trackSpriteRects[2][1], GameData.trackSpriteRects[2][2] ,GameData.trackSpriteRects[2][3], (240-GameData.trackSpriteRects[0][2])>>1, 310-GameData.trackSpriteRects[2][3]);
      else
         drawRegion(this.bufferGraphics, this.trackImage, GameData.trackSpriteRects[2][0], GameData.trackSpriteRects[2][1], GameData.trackSpriteRects[2][2] ,GameData.trackSpriteRects[2][3], (240-GameData.trackSpriteRects[0][2])>>1,10+GameData.partsSpriteRects[1][3] + GameData.trackSpriteRects[0][3]+ panelRows * GameData.trackSpriteRects[1][3]);

         
     if (panelRows == panelRowsTarget) {

         // This sets a side indent of 35 px and a vertical offset of 23 px below the header.
         // handleInput2 repeats these values for its width checks, so both must change together.
         int[] aAlignData = new int[]{35,23};

         int iContentAreaWidth = (GameData.trackSpriteRects[0][2]) - 2 * aAlignData[0];
         int iContentAreaIndent = aAlignData[0];
         // One extra column tile covers the remainder and is cut off by the clip. With a track
         // width of 200 the content width is 130. With a 40 px tile that gives 130 / 40 + 1 = 4
         // tiles.
         int cols = (iContentAreaWidth/(GameData.trackSpriteRects[5][2])) + 1;
         // This is the number of list rows that fit above y = 268. Each row is one pixel taller
         // than its tile, which leaves a 1 px gap.
         int rows = ((268 - (10+GameData.partsSpriteRects[1][3] + aAlignData[1] + GameData.trackSpriteRects[5][3])) / (GameData.trackSpriteRects[4][3] + 1));

         // page 0 lists the units, page 1 the parts of the selected slot
         if (this.page == 0) {
         
         drawRegion(this.bufferGraphics, this.trackImage, GameData.trackSpriteRects[6+page][0],GameData.trackSpriteRects[6+page][1],GameData.trackSpriteRects[6+page][2],GameData.trackSpriteRects[6+page][3], 118-GameData.trackSpriteRects[6][2], 10+GameData.partsSpriteRects[1][3] + aAlignData[1]);
         
         drawRegion(this.bufferGraphics, this.trackImage, GameData.trackSpriteRects[8+page][0],GameData.trackSpriteRects[8+page][1],GameData.trackSpriteRects[8+page][2],GameData.trackSpriteRects[8+page][3], 118-GameData.trackSpriteRects[6][2] + ((GameData.trackSpriteRects[6][2]-GameData.trackSpriteRects[8][2])/2),10+GameData.partsSpriteRects[1][3] + aAlignData[1] + ((GameData.trackSpriteRects[6][3]-GameData.trackSpriteRects[8][3])/2));
         }
         else
         {
            // The indexes 7 - page and 11 - page, like 6 + page above, assume page is only ever 0
            // or 1.
            drawRegion(this.bufferGraphics, this.trackImage, GameData.trackSpriteRects[7-page][0], GameData.trackSpriteRects[7-page][1], GameData.trackSpriteRects[7-page][2], GameData.trackSpriteRects[7-page][3], 122, 10+GameData.partsSpriteRects[1][3] + aAlignData[1]);
            drawRegion(this.bufferGraphics, this.trackImage, GameData.trackSpriteRects[11-page][0], GameData.trackSpriteRects[11-page][1], GameData.trackSpriteRects[11-page][2], GameData.trackSpriteRects[11-page][3], 122 + ((GameData.trackSpriteRects[6][2]-GameData.trackSpriteRects[8][2])/2), 10+GameData.partsSpriteRects[1][3] + aAlignData[1] + ((GameData.trackSpriteRects[6][3]-GameData.trackSpriteRects[8][3])/2));
         }


         if (this.page == 0) {
            this.bufferGraphics.setClip(((240-GameData.trackSpriteRects[0][2])>>1) + iContentAreaIndent, 10+GameData.partsSpriteRects[1][3] + aAlignData[1] + GameData.trackSpriteRects[6][3] -1, (GameData.trackSpriteRects[0][2]) - 2 * aAlignData[0], GameData.trackSpriteRects[5][3]);
            for (int r = 0; r < cols; r++) {
               drawRegion(this.bufferGraphics, this.trackImage, GameData.trackSpriteRects[5][0], GameData.trackSpriteRects[5][1], GameData.trackSpriteRects[5][2],GameData.trackSpriteRects[5][3], ((240-GameData.trackSpriteRects[0][2])>>1) + iContentAreaIndent + r * GameData.trackSpriteRects[5][2], 10+GameData.partsSpriteRects[1][3] + aAlignData[1] + GameData.trackSpriteRects[6][3] -1);
            }
            this.bufferGraphics.setClip(0, 0, 240, 320);
            drawRegion(this.bufferGraphics, this.menuImage, GameData.MenuSpriteRects[0][0], GameData.MenuSpriteRects[0][1], GameData.MenuSpriteRects[0][2], GameData.MenuSpriteRects[0][3], ((240-GameData.trackSpriteRects[0][2])>>1) + iContentAreaIndent + 15, 10+GameData.partsSpriteRects[1][3] + aAlignData[1] + GameData.trackSpriteRects[6][3] -1 + ((GameData.trackSpriteRects[5][3]-GameData.MenuSpriteRects[0][3] ) >> 1)  );
            drawRegion(this.bufferGraphics, this.menuImage, GameData.MenuSpriteRects[1][0], GameData.MenuSpriteRects[1][1], GameData.MenuSpriteRects[1][2], GameData.MenuSpriteRects[1][3], 135, 10+GameData.partsSpriteRects[1][3] + aAlignData[1] + GameData.trackSpriteRects[6][3] -1 + ((GameData.trackSpriteRects[5][3]-GameData.MenuSpriteRects[0][3] ) >> 1)  );

            this.bufferGraphics.setClip(((240-GameData.trackSpriteRects[0][2])>>1) + iContentAreaIndent, 10 + 1+GameData.partsSpriteRects[1][3] + aAlignData[1] + GameData.trackSpriteRects[6][3] + GameData.trackSpriteRects[5][3], (GameData.trackSpriteRects[0][2]) - 2 * aAlignData[0], 268 - (10+GameData.partsSpriteRects[1][3] + aAlignData[1]));
            for (int r = 0; r < rows; r++) {
               for (int i2 = 0; i2 < cols; i2++) {
                  drawRegion(this.bufferGraphics, this.trackImage, GameData.trackSpriteRects[4][0], GameData.trackSpriteRects[4][1], GameData.trackSpriteRects[4][2],GameData.trackSpriteRects[4][3], ((240-GameData.trackSpriteRects[0][2])>>1) + iContentAreaIndent + i2 * GameData.trackSpriteRects[5][2], 10 + 1+GameData.partsSpriteRects[1][3] + aAlignData[1] + GameData.trackSpriteRects[6][3] + GameData.trackSpriteRects[5][3] + r * (GameData.trackSpriteRects[4][3] + 1));
               }
               // Row r shows unit r + scrollTop. The highlight is drawn before the labels so the
               // text stays on top.
               if ((r + this.scrollTop) == this.unitIndex) {
                  this.bufferGraphics.setColor(9265012);
                  this.bufferGraphics.fillRect(((240-GameData.trackSpriteRects[0][2])>>1) + 1 +iContentAreaIndent, 10 + 1 +GameData.partsSpriteRects[1][3] + aAlignData[1] + GameData.trackSpriteRects[6][3]+ GameData.trackSpriteRects[5][3] + r * (GameData.trackSpriteRects[4][3] + 1)+1,  (GameData.trackSpriteRects[0][2]) - 2 * aAlignData[0] -2, GameData.trackSpriteRects[4][3] -2);
                  this.bufferGraphics.setColor(2503739);
                  this.bufferGraphics.drawRect(((240-GameData.trackSpriteRects[0][2])>>1) +iContentAreaIndent, 10 + 1 +GameData.partsSpriteRects[1][3] + aAlignData[1] + GameData.trackSpriteRects[6][3]+ GameData.trackSpriteRects[5][3] + r * (GameData.trackSpriteRects[4][3] + 1),  (GameData.trackSpriteRects[0][2]) - 2 * aAlignData[0] -1, GameData.trackSpriteRects[4][3]  );
               }
               // Rows past unitCount keep their background but get no labels.
               if (r + this.scrollTop < this.unitCount) {
                  drawLabel(this.bufferGraphics, 6 + this.unitTypes[r+this.scrollTop], ((240-GameData.trackSpriteRects[0][2])>>1) + 3 + iContentAreaIndent, 10 + 1+GameData.partsSpriteRects[1][3] + aAlignData[1] + GameData.trackSpriteRects[6][3] + GameData.trackSpriteRects[5][3] + r * (GameData.trackSpriteRects[4][3] + 1), 2);
                  drawLabel(this.bufferGraphics, this.specialMode ? 0 : findUnitGroup(this.unitTypes[r+this.scrollTop]), 130, 10 + 1+GameData.partsSpriteRects[1][3] + aAlignData[1] + GameData.trackSpriteRects[6][3] + GameData.trackSpriteRects[5][3] + r * (GameData.trackSpriteRects[4][3] + 1), 2);
               }
            }

         } 
         
         else 
         {             
            // Seven slots are always drawn, matching the 0..6 wrap of slotIndex. slotIcons holds
            // 15x15 cells side by side. The cell at x = 105 (7 * 15) is the overlay for the
            // selected slot.
            for (int r=0;r<7;r++){
               drawRegion(this.bufferGraphics, this.trackImage, GameData.trackSpriteRects[12][0], GameData.trackSpriteRects[12][1], GameData.trackSpriteRects[12][2],GameData.trackSpriteRects[12][3], ((240-GameData.trackSpriteRects[17][2]+6) >> 1) +r*(GameData.trackSpriteRects[12][2]+8), 10 + GameData.partsSpriteRects[1][3] + aAlignData[1] + GameData.trackSpriteRects[6][3]);
               drawRegion(this.bufferGraphics, this.slotIcons, r*15, 0,15,15,(((240-GameData.trackSpriteRects[17][2]+6) >> 1)) +r*(GameData.trackSpriteRects[12][2]+8),10 + GameData.partsSpriteRects[1][3] + aAlignData[1] + GameData.trackSpriteRects[6][3]);
               if (r == this.slotIndex)
                  drawRegion(this.bufferGraphics, this.slotIcons, 105, 0,15,15, (((240-GameData.trackSpriteRects[17][2]+6) >> 1)) +r*(GameData.trackSpriteRects[12][2]+8),10 + GameData.partsSpriteRects[1][3] + aAlignData[1] + GameData.trackSpriteRects[6][3]);
               }
            
            this.bufferGraphics.setClip(((240-GameData.trackSpriteRects[0][2])>>1) + iContentAreaIndent, 10 + 1+GameData.partsSpriteRects[1][3] + aAlignData[1] + GameData.trackSpriteRects[6][3]+ GameData.trackSpriteRects[5][3], (GameData.trackSpriteRects[0][2]) - 2 * aAlignData[0], GameData.trackSpriteRects[5][3]);
            for (int r = 0; r < cols; r++) {
               drawRegion(this.bufferGraphics, this.trackImage, GameData.trackSpriteRects[5][0], GameData.trackSpriteRects[5][1], GameData.trackSpriteRects[5][2],GameData.trackSpriteRects[5][3], ((240-GameData.trackSpriteRects[0][2])>>1) + iContentAreaIndent + r * GameData.trackSpriteRects[5][2], 10 + 1+GameData.partsSpriteRects[1][3] + aAlignData[1] + GameData.trackSpriteRects[6][3] + GameData.trackSpriteRects[5][3]);
            }
            this.bufferGraphics.setClip(0, 0, 240, 320);
            drawRegion(this.bufferGraphics, this.menuImage, GameData.MenuSpriteRects[3+slotIndex][0], GameData.MenuSpriteRects[3+slotIndex][1], GameData.MenuSpriteRects[3+slotIndex][2], GameData.MenuSpriteRects[3+slotIndex][3], ((240 - GameData.MenuSpriteRects[3+slotIndex][2]) >> 1) , 10 + 1+GameData.partsSpriteRects[1][3] + aAlignData[1] + GameData.trackSpriteRects[6][3]+ GameData.trackSpriteRects[5][3] + ((GameData.trackSpriteRects[5][3]-GameData.MenuSpriteRects[3+slotIndex][3] ) >> 1) );

            this.bufferGraphics.setClip(((240-GameData.trackSpriteRects[0][2])>>1) + iContentAreaIndent, 10 + 1+GameData.partsSpriteRects[1][3] + aAlignData[1] + GameData.trackSpriteRects[6][3] + GameData.trackSpriteRects[5][3], (GameData.trackSpriteRects[0][2]) - 2 * aAlignData[0], 268 - (10 + GameData.partsSpriteRects[1][3] + aAlignData[1]));
            // Row 0 of the part list sits under the slot title drawn above, so parts start at row
            // 1 and the highlighted row r belongs to partIndex r - 1.
            for (int r = 1; r < rows; r++) {
               for (int i2 = 0; i2 < cols; i2++) {
                  drawRegion(this.bufferGraphics, this.trackImage, GameData.trackSpriteRects[4][0], GameData.trackSpriteRects[4][1], GameData.trackSpriteRects[4][2],GameData.trackSpriteRects[4][3], ((240-GameData.trackSpriteRects[0][2])>>1) + iContentAreaIndent + i2 * GameData.trackSpriteRects[5][2], 10 + 1 +GameData.partsSpriteRects[1][3] + aAlignData[1] + GameData.trackSpriteRects[6][3] + GameData.trackSpriteRects[5][3] + r * (GameData.trackSpriteRects[4][3] + 1));
               }
               if ((r - 1) != this.partIndex) {
                     continue;
               }
               this.bufferGraphics.setColor(9265012);
               this.bufferGraphics.fillRect(((240-GameData.trackSpriteRects[0][2])>>1) + 1 +iContentAreaIndent, 10 + 1 +GameData.partsSpriteRects[1][3] + aAlignData[1] + GameData.trackSpriteRects[6][3]+ GameData.trackSpriteRects[5][3] + r * (GameData.trackSpriteRects[4][3] + 1)+1,  (GameData.trackSpriteRects[0][2]) - 2 * aAlignData[0] -2, GameData.trackSpriteRects[4][3] -2);
               this.bufferGraphics.setColor(2503739);
               this.bufferGraphics.drawRect(((240-GameData.trackSpriteRects[0][2])>>1) +iContentAreaIndent, 10 + 1 +GameData.partsSpriteRects[1][3] + aAlignData[1] + GameData.trackSpriteRects[6][3]+ GameData.trackSpriteRects[5][3] + r * (GameData.trackSpriteRects[4][3] + 1),  (GameData.trackSpriteRects[0][2]) - 2 * aAlignData[0] -1, GameData.trackSpriteRects[4][3]  );
            }   

            {
               // rr is one more than the number of owned parts drawn so far. If it is still 1
               // after the loop, no part in this slot is owned and the "none" text is shown
               // instead.
               int rr =1;
                 this.bufferGraphics.setClip(((240-GameData.trackSpriteRects[0][2])>>1) +iContentAreaIndent, 0, (((GameData.trackSpriteRects[0][2]) - (1*aAlignData[0]))>>1), 320);
                 for (int r=0;r<partsOwned[this.slotIndex].length;++r){
                    if (partsOwned[this.slotIndex][r]) {
                       // Each name is drawn twice, the second time one pixel right and down with
                       // the other seed. Only the selected row gets the scroll offset.
                       drawText(GameData.strAvailableParts[this.slotIndex][r] ,this.bufferGraphics, GameData.seedA, ((240-GameData.trackSpriteRects[0][2])>>1) + iContentAreaIndent + 0+(rr-1==this.partIndex?this.partNameScroll:0),10 + 1+GameData.partsSpriteRects[1][3] + aAlignData[1] + GameData.trackSpriteRects[6][3] + GameData.trackSpriteRects[5][3] +  rr * (GameData.trackSpriteRects[4][3] + 1));
                       drawText(GameData.strAvailableParts[this.slotIndex][r] ,this.bufferGraphics, GameData.seedB,1+(((240-GameData.trackSpriteRects[0][2])>>1)) + iContentAreaIndent + 0+(rr-1==this.partIndex?this.partNameScroll:0),10 + 1+GameData.partsSpriteRects[1][3] + aAlignData[1] + GameData.trackSpriteRects[6][3] + GameData.trackSpriteRects[5][3] +  rr * (GameData.trackSpriteRects[4][3] + 1) +1);
                       ++rr;
                    }
                    // marker beside the part the unit has equipped
                    if (this.equippedParts[this.unitIndex][this.slotIndex]==r){
                       // The marker lies outside the name clip, so the clip is opened for it and
                       // then restored for the remaining names.
                       this.bufferGraphics.setClip(0,0,240,320);
                       drawImage(this.bufferGraphics, this.markerImages[0], (180)-(this.markerImages[0].getWidth()>>1),  10 + 1+GameData.partsSpriteRects[1][3] + aAlignData[1] + GameData.trackSpriteRects[6][3] + GameData.trackSpriteRects[5][3] + (rr-1)*(GameData.trackSpriteRects[4][3]+1)+ ((GameData.trackSpriteRects[4][3]-this.markerImages[0].getHeight())>>1));
                       this.bufferGraphics.setClip(((240-GameData.trackSpriteRects[0][2])>>1) +iContentAreaIndent, 0, (((GameData.trackSpriteRects[0][2]) - (1*aAlignData[0]))>>1), 320);
                    }
                 }

               this.bufferGraphics.setClip(0, 0, 240, 320);
               if (rr==1){
                  drawText(GameData.strNone,this.bufferGraphics, GameData.seedA, (240-this.font.stringWidth(GameData.strNone))>>1, 10 + 1+GameData.partsSpriteRects[1][3] + aAlignData[1] + GameData.trackSpriteRects[6][3] + GameData.trackSpriteRects[5][3] +  rr * (GameData.trackSpriteRects[4][3] + 1));
                  drawText(GameData.strNone,this.bufferGraphics, GameData.seedB, 1+((240-this.font.stringWidth(GameData.strNone))>>1), 10 + 1+GameData.partsSpriteRects[1][3] + aAlignData[1] + GameData.trackSpriteRects[6][3] + GameData.trackSpriteRects[5][3] +  rr * (GameData.trackSpriteRects[4][3] + 1)+1);
               }

               if (rr!=1){
                  // The area-name ticker at y = 285 is shown only when at least one part is
                  // listed.
                  this.bufferGraphics.setClip(((240-GameData.trackSpriteRects[0][2])>>1) +iContentAreaIndent, 285, (GameData.trackSpriteRects[0][2]) - (2*aAlignData[0]), fontHeight + 2);

                  drawText(this.strAreaName ,this.bufferGraphics, GameData.seedA, ((240-GameData.trackSpriteRects[0][2])>>1) + iContentAreaIndent + this.descScroll,285);
                  drawText(this.strAreaName ,this.bufferGraphics, GameData.seedB, 1+(((240-GameData.trackSpriteRects[0][2])>>1)) + iContentAreaIndent + this.descScroll,286);
               }

            }

         }

         this.bufferGraphics.setClip(0, 0, 240, 320);

     }

   }

   /**
    * This handles one frame of input for the unit and part pages, then advances the two text
    * tickers.
    */
   private void handleInput2() {

      int[] aAlignData = new int[]{35,23};


      if (t1!= GameData.confirmText){
         t1 = GameData.confirmText;
      }
      if (t2!= GameData.menuText){
         t2 = GameData.backText;
      }
      checkPointerInput();
      // Either key bit counts as confirm.
      boolean bEnter = (this.keyState & 256) == 256 || (this.keyState & 16) == 16;

      if (bEnter) {
         if (this.page != 0){
            int k=-1;
            // k counts owned parts seen so far, so for an owned part k is its position in the
            // visible list. Picking the part already equipped opens the unequip prompt and returns
            // at once, so keyState is cleared here because the clear at the end is skipped.
            for (int r=0;r<partsOwned[this.slotIndex].length;++r){
               if (partsOwned[this.slotIndex][r]) ++k;
               if (this.partIndex==k && this.equippedParts[this.unitIndex][this.slotIndex]==r){
                  setScreen(23, GameData.unequipPrompt);this.keyState = 0;return;
               }
            }
             // After the loop k is the owned count minus one. With several units, a further screen
             // handles the choice. With a single unit the part is equipped here, mapping partIndex
             // back to its index in partsOwned by counting owned entries.
             if (unitCount > 1 && k>=0) 
               setScreen(18, null);
             else if (k!=-1){
               int selected = -1;
               for (int r=0;r<partsOwned[this.slotIndex].length;++r){
                  if (partsOwned[this.slotIndex][r]==false) continue;
                  ++selected;
                  if (this.partIndex==selected){
                     this.equippedParts[this.unitIndex][this.slotIndex] = (byte)r;
                     break;
                  }
               }
               // The bars are cleared so nothing stale shows after the change.
               for (int r = 0; r < this.aiBar.length; r++) {
                  this.aiBar[r] = 0;
               }
               setScreen(15, GameData.replaceSuccessText);
            }

         } else {
            this.page = 1;
            applySelection();
         }
      } else if (((this.keyState & 512) == 512)) {
         // Back returns from the part page to the unit page, clearing the bars. On the unit page
         // it leaves this screen.
         if (this.page > 0) {
            this.page--;

            for (int i = 0; i < this.aiBar.length; i++) {
               this.aiBar[i] = 0;
            }
         } else
            this.loadScreen(this.specialMode? GameData.idTen : GameData.idTwo);
      } else if (((this.keyState & 4) == 4) ) {


         if (this.page ==1) {

            this.slotIndex-=1;
            // The slot wraps within 0..6. partIndex resets because the part list changes with the
            // slot.
            if (this.slotIndex<0){this.slotIndex = 6;}
            this.partIndex = 0;
            applySelection();

         }
      } else if (((this.keyState & 8) == 8)) {

         if (this.page ==1) {

            this.slotIndex+=1;
            if (this.slotIndex>6){this.slotIndex = 0;}
            this.partIndex = 0;
            applySelection();

         }
      } 
      else if (((this.keyState & 1) == 1)) {
         if (this.page==0){
         byte byteIndex = this.unitIndex;
         // When moving below 0 the selection wraps to the last unit. The list is then scrolled so
         // the last visibleRows units are shown. The unit count used here is the length of
         // unitIcons.
         this.unitIndex -= 1;// 左
         if (this.unitIndex < 0) {
            this.unitIndex = (byte) (this.unitIcons.length - 1);
            this.scrollTop = (byte) (this.unitIcons.length - visibleRows);
         }
         // This keeps the selected row on screen when moving up.
         if (this.scrollTop > this.unitIndex){this.scrollTop--;}
         if (byteIndex != this.unitIndex){
            // This runs only when the selection actually moved.
            handleInput((short)16);
         }
         computeStats(this.unitIndex);}
         else
            {
               // Moving up stops at the first part and does not wrap.
               this.partIndex-=1;if (this.partIndex<0){this.partIndex=0;}
               applySelection();
            }

      } else if (((this.keyState & 2) == 2)) {
         if (this.page==0){
            byte byteIndex = this.unitIndex;

            this.unitIndex += 1;
            if (this.unitIndex >= this.unitIcons.length){

               this.scrollTop = 0;
               this.unitIndex = 0;
            }
            // The list scrolls once the selection reaches scrollTop + visibleRows. For example,
            // with 5 visible rows, scrollTop 0 and unitIndex 5, the list scrolls to 1 and shows
            // units 1..5.
            if (this.scrollTop <= (this.unitIndex-this.visibleRows)){this.scrollTop++;}
            if (byteIndex != this.unitIndex){
               handleInput((short)16);
            }
            
            computeStats(this.unitIndex);
            }
            else
               {
               int k=0;
               this.partIndex+=1;             
               for (int r=0;r<partsOwned[this.slotIndex].length;++r){
                  if (partsOwned[this.slotIndex][r]==false) continue;
                  ++k;
               }
               // Moving down stops at the last owned part. If none is owned, it stays 0.
               if (this.partIndex>=k){this.partIndex=(byte)(k-1);}
               if (k==0){this.partIndex=0;}
               applySelection();
            }
      }

      int iTextWidth;

      // The area name scrolls only when it is wider than the content area (track width minus 2 *
      // 35). It moves left 5 px per call. Once it is fully past the left edge it restarts at the
      // right edge. For example, with a width of 300 and an area of 130, the offset runs 0, -5,
      // ... down past -300, then jumps to 130.
      if ((iTextWidth = this.font.stringWidth(this.strAreaName)) > (GameData.trackSpriteRects[0][2]) - (aAlignData[0] << 1)) {
         this.descScroll = (short) (this.descScroll - 5);

         if (this.descScroll < -iTextWidth) {
            this.descScroll = (short) ((GameData.trackSpriteRects[0][2]) - (aAlignData[0] << 1));
         }
      } 
      int k =0;
      String strCurrent = "";
   // This finds the name of the selected part. It stays an empty string when nothing is owned,
   // which resets the name scroll.
   for (int r=0;r<partsOwned[this.slotIndex].length;++r){
      if (partsOwned[this.slotIndex][r]==false) continue;
      if (this.partIndex==k){
         strCurrent = GameData.strAvailableParts[this.slotIndex][r];
         break;
      }
      ++k;
   }
      // Shift binds looser than minus, so this limit is (track width - 35) >> 1, the same width as
      // the part-name clip. With a track width of 200 that is 82 px. The scroll value is a byte,
      // and the cast wraps anything outside -128..127.
      if ((iTextWidth = this.font.stringWidth(strCurrent)) > (GameData.trackSpriteRects[0][2]) - aAlignData[0] >> 1) {
         this.partNameScroll =(byte)(this.partNameScroll - 5);

         if (this.partNameScroll < -iTextWidth) {
            this.partNameScroll = (byte) ((GameData.trackSpriteRects[0][2]) - aAlignData[0] >> 1);
         }
      } else {
         this.partNameScroll = 0;
      }

      // Cleared so each key press is handled only once.
      this.keyState = 0;
   }

}
