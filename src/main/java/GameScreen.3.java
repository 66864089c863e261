import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All layout assumes a fixed 240 x 320 screen with centre (120, 160).
 */
public final class GameScreen extends BaseCanvas implements Runnable, CommandListener {
    public Config track = null;
    private Actor[] cars = null;
    private Hud hud = null;
    private Font font = null;
    private Image titleImage2 = null;
    private Image bgImage = null;
    private Image arrowImage = null;
    /**
     * Indexed by hud.state in drawCarSelect, so that state must stay in 0 to 12.
     */
    private Image[] carImages = new Image[13];
    private Image selectEnemyImage = null;
    private Image rectImage = null;
    private Image[] arrowImages = new Image[2];
    private Image detailImage = null;
    /** Sprite sheet of 8 rows; each sprite is half the image width and an eighth of its height. */
    private Image buttonPressedImage = null;

    private Image[] carImages2 = new Image[25];
    private Image boardImage = null;
    private Image cursorImage2 = null;
    private Image scrollArrowsImage = null;
    private Image badgeImage = null;

    private Graphics graphics = null;
    private boolean altLayout = false;
    private short[] touchPos = new short[2];
    private int frameCounter = 0;
    private int phase = 0;
    private int lapCounter = 0;
    private int animFlags = 0;
    private boolean active = true;
    private short boardOffsetY = 0;
    private short boardOffsetX = 0;
    private boolean flag = false;
    private int storedValue;
    private int bonusValue = 0;

    private boolean[] drawnFlags = new boolean[4];
    private byte blinkPhase = 0;
    private String currentText = null;
    private String[] commandLabels = null;
    private int selectedIndex = 0;
    private short originX = 0;
    private short originY = 0;
    private short areaHeight = 0;
    private short height = 0;
    private byte targetColumns = 0;
    private byte frameColumns = 0;
    private byte frameRows = 0;

    private byte arrowSpacing = 0;
    private byte scrollOffset = 0;
    private byte helpPage = 0;
    private String[][] listEntries = null;
    private byte rankingPage = 0;
    /**
     * -1 matches no row index, so no ranking row is highlighted.
     */
    private byte highlightedRow = -1;
    private int[][] gridValues = null;
    private String[][] gridLabels = null;

