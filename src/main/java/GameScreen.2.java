import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable, CommandListener {
    private Font font = null;
    private Image carSheet = null;
    private Image bgImage = null;
    private Image focusImage = null;
    private Image dotImage = null;
    private Image buttonImage = null;
    private Image spriteSheet = null;
    private Image[] bannerImages = new Image[6];
    private Image[] carImages = new Image[13];
    private Image[] headImages = new Image[7];
    private Image hpImage = null;
    private Image[] items = null;
    private Image[] barImages = new Image[3];
    private Image panelImage = null;
    private Image overlayImage = null;
    private Image cursorImage = null;
    private Image chooseEnemyImage = null;
    private Image selectEnemyImage = null;
    private Image resultImage = null;
    private Image digitSheet = null;
    private Image gaugeImage = null;
    private Image rectImage = null;
    private Image[] arrowImages = new Image[2];
    private Image[] numberImages = new Image[6];
    private Image dashLightImage = null;
    private Image[] cardImages = new Image[2];
    private Image iconImage = null;
    private Image badgeImage2 = null;
    private boolean altLayout = false;
    private short[] touchPos = new short[2];
    private int frameCounter = 0;
    private int phase = 0;
    private int lapCounter = 0;
    private long lastPressTime = 0L;
    private long elapsedTime = 0L;
    private String currentText = null;
    private String[] commandLabels = null;
    private int selectedIndex = 0;
    private short originX = 0;
    private short originY = 0;
    private short areaHeight = 0;
    private short height = 0;
    private byte tileCols = 0;
    private byte tileRows = 0;
    private byte openedCols = 0;
    private byte openedRows = 0;
    private byte scrollRow = 0;
    private byte scrollCol = 0;
    private String titleText = null;
    private String subtitleText = null;

    /**
     * Rebuilds the dialog state for the given screen id and then centers it. Only cases 15, 20 and
     * 22 to 26 read text. Ids with no case keep all texts, labels and sizes from the previous
     * dialog.
     */
    private void setScreen(int screen, String text) {
        this.lapCounter = screen;
        // Only bit 4 is set; the other phase bits stay as they are.
        phase |= 4;
        selectedIndex = 0;
        elapsedTime = 0L;
        // The shared images load on the first call and are reused by every later dialog.
        if (rectImage == null) {
            rectImage = loadImage("/res/rect.png");
        }
        if (selectEnemyImage == null) {
            selectEnemyImage = loadImage("/res/selectenemy.png");
        }
        switch (screen) {
            case 1:
                currentText = null;
                commandLabels = new String[2];
                commandLabels[0] = GameData.continueGameText;
                commandLabels[1] = GameData.newGameText;
                areaHeight = 150;
                // Heights scale with fontHeight, roughly one unit per text line plus padding. For
                // example, a fontHeight of 16 would give 36 here.
                height = (short) (2 * fontHeight + 4);
                titleText = null;
                subtitleText = null;
                break;
            case 2:
                currentText = GameData.rankingText;
                commandLabels = null;
                titleText = null;
                // The back label is hidden when frameCounter equals GameData.idSeven.
                subtitleText = frameCounter == GameData.idSeven ? null : GameData.backText;
                areaHeight = 240;
                height = 270;
                break;
            case 3:
                currentText = null;
                // This is the same array as GameData.shopCategories, not a copy, so changes to
                // either are seen by both.
                commandLabels = GameData.shopCategories;
                areaHeight = 200;
                height = (short) (4 * fontHeight);
                titleText = GameData.confirmText;
                subtitleText = GameData.backText;
                break;
            case 4:
                currentText = GameData.musicPrompt;
                commandLabels = new String[2];
                commandLabels[0] = GameData.onText;
                commandLabels[1] = GameData.offText;
                titleText = GameData.confirmText;
                subtitleText = GameData.backText;
                // This must run after the reset of selectedIndex above, or the preselected option
                // would be lost.
                selectedIndex = altLayout ? 0 : 1;
                areaHeight = 150;
                height = (short) (4 * fontHeight);
                break;
            case 5:
                currentText = null;
                commandLabels = null;
                titleText = null;
                subtitleText = GameData.backText;
                areaHeight = 240;
                height = 270;
                // Scrolling restarts at the top-left each time this screen opens.
                scrollRow = 0;
                scrollCol = 0;
                break;
            case 6:
                currentText = null;
                commandLabels = null;
                titleText = null;
                subtitleText = GameData.backText;
                areaHeight = 240;
                height = 270;
                break;
            case 7:
                currentText = GameData.exitConfirm;
                commandLabels = new String[2];
                commandLabels[0] = GameData.yesText;
                commandLabels[1] = GameData.noText;
                titleText = GameData.confirmText;
                subtitleText = GameData.backText;
                areaHeight = 150;
                height = (short) (5 * fontHeight);
                break;
            case 10:
                currentText = null;
                commandLabels = new String[2];
                commandLabels[0] = GameData.restartText;
                commandLabels[1] = GameData.resultText;
                areaHeight = 200;
                height = (short) (3 * fontHeight);
                titleText = GameData.confirmText;
                subtitleText = null;
                break;
            case 11:
                currentText = null;
                commandLabels = new String[5];
                commandLabels[0] = GameData.enterGameText;
                commandLabels[1] = GameData.bountyTaskText;
                commandLabels[2] = GameData.partsShopText;
                commandLabels[3] = GameData.shopCategories[2];
                commandLabels[4] = GameData.backText;
                areaHeight = 100;
                height = (short) (5 * fontHeight);
                titleText = GameData.confirmText;
                subtitleText = null;
                break;
            case 13:
            case 14:
                commandLabels = new String[2];
                commandLabels[0] = GameData.buyText;
                commandLabels[1] = GameData.sellText;
                if (screen == 14) {
                    currentText = GameData.partsShopWelcome;
                } else {
                    currentText = GameData.carShopWelcome;
                }
                areaHeight = 200;
                height = (short) (5 * fontHeight);
                titleText = GameData.confirmText;
                subtitleText = null;
                break;
            case 15:
                currentText = text;
                commandLabels = null;
                // Here areaHeight acts as the dialog width, as the centering below also shows.
                // Both font and text must be non-null, and the 30 pixels leave a margin around the
                // message.
                areaHeight = (short) (font.stringWidth(text) + 30);
                height = (short) (2 * fontHeight);
                titleText = null;
                subtitleText = GameData.backText;
                break;
            case 18:
                currentText = GameData.applyAllPrompt;
                commandLabels = new String[2];
                commandLabels[0] = GameData.yesText;
                commandLabels[1] = GameData.noText;
                areaHeight = 150;
                height = (short) (5 * fontHeight + 4);
                titleText = GameData.confirmText;
                subtitleText = GameData.backText;
                break;
            case 20:
                currentText = text;
                commandLabels = null;
                areaHeight = 120;
                height = (short) (5 * fontHeight + 4);
                break;
            case 21:
                currentText = null;
                commandLabels = new String[4];
                commandLabels[0] = GameData.continueGameText;
                commandLabels[1] = GameData.menuOptions[0];
                commandLabels[2] = GameData.menuOptions[1];
                commandLabels[3] = GameData.menuOptions[6];
                height = (short) (5 * fontHeight + 4);
                areaHeight = 150;
                break;
            case 22:
                currentText = text;
                commandLabels = new String[2];
                commandLabels[0] = GameData.yesText;
                commandLabels[1] = GameData.noText;
                areaHeight = 150;
                height = (short) (5 * fontHeight + 4);
                break;
            case 23:
                currentText = text;
                commandLabels = new String[2];
                commandLabels[0] = GameData.yesText;
                commandLabels[1] = GameData.noText;
                // Cases 20 to 25 never set titleText or subtitleText, so they show whatever the
                // previous screen left there.
                areaHeight = 150;
                height = (short) (5 * fontHeight + 4);
                break;
            case 24:
                currentText = text;
                commandLabels = new String[3];
                commandLabels[0] = GameData.afterRaceOptions[0];
                commandLabels[1] = GameData.afterRaceOptions[1];
                commandLabels[2] = GameData.afterRaceOptions[2];
                areaHeight = 150;
                height = (short) (3 * fontHeight + 4);
                break;
            case 25:
                currentText = text;
                commandLabels = new String[2];
                commandLabels[0] = GameData.yesText;
                commandLabels[1] = GameData.retryPrompts[1];
                areaHeight = 150;
                height = (short) (5 * fontHeight + 4);
                break;
            case 26:
                currentText = text;
                commandLabels = null;
                titleText = null;
                subtitleText = null;
                areaHeight = 160;
                height = (short) (9 * fontHeight + 4);
                scrollRow = 0;
                scrollCol = 0;
                // The open time is recorded so later key presses can be measured against it.
                lastPressTime = System.currentTimeMillis();
                break;
            case 27:
                currentText = GameData.returnMenuConfirm;
                commandLabels = new String[2];
                commandLabels[0] = GameData.yesText;
                commandLabels[1] = GameData.noText;
                titleText = GameData.confirmText;
                subtitleText = GameData.backText;
                areaHeight = 150;
                height = (short) (5 * fontHeight);
                break;
            case 28:
                currentText = GameData.exitConfirm;
                commandLabels = new String[2];
                commandLabels[0] = GameData.yesText;
                commandLabels[1] = GameData.noText;
                titleText = GameData.confirmText;
                subtitleText = GameData.backText;
                areaHeight = 150;
                height = (short) (5 * fontHeight);
                break;
            case 29:
                currentText = GameData.newGameWarning;
                commandLabels = new String[2];
                commandLabels[0] = GameData.yesText;
                commandLabels[1] = GameData.noText;
                areaHeight = 200;
                height = (short) (8 * fontHeight + 4);
                titleText = null;
                subtitleText = null;
                break;
        }
        // The opening progress restarts so the new frame builds up from nothing.
        openedCols = 0;
        openedRows = 0;
        // number of frame tiles needed to cover the dialog
        tileCols = (byte) (areaHeight / GameData.bannerSpriteRects[1][3] + 1);
        tileRows = (byte) (height / GameData.bannerSpriteRects[3][3] + 1);
        // center the dialog on the 240x320 screen
        originX = (short) (240 - areaHeight >> 1);
        originY = (short) (320 - height >> 1);
        // This must come last so the input handler sees the fully built dialog.
        handleInput((short) 512);
    }
}