    /** Draws the framed panel and, once it is fully opened, the content of the current screen. */
    private void drawBoardFrame() {
        // Draw outer frame fill rect
        graphics.setColor(0x171a1c);
        // Subtraction binds before >>, so this is the inner area's left edge, (240 - cols * w) /
        // 2, moved out by the corner width and back in by 6.
        graphics.fillRect((240 - (frameColumns * GameData.bannerSpriteRects[1][2]) >> 1) - GameData.bannerSpriteRects[0][2] + 6,
                          (320 - (frameRows * GameData.bannerSpriteRects[3][3]) >> 1) - GameData.bannerSpriteRects[0][3] + 6,
                          32 + (frameColumns * GameData.bannerSpriteRects[1][2]),
                          34 + (frameRows * GameData.bannerSpriteRects[3][3]));

        // Draw top and bottom border rects
        if (frameColumns % 2 == 0) {
            // With an even column count, tiles grow outward from x = 120: even i go left and odd i
            // go right. For 4 columns of width w they span 120 - 3w to 120 + 3w, one tile past
            // each edge of the inner area. The corners are drawn last so they land on top of these
            // end tiles.
            for (int i = 0; i < frameColumns + 2; i++) {
                if (i % 2 == 0) {
                    drawSprite(graphics, rectImage, GameData.bannerSpriteRects[1][0], GameData.bannerSpriteRects[1][1], GameData.bannerSpriteRects[1][2], GameData.bannerSpriteRects[1][3], 120 - ((i / 2 + 1) * GameData.bannerSpriteRects[1][2]), ((320 - (frameRows * GameData.bannerSpriteRects[3][3]) >> 1) - GameData.bannerSpriteRects[0][3]));
                    drawSprite(graphics, rectImage, GameData.bannerSpriteRects[5][0], GameData.bannerSpriteRects[5][1], GameData.bannerSpriteRects[5][2], GameData.bannerSpriteRects[5][3], 120 - ((i / 2 + 1) * GameData.bannerSpriteRects[1][2]), ((320 + (frameRows * GameData.bannerSpriteRects[3][3]) >> 1)));
                } else {
                    drawSprite(graphics, rectImage, GameData.bannerSpriteRects[1][0], GameData.bannerSpriteRects[1][1], GameData.bannerSpriteRects[1][2], GameData.bannerSpriteRects[1][3], 120 + ((i / 2) * GameData.bannerSpriteRects[1][2]), ((320 - (frameRows * GameData.bannerSpriteRects[3][3]) >> 1) - GameData.bannerSpriteRects[0][3]));
                    drawSprite(graphics, rectImage, GameData.bannerSpriteRects[5][0], GameData.bannerSpriteRects[5][1], GameData.bannerSpriteRects[5][2], GameData.bannerSpriteRects[5][3], 120 + ((i / 2) * GameData.bannerSpriteRects[1][2]), ((320 + (frameRows * GameData.bannerSpriteRects[3][3]) >> 1)));
                }
            }
        } else {
            // With an odd column count, one tile is centred on x = 120 and the loop adds the rest
            // alternately left and right, for cols + 2 tiles in all. For 3 columns it adds tiles
            // at 120 - 1.5w, 120 + 0.5w, 120 - 2.5w and 120 + 1.5w.
            drawSprite(graphics, rectImage, GameData.bannerSpriteRects[1][0], GameData.bannerSpriteRects[1][1], GameData.bannerSpriteRects[1][2], GameData.bannerSpriteRects[1][3], 120 - (GameData.bannerSpriteRects[1][2] / 2), ((320 - (frameRows * GameData.bannerSpriteRects[3][3]) >> 1) - GameData.bannerSpriteRects[0][3]));
            drawSprite(graphics, rectImage, GameData.bannerSpriteRects[5][0], GameData.bannerSpriteRects[5][1], GameData.bannerSpriteRects[5][2], GameData.bannerSpriteRects[5][3], 120 - (GameData.bannerSpriteRects[1][2] / 2), (320 + (frameRows * GameData.bannerSpriteRects[3][3]) >> 1));
            for (int i = 1; i < frameColumns + 2; i++) {
                if ((i - 1) % 2 == 0) {
                    drawSprite(graphics, rectImage, GameData.bannerSpriteRects[1][0], GameData.bannerSpriteRects[1][1], GameData.bannerSpriteRects[1][2], GameData.bannerSpriteRects[1][3], 120 - (GameData.bannerSpriteRects[1][2] / 2) - (((i + 1) / 2) * GameData.bannerSpriteRects[1][2]), ((320 - (frameRows * GameData.bannerSpriteRects[3][3]) >> 1) - GameData.bannerSpriteRects[0][3]));
                    drawSprite(graphics, rectImage, GameData.bannerSpriteRects[5][0], GameData.bannerSpriteRects[5][1], GameData.bannerSpriteRects[5][2], GameData.bannerSpriteRects[5][3], 120 - (GameData.bannerSpriteRects[1][2] / 2) - (((i + 1) / 2) * GameData.bannerSpriteRects[1][2]), (320 + (frameRows * GameData.bannerSpriteRects[3][3]) >> 1));
                } else {
                    drawSprite(graphics, rectImage, GameData.bannerSpriteRects[1][0], GameData.bannerSpriteRects[1][1], GameData.bannerSpriteRects[1][2], GameData.bannerSpriteRects[1][3], 120 + (GameData.bannerSpriteRects[1][2] / 2) + (((i - 1) / 2) * GameData.bannerSpriteRects[1][2]), ((320 - (frameRows * GameData.bannerSpriteRects[3][3]) >> 1) - GameData.bannerSpriteRects[0][3]));
                    drawSprite(graphics, rectImage, GameData.bannerSpriteRects[5][0], GameData.bannerSpriteRects[5][1], GameData.bannerSpriteRects[5][2], GameData.bannerSpriteRects[5][3], 120 + (GameData.bannerSpriteRects[1][2] / 2) + (((i - 1) / 2) * GameData.bannerSpriteRects[1][2]), (320 + (frameRows * GameData.bannerSpriteRects[3][3]) >> 1));
                }
            }
        }

        // Draw left and right border rects
        if (frameRows % 2 == 0) {
            // The side borders use the same even/odd scheme around y = 160, stepping by the height
            // of entry 3.
            for (int i = 0; i < frameRows + 2; i++) {
                if (i % 2 == 0) {
                    drawSprite(graphics, rectImage, GameData.bannerSpriteRects[3][0], GameData.bannerSpriteRects[3][1], GameData.bannerSpriteRects[3][2], GameData.bannerSpriteRects[3][3], (240 - (frameColumns * GameData.bannerSpriteRects[1][2]) >> 1) - GameData.bannerSpriteRects[0][2], 160 - (i / 2 + 1) * GameData.bannerSpriteRects[3][3]);
                    drawSprite(graphics, rectImage, GameData.bannerSpriteRects[7][0], GameData.bannerSpriteRects[7][1], GameData.bannerSpriteRects[7][2], GameData.bannerSpriteRects[7][3], (240 + (frameColumns * GameData.bannerSpriteRects[1][2]) >> 1), 160 - (i / 2 + 1) * GameData.bannerSpriteRects[3][3]);
                } else {
                    drawSprite(graphics, rectImage, GameData.bannerSpriteRects[3][0], GameData.bannerSpriteRects[3][1], GameData.bannerSpriteRects[3][2], GameData.bannerSpriteRects[3][3], (240 - (frameColumns * GameData.bannerSpriteRects[1][2]) >> 1) - GameData.bannerSpriteRects[0][2], 160 + (i / 2) * GameData.bannerSpriteRects[3][3]);
                    drawSprite(graphics, rectImage, GameData.bannerSpriteRects[7][0], GameData.bannerSpriteRects[7][1], GameData.bannerSpriteRects[7][2], GameData.bannerSpriteRects[7][3], (240 + (frameColumns * GameData.bannerSpriteRects[1][2]) >> 1), 160 + (i / 2) * GameData.bannerSpriteRects[3][3]);
                }
            }
        } else {
            drawSprite(graphics, rectImage, GameData.bannerSpriteRects[3][0], GameData.bannerSpriteRects[3][1], GameData.bannerSpriteRects[3][2], GameData.bannerSpriteRects[3][3], (240 - (frameColumns * GameData.bannerSpriteRects[1][2]) >> 1) - GameData.bannerSpriteRects[0][2], (320 - GameData.bannerSpriteRects[3][3]) >> 1);
            drawSprite(graphics, rectImage, GameData.bannerSpriteRects[7][0], GameData.bannerSpriteRects[7][1], GameData.bannerSpriteRects[7][2], GameData.bannerSpriteRects[7][3], (240 + (frameColumns * GameData.bannerSpriteRects[1][2]) >> 1), (320 - GameData.bannerSpriteRects[3][3]) >> 1);
            for (int i = 1; i < frameRows + 2; i++) {
                if ((i - 1) % 2 == 0) {
                    drawSprite(graphics, rectImage, GameData.bannerSpriteRects[3][0], GameData.bannerSpriteRects[3][1], GameData.bannerSpriteRects[3][2], GameData.bannerSpriteRects[3][3], (240 - (frameColumns * GameData.bannerSpriteRects[1][2]) >> 1) - GameData.bannerSpriteRects[0][2], ((320 - GameData.bannerSpriteRects[3][3]) >> 1) - (((i + 1) / 2) * GameData.bannerSpriteRects[3][3]));
                    drawSprite(graphics, rectImage, GameData.bannerSpriteRects[7][0], GameData.bannerSpriteRects[7][1], GameData.bannerSpriteRects[7][2], GameData.bannerSpriteRects[7][3], (240 + (frameColumns * GameData.bannerSpriteRects[1][2]) >> 1), ((320 - GameData.bannerSpriteRects[3][3]) >> 1) - (((i + 1) / 2) * GameData.bannerSpriteRects[3][3]));
                } else {
                    drawSprite(graphics, rectImage, GameData.bannerSpriteRects[3][0], GameData.bannerSpriteRects[3][1], GameData.bannerSpriteRects[3][2], GameData.bannerSpriteRects[3][3], (240 - (frameColumns * GameData.bannerSpriteRects[1][2]) >> 1) - GameData.bannerSpriteRects[0][2], ((320 - GameData.bannerSpriteRects[3][3]) >> 1) + (((i - 1) / 2) * GameData.bannerSpriteRects[3][3]));
                    drawSprite(graphics, rectImage, GameData.bannerSpriteRects[7][0], GameData.bannerSpriteRects[7][1], GameData.bannerSpriteRects[7][2], GameData.bannerSpriteRects[7][3], (240 + (frameColumns * GameData.bannerSpriteRects[1][2]) >> 1), ((320 - GameData.bannerSpriteRects[3][3]) >> 1) + (((i - 1) / 2) * GameData.bannerSpriteRects[3][3]));
                }
            }
        }

        // Draw corners
        drawSprite(graphics, rectImage, GameData.bannerSpriteRects[0][0], GameData.bannerSpriteRects[0][1], GameData.bannerSpriteRects[0][2], GameData.bannerSpriteRects[0][3], ((240 - frameColumns * GameData.bannerSpriteRects[1][2]) >> 1) - GameData.bannerSpriteRects[0][2], ((320 - frameRows * GameData.bannerSpriteRects[3][3]) >> 1) - GameData.bannerSpriteRects[0][3]);
        drawSprite(graphics, rectImage, GameData.bannerSpriteRects[2][0], GameData.bannerSpriteRects[2][1], GameData.bannerSpriteRects[2][2], GameData.bannerSpriteRects[2][3], (240 + frameColumns * GameData.bannerSpriteRects[1][2]) >> 1, ((320 - frameRows * GameData.bannerSpriteRects[3][3]) >> 1) - GameData.bannerSpriteRects[0][3]);
        drawSprite(graphics, rectImage, GameData.bannerSpriteRects[4][0], GameData.bannerSpriteRects[4][1], GameData.bannerSpriteRects[4][2], GameData.bannerSpriteRects[4][3], ((240 - frameColumns * GameData.bannerSpriteRects[1][2]) >> 1) - GameData.bannerSpriteRects[0][2], (320 + frameRows * GameData.bannerSpriteRects[3][3]) >> 1);
        drawSprite(graphics, rectImage, GameData.bannerSpriteRects[6][0], GameData.bannerSpriteRects[6][1], GameData.bannerSpriteRects[6][2], GameData.bannerSpriteRects[6][3], (240 + frameColumns * GameData.bannerSpriteRects[1][2]) >> 1, (320 + frameRows * GameData.bannerSpriteRects[3][3]) >> 1);

        // Content is drawn only once the frame has reached its full width
        if (targetColumns != frameColumns) {
            return;
        }

        if (lapCounter == 6) {
            int i = 40;
            for (int i1 = 0; i1 < GameData.companyInfo.length; i1++) {
                // Each string is drawn in seedA, then in seedB one pixel right and down, so the
                // seedB copy ends up on top.
                drawText(GameData.companyInfo[i1], graphics, GameData.seedA, (240 - font.stringWidth(GameData.companyInfo[i1])) >> 1, i);
                drawText(GameData.companyInfo[i1], graphics, GameData.seedB, ((240 - font.stringWidth(GameData.companyInfo[i1])) >> 1) + 1, i + 1);
                i += 30;
            }
        } else if (lapCounter == 2) {
            int i = 0;
            drawText(GameData.rankingText, graphics, GameData.seedA, (240 - font.stringWidth(GameData.rankingText)) >> 1, 20);
            drawText(GameData.rankingText, graphics, GameData.seedB, ((240 - font.stringWidth(GameData.rankingText)) >> 1) + 1, 21);
            int i1 = 20 + fontHeight + 12;
            graphics.setColor(GameData.seedB);
            graphics.drawRect(70, i1, 100, 34);
            graphics.drawRect(72, i1 + 2, 96, 30);
            graphics.drawLine(10, i1 - 5, 230, i1 - 5);
            drawSprite(graphics, selectEnemyImage, GameData.coinSpriteRects[0][0], GameData.coinSpriteRects[0][1], GameData.coinSpriteRects[0][2], GameData.coinSpriteRects[0][3], 60 - GameData.coinSpriteRects[0][2] - (arrowSpacing / 2), i1 + 10);
            drawSprite(graphics, selectEnemyImage, GameData.coinSpriteRects[1][0], GameData.coinSpriteRects[1][1], GameData.coinSpriteRects[1][2], GameData.coinSpriteRects[1][3], 180 + (arrowSpacing / 2), i1 + 10);
            i1 += 10;
            drawSprite(graphics, detailImage, GameData.carIconRects[rankingPage][0], GameData.carIconRects[rankingPage][1], GameData.carIconRects[rankingPage][2], GameData.carIconRects[rankingPage][3], 240 - GameData.carIconRects[rankingPage][2] >> 1, i1);
            int i2 = i1 + (GameData.carIconRects[0][3] + 21);
            graphics.drawLine(10, i2 - 5, 230, i2 - 5);
            drawText(GameData.rankingHeaders[0], graphics, GameData.seedA, 30 - (font.stringWidth(GameData.rankingHeaders[0]) >> 1), i2);
            drawText(GameData.rankingHeaders[0], graphics, GameData.seedB, 31 - (font.stringWidth(GameData.rankingHeaders[0]) >> 1), i2 + 1);
            drawText(GameData.rankingHeaders[1], graphics, GameData.seedA, 100 - (font.stringWidth(GameData.rankingHeaders[1]) >> 1), i2);
            drawText(GameData.rankingHeaders[1], graphics, GameData.seedB, 101 - (font.stringWidth(GameData.rankingHeaders[1]) >> 1), i2 + 1);
            drawText(GameData.rankingHeaders[2], graphics, GameData.seedA, 180 - (font.stringWidth(GameData.rankingHeaders[2]) >> 1), i2);
            drawText(GameData.rankingHeaders[2], graphics, GameData.seedB, 181 - (font.stringWidth(GameData.rankingHeaders[2]) >> 1), i2 + 1);
            int i3 = i2 + (fontHeight + 8);
            int i4 = 0;
            // The row pitch splits the space from i3 down to y = 300 into five rows, so a page
            // with more than five entries runs past y = 300.
            int i5 = (300 - i3) / 5;
            for (int i6 = 0; i6 < gridValues[rankingPage].length; i6++) {
                // The highlight appears only on the page whose index equals Actor.team.
                if (highlightedRow == i6 && Actor.team == rankingPage) {
                    graphics.setColor(0x575757);
                    graphics.fillRect(12, i3 + (i6 * i5) - 4, 216, fontHeight + 8);
                }
                drawCounter(graphics, 30, i3 + (i6 * i5), i6 + 1);
                // -1 marks an empty slot, drawn as zero digits in the same layout with the dash
                // text in place of a name.
                if (gridValues[rankingPage][i6] == -1) {
                    drawCounter(graphics, 125, i3 + (i6 * i5), 0);
                    drawCounter(graphics, 118, i3 + (i6 * i5), 0);
                    drawCounter(graphics, 111, i3 + (i6 * i5), -1);
                    drawCounter(graphics, 104, i3 + (i6 * i5), 0);
                    drawCounter(graphics, 97, i3 + (i6 * i5), 0);
                    drawCounter(graphics, 90, i3 + (i6 * i5), -1);
                    drawCounter(graphics, 83, i3 + (i6 * i5), 0);
                    drawCounter(graphics, 76, i3 + (i6 * i5), 0);
                    drawText(GameData.dashText, graphics, GameData.seedA, 180, i3 + (i6 * i5));
                    drawText(GameData.dashText, graphics, GameData.seedB, 181, i3 + (i6 * i5) + 1);
                } else {
                    // Values are hundredths of a second, shown as MM?SS?hh with digits placed
                    // right to left 7 px apart. For example, 7525 shows minutes 01, seconds 15 and
                    // hundredths 25. A value of 600000 or more gives a leading minute digit above
                    // 9.
                    drawCounter(graphics, 125, i3 + (i6 * i5), gridValues[rankingPage][i6] % 100 % 10);
                    drawCounter(graphics, 118, i3 + (i6 * i5), gridValues[rankingPage][i6] % 100 / 10);
                    drawCounter(graphics, 111, i3 + (i6 * i5), -1);
                    drawCounter(graphics, 104, i3 + (i6 * i5), gridValues[rankingPage][i6] % 6000 / 100 % 10);
                    drawCounter(graphics, 97, i3 + (i6 * i5), gridValues[rankingPage][i6] % 6000 / 100 / 10);
                    drawCounter(graphics, 90, i3 + (i6 * i5), -1);
                    drawCounter(graphics, 83, i3 + (i6 * i5), gridValues[rankingPage][i6] / 6000 % 10);
                    drawCounter(graphics, 76, i3 + (i6 * i5), gridValues[rankingPage][i6] / 6000 / 10);
                    drawText(gridLabels[rankingPage][i6], graphics, GameData.seedA, 180 - (font.stringWidth(gridLabels[rankingPage][i6]) >> 1), i3 + (i6 * i5));
                    drawText(gridLabels[rankingPage][i6], graphics, GameData.seedB, 181 - (font.stringWidth(gridLabels[rankingPage][i6]) >> 1) + 1, i3 + (i6 * i5) + 1);
                }
            }
        } else if (lapCounter == 5) {
            int i = 0;
            drawText(GameData.helpTitle, graphics, GameData.seedA, 240 - font.stringWidth(GameData.helpTitle) >> 1, 20);
            drawText(GameData.helpTitle, graphics, GameData.seedB, (240 - font.stringWidth(GameData.helpTitle) >> 1) + 1, 21);
            int i1 = 20 + (fontHeight + 12);
            graphics.setColor(GameData.seedB);
            graphics.drawRect(70, i1, 100, 34);
            graphics.drawRect(72, i1 + 2, 96, 30);
            graphics.drawLine(10, i1 - 5, 230, i1 - 5);
            drawSprite(graphics, selectEnemyImage, GameData.coinSpriteRects[0][0], GameData.coinSpriteRects[0][1], GameData.coinSpriteRects[0][2], GameData.coinSpriteRects[0][3], 60 - GameData.coinSpriteRects[0][2] - (arrowSpacing / 2), i1 + 10);
            drawSprite(graphics, selectEnemyImage, GameData.coinSpriteRects[1][0], GameData.coinSpriteRects[1][1], GameData.coinSpriteRects[1][2], GameData.coinSpriteRects[1][3], 180 + (arrowSpacing / 2), i1 + 10);
            i1 += 10;
            drawSprite(graphics, badgeImage, GameData.cursorRects[helpPage][0], GameData.cursorRects[helpPage][1], GameData.cursorRects[helpPage][2], GameData.cursorRects[helpPage][3], 240 - GameData.cursorRects[helpPage][2] >> 1, i1);
            int i2 = i1 + (GameData.cursorRects[helpPage][3] + 21);
            graphics.drawLine(10, i2 - 5, 230, i2 - 5);
            int i3 = 114;
            int i4;
            // Page size is the number of fontHeight + 1 rows that fit in 186 px, such as 11 for a
            // 15-px font. It is capped below the entry count.
            if ((i4 = 186 / (fontHeight + 1)) >= listEntries[helpPage].length) {
                i4 = listEntries[helpPage].length - 1;
            }
            // The arrow sheet holds the up arrow in its top half and the down arrow in its bottom
            // half. Up shows once the list is scrolled, and down shows while entries remain below
            // the page.
            if (scrollOffset != 0) {
                drawSprite(graphics, scrollArrowsImage, 0, 0, scrollArrowsImage.getWidth(), scrollArrowsImage.getHeight() >> 1, 240 - scrollArrowsImage.getWidth() >> 1, 104);
            }
            if (scrollOffset + i4 < listEntries[helpPage].length) {
                drawSprite(graphics, scrollArrowsImage, 0, scrollArrowsImage.getHeight() >> 1, scrollArrowsImage.getWidth(), scrollArrowsImage.getHeight() >> 1, 240 - scrollArrowsImage.getWidth() >> 1, 300);
            }
            for (int row = scrollOffset; row < scrollOffset + i4; row++) {
                // A null entry leaves a blank row, because y still advances below.
                if (listEntries[helpPage][row] != null) {
                    // An entry starting with '@' draws a sprite instead of text. Its second
                    // character picks the sheet row, so it must be a digit from 0 to 7.
                    if (listEntries[helpPage][row].charAt(0) == '@') {
                        drawSprite(graphics, buttonPressedImage, 0, (listEntries[helpPage][row].charAt(1) - '0') * (buttonPressedImage.getHeight() / 8), buttonPressedImage.getWidth() >> 1, buttonPressedImage.getHeight() / 8, (240 - (buttonPressedImage.getWidth() >> 1) >> 1), i3 + 10);
                    } else {
                        drawText(listEntries[helpPage][row], graphics, GameData.seedA, 20, i3);
                        drawText(listEntries[helpPage][row], graphics, GameData.seedB, 21, i3 + 1);
                    }
                }
                i3 += fontHeight + 1;
            }
        } else if (lapCounter == 26) {
            // currentText must be non-empty, since its first character is read without a check.
            if (currentText.charAt(0) != '@') {
                int i = originY + (fontHeight << 1) + 5;
                int i1 = originX + 15;
                drawText(currentText, graphics, GameData.seedA, i1, i);
                drawText(currentText, graphics, GameData.seedB, i1 + 1, i + 1);
            } else {
                int i = originY + 5;
                drawSprite(graphics, buttonPressedImage, 0, (currentText.charAt(1) - '0') * (buttonPressedImage.getHeight() / 8), buttonPressedImage.getWidth() >> 1, buttonPressedImage.getHeight() / 8, (240 - (buttonPressedImage.getWidth() >> 1) >> 1), i);
                int i1 = i + buttonPressedImage.getHeight() / 8 + 3;
                int i2 = originX + 15;
                // Characters are laid out one by one with the fixed fontWidth advance, starting at
                // index 3. Index 0 '@', index 1 (the sprite row) and index 2 are never printed.
                // Each '\n' advances two lines.
                for (int i3 = 3; i3 < currentText.length(); i3++) {
                    if (currentText.charAt(i3) == '\n') {
                        i2 = originX + 15;
                        i1 += fontHeight + 1;
                        i1 += fontHeight + 1;
                    } else {
                        graphics.setColor(GameData.seedA);
                        drawSubstring(currentText, graphics, i3, 1, i2, i1);
                        graphics.setColor(GameData.seedB);
                        drawSubstring(currentText, graphics, i3, 1, i2 + 1, i1 + 1);
                        // areaHeight acts as the panel width here. Once x passes originX +
                        // areaHeight - 25, the next character starts a new line.
                        if ((i2 += fontWidth) > originX + areaHeight - 25) {
                            i2 = originX + 15;
                            i1 += fontHeight + 1;
                        }
                    }
                }
            }
        } else if (lapCounter == 15) {
            drawText(currentText, graphics, GameData.seedA, 240 - font.stringWidth(currentText) >> 1, 320 - fontHeight >> 1);
            drawText(currentText, graphics, GameData.seedB, (240 - font.stringWidth(currentText) >> 1) + 1, (320 - fontHeight >> 1) + 1);
        } else {
            // Labels stack upward from the panel bottom, last label lowest, fontHeight + 3 apart.
            int i = originY + height - 2 - fontHeight;
            if (commandLabels != null) {
                for (int i1 = commandLabels.length - 1; i1 >= 0; i1--) {
                    int i2 = 240 - font.stringWidth(commandLabels[i1]) >> 1;
                    drawText(commandLabels[i1], graphics, GameData.seedA, i2 - 1, i - 1);
                    drawText(commandLabels[i1], graphics, GameData.seedB, i2, i);
                    if (i1 == selectedIndex) {
                        drawSprite(graphics, selectEnemyImage, GameData.coinSpriteRects[0][0], GameData.coinSpriteRects[0][1], GameData.coinSpriteRects[0][2], GameData.coinSpriteRects[0][3], i2 - 10 - GameData.coinSpriteRects[0][2], i);
                        drawSprite(graphics, selectEnemyImage, GameData.coinSpriteRects[1][0], GameData.coinSpriteRects[1][1], GameData.coinSpriteRects[1][2], GameData.coinSpriteRects[1][3], i2 + font.stringWidth(commandLabels[i1]) + 10, i);
                    }
                    i -= fontHeight + 3;
                }
            }
            int i1 = originX + 15;
            // Here i sits one label step above the top label, so this is the height left for the
            // text. With no labels it is height - 2, and with one label it is height - fontHeight
            // - 5.
            int i2 = i - originY + fontHeight;
            int i3 = originY + 6;
            int i4 = areaHeight - 30;
            if (currentText != null) {
                // Here the seedA copy is offset up and left instead, so the seedB copy stays at
                // the given position.
                drawOutlinedText(currentText, graphics, GameData.seedA, i1 - 1, i3 - 1, i4, i2);
                drawOutlinedText(currentText, graphics, GameData.seedB, i1, i3, i4, i2);
            }
            if (lapCounter == 20) {
                int i5 = i1 + i4 + 15 - GameData.hudSpriteRects[2][2];
                int i6 = i3 + i2;
                // The sprite's right edge sits at i1 + i4 + 15 and its bottom at the text area's
                // bottom. bonusValue is drawn 74 px right of the sprite's left edge and 16 px
                // above that bottom.
                drawSprite(graphics, bgImage, GameData.hudSpriteRects[2][0], GameData.hudSpriteRects[2][1], GameData.hudSpriteRects[2][2], GameData.hudSpriteRects[2][3], i5, i6 - GameData.hudSpriteRects[2][3]);
                i5 += 74;
                drawFrame(graphics, i5, i6 - 11 - 5, bonusValue);
            }
        }
    }

    /** Draws the car board panel while its state flag is set. */
    private void drawCarSelect() {
        // This is bit 0x800 (2048) of animFlags, which handleInput sets by OR-ing in its argument.
        if ((animFlags & 0x800) == 2048) {
            // The car is drawn before the board so the board halves overlap it. Its bottom sits 55
            // px below the board's top, shifted left by boardOffsetX. hud.state indexes carImages,
            // so it must stay in 0 to 12.
            drawImage(graphics, carImages[hud.state], (240 - carImages[hud.state].getWidth() >> 1) - boardOffsetX, (320 - boardImage.getHeight() >> 1) + 55 - carImages[hud.state].getHeight());
            // The board is drawn as two halves, with the top moved up and the bottom moved down by
            // boardOffsetY, so they part from y = 160 as the offset grows.
            drawSprite(graphics, boardImage, 0, 0, boardImage.getWidth(), boardImage.getHeight() >> 1, 240 - boardImage.getWidth() >> 1, (320 - boardImage.getHeight() >> 1) - boardOffsetY);
            drawSprite(graphics, boardImage, 0, boardImage.getHeight() >> 1, boardImage.getWidth(), boardImage.getHeight() >> 1, 240 - boardImage.getWidth() >> 1, 160 + boardOffsetY);
            if (flag) {
                // An image wider than 112 px wraps onto a second line. The 112-px clip shows
                // pixels 0 to 111 at +53, and the copy shifted 112 left shows the rest 18 px
                // lower. A 200-px image shows 0 to 111, then 112 to 199.
                if (cursorImage2.getWidth() > 112) {
                    graphics.setClip((240 - boardImage.getWidth() >> 1) + 84, 0, 112, 320);
                    drawImage(graphics, cursorImage2, (240 - boardImage.getWidth() >> 1) + 84, (320 - boardImage.getHeight() >> 1) + 53);
                    drawImage(graphics, cursorImage2, (240 - boardImage.getWidth() >> 1) + 84 - 112, (320 - boardImage.getHeight() >> 1) + 71);
                    // The clip must go back to the full screen, or all later drawing stays limited
                    // to the window.
                    graphics.setClip(0, 0, 240, 320);
                } else if (hud.state == 6) {
                    // State 6 repeats one 16 x 16 cell, taken from x = 16 of the sheet, six times
                    // for a 96-px row.
                    for (int i = 0; i < 6; i++) {
                        drawSprite(graphics, cursorImage2, 16, 0, 16, 16, (240 - boardImage.getWidth() >> 1) + 84 + (i << 4), (320 - boardImage.getHeight() >> 1) + 62);
                    }
                } else {
                    drawImage(graphics, cursorImage2, (240 - boardImage.getWidth() >> 1) + 84, (320 - boardImage.getHeight() >> 1) + 62);
                }
            }
        }
    }

    /** Applies the given state flag and records it in the flag sets. */
    private void handleInput(short s) {
        // 512 (0x200) also sets active back to true. applyFlags runs before s is recorded in phase
        // and animFlags.
        if (s == 512) {
            active = true;
        }
        applyFlags(s);
        phase |= 0x1;
        // Flags only accumulate here, since this method never clears a bit.
        animFlags |= s;
    }
}
