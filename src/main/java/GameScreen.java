import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Full-screen canvas that draws into its own 240x320 offscreen image, runs on its own thread and
 * also receives commands.
 */
public final class GameScreen extends BaseCanvas implements Runnable, CommandListener {

    private CarMidlet midlet = null;
    public Config track = null;
    private Actor[] cars = null;
    private Hud hud = null;
    private LevelData levelScript = null;
    private boolean paused = false;
    private boolean careerStarted = false;
    private Display display = null;
    private boolean running = true;
    private Font font = null;
    private Thread thread = null;
    private static int[] groupOrder = new int[]{0, 1, 2, 3, 4, 5, 6, 7};
    private Image backgroundImage = null;
    private Image titleFrameImage = null;
    private Image logoImage = null;
    private Image offscreenImage = null;
    private Image menuImage = null;
    private Image raceHudImage = null;
    private Image moneyDigitsImage = null;
    private Image speedDigitsImage = null;
    private Image rankImage = null;
    private Image raceTextImage = null;
    private Image lapImage = null;
    private Image spriteSheet = null;
    private Image[] bannerImages = new Image[6];
    private Image[] portraitImages = new Image[13];
    private Image[] headImages = new Image[7];
    private Image clipImage = null;
    private Image selectRectImage = null;
    private Image[] carListImages = null;
    private Image[] barImages = new Image[3];
    private Image panelImage = null;
    private Image selectCarImage = null;
    private Image taskSelectImage = null;
    private Image chooseEnemyImage = null;
    private Image selectEnemyImage = null;
    private Image nameWordImage = null;
    private Image mapImage = null;
    private Image wordImage = null;
    private Image toolImage = null;
    private Image skillEffectImage = null;
    private Image rectImage = null;
    private Image[] mapHalfImages = new Image[2];
    private Image bigMapSelectImage = null;
    private Image mapOtherImage = null;
    private Image mapNameImage = null;
    private Image[] smallMapImages = new Image[6];
    private Image loadingImage = null;
    private Image arkImage = null;
    private Image smallToolImage = null;
    private Image toolNumberImage = null;
    private Image aimImage = null;
    private Image leftMenuImage = null;
    private Image[] carSpriteImages = new Image[25];
    private Image tyreImage = null;
    private Image resultImage = null;
    private Image[] currentHeadImages = null;
    private Image backImage = null;
    private Image roadMoneyImage = null;
    private Image[] otherWordImages = new Image[2];
    private Image maxAccelImage = null;
    private Image boardImage = null;
    private Image skillTextImage = null;
    private Image winImage = null;
    private Image directionImage = null;
    private Image turnArrowImage = null;
    private Image backdropImage = null;
    private Image cornerImage = null;
    private Image skillFullImage = null;
    private Image[] gurImages = new Image[3];
    private Image carRiseImage = null;
    private Image carAcceImage = null;
    private Image carEdgeImage = null;
    private Image carSwerveImage = null;
    private Image badImage = null;
    private Image carHitImage = null;
    private Image carFountImage = null;
    private Image[] toolEffectImages = new Image[5];
    private Image lineImage = null;
    private Image helpImage = null;
    private Image toolWordImage = null;
    private Graphics graphics = null;
    private int demoTime = 0;
    private boolean musicOn = false;
    private byte musicTune = -1;
    private SaveData musicPlayer = null;
    private byte[][] skillRects = null;
    private byte[][] skillFrameData = null;
    private short[][][] frameRects = new short[6][][];
    private byte[][][][] frameData = new byte[6][][][];
    private int pendingInput = 0;
    private boolean pointerDown = false;
    private boolean touchEnabled = true;
    private short[] touchPos = new short[2];
    private int currentScreen = 0;
    private int nextScreen = -1;
    private int loadPhase = 0;
    private int overlayFlags = 0;
    private int dialogId = 0;
    private int animFlags = 0;
    private byte gameState = 0;
    private boolean active = true;
    private byte[] carIds = null;
    private boolean fromCareer = false;
    private byte animFrame = 0;
    private byte resultRowsShown = 0;
    private short fadeHeight = 0;
    private short resultRowX = 0;
    private byte resultSlideStep = 0;
    private byte[] finishOrder = null;
    private int[] finishScores = null;
    private byte roundIndex = 0;
    private int rewardLeft = 0;
    private int bonusStep = 0;
    private int tick = 0;
    private byte skillBoardStep = -1;
    private byte skillBoardLastStep = 30;
    private short boardOffsetY = 0;
    private short boardOffsetX = 0;
    private boolean skillTextShown = false;
    private byte directionBlink = 0;
    private short directionTimer = 0;
    private byte directionSide = 0;
    private byte skillBarFrame = 0;
    private byte[] lineIndexA = new byte[12];
    private byte[] lineIndexB = new byte[4];
    private short[] aimMarkerPos = new short[2];
    private long tipOpenTime = 0;
    private int contactCooldown = 0;
    private boolean[][] ownedParts = null;
    private boolean[] unlocked = null;
    private boolean[] completed = null;
    private int stageReached;
    private int carCount = 0;
    private byte[] ownedCarIds = null;
    private byte[][] assignments = null;
    private int coinCount = 0;
    private boolean introSeen = false;
    private boolean[] itemTipShown = new boolean[8];
    private boolean[] tipShown = new boolean[4];
    private byte blinkPhase = 0;
    private boolean boostHintShown = false;
    private byte oddTileSize = 0;
    private byte evenTileSize = 0;
    private short curtainWidth = 0;
    private boolean curtainOpening = false;
    private byte tileSize = 16;
    private short introTextY = 0;
    private byte introPicture = 0;
    private byte logoIndex = 0;
    private byte titleFrame = 0;
    private byte menuRow = 0;
    private byte menuRowCount = 0;
    private byte visibleRows = 5;
    private byte scrollOffset = 0;
    private byte menuOpenStep = -1;
    private byte cursorStep = -1;
    private byte menuOpenSteps = 10;
    private byte cursorSteps = 5;
    private byte menuEdgeRows = 0;
    private byte menuEdgeShown = 0;
    private byte menuRowX = 0;
    private byte cursorFrame = 0;
    private short menuLabelX = 0;
    private byte[] rowTypes = null;
    private byte progress = 0;
    private byte frameToggle = 0;
    private long lastFrameTime = 0;
    private int elapsed = 0;
    private short offsetX = 0;
    private short cursorSlideX = 0;
    private short cursorSlideY = 0;
    private byte pulseValue = 0;
    private byte[] nodePulse = null;
    private boolean[] nodePulseRising = null;
    private boolean pulseRising = true;
    private boolean blinkOn = false;
    private byte pathDotCount = 5;
    private byte pathDotsShown = 0;
    private byte currentStage = -1;
    private byte recordTrack = 0;
    private byte textPage = 0;
    private String currentText = null;
    private String[] commandLabels = null;
    private int optionIndex = 0;
    private short originX = 0;
    private short originY = 0;
    private short dialogWidth = 0;
    private short dialogHeight = 0;
    private byte columnCount = 0;
    private byte dialogRows = 0;
    private byte shownColumns = 0;
    private byte shownRows = 0;
    private byte arrowSpacing = 0;
    private byte arrowPhase = 0;
    private byte arrowTick = 0;
    private String[][] helpPages = null;
    private byte rankingPage = 0;
    private byte newRecordIndex = -1;
    private int[][] bestTimes = null;
    private String[][] bestNames = null;
    private Form form = null;
    private Alert alert;
    private Command okCommand = null;
    private TextField nameField = null;
    private byte panelRowsTarget = 0;
    private byte panelRows = 0;
    private byte panelGrowStep = -1;
    private byte panelGrowSteps = 7;
    private byte partGroup = 0;
    private byte partIndex = 0;
    private short itemScroll = 0;
    private short effectScroll = 0;
    private byte[] availableIds = null;
    private byte shopIndex = 0;
    private byte listRows = 0;
    private byte scrollTop = 0;
    private byte garagePage = 0;
    private byte partSlot = 0;
    private byte partChoice = 0;
    private String statChangeText = null;
    private short statTextScroll = 0;
    private byte partNameScroll = 0;
    private short taskPanelY = 0;
    private short centerGap = 120;
    private byte taskPanelStep = -1;
    private byte taskPanelSteps = 13;
    private byte taskPanelRows = 0;
    private byte selectedIndex = -1;
    private byte taskListTop = 0;
    private short taskTextScroll = 0;
    private boolean animating = false;
    private byte speaker = -1;
    private short speakerSlide = 0;
    private byte nextMapNumber = 0;
    public byte[] counts = new byte[4];
    private byte fadeStep = 0;
    private boolean bonusRound = false;
    private boolean speakerFromLeft = false;
    private short endingTextY = 0;
    private long idleStartTime = 0;
    private String leftSoftKey = null;
    private String rightSoftKey = null;
    private byte heroIndex = 0;
    private byte heroCount = 7;
    private byte setupStep = 0;
    private byte menuPhase = 0;
    private byte optionRow = 0;
    private byte carListTop = 0;
    private byte carListRows = 3;
    private byte secondGroup = -1;
    private byte opponentCount = 1;
    private byte mapChoice = 0;
    private short bioScroll = 0;
    private short bioHeight = 0;
    private byte selectedCar = 0;
    public static byte bannerLap = -1;
    private byte liftOffset = 0;
    private byte[] shakeOffsets = new byte[]{5, -5, 5, -5};
    private byte shakeStep = -1;
    private int steerTimer = 0;
    private byte bobPhase = 0;
    private long startTime = 0;
    private long lapShownTime = 0;
    public byte mode = 0;
    private byte panelDropStep = -1;
    private byte boostEffect = -1;
    private byte previewStep = -1;
    private byte statBarStep = -1;
    private byte panelDropSteps = 9;
    private byte slideInSteps = 13;
    private byte previewSteps = 15;
    private byte statBarSteps = 12;
    private byte topBadge = -1;
    private byte middleBadge = -1;
    private byte bottomBadge = -1;
    private byte previewFrame = 0;
    private boolean badgeVisible = false;
    private short panelY = 0;
    private short clipHeight = 0;
    private short leftX = 0;
    private short rightPieceX = 0;
    private short carListY = 0;
    private short portraitY = 0;
    private short previewX = 0;
    private short iconX = 0;
    private short bannerHeight = 0;
    private int[] barWidths = new int[7];
    private int[] barTargets = new int[7];
    private int[] barValues = new int[7];
    private byte aimedCar = -1;
    private RecordStore recordStore;
    private int flashCounter = 0;

    public GameScreen(final CarMidlet midlet) {
        this.midlet = midlet;
        this.display = Display.getDisplay(this.midlet);
        this.setFullScreenMode(true);
        this.currentScreen = 0;
        // All drawing goes to this 240x320 offscreen image through graphics, and the drawing code
        // here uses those fixed sizes.
        this.offscreenImage = Image.createImage(240, 320);
        this.graphics = this.offscreenImage.getGraphics();
        this.lastFrameTime = System.currentTimeMillis();
        // Face 0, style 0 and size 8 are the MIDP system face, plain style and small size.
        this.font = Font.getFont(0, 0, 8);
        // fonts without the wide glyph fall back to twice the width of a latin letter
        if ((fontWidth = this.font.stringWidth("\u85cf")) == 0) {
            fontWidth = 2 * font.stringWidth("w");
        }
        fontHeight = font.getHeight();
        this.graphics.setFont(this.font);
        // The boot screen is loaded directly only when the first logo cannot be loaded.
        if (!loadLogo()) {
            this.loadScreen(GameData.bootScreen);
        }
        // The thread starts last, so it sees every field set above.
        this.thread = new Thread(this);
        this.thread.start();
    }

    /**
     * Loads the logo numbered logoIndex + 1 into logoImage and reports whether it could be
     * loaded.
     */
    private boolean loadLogo() {
        this.logoImage = null;
        try {
            // logoIndex + 1 numbers the files from 1, so with logoIndex at 0 this loads
            // /logo1.png.
            this.logoImage = Image.createImage("/logo" + (logoIndex + 1) + ".png");
            return true;
        } catch (final IOException ioe) {
            this.logoImage = null;
        }
        return false;
    }

    /**
     * Draws the loading screen: a tiled background, a centred frame and a fill bar whose width
     * follows progress.
     */
    private void drawLoadingBar() {
        // One tile more than fits, so a partial tile covers the right edge. With 50 pixel tiles,
        // 240 / 50 + 1 = 5 tiles span 250 pixels.
        final int count = 240 / GameData.partsSpriteRects[3][2] + 1;
        for (int tile = 0; tile < count; ++tile) {
            drawImage(this.graphics, this.backImage, tile * this.backImage.getWidth(), 0);
        }
        // Each piece is drawn left of x = 120 and again flipped to its right, so the bar is
        // symmetric about the middle of the 240 pixel screen.
        drawRegion(this.graphics, this.loadingImage, GameData.loadingBarRects[0][0], GameData.loadingBarRects[0][1], GameData.loadingBarRects[0][2], GameData.loadingBarRects[0][3], 120 - GameData.loadingBarRects[0][2], 280 - GameData.loadingBarRects[0][3]);
        drawRegion(this.graphics, this.loadingImage, GameData.loadingBarRects[0][0], GameData.loadingBarRects[0][1], GameData.loadingBarRects[0][2], GameData.loadingBarRects[0][3], 120, 280 - GameData.loadingBarRects[0][3], 2);
        // Multiplication binds tighter than the shift, so this is progress times twice the segment
        // width. Divided by 100, progress 100 fills both halves; with a 90 pixel segment, progress
        // 50 gives 9000 and a 90 pixel bar.
        final int scaledWidth = progress * GameData.loadingBarRects[1][2] << 1;
        final int barWidth = scaledWidth / 100;
        // clip the filled bar to the current progress
        this.graphics.setClip(120 - GameData.loadingBarRects[0][2] + 10, 236, barWidth, GameData.loadingBarRects[1][3]);
        drawRegion(this.graphics, this.loadingImage, GameData.loadingBarRects[1][0], GameData.loadingBarRects[1][1], GameData.loadingBarRects[1][2], GameData.loadingBarRects[1][3], 120 - GameData.loadingBarRects[0][2] + 10, 236);
        drawRegion(this.graphics, this.loadingImage, GameData.loadingBarRects[1][0], GameData.loadingBarRects[1][1], GameData.loadingBarRects[1][2], GameData.loadingBarRects[1][3], 120, 236, 2);
        // The clip set above still applies, so the end marker, whose right edge sits on the end of
        // the fill, and the two markers after it show only inside the filled span.
        drawRegion(this.graphics, this.loadingImage, GameData.loadingBarRects[2][0], GameData.loadingBarRects[2][1], GameData.loadingBarRects[2][2], GameData.loadingBarRects[2][3], 120 - GameData.loadingBarRects[0][2] + 10 + barWidth - GameData.loadingBarRects[2][2], 238);
        // With frameToggle at 0 or 1, the two markers swap frames 3 and 4, so toggling it animates
        // them.
        drawRegion(this.graphics, this.loadingImage, GameData.loadingBarRects[3 + frameToggle][0], GameData.loadingBarRects[3 + frameToggle][1], GameData.loadingBarRects[3 + frameToggle][2], GameData.loadingBarRects[3 + frameToggle][3], 120 - GameData.loadingBarRects[0][2] + 10 + barWidth - GameData.loadingBarRects[2][2] + 6, 245);
        drawRegion(this.graphics, this.loadingImage, GameData.loadingBarRects[4 - frameToggle][0], GameData.loadingBarRects[4 - frameToggle][1], GameData.loadingBarRects[4 - frameToggle][2], GameData.loadingBarRects[4 - frameToggle][3], 120 - GameData.loadingBarRects[0][2] + 10 + barWidth - GameData.loadingBarRects[2][2] + 36, 245);
        // Restores the full-screen clip so later drawing on the shared graphics is not cut to the
        // bar.
        this.graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Draws the scrolling menu: backdrop, frame, scroll arrows and up to visibleRows rows starting
     * at scrollOffset, with menuRow as the cursor.
     */
    private void drawMenuScreen() {
        drawImage(this.graphics, this.backdropImage, 0, 0);
        // The frame is one corner piece drawn four times. Plain, it is the top right; flipped with
        // modes 2, 3 and 1 it gives the top left, bottom left and bottom right, meeting at x =
        // 120.
        drawRegion(this.graphics, this.cornerImage, GameData.menuFrameRects[0][0], GameData.menuFrameRects[0][1], GameData.menuFrameRects[0][2], GameData.menuFrameRects[0][3], 0, 0, 2);
        drawRegion(this.graphics, this.cornerImage, GameData.menuFrameRects[0][0], GameData.menuFrameRects[0][1], GameData.menuFrameRects[0][2], GameData.menuFrameRects[0][3], 120, 0);
        drawRegion(this.graphics, this.cornerImage, GameData.menuFrameRects[0][0], GameData.menuFrameRects[0][1], GameData.menuFrameRects[0][2], GameData.menuFrameRects[0][3], 0, 320 - GameData.menuFrameRects[0][3], 3);
        drawRegion(this.graphics, this.cornerImage, GameData.menuFrameRects[0][0], GameData.menuFrameRects[0][1], GameData.menuFrameRects[0][2], GameData.menuFrameRects[0][3], 120, 320 - GameData.menuFrameRects[0][3], 1);
        // menuEdgeShown edge pieces grow down from the top corners and up from the bottom corners.
        // Each side is again one piece and its mode 2 flip.
        for (int pieceIndex = 0; pieceIndex < this.menuEdgeShown; ++pieceIndex) {
            drawRegion(this.graphics, this.cornerImage, GameData.menuFrameRects[1][0], GameData.menuFrameRects[1][1], GameData.menuFrameRects[1][2], GameData.menuFrameRects[1][3], 0, GameData.menuFrameRects[0][3] + pieceIndex * GameData.menuFrameRects[1][3], 2);
            drawRegion(this.graphics, this.cornerImage, GameData.menuFrameRects[1][0], GameData.menuFrameRects[1][1], GameData.menuFrameRects[1][2], GameData.menuFrameRects[1][3], 120, GameData.menuFrameRects[0][3] + pieceIndex * GameData.menuFrameRects[1][3]);
            drawRegion(this.graphics, this.cornerImage, GameData.menuFrameRects[1][0], GameData.menuFrameRects[1][1], GameData.menuFrameRects[1][2], GameData.menuFrameRects[1][3], 0, 320 - GameData.menuFrameRects[0][3] - (pieceIndex + 1) * GameData.menuFrameRects[1][3], 2);
            drawRegion(this.graphics, this.cornerImage, GameData.menuFrameRects[1][0], GameData.menuFrameRects[1][1], GameData.menuFrameRects[1][2], GameData.menuFrameRects[1][3], 120, 320 - GameData.menuFrameRects[0][3] - (pieceIndex + 1) * GameData.menuFrameRects[1][3]);
        }
        // Rows share the height left after the top and bottom corner pieces and a 20 pixel margin.
        // With 40 pixel corners and 5 visible rows that is (320 - 80 - 20) / 5 = 44.
        final int rowHeight = (320 - (GameData.menuFrameRects[0][3] << 1) - 20) / this.visibleRows;
        // The arrow at the top shows when rows are hidden above; its flipped copy at the bottom
        // shows when rows remain below.
        if (this.scrollOffset > 0) {
            drawRegion(this.graphics, this.menuImage, GameData.menuRects[27][0], GameData.menuRects[27][1], GameData.menuRects[27][2], GameData.menuRects[27][3], 120, GameData.menuFrameRects[0][3] + 3);
        }
        if (this.scrollOffset + this.visibleRows < this.menuRowCount) {
            drawRegion(this.graphics, this.menuImage, GameData.menuRects[27][0], GameData.menuRects[27][1], GameData.menuRects[27][2], GameData.menuRects[27][3], 120, 320 - GameData.menuFrameRects[0][3] - 3 - GameData.menuRects[27][3], 1);
        }
        // menuRowX is the x of the row pieces, and at 0 no rows are drawn. Even rows sit at
        // menuRowX, odd rows mirrored at 240 - menuRowX. rowTypes is read at row +
        // scrollOffset for every visible row, so it needs at least scrollOffset + visibleRows
        // entries.
        for (int row = 0; row < this.visibleRows && menuRowX != 0; ++row) {
            if (cursorStep != -1 && row == this.menuRow - this.scrollOffset) {
                // Only cursorFrame 1 to 3 picks menuRects 21 to 23; any other value draws the
                // plain piece 20.
                if (cursorFrame > 0 && cursorFrame < 4) {
                    drawRegion(this.graphics, this.menuImage, GameData.menuRects[20 + cursorFrame][0], GameData.menuRects[20 + cursorFrame][1], GameData.menuRects[20 + cursorFrame][2], GameData.menuRects[20 + cursorFrame][3], menuRowX - GameData.menuRects[20 + cursorFrame][2], GameData.menuFrameRects[0][3] + 20 + row * rowHeight, 2);
                    drawRegion(this.graphics, this.menuImage, GameData.menuRects[20 + cursorFrame][0], GameData.menuRects[20 + cursorFrame][1], GameData.menuRects[20 + cursorFrame][2], GameData.menuRects[20 + cursorFrame][3], menuRowX, GameData.menuFrameRects[0][3] + 20 + row * rowHeight);
                } else {
                    drawRegion(this.graphics, this.menuImage, GameData.menuRects[20][0], GameData.menuRects[20][1], GameData.menuRects[20][2], GameData.menuRects[20][3], menuRowX - GameData.menuRects[20][2], GameData.menuFrameRects[0][3] + 20 + row * rowHeight, 2);
                    drawRegion(this.graphics, this.menuImage, GameData.menuRects[20][0], GameData.menuRects[20][1], GameData.menuRects[20][2], GameData.menuRects[20][3], menuRowX, GameData.menuFrameRects[0][3] + 20 + row * rowHeight);
                }
            } else if (row % 2 == 0) {
                drawRegion(this.graphics, this.menuImage, GameData.menuRects[24][0], GameData.menuRects[24][1], GameData.menuRects[24][2], GameData.menuRects[24][3], menuRowX - 1 - GameData.menuRects[20][2], GameData.menuFrameRects[0][3] + 20 + row * rowHeight - 3);
                drawRegion(this.graphics, this.menuImage, GameData.menuRects[24][0], GameData.menuRects[24][1], GameData.menuRects[24][2], GameData.menuRects[24][3], menuRowX, GameData.menuFrameRects[0][3] + 20 + row * rowHeight - 3, 2);
                drawRegion(this.graphics, this.menuImage, GameData.menuRects[24][0], GameData.menuRects[24][1], GameData.menuRects[24][2], GameData.menuRects[24][3], menuRowX - 1 - GameData.menuRects[20][2], GameData.menuFrameRects[0][3] + 20 + row * rowHeight + 19, 1);
                drawRegion(this.graphics, this.menuImage, GameData.menuRects[24][0], GameData.menuRects[24][1], GameData.menuRects[24][2], GameData.menuRects[24][3], menuRowX, GameData.menuFrameRects[0][3] + 20 + row * rowHeight + 19, 3);
                drawRegion(this.graphics, this.menuImage, GameData.menuRects[20][0], GameData.menuRects[20][1], GameData.menuRects[20][2], GameData.menuRects[20][3], menuRowX - GameData.menuRects[20][2], GameData.menuFrameRects[0][3] + 20 + row * rowHeight, 2);
                drawRegion(this.graphics, this.menuImage, GameData.menuRects[20][0], GameData.menuRects[20][1], GameData.menuRects[20][2], GameData.menuRects[20][3], menuRowX, GameData.menuFrameRects[0][3] + 20 + row * rowHeight);
            } else {
                drawRegion(this.graphics, this.menuImage, GameData.menuRects[24][0], GameData.menuRects[24][1], GameData.menuRects[24][2], GameData.menuRects[24][3], 240 - menuRowX - 1 - GameData.menuRects[20][2], GameData.menuFrameRects[0][3] + 20 + row * rowHeight - 3);
                drawRegion(this.graphics, this.menuImage, GameData.menuRects[24][0], GameData.menuRects[24][1], GameData.menuRects[24][2], GameData.menuRects[24][3], 240 - menuRowX, GameData.menuFrameRects[0][3] + 20 + row * rowHeight - 3, 2);
                drawRegion(this.graphics, this.menuImage, GameData.menuRects[24][0], GameData.menuRects[24][1], GameData.menuRects[24][2], GameData.menuRects[24][3], 240 - menuRowX - 1 - GameData.menuRects[20][2], GameData.menuFrameRects[0][3] + 20 + row * rowHeight + 19, 1);
                drawRegion(this.graphics, this.menuImage, GameData.menuRects[24][0], GameData.menuRects[24][1], GameData.menuRects[24][2], GameData.menuRects[24][3], 240 - menuRowX, GameData.menuFrameRects[0][3] + 20 + row * rowHeight + 19, 3);
                drawRegion(this.graphics, this.menuImage, GameData.menuRects[20][0], GameData.menuRects[20][1], GameData.menuRects[20][2], GameData.menuRects[20][3], 240 - menuRowX - GameData.menuRects[20][2], GameData.menuFrameRects[0][3] + 20 + row * rowHeight, 2);
                drawRegion(this.graphics, this.menuImage, GameData.menuRects[20][0], GameData.menuRects[20][1], GameData.menuRects[20][2], GameData.menuRects[20][3], 240 - menuRowX, GameData.menuFrameRects[0][3] + 20 + row * rowHeight);
            }
            if (row % 2 == 0) {
                drawRegion(this.graphics, this.menuImage, GameData.menuRects[25][0], GameData.menuRects[25][1], GameData.menuRects[25][2], GameData.menuRects[25][3], menuRowX - 18 - GameData.menuRects[20][2], GameData.menuFrameRects[0][3] + 20 + row * rowHeight - 4);
                drawRegion(this.graphics, this.menuImage, GameData.menuRects[25][0], GameData.menuRects[25][1], GameData.menuRects[25][2], GameData.menuRects[25][3], menuRowX + GameData.menuRects[20][2] - 1, GameData.menuFrameRects[0][3] + 20 + row * rowHeight - 4, 2);
            } else {
                drawRegion(this.graphics, this.menuImage, GameData.menuRects[25][0], GameData.menuRects[25][1], GameData.menuRects[25][2], GameData.menuRects[25][3], 240 - menuRowX - 18 - GameData.menuRects[20][2], GameData.menuFrameRects[0][3] + 20 + row * rowHeight - 4);
                drawRegion(this.graphics, this.menuImage, GameData.menuRects[25][0], GameData.menuRects[25][1], GameData.menuRects[25][2], GameData.menuRects[25][3], 240 - menuRowX + GameData.menuRects[20][2] - 1, GameData.menuFrameRects[0][3] + 20 + row * rowHeight - 4, 2);
            }
            if (row == this.menuRow - this.scrollOffset && cursorStep == -1) {
                // Each row type owns two sprites in menuRects: index type * 2 is the highlighted
                // form and type * 2 + 1 the normal one, so type 3 uses 6 when highlighted and 7
                // otherwise. Both forms are centred on menuLabelX.
                drawRegion(this.graphics, this.menuImage, GameData.menuRects[rowTypes[row + this.scrollOffset] << 1][0], GameData.menuRects[rowTypes[row + this.scrollOffset] << 1][1], GameData.menuRects[rowTypes[row + this.scrollOffset] << 1][2], GameData.menuRects[rowTypes[row + this.scrollOffset] << 1][3], this.menuLabelX - (GameData.menuRects[rowTypes[row + this.scrollOffset] << 1][2] >> 1), GameData.menuFrameRects[0][3] + 20 + row * rowHeight + 1);
                drawRegion(this.graphics, this.menuImage, GameData.menuRects[26][0], GameData.menuRects[26][1], GameData.menuRects[26][2], GameData.menuRects[26][3], this.menuLabelX - GameData.menuRects[20][2] + 5, GameData.menuFrameRects[0][3] + 20 + row * rowHeight + 5);
                drawRegion(this.graphics, this.menuImage, GameData.menuRects[26][0], GameData.menuRects[26][1], GameData.menuRects[26][2], GameData.menuRects[26][3], this.menuLabelX + GameData.menuRects[20][2] - 5 - GameData.menuRects[26][2], GameData.menuFrameRects[0][3] + 20 + row * rowHeight + 5);
            } else if (row != this.menuRow - this.scrollOffset || cursorStep == -1) {
                drawRegion(this.graphics, this.menuImage, GameData.menuRects[(rowTypes[row + this.scrollOffset] << 1) + 1][0], GameData.menuRects[(rowTypes[row + this.scrollOffset] << 1) + 1][1], GameData.menuRects[(rowTypes[row + this.scrollOffset] << 1) + 1][2], GameData.menuRects[(rowTypes[row + this.scrollOffset] << 1) + 1][3], this.menuLabelX - (GameData.menuRects[(rowTypes[row + this.scrollOffset] << 1) + 1][2] >> 1), GameData.menuFrameRects[0][3] + 20 + row * rowHeight + 1);
            }
        }
    }

    /**
     * Moves the menu cursor or opens the screen for the highlighted row, then consumes
     * pendingInput.
     */
    private void updateMenuScreen() {
        // Any title or subtitle text is dropped on every call, whatever the input.
        if (leftSoftKey != null) {
            leftSoftKey = null;
        }
        if (rightSoftKey != null) {
            rightSoftKey = null;
        }
        // A set 0x100 or 0x10 bit selects the highlighted row. Only with both clear do bits 1 and
        // 2 move the cursor, and bit 1 wins if both are set.
        if ((pendingInput & 0x100) != 256 && (pendingInput & 0x10) != 16) {
            if ((pendingInput & 1) == 1) {
                final byte previousSlot = this.menuRow;
                final byte newSlot = (byte) (this.menuRow - 1);
                this.menuRow = newSlot;
                if (newSlot < 0) {
                    this.menuRow = 0;
                }
                // scroll the list when the cursor leaves the visible rows
                if (this.menuRow - scrollOffset < 0) {
                    --scrollOffset;
                }
                // The cursor animation starts only on a real move, not when pressing past either end.
                if (previousSlot != this.menuRow) {
                    this.startAnimation((short) 256);
                }
            } else if ((pendingInput & 0x2) == 0x2) {
                final byte previousSlot = this.menuRow;
                final byte newSlot = (byte) (this.menuRow + 1);
                this.menuRow = newSlot;
                // Clamped to the last row: with menuRowCount of 8 the cursor stops at 7.
                if (newSlot >= this.menuRowCount) {
                    this.menuRow = (byte) (this.menuRowCount - 1);
                }
                // Scroll down once the cursor reaches the first row below the visible ones.
                if (this.menuRow - scrollOffset >= this.visibleRows) {
                    ++scrollOffset;
                }
                if (this.menuRow != previousSlot) {
                    this.startAnimation((short) 256);
                }
            }
        } else {
            // Cleared before the switch so the screen opened below does not see the same press
            // again.
            this.pendingInput = 0;
            switch (rowTypes[this.menuRow]) {
                case 0:
                    this.loadScreen(GameData.startScreen);
                    break;
                case 1:
                    // Once careerStarted is set, this row opens screen 1 directly. Before that,
                    // introSeen sends it to the continue screen; otherwise careerStarted is set here,
                    // so the intro screen is reached from this row only once.
                    if (this.careerStarted) {
                        this.openDialog(this.rowTypes[this.menuRow], null);
                    } else if (this.introSeen) {
                        this.loadScreen(GameData.continueScreen);
                    } else {
                        this.careerStarted = true;
                        this.loadScreen(GameData.introScreen);
                    }
                    break;
                case 2:
                    // The list screen always opens at its first entry with nothing selected.
                    this.rankingPage = 0;
                    this.newRecordIndex = -1;
                    this.openDialog(2, null);
                    break;
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    // For these types, as for type 1, the row type is itself the screen id.
                    this.openDialog(this.rowTypes[this.menuRow], null);
                    break;
                // Row types outside 0 to 7 do nothing, and the press is dropped.
                default:
                    break;
            }
        }
        // The whole input word is consumed on every call, so one press moves or selects at most
        // once.
        this.pendingInput = 0;
    }

    /**
     * Rebuilds the dialog state for the given screen id and then centers it. Only cases 15, 20 and
     * 22 to 26 read text. Ids with no case keep all texts, labels and sizes from the previous
     * dialog.
     */
    private void openDialog(int screen, String text) {
        this.dialogId = screen;
        // Only bit 4 is set; the other overlayFlags bits stay as they are.
        overlayFlags |= 4;
        optionIndex = 0;
        lastFrameTime = 0L;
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
                dialogWidth = 150;
                // Heights scale with fontHeight, roughly one unit per text line plus padding. For
                // example, a fontHeight of 16 would give 36 here.
                dialogHeight = (short) (2 * fontHeight + 4);
                leftSoftKey = null;
                rightSoftKey = null;
                break;
            case 2:
                currentText = GameData.rankingText;
                commandLabels = null;
                leftSoftKey = null;
                // The back label is hidden when currentScreen equals GameData.raceScreenId.
                rightSoftKey = currentScreen == GameData.raceScreenId ? null : GameData.backText;
                dialogWidth = 240;
                dialogHeight = 270;
                break;
            case 3:
                currentText = null;
                // This is the same array as GameData.shopCategories, not a copy, so changes to
                // either are seen by both.
                commandLabels = GameData.shopCategories;
                dialogWidth = 200;
                dialogHeight = (short) (4 * fontHeight);
                leftSoftKey = GameData.confirmText;
                rightSoftKey = GameData.backText;
                break;
            case 4:
                currentText = GameData.musicPrompt;
                commandLabels = new String[2];
                commandLabels[0] = GameData.onText;
                commandLabels[1] = GameData.offText;
                leftSoftKey = GameData.confirmText;
                rightSoftKey = GameData.backText;
                // This must run after the reset of optionIndex above, or the preselected option
                // would be lost.
                optionIndex = musicOn ? 0 : 1;
                dialogWidth = 150;
                dialogHeight = (short) (4 * fontHeight);
                break;
            case 5:
                currentText = null;
                commandLabels = null;
                leftSoftKey = null;
                rightSoftKey = GameData.backText;
                dialogWidth = 240;
                dialogHeight = 270;
                // Scrolling restarts at the top-left each time this screen opens.
                arrowPhase = 0;
                arrowTick = 0;
                break;
            case 6:
                currentText = null;
                commandLabels = null;
                leftSoftKey = null;
                rightSoftKey = GameData.backText;
                dialogWidth = 240;
                dialogHeight = 270;
                break;
            case 7:
                currentText = GameData.exitConfirm;
                commandLabels = new String[2];
                commandLabels[0] = GameData.yesText;
                commandLabels[1] = GameData.noText;
                leftSoftKey = GameData.confirmText;
                rightSoftKey = GameData.backText;
                dialogWidth = 150;
                dialogHeight = (short) (5 * fontHeight);
                break;
            case 10:
                currentText = null;
                commandLabels = new String[2];
                commandLabels[0] = GameData.restartText;
                commandLabels[1] = GameData.quitGameText;
                dialogWidth = 200;
                dialogHeight = (short) (3 * fontHeight);
                leftSoftKey = GameData.confirmText;
                rightSoftKey = null;
                break;
            case 11:
                currentText = null;
                commandLabels = new String[5];
                commandLabels[0] = GameData.enterGameText;
                commandLabels[1] = GameData.bountyTaskText;
                commandLabels[2] = GameData.partsShopText;
                commandLabels[3] = GameData.shopCategories[2];
                commandLabels[4] = GameData.backText;
                dialogWidth = 100;
                dialogHeight = (short) (5 * fontHeight);
                leftSoftKey = GameData.confirmText;
                rightSoftKey = null;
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
                dialogWidth = 200;
                dialogHeight = (short) (5 * fontHeight);
                leftSoftKey = GameData.confirmText;
                rightSoftKey = null;
                break;
            case 15:
                currentText = text;
                commandLabels = null;
                // Here dialogWidth acts as the dialog width, as the centering below also shows.
                // Both font and text must be non-null, and the 30 pixels leave a margin around the
                // message.
                dialogWidth = (short) (font.stringWidth(text) + 30);
                dialogHeight = (short) (2 * fontHeight);
                leftSoftKey = null;
                rightSoftKey = GameData.backText;
                break;
            case 18:
                currentText = GameData.applyAllPrompt;
                commandLabels = new String[2];
                commandLabels[0] = GameData.yesText;
                commandLabels[1] = GameData.noText;
                dialogWidth = 150;
                dialogHeight = (short) (5 * fontHeight + 4);
                leftSoftKey = GameData.confirmText;
                rightSoftKey = GameData.backText;
                break;
            case 20:
                currentText = text;
                commandLabels = null;
                dialogWidth = 120;
                dialogHeight = (short) (5 * fontHeight + 4);
                break;
            case 21:
                currentText = null;
                commandLabels = new String[4];
                commandLabels[0] = GameData.continueGameText;
                commandLabels[1] = GameData.menuOptions[0];
                commandLabels[2] = GameData.menuOptions[1];
                commandLabels[3] = GameData.menuOptions[6];
                dialogHeight = (short) (5 * fontHeight + 4);
                dialogWidth = 150;
                break;
            case 22:
                currentText = text;
                commandLabels = new String[2];
                commandLabels[0] = GameData.yesText;
                commandLabels[1] = GameData.noText;
                dialogWidth = 150;
                dialogHeight = (short) (5 * fontHeight + 4);
                break;
            case 23:
                currentText = text;
                commandLabels = new String[2];
                commandLabels[0] = GameData.yesText;
                commandLabels[1] = GameData.noText;
                // Cases 20 to 25 never set leftSoftKey or rightSoftKey, so they show whatever the
                // previous screen left there.
                dialogWidth = 150;
                dialogHeight = (short) (5 * fontHeight + 4);
                break;
            case 24:
                currentText = text;
                commandLabels = new String[3];
                commandLabels[0] = GameData.afterRaceOptions[0];
                commandLabels[1] = GameData.afterRaceOptions[1];
                commandLabels[2] = GameData.afterRaceOptions[2];
                dialogWidth = 150;
                dialogHeight = (short) (3 * fontHeight + 4);
                break;
            case 25:
                currentText = text;
                commandLabels = new String[2];
                commandLabels[0] = GameData.yesText;
                commandLabels[1] = GameData.retryPrompts[1];
                dialogWidth = 150;
                dialogHeight = (short) (5 * fontHeight + 4);
                break;
            case 26:
                currentText = text;
                commandLabels = null;
                leftSoftKey = null;
                rightSoftKey = null;
                dialogWidth = 160;
                dialogHeight = (short) (9 * fontHeight + 4);
                arrowPhase = 0;
                arrowTick = 0;
                // The open time is recorded so later key presses can be measured against it.
                tipOpenTime = System.currentTimeMillis();
                break;
            case 27:
                currentText = GameData.returnMenuConfirm;
                commandLabels = new String[2];
                commandLabels[0] = GameData.yesText;
                commandLabels[1] = GameData.noText;
                leftSoftKey = GameData.confirmText;
                rightSoftKey = GameData.backText;
                dialogWidth = 150;
                dialogHeight = (short) (5 * fontHeight);
                break;
            case 28:
                currentText = GameData.exitConfirm;
                commandLabels = new String[2];
                commandLabels[0] = GameData.yesText;
                commandLabels[1] = GameData.noText;
                leftSoftKey = GameData.confirmText;
                rightSoftKey = GameData.backText;
                dialogWidth = 150;
                dialogHeight = (short) (5 * fontHeight);
                break;
            case 29:
                currentText = GameData.newGameWarning;
                commandLabels = new String[2];
                commandLabels[0] = GameData.yesText;
                commandLabels[1] = GameData.noText;
                dialogWidth = 200;
                dialogHeight = (short) (8 * fontHeight + 4);
                leftSoftKey = null;
                rightSoftKey = null;
                break;
        }
        // The opening progress restarts so the new frame builds up from nothing.
        shownColumns = 0;
        shownRows = 0;
        // number of frame tiles needed to cover the dialog
        columnCount = (byte) (dialogWidth / GameData.boxFrameRects[1][3] + 1);
        dialogRows = (byte) (dialogHeight / GameData.boxFrameRects[3][3] + 1);
        // center the dialog on the 240x320 screen
        originX = (short) (240 - dialogWidth >> 1);
        originY = (short) (320 - dialogHeight >> 1);
        // This must come last so the input handler sees the fully built dialog.
        startAnimation((short) 512);
    }

    /** Draws the framed panel and, once it is fully opened, the content of the current screen. */
    private void drawDialog() {
        // Draw outer frame fill rect
        graphics.setColor(0x171a1c);
        // Subtraction binds before >>, so this is the inner area's left edge, (240 - cols * w) /
        // 2, moved out by the corner width and back in by 6.
        graphics.fillRect((240 - (shownColumns * GameData.boxFrameRects[1][2]) >> 1) - GameData.boxFrameRects[0][2] + 6,
                          (320 - (shownRows * GameData.boxFrameRects[3][3]) >> 1) - GameData.boxFrameRects[0][3] + 6,
                          32 + (shownColumns * GameData.boxFrameRects[1][2]),
                          34 + (shownRows * GameData.boxFrameRects[3][3]));

        // Draw top and bottom border rects
        if (shownColumns % 2 == 0) {
            // With an even column count, tiles grow outward from x = 120: even i go left and odd i
            // go right. For 4 columns of width w they span 120 - 3w to 120 + 3w, one tile past
            // each edge of the inner area. The corners are drawn last so they land on top of these
            // end tiles.
            for (int i = 0; i < shownColumns + 2; i++) {
                if (i % 2 == 0) {
                    drawRegion(graphics, rectImage, GameData.boxFrameRects[1][0], GameData.boxFrameRects[1][1], GameData.boxFrameRects[1][2], GameData.boxFrameRects[1][3], 120 - ((i / 2 + 1) * GameData.boxFrameRects[1][2]), ((320 - (shownRows * GameData.boxFrameRects[3][3]) >> 1) - GameData.boxFrameRects[0][3]));
                    drawRegion(graphics, rectImage, GameData.boxFrameRects[5][0], GameData.boxFrameRects[5][1], GameData.boxFrameRects[5][2], GameData.boxFrameRects[5][3], 120 - ((i / 2 + 1) * GameData.boxFrameRects[1][2]), ((320 + (shownRows * GameData.boxFrameRects[3][3]) >> 1)));
                } else {
                    drawRegion(graphics, rectImage, GameData.boxFrameRects[1][0], GameData.boxFrameRects[1][1], GameData.boxFrameRects[1][2], GameData.boxFrameRects[1][3], 120 + ((i / 2) * GameData.boxFrameRects[1][2]), ((320 - (shownRows * GameData.boxFrameRects[3][3]) >> 1) - GameData.boxFrameRects[0][3]));
                    drawRegion(graphics, rectImage, GameData.boxFrameRects[5][0], GameData.boxFrameRects[5][1], GameData.boxFrameRects[5][2], GameData.boxFrameRects[5][3], 120 + ((i / 2) * GameData.boxFrameRects[1][2]), ((320 + (shownRows * GameData.boxFrameRects[3][3]) >> 1)));
                }
            }
        } else {
            // With an odd column count, one tile is centred on x = 120 and the loop adds the rest
            // alternately left and right, for cols + 2 tiles in all. For 3 columns it adds tiles
            // at 120 - 1.5w, 120 + 0.5w, 120 - 2.5w and 120 + 1.5w.
            drawRegion(graphics, rectImage, GameData.boxFrameRects[1][0], GameData.boxFrameRects[1][1], GameData.boxFrameRects[1][2], GameData.boxFrameRects[1][3], 120 - (GameData.boxFrameRects[1][2] / 2), ((320 - (shownRows * GameData.boxFrameRects[3][3]) >> 1) - GameData.boxFrameRects[0][3]));
            drawRegion(graphics, rectImage, GameData.boxFrameRects[5][0], GameData.boxFrameRects[5][1], GameData.boxFrameRects[5][2], GameData.boxFrameRects[5][3], 120 - (GameData.boxFrameRects[1][2] / 2), (320 + (shownRows * GameData.boxFrameRects[3][3]) >> 1));
            for (int i = 1; i < shownColumns + 2; i++) {
                if ((i - 1) % 2 == 0) {
                    drawRegion(graphics, rectImage, GameData.boxFrameRects[1][0], GameData.boxFrameRects[1][1], GameData.boxFrameRects[1][2], GameData.boxFrameRects[1][3], 120 - (GameData.boxFrameRects[1][2] / 2) - (((i + 1) / 2) * GameData.boxFrameRects[1][2]), ((320 - (shownRows * GameData.boxFrameRects[3][3]) >> 1) - GameData.boxFrameRects[0][3]));
                    drawRegion(graphics, rectImage, GameData.boxFrameRects[5][0], GameData.boxFrameRects[5][1], GameData.boxFrameRects[5][2], GameData.boxFrameRects[5][3], 120 - (GameData.boxFrameRects[1][2] / 2) - (((i + 1) / 2) * GameData.boxFrameRects[1][2]), (320 + (shownRows * GameData.boxFrameRects[3][3]) >> 1));
                } else {
                    drawRegion(graphics, rectImage, GameData.boxFrameRects[1][0], GameData.boxFrameRects[1][1], GameData.boxFrameRects[1][2], GameData.boxFrameRects[1][3], 120 + (GameData.boxFrameRects[1][2] / 2) + (((i - 1) / 2) * GameData.boxFrameRects[1][2]), ((320 - (shownRows * GameData.boxFrameRects[3][3]) >> 1) - GameData.boxFrameRects[0][3]));
                    drawRegion(graphics, rectImage, GameData.boxFrameRects[5][0], GameData.boxFrameRects[5][1], GameData.boxFrameRects[5][2], GameData.boxFrameRects[5][3], 120 + (GameData.boxFrameRects[1][2] / 2) + (((i - 1) / 2) * GameData.boxFrameRects[1][2]), (320 + (shownRows * GameData.boxFrameRects[3][3]) >> 1));
                }
            }
        }

        // Draw left and right border rects
        if (shownRows % 2 == 0) {
            // The side borders use the same even/odd scheme around y = 160, stepping by the height
            // of entry 3.
            for (int i = 0; i < shownRows + 2; i++) {
                if (i % 2 == 0) {
                    drawRegion(graphics, rectImage, GameData.boxFrameRects[3][0], GameData.boxFrameRects[3][1], GameData.boxFrameRects[3][2], GameData.boxFrameRects[3][3], (240 - (shownColumns * GameData.boxFrameRects[1][2]) >> 1) - GameData.boxFrameRects[0][2], 160 - (i / 2 + 1) * GameData.boxFrameRects[3][3]);
                    drawRegion(graphics, rectImage, GameData.boxFrameRects[7][0], GameData.boxFrameRects[7][1], GameData.boxFrameRects[7][2], GameData.boxFrameRects[7][3], (240 + (shownColumns * GameData.boxFrameRects[1][2]) >> 1), 160 - (i / 2 + 1) * GameData.boxFrameRects[3][3]);
                } else {
                    drawRegion(graphics, rectImage, GameData.boxFrameRects[3][0], GameData.boxFrameRects[3][1], GameData.boxFrameRects[3][2], GameData.boxFrameRects[3][3], (240 - (shownColumns * GameData.boxFrameRects[1][2]) >> 1) - GameData.boxFrameRects[0][2], 160 + (i / 2) * GameData.boxFrameRects[3][3]);
                    drawRegion(graphics, rectImage, GameData.boxFrameRects[7][0], GameData.boxFrameRects[7][1], GameData.boxFrameRects[7][2], GameData.boxFrameRects[7][3], (240 + (shownColumns * GameData.boxFrameRects[1][2]) >> 1), 160 + (i / 2) * GameData.boxFrameRects[3][3]);
                }
            }
        } else {
            drawRegion(graphics, rectImage, GameData.boxFrameRects[3][0], GameData.boxFrameRects[3][1], GameData.boxFrameRects[3][2], GameData.boxFrameRects[3][3], (240 - (shownColumns * GameData.boxFrameRects[1][2]) >> 1) - GameData.boxFrameRects[0][2], (320 - GameData.boxFrameRects[3][3]) >> 1);
            drawRegion(graphics, rectImage, GameData.boxFrameRects[7][0], GameData.boxFrameRects[7][1], GameData.boxFrameRects[7][2], GameData.boxFrameRects[7][3], (240 + (shownColumns * GameData.boxFrameRects[1][2]) >> 1), (320 - GameData.boxFrameRects[3][3]) >> 1);
            for (int i = 1; i < shownRows + 2; i++) {
                if ((i - 1) % 2 == 0) {
                    drawRegion(graphics, rectImage, GameData.boxFrameRects[3][0], GameData.boxFrameRects[3][1], GameData.boxFrameRects[3][2], GameData.boxFrameRects[3][3], (240 - (shownColumns * GameData.boxFrameRects[1][2]) >> 1) - GameData.boxFrameRects[0][2], ((320 - GameData.boxFrameRects[3][3]) >> 1) - (((i + 1) / 2) * GameData.boxFrameRects[3][3]));
                    drawRegion(graphics, rectImage, GameData.boxFrameRects[7][0], GameData.boxFrameRects[7][1], GameData.boxFrameRects[7][2], GameData.boxFrameRects[7][3], (240 + (shownColumns * GameData.boxFrameRects[1][2]) >> 1), ((320 - GameData.boxFrameRects[3][3]) >> 1) - (((i + 1) / 2) * GameData.boxFrameRects[3][3]));
                } else {
                    drawRegion(graphics, rectImage, GameData.boxFrameRects[3][0], GameData.boxFrameRects[3][1], GameData.boxFrameRects[3][2], GameData.boxFrameRects[3][3], (240 - (shownColumns * GameData.boxFrameRects[1][2]) >> 1) - GameData.boxFrameRects[0][2], ((320 - GameData.boxFrameRects[3][3]) >> 1) + (((i - 1) / 2) * GameData.boxFrameRects[3][3]));
                    drawRegion(graphics, rectImage, GameData.boxFrameRects[7][0], GameData.boxFrameRects[7][1], GameData.boxFrameRects[7][2], GameData.boxFrameRects[7][3], (240 + (shownColumns * GameData.boxFrameRects[1][2]) >> 1), ((320 - GameData.boxFrameRects[3][3]) >> 1) + (((i - 1) / 2) * GameData.boxFrameRects[3][3]));
                }
            }
        }

        // Draw corners
        drawRegion(graphics, rectImage, GameData.boxFrameRects[0][0], GameData.boxFrameRects[0][1], GameData.boxFrameRects[0][2], GameData.boxFrameRects[0][3], ((240 - shownColumns * GameData.boxFrameRects[1][2]) >> 1) - GameData.boxFrameRects[0][2], ((320 - shownRows * GameData.boxFrameRects[3][3]) >> 1) - GameData.boxFrameRects[0][3]);
        drawRegion(graphics, rectImage, GameData.boxFrameRects[2][0], GameData.boxFrameRects[2][1], GameData.boxFrameRects[2][2], GameData.boxFrameRects[2][3], (240 + shownColumns * GameData.boxFrameRects[1][2]) >> 1, ((320 - shownRows * GameData.boxFrameRects[3][3]) >> 1) - GameData.boxFrameRects[0][3]);
        drawRegion(graphics, rectImage, GameData.boxFrameRects[4][0], GameData.boxFrameRects[4][1], GameData.boxFrameRects[4][2], GameData.boxFrameRects[4][3], ((240 - shownColumns * GameData.boxFrameRects[1][2]) >> 1) - GameData.boxFrameRects[0][2], (320 + shownRows * GameData.boxFrameRects[3][3]) >> 1);
        drawRegion(graphics, rectImage, GameData.boxFrameRects[6][0], GameData.boxFrameRects[6][1], GameData.boxFrameRects[6][2], GameData.boxFrameRects[6][3], (240 + shownColumns * GameData.boxFrameRects[1][2]) >> 1, (320 + shownRows * GameData.boxFrameRects[3][3]) >> 1);

        // Content is drawn only once the frame has reached its full width
        if (columnCount != shownColumns) {
            return;
        }

        if (dialogId == 6) {
            int y = 40;
            for (int line = 0; line < GameData.companyInfo.length; line++) {
                // Each string is drawn in brownColor, then in goldColor one pixel right and down, so the
                // goldColor copy ends up on top.
                drawText(GameData.companyInfo[line], graphics, GameData.brownColor, (240 - font.stringWidth(GameData.companyInfo[line])) >> 1, y);
                drawText(GameData.companyInfo[line], graphics, GameData.goldColor, ((240 - font.stringWidth(GameData.companyInfo[line])) >> 1) + 1, y + 1);
                y += 30;
            }
        } else if (dialogId == 2) {
            drawText(GameData.rankingText, graphics, GameData.brownColor, (240 - font.stringWidth(GameData.rankingText)) >> 1, 20);
            drawText(GameData.rankingText, graphics, GameData.goldColor, ((240 - font.stringWidth(GameData.rankingText)) >> 1) + 1, 21);
            int y = 20 + fontHeight + 12;
            graphics.setColor(GameData.goldColor);
            graphics.drawRect(70, y, 100, 34);
            graphics.drawRect(72, y + 2, 96, 30);
            graphics.drawLine(10, y - 5, 230, y - 5);
            drawRegion(graphics, selectEnemyImage, GameData.arrowRects[0][0], GameData.arrowRects[0][1], GameData.arrowRects[0][2], GameData.arrowRects[0][3], 60 - GameData.arrowRects[0][2] - (arrowSpacing / 2), y + 10);
            drawRegion(graphics, selectEnemyImage, GameData.arrowRects[1][0], GameData.arrowRects[1][1], GameData.arrowRects[1][2], GameData.arrowRects[1][3], 180 + (arrowSpacing / 2), y + 10);
            y += 10;
            drawRegion(graphics, mapNameImage, GameData.trackNameRects[rankingPage][0], GameData.trackNameRects[rankingPage][1], GameData.trackNameRects[rankingPage][2], GameData.trackNameRects[rankingPage][3], 240 - GameData.trackNameRects[rankingPage][2] >> 1, y);
            int headerY = y + (GameData.trackNameRects[0][3] + 21);
            graphics.drawLine(10, headerY - 5, 230, headerY - 5);
            drawText(GameData.rankingHeaders[0], graphics, GameData.brownColor, 30 - (font.stringWidth(GameData.rankingHeaders[0]) >> 1), headerY);
            drawText(GameData.rankingHeaders[0], graphics, GameData.goldColor, 31 - (font.stringWidth(GameData.rankingHeaders[0]) >> 1), headerY + 1);
            drawText(GameData.rankingHeaders[1], graphics, GameData.brownColor, 100 - (font.stringWidth(GameData.rankingHeaders[1]) >> 1), headerY);
            drawText(GameData.rankingHeaders[1], graphics, GameData.goldColor, 101 - (font.stringWidth(GameData.rankingHeaders[1]) >> 1), headerY + 1);
            drawText(GameData.rankingHeaders[2], graphics, GameData.brownColor, 180 - (font.stringWidth(GameData.rankingHeaders[2]) >> 1), headerY);
            drawText(GameData.rankingHeaders[2], graphics, GameData.goldColor, 181 - (font.stringWidth(GameData.rankingHeaders[2]) >> 1), headerY + 1);
            int listY = headerY + (fontHeight + 8);
            // The row pitch splits the space from listY down to y = 300 into five rows, so a page
            // with more than five entries runs past y = 300.
            int rowPitch = (300 - listY) / 5;
            for (int rank = 0; rank < bestTimes[rankingPage].length; rank++) {
                // The highlight appears only on the page of the newly entered record.
                if (newRecordIndex == rank && recordTrack == rankingPage) {
                    graphics.setColor(0x575757);
                    graphics.fillRect(12, listY + (rank * rowPitch) - 4, 216, fontHeight + 8);
                }
                drawCounter(graphics, 30, listY + (rank * rowPitch), rank + 1);
                // -1 marks an empty slot, drawn as zero digits in the same layout with the dash
                // text in place of a name.
                if (bestTimes[rankingPage][rank] == -1) {
                    drawCounter(graphics, 125, listY + (rank * rowPitch), 0);
                    drawCounter(graphics, 118, listY + (rank * rowPitch), 0);
                    drawCounter(graphics, 111, listY + (rank * rowPitch), -1);
                    drawCounter(graphics, 104, listY + (rank * rowPitch), 0);
                    drawCounter(graphics, 97, listY + (rank * rowPitch), 0);
                    drawCounter(graphics, 90, listY + (rank * rowPitch), -1);
                    drawCounter(graphics, 83, listY + (rank * rowPitch), 0);
                    drawCounter(graphics, 76, listY + (rank * rowPitch), 0);
                    drawText(GameData.dashText, graphics, GameData.brownColor, 180, listY + (rank * rowPitch));
                    drawText(GameData.dashText, graphics, GameData.goldColor, 181, listY + (rank * rowPitch) + 1);
                } else {
                    // Values are hundredths of a second, shown as MM?SS?hh with digits placed
                    // right to left 7 px apart. For example, 7525 shows minutes 01, seconds 15 and
                    // hundredths 25. A value of 600000 or more gives a leading minute digit above
                    // 9.
                    drawCounter(graphics, 125, listY + (rank * rowPitch), bestTimes[rankingPage][rank] % 100 % 10);
                    drawCounter(graphics, 118, listY + (rank * rowPitch), bestTimes[rankingPage][rank] % 100 / 10);
                    drawCounter(graphics, 111, listY + (rank * rowPitch), -1);
                    drawCounter(graphics, 104, listY + (rank * rowPitch), bestTimes[rankingPage][rank] % 6000 / 100 % 10);
                    drawCounter(graphics, 97, listY + (rank * rowPitch), bestTimes[rankingPage][rank] % 6000 / 100 / 10);
                    drawCounter(graphics, 90, listY + (rank * rowPitch), -1);
                    drawCounter(graphics, 83, listY + (rank * rowPitch), bestTimes[rankingPage][rank] / 6000 % 10);
                    drawCounter(graphics, 76, listY + (rank * rowPitch), bestTimes[rankingPage][rank] / 6000 / 10);
                    drawText(bestNames[rankingPage][rank], graphics, GameData.brownColor, 180 - (font.stringWidth(bestNames[rankingPage][rank]) >> 1), listY + (rank * rowPitch));
                    drawText(bestNames[rankingPage][rank], graphics, GameData.goldColor, 181 - (font.stringWidth(bestNames[rankingPage][rank]) >> 1), listY + (rank * rowPitch) + 1);
                }
            }
        } else if (dialogId == 5) {
            drawText(GameData.helpTitle, graphics, GameData.brownColor, 240 - font.stringWidth(GameData.helpTitle) >> 1, 20);
            drawText(GameData.helpTitle, graphics, GameData.goldColor, (240 - font.stringWidth(GameData.helpTitle) >> 1) + 1, 21);
            int y = 20 + (fontHeight + 12);
            graphics.setColor(GameData.goldColor);
            graphics.drawRect(70, y, 100, 34);
            graphics.drawRect(72, y + 2, 96, 30);
            graphics.drawLine(10, y - 5, 230, y - 5);
            drawRegion(graphics, selectEnemyImage, GameData.arrowRects[0][0], GameData.arrowRects[0][1], GameData.arrowRects[0][2], GameData.arrowRects[0][3], 60 - GameData.arrowRects[0][2] - (arrowSpacing / 2), y + 10);
            drawRegion(graphics, selectEnemyImage, GameData.arrowRects[1][0], GameData.arrowRects[1][1], GameData.arrowRects[1][2], GameData.arrowRects[1][3], 180 + (arrowSpacing / 2), y + 10);
            y += 10;
            drawRegion(graphics, helpImage, GameData.helpPageRects[arrowTick][0], GameData.helpPageRects[arrowTick][1], GameData.helpPageRects[arrowTick][2], GameData.helpPageRects[arrowTick][3], 240 - GameData.helpPageRects[arrowTick][2] >> 1, y);
            int belowIconY = y + (GameData.helpPageRects[arrowTick][3] + 21);
            graphics.drawLine(10, belowIconY - 5, 230, belowIconY - 5);
            int lineY = 114;
            int pageSize;
            // Page size is the number of fontHeight + 1 rows that fit in 186 px, such as 11 for a
            // 15-px font. It is capped below the entry count.
            if ((pageSize = 186 / (fontHeight + 1)) >= helpPages[arrowTick].length) {
                pageSize = helpPages[arrowTick].length - 1;
            }
            // The arrow sheet holds the up arrow in its top half and the down arrow in its bottom
            // half. Up shows once the list is scrolled, and down shows while entries remain below
            // the page.
            if (arrowPhase != 0) {
                drawRegion(graphics, turnArrowImage, 0, 0, turnArrowImage.getWidth(), turnArrowImage.getHeight() >> 1, 240 - turnArrowImage.getWidth() >> 1, 104);
            }
            if (arrowPhase + pageSize < helpPages[arrowTick].length) {
                drawRegion(graphics, turnArrowImage, 0, turnArrowImage.getHeight() >> 1, turnArrowImage.getWidth(), turnArrowImage.getHeight() >> 1, 240 - turnArrowImage.getWidth() >> 1, 300);
            }
            for (int row = arrowPhase; row < arrowPhase + pageSize; row++) {
                // A null entry leaves a blank row, because y still advances below.
                if (helpPages[arrowTick][row] != null) {
                    // An entry starting with '@' draws a sprite instead of text. Its second
                    // character picks the sheet row, so it must be a digit from 0 to 7.
                    if (helpPages[arrowTick][row].charAt(0) == '@') {
                        drawRegion(graphics, smallToolImage, 0, (helpPages[arrowTick][row].charAt(1) - '0') * (smallToolImage.getHeight() / 8), smallToolImage.getWidth() >> 1, smallToolImage.getHeight() / 8, (240 - (smallToolImage.getWidth() >> 1) >> 1), lineY + 10);
                    } else {
                        drawText(helpPages[arrowTick][row], graphics, GameData.brownColor, 20, lineY);
                        drawText(helpPages[arrowTick][row], graphics, GameData.goldColor, 21, lineY + 1);
                    }
                }
                lineY += fontHeight + 1;
            }
        } else if (dialogId == 26) {
            // currentText must be non-empty, since its first character is read without a check.
            if (currentText.charAt(0) != '@') {
                int textY = originY + (fontHeight << 1) + 5;
                int textX = originX + 15;
                drawText(currentText, graphics, GameData.brownColor, textX, textY);
                drawText(currentText, graphics, GameData.goldColor, textX + 1, textY + 1);
            } else {
                int iconY = originY + 5;
                drawRegion(graphics, smallToolImage, 0, (currentText.charAt(1) - '0') * (smallToolImage.getHeight() / 8), smallToolImage.getWidth() >> 1, smallToolImage.getHeight() / 8, (240 - (smallToolImage.getWidth() >> 1) >> 1), iconY);
                int y = iconY + smallToolImage.getHeight() / 8 + 3;
                int x = originX + 15;
                // Characters are laid out one by one with the fixed fontWidth advance, starting at
                // index 3. Index 0 '@', index 1 (the sprite row) and index 2 are never printed.
                // Each '\n' advances two lines.
                for (int charIndex = 3; charIndex < currentText.length(); charIndex++) {
                    if (currentText.charAt(charIndex) == '\n') {
                        x = originX + 15;
                        y += fontHeight + 1;
                        y += fontHeight + 1;
                    } else {
                        graphics.setColor(GameData.brownColor);
                        drawText(currentText, graphics, charIndex, 1, x, y);
                        graphics.setColor(GameData.goldColor);
                        drawText(currentText, graphics, charIndex, 1, x + 1, y + 1);
                        // dialogWidth acts as the panel width here. Once x passes originX +
                        // dialogWidth - 25, the next character starts a new line.
                        if ((x += fontWidth) > originX + dialogWidth - 25) {
                            x = originX + 15;
                            y += fontHeight + 1;
                        }
                    }
                }
            }
        } else if (dialogId == 15) {
            drawText(currentText, graphics, GameData.brownColor, 240 - font.stringWidth(currentText) >> 1, 320 - fontHeight >> 1);
            drawText(currentText, graphics, GameData.goldColor, (240 - font.stringWidth(currentText) >> 1) + 1, (320 - fontHeight >> 1) + 1);
        } else {
            // Labels stack upward from the panel bottom, last label lowest, fontHeight + 3 apart.
            int labelY = originY + dialogHeight - 2 - fontHeight;
            if (commandLabels != null) {
                for (int labelIndex = commandLabels.length - 1; labelIndex >= 0; labelIndex--) {
                    int labelX = 240 - font.stringWidth(commandLabels[labelIndex]) >> 1;
                    drawText(commandLabels[labelIndex], graphics, GameData.brownColor, labelX - 1, labelY - 1);
                    drawText(commandLabels[labelIndex], graphics, GameData.goldColor, labelX, labelY);
                    if (labelIndex == optionIndex) {
                        drawRegion(graphics, selectEnemyImage, GameData.arrowRects[0][0], GameData.arrowRects[0][1], GameData.arrowRects[0][2], GameData.arrowRects[0][3], labelX - 10 - GameData.arrowRects[0][2], labelY);
                        drawRegion(graphics, selectEnemyImage, GameData.arrowRects[1][0], GameData.arrowRects[1][1], GameData.arrowRects[1][2], GameData.arrowRects[1][3], labelX + font.stringWidth(commandLabels[labelIndex]) + 10, labelY);
                    }
                    labelY -= fontHeight + 3;
                }
            }
            int textX = originX + 15;
            // Here labelY sits one label step above the top label, so this is the height left for the
            // text. With no labels it is height - 2, and with one label it is height - fontHeight
            // - 5.
            int textHeight = labelY - originY + fontHeight;
            int textY = originY + 6;
            int textWidth = dialogWidth - 30;
            if (currentText != null) {
                // Here the brownColor copy is offset up and left instead, so the goldColor copy stays at
                // the given position.
                drawTextBox(currentText, graphics, GameData.brownColor, textX - 1, textY - 1, textWidth, textHeight);
                drawTextBox(currentText, graphics, GameData.goldColor, textX, textY, textWidth, textHeight);
            }
            if (dialogId == 20) {
                int x = textX + textWidth + 15 - GameData.hudSpriteRects[2][2];
                int textBottom = textY + textHeight;
                // The sprite's right edge sits at textX + textWidth + 15 and its bottom at the text area's
                // bottom. coinCount is drawn 74 px right of the sprite's left edge and 16 px
                // above that bottom.
                drawRegion(graphics, raceHudImage, GameData.hudSpriteRects[2][0], GameData.hudSpriteRects[2][1], GameData.hudSpriteRects[2][2], GameData.hudSpriteRects[2][3], x, textBottom - GameData.hudSpriteRects[2][3]);
                x += 74;
                drawMoneyDigits(graphics, x, textBottom - 11 - 5, coinCount);
            }
        }
    }

    /** Draws the car board panel while its state flag is set. */
    private void drawSkillCutIn() {
        // This is bit 0x800 (2048) of animFlags, which startAnimation sets by OR-ing in its argument.
        if ((animFlags & 0x800) == 2048) {
            // The car is drawn before the board so the board halves overlap it. Its bottom sits 55
            // px below the board's top, shifted left by boardOffsetX. hud.skillIndex indexes portraitImages,
            // so it must stay in 0 to 12.
            drawImage(graphics, portraitImages[hud.skillIndex], (240 - portraitImages[hud.skillIndex].getWidth() >> 1) - boardOffsetX, (320 - boardImage.getHeight() >> 1) + 55 - portraitImages[hud.skillIndex].getHeight());
            // The board is drawn as two halves, with the top moved up and the bottom moved down by
            // boardOffsetY, so they part from y = 160 as the offset grows.
            drawRegion(graphics, boardImage, 0, 0, boardImage.getWidth(), boardImage.getHeight() >> 1, 240 - boardImage.getWidth() >> 1, (320 - boardImage.getHeight() >> 1) - boardOffsetY);
            drawRegion(graphics, boardImage, 0, boardImage.getHeight() >> 1, boardImage.getWidth(), boardImage.getHeight() >> 1, 240 - boardImage.getWidth() >> 1, 160 + boardOffsetY);
            if (skillTextShown) {
                // An image wider than 112 px wraps onto a second line. The 112-px clip shows
                // pixels 0 to 111 at +53, and the copy shifted 112 left shows the rest 18 px
                // lower. A 200-px image shows 0 to 111, then 112 to 199.
                if (skillTextImage.getWidth() > 112) {
                    graphics.setClip((240 - boardImage.getWidth() >> 1) + 84, 0, 112, 320);
                    drawImage(graphics, skillTextImage, (240 - boardImage.getWidth() >> 1) + 84, (320 - boardImage.getHeight() >> 1) + 53);
                    drawImage(graphics, skillTextImage, (240 - boardImage.getWidth() >> 1) + 84 - 112, (320 - boardImage.getHeight() >> 1) + 71);
                    // The clip must go back to the full screen, or all later drawing stays limited
                    // to the window.
                    graphics.setClip(0, 0, 240, 320);
                } else if (hud.skillIndex == 6) {
                    // State 6 repeats one 16 x 16 cell, taken from x = 16 of the sheet, six times
                    // for a 96-px row.
                    for (int i = 0; i < 6; i++) {
                        drawRegion(graphics, skillTextImage, 16, 0, 16, 16, (240 - boardImage.getWidth() >> 1) + 84 + (i << 4), (320 - boardImage.getHeight() >> 1) + 62);
                    }
                } else {
                    drawImage(graphics, skillTextImage, (240 - boardImage.getWidth() >> 1) + 84, (320 - boardImage.getHeight() >> 1) + 62);
                }
            }
        }
    }

    /** Applies the given state flag and records it in the flag sets. */
    private void startAnimation(short bit) {
        // 512 (0x200) also sets active back to true. resetAnimation runs before bit is recorded in overlayFlags
        // and animFlags.
        if (bit == 512) {
            active = true;
        }
        resetAnimation(bit);
        overlayFlags |= 0x1;
        // Flags only accumulate here, since this method never clears a bit.
        animFlags |= bit;
    }

  /**
   * Clears the given animation bit and resets the state that belongs to it.
   */
  private void resetAnimation(short bit)
  {
    // The mask is cleared only when all of its bits are set, so the XOR can never turn a bit on;
    // the state below is reset in either case.
    if ((animFlags & bit) == bit)
    {
      animFlags ^= bit;
    }

    switch (bit)
    {
      case 1:
        shakeStep = 0;
        return;
      case 2:
        // Unary minus binds before the shift, so a height of 41 gives -41 >> 1 = -21, rounding
        // toward negative and placing the title just above the top edge.
        panelY = (short) (-GameData.partsSpriteRects[0][3] >> 1);
        badgeVisible = false;
        clipHeight = GameData.partsSpriteRects[5][3];
        panelDropStep = 0;
        return;
      case 4:
        // Starts the header fully off the left edge by its own width, while the stats and item
        // image start at x = 240, just past the right edge of the 240 x 320 screen.
        leftX = (short) -GameData.partsSpriteRects[1][2];
        rightPieceX = 240;
        carListY = 0;
        topBadge = -1;
        middleBadge = -1;
        iconX = 240;
        boostEffect = -1;
        return;
      case 8:
        // Starts the footer at y = 320, just below the bottom edge.
        portraitY = 320;
        previewFrame = 0;
        bannerHeight = 0;
        previewX = 240;
        previewStep = 0;
        return;
      case 16:
        bottomBadge = -1;
        iconX = 240;
        statBarStep = 0;
        return;
      case 32:
        panelRows = 0;
        panelGrowStep = 0;
        return;
      case 64:
        // Starts the banner above the top by its full height; x = 120 is the horizontal centre.
        taskPanelY = (short) -GameData.shopPanelRects[16][3];
        centerGap = 120;
        taskPanelRows = 0;
        taskPanelStep = 0;
        return;
      case 128:
        menuEdgeShown = menuEdgeRows;
        menuRowX = 0;
        menuOpenStep = 0;
        return;
      case 256:
        cursorFrame = 6;
        cursorStep = 0;
        return;
      case 512:
        shownColumns = 0;
        return;
      case 1024:
        // oddTileSize and evenTileSize both start at tileSize, 16 unless changed.
        oddTileSize = tileSize;
        evenTileSize = tileSize;
        curtainWidth = 240;
        curtainOpening = true;
        return;
      case 2048:
        boardOffsetY = 320;
        boardOffsetX = 240;
        skillTextShown = false;
        active = true;
        break;
      default:
        break;
    }
  }

  private void drawStoryPanel()
  {//dialogue panel
    graphics.setColor(0x171a1c);
    graphics.fillRect(3, 238, 234, 80);

    // The +1 makes the edge row reach past the panel when the segment width doesn't divide 234;
    // with a width of 20 that is 12 segments covering 240 pixels.
    byte columns = (byte) (234 / GameData.boxFrameRects[1][2] + 1);
    byte rows = (byte) (90 / GameData.boxFrameRects[3][3] + 1);

    for (int i = 0; i < columns; i++)
    {//draw top/bottom segments
      drawRegion(graphics, rectImage,
       GameData.boxFrameRects[1][0], GameData.boxFrameRects[1][1], GameData.boxFrameRects[1][2], GameData.boxFrameRects[1][3],
       (GameData.boxFrameRects[0][0] + (i * GameData.boxFrameRects[1][2])), 230);

      drawRegion(graphics, rectImage,
       GameData.boxFrameRects[5][0], GameData.boxFrameRects[5][1], GameData.boxFrameRects[5][2], GameData.boxFrameRects[5][3],
       (GameData.boxFrameRects[0][0] + (i * GameData.boxFrameRects[1][2])),
       320 - GameData.boxFrameRects[5][3]);
    }

    for (int i = 0; i < rows; i++)
    {//draw left/right segments
      drawRegion(graphics, rectImage,
       GameData.boxFrameRects[3][0], GameData.boxFrameRects[3][1], GameData.boxFrameRects[3][2], GameData.boxFrameRects[3][3],
       0, (230 + GameData.boxFrameRects[0][3] + (i * GameData.boxFrameRects[3][3])));

      drawRegion(graphics, rectImage,
       GameData.boxFrameRects[7][0], GameData.boxFrameRects[7][1], GameData.boxFrameRects[7][2], GameData.boxFrameRects[7][3],
       240 - GameData.boxFrameRects[7][2],
       230 + GameData.boxFrameRects[0][3] + (i * GameData.boxFrameRects[3][3]));
    }

    // Corners are drawn after the edges so they cover any edge segments that run past them.
    drawRegion(graphics, rectImage, GameData.boxFrameRects[0][0],
     GameData.boxFrameRects[0][1], GameData.boxFrameRects[0][2], GameData.boxFrameRects[0][3], 0, 230);

    drawRegion(graphics, rectImage,
     GameData.boxFrameRects[4][0], GameData.boxFrameRects[4][1], GameData.boxFrameRects[4][2], GameData.boxFrameRects[4][3],
     0, 320 - GameData.boxFrameRects[4][3]);

    drawRegion(graphics, rectImage,
     GameData.boxFrameRects[2][0], GameData.boxFrameRects[2][1], GameData.boxFrameRects[2][2],
     GameData.boxFrameRects[0][3], 240 - GameData.boxFrameRects[2][2], 230);

    drawRegion(graphics, rectImage,
       GameData.boxFrameRects[6][0], GameData.boxFrameRects[6][1], GameData.boxFrameRects[6][2], GameData.boxFrameRects[6][3],
       240 - GameData.boxFrameRects[6][2], 320 - GameData.boxFrameRects[6][3]);

    if (!animating)
    {
      byte index = levelScript.drawSpeech(graphics, 10, 240, 220, 80, speaker);
      if (index != -1 && index != speaker)
      {
        // Options 7 and 13 never show a character; 13 also lies past the end of the 13-entry
        // portraitImages array. Both still become the selection.
        if (index != 7 && index != 13)
        {
          animating = true;
          // Each new character enters from the side opposite the last one, starting fully off
          // screen at minus its width.
          speakerFromLeft = !speakerFromLeft;
          speakerSlide = (short) -portraitImages[index].getWidth();
        }
        speaker = index;
      }
    }

    //draw the character, sliding in from the left or the right
    if (speaker != -1 && speaker != 7 && speaker != 13)
    {
      if (speakerFromLeft)
      {
        drawImage(graphics, portraitImages[speaker],
         speakerSlide, 230 - portraitImages[speaker].getHeight());
        return;
      }
      // Mirror of the left case: with speakerSlide at minus the width, x = 240, just past the right
      // edge.
      drawImage(graphics, portraitImages[speaker],
       240 - portraitImages[speaker].getWidth() - speakerSlide,
       230 - portraitImages[speaker].getHeight());
    }
  }

  private void drawCarShop()
  {
    // One extra tile so the row reaches x = 240 when the tile width doesn't divide 240.
    int tiles = 240 / GameData.partsSpriteRects[3][2] + 1;
    for (int i = 0; i < tiles; i++)
    {
      drawImage(graphics, leftMenuImage, i * leftMenuImage.getWidth(), 0);
    }

    drawRegion(graphics, spriteSheet,
      GameData.partsSpriteRects[1][0], GameData.partsSpriteRects[1][1], GameData.partsSpriteRects[1][2], GameData.partsSpriteRects[1][3],
      leftX, 5);

    if (middleBadge != -1)
    {
      drawRegion(graphics, spriteSheet, GameData.partsSpriteRects[19 + middleBadge][0],
       GameData.partsSpriteRects[19 + middleBadge][1], GameData.partsSpriteRects[19 + middleBadge][2],
       GameData.partsSpriteRects[19 + middleBadge][3],
         leftX + GameData.panelPositions[2 + middleBadge][0],
         5 + GameData.panelPositions[2 + middleBadge][1]);
    }

    //stat bars, each clipped to its current width
    for (int i = 0; i < GameData.statBarOffsets.length; i++)
    {
      // The clip width reveals only barWidths[i] pixels of the full bar image.
      graphics.setClip(leftX + 27, 5 + GameData.statBarOffsets[i], barWidths[i], barImages[0].getHeight());
      drawImage(graphics, barImages[0], leftX + 27, 5 + GameData.statBarOffsets[i]);
    }
    // Restores the full-screen clip, otherwise everything drawn later would be cut to the last
    // bar.
    graphics.setClip(0, 0, 240, 320);

    drawRegion(graphics, spriteSheet,
      GameData.partsSpriteRects[2][0], GameData.partsSpriteRects[2][1], GameData.partsSpriteRects[2][2], GameData.partsSpriteRects[2][3],
      rightPieceX, 14);

    if (bottomBadge != -1)
    {
      drawRegion(graphics, spriteSheet, GameData.partsSpriteRects[15 + bottomBadge][0],
       GameData.partsSpriteRects[15 + bottomBadge][1], GameData.partsSpriteRects[15 + bottomBadge][2],
       GameData.partsSpriteRects[15 + bottomBadge][3],
         rightPieceX + GameData.panelPositions[5][0],
         5 + GameData.panelPositions[5][1] - GameData.partsSpriteRects[15 + bottomBadge][3] / 2 + 9);
    }

    if (topBadge != -1)
    {
      // Centred horizontally: a width of 16 gives (240 - 16) >> 1 = 112.
      drawRegion(graphics, spriteSheet, GameData.partsSpriteRects[6 + topBadge][0],
       GameData.partsSpriteRects[6 + topBadge][1], GameData.partsSpriteRects[6 + topBadge][2],
       GameData.partsSpriteRects[6 + topBadge][3],
         (240 - GameData.partsSpriteRects[6 + topBadge][2]) >> 1,
          5);

      drawRegion(graphics, spriteSheet, GameData.partsSpriteRects[6 + topBadge][0],
       GameData.partsSpriteRects[6 + topBadge][1], GameData.partsSpriteRects[6 + topBadge][2],
       GameData.partsSpriteRects[6 + topBadge][3],
          (240 - GameData.partsSpriteRects[6 + topBadge][2]) >> 1,
            5 + GameData.partsSpriteRects[2][3] - GameData.partsSpriteRects[6 + topBadge][2] + topBadge * 3);
    }

    drawImage(graphics, carListImages[shopIndex], iconX, 5);

    drawRegion(graphics, panelImage,
       GameData.shopPanelRects[0][0], GameData.shopPanelRects[0][1], GameData.shopPanelRects[0][2], GameData.shopPanelRects[0][3],
       (240 - GameData.shopPanelRects[0][2]) >> 1, 10 + GameData.partsSpriteRects[1][3]);

    for (int i = 0; i < panelRows; i++)
    {
      drawRegion(graphics, panelImage, GameData.shopPanelRects[1][0],
       GameData.shopPanelRects[1][1], GameData.shopPanelRects[1][2], GameData.shopPanelRects[1][3],
         (240 - GameData.shopPanelRects[0][2]) >> 1,
           i * GameData.shopPanelRects[1][3] + 10 + GameData.partsSpriteRects[1][3] + GameData.shopPanelRects[0][3]);
    }

    // When every row is shown, the bottom cap is pinned at 310 minus its height; until then it
    // follows the last shown row, so the panel appears to grow downward.
    if (panelRows == panelRowsTarget)
    {
      drawRegion(graphics, panelImage,
       GameData.shopPanelRects[2][0], GameData.shopPanelRects[2][1], GameData.shopPanelRects[2][2], GameData.shopPanelRects[2][3],
       (240 - GameData.shopPanelRects[0][2]) >> 1, 310 - GameData.shopPanelRects[2][3]);
    }
    else
    {
      drawRegion(graphics, panelImage, GameData.shopPanelRects[2][0],
       GameData.shopPanelRects[2][1], GameData.shopPanelRects[2][2], GameData.shopPanelRects[2][3],
         (240 - GameData.shopPanelRects[0][2]) >> 1,
           10 + GameData.partsSpriteRects[1][3] + GameData.shopPanelRects[0][3]
           + panelRows * GameData.shopPanelRects[1][3]);
    }

    //the list is drawn only once the panel is fully open
    if (panelRows == panelRowsTarget)
    {
      // Horizontal and vertical inset of the list inside the panel.
      int[] padding = {35, 23};

      int columns = (GameData.shopPanelRects[0][2] - (padding[0] << 1)) / GameData.shopPanelRects[5][2] + 1;
      int rows = (268 - (10 + GameData.partsSpriteRects[1][3] + padding[1])) / (GameData.shopPanelRects[4][3] + 1);
      int columnWidth = (GameData.shopPanelRects[0][2] - (padding[0] << 1)) / 3;
      // Clips to the header strip so the extra tile from the +1 column count is trimmed at the
      // right padding.
      graphics.setClip(((240 - GameData.shopPanelRects[0][2]) >> 1) + padding[0],
        10 + GameData.partsSpriteRects[1][3] + padding[1],
        GameData.shopPanelRects[0][2] - (padding[0] << 1),
        GameData.shopPanelRects[5][3]);

      for (int i = 0; i < columns; i++)
      {
        drawRegion(graphics, panelImage, GameData.shopPanelRects[5][0],
         GameData.shopPanelRects[5][1], GameData.shopPanelRects[5][2], GameData.shopPanelRects[5][3],
           ((240 - GameData.shopPanelRects[0][2]) >> 1) + padding[0] + i * GameData.shopPanelRects[5][2],
           10 + GameData.partsSpriteRects[1][3] + padding[1]);
      }

      drawRegion(graphics, wordImage, GameData.wordRects[0][0],
       GameData.wordRects[0][1], GameData.wordRects[0][2], GameData.wordRects[0][3],
         ((240 - GameData.shopPanelRects[0][2]) >> 1) + padding[0],
          10 + GameData.partsSpriteRects[1][3] + padding[1]
            + ((GameData.shopPanelRects[5][3] - GameData.wordRects[0][3]) >> 1));

      drawRegion(graphics, wordImage, GameData.wordRects[10][0],
       GameData.wordRects[10][1], GameData.wordRects[10][2], GameData.wordRects[10][3],
         ((240 - GameData.shopPanelRects[0][2]) >> 1) + padding[0] + (columnWidth << 1),
          10 + GameData.partsSpriteRects[1][3] + padding[1]
            + ((GameData.shopPanelRects[5][3] - GameData.wordRects[0][3]) >> 1));

      drawRegion(graphics, wordImage, GameData.wordRects[2][0],
       GameData.wordRects[2][1], GameData.wordRects[2][2], GameData.wordRects[2][3],
         ((240 - GameData.shopPanelRects[0][2]) >> 1) + padding[0] + columnWidth + 20,
          10 + GameData.partsSpriteRects[1][3] + padding[1]
            + ((GameData.shopPanelRects[5][3] - GameData.wordRects[0][3]) >> 1));

      // The grid is clipped at y = 298 so the last partial row stops above the money line.
      graphics.setClip(((240 - GameData.shopPanelRects[0][2]) >> 1) + padding[0],
        10 + GameData.partsSpriteRects[1][3] + padding[1],
        GameData.shopPanelRects[0][2] - (padding[0] << 1),
        298 - (10 + GameData.partsSpriteRects[1][3] + padding[1]));

      for (int i = 0; i < columns; i++)
      {
        for (int j = 0; j < rows; j++)
        {
          drawRegion(graphics, panelImage, GameData.shopPanelRects[4][0],
           GameData.shopPanelRects[4][1], GameData.shopPanelRects[4][2], GameData.shopPanelRects[4][3],
             ((240 - GameData.shopPanelRects[0][2]) >> 1) + padding[0] + i * GameData.shopPanelRects[5][2],
              12 + GameData.partsSpriteRects[1][3] + padding[1]
                + GameData.shopPanelRects[5][3]
                + j * (GameData.shopPanelRects[4][3] + 1));
        }
      }

      // The full clip must be back before the rows, or their highlight, marks and prices would be
      // cut.
      graphics.setClip(0, 0, 240, 320);
      // Draws at most listRows rows starting at scrollTop, stopping early at the end of the
      // list.
      for (int row = scrollTop; row < availableIds.length && row < scrollTop + listRows; row++)
      {
        if (row == shopIndex)
        {
          graphics.setColor(0x8d5f74);
          // The fill is inset by one pixel so the outline drawn next stays visible around it.
          graphics.fillRect(
            ((240 - GameData.shopPanelRects[0][2]) >> 1) + padding[0] + 1,
            12 + GameData.partsSpriteRects[1][3] + padding[1]
              + GameData.shopPanelRects[5][3]
              + (row - scrollTop) * (GameData.shopPanelRects[4][3] + 1) + 1,
            GameData.shopPanelRects[0][2] - (padding[0] << 1) - 2,
            GameData.shopPanelRects[4][3] - 2);

          graphics.setColor(0x26343b);

          graphics.drawRect(((240 - GameData.shopPanelRects[0][2]) >> 1) + padding[0],
            12 + GameData.partsSpriteRects[1][3] + padding[1]
              + GameData.shopPanelRects[5][3]
              + (row - scrollTop) * (GameData.shopPanelRects[4][3] + 1),
            GameData.shopPanelRects[0][2] - (padding[0] << 1) - 1, GameData.shopPanelRects[4][3]);
        }

        drawNameGlyphs(graphics, availableIds[row] + 7,
          ((240 - GameData.shopPanelRects[0][2]) >> 1) + padding[0],
          12 + GameData.partsSpriteRects[1][3] + padding[1] + GameData.shopPanelRects[5][3]
              + (row - scrollTop) * (GameData.shopPanelRects[4][3] + 1), 2);

        // Ownership is looked up by item id, not by row; owned items show a centred mark in place
        // of the price.
        if (unlocked[availableIds[row]])
        {
          drawImage(graphics, otherWordImages[1],
           120 - otherWordImages[1].getWidth() / 2,
              12 + GameData.partsSpriteRects[1][3] + padding[1]
                + GameData.shopPanelRects[5][3]
                + (row - scrollTop) * (GameData.shopPanelRects[4][3] + 1)
                + ((GameData.shopPanelRects[4][3] - otherWordImages[1].getHeight()) >> 1));
        }
        else
        {
          drawMoneyDigits(graphics, ((240 - GameData.shopPanelRects[0][2]) >> 1) + padding[0] + (columnWidth << 1) - 10,
            12 + GameData.partsSpriteRects[1][3] + padding[1]
              + GameData.shopPanelRects[5][3]
              + (row - scrollTop) * (GameData.shopPanelRects[4][3] + 1)
              + ((GameData.shopPanelRects[4][3] - moneyDigitsImage.getHeight()) >> 1),
               GameData.carPrices[availableIds[row]]);
        }

        drawNameGlyphs(graphics, findUnitGroup(availableIds[row] + 1),
                  ((240 - GameData.shopPanelRects[0][2]) >> 1) + padding[0] + (columnWidth << 1) + 10,
                      12 + GameData.partsSpriteRects[1][3] + padding[1]
                      + GameData.shopPanelRects[5][3]
                   + (row - scrollTop) * (GameData.shopPanelRects[4][3] + 1), 2);
      }

      // The money total sits at the bottom right of the list.
      drawMoneyDigits(graphics,
        240 - ((240 - GameData.shopPanelRects[0][2]) >> 1) - padding[0] - 10, 290, coinCount);
    }
  }

  private void updateCarShop()
  {
    if (leftSoftKey != GameData.confirmText)
    {
      leftSoftKey = GameData.confirmText;
    }

    if (rightSoftKey != GameData.backText)
    {
      rightSoftKey = GameData.backText;
    }

    checkPointerInput();

    // With neither 0x100 nor 0x10 set the keys only navigate; either one attempts a purchase.
    if ((pendingInput & 0x100) != 256 && (pendingInput & 0x10) != 16)
    {
      // Back takes priority over up and down when several bits are set.
      if ((pendingInput & 0x200) == 512)
      {
        loadScreen(GameData.backScreen);
      }
      else if ((pendingInput & 1) == 1)
      {
        byte previousIndex = shopIndex;
        // The selection stops at the first row rather than wrapping; startAnimation runs only when
        // the index actually moved.
        shopIndex--;

        if (shopIndex < 0)
        {
          shopIndex = 0;
        }

        if (previousIndex != shopIndex)
        {
          startAnimation((short) 4);
        }
      }
      else if ((pendingInput & 2) == 2)
      {
        byte previousIndex = shopIndex;
        shopIndex++;

        // Likewise stops at the last row.
        if (shopIndex >= availableIds.length)
        {
          shopIndex = (byte) (availableIds.length - 1);
        }

        if (previousIndex != shopIndex)
        {
          startAnimation((short) 4);
        }
      }
    }
    else if (unlocked[availableIds[shopIndex]])
    {
      openDialog(15, GameData.alreadyBoughtText);
    }
    else if (addMoney(-GameData.carPrices[availableIds[shopIndex]]))
    {
      addMoney(GameData.carPrices[availableIds[shopIndex]]);
      openDialog(22, GameData.buyConfirmPrompt);
    }
    else
    {
      openDialog(15, GameData.insufficientCoinsText);
    }

    // Copied on every call whatever the branch: the seven stats of the selected item match the
    // seven bars.
    for (int i = 0; i < barTargets.length; i++)
    {
      barTargets[i] = GameData.carBaseStats[availableIds[shopIndex]][i];
    }

    // Cleared so each key press is handled once.
    pendingInput = 0;
  }

  /**
   * Adds an item id unless it is already known, with a new row of seven empty (-1) slots.
   */
  public final void addOwnedCar(byte id)
  {
    // A duplicate id returns without changing anything.
    for (int i = 0; i < ownedCarIds.length; i++)
    {
      if (ownedCarIds[i] == id)
      {
        return;
      }
    }

    carCount++;
    // Both arrays grow by exactly one entry per new id, so a copy is made on every add.
    byte[][] slots = new byte[carCount][7];
    System.arraycopy(assignments, 0, slots, 0, assignments.length);
    for (int i = 0; i < assignments.length; i++)
    {
      System.arraycopy(assignments[i], 0, slots[i], 0, assignments[i].length);
    }
    // The new last row starts with all seven slots at -1.
    for (int i = 0; i < 7; i++)
    {
      slots[assignments.length][i] = -1;
    }
    assignments = slots;

    byte[] ids = new byte[carCount];
    System.arraycopy(ownedCarIds, 0, ids, 0, ownedCarIds.length);
    // Appending at the end keeps ids[k] paired with slots row k.
    ids[carCount - 1] = id;
    ownedCarIds = ids;
  }

   /**
    * This draws the header, stat bars and sliding panel into the back buffer. Page 0 lists units
    * and page 1 lists the owned parts of the selected slot.
    */
   private void drawTuningScreen() {
      // The tile count covers the 240 px screen width, with one extra tile for the remainder. If
      // the rect width is 50, 240 / 50 + 1 = 5 tiles cover 250 px. The step uses the image's own
      // width, so the two widths must agree.
      int tilesNeeded = (240 / GameData.partsSpriteRects[3][2]) + 1;
      for (int i = 0; i < tilesNeeded; i++) {
         drawImage(this.graphics, this.backImage, i * this.backImage.getWidth(), 0);
      }

      drawRegion(this.graphics, this.spriteSheet, GameData.partsSpriteRects[1][0],GameData.partsSpriteRects[1][1],GameData.partsSpriteRects[1][2],GameData.partsSpriteRects[1][3], leftX, 5);
      if (middleBadge != -1) {
         drawRegion(this.graphics, this.spriteSheet, GameData.partsSpriteRects[19+middleBadge][0],GameData.partsSpriteRects[19+middleBadge][1],GameData.partsSpriteRects[19+middleBadge][2],GameData.partsSpriteRects[19+middleBadge][3], leftX + GameData.panelPositions[2+middleBadge][0], 5 +GameData.panelPositions[2+middleBadge][1]);
      }

      for (int i = 0; i < GameData.statBarOffsets.length; i++) {
         // The clip width barWidths[i] shows only that much of the base bar. Nothing more is drawn
         // when barValues[i] is 0 or equal to barTargets[i]. Bar image 1 marks a value below
         // barTargets[i] and bar image 2 a value above it. The loop bound comes from statBarOffsets,
         // whose entries are y offsets, so its length must not exceed the 7 entries of the bar arrays.
         this.graphics.setClip(leftX + 27, 5 + GameData.statBarOffsets[i], this.barWidths[i], this.barImages[0].getHeight());
         drawImage(this.graphics, this.barImages[0], leftX + 27, 5 + GameData.statBarOffsets[i]);
         if (this.barValues[i] != 0 && this.barValues[i] != this.barTargets[i] && this.barValues[i] < this.barTargets[i]) {
            // barValues[i] is scaled against 999. With a 100 px bar image, barValues[i] = 500 shows 50 px.
            this.graphics.setClip(leftX + 27, 5 + GameData.statBarOffsets[i], this.barValues[i] * this.barImages[1].getWidth()
                  / 999, this.barImages[1].getHeight());
            drawImage(this.graphics, this.barImages[1], leftX + 27, 5 + GameData.statBarOffsets[i]);
         } else if (this.barValues[i] != 0 && this.barValues[i] != this.barTargets[i] && this.barValues[i] > this.barTargets[i]) {
            this.graphics.setClip(leftX + 27, 5 + GameData.statBarOffsets[i], this.barValues[i] * this.barImages[2].getWidth()
                  / 999, this.barImages[2].getHeight());
            drawImage(this.graphics, this.barImages[2], leftX + 27, 5 + GameData.statBarOffsets[i]);
         }
      }
      // The full 240x320 clip is restored so later drawing is not cut off.
      this.graphics.setClip(0, 0, 240, 320);
      drawRegion(this.graphics, this.spriteSheet, GameData.partsSpriteRects[2][0],GameData.partsSpriteRects[2][1],GameData.partsSpriteRects[2][2],GameData.partsSpriteRects[2][3], rightPieceX, 14);
      if (this.bottomBadge != -1) {
         drawRegion(this.graphics, this.spriteSheet, GameData.partsSpriteRects[15+bottomBadge][0],GameData.partsSpriteRects[15+bottomBadge][1],GameData.partsSpriteRects[15+bottomBadge][2],GameData.partsSpriteRects[15+bottomBadge][3],  rightPieceX + GameData.panelPositions[5][0], 5 + GameData.panelPositions[5][1] - GameData.partsSpriteRects[15+bottomBadge][3]/2 +9);
      }
      if (this.topBadge != -1) {
         drawRegion(this.graphics, this.spriteSheet, GameData.partsSpriteRects[6+topBadge][0], GameData.partsSpriteRects[6+topBadge][1], GameData.partsSpriteRects[6+topBadge][2], GameData.partsSpriteRects[6+topBadge][3],
               (240-GameData.partsSpriteRects[6+topBadge][2]) >> 1, 5);
         drawRegion(this.graphics, this.spriteSheet, GameData.partsSpriteRects[6+topBadge][0], GameData.partsSpriteRects[6+topBadge][1], GameData.partsSpriteRects[6+topBadge][2], GameData.partsSpriteRects[6+topBadge][3],
               (240-GameData.partsSpriteRects[6+topBadge][2]) >> 1, 5+GameData.partsSpriteRects[2][3]-GameData.partsSpriteRects[6+topBadge][2]+topBadge*3);
      }
      // carListImages may be null. When present, selectedCar must stay within its length.
      if (this.carListImages != null && this.carListImages[this.selectedCar] != null) {
         drawImage(this.graphics, this.carListImages[this.selectedCar], iconX, 5);
      }

      drawRegion(this.graphics, this.panelImage, GameData.shopPanelRects[0][0], GameData.shopPanelRects[0][1], GameData.shopPanelRects[0][2], GameData.shopPanelRects[0][3], (240-GameData.shopPanelRects[0][2])>>1, 10+GameData.partsSpriteRects[1][3]);
      for (int i = 0; i < this.panelRows; i++)
         drawRegion(this.graphics, this.panelImage, GameData.shopPanelRects[1][0], GameData.shopPanelRects[1][1], GameData.shopPanelRects[1][2], GameData.shopPanelRects[1][3], (240-GameData.shopPanelRects[0][2])>>1, i*GameData.shopPanelRects[1][3] + 10+GameData.partsSpriteRects[1][3] + GameData.shopPanelRects[0][3]);
      // While panelRows is below panelRowsTarget, the footer follows the last strip, so the panel
      // grows row by row. Once they are equal, the footer is pinned to y = 310 minus its height
      // and the content below is drawn.
      if (panelRows == panelRowsTarget)
         drawRegion(this.graphics, this.panelImage, GameData.shopPanelRects[2][0], GameData.shopPanelRects[2][1], GameData.shopPanelRects[2][2] ,GameData.shopPanelRects[2][3], (240-GameData.shopPanelRects[0][2])>>1, 310-GameData.shopPanelRects[2][3]);
      else
         drawRegion(this.graphics, this.panelImage, GameData.shopPanelRects[2][0], GameData.shopPanelRects[2][1], GameData.shopPanelRects[2][2] ,GameData.shopPanelRects[2][3], (240-GameData.shopPanelRects[0][2])>>1,10+GameData.partsSpriteRects[1][3] + GameData.shopPanelRects[0][3]+ panelRows * GameData.shopPanelRects[1][3]);

         
     if (panelRows == panelRowsTarget) {

         // This sets a side indent of 35 px and a vertical offset of 23 px below the header.
         // updateTuningScreen repeats these values for its width checks, so both must change together.
         int[] padding = new int[]{35,23};

         int contentWidth = (GameData.shopPanelRects[0][2]) - 2 * padding[0];
         int contentIndent = padding[0];
         // One extra column tile covers the remainder and is cut off by the clip. With a track
         // width of 200 the content width is 130. With a 40 px tile that gives 130 / 40 + 1 = 4
         // tiles.
         int cols = (contentWidth/(GameData.shopPanelRects[5][2])) + 1;
         // This is the number of list rows that fit above y = 268. Each row is one pixel taller
         // than its tile, which leaves a 1 px gap.
         int rows = ((268 - (10+GameData.partsSpriteRects[1][3] + padding[1] + GameData.shopPanelRects[5][3])) / (GameData.shopPanelRects[4][3] + 1));

         // page 0 lists the units, page 1 the parts of the selected slot
         if (this.garagePage == 0) {
         
         drawRegion(this.graphics, this.panelImage, GameData.shopPanelRects[6+garagePage][0],GameData.shopPanelRects[6+garagePage][1],GameData.shopPanelRects[6+garagePage][2],GameData.shopPanelRects[6+garagePage][3], 118-GameData.shopPanelRects[6][2], 10+GameData.partsSpriteRects[1][3] + padding[1]);
         
         drawRegion(this.graphics, this.panelImage, GameData.shopPanelRects[8+garagePage][0],GameData.shopPanelRects[8+garagePage][1],GameData.shopPanelRects[8+garagePage][2],GameData.shopPanelRects[8+garagePage][3], 118-GameData.shopPanelRects[6][2] + ((GameData.shopPanelRects[6][2]-GameData.shopPanelRects[8][2])/2),10+GameData.partsSpriteRects[1][3] + padding[1] + ((GameData.shopPanelRects[6][3]-GameData.shopPanelRects[8][3])/2));
         }
         else
         {
            // The indexes 7 - page and 11 - page, like 6 + page above, assume page is only ever 0
            // or 1.
            drawRegion(this.graphics, this.panelImage, GameData.shopPanelRects[7-garagePage][0], GameData.shopPanelRects[7-garagePage][1], GameData.shopPanelRects[7-garagePage][2], GameData.shopPanelRects[7-garagePage][3], 122, 10+GameData.partsSpriteRects[1][3] + padding[1]);
            drawRegion(this.graphics, this.panelImage, GameData.shopPanelRects[11-garagePage][0], GameData.shopPanelRects[11-garagePage][1], GameData.shopPanelRects[11-garagePage][2], GameData.shopPanelRects[11-garagePage][3], 122 + ((GameData.shopPanelRects[6][2]-GameData.shopPanelRects[8][2])/2), 10+GameData.partsSpriteRects[1][3] + padding[1] + ((GameData.shopPanelRects[6][3]-GameData.shopPanelRects[8][3])/2));
         }


         if (this.garagePage == 0) {
            this.graphics.setClip(((240-GameData.shopPanelRects[0][2])>>1) + contentIndent, 10+GameData.partsSpriteRects[1][3] + padding[1] + GameData.shopPanelRects[6][3] -1, (GameData.shopPanelRects[0][2]) - 2 * padding[0], GameData.shopPanelRects[5][3]);
            for (int r = 0; r < cols; r++) {
               drawRegion(this.graphics, this.panelImage, GameData.shopPanelRects[5][0], GameData.shopPanelRects[5][1], GameData.shopPanelRects[5][2],GameData.shopPanelRects[5][3], ((240-GameData.shopPanelRects[0][2])>>1) + contentIndent + r * GameData.shopPanelRects[5][2], 10+GameData.partsSpriteRects[1][3] + padding[1] + GameData.shopPanelRects[6][3] -1);
            }
            this.graphics.setClip(0, 0, 240, 320);
            drawRegion(this.graphics, this.wordImage, GameData.wordRects[0][0], GameData.wordRects[0][1], GameData.wordRects[0][2], GameData.wordRects[0][3], ((240-GameData.shopPanelRects[0][2])>>1) + contentIndent + 15, 10+GameData.partsSpriteRects[1][3] + padding[1] + GameData.shopPanelRects[6][3] -1 + ((GameData.shopPanelRects[5][3]-GameData.wordRects[0][3] ) >> 1)  );
            drawRegion(this.graphics, this.wordImage, GameData.wordRects[1][0], GameData.wordRects[1][1], GameData.wordRects[1][2], GameData.wordRects[1][3], 135, 10+GameData.partsSpriteRects[1][3] + padding[1] + GameData.shopPanelRects[6][3] -1 + ((GameData.shopPanelRects[5][3]-GameData.wordRects[0][3] ) >> 1)  );

            this.graphics.setClip(((240-GameData.shopPanelRects[0][2])>>1) + contentIndent, 10 + 1+GameData.partsSpriteRects[1][3] + padding[1] + GameData.shopPanelRects[6][3] + GameData.shopPanelRects[5][3], (GameData.shopPanelRects[0][2]) - 2 * padding[0], 268 - (10+GameData.partsSpriteRects[1][3] + padding[1]));
            for (int r = 0; r < rows; r++) {
               for (int column = 0; column < cols; column++) {
                  drawRegion(this.graphics, this.panelImage, GameData.shopPanelRects[4][0], GameData.shopPanelRects[4][1], GameData.shopPanelRects[4][2],GameData.shopPanelRects[4][3], ((240-GameData.shopPanelRects[0][2])>>1) + contentIndent + column * GameData.shopPanelRects[5][2], 10 + 1+GameData.partsSpriteRects[1][3] + padding[1] + GameData.shopPanelRects[6][3] + GameData.shopPanelRects[5][3] + r * (GameData.shopPanelRects[4][3] + 1));
               }
               // Row r shows unit r + scrollTop. The highlight is drawn before the labels so the
               // text stays on top.
               if ((r + this.scrollTop) == this.selectedCar) {
                  this.graphics.setColor(9265012);
                  this.graphics.fillRect(((240-GameData.shopPanelRects[0][2])>>1) + 1 +contentIndent, 10 + 1 +GameData.partsSpriteRects[1][3] + padding[1] + GameData.shopPanelRects[6][3]+ GameData.shopPanelRects[5][3] + r * (GameData.shopPanelRects[4][3] + 1)+1,  (GameData.shopPanelRects[0][2]) - 2 * padding[0] -2, GameData.shopPanelRects[4][3] -2);
                  this.graphics.setColor(2503739);
                  this.graphics.drawRect(((240-GameData.shopPanelRects[0][2])>>1) +contentIndent, 10 + 1 +GameData.partsSpriteRects[1][3] + padding[1] + GameData.shopPanelRects[6][3]+ GameData.shopPanelRects[5][3] + r * (GameData.shopPanelRects[4][3] + 1),  (GameData.shopPanelRects[0][2]) - 2 * padding[0] -1, GameData.shopPanelRects[4][3]  );
               }
               // Rows past carCount keep their background but get no labels.
               if (r + this.scrollTop < this.carCount) {
                  drawNameGlyphs(this.graphics, 6 + this.ownedCarIds[r+this.scrollTop], ((240-GameData.shopPanelRects[0][2])>>1) + 3 + contentIndent, 10 + 1+GameData.partsSpriteRects[1][3] + padding[1] + GameData.shopPanelRects[6][3] + GameData.shopPanelRects[5][3] + r * (GameData.shopPanelRects[4][3] + 1), 2);
                  drawNameGlyphs(this.graphics, this.fromCareer ? 0 : findUnitGroup(this.ownedCarIds[r+this.scrollTop]), 130, 10 + 1+GameData.partsSpriteRects[1][3] + padding[1] + GameData.shopPanelRects[6][3] + GameData.shopPanelRects[5][3] + r * (GameData.shopPanelRects[4][3] + 1), 2);
               }
            }

         } 
         
         else 
         {             
            // Seven slots are always drawn, matching the 0..6 wrap of partSlot. toolImage holds
            // 15x15 cells side by side. The cell at x = 105 (7 * 15) is the overlay for the
            // selected slot.
            for (int r=0;r<7;r++){
               drawRegion(this.graphics, this.panelImage, GameData.shopPanelRects[12][0], GameData.shopPanelRects[12][1], GameData.shopPanelRects[12][2],GameData.shopPanelRects[12][3], ((240-GameData.shopPanelRects[17][2]+6) >> 1) +r*(GameData.shopPanelRects[12][2]+8), 10 + GameData.partsSpriteRects[1][3] + padding[1] + GameData.shopPanelRects[6][3]);
               drawRegion(this.graphics, this.toolImage, r*15, 0,15,15,(((240-GameData.shopPanelRects[17][2]+6) >> 1)) +r*(GameData.shopPanelRects[12][2]+8),10 + GameData.partsSpriteRects[1][3] + padding[1] + GameData.shopPanelRects[6][3]);
               if (r == this.partSlot)
                  drawRegion(this.graphics, this.toolImage, 105, 0,15,15, (((240-GameData.shopPanelRects[17][2]+6) >> 1)) +r*(GameData.shopPanelRects[12][2]+8),10 + GameData.partsSpriteRects[1][3] + padding[1] + GameData.shopPanelRects[6][3]);
               }
            
            this.graphics.setClip(((240-GameData.shopPanelRects[0][2])>>1) + contentIndent, 10 + 1+GameData.partsSpriteRects[1][3] + padding[1] + GameData.shopPanelRects[6][3]+ GameData.shopPanelRects[5][3], (GameData.shopPanelRects[0][2]) - 2 * padding[0], GameData.shopPanelRects[5][3]);
            for (int r = 0; r < cols; r++) {
               drawRegion(this.graphics, this.panelImage, GameData.shopPanelRects[5][0], GameData.shopPanelRects[5][1], GameData.shopPanelRects[5][2],GameData.shopPanelRects[5][3], ((240-GameData.shopPanelRects[0][2])>>1) + contentIndent + r * GameData.shopPanelRects[5][2], 10 + 1+GameData.partsSpriteRects[1][3] + padding[1] + GameData.shopPanelRects[6][3] + GameData.shopPanelRects[5][3]);
            }
            this.graphics.setClip(0, 0, 240, 320);
            drawRegion(this.graphics, this.wordImage, GameData.wordRects[3+partSlot][0], GameData.wordRects[3+partSlot][1], GameData.wordRects[3+partSlot][2], GameData.wordRects[3+partSlot][3], ((240 - GameData.wordRects[3+partSlot][2]) >> 1) , 10 + 1+GameData.partsSpriteRects[1][3] + padding[1] + GameData.shopPanelRects[6][3]+ GameData.shopPanelRects[5][3] + ((GameData.shopPanelRects[5][3]-GameData.wordRects[3+partSlot][3] ) >> 1) );

            this.graphics.setClip(((240-GameData.shopPanelRects[0][2])>>1) + contentIndent, 10 + 1+GameData.partsSpriteRects[1][3] + padding[1] + GameData.shopPanelRects[6][3] + GameData.shopPanelRects[5][3], (GameData.shopPanelRects[0][2]) - 2 * padding[0], 268 - (10 + GameData.partsSpriteRects[1][3] + padding[1]));
            // Row 0 of the part list sits under the slot title drawn above, so parts start at row
            // 1 and the highlighted row r belongs to partChoice r - 1.
            for (int r = 1; r < rows; r++) {
               for (int column = 0; column < cols; column++) {
                  drawRegion(this.graphics, this.panelImage, GameData.shopPanelRects[4][0], GameData.shopPanelRects[4][1], GameData.shopPanelRects[4][2],GameData.shopPanelRects[4][3], ((240-GameData.shopPanelRects[0][2])>>1) + contentIndent + column * GameData.shopPanelRects[5][2], 10 + 1 +GameData.partsSpriteRects[1][3] + padding[1] + GameData.shopPanelRects[6][3] + GameData.shopPanelRects[5][3] + r * (GameData.shopPanelRects[4][3] + 1));
               }
               if ((r - 1) != this.partChoice) {
                     continue;
               }
               this.graphics.setColor(9265012);
               this.graphics.fillRect(((240-GameData.shopPanelRects[0][2])>>1) + 1 +contentIndent, 10 + 1 +GameData.partsSpriteRects[1][3] + padding[1] + GameData.shopPanelRects[6][3]+ GameData.shopPanelRects[5][3] + r * (GameData.shopPanelRects[4][3] + 1)+1,  (GameData.shopPanelRects[0][2]) - 2 * padding[0] -2, GameData.shopPanelRects[4][3] -2);
               this.graphics.setColor(2503739);
               this.graphics.drawRect(((240-GameData.shopPanelRects[0][2])>>1) +contentIndent, 10 + 1 +GameData.partsSpriteRects[1][3] + padding[1] + GameData.shopPanelRects[6][3]+ GameData.shopPanelRects[5][3] + r * (GameData.shopPanelRects[4][3] + 1),  (GameData.shopPanelRects[0][2]) - 2 * padding[0] -1, GameData.shopPanelRects[4][3]  );
            }   

            {
               // nextRow is one more than the number of owned parts drawn so far. If it is still 1
               // after the loop, no part in this slot is owned and the "none" text is shown
               // instead.
               int nextRow =1;
                 this.graphics.setClip(((240-GameData.shopPanelRects[0][2])>>1) +contentIndent, 0, (((GameData.shopPanelRects[0][2]) - (1*padding[0]))>>1), 320);
                 for (int r=0;r<ownedParts[this.partSlot].length;++r){
                    if (ownedParts[this.partSlot][r]) {
                       // Each name is drawn twice, the second time one pixel right and down with
                       // the other colour. Only the selected row gets the scroll offset.
                       drawText(GameData.upgradePartNames[this.partSlot][r] ,this.graphics, GameData.brownColor, ((240-GameData.shopPanelRects[0][2])>>1) + contentIndent + 0+(nextRow-1==this.partChoice?this.partNameScroll:0),10 + 1+GameData.partsSpriteRects[1][3] + padding[1] + GameData.shopPanelRects[6][3] + GameData.shopPanelRects[5][3] +  nextRow * (GameData.shopPanelRects[4][3] + 1));
                       drawText(GameData.upgradePartNames[this.partSlot][r] ,this.graphics, GameData.goldColor,1+(((240-GameData.shopPanelRects[0][2])>>1)) + contentIndent + 0+(nextRow-1==this.partChoice?this.partNameScroll:0),10 + 1+GameData.partsSpriteRects[1][3] + padding[1] + GameData.shopPanelRects[6][3] + GameData.shopPanelRects[5][3] +  nextRow * (GameData.shopPanelRects[4][3] + 1) +1);
                       ++nextRow;
                    }
                    // marker beside the part the unit has equipped
                    if (this.assignments[this.selectedCar][this.partSlot]==r){
                       // The marker lies outside the name clip, so the clip is opened for it and
                       // then restored for the remaining names.
                       this.graphics.setClip(0,0,240,320);
                       drawImage(this.graphics, this.otherWordImages[0], (180)-(this.otherWordImages[0].getWidth()>>1),  10 + 1+GameData.partsSpriteRects[1][3] + padding[1] + GameData.shopPanelRects[6][3] + GameData.shopPanelRects[5][3] + (nextRow-1)*(GameData.shopPanelRects[4][3]+1)+ ((GameData.shopPanelRects[4][3]-this.otherWordImages[0].getHeight())>>1));
                       this.graphics.setClip(((240-GameData.shopPanelRects[0][2])>>1) +contentIndent, 0, (((GameData.shopPanelRects[0][2]) - (1*padding[0]))>>1), 320);
                    }
                 }

               this.graphics.setClip(0, 0, 240, 320);
               if (nextRow==1){
                  drawText(GameData.noneText,this.graphics, GameData.brownColor, (240-this.font.stringWidth(GameData.noneText))>>1, 10 + 1+GameData.partsSpriteRects[1][3] + padding[1] + GameData.shopPanelRects[6][3] + GameData.shopPanelRects[5][3] +  nextRow * (GameData.shopPanelRects[4][3] + 1));
                  drawText(GameData.noneText,this.graphics, GameData.goldColor, 1+((240-this.font.stringWidth(GameData.noneText))>>1), 10 + 1+GameData.partsSpriteRects[1][3] + padding[1] + GameData.shopPanelRects[6][3] + GameData.shopPanelRects[5][3] +  nextRow * (GameData.shopPanelRects[4][3] + 1)+1);
               }

               if (nextRow!=1){
                  // The area-name ticker at y = 285 is shown only when at least one part is
                  // listed.
                  this.graphics.setClip(((240-GameData.shopPanelRects[0][2])>>1) +contentIndent, 285, (GameData.shopPanelRects[0][2]) - (2*padding[0]), fontHeight + 2);

                  drawText(this.statChangeText ,this.graphics, GameData.brownColor, ((240-GameData.shopPanelRects[0][2])>>1) + contentIndent + this.statTextScroll,285);
                  drawText(this.statChangeText ,this.graphics, GameData.goldColor, 1+(((240-GameData.shopPanelRects[0][2])>>1)) + contentIndent + this.statTextScroll,286);
               }

            }

         }

         this.graphics.setClip(0, 0, 240, 320);

     }

   }

   /**
    * This handles one frame of input for the unit and part pages, then advances the two text
    * tickers.
    */
   private void updateTuningScreen() {

      int[] padding = new int[]{35,23};


      if (leftSoftKey!= GameData.confirmText){
         leftSoftKey = GameData.confirmText;
      }
      if (rightSoftKey!= GameData.menuText){
         rightSoftKey = GameData.backText;
      }
      checkPointerInput();
      // Either key bit counts as confirm.
      boolean confirm = (this.pendingInput & 256) == 256 || (this.pendingInput & 16) == 16;

      if (confirm) {
         if (this.garagePage != 0){
            int k=-1;
            // k counts owned parts seen so far, so for an owned part k is its position in the
            // visible list. Picking the part already equipped opens the unequip prompt and returns
            // at once, so pendingInput is cleared here because the clear at the end is skipped.
            for (int r=0;r<ownedParts[this.partSlot].length;++r){
               if (ownedParts[this.partSlot][r]) ++k;
               if (this.partChoice==k && this.assignments[this.selectedCar][this.partSlot]==r){
                  openDialog(23, GameData.unequipPrompt);this.pendingInput = 0;return;
               }
            }
             // After the loop k is the owned count minus one. With several units, a further screen
             // handles the choice. With a single unit the part is equipped here, mapping partChoice
             // back to its index in ownedParts by counting owned entries.
             if (carCount > 1 && k>=0) 
               openDialog(18, null);
             else if (k!=-1){
               int selected = -1;
               for (int r=0;r<ownedParts[this.partSlot].length;++r){
                  if (ownedParts[this.partSlot][r]==false) continue;
                  ++selected;
                  if (this.partChoice==selected){
                     this.assignments[this.selectedCar][this.partSlot] = (byte)r;
                     break;
                  }
               }
               // The bars are cleared so nothing stale shows after the change.
               for (int r = 0; r < this.barValues.length; r++) {
                  this.barValues[r] = 0;
               }
               openDialog(15, GameData.replaceSuccessText);
            }

         } else {
            this.garagePage = 1;
            previewPart();
         }
      } else if (((this.pendingInput & 512) == 512)) {
         // Back returns from the part page to the unit page, clearing the bars. On the unit page
         // it leaves this screen.
         if (this.garagePage > 0) {
            this.garagePage--;

            for (int i = 0; i < this.barValues.length; i++) {
               this.barValues[i] = 0;
            }
         } else
            this.loadScreen(this.fromCareer? GameData.careerScreenId : GameData.menuScreenId);
      } else if (((this.pendingInput & 4) == 4) ) {


         if (this.garagePage ==1) {

            this.partSlot-=1;
            // The slot wraps within 0..6. partChoice resets because the part list changes with the
            // slot.
            if (this.partSlot<0){this.partSlot = 6;}
            this.partChoice = 0;
            previewPart();

         }
      } else if (((this.pendingInput & 8) == 8)) {

         if (this.garagePage ==1) {

            this.partSlot+=1;
            if (this.partSlot>6){this.partSlot = 0;}
            this.partChoice = 0;
            previewPart();

         }
      } 
      else if (((this.pendingInput & 1) == 1)) {
         if (this.garagePage==0){
         byte previousIndex = this.selectedCar;
         // When moving below 0 the selection wraps to the last unit. The list is then scrolled so
         // the last listRows units are shown. The unit count used here is the length of
         // carListImages.
         this.selectedCar -= 1;// 左
         if (this.selectedCar < 0) {
            this.selectedCar = (byte) (this.carListImages.length - 1);
            this.scrollTop = (byte) (this.carListImages.length - listRows);
         }
         // This keeps the selected row on screen when moving up.
         if (this.scrollTop > this.selectedCar){this.scrollTop--;}
         if (previousIndex != this.selectedCar){
            // This runs only when the selection actually moved.
            startAnimation((short)16);
         }
         computeStats(this.selectedCar);}
         else
            {
               // Moving up stops at the first part and does not wrap.
               this.partChoice-=1;if (this.partChoice<0){this.partChoice=0;}
               previewPart();
            }

      } else if (((this.pendingInput & 2) == 2)) {
         if (this.garagePage==0){
            byte previousIndex = this.selectedCar;

            this.selectedCar += 1;
            if (this.selectedCar >= this.carListImages.length){

               this.scrollTop = 0;
               this.selectedCar = 0;
            }
            // The list scrolls once the selection reaches scrollTop + listRows. For example,
            // with 5 visible rows, scrollTop 0 and selectedCar 5, the list scrolls to 1 and shows
            // units 1..5.
            if (this.scrollTop <= (this.selectedCar-this.listRows)){this.scrollTop++;}
            if (previousIndex != this.selectedCar){
               startAnimation((short)16);
            }
            
            computeStats(this.selectedCar);
            }
            else
               {
               int k=0;
               this.partChoice+=1;             
               for (int r=0;r<ownedParts[this.partSlot].length;++r){
                  if (ownedParts[this.partSlot][r]==false) continue;
                  ++k;
               }
               // Moving down stops at the last owned part. If none is owned, it stays 0.
               if (this.partChoice>=k){this.partChoice=(byte)(k-1);}
               if (k==0){this.partChoice=0;}
               previewPart();
            }
      }

      int textWidth;

      // The area name scrolls only when it is wider than the content area (track width minus 2 *
      // 35). It moves left 5 px per call. Once it is fully past the left edge it restarts at the
      // right edge. For example, with a width of 300 and an area of 130, the offset runs 0, -5,
      // ... down past -300, then jumps to 130.
      if ((textWidth = this.font.stringWidth(this.statChangeText)) > (GameData.shopPanelRects[0][2]) - (padding[0] << 1)) {
         this.statTextScroll = (short) (this.statTextScroll - 5);

         if (this.statTextScroll < -textWidth) {
            this.statTextScroll = (short) ((GameData.shopPanelRects[0][2]) - (padding[0] << 1));
         }
      } 
      int k =0;
      String partName = "";
   // This finds the name of the selected part. It stays an empty string when nothing is owned,
   // which resets the name scroll.
   for (int r=0;r<ownedParts[this.partSlot].length;++r){
      if (ownedParts[this.partSlot][r]==false) continue;
      if (this.partChoice==k){
         partName = GameData.upgradePartNames[this.partSlot][r];
         break;
      }
      ++k;
   }
      // Shift binds looser than minus, so this limit is (track width - 35) >> 1, the same width as
      // the part-name clip. With a track width of 200 that is 82 px. The scroll value is a byte,
      // and the cast wraps anything outside -128..127.
      if ((textWidth = this.font.stringWidth(partName)) > (GameData.shopPanelRects[0][2]) - padding[0] >> 1) {
         this.partNameScroll =(byte)(this.partNameScroll - 5);

         if (this.partNameScroll < -textWidth) {
            this.partNameScroll = (byte) ((GameData.shopPanelRects[0][2]) - padding[0] >> 1);
         }
      } else {
         this.partNameScroll = 0;
      }

      // Cleared so each key press is handled only once.
      this.pendingInput = 0;
   }

    // Previews how the highlighted option would change the stats and builds the matching text.
    private void previewPart() {
        int count = 0;
        int foundIndex = 0;
        // Maps partChoice, which counts only the available entries, to a real table index.
        // With availability {false, true, true} and partChoice 1, foundIndex becomes 2.
        for (int index = 0; index < ownedParts[partSlot].length; index++) {
            if (ownedParts[partSlot][index]) {
                if (count == partChoice)
                    foundIndex = index;
                count++;
            }
        }
        // When the group has no available option, the bars are zeroed and the text is cleared
        // instead of previewing anything.
        if (count != 0) {
            byte group = partSlot;
            byte unitType = selectedCar;
            int index = foundIndex;

            // The preview always starts from the current targets, so switching between options
            // never accumulates deltas.
            for (int t = 0; t < barTargets.length; t++)
                barValues[t] = barTargets[t];
            outer:
            for (int t = 0; t < GameData.upgradePartPrices.length; t++) {
                if (group == t) {
                    for (int u = 0; u < GameData.upgradePartPrices[t].length; u++) {
                        if (index == u) {
                            // If the slot already holds an option in this group, its effects are
                            // subtracted first, so a preview replaces the old option instead of
                            // stacking on it.
                            if (assignments[unitType][t] != -1) {
                                // Each effect row holds pairs of a stat index and a delta, so the
                                // step is 2.
                                for (int k = 0; k < GameData.upgradeEffectTable[t][assignments[unitType][t]].length; k += 2) {
                                    int stat = GameData.upgradeEffectTable[t][assignments[unitType][t]][k];
                                    int current = barValues[stat];
                                    int delta = GameData.upgradeEffectTable[t][assignments[unitType][t]][k + 1];
                                    barValues[stat] = current - delta;
                                }
                            }
                            for (int k = 0; k < GameData.upgradeEffectTable[t][index].length; k += 2) {
                                int stat = GameData.upgradeEffectTable[t][index][k];
                                int current = barValues[stat];
                                int delta = GameData.upgradeEffectTable[t][index][k + 1];
                                barValues[stat] = current + delta;
                            }
                            break outer;
                        }
                    }
                }
            }

            statChangeText = "";


            for (int t = 0; t < barValues.length; t++) {
                if (barValues[t] != barTargets[t])
                    statChangeText = statChangeText + GameData.statLabels[t] + barTargets[t] + "-" + barValues[t] + "  ";
            }

            // Restarts the header scroll so the new text is shown from its beginning.
            statTextScroll = 0;


        } else {
            for (int index = 0; index < barValues.length; index++)
                barValues[index] = 0;
            statChangeText = "";
        }
    }


    /**
     * Builds "label delta " for each stat pair of the choice. A choice with no pairs gives an
     * empty string.
     */
    private static String describeEffects(int category, int choice) {

        String label = "";


        for (int v = 0; v < GameData.upgradeEffectTable[category][choice].length; v += 2)
            label = label + GameData.statLabels[GameData.upgradeEffectTable[category][choice][v]] + GameData.upgradeEffectTable[category][choice][v + 1] + " ";

        return label;

    }


    // Draws the road, the cars and the race HUD.
    private void drawRaceScreen() {
        // Nothing is drawn until a track is assigned.
        if (track == null) return;
        track.drawRoad(graphics, 120, 320, (overlayFlags & 2) != 2);
        int resultRow = 0;
        int playerShown = 0;
        // The race scene is drawn only when overlayFlags bit 2 is clear, and either bit 4 is clear or
        // dialogId is 21. Otherwise only the road is painted.
        if ((overlayFlags & 2) != 2 && (((overlayFlags & 4) != 4) || dialogId == 21)) {
            // Rows are painted from 19 down to 0, so lower-numbered rows and their cars cover
            // higher-numbered ones.
            for (int row = 19; row >= 0; row--) {
                int segment = track.distanceAt(row + track.firstRow);
                for (int c = 0; c < cars.length; c++) {
                    if (cars[c].distance == segment) {
                        // Other cars are placed from the row's own width and then shifted by the
                        // player's lateral position, which keeps the player at x 120.
                        int spread = track.rowWidth(row) * cars[c].getOffset() / Config.rowScale;
                        if (c == 0) {
                            cars[c].render(graphics, 120, 320 - track.rowOffsets[row][1] - liftOffset - bobPhase, 0, carImage(cars[c].kind), tyreImage, carRiseImage, carAcceImage, carEdgeImage, carSwerveImage, badImage, carHitImage, aimImage, null);
                        } else {
                            cars[c].render(graphics, 120 + track.rowOffsets[row][0] + spread - cars[0].getOffset(), 320 - track.rowOffsets[row][1], row, carImage(cars[c].kind), tyreImage, null, null, null, null, null, null, null, carFountImage);
                        }
                    }
                    if (c == aimedCar) {
                        // The marker follows the car only after it moves more than 7 pixels on
                        // either axis. Smaller movements leave the marker where it is.
                        if (absValue(aimMarkerPos[0] - cars[c].drawnX) > 7 || absValue(aimMarkerPos[1] - cars[c].drawnY) > 7) {
                            aimMarkerPos[0] = cars[c].drawnX;
                            aimMarkerPos[1] = cars[c].drawnY;
                        }
                        drawRegion(graphics, aimImage, GameData.aimRects[animFrame][0], GameData.aimRects[animFrame][1], GameData.aimRects[animFrame][2], GameData.aimRects[animFrame][3], aimMarkerPos[0] - GameData.aimRects[animFrame][2] / 2, aimMarkerPos[1] - GameData.aimRects[animFrame][3] / 2);
                    }
                }
                track.drawRowScenery(graphics, 120, 320, segment, row, arkImage);
                track.drawRowCoins(graphics, 120, 320, cars[0].getLap(), segment, row, roadMoneyImage);
            }
            track.drawStartBanner(graphics, 120, 320);
            drawRegion(graphics, raceHudImage, GameData.hudSpriteRects[7][0], GameData.hudSpriteRects[7][1], GameData.hudSpriteRects[7][2], GameData.hudSpriteRects[7][3], 10, 5 + (GameData.lapCounterRects[0][3] - GameData.hudSpriteRects[7][3]));
            int lapX = 10 + (GameData.hudSpriteRects[7][2] + 3);
            byte shownLap;
            // Lap 0 is shown as lap 1, and the value is capped at Config.lapCount, so shownLap - 1
            // stays inside lapCounterRects.
            if ((shownLap = cars[0].getLap() == 0 ? (byte) 1 : cars[0].getLap()) > Config.lapCount) shownLap = Config.lapCount;
            drawRegion(graphics, lapImage, GameData.lapCounterRects[shownLap - 1][0], GameData.lapCounterRects[shownLap - 1][1], GameData.lapCounterRects[shownLap - 1][2], GameData.lapCounterRects[shownLap - 1][3], lapX, 5);
            int slashX = lapX + (GameData.lapCounterRects[shownLap - 1][2] + 3);
            drawRegion(graphics, lapImage, GameData.lapCounterRects[3][0], GameData.lapCounterRects[3][1], GameData.lapCounterRects[3][2], GameData.lapCounterRects[3][3], slashX, 5 + (GameData.lapCounterRects[0][3] - GameData.lapCounterRects[3][3]));
            int lapTotalX = slashX + (GameData.lapCounterRects[3][2] + 3);
            // Sprite 3 is the separator and sprite 3 + lapCount is the lap total. Each sprite is
            // bottom-aligned to sprite 0 by offsetting by the difference in height.
            drawRegion(graphics, lapImage, GameData.lapCounterRects[3 + Config.lapCount][0], GameData.lapCounterRects[3 + Config.lapCount][1], GameData.lapCounterRects[3 + Config.lapCount][2], GameData.lapCounterRects[3 + Config.lapCount][3], lapTotalX, 5 + (GameData.lapCounterRects[0][3] - GameData.lapCounterRects[3 + Config.lapCount][3]));
            track.drawMiniMap(graphics, 10, 20);
            for (int other = 1; other < cars.length; other++) {
                track.drawMiniMapCar(graphics, 10, 20, cars[other].distance, false);
            }
            // The player is marked last so the player's dot sits on top of the others on the mini
            // map.
            track.drawMiniMapCar(graphics, 10, 20, cars[0].distance, true);
            int score = cars[0].getRaceTime();
            drawRegion(graphics, raceHudImage, GameData.hudSpriteRects[20][0], GameData.hudSpriteRects[20][1], GameData.hudSpriteRects[20][2], GameData.hudSpriteRects[20][3], 240 - GameData.hudSpriteRects[20][2] - GameData.hudSpriteRects[21][2], 0);
            drawRegion(graphics, raceHudImage, GameData.hudSpriteRects[21][0], GameData.hudSpriteRects[21][1], GameData.hudSpriteRects[21][2], GameData.hudSpriteRects[21][3], 240 - GameData.hudSpriteRects[21][2], 0);
            // The race time is in hundredths of a second and is drawn right to left, 7 pixels per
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
            int headX = 240 - GameData.hudSpriteRects[20][2] - GameData.hudSpriteRects[21][2] + 8;
            drawImage(graphics, currentHeadImages[0], headX, 0);
            headX += 26;
            drawRegion(graphics, rankImage, GameData.rankBadgeRects[cars[0].rank - 1][0], GameData.rankBadgeRects[cars[0].rank - 1][1], GameData.rankBadgeRects[cars[0].rank - 1][2], GameData.rankBadgeRects[cars[0].rank - 1][3], headX, 21 - GameData.rankBadgeRects[cars[0].rank - 1][3]);
            int coinX = 240 - GameData.hudSpriteRects[2][2];
            short panelTop = GameData.hudSpriteRects[20][3];
            drawRegion(graphics, raceHudImage, GameData.hudSpriteRects[2][0], GameData.hudSpriteRects[2][1], GameData.hudSpriteRects[2][2], GameData.hudSpriteRects[2][3], coinX, panelTop);
            coinX += 75;
            int ruleY = panelTop + GameData.hudSpriteRects[2][3];
            drawMoneyDigits(graphics, coinX, ruleY - 5 - moneyDigitsImage.getHeight(), coinCount);
            ruleY += 20;
            if (mode == 2) {
                // Each rule line is drawn twice, offset by one pixel in each direction, with goldColor
                // drawn over brownColor. Lines are right-aligned 3 pixels from the edge.
                if (GameData.taskRules[selectedIndex][7] != 0) {
                    String text;
                    drawText(text = GameData.raceRules[6], graphics, GameData.brownColor, 240 - this.font.stringWidth(text) - 3, ruleY);
                    drawText(text, graphics, GameData.goldColor, 240 - this.font.stringWidth(text) - 2, ruleY + 1);
                    ruleY += fontHeight + 4;
                }
                if (GameData.taskRules[selectedIndex][1] != 0) {
                    String text;
                    drawText(text = GameData.raceRules[0] + GameData.taskRules[selectedIndex][1] + GameData.raceRules[7], graphics, GameData.brownColor, 240 - this.font.stringWidth(text) - 3, ruleY);
                    drawText(text, graphics, GameData.goldColor, 240 - this.font.stringWidth(text) - 2, ruleY + 1);
                    ruleY += fontHeight + 4;
                }
                if (GameData.taskRules[selectedIndex][9] != 0) {
                    String text;
                    drawText(text = GameData.raceRules[1] + counts[0] + GameData.raceRules[5] + GameData.taskRules[selectedIndex][9], graphics, GameData.brownColor, 240 - this.font.stringWidth(text) - 3, ruleY);
                    drawText(text, graphics, GameData.goldColor, 240 - this.font.stringWidth(text) - 2, ruleY + 1);
                    ruleY += fontHeight + 4;
                }
                // For this rule -1 means absent, while the other rules use 0.
                if (GameData.taskRules[selectedIndex][5] != -1) {
                    String text;
                    drawText(text = GameData.raceRules[2] + counts[2] + GameData.raceRules[5] + GameData.taskRules[selectedIndex][5], graphics, GameData.brownColor, 240 - this.font.stringWidth(text) - 3, ruleY);
                    drawText(text, graphics, GameData.goldColor, 240 - this.font.stringWidth(text) - 2, ruleY + 1);
                    ruleY += fontHeight + 4;
                }
                if (GameData.taskRules[selectedIndex][6] != 0) {
                    String text;
                    drawText(text = GameData.raceRules[3] + counts[1] + GameData.raceRules[5] + GameData.taskRules[selectedIndex][6], graphics, GameData.brownColor, 240 - this.font.stringWidth(text) - 3, ruleY);
                    drawText(text, graphics, GameData.goldColor, 240 - this.font.stringWidth(text) - 2, ruleY + 1);
                    ruleY += fontHeight + 4;
                }
                if (GameData.taskRules[selectedIndex][11] != 0) {
                    String text;
                    // This is the last possible line, so ruleY is not advanced after it.
                    drawText(text = GameData.raceRules[4] + counts[3] + GameData.raceRules[5] + GameData.taskRules[selectedIndex][11], graphics, GameData.brownColor, 240 - this.font.stringWidth(text) - 3, ruleY);
                    drawText(text, graphics, GameData.goldColor, 240 - this.font.stringWidth(text) - 2, ruleY + 1);
                }
            }
            int chargeX = 240 - GameData.hudSpriteRects[8][2] - 25 - GameData.hudSpriteRects[0][2] + 4;
            int chargeY = 320 - GameData.hudSpriteRects[0][3];
            drawRegion(graphics, raceHudImage, GameData.hudSpriteRects[0][0], GameData.hudSpriteRects[0][1], GameData.hudSpriteRects[0][2], GameData.hudSpriteRects[0][3], chargeX, chargeY);
            chargeX += 5;
            chargeY += 8;
            int barWidth = GameData.hudSpriteRects[5][2] * this.hud.getCharge() / 100;
            // A full bar shows an animated 6-pixel strip chosen by skillBarFrame. Otherwise the bar
            // sprite is clipped to the progress width.
            if (this.hud.getCharge() == 100) {
                drawRegion(graphics, skillFullImage, 0, skillBarFrame * 6, skillFullImage.getWidth(), 6, chargeX, chargeY);
            } else {
                graphics.setClip(chargeX, chargeY, barWidth, GameData.hudSpriteRects[5][3]);
                drawRegion(graphics, raceHudImage, GameData.hudSpriteRects[5][0], GameData.hudSpriteRects[5][1], GameData.hudSpriteRects[5][2], GameData.hudSpriteRects[5][3], chargeX, chargeY);
                // The clip is restored to the full screen because everything drawn later assumes
                // no clip.
                graphics.setClip(0, 0, 240, 320);
            }
            int slotX = 240 - GameData.hudSpriteRects[1][2];
            int slotY = 320 - GameData.hudSpriteRects[8][3] - 20;
            drawRegion(graphics, raceHudImage, GameData.hudSpriteRects[1][0], GameData.hudSpriteRects[1][1], GameData.hudSpriteRects[1][2], GameData.hudSpriteRects[1][3], slotX, slotY);
            // A first value of -1 marks an empty queue slot. The pressed-button sheet has eight
            // rows; slot 0 uses its right half and slot 1 its left half.
            if (cars[0].queue[0][0] != -1) {
                drawRegion(graphics, smallToolImage, smallToolImage.getWidth() >> 1, cars[0].queue[0][0] * (smallToolImage.getHeight() / 8), smallToolImage.getWidth() >> 1, smallToolImage.getHeight() / 8, slotX + 3, slotY + 3);
                // toolNumberImage holds cells 7 pixels wide, one per queued value.
                drawRegion(graphics, toolNumberImage, cars[0].queue[0][1] * 7, 0, 7, 10, slotX + 15, slotY + 15);
            }
            int slot2X = 240 - GameData.hudSpriteRects[8][2] - 25;
            slotY += 20;
            drawRegion(graphics, raceHudImage, GameData.hudSpriteRects[8][0], GameData.hudSpriteRects[8][1], GameData.hudSpriteRects[8][2], GameData.hudSpriteRects[8][3], slot2X, slotY);
            if (cars[0].queue[1][0] != -1) {
                drawRegion(graphics, smallToolImage, 0, cars[0].queue[1][0] * (smallToolImage.getHeight() / 8), smallToolImage.getWidth() >> 1, smallToolImage.getHeight() / 8, slot2X + 6, slotY + 6);
                drawRegion(graphics, toolNumberImage, cars[0].queue[1][1] * 7, 0, 7, 10, slot2X + 20, slotY + 20);
            }
            int boostY = 320 - GameData.hudSpriteRects[3][3];
            drawRegion(graphics, raceHudImage, GameData.hudSpriteRects[3][0], GameData.hudSpriteRects[3][1], GameData.hudSpriteRects[3][2], GameData.hudSpriteRects[3][3], 0, boostY, 2);
            boostY += 29;
            int gaugeWidth = GameData.hudSpriteRects[4][2] * cars[0].getBoostLevel() / 100;
            graphics.setClip(66, boostY, gaugeWidth, GameData.hudSpriteRects[4][3]);
            drawRegion(graphics, raceHudImage, GameData.hudSpriteRects[4][0], GameData.hudSpriteRects[4][1], GameData.hudSpriteRects[4][2], GameData.hudSpriteRects[4][3], 66, boostY);
            graphics.setClip(0, 0, 240, 320);
            if (cars[0].getBoostLevel() == 100) {
                int flash = 0;
                // The flash frame alternates every two ticks, and the extra transform is applied
                // only when tick / 2 is 2.
                if (tick / 2 == 2) flash = 1;
                drawRegion(graphics, boardImage, 0, tick / 2 % 2 * (boardImage.getHeight() >> 1), boardImage.getWidth(), boardImage.getHeight() >> 1, 66, boostY - 1, flash);
            }
            boostY += 7;
            // Pips scale currentSpeed to tenths of totalSpeed() and are capped at 10, using sprites 10 to
            // 19. totalSpeed() must not return 0.
            int pips = cars[0].currentSpeed * 10 / cars[0].totalSpeed();
            for (int p = 0; p < (pips > 10 ? 10 : pips); p++) {
                drawRegion(graphics, raceHudImage, GameData.hudSpriteRects[p + 10][0], GameData.hudSpriteRects[p + 10][1], GameData.hudSpriteRects[p + 10][2], GameData.hudSpriteRects[p + 10][3], 34 - (GameData.hudSpriteRects[p + 10][2] >> 1), boostY - GameData.hudSpriteRects[p + 10][3]);
            }
            drawSpeedDigits(graphics, 46, 290, cars[0].currentSpeed);
            if (boostHintShown && blinkPhase > 2) {
                // Centres the text. The subtraction binds before the shift, giving (240 - width)
                // >> 1.
                drawOutlinedText(GameData.operationHints[1], 240 - this.font.stringWidth(GameData.operationHints[1]) >> 1, 290);
            }
            // A directionBlink of 2 hides the badge. Style 2 draws the same frame with transform 2.
            if (directionTimer != 0 && directionBlink != 2 && directionSide == 1) {
                drawRegion(graphics, directionImage, 0, directionBlink * (directionImage.getHeight() >> 1), directionImage.getWidth(), directionImage.getHeight() >> 1, 240 - directionImage.getWidth() >> 1, 320 - directionImage.getHeight() >> 1);
            } else if (directionTimer != 0 && directionBlink != 2 && directionSide == 2) {
                drawRegion(graphics, directionImage, 0, directionBlink * (directionImage.getHeight() >> 1), directionImage.getWidth(), directionImage.getHeight() >> 1, 240 - directionImage.getWidth() >> 1, 320 - directionImage.getHeight() >> 1, 2);
            }
            if (gameState == ST_COUNTDOWN && startTime != 0L) {
                int countdown;
                // Counts 2, 1, 0 over the first three seconds and then stays at -1. Elapsed 2.5 s
                // gives sprite 0, and 3 s or more gives sprite 3.
                if ((countdown = 2 - (int) ((System.currentTimeMillis() - startTime) / 1000L)) < -1) countdown = -1;
                if (countdown == -1) {
                    drawRegion(graphics, raceTextImage, GameData.raceMessageRects[3][0], GameData.raceMessageRects[3][1], GameData.raceMessageRects[3][2], GameData.raceMessageRects[3][3], 240 - GameData.raceMessageRects[3][2] >> 1, 320 - GameData.raceMessageRects[3][3] >> 1);
                } else {
                    drawRegion(graphics, raceTextImage, GameData.raceMessageRects[countdown][0], GameData.raceMessageRects[countdown][1], GameData.raceMessageRects[countdown][2], GameData.raceMessageRects[countdown][3], 240 - GameData.raceMessageRects[countdown][2] >> 1, 320 - GameData.raceMessageRects[countdown][3] >> 1);
                }
            } else if (gameState == ST_RESULTS) {
                graphics.setColor(0);
                for (int line = 0; line < fadeHeight; line++) {
                    graphics.fillRect(0, line << 1, 240, 1);
                }
                // The fade blackens every other scanline, so 160 lines cover all 320 pixels. Until
                // then this returns, and every overlay below is skipped.
                if (fadeHeight != 160) return;
                // Centres up to five rows vertically. With rows 40 pixels high plus the 10-pixel
                // gap, five rows give (320 - 250) >> 1 = 35.
                int listTop = 320 - (resultImage.getHeight() + 10) * (cars.length > 5 ? 5 : cars.length) >> 1;
                int place = 0;
                // At most five rows are shown. Rows before resultRowsShown are settled, and the
                // row equal to resultRowsShown is the one still sliding in at resultRowX, so the bound
                // is inclusive.
                for (; place < finishOrder.length && resultRow < 5 && resultRow <= resultRowsShown; resultRow++, place++) {
                    // The fifth row is kept for the player when the player has not been listed yet.
                    if (resultRow == 4 && playerShown == 0) {
                        // The fifth row is reserved for the player, so this skips ahead to the
                        // entry equal to 0; finishOrder must contain 0 at or after this index, or
                        // the loop runs past the end of the array.
                        for (; finishOrder[place] != 0; place++) ;
                    }
                    if (resultRow < resultRowsShown) {
                        int rowX = 240 - resultImage.getWidth() >> 1;
                        int rowY = listTop + resultRow * (resultImage.getHeight() + 10);
                        drawImage(graphics, resultImage, rowX, rowY);
                        drawImage(graphics, currentHeadImages[finishOrder[place]], rowX + 20, rowY + 8);
                        if (finishOrder[place] == 0) {
                            playerShown = 1;
                            drawImage(graphics, winImage, rowX - winImage.getWidth(), rowY + (resultImage.getHeight() - winImage.getHeight() >> 1));
                        }
                        // The place sprite is chosen by place rather than resultRow, so a
                        // player row pulled up into the fifth slot still shows the player's real
                        // place.
                        drawRegion(graphics, rankImage, GameData.rankBadgeRects[place][0], GameData.rankBadgeRects[place][1], GameData.rankBadgeRects[place][2], GameData.rankBadgeRects[place][3], rowX + 48, rowY + 17 - GameData.rankBadgeRects[place][3]);
                        drawCounter(graphics, rowX + 97, rowY + 21, finishScores[place] % 100 % 10);
                        rowX -= 7;
                        drawCounter(graphics, rowX + 97, rowY + 21, finishScores[place] % 100 / 10);
                        rowX -= 7;
                        drawCounter(graphics, rowX + 97, rowY + 21, -1);
                        rowX -= 7;
                        drawCounter(graphics, rowX + 97, rowY + 21, finishScores[place] % 6000 / 100 % 10);
                        rowX -= 7;
                        drawCounter(graphics, rowX + 97, rowY + 21, finishScores[place] % 6000 / 100 / 10);
                        rowX -= 7;
                        drawCounter(graphics, rowX + 97, rowY + 21, -1);
                        rowX -= 7;
                        drawCounter(graphics, rowX + 97, rowY + 21, finishScores[place] / 6000 % 10);
                        rowX -= 7;
                        drawCounter(graphics, rowX + 97, rowY + 21, finishScores[place] / 6000 / 10);
                    } else if (resultRowsShown <= 5) {
                        int rowX = resultRowX;
                        int rowY = listTop + resultRow * (resultImage.getHeight() + 10);
                        drawImage(graphics, resultImage, rowX, rowY);
                        drawImage(graphics, currentHeadImages[finishOrder[place]], rowX + 20, rowY + 8);
                        if (finishOrder[place] == 0) {
                            playerShown = 1;
                        }
                        drawRegion(graphics, rankImage, GameData.rankBadgeRects[place][0], GameData.rankBadgeRects[place][1], GameData.rankBadgeRects[place][2], GameData.rankBadgeRects[place][3], rowX + 48, rowY + 17 - GameData.rankBadgeRects[place][3]);
                        drawCounter(graphics, rowX + 97, rowY + 21, finishScores[place] % 100 % 10);
                        rowX -= 7;
                        drawCounter(graphics, rowX + 97, rowY + 21, finishScores[place] % 100 / 10);
                        rowX -= 7;
                        drawCounter(graphics, rowX + 97, rowY + 21, -1);
                        rowX -= 7;
                        drawCounter(graphics, rowX + 97, rowY + 21, finishScores[place] % 6000 / 100 % 10);
                        rowX -= 7;
                        drawCounter(graphics, rowX + 97, rowY + 21, finishScores[place] % 6000 / 100 / 10);
                        rowX -= 7;
                        drawCounter(graphics, rowX + 97, rowY + 21, -1);
                        rowX -= 7;
                        drawCounter(graphics, rowX + 97, rowY + 21, finishScores[place] / 6000 % 10);
                        rowX -= 7;
                        drawCounter(graphics, rowX + 97, rowY + 21, finishScores[place] / 6000 / 10);
                    }
                }
            }
            if (bannerLap != -1) {
                drawRegion(graphics, raceTextImage, GameData.raceMessageRects[6][0], GameData.raceMessageRects[6][1], GameData.raceMessageRects[6][2], GameData.raceMessageRects[6][3], 120 - GameData.raceMessageRects[6][2] - 25, 320 - GameData.raceMessageRects[6][3] >> 1);
                // bannerLap must be at least 1 here, because sprite bannerLap - 1 sits between
                // sprites 6 and 7.
                drawRegion(graphics, raceTextImage, GameData.raceMessageRects[bannerLap - 1][0], GameData.raceMessageRects[bannerLap - 1][1], GameData.raceMessageRects[bannerLap - 1][2], GameData.raceMessageRects[bannerLap - 1][3], 240 - GameData.raceMessageRects[bannerLap - 1][2] >> 1, 320 - GameData.raceMessageRects[bannerLap - 1][3] >> 1);
                drawRegion(graphics, raceTextImage, GameData.raceMessageRects[7][0], GameData.raceMessageRects[7][1], GameData.raceMessageRects[7][2], GameData.raceMessageRects[7][3], 145, 320 - GameData.raceMessageRects[7][3] >> 1);
            }
            if (cars[0].isSpeeding() && gameState == ST_RACING) {
                // White (0xFFFFFF) lines are drawn 50 pixels above the car, and grey (0xA0A0A0)
                // lines at the wheels.
                graphics.setColor(16777215);
                for (int k = 0; k < shuffleSpeedLines(); k++)
                    graphics.drawLine(cars[0].drawnX + GameData.speedLines[lineIndexA[k]][0], cars[0].drawnY + GameData.speedLines[lineIndexA[k]][1] - 50, cars[0].drawnX + GameData.speedLines[lineIndexA[k]][2], cars[0].drawnY + GameData.speedLines[lineIndexA[k]][3] - 50);
                graphics.setColor(10526880);
                for (int k = 0; k < shuffleWheelLines(); k++)
                    graphics.drawLine(cars[0].drawnX + GameData.wheelOffsets[lineIndexB[k]][0], cars[0].drawnY + GameData.wheelOffsets[lineIndexB[k]][1], cars[0].drawnX + GameData.wheelOffsets[lineIndexB[k]][2], cars[0].drawnY + GameData.wheelOffsets[lineIndexB[k]][3]);
            }
            if (bonusRound) {
                drawOutlinedText(GameData.autoDrivingText, 240 - this.font.stringWidth(GameData.autoDrivingText) >> 1, 160);
            }
            return;
        }
    }

	private static final byte ST_COUNTDOWN = 1;
	private static final byte ST_RESULTS   = 2;
	private static final byte ST_RACING    = 3;

	// ===================================================================
	//  Game logic update
	// ===================================================================

	private void updateRaceScreen() {
		// Both captions are cleared on every tick so that only the state handled below can show
		// one; a stale race caption never carries into the results.
		leftSoftKey = null;
		rightSoftKey = null;
		switch (gameState) {
		case ST_COUNTDOWN: {
			contactCooldown = 0;
			// A startTime of 0 means the countdown has not begun; the first tick only stamps the
			// clock, and the next 4000 ms step the countdown symbol.
			if (startTime == 0) {
				startTime = System.currentTimeMillis();
				cars[0].startDustFrame = 0;
			} else if (System.currentTimeMillis() - startTime < 4000) {
				cars[0].advanceStartDust();
			} else {
				// Once the countdown ends, every car is reset and upgraded before the slots are
				// laid out, and lastFrameTime is zeroed so updateRace treats its first frame as
				// having a zero delta.
				int i = cars.length - 1;
				while (i >= 0) {
					cars[i].resetAll();
					cars[i].recalcStats();
					i--;
				}

				lineUpCars();
				startTime = 0;
				lastFrameTime = 0;
				cars[0].startDustFrame = -1;
				// A challenge whose rule column 4 is set preloads the player's second queue slot.
				// The challenge counters are cleared only when that rule is not set.
				if (mode == 2 && GameData.taskRules[selectedIndex][4] != 0) {
					cars[0].queue[1][0] = 7;
					cars[0].queue[1][1] = 3;
				} else {
					if (mode == 2) {
						int j = 0;
						while (j < counts.length) {
							counts[j] = 0;
							j++;
						}
					}

				}
				gameState = ST_RACING;
				break;
			}
			break;
		}
		case ST_RESULTS: {
			int[] motion = new int[2];
			contactCooldown = 0;
			directionSide = 0;
			directionTimer = 0;

			// Input is dropped until five rows, or every car if there are fewer, have been
			// revealed, so the results cannot be skipped part way through.
			if (resultRowsShown < 5 && resultRowsShown < cars.length) {
				pendingInput = 0;
			} else {
				if (leftSoftKey != GameData.confirmText) {
					leftSoftKey = GameData.confirmText;
				}
			}

			if ((pendingInput & 256) == 256 || (pendingInput & 16) == 16) {
				if (mode == 2 || (mode == 1 && bonusRound)) {
					tryAdvance();
				} else {
					pendingInput = 0;
					boolean newRecord = false;
					for (int i = 0; i < bestTimes[track.trackIndex].length; i++) {
						// A -1 entry is an empty slot, and a lower score beats a stored one. The
						// first such slot found marks a new record.
						if (bestTimes[track.trackIndex][i] == -1 || bestTimes[track.trackIndex][i] > cars[0].getRaceTime()) {
							recordTrack = track.trackIndex;
							newRecord = true;
							break;
						}
					}
					if (newRecord) {
						// Ask for a name to store with the new record time
						int time = cars[0].getRaceTime();
						if (form == null) {
							form = new Form(GameData.nameFormTitle);
							nameField = new TextField("", "", 100, 0);
							form.setCommandListener(this);
							okCommand = new Command(GameData.confirmText, 4, 0);
						} else {
							for (int i = form.size() - 1; i >= 0; i--) {
								form.delete(i);
							}
						}
						nameField.setString("");
						form.append("\u6240\u7528\u65f6\u95f4:");
						// The race time is printed as MM:SS:CC, with 6000 units per minute and 100 per
						// second; 7523 prints as 01:15:23.
						String timeText = "" + time / 6000 / 10 + time / 6000 % 10
								+ ":" + time % 6000 / 100 / 10 + time % 6000 / 100 % 10 + ":"
								+ time % 100 / 10 + time % 10;
						form.append(timeText);
						form.append("\u59d3\u540d:(\u4e0d\u8d85\u8fc76\u4e2a\u5b57\u7b26)");
						form.append(nameField);
						form.addCommand(okCommand);
						display.setCurrent(form);
						repaint();
					} else {
						tryAdvance();
					}
				}

			} else {
				if (liftOffset > 0) {
					liftOffset--;
				}
				for (int i = 0; i < cars.length; i++) {
					computeMotion(motion, i);
					cars[i].move(absValue(motion[1]), track.getLength(), (byte)i);
					cars[i].resetRound();
				}
				hud.reset();
				// The fade grows by 10 per tick up to 160, which takes 16 ticks. No row is
				// revealed until it is complete.
				if (fadeHeight < 160) {
					fadeHeight += 10;
					if (fadeHeight >= 160) {
						fadeHeight = 160;
					}

					break;
				} else if (resultRowsShown < 5 && resultRowsShown < cars.length) {
					resultSlideStep++;
					if (resultSlideStep > 5) {
						resultSlideStep = 0;
						resultRowsShown++;
					}
					// resultSlideStep runs from 0 to 5, so each row spends two ticks at each of three
					// positions: off the left edge, 6 px right of centre, then centred on the 240
					// px width.
					switch (resultSlideStep / 2) {
					case 0:
						resultRowX = (short)(5 - resultImage.getWidth());
						break;
					case 1:
						resultRowX = (short)(((240 - resultImage.getWidth()) >> 1) + 6);
						break;
					case 2:
						resultRowX = (short)((240 - resultImage.getWidth()) >> 1);
						break;
					}

				}

			}

			break;
		}
		case ST_RACING: {
			updateRace();
			break;
		}
		}
		if (track != null) {
			track.update();
		}
	}

	/**
	 * A bonus round goes straight back to a fresh countdown; any other race ends on the results.
	 */
	public final void endRace() {
		if (bonusRound) {
			gameState = ST_COUNTDOWN;
			loadScreen(GameData.afterRoundScreen);
		} else {
			gameState = ST_RESULTS;
		}
	}

	private void tryAdvance() {
		if (resultRowsShown < 5 && resultRowsShown < cars.length) {
			return;
		}
		if (mode == 1) {
			// Stages 3, 5, 7 and 10 are timed and look up timedStageLimits[currentStage - 3]. Stage 10
			// reads index 7, so that table needs at least 8 entries.
			if (currentStage != 3 && currentStage != 5 && currentStage != 7 && currentStage != 10) {
				if (finishOrder[0] != 0 && levelScript.getRoundStatus(roundIndex) != 0) {
					openDialog(25, GameData.taskResultLabels[1] + GameData.retryPrompts[0]);
				} else {
					gameState = ST_COUNTDOWN;
					resultRowsShown = 0;
					fadeHeight = 0;
					resultSlideStep = 0;
					loadScreen(GameData.afterRoundScreen);
					roundIndex++;
				}
			} else if (cars[0].getRaceTime() / 100 >= GameData.timedStageLimits[currentStage - 3]) {
				openDialog(25, GameData.taskResultLabels[1] + GameData.retryPrompts[0]);
			} else {
				gameState = ST_COUNTDOWN;
				resultRowsShown = 0;
				fadeHeight = 0;
				resultSlideStep = 0;
				loadScreen(GameData.afterRoundScreen);
				roundIndex++;
			}
		} else if (mode == 2) {
			// 20 stands for "passed"; any failed challenge rule zeroes it. A rule value of 0, or
			// -1 for column 5, disables that check.
			rewardLeft = 20;
			if (GameData.taskRules[selectedIndex][1] != 0 && cars[0].getRaceTime() / 100 >= GameData.taskRules[selectedIndex][1]) {
				rewardLeft = 0;
			}

			int challenge = selectedIndex;
			if (GameData.taskRules[challenge][5] != -1 && counts[2] > GameData.taskRules[challenge][5]) {
				rewardLeft = 0;
			}

			if (GameData.taskRules[challenge][6] != 0 && counts[1] < GameData.taskRules[challenge][6]) {
				rewardLeft = 0;
			}

			if (GameData.taskRules[challenge][7] != 0 && cars[0].rank > GameData.taskRules[selectedIndex][7]) {
				rewardLeft = 0;
			}

			if (GameData.taskRules[challenge][9] != 0 && counts[0] < GameData.taskRules[challenge][9]) {
				rewardLeft = 0;
			}

			if (GameData.taskRules[challenge][11] != 0 && counts[3] < GameData.taskRules[challenge][11]) {
				rewardLeft = 0;
			}

			if (rewardLeft == 0) {
				rewardLeft = 0;
				openDialog(25, GameData.taskResultLabels[1] + GameData.retryPrompts[0]);
			} else {
				// An already completed challenge pays no second reward.
				if (completed[selectedIndex]) {
					loadScreen(GameData.completedScreen);
					return;
				}
				rewardLeft = GameData.taskRewards[selectedIndex][1];
				// The reward is paid out in five steps; a price of 500 gives steps of 100.
				bonusStep = rewardLeft / 5;
				openDialog(20, GameData.levelRewardLabel + rewardLeft + GameData.goldText);
			}
		} else {
			rewardLeft = 0;
			int i = 0;
			// The first unclaimed prize among the first three picks an odd column, 2i+1, in the
			// price row for this prize count. Index 1 reads column 3, and the row index needs at
			// least two flags.
			while (i < 3 && i < finishOrder.length) {
				if (finishOrder[i] == 0) {
					rewardLeft = GameData.racePrizes[finishOrder.length - 2][(i << 1) + 1];
					break;
				}
				i++;
			}
			if (rewardLeft == 0) {
				openDialog(24, null);
			} else {
				bonusStep = rewardLeft / 5;
				openDialog(20, GameData.levelRewardLabel + rewardLeft + GameData.goldText);
			}
		}
	}

	private void updateRace() {
		if (leftSoftKey != GameData.menuText) {
			leftSoftKey = GameData.menuText;
		}

		if (rightSoftKey != GameData.pauseText) {
			rightSoftKey = GameData.pauseText;
		}

		if (touchEnabled && pointerDown) {
			int x = 240 - GameData.hudSpriteRects[1][2];
			int y = 320 - GameData.hudSpriteRects[8][3] - 20;
			if (isInside(touchPos[0], touchPos[1], x, y, GameData.hudSpriteRects[1][2], GameData.hudSpriteRects[1][3])) {
				pendingInput |= 32;
			}
			x = 240 - GameData.hudSpriteRects[8][2] - 25;
			y += 20;
			if (isInside(touchPos[0], touchPos[1], x, y, GameData.hudSpriteRects[8][2], GameData.hudSpriteRects[8][3])) {
				pendingInput |= 32;
			}
			x = 240 - GameData.hudSpriteRects[8][2] - 25 - GameData.hudSpriteRects[0][2] + 4 + 5;
			y = 320 - GameData.hudSpriteRects[0][3] + 8;
			if (isInside(touchPos[0], touchPos[1], x - 3, y, skillFullImage.getWidth(), 12)) {
				pendingInput |= 128;
			}
		}
		checkPointerInput();
		if (lastFrameTime == 0) {
			lastFrameTime = System.currentTimeMillis();
			elapsed = 0;
		} else {
			// lastFrameTime advances by exactly the measured delta, so frame times add up without
			// drift.
			elapsed = (int)(System.currentTimeMillis() - lastFrameTime);
			lastFrameTime += elapsed;
		}
		if (bannerLap != -1) {
			if (lapShownTime == 0) {
				lapShownTime = System.currentTimeMillis();
			} else if (System.currentTimeMillis() - lapShownTime > 3000L) {
				bannerLap = -1;
				lapShownTime = 0;
			}
		}
		// The bits 256 and 512 take priority over all other input, and the whole mask is cleared
		// when they act.
		if ((pendingInput & 256) == 256) {
			openDialog(21, null);
			pendingInput = 0;
			return;
		}
		if ((pendingInput & 512) == 512) {
			openDialog(15, GameData.pauseText);
			pendingInput = 0;
			return;
		}
		if (!bonusRound) {
			// Holding both 4 and 8 cancels both.
			if ((pendingInput & 4) == 4 && (pendingInput & 8) == 8) {
				pendingInput ^= 4;
				pendingInput ^= 8;
			}

			if ((pendingInput & 32) == 32) {
				pendingInput ^= 32;
				cars[0].swapQueue();
			} else if ((pendingInput & 64) == 64) {
				pendingInput ^= 64;
				cars[0].swapQueue();
			} else if ((pendingInput & 16) == 16) {
				if (cars[0].applyQueued(boostEffect == -1 ? null : cars[boostEffect])) {
					hud.addHalfCharge();
				}
				pendingInput ^= 16;
			}

			if ((pendingInput & 1) == 1) {
				if (cars[0].getBoostLevel() == 100) {
					cars[0].addStatus((byte) 4);
					cars[0].resetBoost();
				}
				pendingInput ^= 1;
			}
			if ((pendingInput & 2) == 2) {
				cars[0].setFlag((byte) 8);
				flashCounter++;
				if (flashCounter > 5) {
					flashCounter = 0;
				}

			} else {
				cars[0].clearBrake((byte) 8);
			}

			// While cooldowns[3] is non-zero, the 4 and 8 inputs set the opposite flags from the
			// normal mapping.
			if (cars[0].cooldowns[3] != 0) {
				if ((pendingInput & 4) == 4) {
					cars[0].setFlag((byte) 4);
				} else if ((pendingInput & 8) == 8) {
					cars[0].setFlag((byte) 2);
				} else {
					cars[0].setFlag((byte) 1);
				}
			} else if ((pendingInput & 4) == 4) {
				cars[0].setFlag((byte) 2);
			} else if ((pendingInput & 8) == 8) {
				cars[0].setFlag((byte) 4);
			} else {
				cars[0].setFlag((byte) 1);
			}

			// The 128 input acts only at full charge. Using it ends the frame early, so the
			// remaining updates wait until the next tick.
			if ((pendingInput & 128) == 128) {
				if (hud.getCharge() == 100) {
					hud.consumeCharge();
					counts[0]++;
					startAnimation((short) 2048);
					pendingInput ^= 128;
					return;
				}
				pendingInput ^= 128;
			}
		} else {
			pendingInput = 0;
			autoSteer(0);
		}
		int zone = track.checkTurn(cars[0].distance + 10, 15);
		if (zone != 0) {
			// directionTimer is a 2000 ms display timer, counted down by the frame delta.
			directionTimer = 2000;
			directionSide = 1;
			if (zone == 2) {
				directionSide = 2;
			}
		}
		if (directionTimer > 0) {
			directionTimer -= elapsed;
			if (directionTimer <= 0) {
				directionTimer = 0;
			}
		}
		directionBlink++;
		if (directionBlink > 2) {
			directionBlink = 0;
		}
		skillBarFrame++;
		if (skillBarFrame > 8) {
			skillBarFrame = 0;
		}
		tick++;
		if (tick > 5) {
			tick = 0;
		}
		animFrame++;
		animFrame = (byte)(animFrame % 4);

		if (cars[0].pending[0] != -1 && !itemTipShown[cars[0].pending[0]]) {
			itemTipShown[cars[0].pending[0]] = true;
			saveProgress();
			int descShift = 0;
			// itemDescriptions has fewer entries than pending indices: pending values 4 and 5 step back
			// one, and 6 and above step back two, so 6 reads itemDescriptions[4].
			if (cars[0].pending[0] > 5) {
				descShift--;
			}
			if (cars[0].pending[0] > 3) {
				descShift--;
			}
			openDialog(26, GameData.itemDescriptions[cars[0].pending[0] + descShift] + GameData.operationHints[0]);
		} else if (cars[0].pending[0] != -1) {
			cars[0].commitQueue();
		} else if (cars[0].queue[0][0] != -1) {
			showTip((byte) 3);
		}

		int[] motion = new int[2];
		if (mode != 2 || GameData.taskRules[selectedIndex][8] != 0) {
			hud.charge(elapsed);
			if (hud.getCharge() == 100) {
				showTip((byte) 2);
			}
		}
		if (cars[0].isBoosting()) {
			liftOffset++;
			if (liftOffset >= 5) {
				liftOffset = 5;
			}
		} else if (cars[0].isBraking()) {
			liftOffset--;
			if (liftOffset <= -5) {
				liftOffset = -5;
			}
		} else {
			if (liftOffset > 0) {
				liftOffset--;
			} else {
				if (liftOffset < 0) {
					liftOffset++;
				}
			}
		}
		boostHintShown = false;
		int j = 0;
		while (j < cars.length) {
			cars[j].addBoost(elapsed);
			if (j == 0 && cars[j].getBoostLevel() == 100) {
				showTip((byte) 1);
			}

			cars[j].updateHeading(track.angleAt(cars[j].distance));
			boolean ahead = computeMotion(motion, j);
			cars[j].move(absValue(motion[1]), track.getLength(), (byte) j);
			// advance can end the race. The loop stops at once, so the cars after this one are not
			// moved in that frame.
			if (gameState != ST_RACING) {
				return;
			}
			if (!ahead) {
				motion[0] = -motion[0];
			}
			// The player's sideways push is divided by 7 and the other cars' by 10. Its sign flips
			// when the track angle does not exceed the heading.
			cars[j].applyDrift(j == 0 ? motion[0] / 7 : motion[0] / 10, Config.edgeOffset());
			cars[j].tick(elapsed);
			cars[j].accelerate(elapsed);
			if (j == 0) {
				if (contactCooldown > 0) {
					contactCooldown -= elapsed;
				}
				if (contactCooldown < 0) {
					contactCooldown = 0;
				}
			} else {
				// The player's turn, at index 0, has already counted the timer down this frame. A
				// new 1000 ms timer starts only when it has reached zero, so contact registers at
				// most once per second.
				if (contactCooldown == 0 && cars[0].collidesWith(cars[j])) {
					contactCooldown = 1000;
				}
				autoSteer(j);
				autoUseItem(j);
			}

			j++;
		}

		updatePlaces();
		track.updateBoxTimers(elapsed);
		track.refresh();
		cars[0].updateAnimation();
		if (hud.updateEffect(elapsed)) {
			cars[0].activeSkill = 0;
			if (hud.skillIndex == 4) {
				cars[0].clearBonus();
			}
		}
		// Look ahead of the player for a car to target while a queued item in range 3-6 is held
		for (int i = 19; i > 0 && cars[0].queue[1][0] > 2 && cars[0].queue[1][0] < 7; i--) {
			if (cars[0].distance == track.distanceAt(track.firstRow + i)) {
				break;
			}
			if (i >= 3) {
				for (j = 1; j < cars.length; j++) {
					if (cars[j].distance == track.distanceAt(track.firstRow + i)) {
						boostEffect = (byte) j;
						return;
					}
				}
			}
		}
		boostEffect = -1;
		if (cars[0].currentSpeed > 0) {
			bobPhase = (byte)((bobPhase + 1) % 2);
		} else {
			bobPhase = 0;
		}
		if (boostHintShown) {
			blinkPhase++;
			blinkPhase %= 6;
		}
	}

	// Rotates the car's speed by its heading error into output; returns whether the track angle exceeds the heading
	private  boolean  computeMotion(int[] output, int carIdx) {
		int headingError = absValue(track.angleAt(cars[carIdx].distance) - cars[carIdx].getHeading());
		output[0] = 0;
		output[1] = 0;

		// A heading error of up to 5 buckets passes currentSpeed straight through as forward speed, with
		// no sideways part.
		if (headingError > 5) {
			int sin = Config.sin(headingError);
			int cos = Config.cos(headingError);
			output[0] = ((output[0] * cos) - (cars[carIdx].currentSpeed * sin)) >> 16;
			output[1] = ((output[0] * sin) + (cars[carIdx].currentSpeed * cos)) >> 16;
		} else {
			output[0] = 0;
			output[1] = cars[carIdx].currentSpeed;
		}
		// The player snaps to the track heading when the last curve entry is below 15 buckets and
		// neither flag 2 nor flag 4 is set.
		if (carIdx == 0 && absValue(track.curves[track.curves.length-1][0]) < 15
			&& (cars[0].flags & 2) != 2 && (cars[0].flags & 4) != 4) {
			// Snap the player's heading to the track
			output[0] = 0;
			output[1] = cars[carIdx].currentSpeed;
			cars[carIdx].heading = (short)track.angleAt(cars[carIdx].distance);
		}
		return (track.angleAt(cars[carIdx].distance) - cars[carIdx].getHeading()) > 0;
	}

	// ===================================================================
	//  Rendering
	// ===================================================================

	private void drawCareerMap() {
		drawImage(graphics, mapHalfImages[0], offsetX, 0);
		drawImage(graphics, mapHalfImages[1], offsetX + mapHalfImages[0].getWidth(), 0);
		// The previous stage index is clamped at 0, so with stageReached 0 the marker sits on the
		// first stage.
		drawRegion( graphics, bigMapSelectImage, GameData.mapMarkerRects[1][0], GameData.mapMarkerRects[1][1], GameData.mapMarkerRects[1][2], GameData.mapMarkerRects[1][3],offsetX + GameData.levelMapPositions[stageReached-1 < 0 ? 0 : stageReached-1][0] - (GameData.mapMarkerRects[1][2] >> 1) ,GameData.levelMapPositions[stageReached-1 < 0 ? 0 : stageReached-1][1] - (GameData.mapMarkerRects[1][3] >> 1));
		if (blinkOn) {
			drawRegion(graphics, bigMapSelectImage,GameData.mapMarkerRects[3][0], GameData.mapMarkerRects[3][1], GameData.mapMarkerRects[3][2] , GameData.mapMarkerRects[3][3],offsetX + 9 + GameData.levelMapPositions[stageReached-1 < 0 ? 0 : stageReached-1][0] - (GameData.mapMarkerRects[1][2] >> 1), GameData.levelMapPositions[stageReached-1 < 0 ? 0 : stageReached-1][1] + 4 - ( GameData.mapMarkerRects[1][3] >> 1));
		}

		if (stageReached < GameData.levelMapPositions.length && stageReached != 0) {
			int gapX = GameData.levelMapPositions[stageReached-1][0] - GameData.levelMapPositions[stageReached][0];
			int gapY = GameData.levelMapPositions[stageReached-1][1] - GameData.levelMapPositions[stageReached][1];
			// Dot j is drawn (j+1)/pathDotCount of the way from the previous stage to the next;
			// with pathDotCount 5 and pathDotsShown 5, the last dot lands on the next stage.
			for (int j = 0; j < pathDotsShown; j++) {
				int dotX = GameData.levelMapPositions[stageReached-1][0] + (-gapX * (j + 1)/pathDotCount);
				int dotY = GameData.levelMapPositions[stageReached-1][1] + (-gapY * (j + 1)/pathDotCount);
				drawRegion( graphics,  bigMapSelectImage,GameData.mapMarkerRects[2][0], GameData.mapMarkerRects[2][1], GameData.mapMarkerRects[2][2], GameData.mapMarkerRects[2][3], offsetX + dotX-(GameData.mapMarkerRects[2][2] >> 1), dotY - (GameData.mapMarkerRects[2][3] >> 1));
			}

		}
		// Stages not yet reached are each raised by their own nodePulse entry. nodePulse needs
		// one entry per remaining stage.
		for (int i = stageReached; i < GameData.levelMapPositions.length; i++) {
			drawRegion(graphics, mapOtherImage,GameData.labelSpriteRects[1][0], GameData.labelSpriteRects[1][1], GameData.labelSpriteRects[1][2], GameData.labelSpriteRects[1][3], offsetX + GameData.levelMapPositions[i][0] - GameData.labelSpriteRects[1][2] / 2,
							GameData.levelMapPositions[i][1] - 30 - nodePulse[i - stageReached]);
		}
		drawRegion(graphics, bigMapSelectImage, GameData.mapMarkerRects[0][0], GameData.mapMarkerRects[0][1], GameData.mapMarkerRects[0][2], GameData.mapMarkerRects[0][3], offsetX + GameData.levelMapPositions[currentStage][0] - (GameData.mapMarkerRects[0][2] >> 1) - cursorSlideX,  GameData.levelMapPositions[currentStage][1] - 10 - pulseValue - GameData.mapMarkerRects[0][3] - cursorSlideY);
		drawRegion(graphics, mapOtherImage, GameData.labelSpriteRects[0][0], GameData.labelSpriteRects[0][1], GameData.labelSpriteRects[0][2], GameData.labelSpriteRects[0][3], 0, 0);
		// The stage number is currentStage + 1, drawn as digit frames: the units digit at x 58,
		// and the tens digit at x 49 only from 10 up. Stage index 11 shows as "12".
		drawRegion(graphics, mapOtherImage, GameData.labelSpriteRects[2+(currentStage+1)%10][0],GameData.labelSpriteRects[2+(currentStage+1)%10][1], GameData.labelSpriteRects[2+(currentStage+1)%10][2], GameData.labelSpriteRects[2+(currentStage+1)%10][3], 58, 6);
		if ((currentStage + 1) / 10 > 0) {
			drawRegion(graphics, mapOtherImage, GameData.labelSpriteRects[2+(currentStage+1)/10][0], GameData.labelSpriteRects[2+(currentStage+1)/10][1], GameData.labelSpriteRects[2+(currentStage+1)/10][2], GameData.labelSpriteRects[2+(currentStage+1)/10][3], 49, 6);
		}

	}

    private void updateCareerMap() {
        if (leftSoftKey != GameData.confirmText) {
            leftSoftKey = GameData.confirmText;
        }
        if (rightSoftKey != GameData.backText) {
            rightSoftKey = GameData.exitConfirm;
        }
        // Keys pressed while the cursor is still sliding are dropped, so a new move can only start
        // once currentStage has caught up with arrowPhase.
        if (currentStage != arrowPhase) {
            pendingInput = 0;
        }
        // Either confirm bit (0x100 or 0x10) takes priority over every other key and leaves
        // through openDialog(11). Otherwise back (0x200) goes to openDialog(27), and only one
        // direction is handled per update, tested in the order 4, 1, 8, 2.
        if ((pendingInput & 0x100) != 256 && (pendingInput & 0x10) != 16) {
            if ((pendingInput & 0x200) == 512) {
                openDialog(27, null);
            } else if ((pendingInput & 4) == 4) {
                // move to a neighbouring node that lies in the pressed direction
                if (arrowPhase == currentStage) {
                    if (arrowPhase != 0 && arrowPhase != 13) {
                        // A middle node moves left only when at most one neighbour lies further
                        // left. If both do, nothing happens; if one does, the target steps one
                        // index toward it. Nodes 0 and 13 are handled apart so that index -1 and
                        // 14 are never read.
                        if (GameData.levelMapPositions[currentStage - 1][0] >= GameData.levelMapPositions[currentStage][0]
                                || GameData.levelMapPositions[currentStage + 1][0] >= GameData.levelMapPositions[currentStage][0]) {
                            if (GameData.levelMapPositions[currentStage - 1][0] < GameData.levelMapPositions[currentStage][0]) {
                                arrowPhase--;
                                if (arrowPhase < 0) {
                                    arrowPhase = 0;
                                }
                            } else if (GameData.levelMapPositions[currentStage + 1][0] < GameData.levelMapPositions[currentStage][0]) {
                                arrowPhase++;
                                // Forward steps are capped by stageReached first and then by the
                                // last node, 13.
                                if (arrowPhase > stageReached) {
                                    arrowPhase = (byte) stageReached;
                                }
                                if (arrowPhase > 13) {
                                    arrowPhase = 13;
                                }
                            }
                        }
                    } else if (arrowPhase == 0) {
                        if (GameData.levelMapPositions[currentStage + 1][0] < GameData.levelMapPositions[currentStage][0]) {
                            arrowPhase++;
                            if (arrowPhase > stageReached) {
                                arrowPhase = (byte) stageReached;
                            }
                            if (arrowPhase > 13) {
                                arrowPhase = 13;
                            }
                        }
                    } else if (arrowPhase == 13) {
                        if (GameData.levelMapPositions[currentStage - 1][0] < GameData.levelMapPositions[currentStage][0]) {
                            arrowPhase--;
                            if (arrowPhase < 0) {
                                arrowPhase = 0;
                            }
                        }
                    }
                }
            } else if ((pendingInput & 1) == 1) {
                if (arrowPhase == currentStage) {
                    if (arrowPhase != 0 && arrowPhase != 13) {
                        if (GameData.levelMapPositions[currentStage - 1][1] >= GameData.levelMapPositions[currentStage][1]
                                || GameData.levelMapPositions[currentStage + 1][1] >= GameData.levelMapPositions[currentStage][1]) {
                            if (GameData.levelMapPositions[currentStage - 1][1] < GameData.levelMapPositions[currentStage][1]) {
                                arrowPhase--;
                                if (arrowPhase < 0) {
                                    arrowPhase = 0;
                                }
                            } else if (GameData.levelMapPositions[currentStage + 1][1] < GameData.levelMapPositions[currentStage][1]) {
                                arrowPhase++;
                                if (arrowPhase > stageReached) {
                                    arrowPhase = (byte) stageReached;
                                }
                                if (arrowPhase > 13) {
                                    arrowPhase = 13;
                                }
                            }
                        }
                    } else if (arrowPhase == 0) {
                        if (GameData.levelMapPositions[currentStage + 1][1] < GameData.levelMapPositions[currentStage][1]) {
                            arrowPhase++;
                            if (arrowPhase > stageReached) {
                                arrowPhase = (byte) stageReached;
                            }
                            if (arrowPhase > 13) {
                                arrowPhase = 13;
                            }
                        }
                    } else if (arrowPhase == 13) {
                        if (GameData.levelMapPositions[currentStage - 1][1] < GameData.levelMapPositions[currentStage][1]) {
                            arrowPhase--;
                            if (arrowPhase < 0) {
                                arrowPhase = 0;
                            }
                        }
                    }
                }
            } else if ((pendingInput & 8) == 8) {
                if (arrowPhase == currentStage) {
                    // At node 9 the target is preset to 10 before the neighbour test. The test
                    // still compares around node 9 but steps from 10, so the result can be 9, 10,
                    // or 11 capped by stageReached.
                    if (currentStage == 9) {
                        arrowPhase = 10;
                    }
                    if (arrowPhase != 0 && arrowPhase != 13) {
                        if (GameData.levelMapPositions[currentStage - 1][0] <= GameData.levelMapPositions[currentStage][0]
                                || GameData.levelMapPositions[currentStage + 1][0] <= GameData.levelMapPositions[currentStage][0]) {
                            if (GameData.levelMapPositions[currentStage - 1][0] > GameData.levelMapPositions[currentStage][0]) {
                                arrowPhase--;
                                if (arrowPhase < 0) {
                                    arrowPhase = 0;
                                }
                            } else if (GameData.levelMapPositions[currentStage + 1][0] > GameData.levelMapPositions[currentStage][0]) {
                                arrowPhase++;
                                if (arrowPhase > stageReached) {
                                    arrowPhase = (byte) stageReached;
                                }
                                if (arrowPhase > 13) {
                                    arrowPhase = 13;
                                }
                            }
                        }
                    } else if (arrowPhase == 0) {
                        if (GameData.levelMapPositions[currentStage + 1][0] > GameData.levelMapPositions[currentStage][0]) {
                            arrowPhase++;
                            if (arrowPhase > stageReached) {
                                arrowPhase = (byte) stageReached;
                            }
                            if (arrowPhase > 13) {
                                arrowPhase = 13;
                            }
                        }
                    } else if (arrowPhase == 13) {
                        if (GameData.levelMapPositions[currentStage - 1][0] > GameData.levelMapPositions[currentStage][0]) {
                            arrowPhase--;
                            if (arrowPhase < 0) {
                                arrowPhase = 0;
                            }
                        }
                    }
                }
            } else if ((pendingInput & 2) == 2) {
                if (arrowPhase == currentStage) {
                    if (arrowPhase != 0 && arrowPhase != 13) {
                        if (GameData.levelMapPositions[currentStage - 1][1] <= GameData.levelMapPositions[currentStage][1]
                                || GameData.levelMapPositions[currentStage + 1][1] <= GameData.levelMapPositions[currentStage][1]) {
                            if (GameData.levelMapPositions[currentStage - 1][1] > GameData.levelMapPositions[currentStage][1]) {
                                arrowPhase--;
                                if (arrowPhase < 0) {
                                    arrowPhase = 0;
                                }
                            } else if (GameData.levelMapPositions[currentStage + 1][1] > GameData.levelMapPositions[currentStage][1]) {
                                arrowPhase++;
                                if (arrowPhase > stageReached) {
                                    arrowPhase = (byte) stageReached;
                                }
                                if (arrowPhase > 13) {
                                    arrowPhase = 13;
                                }
                            }
                        }
                    } else if (arrowPhase == 0) {
                        if (GameData.levelMapPositions[currentStage + 1][1] > GameData.levelMapPositions[currentStage][1]) {
                            arrowPhase++;
                            if (arrowPhase > stageReached) {
                                arrowPhase = (byte) stageReached;
                            }
                            if (arrowPhase > 13) {
                                arrowPhase = 13;
                            }
                        }
                    } else if (arrowPhase == 13) {
                        if (GameData.levelMapPositions[currentStage - 1][1] > GameData.levelMapPositions[currentStage][1]) {
                            arrowPhase--;
                            if (arrowPhase < 0) {
                                arrowPhase = 0;
                            }
                        }
                    }
                }
            }
        } else {
            openDialog(11, null);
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
        // Each nodePulse entry pulses the same way as pulseValue, so nodePulseRising must be at least as
        // long as nodePulse.
        if (nodePulse != null) {
            for (int idx = 0; idx < nodePulse.length; idx++) {
                if (nodePulseRising[idx]) {
                    nodePulse[idx]++;
                    if (nodePulse[idx] > 10) {
                        nodePulseRising[idx] = !nodePulseRising[idx];
                    }
                } else {
                    nodePulse[idx]--;
                    if (nodePulse[idx] < 0) {
                        nodePulseRising[idx] = !nodePulseRising[idx];
                    }
                }
            }
        }

        // pathDotsShown cycles through 0..pathDotCount, so 6 values with the default of 5. blinkOn
        // flips on every call regardless of the timer.
        pathDotsShown++;
        if (pathDotsShown > pathDotCount) {
            pathDotsShown = 0;
        }
        blinkOn = !blinkOn;
        int delta = 0;
        // slide the cursor towards the target node over ten steps
        if (currentStage != arrowPhase) {
            // The cursor offset grows by a tenth of the gap per call, rounded toward zero, and
            // snaps after 11 calls. For example, a gap of 45 adds 4 per call; at the snap cursorSlideX
            // and cursorSlideY return to 0. delta stays 0 when no slide is running.
            delta = GameData.levelMapPositions[currentStage][0] - GameData.levelMapPositions[arrowPhase][0];
            int dy = GameData.levelMapPositions[currentStage][1] - GameData.levelMapPositions[arrowPhase][1];
            cursorSlideX += delta / 10;
            cursorSlideY += dy / 10;
            arrowTick++;
            if (arrowTick > 10) {
                currentStage = arrowPhase;
                arrowTick = 0;
                cursorSlideX = 0;
                cursorSlideY = 0;
            }
        }
        // The map scrolls only during a slide, and only once the target is within 20 px of either
        // screen edge. offsetX is kept at or below 0, and this branch also keeps it at or above
        // -240.
        if (GameData.levelMapPositions[arrowPhase][0] + offsetX >= 220) {
            offsetX += delta / 10;
            if (offsetX < -240) {
                offsetX = -240;
            }
        }
        if (GameData.levelMapPositions[arrowPhase][0] + offsetX <= 20) {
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

    private void drawRaceSetup() {
        // The tile count comes from the width of partsSpriteRects[3], while the step is
        // backImage's width, so the two must match to cover the screen. For example, width 50
        // gives 240/50+1 = 5 tiles, or 250 px.
        int count = 240 / GameData.partsSpriteRects[3][2] + 1;
        for (int col = 0; col < count; col++) {
            drawImage(graphics, backImage, col * backImage.getWidth(), 0);
        }
        drawRegion(graphics, spriteSheet, GameData.partsSpriteRects[0][0], GameData.partsSpriteRects[0][1],
                GameData.partsSpriteRects[0][2], GameData.partsSpriteRects[0][3], 0, panelY);

        // The group buttons are drawn only while clipHeight is 0. The selected one gets selectRectImage 3
        // px outside the button; the others get clipImage over the head.
        if (clipHeight == 0) {
            for (int col = 0; col < GameData.headPositions.length; col++) {
                drawImage(graphics, headImages[col], GameData.headPositions[col][0] + 2,
                        panelY + GameData.headPositions[col][1] + 2);
                if (col == heroIndex) {
                    drawImage(graphics, selectRectImage, GameData.headPositions[col][0] - 3,
                            panelY + GameData.headPositions[col][1] - 3);
                } else {
                    drawImage(graphics, clipImage, GameData.headPositions[col][0] + 2,
                            panelY + GameData.headPositions[col][1] + 2);
                }
            }
        }

        // The same part is revealed clipHeight pixels at a time. This copy is mirrored and grows
        // upward from its bottom edge, while the next one grows downward from its top.
        graphics.setClip(GameData.panelPositions[7][0],
                panelY + GameData.panelPositions[7][1] + GameData.partsSpriteRects[5][3] - clipHeight,
                GameData.partsSpriteRects[5][2], clipHeight);
        drawRegion(graphics, spriteSheet, GameData.partsSpriteRects[5][0], GameData.partsSpriteRects[5][1],
                GameData.partsSpriteRects[5][2], GameData.partsSpriteRects[5][3], GameData.panelPositions[7][0],
                panelY + GameData.panelPositions[7][1], 1);
        graphics.setClip(GameData.panelPositions[6][0], panelY + GameData.panelPositions[6][1],
                GameData.partsSpriteRects[5][2], clipHeight);
        drawRegion(graphics, spriteSheet, GameData.partsSpriteRects[5][0], GameData.partsSpriteRects[5][1],
                GameData.partsSpriteRects[5][2], GameData.partsSpriteRects[5][3], GameData.panelPositions[6][0],
                panelY + GameData.panelPositions[6][1]);

        // Each clipped section resets the clip to the full screen so later draws are not cut.
        graphics.setClip(0, 0, 240, 320);

        if (setupStep == 1) {
            drawRegion(graphics, panelImage, GameData.shopPanelRects[18][0], GameData.shopPanelRects[18][1],
                    GameData.shopPanelRects[18][2], GameData.shopPanelRects[18][3], 93, 24);
        } else if (setupStep == 2) {
            drawRegion(graphics, panelImage, GameData.shopPanelRects[19][0], GameData.shopPanelRects[19][1],
                    GameData.shopPanelRects[19][2], GameData.shopPanelRects[19][3], 93, 24);
        }

        drawRegion(graphics, spriteSheet, GameData.partsSpriteRects[1][0], GameData.partsSpriteRects[1][1],
                GameData.partsSpriteRects[1][2], GameData.partsSpriteRects[1][3], leftX,
                GameData.partsSpriteRects[0][3]);
        if (middleBadge != -1) {
            drawRegion(graphics, spriteSheet, GameData.partsSpriteRects[19 + middleBadge][0],
                    GameData.partsSpriteRects[19 + middleBadge][1], GameData.partsSpriteRects[19 + middleBadge][2],
                    GameData.partsSpriteRects[19 + middleBadge][3], leftX + GameData.panelPositions[2 + middleBadge][0],
                    GameData.partsSpriteRects[0][3] + GameData.panelPositions[2 + middleBadge][1]);
        }
        // barWidths[row] clips the bar image so only that many pixels show. statBarOffsets gives
        // each row's y offset and must not have more than 7 entries.
        for (int row = 0; row < GameData.statBarOffsets.length; row++) {
            graphics.setClip(leftX + 27, GameData.partsSpriteRects[0][3] + GameData.statBarOffsets[row],
                    barWidths[row], barImages[0].getHeight());
            drawImage(graphics, barImages[0], leftX + 27, GameData.partsSpriteRects[0][3] + GameData.statBarOffsets[row]);

        }
        graphics.setClip(0, 0, 240, 320);

        drawRegion(graphics, spriteSheet, GameData.partsSpriteRects[14][0], GameData.partsSpriteRects[14][1],
                GameData.partsSpriteRects[14][2], GameData.partsSpriteRects[14][3], rightPieceX + 14,
                carListY + GameData.partsSpriteRects[0][3] + 9);
        drawImage(graphics, selectCarImage, rightPieceX + 27, carListY + GameData.partsSpriteRects[0][3] + 9
                + (selectedCar - carListTop) * selectCarImage.getHeight() + 3);
        if (carListImages != null) {
            // Only carListRows entries starting at carListTop are drawn. The highlight above sits at
            // the same (row - carListTop) slot as the selected car.
            for (int row = carListTop; row < carIds.length && row - carListTop < carListRows; row++) {
                drawNameGlyphs(graphics, 6 + carIds[row], rightPieceX + 25,
                        carListY + GameData.partsSpriteRects[0][3] + 9 + (row - carListTop) * selectCarImage.getHeight() + 3, 0);
            }
        }

        if (setupStep == 0) {
            // Because >> binds looser than + and -, this is (320 - h + 40) / 2: centred
            // vertically, then 20 px lower. For example, h = 100 gives 130.
            drawRegion(graphics, spriteSheet, GameData.partsSpriteRects[2][0], GameData.partsSpriteRects[2][1],
                    GameData.partsSpriteRects[2][2], GameData.partsSpriteRects[2][3], 120 - centerGap
                            - GameData.partsSpriteRects[2][2], 320 - GameData.partsSpriteRects[2][3] + 40 >> 1);
            drawRegion(graphics, spriteSheet, GameData.partsSpriteRects[2][0], GameData.partsSpriteRects[2][1],
                    GameData.partsSpriteRects[2][2], GameData.partsSpriteRects[2][3], 120 + centerGap, 320
                            - GameData.partsSpriteRects[2][3] + 40 >> 1, 2);
            if (overlayFlags == 0) {
                // The clip keeps the scrolling text inside the two panel halves, inset 28 px on
                // each side.
                graphics.setClip(120 - GameData.partsSpriteRects[2][2] + 28, (320 - GameData.partsSpriteRects[2][3] + 40 >> 1) + 21, (GameData.partsSpriteRects[2][2]-28)<<1, GameData.partsSpriteRects[2][3] - 42);
                // The value returned here sets how far the text may scroll before updateRaceSetup
                // restarts it.
                bioHeight = drawWrappedText(GameData.characterBios[heroIndex], graphics, GameData.brownColor, 120
                        - GameData.partsSpriteRects[2][2] + 28, (320 - GameData.partsSpriteRects[2][3] + 40 >> 1) + 21
                        + bioScroll, (GameData.partsSpriteRects[2][2]-28)<<1);
                // The text is drawn a second time one pixel to the right with GameData.goldColor, over
                // the same clip and scroll offset.
                drawWrappedText(GameData.characterBios[heroIndex], graphics, GameData.goldColor, 120
                        - GameData.partsSpriteRects[2][2] + 28 + 1, (320 - GameData.partsSpriteRects[2][3] + 40 >> 1) + 21 + bioScroll, (GameData.partsSpriteRects[2][2]-28)<<1);
                graphics.setClip(0, 0, 240, 320);
            }
        }
        drawRegion(graphics, spriteSheet, GameData.partsSpriteRects[2][0], GameData.partsSpriteRects[2][1],
                GameData.partsSpriteRects[2][2], GameData.partsSpriteRects[2][3], rightPieceX, GameData.partsSpriteRects[0][3] + 9);
        if (bottomBadge != -1) {
            drawRegion(graphics, spriteSheet, GameData.partsSpriteRects[15 + bottomBadge][0],
                    GameData.partsSpriteRects[15 + bottomBadge][1], GameData.partsSpriteRects[15 + bottomBadge][2],
                    GameData.partsSpriteRects[15 + bottomBadge][3], rightPieceX + GameData.panelPositions[5][0],
                    GameData.partsSpriteRects[0][3] + GameData.panelPositions[5][1]
                            - GameData.partsSpriteRects[15 + bottomBadge][3] / 2 + 9);
        }
        if (badgeVisible) {
            drawRegion(graphics, spriteSheet, GameData.partsSpriteRects[4][0], GameData.partsSpriteRects[4][1],
                    GameData.partsSpriteRects[4][2], GameData.partsSpriteRects[4][3], GameData.panelPositions[0][0],
                    panelY + GameData.panelPositions[0][1]);
            drawRegion(graphics, spriteSheet, GameData.partsSpriteRects[4][0], GameData.partsSpriteRects[4][1],
                    GameData.partsSpriteRects[4][2], GameData.partsSpriteRects[4][3], GameData.panelPositions[1][0],
                    panelY + GameData.panelPositions[1][1], 2);
        }

        if (topBadge != -1) {
            drawRegion(graphics, spriteSheet, GameData.partsSpriteRects[6 + topBadge][0],
                    GameData.partsSpriteRects[6 + topBadge][1], GameData.partsSpriteRects[6 + topBadge][2],
                    GameData.partsSpriteRects[6 + topBadge][3], 240 - GameData.partsSpriteRects[6 + topBadge][2] >> 1,
                    GameData.partsSpriteRects[0][3]);
            drawRegion(graphics, spriteSheet, GameData.partsSpriteRects[6 + topBadge][0],
                    GameData.partsSpriteRects[6 + topBadge][1], GameData.partsSpriteRects[6 + topBadge][2],
                    GameData.partsSpriteRects[6 + topBadge][3], 240 - GameData.partsSpriteRects[6 + topBadge][2] >> 1,
                    GameData.partsSpriteRects[0][3] + GameData.partsSpriteRects[2][3]
                            - GameData.partsSpriteRects[6 + topBadge][2] + topBadge * 3);
        }
        drawRegion(graphics, spriteSheet, GameData.partsSpriteRects[12][0], GameData.partsSpriteRects[12][1],
                GameData.partsSpriteRects[12][2], GameData.partsSpriteRects[12][3], previewX
                        + GameData.partsSpriteRects[8 + previewFrame % 4][2], 290
                        - GameData.partsSpriteRects[12][3] + 9);
        int transform = 0;
        // the second half of the animation is drawn mirrored
        if (previewFrame / 4 > 0) {
            transform = 1;
        }
        drawRegion(graphics, spriteSheet, GameData.partsSpriteRects[8 + previewFrame % 4][0],
                GameData.partsSpriteRects[8 + previewFrame % 4][1], GameData.partsSpriteRects[8 + previewFrame % 4][2],
                GameData.partsSpriteRects[8 + previewFrame % 4][3], previewX, 290
                        - GameData.partsSpriteRects[8 + previewFrame % 4][3] / 2, transform);
        // The banner is revealed bannerHeight pixels tall, centred on y 290, so it opens from
        // the middle outward.
        graphics.setClip(previewX + GameData.panelPositions[8][0], 290 - bannerHeight / 2,
                bannerImages[0].getWidth(), bannerHeight);
        // bannerImages has only 6 entries, so group 6 shows banner 0.
        drawImage(graphics, bannerImages[heroIndex == 6 ? (byte) 0 : heroIndex], previewX + GameData.panelPositions[8][0],
                290 - bannerImages[0].getHeight() / 2);

        graphics.setClip(0, 0, 240, 320);
        drawImage(graphics, portraitImages[heroIndex], 5, portraitY);
        drawRegion(graphics, spriteSheet, GameData.partsSpriteRects[13][0], GameData.partsSpriteRects[13][1],
                GameData.partsSpriteRects[13][2], GameData.partsSpriteRects[13][3], 72, portraitY
                        + portraitImages[heroIndex].getHeight() - GameData.partsSpriteRects[13][3]);

        drawNameGlyphs(graphics, heroIndex, 90, portraitY + portraitImages[heroIndex].getHeight()
                - GameData.partsSpriteRects[13][3] + 3, 0);

        if (carListImages != null && carListImages[selectedCar] != null && setupStep != 0) {
            drawImage(graphics, carListImages[selectedCar], iconX, GameData.partsSpriteRects[0][3]);
        }
        if (setupStep == 2) {
            drawRegion(graphics, panelImage, GameData.shopPanelRects[0][0], GameData.shopPanelRects[0][1],
                    GameData.shopPanelRects[0][2], GameData.shopPanelRects[0][3], 240 - GameData.shopPanelRects[0][2] >> 1,
                    (320 - chooseEnemyImage.getHeight() >> 1) - 30);

            // Enough middle rows are stacked for the dialog to reach chooseEnemyImage's height.
            // For example, height 120, top cap 50 and row 10 give (120 - 20) / 10 + 1 = 11 rows.
            int rows = (chooseEnemyImage.getHeight() - (GameData.shopPanelRects[0][3] - 30)) / GameData.shopPanelRects[1][3] + 1;
            for (int row = 0; row < rows; row++) {
                drawRegion(graphics, panelImage, GameData.shopPanelRects[1][0], GameData.shopPanelRects[1][1],
                        GameData.shopPanelRects[1][2], GameData.shopPanelRects[1][3], 240 - GameData.shopPanelRects[1][2] >> 1,
                        (320 - chooseEnemyImage.getHeight() >> 1) - 30 + GameData.shopPanelRects[0][3] + row * GameData.shopPanelRects[1][3]);
            }

            drawRegion(graphics, panelImage, GameData.shopPanelRects[2][0], GameData.shopPanelRects[2][1],
                    GameData.shopPanelRects[2][2], GameData.shopPanelRects[2][3], 240 - GameData.shopPanelRects[2][2] >> 1, 320
                            + chooseEnemyImage.getHeight() >> 1);
            drawImage(graphics, chooseEnemyImage, 240 - chooseEnemyImage.getWidth() >> 1, 320
                    - chooseEnemyImage.getHeight() >> 1);
            drawMoneyDigits(graphics, (240 - chooseEnemyImage.getWidth() >> 1) + 91, (320 - chooseEnemyImage.getHeight() >> 1) + 6, opponentCount);
            drawRegion(graphics, mapNameImage, GameData.trackNameRects[mapChoice][0], GameData.trackNameRects[mapChoice][1],
                    GameData.trackNameRects[mapChoice][2], GameData.trackNameRects[mapChoice][3], (240 - chooseEnemyImage.getWidth() >> 1) + 69, (320
                            - chooseEnemyImage.getHeight() >> 1) + 32);
            drawImage(graphics, smallMapImages[mapChoice], (240 - chooseEnemyImage.getWidth() >> 1) + 12, (320
                    - chooseEnemyImage.getHeight() >> 1) + 65);

            // Each option row is 28 px below the previous one, and optionRow is only 0 or 1.
            drawImage(graphics, selectEnemyImage, (240 - chooseEnemyImage.getWidth() >> 1) + 54, (320
                    - chooseEnemyImage.getHeight() >> 1) + 1 + optionRow * 28);

        }

    }

    /**
     * Drives the selection flow. Confirm moves forward a step, back moves one step back or leaves
     * the screen, and directions change the group, the car or the dialog values depending on
     * setupStep.
     */
    private void updateRaceSetup() {
        if (leftSoftKey != GameData.confirmText) {
            leftSoftKey = GameData.confirmText;
        }
        if (rightSoftKey != GameData.backText) {
            rightSoftKey = GameData.backText;
        }
        if ((pendingInput & 0x100) != 256 && (pendingInput & 0x10) != 16) {
            if ((pendingInput & 0x200) == 512) {
                // Going back into step 0 restarts the description scroll at 30.
                if (setupStep > 0) {
                    setupStep--;
                    if (setupStep == 0) {
                        resetAnimation((short) 4);
                        bioScroll = 30;
                        startAnimation((short) 64);
                    }
                } else {
                    // Back at the first step leaves for GameData.menuScreenId.
                    loadScreen(GameData.menuScreenId);
                }
            } else if ((pendingInput & 4) == 4) {
                if (setupStep == 0) {
                    heroIndex--;
                    if (heroIndex < 0) {
                        // Group selection wraps both ways over 0..heroCount-1.
                        heroIndex = (byte) (heroCount - 1);
                    }
                    bioScroll = 30;
                    startAnimation((short) 8);
                    startAnimation((short) 64);
                } else if (setupStep == 2) {
                    if (optionRow == 0) {
                        opponentCount--;
                        // opponentCount wraps over 1..7 and mapChoice over 0..5. The
                        // second also indexes smallMapImages, which has 6 entries.
                        if (opponentCount < 1) {
                            opponentCount = 7;
                        }
                    } else {
                        mapChoice--;
                        if (mapChoice < 0) {
                            mapChoice = 5;
                        }
                    }
                }
            } else if ((pendingInput & 1) == 1) {
                if (setupStep == 1) {
                    byte prevIndex = selectedCar;
                    // Here the group's list must hold at least one car; otherwise selectedCar
                    // becomes -1 and carIds is read at that index.
                    selectedCar--;
                    if (selectedCar < 0) {
                        selectedCar = (byte) (carListImages.length - 1);
                        // Wrapping from the first car to the last shows the final page. For
                        // example, 5 cars with 3 visible rows give selectedCar 4 and carListTop 2.
                        carListTop = (byte) (carListImages.length - carListRows > 0 ? carListImages.length - carListRows : 0);
                    }
                    // Moving above the window scrolls it up by one row; moving below it scrolls
                    // down by one.
                    if (selectedCar < carListTop) {
                        carListTop--;
                    }
                    // A one-car list wraps onto itself, so no change is signalled.
                    if (prevIndex != selectedCar) {
                        startAnimation((short) 16);
                    }

                    // computeStats runs for every ownedCarIds entry equal to the chosen id, so with
                    // duplicates the last match is applied last.
                    for (int typeIndex = 0; typeIndex < ownedCarIds.length; typeIndex++) {
                        if (carIds[selectedCar] == ownedCarIds[typeIndex]) {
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
                if (setupStep == 0) {
                    heroIndex++;
                    if (heroIndex >= heroCount) {
                        heroIndex = 0;
                    }
                    bioScroll = 30;
                    startAnimation((short) 8);
                    startAnimation((short) 64);

                } else if (setupStep == 2) {
                    if (optionRow == 0) {
                        opponentCount++;
                        if (opponentCount > 7) {
                            opponentCount = 1;
                        }
                    } else {
                        mapChoice++;
                        if (mapChoice > 5) {
                            mapChoice = 0;
                        }
                    }
                }
            } else if ((pendingInput & 2) == 2) {
                if (setupStep == 1) {
                    byte prevIndex = selectedCar;
                    selectedCar++;
                    if (selectedCar == carListImages.length) {
                        selectedCar = 0;
                        carListTop = 0;
                    }
                    if (selectedCar - carListTop >= carListRows) {
                        carListTop++;
                    }
                    if (prevIndex != selectedCar) {
                        startAnimation((short) 16);
                    }
                    for (int typeIndex = 0; typeIndex < ownedCarIds.length; typeIndex++) {
                        if (carIds[selectedCar] == ownedCarIds[typeIndex]) {
                            computeStats(typeIndex);
                        }
                    }
                } else {
                    optionRow++;
                    optionRow %= 2;
                }
            }
        } else if (setupStep == 0) {
            carListImages = null;
            this.selectedCar = 0;
            carListTop = 0;
            // This is always true after carListImages was cleared above, so the list and its images
            // are rebuilt from "/res/car/<id>.png" on every confirm at step 0.
            if (carListImages == null) {
                carIds = null;
                int count = 0;

                // collect the cars that belong to the selected group
                for (int j = 0; j < carCount; j++) {
                    // The counting loop and the filling loop below must use the same test, or the
                    // arrays are sized wrong for what is put in them. With secondGroup at -1, no
                    // group takes every car.
                    if (findUnitGroup(ownedCarIds[j]) == heroIndex || secondGroup == heroIndex) {
                        count++;
                    }
                }
                carListImages = new Image[count];
                carIds = new byte[count];
                int filled = 0;
                for (int k = 0; k < carCount; k++) {
                    if (findUnitGroup(ownedCarIds[k]) == heroIndex) {
                        carListImages[filled] = loadImage("/res/car/" + ownedCarIds[k] + ".png");
                        carIds[filled] = ownedCarIds[k];
                        filled++;
                    } else if (secondGroup == heroIndex) {
                        carListImages[filled] = loadImage("/res/car/" + ownedCarIds[k] + ".png");
                        carIds[filled] = ownedCarIds[k];
                        filled++;
                    }
                }
            }
            // Both dialog values start at 0 here; step 2 then sets opponentCount to 7.
            opponentCount = 0;
            mapChoice = 0;
            // Group 6 has no stats of its own and uses group 0's.
            computeStats(heroIndex == 6 ? 0 : heroIndex);
            setupStep = 1;
            startAnimation((short) 4);
        } else if (setupStep == 1) {
            setupStep = 2;
            opponentCount = 7;
        } else {
            // Confirm in the dialog leaves for GameData.raceScreenId.
            loadScreen(GameData.raceScreenId);
        }
        // scroll the group description text
        if (setupStep == 0 && overlayFlags == 0) {
            bioScroll--;
            if (bioScroll < -bioHeight) {
                bioScroll = 30;
            }
        }
        pendingInput = 0;

    }

   /**
    * Draws the intro onto the back buffer. It has a tiled frame between y 45 and 135, the current
    * picture, and the story text scrolled by introTextY and clipped below the picture.
    */
   private void drawIntroScreen() {
      this.drawImage(this.graphics, this.backdropImage, 0, 0);
      // Enough edge tiles to span 230 px, plus one for the partial last tile. With a 20 px tile
      // this is 230 / 20 + 1 = 12 tiles, covering 240 px.
      byte introColumns = (byte)(230 / GameData.boxFrameRects[1][2] + 1);
      // The same count for the 60 px side edges, from the left-edge tile height.
      byte introRows = (byte)(60 / GameData.boxFrameRects[3][3] + 1);

      int i;
      for(i = 0; i < introColumns; ++i) {
         // The top edge sits at y 45. The bottom edge is placed so its lower side ends at y 135.
         this.drawRegion(this.graphics, this.rectImage, GameData.boxFrameRects[1][0], GameData.boxFrameRects[1][1], GameData.boxFrameRects[1][2], GameData.boxFrameRects[1][3], GameData.boxFrameRects[0][0] + i * GameData.boxFrameRects[1][2], 45);
         this.drawRegion(this.graphics, this.rectImage, GameData.boxFrameRects[5][0], GameData.boxFrameRects[5][1], GameData.boxFrameRects[5][2], GameData.boxFrameRects[5][3], GameData.boxFrameRects[0][0] + i * GameData.boxFrameRects[1][2], 135 - GameData.boxFrameRects[5][3]);
      }

      for(i = 0; i < introRows; ++i) {
         // The side edges start just below the top-left corner, so they do not overlap it
         // vertically.
         this.drawRegion(this.graphics, this.rectImage, GameData.boxFrameRects[3][0], GameData.boxFrameRects[3][1], GameData.boxFrameRects[3][2], GameData.boxFrameRects[3][3], 0, 45 + GameData.boxFrameRects[0][3] + i * GameData.boxFrameRects[3][3]);
         this.drawRegion(this.graphics, this.rectImage, GameData.boxFrameRects[7][0], GameData.boxFrameRects[7][1], GameData.boxFrameRects[7][2], GameData.boxFrameRects[7][3], 240 - GameData.boxFrameRects[7][2], 45 + GameData.boxFrameRects[0][3] + i * GameData.boxFrameRects[3][3]);
      }

      // Corners are drawn after the edges so they cover the edge tiles' ends.
      this.drawRegion(this.graphics, this.rectImage, GameData.boxFrameRects[0][0], GameData.boxFrameRects[0][1], GameData.boxFrameRects[0][2], GameData.boxFrameRects[0][3], 0, 45);
      this.drawRegion(this.graphics, this.rectImage, GameData.boxFrameRects[4][0], GameData.boxFrameRects[4][1], GameData.boxFrameRects[4][2], GameData.boxFrameRects[4][3], 0, 135 - GameData.boxFrameRects[4][3]);
      this.drawRegion(this.graphics, this.rectImage, GameData.boxFrameRects[2][0], GameData.boxFrameRects[2][1], GameData.boxFrameRects[2][2], GameData.boxFrameRects[0][3], 240 - GameData.boxFrameRects[2][2], 45);
      this.drawRegion(this.graphics, this.rectImage, GameData.boxFrameRects[6][0], GameData.boxFrameRects[6][1], GameData.boxFrameRects[6][2], GameData.boxFrameRects[6][3], 240 - GameData.boxFrameRects[6][2], 135 - GameData.boxFrameRects[6][3]);
      // Shift binds looser than minus, so this is (240 - width) / 2, centring the picture
      // horizontally.
      this.drawImage(this.graphics, this.gurImages[this.introPicture], 240 - this.gurImages[this.introPicture].getWidth() >> 1, 60);
      // The clip runs from just below the picture down to y 300. With a 60 px picture, text shows
      // between y 180 and 300.
      this.graphics.setClip(0, 120 + this.gurImages[this.introPicture].getHeight(), 240, 180 - this.gurImages[this.introPicture].getHeight());
      // i is reused here as the text x, starting at 40.
      i = 40;
      // introTextY is the text's current top. It falls by 2 every update, which scrolls the text
      // upward.
      int textY = this.introTextY;

      // Text is laid out one character per fixed fontWidth step. A '\n' is not drawn but still
      // advances x, so it never forces a line break.
      for(int charIndex = 0; charIndex < GameData.introTexts[0].length(); ++charIndex) {
         if(GameData.introTexts[0].charAt(charIndex) != '\n') {
            // Each glyph is drawn twice, the second time 1 px right and down in the other colour,
            // for a shadowed look.
            this.graphics.setColor(GameData.brownColor);
            drawText(GameData.introTexts[0], this.graphics, charIndex, 1, i, textY);
            this.graphics.setColor(GameData.goldColor);
            drawText(GameData.introTexts[0], this.graphics, charIndex, 1, i + 1, textY + 1);
         }

         // Wraps when the next glyph would pass x 200. With fontWidth 8 that is 160 / 8 = 20
         // characters per line.
         if((i += this.fontWidth) + this.fontWidth > 200) {
            i = 40;
            textY += this.fontHeight + 1;
         }
      }

      // Restores the full 240x320 clip so later drawing is not cut off.
      this.graphics.setClip(0, 0, 240, 320);
   }

   /**
    * One intro tick. It handles skip, scrolls the text, switches pictures at one and two thirds of
    * the text height, and leaves for the main menu once the text has scrolled out.
    */
   private void updateIntroScroll() {
      // The intro offers only the right soft key. A null title also keeps checkPointerInput from
      // raising flag 256.
      if(this.leftSoftKey != null) {
         this.leftSoftKey = null;
      }

      if(this.rightSoftKey != GameData.skipText) {
         this.rightSoftKey = GameData.skipText;
      }

      // Flag 512 is the right soft key, which skips the intro.
      if((this.pendingInput & 512) == 512) {
         this.introSeen = true;
         this.loadScreen(GameData.SCREEN_CAREER);
      } else {
         this.introTextY = (short)(this.introTextY - 2);
         // Line count from the character count. With 100 characters and fontWidth 8 it is 100 /
         // (200 / 8) + 1 = 5.
         int lineCount = GameData.introTexts[0].length() / (200 / this.fontWidth) + 1;
         // The text is done once its whole height, (fontHeight + 1) per line, has scrolled above
         // the clip top at 120 + picture height.
         if(this.introTextY < -(this.fontHeight + 1) * lineCount + (120 + this.gurImages[this.introPicture].getHeight())) {
            this.introSeen = true;
            this.loadScreen(GameData.SCREEN_CAREER);
         } else if(this.introPicture == 0 && this.introTextY < -(this.fontHeight + 1) * lineCount / 3 + (120 + this.gurImages[this.introPicture].getHeight())) {
            this.introPicture = 1;
         } else if(this.introPicture == 1 && this.introTextY < (-(this.fontHeight + 1) * lineCount << 1) / 3 + (120 + this.gurImages[this.introPicture].getHeight())) {
            this.introPicture = 2;
         }
      }

      // Flags are cleared every tick, so one press is handled exactly once.
      this.pendingInput = 0;
   }

   /**
    * Mission list tick. There are 30 entries (0 to 29), shown four at a time from taskListTop.
    * The selected mission's description scrolls as a ticker.
    */
   private void updateTaskList() {
      if(this.leftSoftKey != GameData.confirmText) {
         this.leftSoftKey = GameData.confirmText;
      }

      if(this.rightSoftKey != GameData.backText) {
         this.rightSoftKey = GameData.backText;
      }

      // Flags 256 and 16 both confirm. Any other key is looked at only when neither is set.
      if((this.pendingInput & 256) != 256 && (this.pendingInput & 16) != 16) {
         if((this.pendingInput & 512) == 512) {
            this.loadScreen(this.fromCareer ? GameData.SCREEN_CAREER : GameData.SCREEN_MENU);
         } else if((this.pendingInput & 4) == 4) {
            // Flag 4 pages up four rows. The selection and the window each clamp at 0.
            this.selectedIndex -= 4;
            if(this.selectedIndex < 0) {
               this.selectedIndex = 0;
            }

            this.taskListTop -= 4;
            if(this.taskListTop < 0) {
               this.taskListTop = 0;
            }

            // Every move restarts the ticker at -(w - 26) * 2, where w is the frame width. With w
            // 100 that is -148.
            this.taskTextScroll = (short)(-(GameData.partsSpriteRects[2][2] - 26) << 1);
         } else if((this.pendingInput & 1) == 1) {
            --this.selectedIndex;
            if(this.selectedIndex < this.taskListTop) {
               // Moving above the window scrolls it up by four, or back to 0 if fewer than four
               // rows remain above.
               this.taskListTop -= this.taskListTop - 4 < 0?this.taskListTop:4;
            }

            if(this.selectedIndex < 0) {
               this.selectedIndex = 0;
            }

            this.taskTextScroll = (short)(-(GameData.partsSpriteRects[2][2] - 26) << 1);
         } else if((this.pendingInput & 8) == 8) {
            this.selectedIndex += 4;
            // 29 is the last entry, and the window start never passes 26, so the four rows shown
            // end at 29.
            if(this.selectedIndex > 29) {
               this.selectedIndex = 29;
            }

            this.taskListTop = (byte)(this.taskListTop + 4);
            if(this.taskListTop > 26) {
               this.taskListTop = 26;
            }

            this.taskTextScroll = (short)(-(GameData.partsSpriteRects[2][2] - 26) << 1);
         } else if((this.pendingInput & 2) == 2) {
            ++this.selectedIndex;
            if(this.selectedIndex > this.taskListTop + 3) {
               // Moving below the window scrolls it down by four, capped at 26. From 24 it goes to
               // 26, from 20 it goes to 24.
               this.taskListTop = (byte)(this.taskListTop + (this.taskListTop + 4 >= 28?26 - this.taskListTop:4));
            }

            if(this.selectedIndex > 29) {
               this.selectedIndex = 29;
            }

            this.taskTextScroll = (short)(-(GameData.partsSpriteRects[2][2] - 26) << 1);
         }
      } else if(this.selectedIndex != -1) {
         this.loadScreen(GameData.SCREEN_PRE_RACE);
      }

      // The ticker advances 5 px per tick and restarts once the whole description has passed.
      this.taskTextScroll = (short)(this.taskTextScroll + 5);
      if(this.taskTextScroll > this.font.stringWidth(GameData.missionDescriptions[this.selectedIndex])) {
         this.taskTextScroll = (short)(-(GameData.partsSpriteRects[2][2] - 26) << 1);
      }

      this.pendingInput = 0;
   }

   /**
    * Draws the mission list. The panel height follows taskPanelRows, and the two arrows sit
    * centerGap px either side of centre.
    */
   private void drawTaskList() {
      // Enough background tiles to span 240 px, plus one for the partial last tile.
      int tiles = 240 / GameData.partsSpriteRects[3][2] + 1;

      int i;
      for(i = 0; i < tiles; ++i) {
         this.drawImage(this.graphics, this.backImage, i * this.backImage.getWidth(), 0);
      }

      this.drawRegion(this.graphics, this.panelImage, GameData.shopPanelRects[16][0], GameData.shopPanelRects[16][1], GameData.shopPanelRects[16][2], GameData.shopPanelRects[16][3], 240 - GameData.shopPanelRects[16][2] >> 1, this.taskPanelY);
      if(this.taskPanelRows > 0) {
         // The same end piece, region 21, caps both the top (drawn in mode 1) and the bottom of
         // the panel body.
         this.drawRegion(this.graphics, this.panelImage, GameData.shopPanelRects[21][0], GameData.shopPanelRects[21][1], GameData.shopPanelRects[21][2], GameData.shopPanelRects[21][3], 240 - GameData.shopPanelRects[21][2] >> 1, this.taskPanelY + GameData.shopPanelRects[16][3], 1);
      }

      for(i = 0; i < this.taskPanelRows - 1 && this.taskPanelRows < 4; ++i) {
         this.drawRegion(this.graphics, this.panelImage, GameData.shopPanelRects[20][0], GameData.shopPanelRects[20][1], GameData.shopPanelRects[20][2], GameData.shopPanelRects[20][3], 240 - GameData.shopPanelRects[20][2] >> 1, this.taskPanelY + GameData.shopPanelRects[16][3] + GameData.shopPanelRects[21][3] + i * GameData.shopPanelRects[20][3]);
      }

      if(this.taskPanelRows > 0) {
         this.drawRegion(this.graphics, this.panelImage, GameData.shopPanelRects[21][0], GameData.shopPanelRects[21][1], GameData.shopPanelRects[21][2], GameData.shopPanelRects[21][3], 240 - GameData.shopPanelRects[21][2] >> 1, this.taskPanelY + GameData.shopPanelRects[16][3] + GameData.shopPanelRects[21][3] + (this.taskPanelRows - 1) * GameData.shopPanelRects[20][3]);
      }

      // The arrows are drawn at 120 ± centerGap. At the initial 120 the left one ends at x 0 and
      // the right one starts at x 240, both off-screen.
      this.drawRegion(this.graphics, this.spriteSheet, GameData.partsSpriteRects[2][0], GameData.partsSpriteRects[2][1], GameData.partsSpriteRects[2][2], GameData.partsSpriteRects[2][3], 120 - this.centerGap - GameData.partsSpriteRects[2][2], 320 - GameData.partsSpriteRects[2][3] - 20);
      this.drawRegion(this.graphics, this.spriteSheet, GameData.partsSpriteRects[2][0], GameData.partsSpriteRects[2][1], GameData.partsSpriteRects[2][2], GameData.partsSpriteRects[2][3], 120 + this.centerGap, 320 - GameData.partsSpriteRects[2][3] - 20, 2);
      if(this.selectedIndex != -1) {
         int star;
         // Four visible rows. Numbers are shown 1-based, so the row at taskListTop 0 shows 1.
         for(i = 0; i < 4; ++i) {
            LevelData.drawDigit(this.graphics, (240 - GameData.shopPanelRects[20][2] >> 1) + 36, this.taskPanelY + GameData.shopPanelRects[16][3] + i * GameData.shopPanelRects[20][3] + 8, i + this.taskListTop + 1);
            int starX = (240 - GameData.shopPanelRects[20][2] >> 1) + 36;

            // taskStars gives how many star icons the row shows. Each icon is spaced by
            // its width plus 2 px.
            for(star = 0; star < GameData.taskStars[i + this.taskListTop]; ++star) {
               this.drawRegion(this.graphics, this.panelImage, GameData.shopPanelRects[15][0], GameData.shopPanelRects[15][1], GameData.shopPanelRects[15][2], GameData.shopPanelRects[15][3], starX, this.taskPanelY + GameData.shopPanelRects[16][3] + i * GameData.shopPanelRects[20][3] + 6 + this.fontHeight);
               starX += GameData.shopPanelRects[15][2] + 2;
            }

            // The completed and not-completed icons are both right-aligned to x 205.
            if(this.completed[i + this.taskListTop]) {
               this.drawRegion(this.graphics, this.panelImage, GameData.shopPanelRects[14][0], GameData.shopPanelRects[14][1], GameData.shopPanelRects[14][2], GameData.shopPanelRects[14][3], 205 - GameData.shopPanelRects[14][2], this.taskPanelY + GameData.shopPanelRects[16][3] + i * GameData.shopPanelRects[20][3] + GameData.shopPanelRects[20][3] + 5 - GameData.shopPanelRects[14][3] - 3);
            } else {
               this.drawRegion(this.graphics, this.panelImage, GameData.shopPanelRects[13][0], GameData.shopPanelRects[13][1], GameData.shopPanelRects[13][2], GameData.shopPanelRects[13][3], 205 - GameData.shopPanelRects[13][2], this.taskPanelY + GameData.shopPanelRects[16][3] + i * GameData.shopPanelRects[20][3] + GameData.shopPanelRects[20][3] + 5 - GameData.shopPanelRects[13][3] - 3);
            }

            if(this.selectedIndex == i + this.taskListTop) {
               this.drawImage(this.graphics, this.taskSelectImage, (240 - GameData.shopPanelRects[20][2] >> 1) + 33, this.taskPanelY + GameData.shopPanelRects[16][3] + i * GameData.shopPanelRects[20][3] + 6);
            }
         }

         // The ticker clip is 2 * (w - 26) wide, centred on x 120. With w 100 it starts at x 46
         // and is 148 px wide.
         this.graphics.setClip(120 - GameData.partsSpriteRects[2][2] + 26, 300 - (GameData.partsSpriteRects[2][3] >> 1) - (this.fontHeight >> 1) - 1, GameData.partsSpriteRects[2][2] - 26 << 1, this.fontHeight + 2);
         drawText(GameData.missionDescriptions[this.selectedIndex], this.graphics, GameData.brownColor, 120 - GameData.partsSpriteRects[2][2] + 26 - this.taskTextScroll, 300 - (GameData.partsSpriteRects[2][3] >> 1) - (this.fontHeight >> 1) - 1);
         drawText(GameData.missionDescriptions[this.selectedIndex], this.graphics, GameData.goldColor, 120 - GameData.partsSpriteRects[2][2] + 27 - this.taskTextScroll, 300 - (GameData.partsSpriteRects[2][3] >> 1) - (this.fontHeight >> 1));
         this.graphics.setClip(0, 0, 240, 320);
      }

   }

   /**
    * Draws the upgrade shop. The body grows by panelRows strips, and the parts table is drawn only
    * once panelRows equals panelRowsTarget.
    */
   private void drawPartShop() {
      int tiles = 240 / GameData.partsSpriteRects[3][2] + 1;

      int i;
      for(i = 0; i < tiles; ++i) {
         this.drawImage(this.graphics, this.backImage, i * this.backImage.getWidth(), 0);
      }

      this.drawRegion(this.graphics, this.panelImage, GameData.shopPanelRects[0][0], GameData.shopPanelRects[0][1], GameData.shopPanelRects[0][2], GameData.shopPanelRects[0][3], 240 - GameData.shopPanelRects[0][2] >> 1, 10);

      for(i = 0; i < this.panelRows; ++i) {
         this.drawRegion(this.graphics, this.panelImage, GameData.shopPanelRects[1][0], GameData.shopPanelRects[1][1], GameData.shopPanelRects[1][2], GameData.shopPanelRects[1][3], 240 - GameData.shopPanelRects[0][2] >> 1, i * GameData.shopPanelRects[1][3] + 10 + GameData.shopPanelRects[0][3]);
      }

      // When full, the bottom piece is pinned to end at y 310. Until then it follows the last
      // strip.
      if(this.panelRows == this.panelRowsTarget) {
         this.drawRegion(this.graphics, this.panelImage, GameData.shopPanelRects[2][0], GameData.shopPanelRects[2][1], GameData.shopPanelRects[2][2], GameData.shopPanelRects[2][3], 240 - GameData.shopPanelRects[0][2] >> 1, 310 - GameData.shopPanelRects[2][3]);
      } else {
         this.drawRegion(this.graphics, this.panelImage, GameData.shopPanelRects[2][0], GameData.shopPanelRects[2][1], GameData.shopPanelRects[2][2], GameData.shopPanelRects[2][3], 240 - GameData.shopPanelRects[0][2] >> 1, 10 + GameData.shopPanelRects[0][3] + this.panelRows * GameData.shopPanelRects[1][3]);
      }

      this.drawRegion(this.graphics, this.panelImage, GameData.shopPanelRects[17][0], GameData.shopPanelRects[17][1], GameData.shopPanelRects[17][2], GameData.shopPanelRects[17][3], 240 - GameData.shopPanelRects[17][2] >> 1, 32);

      // Seven category tabs. Tab icons are 15x15 frames side by side in toolImage, and frame 7 (x
      // 105 = 7 * 15) is the overlay for the selected tab.
      for(i = 0; i < 7; ++i) {
         this.drawRegion(this.graphics, this.panelImage, GameData.shopPanelRects[12][0], GameData.shopPanelRects[12][1], GameData.shopPanelRects[12][2], GameData.shopPanelRects[12][3], (240 - GameData.shopPanelRects[17][2] + 6 >> 1) + i * (GameData.shopPanelRects[12][2] + 8), 32 + GameData.shopPanelRects[17][3] + 3);
         this.drawRegion(this.graphics, this.toolImage, i * 15, 0, 15, 15, (240 - GameData.shopPanelRects[17][2] + 6 >> 1) + i * (GameData.shopPanelRects[12][2] + 8), 32 + GameData.shopPanelRects[17][3] + 3);
         if(i == this.partGroup) {
            this.drawRegion(this.graphics, this.toolImage, 105, 0, 15, 15, (240 - GameData.shopPanelRects[17][2] + 6 >> 1) + i * (GameData.shopPanelRects[12][2] + 8), 32 + GameData.shopPanelRects[17][3] + 3);
         }
      }

      if(this.panelRows == this.panelRowsTarget) {
         // The inner area is inset 35 px on each side and 53 px below the panel top at y 10.
         int[] margins = new int[]{35, 53};
         // One more column than fits, so the last partial column reaches the inner edge. The clips
         // cut it off.
         int columns = (GameData.shopPanelRects[0][2] - (margins[0] << 1)) / GameData.shopPanelRects[5][2] + 1;
         // Rows of height h plus a 1 px gap between y 63 and 268. With h 20 that gives 205 / 21 =
         // 9 rows.
         int rows = (268 - (10 + margins[1])) / (GameData.shopPanelRects[4][3] + 1);
         this.graphics.setClip((240 - GameData.shopPanelRects[0][2] >> 1) + margins[0], 10 + margins[1], GameData.shopPanelRects[0][2] - (margins[0] << 1), GameData.shopPanelRects[5][3]);

         for(i = 0; i < columns; ++i) {
            this.drawRegion(this.graphics, this.panelImage, GameData.shopPanelRects[5][0], GameData.shopPanelRects[5][1], GameData.shopPanelRects[5][2], GameData.shopPanelRects[5][3], (240 - GameData.shopPanelRects[0][2] >> 1) + margins[0] + i * GameData.shopPanelRects[5][2], 10 + margins[1]);
            this.drawRegion(this.graphics, this.wordImage, GameData.wordRects[this.partGroup + 3][0], GameData.wordRects[this.partGroup + 3][1], GameData.wordRects[this.partGroup + 3][2], GameData.wordRects[this.partGroup + 3][3], 240 - GameData.wordRects[this.partGroup + 3][2] >> 1, 10 + margins[1] + (GameData.shopPanelRects[5][3] - GameData.wordRects[this.partGroup + 3][3] >> 1));
         }

         this.graphics.setClip((240 - GameData.shopPanelRects[0][2] >> 1) + margins[0], 0, GameData.shopPanelRects[0][2] - (margins[0] << 1), 320);

         int tmp;
         for(i = 0; i < rows; ++i) {
            for(tmp = 0; tmp < columns; ++tmp) {
               this.drawRegion(this.graphics, this.panelImage, GameData.shopPanelRects[4][0], GameData.shopPanelRects[4][1], GameData.shopPanelRects[4][2], GameData.shopPanelRects[4][3], (240 - GameData.shopPanelRects[0][2] >> 1) + margins[0] + tmp * GameData.shopPanelRects[5][2], 12 + margins[1] + GameData.shopPanelRects[5][3] + i * (GameData.shopPanelRects[4][3] + 1));
            }

            // Row 0 is the header, so item k sits in row k + 1. The selected row gets a fill of
            // 0x8D5F74 with a 0x26343B border.
            if(i == this.partIndex + 1) {
               this.graphics.setColor(9265012);
               this.graphics.fillRect((240 - GameData.shopPanelRects[0][2] >> 1) + margins[0] + 1, 12 + margins[1] + GameData.shopPanelRects[5][3] + i * (GameData.shopPanelRects[4][3] + 1) + 1, GameData.shopPanelRects[0][2] - (margins[0] << 1) - 2, GameData.shopPanelRects[4][3] - 2);
               this.graphics.setColor(2503739);
               this.graphics.drawRect((240 - GameData.shopPanelRects[0][2] >> 1) + margins[0], 12 + margins[1] + GameData.shopPanelRects[5][3] + i * (GameData.shopPanelRects[4][3] + 1), GameData.shopPanelRects[0][2] - (margins[0] << 1) - 1, GameData.shopPanelRects[4][3]);
            }
         }

         for(i = 0; i < rows; ++i) {
            if(i == 0) {
               // i is 0 here, so the row offset term drops out and the header sits at the table
               // top.
               drawText(GameData.partNameText, this.graphics, GameData.brownColor, (240 - GameData.shopPanelRects[0][2] >> 1) + margins[0] + 15, 12 + margins[1] + GameData.shopPanelRects[5][3] + i * (GameData.shopPanelRects[4][3] + 1 + (this.fontHeight - GameData.shopPanelRects[4][3])) - 1);
               drawText(GameData.partNameText, this.graphics, GameData.goldColor, (240 - GameData.shopPanelRects[0][2] >> 1) + margins[0] + 16, 12 + margins[1] + GameData.shopPanelRects[5][3] + i * (GameData.shopPanelRects[4][3] + 1 + (this.fontHeight - GameData.shopPanelRects[4][3])));
               drawText(GameData.priceText, this.graphics, GameData.brownColor, 150, 12 + margins[1] + GameData.shopPanelRects[5][3] + i * (GameData.shopPanelRects[4][3] + 1 + (this.fontHeight - GameData.shopPanelRects[4][3])) - 1);
               drawText(GameData.priceText, this.graphics, GameData.goldColor, 151, 12 + margins[1] + GameData.shopPanelRects[5][3] + i * (GameData.shopPanelRects[4][3] + 1 + (this.fontHeight - GameData.shopPanelRects[4][3])));
            } else if(i <= GameData.upgradePartNames[this.partGroup].length) {
               // only the selected row scrolls its name
               tmp = 0;
               if(i == this.partIndex + 1) {
                  tmp = this.itemScroll;
               }

               // Names are clipped to the left half so a long name scrolling by itemScroll never
               // runs into the price column.
               this.graphics.setClip((240 - GameData.shopPanelRects[0][2] >> 1) + margins[0], 0, (GameData.shopPanelRects[0][2] >> 1) - margins[0], 320);
               drawText(GameData.upgradePartNames[this.partGroup][i - 1], this.graphics, GameData.brownColor, (240 - GameData.shopPanelRects[0][2] >> 1) + margins[0] + 2 - tmp, 12 + margins[1] + GameData.shopPanelRects[5][3] + i * (GameData.shopPanelRects[4][3] + 1) - 1);
               drawText(GameData.upgradePartNames[this.partGroup][i - 1], this.graphics, GameData.goldColor, (240 - GameData.shopPanelRects[0][2] >> 1) + margins[0] + 3 - tmp, 12 + margins[1] + GameData.shopPanelRects[5][3] + i * (GameData.shopPanelRects[4][3] + 1));
               // The right half holds either the owned mark, centred on x 180, or the price from
               // upgradePartPrices.
               this.graphics.setClip(120, 0, (GameData.shopPanelRects[0][2] >> 1) - margins[0], 320);
               if(this.ownedParts[this.partGroup][i - 1]) {
                  this.drawImage(this.graphics, this.otherWordImages[1], 180 - this.otherWordImages[1].getWidth() / 2, 12 + margins[1] + GameData.shopPanelRects[5][3] + i * (GameData.shopPanelRects[4][3] + 1) + (GameData.shopPanelRects[4][3] - this.otherWordImages[1].getHeight()) - 1);
               } else {
                  this.drawMoneyDigits(this.graphics, 240 - margins[0] - (240 - GameData.shopPanelRects[0][2] >> 1) - 10, 12 + margins[1] + GameData.shopPanelRects[5][3] + i * (GameData.shopPanelRects[4][3] + 1) + (this.fontHeight - GameData.shopPanelRects[4][3]) - 1 + (GameData.shopPanelRects[4][3] - this.moneyDigitsImage.getHeight() >> 1), GameData.upgradePartPrices[this.partGroup][i - 1]);
               }
            }
         }

         // coinCount is drawn in the price column of the last row.
         this.drawMoneyDigits(this.graphics, 240 - margins[0] - (240 - GameData.shopPanelRects[0][2] >> 1) - 10, 12 + margins[1] + GameData.shopPanelRects[5][3] + (rows - 1) * (GameData.shopPanelRects[4][3] + 1) - (this.moneyDigitsImage.getHeight() - GameData.shopPanelRects[4][3]), this.coinCount);
         this.graphics.setClip(0, 0, 240, 320);
         drawText(GameData.partIntroLabel, this.graphics, GameData.brownColor, (240 - GameData.shopPanelRects[0][2] >> 1) + margins[0] + 5, 304 - this.fontHeight - 4);
         drawText(GameData.partIntroLabel, this.graphics, GameData.goldColor, (240 - GameData.shopPanelRects[0][2] >> 1) + margins[0] + 6, 304 - this.fontHeight - 3);
         tmp = this.font.stringWidth(GameData.partIntroLabel);
         // The effects ticker is clipped to the space right of the label, so it scrolls without
         // covering the label.
         this.graphics.setClip((240 - GameData.shopPanelRects[0][2] >> 1) + margins[0] + 6 + tmp, 304 - this.fontHeight - 3, GameData.shopPanelRects[0][2] - (margins[0] << 1) - tmp - 4, this.fontHeight + 1);
         drawText(describeEffects(this.partGroup, this.partIndex), this.graphics, GameData.brownColor, (240 - GameData.shopPanelRects[0][2] >> 1) + margins[0] + 5 + tmp - this.effectScroll, 304 - this.fontHeight - 4);
         drawText(describeEffects(this.partGroup, this.partIndex), this.graphics, GameData.goldColor, (240 - GameData.shopPanelRects[0][2] >> 1) + margins[0] + 6 + tmp - this.effectScroll, 304 - this.fontHeight - 3);
         this.graphics.setClip(0, 0, 240, 320);
      }

   }

   /**
    * Shop tick. Flags 4 and 8 change category, 1 and 2 change the part, and confirm checks
    * ownership and price before opening screen 15 or 22.
    */
   private void updatePartShop() {
      if(this.leftSoftKey != GameData.confirmText) {
         this.leftSoftKey = GameData.confirmText;
      }

      if(this.rightSoftKey != GameData.backText) {
         this.rightSoftKey = GameData.backText;
      }

      int[] margins = new int[]{35, 53};
      // Touches are turned into soft key flags first, so a touch acts in this same tick.
      this.checkPointerInput();
      if((this.pendingInput & 256) != 256 && (this.pendingInput & 16) != 16) {
         if((this.pendingInput & 512) == 512) {
            this.loadScreen(this.fromCareer?GameData.SCREEN_CAREER:GameData.SCREEN_MENU);
         } else if((this.pendingInput & 4) == 4) {
            // Categories wrap around at both ends. Changing category resets the part and both
            // tickers.
            --this.partGroup;
            if(this.partGroup < 0) {
               this.partGroup = (byte)(GameData.upgradePartNames.length - 1);
            }

            this.itemScroll = 0;
            this.partIndex = 0;
            this.effectScroll = 0;
         } else if((this.pendingInput & 8) == 8) {
            ++this.partGroup;
            if(this.partGroup >= GameData.upgradePartNames.length) {
               this.partGroup = 0;
            }

            this.itemScroll = 0;
            this.partIndex = 0;
            this.effectScroll = 0;
         } else if((this.pendingInput & 1) == 1) {
            // Parts wrap around within the current category.
            --this.partIndex;
            if(this.partIndex < 0) {
               this.partIndex = (byte)(GameData.upgradePartNames[this.partGroup].length - 1);
            }

            this.itemScroll = 0;
         } else if((this.pendingInput & 2) == 2) {
            ++this.partIndex;
            if(this.partIndex >= GameData.upgradePartNames[this.partGroup].length) {
               this.partIndex = 0;
            }

            this.itemScroll = 0;
         }
      } else if(this.ownedParts[this.partGroup][this.partIndex]) {
         this.openDialog(15, GameData.alreadyBoughtText);
      } else if(this.addMoney(-GameData.upgradePartPrices[this.partGroup][this.partIndex])) {
         this.addMoney(GameData.upgradePartPrices[this.partGroup][this.partIndex]);
         this.openDialog(22, GameData.buyConfirmPrompt);
      } else {
         this.openDialog(15, GameData.insufficientCoinsText);
      }

      // The name ticker runs only when the name is wider than the half-panel column. It moves 3 px
      // per tick and restarts at 6 - width, just left of the column.
      if((GameData.shopPanelRects[0][2] >> 1) - margins[0] < this.font.stringWidth(GameData.upgradePartNames[this.partGroup][this.partIndex])) {
         this.itemScroll += 3;
         if(this.itemScroll > this.font.stringWidth(GameData.upgradePartNames[this.partGroup][this.partIndex])) {
            this.itemScroll = (short)(-this.font.stringWidth(GameData.upgradePartNames[this.partGroup][this.partIndex]) + 6);
         }
      }

      // The effects ticker always runs, with the same 3 px step and 6 - width restart.
      int effectWidth = this.font.stringWidth(describeEffects(this.partGroup, this.partIndex));
      this.effectScroll += 3;
      if(this.effectScroll >= effectWidth) {
         this.effectScroll = (short)(-effectWidth + 6);
      }

      this.pendingInput = 0;
   }

   // maps a touch on a soft key area to the soft key flags
   private void checkPointerInput() {
      // Both touch areas are the size of softKeyRects[0], in the bottom-left and bottom-right
      // corners, ending at y 319.
      int buttonY = 319 - GameData.softKeyRects[0][3];
      int rightX = 240 - GameData.softKeyRects[0][2];
      if(this.touchEnabled && this.pointerDown) {
         // A corner responds only while its label is shown. The left corner is tested first.
         if(this.leftSoftKey != null && isInside(this.touchPos[0], this.touchPos[1], 0, buttonY, GameData.softKeyRects[0][2], GameData.softKeyRects[0][3])) {
            this.pendingInput |= 256;
         } else if(this.rightSoftKey != null && isInside(this.touchPos[0], this.touchPos[1], rightX, buttonY, GameData.softKeyRects[0][2], GameData.softKeyRects[0][3])) {
            this.pendingInput |= 512;
         }

         // The press is consumed here, so one touch raises a flag only once.
         this.pointerDown = false;
      }
   }

   /**
    * rowTypes must already hold at least 8 entries. It is filled so that entry i is i for 0 to 7.
    */
   private void initMenuRows() {
      this.menuRowCount = 8;

      for(int i = 0; i < 6; ++i) {
         this.rowTypes[i] = (byte)i;
      }

      this.rowTypes[7] = 7;
      this.rowTypes[6] = 6;
   }

	private void drawPreRaceScreen() {
		// One extra tile covers what is left when 240 is not a multiple of the tile width; a width
		// of 50 gives 240 / 50 + 1 = 5 tiles.
		int tiles = 240 / GameData.partsSpriteRects[3][2] + 1;
		for (int i = 0; i < tiles; i++) {
			drawImage(graphics, backImage, i * backImage.getWidth(), 0);
		}
		drawRegion(graphics, spriteSheet, GameData.partsSpriteRects[1][0], GameData.partsSpriteRects[1][1], GameData.partsSpriteRects[1][2], GameData.partsSpriteRects[1][3], leftX, 5);
		if (middleBadge != -1) {
			drawRegion(graphics, spriteSheet, GameData.partsSpriteRects[19 + middleBadge][0], GameData.partsSpriteRects[19 + middleBadge][1], GameData.partsSpriteRects[19 + middleBadge][2], GameData.partsSpriteRects[19 + middleBadge][3], leftX + GameData.panelPositions[2 + middleBadge][0],
					5 + GameData.panelPositions[2 + middleBadge][1]);
		}
		// property bars: base bar clipped to its width, then the lower or higher value on top
		for (int i = 0; i < GameData.statBarOffsets.length; i++) {
			graphics.setClip(leftX + 27, 5 + GameData.statBarOffsets[i], barWidths[i], barImages[0].getHeight());
			drawImage(graphics, barImages[0], leftX + 27, 5 + GameData.statBarOffsets[i]);
			// The overlay scales its value out of 999; a value of 500 on a 100 px image shows 50
			// px. Nothing is drawn when the value is zero or equal to the compared value.
			if (barValues[i] != 0 && barValues[i] != barTargets[i] && barValues[i] < barTargets[i]) {
				graphics.setClip(leftX + 27, 5 + GameData.statBarOffsets[i], barValues[i] * barImages[1].getWidth() / 999, barImages[1].getHeight());
				drawImage(graphics, barImages[1], leftX + 27, 5 + GameData.statBarOffsets[i]);
			} else if (barValues[i] != 0 && barValues[i] != barTargets[i] && barValues[i] > barTargets[i]) {
				graphics.setClip(leftX + 27, 5 + GameData.statBarOffsets[i], barValues[i] * barImages[2].getWidth() / 999, barImages[2].getHeight());
				drawImage(graphics, barImages[2], leftX + 27, 5 + GameData.statBarOffsets[i]);
			}
		}
		// Reset the clip to the whole 240x320 screen so that later drawing is not cut to the last
		// bar.
		graphics.setClip(0, 0, 240, 320);
		drawRegion(graphics, spriteSheet, GameData.partsSpriteRects[2][0], GameData.partsSpriteRects[2][1], GameData.partsSpriteRects[2][2], GameData.partsSpriteRects[2][3], rightPieceX, 14);
		if (bottomBadge != -1) {
			drawRegion(graphics, spriteSheet, GameData.partsSpriteRects[15 + bottomBadge][0], GameData.partsSpriteRects[15 + bottomBadge][1], GameData.partsSpriteRects[15 + bottomBadge][2], GameData.partsSpriteRects[15 + bottomBadge][3], rightPieceX + GameData.panelPositions[5][0],
					5 + GameData.panelPositions[5][1] - GameData.partsSpriteRects[15 + bottomBadge][3] / 2 + 9);
		}
		if (topBadge != -1) {
			// Minus binds tighter than >>, so this is (240 - w) / 2, which centers the frame; a
			// width of 100 gives x = 70.
			drawRegion(graphics, spriteSheet, GameData.partsSpriteRects[6 + topBadge][0], GameData.partsSpriteRects[6 + topBadge][1], GameData.partsSpriteRects[6 + topBadge][2], GameData.partsSpriteRects[6 + topBadge][3], 240 - GameData.partsSpriteRects[6 + topBadge][2] >> 1, 5);
			drawRegion(graphics, spriteSheet, GameData.partsSpriteRects[6 + topBadge][0], GameData.partsSpriteRects[6 + topBadge][1], GameData.partsSpriteRects[6 + topBadge][2], GameData.partsSpriteRects[6 + topBadge][3], 240 - GameData.partsSpriteRects[6 + topBadge][2] >> 1,
					5 + GameData.partsSpriteRects[2][3] - GameData.partsSpriteRects[6 + topBadge][2] + topBadge * 3);
		}
		// The portrait array can be null, and selectedCar must stay within its bounds.
		if (carListImages != null && carListImages[selectedCar] != null) {
			drawImage(graphics, carListImages[selectedCar], iconX, 5);
		}
		drawRegion(graphics, panelImage, GameData.shopPanelRects[0][0], GameData.shopPanelRects[0][1], GameData.shopPanelRects[0][2], GameData.shopPanelRects[0][3], 240 - GameData.shopPanelRects[0][2] >> 1, 10 + GameData.partsSpriteRects[1][3]);
		for (int i = 0; i < panelRows; i++) {
			drawRegion(graphics, panelImage, GameData.shopPanelRects[1][0], GameData.shopPanelRects[1][1], GameData.shopPanelRects[1][2], GameData.shopPanelRects[1][3], 240 - GameData.shopPanelRects[0][2] >> 1,
					i * GameData.shopPanelRects[1][3] + 10 + GameData.partsSpriteRects[1][3] + GameData.shopPanelRects[0][3]);
		}
		// While the panel is still opening, the bottom cap follows the last row shown. Once it is
		// fully open, the cap sits 10 px above the bottom of the screen.
		if (panelRows == panelRowsTarget) {
			drawRegion(graphics, panelImage, GameData.shopPanelRects[2][0], GameData.shopPanelRects[2][1], GameData.shopPanelRects[2][2], GameData.shopPanelRects[2][3], 240 - GameData.shopPanelRects[0][2] >> 1, 310 - GameData.shopPanelRects[2][3]);
		} else {
			drawRegion(graphics, panelImage, GameData.shopPanelRects[2][0], GameData.shopPanelRects[2][1], GameData.shopPanelRects[2][2], GameData.shopPanelRects[2][3], 240 - GameData.shopPanelRects[0][2] >> 1,
					10 + GameData.partsSpriteRects[1][3] + GameData.shopPanelRects[0][3] + panelRows * GameData.shopPanelRects[1][3]);
		}
		// the list is drawn only once the panel has fully opened
		if (panelRows == panelRowsTarget) {
			int[] margins = {35, 23};
			// Header tiles across the inner width, which is the panel width less 35 px on each
			// side, plus one tile for the remainder.
			int columns = (GameData.shopPanelRects[0][2] - (margins[0] << 1)) / GameData.shopPanelRects[5][2] + 1;
			// List rows that fit between the top of the list and y = 268, with each row taking its
			// height plus a 1 px gap.
			int rows = (268 - (10 + GameData.partsSpriteRects[1][3] + margins[1] + GameData.shopPanelRects[5][3])) / (GameData.shopPanelRects[4][3] + 1);
			drawRegion(graphics, panelImage, GameData.shopPanelRects[6][0], GameData.shopPanelRects[6][1], GameData.shopPanelRects[6][2], GameData.shopPanelRects[6][3], 118 - GameData.shopPanelRects[6][2], 10 + GameData.partsSpriteRects[1][3] + margins[1]);
			drawRegion(graphics, panelImage, GameData.shopPanelRects[8][0], GameData.shopPanelRects[8][1], GameData.shopPanelRects[8][2], GameData.shopPanelRects[8][3], 118 - GameData.shopPanelRects[6][2] + (GameData.shopPanelRects[6][2] - GameData.shopPanelRects[8][2]) / 2,
					10 + GameData.partsSpriteRects[1][3] + margins[1] + (GameData.shopPanelRects[6][3] - GameData.shopPanelRects[8][3]) / 2);
			// Clip to the inner width so the last partial header tile does not spill past the
			// panel.
			graphics.setClip((240 - GameData.shopPanelRects[0][2] >> 1) + margins[0], 10 + GameData.partsSpriteRects[1][3] + margins[1] + GameData.shopPanelRects[6][3] - 1,
					GameData.shopPanelRects[0][2] - (margins[0] << 1), GameData.shopPanelRects[5][3]);
			for (int i = 0; i < columns; i++) {
				drawRegion(graphics, panelImage, GameData.shopPanelRects[5][0], GameData.shopPanelRects[5][1], GameData.shopPanelRects[5][2], GameData.shopPanelRects[5][3],
						(240 - GameData.shopPanelRects[0][2] >> 1) + margins[0] + i * GameData.shopPanelRects[5][2], 10 + GameData.partsSpriteRects[1][3] + margins[1] + GameData.shopPanelRects[6][3] - 1);
			}
			graphics.setClip(0, 0, 240, 320);
			// Both messages are centered vertically in the header strip: (strip height - message
			// height) / 2.
			drawRegion(graphics, wordImage, GameData.wordRects[0][0], GameData.wordRects[0][1], GameData.wordRects[0][2], GameData.wordRects[0][3], (240 - GameData.shopPanelRects[0][2] >> 1) + margins[0] + 15,
					10 + GameData.partsSpriteRects[1][3] + margins[1] + GameData.shopPanelRects[6][3] - 1 + (GameData.shopPanelRects[5][3] - GameData.wordRects[0][3] >> 1));
			drawRegion(graphics, wordImage, GameData.wordRects[1][0], GameData.wordRects[1][1], GameData.wordRects[1][2], GameData.wordRects[1][3], 135,
					10 + GameData.partsSpriteRects[1][3] + margins[1] + GameData.shopPanelRects[6][3] - 1 + (GameData.shopPanelRects[5][3] - GameData.wordRects[0][3] >> 1));
			graphics.setClip((240 - GameData.shopPanelRects[0][2] >> 1) + margins[0], 11 + GameData.partsSpriteRects[1][3] + margins[1] + GameData.shopPanelRects[6][3] + GameData.shopPanelRects[5][3],
					GameData.shopPanelRects[0][2] - (margins[0] << 1), 268 - (10 + GameData.partsSpriteRects[1][3] + margins[1]));
			for (int j = 0; j < rows; j++) {
				for (int i = 0; i < columns; i++) {
					drawRegion(graphics, panelImage, GameData.shopPanelRects[4][0], GameData.shopPanelRects[4][1], GameData.shopPanelRects[4][2], GameData.shopPanelRects[4][3],
							(240 - GameData.shopPanelRects[0][2] >> 1) + margins[0] + i * GameData.shopPanelRects[5][2],
							11 + GameData.partsSpriteRects[1][3] + margins[1] + GameData.shopPanelRects[6][3] + GameData.shopPanelRects[5][3] + j * (GameData.shopPanelRects[4][3] + 1));
				}
				// highlight the selected row
				if (j + scrollTop == selectedCar) {
					// The fill is inset by 1 px on each side so the outline drawn next sits on the
					// row edge.
					graphics.setColor(9265012);
					graphics.fillRect((240 - GameData.shopPanelRects[0][2] >> 1) + margins[0] + 1,
							11 + GameData.partsSpriteRects[1][3] + margins[1] + GameData.shopPanelRects[6][3] + GameData.shopPanelRects[5][3] + j * (GameData.shopPanelRects[4][3] + 1) + 1,
							GameData.shopPanelRects[0][2] - (margins[0] << 1) - 2, GameData.shopPanelRects[4][3] - 2);
					graphics.setColor(2503739);
					graphics.drawRect((240 - GameData.shopPanelRects[0][2] >> 1) + margins[0],
							11 + GameData.partsSpriteRects[1][3] + margins[1] + GameData.shopPanelRects[6][3] + GameData.shopPanelRects[5][3] + j * (GameData.shopPanelRects[4][3] + 1),
							GameData.shopPanelRects[0][2] - (margins[0] << 1) - 1, GameData.shopPanelRects[4][3]);
				}
				// Rows below the last entry are drawn as empty tiles with no labels. Row j shows
				// entry j + scrollTop.
				if (j + scrollTop < carCount) {
					drawNameGlyphs(graphics, 6 + ownedCarIds[j + scrollTop], (240 - GameData.shopPanelRects[0][2] >> 1) + margins[0] + 3,
							11 + GameData.partsSpriteRects[1][3] + margins[1] + GameData.shopPanelRects[6][3] + GameData.shopPanelRects[5][3] + j * (GameData.shopPanelRects[4][3] + 1), 2);
					drawNameGlyphs(graphics, 0, 130, 11 + GameData.partsSpriteRects[1][3] + margins[1] + GameData.shopPanelRects[6][3] + GameData.shopPanelRects[5][3] + j * (GameData.shopPanelRects[4][3] + 1), 2);
				}
			}
			graphics.setClip(0, 0, 240, 320);
		}
	}

	private void updatePreRaceScreen() {
		if (leftSoftKey != GameData.confirmText) {
			leftSoftKey = GameData.confirmText;
		}
		if (rightSoftKey != GameData.backText) {
			rightSoftKey = GameData.backText;
		}
		// Confirm takes priority over back and moves, and it leaves the screen whatever the
		// selection is.
		if ((pendingInput & 0x100) != 256 && (pendingInput & 0x10) != 16) {
			if ((pendingInput & 0x200) == 512) {
				// Zero returns to options, one to the title, and any other value to the pause
				// screen.
				if (mode == 0) {
					loadScreen(GameData.BACK_TO_MENU);
				} else if (mode == 1) {
					loadScreen(GameData.BACK_TO_CAREER);
				} else {
					loadScreen(GameData.BACK_TO_TASKS);
				}
			} else if ((pendingInput & 1) == 1) {
				byte previous = this.selectedCar;
				this.selectedCar--;
				// wrap around to the last entry
				if (this.selectedCar < 0) {
					this.selectedCar = (byte) (carListImages.length - 1);
					// Scroll so that the last page is shown. With 10 entries and 4 visible rows,
					// scrollTop becomes 6 and rows 6 to 9 show.
					scrollTop = (byte) (carListImages.length - listRows);
				}
				if (scrollTop > this.selectedCar) {
					scrollTop--;
				}
				// With a single entry the index wraps back to itself, so no cursor animation starts.
				if (previous != this.selectedCar) {
					startAnimation((short) 16);
				}
				computeStats(this.selectedCar);
			} else if ((pendingInput & 2) == 2) {
				byte previous = this.selectedCar;
				this.selectedCar++;
				// wrap around to the first entry
				if (this.selectedCar >= carListImages.length) {
					this.selectedCar = 0;
					scrollTop = 0;
				}
				// Scroll down one row when the selection passes the bottom. With 4 visible rows,
				// scrollTop 0 and selection 4, the test 0 <= 0 holds and scrollTop becomes 1.
				if (scrollTop <= this.selectedCar - listRows) {
					scrollTop++;
				}
				if (previous != this.selectedCar) {
					startAnimation((short) 16);
				}
				computeStats(this.selectedCar);
			}
		} else {
			loadScreen(GameData.STATE_SELECTED);
		}
		// Clear the input so that a handled key does not act again on the next update.
		pendingInput = 0;
	}

	private void drawEnding() {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		// Text is clipped to the top 300 px, which leaves the bottom 20 px unpainted by it.
		graphics.setClip(0, 0, 240, 300);
		graphics.setColor(16777215);
		int x = 10;
		int y = this.endingTextY;
		for (int i = 0; i < GameData.storyEnding.length(); i++) {
			drawText(GameData.storyEnding, graphics, i, 1, x, y);
			// wrap to the next line near the right edge
			if ((x += fontWidth) > 230) {
				x = 10;
				y += fontHeight + 1;
			}
		}
		// The footer sits two text lines below the last line of text.
		int footerY = y + (fontHeight + 1) + (fontHeight + 1);
		drawText(GameData.chapterEndText, graphics, 16777215, 240 - font.stringWidth(GameData.chapterEndText) >> 1, footerY);
		graphics.setClip(0, 0, 240, 320);
	}

	private void updateEnding() {
		if (leftSoftKey != null) {
			leftSoftKey = null;
		}
		if (rightSoftKey != GameData.skipText) {
			rightSoftKey = GameData.skipText;
		}
		// The text moves 3 px up per update until it stops at y = 80.
		endingTextY -= 3;
		// stop scrolling at the top and leave after a short pause
		if (endingTextY <= 80) {
			endingTextY = 80;
			if (idleStartTime == 0L) {
				idleStartTime = System.currentTimeMillis();
			}
		} else {
			idleStartTime = 0L;
		}
		// Leave after 3000 ms at the top, or at once on 0x200 below.
		if (idleStartTime != 0L && System.currentTimeMillis() - idleStartTime >= 3000L) {
			pendingInput = 0;
			loadScreen(GameData.BACK_TO_CAREER);
		}
		if ((pendingInput & 0x200) == 512) {
			pendingInput = 0;
			loadScreen(GameData.BACK_TO_CAREER);
		}
	}

	private void updateYesNoPrompt() {
		if (leftSoftKey != null) {
			leftSoftKey = null;
		}
		if (rightSoftKey != null) {
			rightSoftKey = null;
		}
		// touches in the bottom corners act as the soft keys
		if (touchEnabled && pointerDown) {
			// The left corner box sets 0x100 and the right corner box sets 0x200. Each box is
			// (fontWidth + 1) by (fontHeight + 1) and ends 1 px above the bottom of the screen.
			if (isInside(touchPos[0], touchPos[1], 1, 318 - fontHeight, fontWidth + 1, fontHeight + 1)) {
				pendingInput |= 0x100;
			} else if (isInside(touchPos[0], touchPos[1], 238 - fontWidth, 318 - fontHeight, fontWidth + 1, fontHeight + 1)) {
				pendingInput |= 0x200;
			}
			// Clear the pending touch so that each touch is handled only once.
			pointerDown = false;
		}
		// Both answers load the next screen; musicOn records which answer was given.
		if ((pendingInput & 0x100) == 256) {
			musicOn = true;
			loadScreen(GameData.TO_DEMO);
		} else if ((pendingInput & 0x200) == 512) {
			musicOn = false;
			loadScreen(GameData.TO_DEMO);
		}
		pendingInput = 0;
	}

	private void updateDemoRace() {
		if (leftSoftKey != null) {
			leftSoftKey = null;
		}
		if (rightSoftKey != null) {
			rightSoftKey = null;
		}

		// The first update only takes the start time, so it advances nothing. Adding the
		// difference to lastFrameTime keeps it equal to the current time.
		if (lastFrameTime == 0L) {
			lastFrameTime = System.currentTimeMillis();
			elapsed = 0;
		} else {
			elapsed = (int) (System.currentTimeMillis() - lastFrameTime);
			lastFrameTime += elapsed;
		}

		demoTime += elapsed;

		// The race runs while there is no input and at most 26000 ms have passed. Any input bit,
		// or more time, ends it.
		if (pendingInput == 0 && demoTime <= 26000) {
			pendingInput = 0;
			blinkPhase++;
			// Cycles from 0 to 5.
			blinkPhase %= 6;
			int[] motion = new int[2];
			for (int i = 0; i < cars.length; i++) {
				cars[i].addBoost(elapsed);
				cars[i].updateHeading(track.angleAt(cars[i].distance));
				// computeMotion fills in the forward distance in [1] and the steering value in [0].
				// The steering value is negated when the car is not moving forward.
				boolean moveForward = computeMotion(motion, i);
				cars[i].move(absValue(motion[1]), track.getLength(), (byte) i);
				if (!moveForward) {
					motion[0] = -motion[0];
				}
				// Car 0 steers more sharply than the others: a steering value of 70 gives 10 for
				// car 0 and 7 for the rest.
				cars[i].applyDrift(i == 0 ? motion[0] / 7 : motion[0] / 10, Config.edgeOffset());
				cars[i].tick(elapsed);
				cars[i].accelerate(elapsed);
				// the player's car counts down a cooldown between hits
				if (i == 0) {
					// Car 0 is handled first in this loop, so the cooldown counts down before the
					// other cars test for a hit in the same frame. It is clamped at 0 so that the
					// == 0 test below can hold.
					if (contactCooldown > 0) {
						contactCooldown -= elapsed;
					}
					if (contactCooldown < 0) {
						contactCooldown = 0;
					}
				} else if (contactCooldown == 0 && cars[0].collidesWith(cars[i])) {
					// After a hit, no new hit registers for 1000 ms.
					contactCooldown = 1000;
				}
				autoSteer(i);
			}

			// This is a timed script. While its condition holds, these cars advance on every
			// update. A next target of -1 means the car has none left.
			if (demoTime > 5000 && cars[7].queue[0][0] != -1) {
				autoUseItem(7);
				autoUseItem(5);
				autoUseItem(4);
				autoUseItem(3);
				autoUseItem(1);
				autoUseItem(0);
			}
			if (demoTime > 8000 && cars[2].queue[0][0] != -1) {
				autoUseItem(2);
			}
			if (demoTime > 12000 && cars[6].queue[0][0] != -1) {
				autoUseItem(2);
			}
			if (demoTime > 15000 && cars[7].queue[1][0] != -1) {
				autoUseItem(7);
				autoUseItem(5);
				autoUseItem(4);
				autoUseItem(3);
				autoUseItem(6);
			}
			// The boost starts only when the level is exactly 100.
			if (demoTime > 19000 && cars[0].getBoostLevel() == 100) {
				cars[0].addStatus((byte) 4);
				cars[0].resetBoost();
			}

			updatePlaces();

			// Scroll first, then update, then finish the frame.
			track.update();
			track.updateBoxTimers(elapsed);
			track.refresh();

			this.hud.charge(elapsed);
			// When the HUD timer runs out, car 0 is put back in state 0.
			if (this.hud.updateEffect(elapsed)) {
				cars[0].activeSkill = 0;
			}

			cars[0].updateAnimation();
			skillBarFrame++;
			// Cycles through 9 values, from 0 to 8.
			if (skillBarFrame > 8) {
				skillBarFrame = 0;
			}
			return;
		}
		loadScreen(GameData.TO_TITLE);
	}

    private void drawDemoRace() {
        int n;
        int offset;
        int k;
        int hudX;
        this.track.drawRoad(this.graphics, 120, 320, false);
        k = 19;
        // Pieces are painted from k=19 down to 0, so lower k pieces paint over higher ones. On
        // each piece the cars go first, then the piece and its overlay.
        while (k >= 0) {
            int piece = this.track.distanceAt(k + this.track.firstRow);
            for (n = 0; n < this.cars.length; ++n) {
                if (this.cars[n].distance == piece) {
                    // Converts the car's offset into pixels along this piece. For example, a piece
                    // length of 40 and an offset of half of Config.rowScale gives 20.
                    offset = this.track.rowWidth(k) * this.cars[n].getOffset() / Config.rowScale;
                    if (n == 0) {
                        // The player car stays at x=120 and only moves vertically with liftOffset
                        // and bobPhase. Other cars are placed by their piece offset plus their own
                        // scaled offset, minus the player's offset.
                        this.cars[n].render(this.graphics, 120, 320 - this.track.rowOffsets[k][1] - this.liftOffset - this.bobPhase, 0, this.carImage(this.cars[n].kind), this.tyreImage, this.carRiseImage, this.carAcceImage, this.carEdgeImage, this.carSwerveImage, this.badImage, this.carHitImage, this.aimImage, null);
                    }
                    else {
                        this.cars[n].render(this.graphics, 120 + this.track.rowOffsets[k][0] + offset - this.cars[0].getOffset(), 320 - this.track.rowOffsets[k][1], k, this.carImage(this.cars[n].kind), this.tyreImage, null, null, null, null, null, null, null, this.carFountImage);
                    }
                }
                // Only the car at boostEffect gets the aim marker; -1 matches no car.
                if (n != this.boostEffect) continue;
                // the aim marker only follows the target once it has moved far enough
                if (this.absValue(this.aimMarkerPos[0] - this.cars[n].drawnX) > 7 || this.absValue(this.aimMarkerPos[1] - this.cars[n].drawnY) > 7) {
                    this.aimMarkerPos[0] = this.cars[n].drawnX;
                    this.aimMarkerPos[1] = this.cars[n].drawnY;
                }
                // The marker is centred on the stored position using half the current frame's
                // width and height.
                this.drawRegion(this.graphics, this.aimImage, GameData.aimRects[this.animFrame][0], GameData.aimRects[this.animFrame][1], GameData.aimRects[this.animFrame][2], GameData.aimRects[this.animFrame][3], this.aimMarkerPos[0] - GameData.aimRects[this.animFrame][2] / 2, this.aimMarkerPos[1] - GameData.aimRects[this.animFrame][3] / 2);
            }
            this.track.drawRowScenery(this.graphics, 120, 320, piece, k, this.arkImage);
            this.track.drawRowCoins(this.graphics, 120, 320, this.cars[0].getLap(), piece, k, this.roadMoneyImage);
            --k;
        }
        offset = 0;
        n = 0;
        // hudX is set to 10 inside the call. The y value bottom-aligns this sprite with button
        // sprite 0.
        this.drawRegion(this.graphics, this.raceHudImage, GameData.hudSpriteRects[7][0], GameData.hudSpriteRects[7][1], GameData.hudSpriteRects[7][2], GameData.hudSpriteRects[7][3], hudX = 10, 5 + (GameData.lapCounterRects[0][3] - GameData.hudSpriteRects[7][3]));
        hudX += GameData.hudSpriteRects[7][2] + 3;
        // Lap 0 counts as stage 1, and the stage is clamped to Config.lapCount because it indexes
        // lapCounterRects[stage - 1].
        byte stage = this.cars[0].getLap() == 0 ? (byte)1 : this.cars[0].getLap();
        if (stage > Config.lapCount) {
            stage = Config.lapCount;
        }
        this.drawRegion(this.graphics, this.lapImage, GameData.lapCounterRects[stage - 1][0], GameData.lapCounterRects[stage - 1][1], GameData.lapCounterRects[stage - 1][2], GameData.lapCounterRects[stage - 1][3], hudX, 5);
        hudX += GameData.lapCounterRects[stage - 1][2] + 3;
        this.drawRegion(this.graphics, this.lapImage, GameData.lapCounterRects[3][0], GameData.lapCounterRects[3][1], GameData.lapCounterRects[3][2], GameData.lapCounterRects[3][3], hudX, 5 + (GameData.lapCounterRects[0][3] - GameData.lapCounterRects[3][3]));
        hudX += GameData.lapCounterRects[3][2] + 3;
        // lapCounterRects needs at least 4 + Config.lapCount entries for this index.
        this.drawRegion(this.graphics, this.lapImage, GameData.lapCounterRects[3 + Config.lapCount][0], GameData.lapCounterRects[3 + Config.lapCount][1], GameData.lapCounterRects[3 + Config.lapCount][2], GameData.lapCounterRects[3 + Config.lapCount][3], hudX, 5 + (GameData.lapCounterRects[0][3] - GameData.lapCounterRects[3 + Config.lapCount][3]));
        this.track.drawMiniMap(this.graphics, 10, 20);
        // Opponent markers are drawn first so the player's marker, drawn last, stays on top.
        for (k = 1; k < this.cars.length; ++k) {
            this.track.drawMiniMapCar(this.graphics, 10, 20, this.cars[k].distance, false);
        }
        this.track.drawMiniMapCar(this.graphics, 10, 20, this.cars[0].distance, true);
        int score = this.cars[0].getRaceTime();
        this.drawRegion(this.graphics, this.raceHudImage, GameData.hudSpriteRects[20][0], GameData.hudSpriteRects[20][1], GameData.hudSpriteRects[20][2], GameData.hudSpriteRects[20][3], 240 - GameData.hudSpriteRects[20][2] - GameData.hudSpriteRects[21][2], 0);
        this.drawRegion(this.graphics, this.raceHudImage, GameData.hudSpriteRects[21][0], GameData.hudSpriteRects[21][1], GameData.hudSpriteRects[21][2], GameData.hudSpriteRects[21][3], 240 - GameData.hudSpriteRects[21][2], 0);
        // digits drawn right to left in three pairs, -1 draws the separator
        this.drawCounter(this.graphics, 230, 9, score % 100 % 10);
        this.drawCounter(this.graphics, 223, 9, score % 100 / 10);
        this.drawCounter(this.graphics, 216, 9, -1);
        // Score splits into three two-digit pairs: the low pair wraps at 100 and the middle pair
        // at 60. For example, 12345 shows as 02, 03, 45.
        this.drawCounter(this.graphics, 209, 9, score % 6000 / 100 % 10);
        this.drawCounter(this.graphics, 202, 9, score % 6000 / 100 / 10);
        this.drawCounter(this.graphics, 195, 9, -1);
        this.drawCounter(this.graphics, 188, 9, score / 6000 % 10);
        this.drawCounter(this.graphics, 181, 9, score / 6000 / 10);
        k = 240 - GameData.hudSpriteRects[20][2] - GameData.hudSpriteRects[21][2] + 8;
        this.drawImage(this.graphics, this.currentHeadImages[0], k, 0);
        // k += 26 inside the call moves the title sprite right of the head image. cars[0].rank must
        // be at least 1.
        this.drawRegion(this.graphics, this.rankImage, GameData.rankBadgeRects[this.cars[0].rank - 1][0], GameData.rankBadgeRects[this.cars[0].rank - 1][1], GameData.rankBadgeRects[this.cars[0].rank - 1][2], GameData.rankBadgeRects[this.cars[0].rank - 1][3], k += 26, 21 - GameData.rankBadgeRects[this.cars[0].rank - 1][3]);
        k = 240 - GameData.hudSpriteRects[2][2];
        n = GameData.hudSpriteRects[20][3];
        this.drawRegion(this.graphics, this.raceHudImage, GameData.hudSpriteRects[2][0], GameData.hudSpriteRects[2][1], GameData.hudSpriteRects[2][2], GameData.hudSpriteRects[2][3], k, n);
        k += 75;
        // k += 75 and n advance inside the call, placing the frame under panel 2 above the arrow
        // height.
        this.drawMoneyDigits(this.graphics, k, n += GameData.hudSpriteRects[2][3] - 5 - this.moneyDigitsImage.getHeight(), this.coinCount);
        k = 240 - GameData.hudSpriteRects[8][2] - 25 - GameData.hudSpriteRects[0][2] + 4;
        n = 320 - GameData.hudSpriteRects[0][3];
        this.drawRegion(this.graphics, this.raceHudImage, GameData.hudSpriteRects[0][0], GameData.hudSpriteRects[0][1], GameData.hudSpriteRects[0][2], GameData.hudSpriteRects[0][3], k, n);
        k += 5;
        n += 8;
        // Bar fill scales by percent; for example, width 60 at progress 25 draws 15 pixels. At
        // exactly 100 an animated strip replaces it, using rows of 6 pixels chosen by skillBarFrame.
        int fillWidth = GameData.hudSpriteRects[5][2] * this.hud.getCharge() / 100;
        if (this.hud.getCharge() == 100) {
            this.drawRegion(this.graphics, this.skillFullImage, 0, this.skillBarFrame * 6, this.skillFullImage.getWidth(), 6, k, n);
        } else {
            // The clip shows only the filled share of the bar. The full 240x320 clip must be
            // restored afterwards, or every later draw would be cut to this box.
            this.graphics.setClip(k, n, fillWidth, GameData.hudSpriteRects[5][3]);
            this.drawRegion(this.graphics, this.raceHudImage, GameData.hudSpriteRects[5][0], GameData.hudSpriteRects[5][1], GameData.hudSpriteRects[5][2], GameData.hudSpriteRects[5][3], k, n);
            this.graphics.setClip(0, 0, 240, 320);
        }
        k = 240 - GameData.hudSpriteRects[1][2];
        n = 320 - GameData.hudSpriteRects[8][3] - 20;
        this.drawRegion(this.graphics, this.raceHudImage, GameData.hudSpriteRects[1][0], GameData.hudSpriteRects[1][1], GameData.hudSpriteRects[1][2], GameData.hudSpriteRects[1][3], k, n);
        // A queue slot of -1 means empty. smallToolImage has two columns (right half for slot
        // 0, left half for slot 1) and eight rows chosen by queue[][0]. toolNumberImage cells are
        // 7x10 and are chosen by queue[][1].
        if (this.cars[0].queue[0][0] != -1) {
            this.drawRegion(this.graphics, this.smallToolImage, this.smallToolImage.getWidth() >> 1, this.cars[0].queue[0][0] * (this.smallToolImage.getHeight() / 8), this.smallToolImage.getWidth() >> 1, this.smallToolImage.getHeight() / 8, k + 3, n + 3);
            this.drawRegion(this.graphics, this.toolNumberImage, this.cars[0].queue[0][1] * 7, 0, 7, 10, k + 15, n + 15);
        }
        k = 240 - GameData.hudSpriteRects[8][2] - 25;
        // n += 20 inside the call moves this second slot 20 pixels below the first.
        this.drawRegion(this.graphics, this.raceHudImage, GameData.hudSpriteRects[8][0], GameData.hudSpriteRects[8][1], GameData.hudSpriteRects[8][2], GameData.hudSpriteRects[8][3], k, n += 20);
        if (this.cars[0].queue[1][0] != -1) {
            this.drawRegion(this.graphics, this.smallToolImage, 0, this.cars[0].queue[1][0] * (this.smallToolImage.getHeight() / 8), this.smallToolImage.getWidth() >> 1, this.smallToolImage.getHeight() / 8, k + 6, n + 6);
            this.drawRegion(this.graphics, this.toolNumberImage, this.cars[0].queue[1][1] * 7, 0, 7, 10, k + 20, n + 20);
        }
        n = 320 - GameData.hudSpriteRects[3][3];
        this.drawRegion(this.graphics, this.raceHudImage, GameData.hudSpriteRects[3][0], GameData.hudSpriteRects[3][1], GameData.hudSpriteRects[3][2], GameData.hudSpriteRects[3][3], 0, n, 2);
        n += 29;
        // Boost bar width is a percentage of the sprite width and is clipped from x=66. The clip
        // is reset right after.
        k = GameData.hudSpriteRects[4][2] * this.cars[0].getBoostLevel() / 100;
        this.graphics.setClip(66, n, k, GameData.hudSpriteRects[4][3]);
        this.drawRegion(this.graphics, this.raceHudImage, GameData.hudSpriteRects[4][0], GameData.hudSpriteRects[4][1], GameData.hudSpriteRects[4][2], GameData.hudSpriteRects[4][3], 66, n);
        this.graphics.setClip(0, 0, 240, 320);
        if (this.cars[0].getBoostLevel() == 100) {
            int transform;
            transform = 0;
            // The flash frame alternates every two ticks, and it is mirrored only while tick/2
            // equals 2.
            if (this.tick / 2 == 2) {
                transform = 1;
            }
            this.drawRegion(this.graphics, this.boardImage, 0, this.tick / 2 % 2 * (this.boardImage.getHeight() >> 1), this.boardImage.getWidth(), this.boardImage.getHeight() >> 1, 66, n - 1, transform);
        }
        n = n + 7;
        // hudX is reused as the number of speed segments, currentSpeed*10/totalSpeed() capped at 10. For
        // example, currentSpeed 35 and speed 50 give 7. totalSpeed() must not be zero.
        hudX = this.cars[0].currentSpeed * 10 / this.cars[0].totalSpeed();
        for (int i = 0; i < (hudX > 10 ? 10 : hudX); ++i) {
            // Segments use hudSpriteRects 10 to 19, centred on x=34 and bottom-aligned at n.
            this.drawRegion(this.graphics, this.raceHudImage, GameData.hudSpriteRects[i + 10][0], GameData.hudSpriteRects[i + 10][1], GameData.hudSpriteRects[i + 10][2], GameData.hudSpriteRects[i + 10][3], 34 - (GameData.hudSpriteRects[i + 10][2] >> 1), n - GameData.hudSpriteRects[i + 10][3]);
        }
        this.drawSpeedDigits(this.graphics, 46, 290, this.cars[0].currentSpeed);
        // The hint and the press-any-key text both blink on blinkPhase and show only above 2.
        if (this.boostHintShown && this.blinkPhase > 2) {
            this.drawOutlinedText(GameData.operationHints[1], 240 - this.font.stringWidth(GameData.operationHints[1]) >> 1, 290);
        }
        // The badge hides while directionBlink is 2, and otherwise its half is picked by directionBlink.
        // Mode 2 draws the same frame with transform 2.
        if (this.directionTimer != 0 && this.directionBlink != 2 && this.directionSide == 1) {
            this.drawRegion(this.graphics, this.directionImage, 0, this.directionBlink * (this.directionImage.getHeight() >> 1), this.directionImage.getWidth(), this.directionImage.getHeight() >> 1, 240 - this.directionImage.getWidth() >> 1, 320 - this.directionImage.getHeight() >> 1);
        } else if (this.directionTimer != 0 && this.directionBlink != 2 && this.directionSide == 2) {
            this.drawRegion(this.graphics, this.directionImage, 0, this.directionBlink * (this.directionImage.getHeight() >> 1), this.directionImage.getWidth(), this.directionImage.getHeight() >> 1, 240 - this.directionImage.getWidth() >> 1, 320 - this.directionImage.getHeight() >> 1, 2);
        }
        // -1 means no mode. Otherwise raceMessageRects[bannerLap - 1] is used, so bannerLap must
        // be at least 1.
        if (GameScreen.bannerLap != -1) {
            this.drawRegion(this.graphics, this.raceTextImage, GameData.raceMessageRects[6][0], GameData.raceMessageRects[6][1], GameData.raceMessageRects[6][2], GameData.raceMessageRects[6][3], 120 - GameData.raceMessageRects[6][2] - 25, 320 - GameData.raceMessageRects[6][3] >> 1);
            this.drawRegion(this.graphics, this.raceTextImage, GameData.raceMessageRects[GameScreen.bannerLap - 1][0], GameData.raceMessageRects[GameScreen.bannerLap - 1][1], GameData.raceMessageRects[GameScreen.bannerLap - 1][2], GameData.raceMessageRects[GameScreen.bannerLap - 1][3], 240 - GameData.raceMessageRects[GameScreen.bannerLap - 1][2] >> 1, 320 - GameData.raceMessageRects[GameScreen.bannerLap - 1][3] >> 1);
            this.drawRegion(this.graphics, this.raceTextImage, GameData.raceMessageRects[7][0], GameData.raceMessageRects[7][1], GameData.raceMessageRects[7][2], GameData.raceMessageRects[7][3], 145, 320 - GameData.raceMessageRects[7][3] >> 1);
        }
        if (this.cars[0].isSpeeding()) {
            this.graphics.setColor(0xFFFFFF);
            // lineIndexA holds 12 entries and lineIndexB holds 4, so these counts must not exceed
            // those sizes. Speed lines sit 50 pixels above the car.
            for (n = 0; n < this.shuffleSpeedLines(); ++n) {
                this.graphics.drawLine(this.cars[0].drawnX + GameData.speedLines[this.lineIndexA[n]][0], this.cars[0].drawnY + GameData.speedLines[this.lineIndexA[n]][1] - 50, this.cars[0].drawnX + GameData.speedLines[this.lineIndexA[n]][2], this.cars[0].drawnY + GameData.speedLines[this.lineIndexA[n]][3] - 50);
            }
            this.graphics.setColor(0xA0A0A0);
            for (n = 0; n < this.shuffleWheelLines(); ++n) {
                this.graphics.drawLine(this.cars[0].drawnX + GameData.wheelOffsets[this.lineIndexB[n]][0], this.cars[0].drawnY + GameData.wheelOffsets[this.lineIndexB[n]][1], this.cars[0].drawnX + GameData.wheelOffsets[this.lineIndexB[n]][2], this.cars[0].drawnY + GameData.wheelOffsets[this.lineIndexB[n]][3]);
            }
        }
        if (this.blinkPhase > 2) {
            this.drawOutlinedText(GameData.pressAnyKeyText, 240 - this.font.stringWidth(GameData.pressAnyKeyText) >> 1, 270);
        }
    }

  /**
   * This releases the current screen's resources, resets the shared per-screen state and loads the
   * images and data for the given screen. updateFrame() is called between load steps. It finishes
   * by setting nextScreen, or by recursing into another screen for stage and task flows.
   */
  private void loadScreen(int screen) {
    // Screens 13 to 15 go on with the stage's track, cars and race images.
    if (screen != GameData.raceLoadScreenId && screen != GameData.storyReturnScreenId && screen != GameData.mapChangeScreenId) {
      releaseResources();
    }
    this.boostHintShown = false;

    this.directionTimer = 0;
    this.directionSide = 0;

    if (this.leftSoftKey != null)
      this.leftSoftKey = null;
    if (this.rightSoftKey != null)
      this.rightSoftKey = null;
    this.nextScreen = -1;
    this.progress = 0;
    // Memory is collected after the release and before any image loads.
    System.gc();
    if (this.loadingImage == null) {
      this.loadingImage = loadImage("/res/loading.png");
    }
    if (this.backImage == null) {
      this.backImage = loadImage("/res/back.png");
    }

    // The step animations of the screen left behind stop before the loading frame runs, as they
    // read the images released above.
    this.animFlags = 0;
    // currentScreen stays loadingScreenId while loading. Only screens 16 and 17 overwrite it with
    // themselves.
    this.currentScreen = GameData.loadingScreenId;
    updateFrame();

    this.loadPhase = 0;
    this.overlayFlags = 0;
    this.bonusRound = false;

    int mapIndex = 0;

    this.musicTune = 2;
    // Screens 13, 14 and 15 continue a stage already in progress, so they keep levelScript and the level
    // state. Every other screen drops both.
    if (screen != GameData.raceLoadScreenId && screen != GameData.storyReturnScreenId && screen != GameData.mapChangeScreenId) {
      this.levelScript = null;
      clearLevelState();
    }
    this.active = true;

    resetAnimation((short) -1);

    if (screen == GameData.menuScreenId) {
      this.rankingPage = 0;
      this.cornerImage = loadImage("/res/bianjiao.png");
      updateFrame();
      this.raceHudImage = loadImage("/res/gamestart.png");
      updateFrame();
      this.backdropImage = loadImage("/res/menuback.png");
      updateFrame();
      this.mode = 0;
      this.fromCareer = false;

      this.menuImage = loadImage("/res/menu.png");
      updateFrame();
      this.mapNameImage = loadImage("/res/smallmap/smallmapname.png");
      updateFrame();
      this.smallToolImage = loadImage("/res/smalltool.png");
      updateFrame();
      this.moneyDigitsImage = loadImage("/res/moneynum.png");
      updateFrame();

      this.turnArrowImage = loadImage("/res/trun.png");
      updateFrame();
      this.helpImage = loadImage("/res/help.png");
      updateFrame();

      this.rowTypes = new byte[10];
      // Saved scores and names are read only once
      if (this.bestTimes == null) {
        this.bestTimes = new int[6][5];
        this.bestNames = new String[6][5];

        for (int i = 0; i < this.bestTimes.length; i++) {
          for (int j = 0; j < this.bestTimes[i].length; j++) {
            this.bestTimes[i][j] = -1;
            this.bestNames[i][j] = "";
          }
        }
        try {
          // Record 1 holds 6×5 pairs of an int followed by a UTF string, read row by row. This
          // order must match whatever writes the record. If reading stops partway, entries already
          // read keep their values and the rest keep -1 and "".
          this.recordStore = RecordStore.openRecordStore(GameData.rankingRecordStoreName, true);
          if (this.recordStore.getNumRecords() > 0) {
            byte[] data = this.recordStore.getRecord(1);
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
            for (int i = 0; i < this.bestTimes.length; i++) {
              for (int j = 0; j < this.bestTimes[i].length; j++) {
                this.bestTimes[i][j] = input.readInt();
                this.bestNames[i][j] = input.readUTF();
              }
            }
          }
        } catch (Exception ignored) {
        } finally {
          try { this.recordStore.closeRecordStore(); } catch (Exception ignored) {}
        }
      }
      initMenuRows();
      // The expression is ((320 - 2·h0) / h1 + 1) >> 1, about half the rows of height h1 that fit
      // once h0 is taken from each end. For h0 = 20 and h1 = 35: 280 / 35 = 8, then 9 >> 1 = 4.
      this.menuEdgeRows = (byte) ((320 - (GameData.menuFrameRects[0][3] << 1)) / GameData.menuFrameRects[1][3] + 1 >> 1);
      this.menuEdgeShown = this.menuEdgeRows;

      this.cursorFrame = 0;
      this.menuRowX = 0;
      this.menuLabelX = 500;
      this.cursorStep = -1;
      this.musicTune = 1;
      updateFrame();
    } else if (screen == GameData.buyCarScreenId) {
      this.otherWordImages[1] = loadImage("/res/otherword2.png");
      this.spriteSheet = loadImage("/res/choosemen.png");
      this.wordImage = loadImage("/res/word.png");
      updateFrame();
      this.panelImage = loadImage("/res/shop.png");
      this.moneyDigitsImage = loadImage("/res/moneynum.png");
      updateFrame();
      this.barImages[0] = loadImage("/res/attnum1.png");
      this.barImages[1] = loadImage("/res/attnum2.png");
      this.barImages[2] = loadImage("/res/attnum3.png");
      collectAvailableIds();
      // collectAvailableIds must run first. Car file names here add 1 to the id, and barTargets
      // reads availableIds[0], so at least one id must be available.
      this.carListImages = new Image[this.availableIds.length];
      this.nameWordImage = loadImage("/res/nameword.png");
      for (int i = 0; i < this.carListImages.length; i++) {
        this.carListImages[i] = loadImage("/res/car/" + (this.availableIds[i] + 1) + ".png");
        updateFrame();
      }
      this.shopIndex = 0;
      for (int i = 0; i < this.barWidths.length; i++) {
        this.barWidths[i] = 0;
        this.barValues[i] = 0;
        this.barTargets[i] = GameData.carBaseStats[this.availableIds[0]][i];
      }

      updateFrame();
      this.listRows = 7;
      this.scrollTop = 0;
      // This counts the rows of height shopPanelRects[1][3] that fit in 310 px after the header,
      // the footer and a 10 px gap, plus one. For heights of 30, 40 and 20 with rows of 25: 310 -
      // 30 - 70 = 210, 210 / 25 = 8, so the result is 9.
      this.panelRowsTarget = (byte) ((310 - GameData.shopPanelRects[2][3] - (10 + GameData.partsSpriteRects[1][3] + GameData.shopPanelRects[0][3])) / GameData.shopPanelRects[1][3] + 1);
      updateFrame();
    } else if (screen == GameData.partShopScreenId) {
      this.otherWordImages[1] = loadImage("/res/otherword2.png");
      updateFrame();
      this.toolImage = loadImage("/res/tool.png");
      this.moneyDigitsImage = loadImage("/res/moneynum.png");
      this.panelImage = loadImage("/res/shop.png");
      updateFrame();
      this.wordImage = loadImage("/res/word.png");
      this.selectEnemyImage = loadImage("/res/selectenemy.png");
      // This counts the rows that fit in 228 px below the header. For a header of 28 and rows of
      // 25, it gives 200 / 25 = 8.
      this.panelRowsTarget = ((byte) ((228 - GameData.shopPanelRects[2][3]) / GameData.shopPanelRects[1][3]));
      updateFrame();
    } else if (screen == GameData.tuningScreenId) {
      updateFrame();
      this.selectedCar = 0;
      this.otherWordImages[0] = loadImage("/res/otherword1.png");
      this.spriteSheet = loadImage("/res/choosemen.png");
      updateFrame();
      this.toolImage = loadImage("/res/tool.png");
      this.statChangeText = "";
      this.statTextScroll = 0;
      this.nameWordImage = loadImage("/res/nameword.png");
      this.panelImage = loadImage("/res/shop.png");

      updateFrame();
      if (this.barImages == null)
        this.barImages = new Image[3];
      this.barImages[0] = loadImage("/res/attnum1.png");
      this.barImages[1] = loadImage("/res/attnum2.png");
      this.barImages[2] = loadImage("/res/attnum3.png");
      this.wordImage = loadImage("/res/word.png");
      updateFrame();

      this.carListImages = new Image[this.carCount];
      for (int i = 0; i < this.carCount; i++) {
        // Here the file name uses ownedCarIds[i] with no +1, unlike the shop list, which adds 1 to
        // availableIds. ownedCarIds needs at least carCount entries.
        this.carListImages[i] = loadImage("/res/car/" + this.ownedCarIds[i] + ".png");
      }
      updateFrame();

      for (int i = 0; i < this.barWidths.length; i++) {
        this.barWidths[i] = 0;
        this.barValues[i] = 0;
      }
      computeStats(0);
      this.listRows = 6;
      this.scrollTop = 0;
      this.garagePage = 0;
      this.partSlot = 0;
      this.panelRowsTarget = (byte) ((310 - GameData.shopPanelRects[2][3] - (10 + GameData.partsSpriteRects[1][3] + GameData.shopPanelRects[0][3])) / GameData.shopPanelRects[1][3] + 1);
      updateFrame();
    } else if (screen == GameData.raceScreenId) {
      // hud must already exist, because this branch resets it but never creates it.
      this.hud.reset();
      this.directionBlink = 0;
      this.currentHeadImages = null;

      this.lastFrameTime = 0L;

      this.track = null;
      this.levelScript = null;
      this.finishOrder = null;
      this.finishScores = null;
      this.resultRowsShown = 0;
      this.fadeHeight = 0;
      this.resultSlideStep = 0;
      this.menuRow = 0;
      this.scrollOffset = 0;

      this.musicTune = 3;
      // cameraRow is static, so it is shared by every Config. Mode 2 lowers it to 1 just below.
      Config.cameraRow = 3;
      this.skillBarFrame = -1;
      updateFrame();
      if (this.mode == 1) {
        this.levelScript = new LevelData(this.currentStage);
        this.heroIndex = 0;
        this.cars = new Actor[1];
        this.cars[0] = new Actor((byte) 0, true, null, this, (byte) 0);

        loadCarImage(1);
        updateFrame();

        // For a stage other than the latest reached, levelScript is stepped until it returns 2. mapIndex
        // then holds the map of the last step that returned something else. If the first step
        // returns 2, mapIndex stays 0.
        if (this.currentStage != this.stageReached) {
          int j = 0;
          while (this.levelScript.skipEntry(this) != 2) {
            mapIndex = this.levelScript.mapAt(j);
            j++;
          }

          this.mapImage = loadImage("/res/map" + mapIndex + ".png");

          // Map files are numbered from 1, but Config takes a 0-based index, so the index is the
          // file number minus 1.
          this.track = new Config((byte) (mapIndex - 1), this.cars[0], this.mapImage);
        } else {
          int mapNum = this.levelScript.mapAt(0);
          this.mapImage = loadImage("/res/map" + mapNum + ".png");

          this.track = new Config((byte) (mapNum - 1), this.cars[0], this.mapImage);
        }
        this.track.load();
        this.track.prepare();
        this.track.setToolsEnabled(true);
        this.track.placeBoostPads();
        updateFrame();

        // Half images are cached in portraitImages by character id and loaded only when missing. File
        // names add 1 to the id.
        for (int i = 0; i < this.levelScript.characterIds.length; i++) {
          if (this.portraitImages[this.levelScript.characterIds[i]] == null) this.portraitImages[this.levelScript.characterIds[i]] = loadImage("/res/half/" + (this.levelScript.characterIds[i] + 1) + ".png");

        }
        updateFrame();

        this.tyreImage = loadImage("/res/tyre.png");

      } else if (this.mode == 2) {

        Config.cameraRow = 1;
        // taskRules is indexed by selectedIndex. Column 2 is a 0-based map index, and the file
        // name adds 1. Column 0 sets the opponent count used for the heads and units.
        this.mapImage = loadImage("/res/map" + (GameData.taskRules[this.selectedIndex][2] + 1) + ".png");

        // There is one head slot per opponent, plus slot 0 for the player.
        this.currentHeadImages = new Image[GameData.taskRules[this.selectedIndex][0] + 1];
        // The units must be built before the Config below, because it takes cars[0].
        buildTaskRaceCars(GameData.taskRules[this.selectedIndex][0], this.ownedCarIds[this.selectedCar]);
        updateFrame();

        this.track = new Config(GameData.taskRules[this.selectedIndex][2], this.cars[0], this.mapImage);
        this.track.load();
        this.track.prepare();
        updateFrame();
        if (GameData.taskRules[this.selectedIndex][3] == 1) this.hud.enableFastCharge();
        if (GameData.taskRules[this.selectedIndex][4] != 0) {
          // When column 4 is non-zero, the player's second queue entry is preset to 7 and 3.
          this.cars[0].queue[1][0] = 7;
          this.cars[0].queue[1][1] = 3;
        }
        updateFrame();
        if (GameData.taskRules[this.selectedIndex][10] == 1) {
          // Effect slot 1 is skipped by every load loop in this method, so toolEffectImages[1],
          // frameRects[1] and frameData[1] are never filled here.
          for (int i = 0; i < this.toolEffectImages.length; i++) {
            if (i != 1) {
              this.toolEffectImages[i] = loadImage("/res/tooleffect/" + i + ".png");
              this.frameRects[i] = loadFrameRects("/res/tooleffect/toolclip" + i + ".bin");
              this.frameData[i] = loadFrameData("/res/tooleffect/toolframe" + i + ".bin");
            }
          }
          this.lineImage = loadImage("/res/line.png");
          this.arkImage = loadImage("/res/ark.png");
          this.aimImage = loadImage("/res/aim.png");
          this.toolNumberImage = loadImage("/res/toolnum.png");
          this.track.setToolsEnabled(true);
        } else {
          this.track.setToolsEnabled(false);
        }
        updateFrame();
        if (GameData.taskRules[this.selectedIndex][8] == 1) {
          this.skillEffectImage = loadImage("/res/tooleffect/skill/0.png");
          this.skillFullImage = loadImage("/res/skillfull.png");
          this.boardImage = loadImage("/res/tooleffect/skill/skill.png");
          this.skillTextImage = loadImage("/res/tooleffect/skill/s1.png");
        }
        updateFrame();
        if (GameData.taskRules[this.selectedIndex][12] != 0) {
          this.roadMoneyImage = loadImage("/res/roadmoney.png");
          this.track.setRoadMoney(GameData.taskRules[this.selectedIndex][12]);
        } else {
          this.track.setRoadMoney(0);
        }
        for (int i = 0; i < this.counts.length; i++) {
          this.counts[i] = 0;
        }

        this.portraitImages[0] = loadImage("/res/half/1.png");
        this.tyreImage = loadImage("/res/tyre.png");
        this.carRiseImage = loadImage("/res/carrise.png");
        updateFrame();
        this.carAcceImage = loadImage("/res/caracce.png");
        this.carHitImage = loadImage("/res/carhit.png");
        this.carEdgeImage = loadImage("/res/caredge.png");
        this.badImage = loadImage("/res/bad.png");
        updateFrame();
        this.carSwerveImage = loadImage("/res/carswerve.png");
        this.carFountImage = loadImage("/res/carfount.png");
        this.currentHeadImages[0] = loadImage("/res/headimg/1.png");
        this.heroIndex = 0;
        this.hud.skillIndex = 0;
        updateFrame();
        this.gameState = ST_COUNTDOWN;

      } else {

        this.mapImage = loadImage("/res/map" + (this.mapChoice + 1) + ".png");

        this.currentHeadImages = new Image[this.opponentCount + 1];
        // The units must be built before the Config below, because it takes cars[0].
        buildShuffledUnits(this.opponentCount, this.carIds[this.selectedCar]);
        this.track = new Config(this.mapChoice, this.cars[0], this.mapImage);
        this.track.load();
        this.track.prepare();
        this.track.setToolsEnabled(true);
        this.track.placeBoostPads();
        updateFrame();
        // hud.skillIndex takes the chosen hero before heroIndex is used for the file names below.
        // heroIndex is then reset to 0 only after the last of those uses.
        this.hud.skillIndex = this.heroIndex;

        for (int i = 0; i < this.toolEffectImages.length; i++) {
          if (i != 1) {
            this.toolEffectImages[i] = loadImage("/res/tooleffect/" + i + ".png");
            this.frameRects[i] = loadFrameRects("/res/tooleffect/toolclip" + i + ".bin");
            this.frameData[i] = loadFrameData("/res/tooleffect/toolframe" + i + ".bin");
          }
        }
        updateFrame();

        this.lineImage = loadImage("/res/line.png");
        this.arkImage = loadImage("/res/ark.png");
        this.aimImage = loadImage("/res/aim.png");
        updateFrame();
        this.toolNumberImage = loadImage("/res/toolnum.png");

        this.skillEffectImage = loadImage("/res/tooleffect/skill/" + this.heroIndex + ".png");

        this.portraitImages[this.heroIndex] = loadImage("/res/half/" + (this.heroIndex + 1) + ".png");
        updateFrame();
        this.skillFullImage = loadImage("/res/skillfull.png");
        this.boardImage = loadImage("/res/tooleffect/skill/skill.png");
        updateFrame();
        // Heroes 5 and 6 both map to s6. Index 5 gives s6 through the +1, and index 6 is
        // special-cased to s6.
        if (this.heroIndex == 6)
          this.skillTextImage = loadImage("/res/tooleffect/skill/s6.png");
        else {
          this.skillTextImage = loadImage("/res/tooleffect/skill/s" + (this.heroIndex + 1) + ".png");
        }
        updateFrame();
        // Hero 0 has no .bin skill data, so skillRects and skillFrameData are not loaded for it.
        if (this.heroIndex != 0) {
          this.skillRects = loadByteTable("/res/tooleffect/skill/" + this.heroIndex + ".bin");
          this.skillFrameData = loadByteTable("/res/tooleffect/skill/data" + this.heroIndex + ".bin");
        }
        this.roadMoneyImage = loadImage("/res/roadmoney.png");
        updateFrame();
        this.tyreImage = loadImage("/res/tyre.png");
        this.carRiseImage = loadImage("/res/carrise.png");
        this.carAcceImage = loadImage("/res/caracce.png");
        this.carHitImage = loadImage("/res/carhit.png");
        updateFrame();
        this.carEdgeImage = loadImage("/res/caredge.png");
        this.badImage = loadImage("/res/bad.png");
        this.carSwerveImage = loadImage("/res/carswerve.png");
        updateFrame();
        this.carFountImage = loadImage("/res/carfount.png");
        this.currentHeadImages[0] = loadImage("/res/headimg/" + (this.heroIndex + 1) + ".png");
        // This reset must stay after the head image load above, which reads heroIndex.
        this.heroIndex = 0;
        this.gameState = ST_COUNTDOWN;
      }

      this.startTime = 0L;
      this.lapShownTime = 0L;
      bannerLap = -1;
      this.lapImage = loadImage("/res/loop.png");
      this.winImage = loadImage("/res/win.png");
      this.maxAccelImage = loadImage("/res/maxacce.png");
      this.rankImage = loadImage("/res/list.png");
      this.raceTextImage = loadImage("/res/other.png");

      updateFrame();

      this.resultImage = loadImage("/res/result.png");
      // The bar starts one image width left of x 0, for example at -200 for an image 200 px wide.
      this.resultRowX = ((short) -this.resultImage.getWidth());

      this.speedDigitsImage = loadImage("/res/speednum.png");
      this.moneyDigitsImage = loadImage("/res/moneynum.png");

      updateFrame();
      this.raceHudImage = loadImage("/res/gamestart.png");
      this.turnArrowImage = loadImage("/res/trun.png");
      this.helpImage = loadImage("/res/help.png");
      this.directionImage = loadImage("/res/showdir.png");
      this.toolWordImage = loadImage("/res/toolword.png");
      updateFrame();
      this.smallToolImage = loadImage("/res/smalltool.png");
      this.rectImage = loadImage("/res/rect.png");
      this.mapNameImage = loadImage("/res/smallmap/smallmapname.png");
      updateFrame();
      // cars can still be null here if no branch above built it. In that case upgrades and slot
      // layout are skipped.
      if (this.cars != null) {
        for (int i = this.cars.length - 1; i >= 0; i--) {
          this.cars[i].recalcStats();
        }
        lineUpCars();
      }
      updateFrame();
    } else if (screen == GameData.tracksScreenId) {
      this.selectedCar = 0;
      this.spriteSheet = loadImage("/res/choosemen.png");
      updateFrame();
      for (int i = 0; i < this.bannerImages.length; i++)
        this.bannerImages[i] = loadImage("/res/teamsign/" + i + ".png");
      updateFrame();
      for (int i = 0; i < 7; i++) {
        this.portraitImages[i] = loadImage("/res/half/" + (i + 1) + ".png");
        this.headImages[i] = loadImage("/res/headimg/" + (i + 1) + ".png");
      }
      updateFrame();
      this.clipImage = loadImage("/res/clip.png");
      this.selectRectImage = loadImage("/res/selectrect.png");
      this.barImages[0] = loadImage("/res/attnum1.png");
      this.barImages[1] = loadImage("/res/attnum2.png");
      this.barImages[2] = loadImage("/res/attnum3.png");
      updateFrame();
      this.selectCarImage = loadImage("/res/selectcar.png");
      this.chooseEnemyImage = loadImage("/res/chooseenemy.png");
      this.panelImage = loadImage("/res/shop.png");
      updateFrame();
      this.selectEnemyImage = loadImage("/res/selectenemy.png");
      this.nameWordImage = loadImage("/res/nameword.png");
      this.moneyDigitsImage = loadImage("/res/moneynum.png");
      updateFrame();
      for (int i = 0; i < this.smallMapImages.length; i++) {
        this.smallMapImages[i] = loadImage("/res/smallmap/" + (i + 1) + ".png");
      }
      updateFrame();
      this.mapNameImage = loadImage("/res/smallmap/smallmapname.png");
      for (int i = 0; i < this.barWidths.length; i++) {
        this.barWidths[i] = 0;
        this.barTargets[i] = 0;
      }
      this.optionRow = 0;
      this.lastFrameTime = 0L;
      this.bioScroll = 30;
      this.heroIndex = 0;
      this.badgeVisible = false;
      this.panelY = ((short) -GameData.partsSpriteRects[0][3]);
      this.leftX = ((short) -GameData.partsSpriteRects[1][2]);
      this.rightPieceX = 240;
      this.clipHeight = GameData.partsSpriteRects[5][3];
      this.carListY = 0;
      this.middleBadge = -1;
      this.bottomBadge = -1;
      this.portraitY = 320;
      this.previewX = 240;
      this.iconX = 240;
      this.previewFrame = 0;
      this.bannerHeight = 0;
      this.topBadge = -1;
      this.setupStep = 0;
      this.heroCount = 7;

      updateFrame();
    } else if (screen == GameData.careerScreenId) {
      this.cars = null;
      this.track = null;
      System.gc();
      updateFrame();

      this.fromCareer = true;

      this.mapHalfImages[0] = loadImage("/res/leftmap.png");
      this.mapHalfImages[1] = loadImage("/res/rightmap.png");

      updateFrame();

      this.bigMapSelectImage = loadImage("/res/bigMapSelect.png");

      this.mapOtherImage = loadImage("/res/mapother.png");

      updateFrame();

      // With no stage chosen, the selection defaults to the last stage reached, clamped at 0.
      // stageReached 5 gives 4, and 0 gives 0.
      if (this.currentStage == -1) this.currentStage = ((byte) (this.stageReached - 1 < 0 ? 0 : this.stageReached - 1));

      // offsetX scrolls the big map to one of two positions, 0 or -240, so the selected point
      // lands between x 20 and 220. The second check runs after the first and can undo it. For a
      // point at x 300, the offset becomes -240, giving 60, which is kept. For a point at x 250,
      // it becomes -240, giving 10, which is at most 20, so it goes back to 0.
      if (GameData.levelMapPositions[this.currentStage][0] + this.offsetX >= 220) this.offsetX = -240;

      if (GameData.levelMapPositions[this.currentStage][0] + this.offsetX <= 20) this.offsetX = 0;

      this.arrowPhase = this.currentStage;

      // The node pulse values are built once, with one value per stage left before 14. When
      // stageReached is 14 or more, both arrays stay null.
      if ((this.nodePulse == null) && (this.stageReached < 14)) {
        this.nodePulse = new byte[14 - this.stageReached];
        this.nodePulseRising = new boolean[14 - this.stageReached];
        for (int i = 0; i < this.nodePulse.length; i++) {
          this.nodePulse[i] = ((byte) random(0, 10));
          this.nodePulseRising[i] = false;
        }
      }
      updateFrame();

      this.arrowTick = 0;

    } else if (screen == GameData.introScreenId) {
      updateFrame();
      this.introTextY = 300;
      this.introPicture = 0;
      for (int i = 0; i < this.gurImages.length; i++) {
        this.gurImages[i] = loadImage("/res/gur" + i + ".png");
      }
      updateFrame();
      this.rectImage = loadImage("/res/rect.png");
      updateFrame();
      this.backdropImage = loadImage("/res/menuback.png");
      updateFrame();
    } else if (screen == GameData.tasksScreenId) {
      updateFrame();

      this.spriteSheet = loadImage("/res/choosemen.png");

      this.taskTextScroll = 0;
      updateFrame();
      this.panelImage = loadImage("/res/shop.png");

      this.taskSelectImage = loadImage("/res/taskselect.png");
      updateFrame();

      this.selectedIndex = -1;
      this.taskListTop = 0;
      // This finds the first incomplete task among the first 29, capped at 26. If all 29 are
      // complete it stays 0. completed is sized in the titleScreenId branch, which must have run first and
      // must give it at least 29 entries.
      for (int i = 0; i < 29; i++) {
        if (!this.completed[i]) {
          this.taskListTop = ((byte) i);
          if (this.taskListTop > 26) this.taskListTop = 26;

          break;
        }

      }

      if (this.levelScript == null) {
        this.levelScript = new LevelData();
      }
      // The value is -(w - 26) shifted left by 1. For w = 100, that is -74 << 1 = -148.
      this.taskTextScroll = ((short) (-(GameData.partsSpriteRects[2][2] - 26) << 1));

      updateFrame();
    } else if (screen == GameData.titleScreenId) {
      this.cars = null;
      this.track = null;
      System.gc();
      updateFrame();

      this.musicTune = 0;
      String allDescriptions = "";
      for (int i = 0; i < GameData.itemDescriptions.length; i++) {
        allDescriptions = allDescriptions + GameData.itemDescriptions[i];
      }
      // introTexts fill from index 0. Index 3 is always replaced by the joined item descriptions,
      // so only up to three intro texts survive, and more than four throws.
      this.helpPages = new String[4][];
      for (int i = 0; i < GameData.introTexts.length; i++) {
        this.helpPages[i] = splitLines(GameData.introTexts[i]);
      }
      updateFrame();
      this.helpPages[3] = splitLines(allDescriptions);

      this.leftMenuImage = loadImage("/res/leftmenu.png");
      this.ownedParts = new boolean[GameData.upgradePartPrices.length][];
      for (int i = 0; i < GameData.upgradePartPrices.length; i++) {
        this.ownedParts[i] = new boolean[GameData.upgradePartPrices[i].length];
      }
      // One flag is kept per carBaseStats entry beyond the first 14, so the table needs at least
      // 14 entries.
      this.unlocked = new boolean[GameData.carBaseStats.length - 14];
      this.completed = new boolean[GameData.missionDescriptions.length];
      loadProgress();
      updateFrame();
      this.backgroundImage = loadImage("/title.png");

      this.titleFrameImage = loadImage("/res/titleframe.png");
      updateFrame();
    } else if (screen == GameData.preRaceScreenId) {
      if (this.mode == 1) {
        this.levelScript = new LevelData(this.currentStage);
        // In stage mode, a non-zero status skips car selection and goes straight to the race
        // screen. The return keeps the rest of this branch from running.
        if (this.levelScript.noOwnCarFrom(0) != 0) {
          loadScreen(GameData.raceScreenId);
          return;
        }
      }
      this.statChangeText = "";
      this.statTextScroll = 0;
      this.selectedCar = 0;
      updateFrame();
      this.spriteSheet = loadImage("/res/choosemen.png");
      updateFrame();
      this.nameWordImage = loadImage("/res/nameword.png");
      this.panelImage = loadImage("/res/shop.png");

      updateFrame();
      this.barImages[0] = loadImage("/res/attnum1.png");
      this.barImages[1] = loadImage("/res/attnum2.png");
      this.barImages[2] = loadImage("/res/attnum3.png");
      this.wordImage = loadImage("/res/word.png");
      updateFrame();

      this.carListImages = new Image[this.carCount];

      updateFrame();
      for (int i = 0; i < this.carCount; i++) {
        // Same naming as the car list above: ownedCarIds[i] is used without +1.
        this.carListImages[i] = loadImage("/res/car/" + this.ownedCarIds[i] + ".png");
      }
      updateFrame();

      for (int i = 0; i < this.barWidths.length; i++) {
        this.barWidths[i] = 0;
        this.barValues[i] = 0;
      }
      computeStats(0);
      this.listRows = 6;
      this.scrollTop = 0;
      this.garagePage = 0;
      this.partSlot = 0;
      this.panelRowsTarget = (byte) ((310 - GameData.shopPanelRects[2][3] - (10 + GameData.partsSpriteRects[1][3] + GameData.shopPanelRects[0][3])) / GameData.shopPanelRects[1][3] + 1);
      updateFrame();
    } else if (screen == GameData.endingScreenId) {
      this.endingTextY = 320;
      this.currentScreen = screen;
    } else if (screen == GameData.musicPromptScreenId) {
      this.currentScreen = screen;
    } else if (screen == GameData.demoScreenId) {
      this.portraitImages[0] = loadImage("/res/half/1.png");
      updateFrame();

      this.skillEffectImage = loadImage("/res/tooleffect/skill/0.png");
      this.portraitImages[0] = loadImage("/res/half/1.png");
      updateFrame();

      this.skillTextImage = loadImage("/res/tooleffect/skill/s1.png");
      if (this.hud == null) {
        this.hud = new Hud();
      }
      this.hud.skillIndex = 0;

      updateFrame();

      for (int i = 0; i < this.toolEffectImages.length; i++) {
        if (i != 1) {
          this.toolEffectImages[i] = loadImage("/res/tooleffect/" + i + ".png");
          this.frameRects[i] = loadFrameRects("/res/tooleffect/toolclip" + i + ".bin");
          this.frameData[i] = loadFrameData("/res/tooleffect/toolframe" + i + ".bin");
        }
      }
      updateFrame();

      this.lineImage = loadImage("/res/line.png");
      this.arkImage = loadImage("/res/ark.png");
      this.aimImage = loadImage("/res/aim.png");
      this.toolNumberImage = loadImage("/res/toolnum.png");
      updateFrame();

      this.skillFullImage = loadImage("/res/skillfull.png");
      this.boardImage = loadImage("/res/tooleffect/skill/skill.png");
      updateFrame();

      // The demo race has the player plus seven cars from opponentCarIds row 6. Ids of 24 or more
      // are clamped to 24, and their image is 24. Other ids load image id + 1, so id 23 also loads
      // image 24.
      this.cars = new Actor[8];
      this.cars[0] = new Actor((byte) 2, true, null, this, (byte) 16);
      loadCarImage(3);
      for (int i = 1; i < this.cars.length; i++) {
        if (GameData.opponentCarIds[6][i - 1] >= 24) {
          this.cars[i] = new Actor((byte) 24, false, null, this, GameData.opponentCarIds[6][(i - 1)]);
          loadCarImage(24);
        } else {

          this.cars[i] = new Actor(GameData.opponentCarIds[6][(i - 1)], false, null, this, GameData.opponentCarIds[6][(i - 1)]);

          loadCarImage(GameData.opponentCarIds[6][(i - 1)] + 1);
        }
      }
      // Starting distances drop by 4 per car from 150, and cars 5 to 7 sit a further 4 back: 150,
      // 146, 142, 138, then 130, 126, 122. The 134 slot and style 5 are left free for the player,
      // who is placed there below.
      int distance = 150;
      for (int i = 1; i < this.cars.length; i++) {
        if (i < 5) {
          this.cars[i].rank = ((byte) i);
          this.cars[i].distance = distance;
        } else {
          this.cars[i].rank = ((byte) (i + 1));
          this.cars[i].distance = (distance - 4);
        }

        this.cars[i].currentSpeed = 200;
        distance -= 4;
      }
      this.cars[0].offset = 0;
      this.cars[1].offset = -120;
      this.cars[2].offset = -20;
      this.cars[3].offset = -80;
      this.cars[4].offset = 30;
      this.cars[5].offset = 0;
      this.cars[6].offset = -20;
      this.cars[7].offset = 120;

      this.cars[0].rank = 5;
      this.cars[0].distance = 134;

      this.cars[1].queue[0][0] = 0;
      this.cars[1].queue[0][1] = 1;

      this.cars[1].queue[1][0] = 0;
      this.cars[1].queue[1][1] = 1;

      this.cars[0].queue[0][0] = 0;
      this.cars[0].queue[0][1] = 1;
      this.cars[0].queue[1][0] = 0;
      this.cars[0].queue[1][1] = 1;

      this.cars[2].queue[0][0] = 6;
      this.cars[2].queue[0][1] = 1;
      this.cars[2].queue[1][0] = 6;
      this.cars[2].queue[1][1] = 1;

      this.cars[3].queue[0][0] = 0;
      this.cars[3].queue[0][1] = 1;
      this.cars[3].queue[1][0] = 0;
      this.cars[3].queue[1][1] = 1;

      this.cars[4].queue[0][0] = 0;
      this.cars[4].queue[0][1] = 1;
      this.cars[4].queue[1][0] = 0;
      this.cars[4].queue[1][1] = 1;

      this.cars[5].queue[0][0] = 0;
      this.cars[5].queue[0][1] = 1;
      this.cars[5].queue[1][0] = 0;
      this.cars[5].queue[1][1] = 1;

      this.cars[6].queue[0][0] = 4;
      this.cars[6].queue[0][1] = 1;
      this.cars[6].queue[1][0] = 4;
      this.cars[6].queue[1][1] = 1;

      this.cars[7].queue[0][0] = 7;
      this.cars[7].queue[0][1] = 1;
      this.cars[7].queue[1][0] = 7;
      this.cars[7].queue[1][1] = 1;

      this.mapImage = loadImage("/res/map3.png");

      Config.cameraRow = 3;
      this.track = new Config((byte) 2, this.cars[0], this.mapImage);
      this.track.load();
      this.track.prepare();
      this.track.setToolsEnabled(true);
      this.track.placeBoostPads();

      this.currentHeadImages = new Image[1];
      this.currentHeadImages[0] = loadImage("/res/headimg/1.png");
      this.lapImage = loadImage("/res/loop.png");
      this.raceTextImage = loadImage("/res/other.png");

      this.roadMoneyImage = loadImage("/res/roadmoney.png");
      updateFrame();

      this.tyreImage = loadImage("/res/tyre.png");
      this.carRiseImage = loadImage("/res/carrise.png");
      this.carAcceImage = loadImage("/res/caracce.png");
      this.carHitImage = loadImage("/res/carhit.png");
      updateFrame();

      this.carEdgeImage = loadImage("/res/caredge.png");
      this.badImage = loadImage("/res/bad.png");
      this.carSwerveImage = loadImage("/res/carswerve.png");
      updateFrame();

      this.carFountImage = loadImage("/res/carfount.png");

      this.maxAccelImage = loadImage("/res/maxacce.png");
      this.rankImage = loadImage("/res/list.png");

      updateFrame();

      this.speedDigitsImage = loadImage("/res/speednum.png");
      this.moneyDigitsImage = loadImage("/res/moneynum.png");

      updateFrame();
      this.raceHudImage = loadImage("/res/gamestart.png");

      this.directionImage = loadImage("/res/showdir.png");

      this.toolWordImage = loadImage("/res/toolword.png");

      updateFrame();
      this.smallToolImage = loadImage("/res/smalltool.png");

      updateFrame();

      this.demoTime = 0;

      this.lastFrameTime = 0L;

      this.cars[0].activeSkill = 1;
      // The demo player starts in state 1 with a very large boost, and a charged hud, which is
      // created above if missing.
      this.cars[0].addBoost(100000);
      this.hud.startSkill();
      this.hud.setCharge(1000);
    }
    // This is a separate if chain that runs after the one above. Screens 13 to 15 match nothing
    // above, so only their branch here runs. Screen 17 matched above, and the final branch
    // excludes it, so its nextScreen is left unset.
    if (screen == GameData.raceLoadScreenId) {
      this.musicTune = 3;
      // Stages whose number ends in 5, such as 5 or 15, are bonus rounds. Those start the player
      // 300 short of the track end on lap 3, with gameState 3.
      if (this.levelScript.getType() % 10 == 5) this.bonusRound = true;
      this.loadPhase = 1;
      updateFrame();

      // Every cached half image is dropped so only the one this variant needs is reloaded.
      if (this.portraitImages != null) {
        for (int i = 0; i < this.portraitImages.length; i++) {
          this.portraitImages[i] = null;
        }
      }
      System.gc();

      this.carRiseImage = loadImage("/res/carrise.png");
      this.carAcceImage = loadImage("/res/caracce.png");
      this.carEdgeImage = loadImage("/res/caredge.png");
      updateFrame();

      this.badImage = loadImage("/res/bad.png");
      this.carSwerveImage = loadImage("/res/carswerve.png");
      updateFrame();
      this.carFountImage = loadImage("/res/carfount.png");
      this.carHitImage = loadImage("/res/carhit.png");
      updateFrame();
      for (int i = 0; i < this.toolEffectImages.length; i++) {
        if (i != 1) {
          this.toolEffectImages[i] = loadImage("/res/tooleffect/" + i + ".png");
          this.frameRects[i] = loadFrameRects("/res/tooleffect/toolclip" + i + ".bin");
          this.frameData[i] = loadFrameData("/res/tooleffect/toolframe" + i + ".bin");
        }
      }
      updateFrame();
      this.lineImage = loadImage("/res/line.png");
      this.arkImage = loadImage("/res/ark.png");
      this.aimImage = loadImage("/res/aim.png");
      updateFrame();
      this.winImage = loadImage("/res/win.png");
      this.roadMoneyImage = loadImage("/res/roadmoney.png");
      this.toolNumberImage = loadImage("/res/toolnum.png");
      updateFrame();
      buildStoryRaceCars();
      this.track.setToolsEnabled(true);

      // Variant 0 uses hero 1's skill set (half/2, s2 and data1). Any other variant uses hero 0,
      // which has no level data.
      if (this.levelScript.variant == 0) {
        this.skillEffectImage = loadImage("/res/tooleffect/skill/1.png");
        this.skillRects = loadByteTable("/res/tooleffect/skill/1.bin");
        this.skillFrameData = loadByteTable("/res/tooleffect/skill/data1.bin");
        this.portraitImages[1] = loadImage("/res/half/2.png");
        this.skillTextImage = loadImage("/res/tooleffect/skill/s2.png");
        this.hud.skillIndex = 1;
      } else {
        this.skillRects = null;

        this.skillEffectImage = loadImage("/res/tooleffect/skill/0.png");

        this.portraitImages[0] = loadImage("/res/half/1.png");
        this.skillTextImage = loadImage("/res/tooleffect/skill/s1.png");
        this.hud.skillIndex = 0;
      }

      updateFrame();

      this.skillFullImage = loadImage("/res/skillfull.png");
      updateFrame();
      this.boardImage = loadImage("/res/tooleffect/skill/skill.png");
      updateFrame();
      this.nextScreen = GameData.raceScreenId;
      if (this.bonusRound) {
        this.gameState = ST_RACING;
        this.cars[0].distance = (this.track.getLength() - 100);
        this.cars[0].lap = Config.lapCount;
      } else {
        this.gameState = ST_COUNTDOWN;
      }
    } else if (screen == GameData.storyReturnScreenId) {
      this.musicTune = 3;
      // This branch only replays stages before the latest one reached. Step results other than 1
      // and 2 are skipped. A result of 1 ends the sequence and loads the map screen instead; the
      // return also skips the rest of this branch.
      if (this.currentStage != this.stageReached) {
        int stepResult = this.levelScript.skipEntry(this);
        while ((stepResult != 2) && (stepResult != 1)) {
          stepResult = this.levelScript.skipEntry(this);
        }
        if (stepResult == 1) {
          loadScreen(GameData.careerScreenId);
          return;
        }
      }
      // Race-only images and effect data are released and collected before the character images
      // load, so both sets never sit in memory together.
      this.loadPhase = 2;
      this.carRiseImage = null;
      this.carAcceImage = null;
      this.carEdgeImage = null;
      this.badImage = null;
      this.carSwerveImage = null;
      this.carFountImage = null;
      this.carHitImage = null;
      this.roadMoneyImage = null;

      updateFrame();
      for (int i = 0; i < this.toolEffectImages.length; i++) {
        this.toolEffectImages[i] = null;
        this.frameRects[i] = null;
        this.frameData[i] = null;
      }
      this.lineImage = null;
      this.arkImage = null;
      this.aimImage = null;
      this.toolNumberImage = null;
      this.skillEffectImage = null;
      this.skillFullImage = null;
      this.skillRects = null;
      this.skillTextImage = null;
      this.winImage = null;
      this.boardImage = null;
      updateFrame();
      System.gc();
      for (int i = 0; i < this.levelScript.characterIds.length; i++) {
        if (this.portraitImages[this.levelScript.characterIds[i]] == null) this.portraitImages[this.levelScript.characterIds[i]] = loadImage("/res/half/" + (this.levelScript.characterIds[i] + 1) + ".png");
        updateFrame();
      }
      updateFrame();

      this.nextScreen = GameData.raceScreenId;
      updateFrame();
    } else if (screen == GameData.mapChangeScreenId) {
      updateFrame();
      this.mapImage = null;
      // nextMapNumber is 1-based for the file and 0-based for Config. The existing track is
      // reused, so it must not be null.
      this.mapImage = loadImage("/res/map" + this.nextMapNumber + ".png");
      this.track.setMap((byte) (this.nextMapNumber - 1), this.mapImage);
      updateFrame();
      this.track.load();
      this.track.prepare();
      updateFrame();

      this.nextScreen = GameData.raceScreenId;
    } else if (screen != GameData.musicPromptScreenId) {

      // Every other screen becomes the next mode directly. Screens 13 to 15 instead queue raceScreenId.
      this.nextScreen = screen;
    }

    // pendingInput is cleared after loading, so any value set while loading is dropped.
    this.pendingInput = 0;
  }

  public final void run() {
    Runtime runtime = Runtime.getRuntime();
    // Runs the loop at most once every 100 ms
    while (true) {
      long frameStart = System.currentTimeMillis();
      updateFrame();

      // When used heap, meaning total minus free, passes 700000 bytes, a collection is requested
      // before the frame is timed.
      if (runtime.totalMemory() - runtime.freeMemory() > 700000L)
        System.gc();
      int workTime = (int) (System.currentTimeMillis() - frameStart);

      try {
        // The frame sleeps only for the time left in the 100 ms budget. If the work took 30 ms it
        // sleeps 70, and if it took 100 ms or more it does not sleep.
        if (workTime < 100)
          Thread.sleep(100 - workTime);
      } catch (InterruptedException ignored) {
      }
    }
  }

   // One frame: pause handling, the open dialog, running animations and the current screen's update.
   private void updateFrame() {
      // While paused, only a select press (bit 256) resumes, and every other press is thrown away.
      if (!this.running) {
         if ((this.pendingInput & 256) == 256) {
            this.running = true;
            if (this.musicOn) {
               this.playMusic();
            }
         }

         this.pendingInput = 0;
      } else if (this.currentScreen == 0) {
         this.elapsed = (int)(System.currentTimeMillis() - this.lastFrameTime);
         if (this.elapsed > 3000) {
            this.lastFrameTime = System.currentTimeMillis();
            this.logoIndex++;
            if (!this.loadLogo()) {
               this.logoIndex = 0;
               this.pendingInput = 0;
               this.loadScreen(GameData.SCREEN_START);
            }
         }
      } else {
         // Labelled so that a finished level or a crash in the levelScript branch can skip this frame's
         // screen update, after it has already loaded a new screen or opened a dialog.
         frame: {
            if (this.overlayFlags != 0) {
               dialog: {
                  if ((this.overlayFlags & 4) == 4) {
                     boolean gameFinished = false;
                     // These dialogs show the back label. Dialog 26 shows it only when no press is
                     // being held off.
                     if ((this.dialogId == 6
                           || this.dialogId == 15
                           || this.dialogId == 26 && this.tipOpenTime == 0L
                           || this.dialogId == 1
                           || this.dialogId == 3)
                        && this.rightSoftKey != GameData.backText) {
                        this.rightSoftKey = GameData.backText;
                     }

                     // Every dialog except 26 and 15 shows the confirm label. Without a confirm
                     // label, a select press does nothing (see the leftSoftKey check further down).
                     if (this.dialogId != 26 && this.dialogId != 15 && this.leftSoftKey != GameData.confirmText) {
                        this.leftSoftKey = GameData.confirmText;
                     }

                     this.checkPointerInput();
                     int itemCount = this.commandLabels == null ? 0 : this.commandLabels.length;
                     // input is ignored until the dialog has fully opened
                     if (this.columnCount != this.shownColumns) {
                        this.pendingInput = 0;
                        this.leftSoftKey = null;
                        this.rightSoftKey = null;
                     }

                     // While a reward is still being counted up, dialog 20 cannot be dismissed.
                     if (this.dialogId == 20 && this.rewardLeft != 0) {
                        this.pendingInput = 0;
                     }

                     // Dialog 26 opens at full size at once. After a press it ignores input for
                     // one second, so a single key press is not read twice.
                     if (this.dialogId == 26) {
                        this.shownColumns = this.columnCount;
                        this.shownRows = this.dialogRows;
                        if (this.tipOpenTime != 0L) {
                           this.pendingInput = 0;
                           if (System.currentTimeMillis() - this.tipOpenTime > 1000L) {
                              this.tipOpenTime = 0L;
                           }
                        }
                     }

                     // Pays the reward in steps of bonusStep coins, one step per frame once the
                     // dialog is fully open. For example, a reward of 25 gives bonusStep 5, which
                     // is paid over five frames until rewardLeft reaches 0.
                     if (this.columnCount == this.shownColumns && this.dialogId == 20 && this.rewardLeft != 0) {
                        this.addMoney(this.rewardLeft - this.bonusStep >= 0 ? this.bonusStep : this.rewardLeft);
                        this.rewardLeft -= this.bonusStep;
                        if (this.rewardLeft < 0) {
                           this.rewardLeft = 0;
                        }

                        if (this.rewardLeft != 0) {
                           this.pendingInput = 0;
                        }
                     }

                     // Select (bit 256 or 16) is handled in the else branch. Everything here deals
                     // with the other keys.
                     if ((this.pendingInput & 256) != 256 && (this.pendingInput & 16) != 16) {
                        // The other soft key closes the dialog only when a back label is showing.
                        // For dialog 20 it also commits the result, as select does, except that a
                        // finished task reopens as dialog 25 instead of going back to the task
                        // list.
                        if ((this.pendingInput & 512) == 512) {
                           if (this.rightSoftKey != null) {
                              this.overlayFlags ^= 4;
                           }

                           if (this.dialogId == 20) {
                              if (this.mode == 1) {
                                 // Only clearing the furthest unlocked level moves progress
                                 // forward. Replaying an earlier level does not.
                                 if (this.stageReached == this.levelScript.levelIndex) {
                                    this.stageReached++;
                                    this.saveProgress();
                                    // Finishing level 13 ends the career, and the ending screen
                                    // replaces the career screen.
                                    if (this.stageReached == 14) {
                                       this.loadScreen(GameData.SCREEN_ENDING);
                                       gameFinished = true;
                                    }
                                 }

                                 if (!gameFinished) {
                                    this.loadScreen(GameData.SCREEN_CAREER);
                                 }
                              } else if (this.mode == 2) {
                                 if (!this.completed[this.selectedIndex]) {
                                    this.completed[this.selectedIndex] = true;
                                    this.saveProgress();
                                 }

                                 this.openDialog(25, GameData.taskResultLabels[0] + GameData.retryPrompts[0]);
                              } else {
                                 this.saveProgress();
                                 this.openDialog(24, null);
                              }
                           }
                        } else if ((this.pendingInput & 4) == 4) {
                           // Help pages wrap within 0 to 3, and a new page starts scrolled to the
                           // top.
                           if (this.dialogId == 5) {
                              this.arrowTick--;
                              if (this.arrowTick < 0) {
                                 this.arrowTick = 3;
                              }

                              this.arrowPhase = 0;
                           }

                           // Dialog 2 pages wrap within 0 to 5.
                           if (this.dialogId == 2) {
                              this.rankingPage--;
                              if (this.rankingPage < 0) {
                                 this.rankingPage = 5;
                              }
                           }
                        } else if ((this.pendingInput & 1) == 1) {
                           if (itemCount != 0) {
                              this.optionIndex--;
                              if (this.optionIndex < 0) {
                                 this.optionIndex = itemCount - 1;
                              }
                           }

                           // In dialog 4, either cursor key toggles the alternate layout and
                           // applies it immediately.
                           if (this.dialogId == 4) {
                              this.musicOn = !this.musicOn;
                              if (!this.musicOn) {
                                 this.stopMusic();
                              } else {
                                 this.playMusic();
                              }
                           }

                           if (this.dialogId == 5) {
                              this.arrowPhase--;
                              if (this.arrowPhase < 0) {
                                 this.arrowPhase = 0;
                              }
                           }
                        } else if ((this.pendingInput & 8) == 8) {
                           if (this.dialogId == 5) {
                              this.arrowTick++;
                              if (this.arrowTick > 3) {
                                 this.arrowTick = 0;
                              }

                              this.arrowPhase = 0;
                           }

                           if (this.dialogId == 2) {
                              this.rankingPage++;
                              if (this.rankingPage > 5) {
                                 this.rankingPage = 0;
                              }
                           }
                        } else if ((this.pendingInput & 2) == 2) {
                           if (itemCount != 0) {
                              this.optionIndex++;
                              if (this.optionIndex >= itemCount) {
                                 this.optionIndex = 0;
                              }
                           }

                           if (this.dialogId == 4) {
                              this.musicOn = !this.musicOn;
                              if (!this.musicOn) {
                                 this.stopMusic();
                              } else {
                                 this.playMusic();
                              }
                           }

                           if (this.dialogId == 5) {
                              // rows that fit in the list area
                              int pageLines = 186 / (fontHeight + 1);
                              this.arrowPhase++;
                              // Stops scrolling once the last entry is visible. With 25 entries
                              // and 10 visible rows, arrowPhase stops at 15; a page that fits stays at 0.
                              if (this.arrowPhase + pageLines >= this.helpPages[this.arrowTick].length) {
                                 this.arrowPhase = (byte)Math.max(0, this.helpPages[this.arrowTick].length - pageLines);
                              }
                           }
                        }
                     } else {
                        // Without a confirm label, select is ignored. Leaving the block early also
                        // skips the input reset below, so the press stays pending for the screen
                        // update.
                        if (this.leftSoftKey == null) {
                           break dialog;
                        }

                        // Select closes every dialog except 26, which stays open.
                        if (this.dialogId != 26) {
                           this.overlayFlags ^= 4;
                        }

                        // On the race screen, closing dialogs 4 and 5, or dialog 28 with any
                        // choice other than the first, goes back to dialog 21.
                        if (this.currentScreen == GameData.SCREEN_RACE
                           && (this.dialogId == 4 || this.dialogId == 5 || this.dialogId == 5 || this.dialogId == 28 && this.optionIndex != 0)) {
                           this.openDialog(21, null);
                        }

                        if (this.dialogId == 7) {
                           if (this.optionIndex == 0) {
                              this.midlet.exitApp();
                           }
                        } else if (this.dialogId == 3) {
                           switch (this.optionIndex) {
                              case 0:
                                 this.loadScreen(GameData.SCREEN_BUY_CAR);
                                 break;
                              case 1:
                                 this.loadScreen(GameData.SCREEN_PART_SHOP);
                                 break;
                              case 2:
                                 this.loadScreen(GameData.SCREEN_TUNING);
                                 break;
                              default:
                                 break;
                           }
                        } else if (this.dialogId != 13) {
                           if (this.dialogId == 10) {
                              switch (this.optionIndex) {
                                 case 0:
                                    this.loadScreen(GameData.SCREEN_RACE);
                                    break;
                                 case 1:
                                    this.midlet.exitApp();
                                    break;
                                 default:
                                    break;
                              }
                           } else if (this.dialogId == 11) {
                              switch (this.optionIndex) {
                                 case 0:
                                    this.mode = 1;
                                    // A level other than the current one can be re-entered only
                                    // when one of its tiles has a value above 9.
                                    if (this.currentStage != this.stageReached) {
                                       boolean replayable = false;
                                       for (int i = 0; i < LevelData.levelScripts[this.currentStage].length; i++) {
                                          if (LevelData.levelScripts[this.currentStage][i] > 9) {
                                             replayable = true;
                                             break;
                                          }
                                       }

                                       if (!replayable) {
                                          this.openDialog(15, GameData.cannotReenter);
                                          break;
                                       }
                                    }

                                    this.loadScreen(GameData.SCREEN_PRE_RACE);
                                    break;
                                 case 1:
                                    this.mode = 2;
                                    this.loadScreen(GameData.SCREEN_TASKS);
                                    break;
                                 case 2:
                                    this.loadScreen(GameData.SCREEN_PART_SHOP);
                                    break;
                                 case 3:
                                    this.loadScreen(GameData.SCREEN_TUNING);
                                    break;
                                 default:
                                    break;
                              }
                           } else if (this.dialogId == 18) {
                              // Choice 0 fits the chosen part to every car. Any other choice fits
                              // it only to the selected car.
                              if (this.optionIndex != 0) {
                                 int owned = 0;

                                 for (int i = 0; i < this.ownedParts[this.partSlot].length; i++) {
                                    if (this.ownedParts[this.partSlot][i]) {
                                       // partChoice counts owned parts only. For example, a
                                       // partChoice of 2 picks the third owned part in this slot.
                                       if (this.partChoice == owned) {
                                          this.assignments[this.selectedCar][this.partSlot] = (byte)i;
                                          this.computeStats(this.selectedCar);
                                          break;
                                       }

                                       owned++;
                                    }
                                 }

                                 // Converts stat values on a 0 to 999 scale into pixel widths of
                                 // the bar image. A target of 500 on a 100-pixel bar gives 50
                                 // pixels.
                                 for (int i = 0; i < this.barWidths.length; i++) {
                                    this.barWidths[i] = this.barTargets[i] * this.barImages[0].getWidth() / 999;
                                 }

                                 this.saveProgress();
                                 this.openDialog(15, GameData.replaceSuccessText);
                              } else {
                                 int owned = 0;

                                 for (int i = 0; i < this.ownedParts[this.partSlot].length; i++) {
                                    if (this.ownedParts[this.partSlot][i]) {
                                       if (this.partChoice == owned) {
                                          for (int car = 0; car < this.carCount; car++) {
                                             this.assignments[car][this.partSlot] = (byte)i;
                                             this.computeStats(this.selectedCar);
                                          }
                                       }

                                       owned++;
                                    }
                                 }

                                 for (int i = 0; i < this.barWidths.length; i++) {
                                    this.barWidths[i] = this.barTargets[i] * this.barImages[0].getWidth() / 999;
                                 }

                                 this.saveProgress();
                                 this.openDialog(15, GameData.replaceAllSuccessText);
                              }

                              // Clears the shown bar values after any part change.
                              for (int i = 0; i < this.barValues.length; i++) {
                                 this.barValues[i] = 0;
                              }
                           } else if (this.dialogId == 20) {
                              if (this.mode == 1) {
                                 if (this.stageReached == this.levelScript.levelIndex) {
                                    this.stageReached++;
                                    this.saveProgress();
                                    if (this.stageReached == 14) {
                                       this.loadScreen(GameData.SCREEN_ENDING);
                                       gameFinished = true;
                                    }
                                 }

                                 if (!gameFinished) {
                                    this.loadScreen(GameData.SCREEN_CAREER);
                                 }
                              } else if (this.mode == 2) {
                                 if (!this.completed[this.selectedIndex]) {
                                    this.completed[this.selectedIndex] = true;
                                    this.saveProgress();
                                 }

                                 this.loadScreen(GameData.SCREEN_TASKS);
                              } else {
                                 this.saveProgress();
                                 this.openDialog(24, null);
                              }
                           } else if (this.dialogId == 21) {
                              if (this.optionIndex == 1) {
                                 this.openDialog(5, null);
                              } else if (this.optionIndex == 2) {
                                 this.openDialog(4, null);
                              } else if (this.optionIndex == 3) {
                                 this.openDialog(28, null);
                              } else if (this.optionIndex != 4 && this.optionIndex == 5) {
                              }
                           } else if (this.dialogId == 22) {
                              // The price is deducted by passing a negative amount to addMoney.
                              // Which item is bought depends on the screen: a part on the part
                              // shop, otherwise a car from availableIds.
                              if (this.optionIndex == 0) {
                                 if (this.currentScreen == GameData.SCREEN_PART_SHOP) {
                                    this.addMoney(-GameData.upgradePartPrices[this.partGroup][this.partIndex]);
                                    this.ownedParts[this.partGroup][this.partIndex] = true;
                                    this.saveProgress();
                                    this.openDialog(15, GameData.buySuccessText);
                                 } else {
                                    this.addMoney(-GameData.carPrices[this.availableIds[this.shopIndex]]);
                                    // The entry stores the car index plus 1, the same offset used
                                    // by the new-game ownedCarIds values.
                                    this.addOwnedCar((byte)(this.availableIds[this.shopIndex] + 1));
                                    this.unlocked[this.availableIds[this.shopIndex]] = true;
                                    this.saveProgress();
                                    this.openDialog(15, GameData.buySuccessText);
                                 }
                              }
                           } else if (this.dialogId == 23) {
                              if (this.optionIndex == 0) {
                                 // -1 empties the slot. Stats are then recomputed and the part
                                 // menu is rebuilt.
                                 this.assignments[this.selectedCar][this.partSlot] = -1;
                                 this.computeStats(this.selectedCar);
                                 this.previewPart();
                              }
                           } else if (this.dialogId == 24) {
                              switch (this.optionIndex) {
                                 case 0:
                                    this.restartRace();
                                    break;
                                 case 1:
                                    this.loadScreen(GameData.SCREEN_TRACKS);
                                    break;
                                 case 2:
                                    this.loadScreen(GameData.SCREEN_MENU);
                                    break;
                                 default:
                                    break;
                              }
                           } else if (this.dialogId == 25) {
                              if (this.optionIndex == 0) {
                                 this.restartRace();
                              } else {
                                 this.loadScreen(GameData.SCREEN_CAREER);
                              }
                           } else if (this.dialogId == 2) {
                              if (this.currentScreen == GameData.SCREEN_RACE) {
                                 this.tryAdvance();
                              }
                           } else if (this.dialogId == 27) {
                              if (this.optionIndex == 0) {
                                 this.loadScreen(GameData.SCREEN_MENU);
                              }
                           } else if (this.dialogId == 28) {
                              if (this.optionIndex == 0) {
                                 if (this.mode == 0) {
                                    this.loadScreen(GameData.SCREEN_MENU);
                                 } else {
                                    this.loadScreen(GameData.SCREEN_CAREER);
                                 }
                              }
                           } else if (this.dialogId == 1) {
                              if (this.optionIndex == 0) {
                                 if (this.introSeen) {
                                    this.loadScreen(GameData.SCREEN_CAREER);
                                 } else {
                                    this.loadScreen(GameData.SCREEN_INTRO);
                                 }
                              } else {
                                 // Any choice other than continuing asks for confirmation in
                                 // dialog 29 before anything is wiped. The select press is
                                 // consumed here.
                                 this.openDialog(29, null);
                                 this.pendingInput = 0;
                              }
                           } else if (this.dialogId == 29 && this.optionIndex == 0) {
                              // start a new game: clear records, owned items and progress
                              for (int row = 0; row < this.bestTimes.length; row++) {
                                 for (int col = 0; col < this.bestTimes[row].length; col++) {
                                    this.bestTimes[row][col] = -1;
                                    this.bestNames[row][col] = "";
                                 }
                              }

                              // Records are reset to -1 with empty labels before the menu state is
                              // reset.
                              this.saveBestTimes();
                              this.careerStarted = false;

                              for (int row = 0; row < this.ownedParts.length; row++) {
                                 for (int col = 0; col < this.ownedParts[row].length; col++) {
                                    this.ownedParts[row][col] = false;
                                 }
                              }

                              for (int i = 1; i < this.unlocked.length; i++) {
                                 this.unlocked[i] = false;
                              }

                              // Index 0 is set again after the loop above, which started at 1.
                              this.unlocked[0] = true;
                              this.unlocked[4] = true;
                              this.unlocked[7] = true;
                              this.unlocked[10] = true;
                              this.unlocked[13] = true;
                              this.unlocked[16] = true;

                              for (int i = 0; i < this.completed.length; i++) {
                                 this.completed[i] = false;
                              }

                              // A new game starts with six cars. Each ownedCarIds value is one more
                              // than one of the unlocked indices (0, 4, 7, 10, 13 and 16).
                              this.carCount = 6;
                              this.ownedCarIds = new byte[this.carCount];
                              this.ownedCarIds[0] = 1;
                              this.ownedCarIds[1] = 5;
                              this.ownedCarIds[2] = 8;
                              this.ownedCarIds[3] = 11;
                              this.ownedCarIds[4] = 14;
                              this.ownedCarIds[5] = 17;
                              // Seven part slots per car, all starting empty (-1).
                              this.assignments = new byte[this.carCount][7];

                              for (int slot = 0; slot < 7; slot++) {
                                 for (int car = 0; car < this.carCount; car++) {
                                    this.assignments[car][slot] = -1;
                                 }
                              }

                              this.stageReached = 0;
                              this.coinCount = 0;

                              for (int i = 0; i < 8; i++) {
                                 this.itemTipShown[i] = false;
                              }

                              for (int i = 0; i < this.tipShown.length; i++) {
                                 this.tipShown[i] = false;
                              }

                              this.introSeen = false;
                              this.saveProgress();
                              this.loadScreen(GameData.SCREEN_INTRO);
                           }
                        }
                     }

                     // Cycles from 0 to 3 on every frame that a dialog is open.
                     this.arrowSpacing++;
                     if (this.arrowSpacing > 3) {
                        this.arrowSpacing = 0;
                     }

                     // The dialog consumes the input, so the screen update below does not act on
                     // it too.
                     this.pendingInput = 0;
                  }
               }

               // Step animations. Each running animation advances one step per frame, and its
               // counter returns to -1 when it ends. Soft key labels are hidden while animations
               // play.
               if ((this.overlayFlags & 1) == 1) {
                  if (this.leftSoftKey != null) {
                     this.leftSoftKey = null;
                  }

                  if (this.rightSoftKey != null) {
                     this.rightSoftKey = null;
                  }

                  if ((this.animFlags & 1) == 1) {
                     this.shakeStep++;
                     if (this.shakeStep >= this.shakeOffsets.length) {
                        this.shakeStep = -1;
                        this.animFlags ^= 1;
                     }
                  }

                  // The panel drops into place over panelDropSteps (9) steps. In steps 6 to 8 the panel
                  // flips each step and its clip height shrinks by thirds; a height of 90 gives
                  // 60, 30 and then 0.
                  if ((this.animFlags & 2) == 2) {
                     this.panelDropStep++;
                     if (this.panelDropStep >= this.panelDropSteps) {
                        this.panelDropStep = -1;
                        this.animFlags ^= 2;
                     } else {
                        switch (this.panelDropStep) {
                           case 0:
                              this.panelY = (short)(-GameData.partsSpriteRects[0][3] >> 1);
                              this.badgeVisible = false;
                              this.clipHeight = GameData.partsSpriteRects[5][3];
                              break;
                           case 1:
                              this.panelY = 0;
                              break;
                           case 2:
                              this.panelY = 6;
                              break;
                           case 3:
                              this.panelY = 4;
                              break;
                           case 4:
                              this.panelY = 2;
                              break;
                           case 5:
                              this.panelY = 0;
                              break;
                           case 6:
                              this.badgeVisible = !this.badgeVisible;
                              this.clipHeight = (short)((GameData.partsSpriteRects[5][3] << 1) / 3);
                              break;
                           case 7:
                              this.badgeVisible = !this.badgeVisible;
                              this.clipHeight = (short)(GameData.partsSpriteRects[5][3] / 3);
                              break;
                           case 8:
                              this.badgeVisible = !this.badgeVisible;
                              this.clipHeight = 0;
                              break;
                           default:
                              break;
                        }
                     }
                  }

                  // Slide-in of the menu pieces, using 240 as the right edge. The last step raises
                  // animation bit 16, so the part animation follows straight on.
                  if ((this.animFlags & 4) == 4) {
                     this.boostEffect++;
                     if (this.boostEffect >= this.slideInSteps) {
                        this.boostEffect = -1;
                        this.animFlags ^= 4;
                     } else {
                        switch (this.boostEffect) {
                           case 0:
                              this.leftX = (short)(-GameData.partsSpriteRects[1][2]);
                              this.rightPieceX = 240;
                              this.carListY = 0;
                              this.topBadge = -1;
                              this.middleBadge = -1;
                              this.iconX = 240;
                              break;
                           case 1:
                              this.leftX = (short)(-GameData.partsSpriteRects[1][2] >> 1);
                              this.rightPieceX = (short)(240 - (GameData.partsSpriteRects[2][2] >> 1));
                              break;
                           case 2:
                              this.leftX = 0;
                              this.rightPieceX = (short)(240 - GameData.partsSpriteRects[2][2]);
                              this.topBadge = 0;
                              break;
                           case 3:
                              this.leftX = -2;
                              this.rightPieceX = (short)(240 - GameData.partsSpriteRects[2][2] + 2);
                              this.topBadge = 1;
                              break;
                           case 4:
                              this.leftX = 0;
                              this.rightPieceX = (short)(240 - GameData.partsSpriteRects[2][2]);
                              this.topBadge = -1;
                              break;
                           case 5:
                              this.leftX = -2;
                              this.rightPieceX = (short)(240 - GameData.partsSpriteRects[2][2] + 2);
                              break;
                           case 6:
                              this.leftX = 0;
                              this.rightPieceX = (short)(240 - GameData.partsSpriteRects[2][2]);
                              this.middleBadge = 0;
                              break;
                           case 7:
                              this.middleBadge = 1;
                              this.carListY = (short)(GameData.partsSpriteRects[2][3] >> 1);
                              break;
                           case 8:
                              this.middleBadge = 2;
                              this.carListY = GameData.partsSpriteRects[2][3];
                              break;
                           case 9:
                              this.middleBadge = -1;
                              this.carListY = (short)(GameData.partsSpriteRects[2][3] - 2);
                              break;
                           case 10:
                              this.carListY = GameData.partsSpriteRects[2][3];
                              break;
                           case 11:
                              this.carListY = (short)(GameData.partsSpriteRects[2][3] - 2);
                              break;
                           case 12:
                              this.carListY = GameData.partsSpriteRects[2][3];
                              this.startAnimation((short)16);
                              break;
                           default:
                              break;
                        }
                     }
                  }

                  // Over steps 1 to 5, each stat bar moves toward its target width, which is
                  // scaled from the 0 to 999 range. After that the icon of the selected car
                  // settles against the right edge.
                  if ((this.animFlags & 16) == 16) {
                     this.statBarStep++;
                     if (this.statBarStep >= this.statBarSteps) {
                        this.statBarStep = -1;
                        this.animFlags ^= 16;
                     } else {
                        switch (this.statBarStep) {
                           case 0:
                              this.bottomBadge = -1;
                              this.iconX = 240;
                              break;
                           case 1:
                              this.bottomBadge = 0;

                              for (int i = 0; i < this.barWidths.length; i++) {
                                 // The last argument is the current step, from 1 to 5.
                                 this.barWidths[i] = moveToward(
                                    this.barWidths[i], this.barTargets[i] * this.barImages[0].getWidth() / 999, 5, 1
                                 );
                              }
                              break;
                           case 2:
                              this.bottomBadge = 1;

                              for (int i = 0; i < this.barWidths.length; i++) {
                                 this.barWidths[i] = moveToward(
                                    this.barWidths[i], this.barTargets[i] * this.barImages[0].getWidth() / 999, 5, 2
                                 );
                              }
                              break;
                           case 3:
                              this.bottomBadge = 3;

                              for (int i = 0; i < this.barWidths.length; i++) {
                                 this.barWidths[i] = moveToward(
                                    this.barWidths[i], this.barTargets[i] * this.barImages[0].getWidth() / 999, 5, 3
                                 );
                              }
                              break;
                           case 4:
                              this.bottomBadge = 2;

                              for (int i = 0; i < this.barWidths.length; i++) {
                                 this.barWidths[i] = moveToward(
                                    this.barWidths[i], this.barTargets[i] * this.barImages[0].getWidth() / 999, 5, 4
                                 );
                              }
                              break;
                           case 5:
                              this.bottomBadge = 1;

                              for (int i = 0; i < this.barWidths.length; i++) {
                                 this.barWidths[i] = moveToward(
                                    this.barWidths[i], this.barTargets[i] * this.barImages[0].getWidth() / 999, 5, 5
                                 );
                              }
                              break;
                           case 6:
                              this.bottomBadge = 3;
                              break;
                           case 7:
                              this.bottomBadge = 3;
                              this.iconX = 235;
                              break;
                           case 8:
                              this.bottomBadge = -1;
                              this.iconX = (short)(240 - this.carListImages[this.selectedCar].getWidth() - 2);
                              break;
                           case 9:
                              this.iconX = (short)(240 - this.carListImages[this.selectedCar].getWidth());
                              break;
                           case 10:
                              this.iconX = (short)(240 - this.carListImages[this.selectedCar].getWidth() - 2);
                              break;
                           case 11:
                              this.iconX = (short)(240 - this.carListImages[this.selectedCar].getWidth());
                              break;
                           default:
                              break;
                        }
                     }
                  }

                  // The car preview rises from y = 320 by the height of its image and bounces by 2
                  // pixels, while previewX follows the frame widths in partsSpriteRects rows 8 to 11.
                  if ((this.animFlags & 8) == 8) {
                     this.previewStep++;
                     if (this.previewStep >= this.previewSteps) {
                        this.previewStep = -1;
                        this.animFlags ^= 8;
                     } else {
                        switch (this.previewStep) {
                           case 0:
                              this.portraitY = 320;
                              this.previewFrame = 0;
                              this.bannerHeight = 0;
                              this.previewX = 240;
                              break;
                           case 1:
                              this.portraitY = (short)(320 - this.portraitImages[this.heroIndex].getHeight() / 3);
                              break;
                           case 2:
                              this.portraitY = (short)(320 - this.portraitImages[this.heroIndex].getHeight() + 2);
                              this.previewX = (short)(240 - GameData.partsSpriteRects[8][2] - GameData.partsSpriteRects[12][2]);
                              break;
                           case 3:
                              this.portraitY = (short)(320 - this.portraitImages[this.heroIndex].getHeight());
                              this.previewX = (short)(240 - GameData.partsSpriteRects[8][2] - GameData.partsSpriteRects[12][2] + 2);
                              break;
                           case 4:
                              this.portraitY = (short)(320 - this.portraitImages[this.heroIndex].getHeight() + 2);
                              break;
                           case 5:
                              this.portraitY = (short)(320 - this.portraitImages[this.heroIndex].getHeight());
                              this.previewX = (short)(240 - GameData.partsSpriteRects[8][2] - GameData.partsSpriteRects[12][2] + 2);
                              break;
                           case 6:
                              this.portraitY = (short)(320 - this.portraitImages[this.heroIndex].getHeight() + 2);
                              this.previewX = (short)(240 - GameData.partsSpriteRects[9][2] - GameData.partsSpriteRects[12][2]);
                              this.previewFrame = 1;
                              break;
                           case 7:
                              this.portraitY = (short)(320 - this.portraitImages[this.heroIndex].getHeight());
                              this.previewX = (short)(240 - GameData.partsSpriteRects[10][2] - GameData.partsSpriteRects[12][2]);
                              this.previewFrame = 2;
                              break;
                           case 8:
                              this.previewX = (short)(240 - GameData.partsSpriteRects[11][2] - GameData.partsSpriteRects[12][2]);
                              this.previewFrame = 3;
                              break;
                           case 9:
                              this.previewX = (short)(240 - GameData.partsSpriteRects[10][2] - GameData.partsSpriteRects[12][2]);
                              this.previewFrame = 6;
                              break;
                           case 10:
                              this.previewX = (short)(240 - GameData.partsSpriteRects[9][2] - GameData.partsSpriteRects[12][2]);
                              this.previewFrame = 5;
                              break;
                           case 11:
                              this.previewX = (short)(240 - GameData.partsSpriteRects[8][2] - GameData.partsSpriteRects[12][2]);
                              this.previewFrame = 0;
                              break;
                           case 12:
                              this.bannerHeight = (short)(this.bannerImages[0].getWidth() >> 1);
                              break;
                           case 13:
                              this.bannerHeight = (short)this.bannerImages[0].getWidth();
                              break;
                           case 14:
                              this.bannerHeight = (short)this.bannerImages[0].getWidth();
                              break;
                           default:
                              break;
                        }
                     }
                  }

                  // panelRows reaches panelRowsTarget in quarters. For example, a panelRowsTarget of 8 gives 0,
                  // 0, 0, 2, 4, 6 and then 8.
                  if ((this.animFlags & 32) == 32) {
                     this.panelGrowStep++;
                     if (this.panelGrowStep >= this.panelGrowSteps) {
                        this.panelGrowStep = -1;
                        this.animFlags ^= 32;
                     } else {
                        switch (this.panelGrowStep) {
                           case 0:
                              this.panelRows = 0;
                              break;
                           case 1:
                              this.panelRows = 0;
                              break;
                           case 2:
                              this.panelRows = 0;
                              break;
                           case 3:
                              this.panelRows = (byte)(this.panelRowsTarget / 4);
                              break;
                           case 4:
                              this.panelRows = (byte)((this.panelRowsTarget << 1) / 4);
                              break;
                           case 5:
                              this.panelRows = (byte)(this.panelRowsTarget * 3 / 4);
                              break;
                           case 6:
                              this.panelRows = this.panelRowsTarget;
                              break;
                           default:
                              break;
                        }
                     }
                  }

                  // The task panel slides in from the left and then settles vertically.
                  if ((this.animFlags & 64) == 64) {
                     this.taskPanelStep++;
                     if (this.taskPanelStep >= this.taskPanelSteps) {
                        this.taskPanelStep = -1;
                        this.animFlags ^= 64;
                     } else {
                        switch (this.taskPanelStep) {
                           case 0:
                              this.taskPanelY = (short)(-GameData.shopPanelRects[16][3]);
                              this.centerGap = 120;
                              this.taskPanelRows = 0;
                              break;
                           case 1:
                              this.taskPanelY = (short)(-GameData.shopPanelRects[16][3] + 3);
                              break;
                           case 2:
                              this.taskPanelY = 0;
                              break;
                           case 3:
                              this.taskPanelY = 3;
                              break;
                           case 4:
                              this.taskPanelY = 0;
                              this.taskPanelRows = 1;
                              break;
                           case 5:
                              this.taskPanelRows = 2;
                              break;
                           case 6:
                              this.taskPanelRows = 3;
                              break;
                           case 7:
                              this.taskPanelRows = 2;
                              break;
                           case 8:
                              this.taskPanelRows = 3;
                              this.centerGap = 116;
                              break;
                           case 9:
                              this.centerGap = 2;
                              break;
                           case 10:
                              this.centerGap = 0;
                              break;
                           case 11:
                              this.centerGap = 2;
                              break;
                           case 12:
                              // If the first 29 tasks are all completed, selectedIndex stays 0.
                              this.centerGap = 0;
                              // preselect the first task not yet completed
                              this.selectedIndex = 0;

                              for (int i = 0; i < 29; i++) {
                                 if (!this.completed[i]) {
                                    this.selectedIndex = (byte)i;
                                    break;
                                 }
                              }
                              break;
                           default:
                              break;
                        }
                     }
                  }

                  // The boost amount falls in fifths while its duration doubles. For example, a
                  // menuEdgeRows of 50 gives amounts 50, 40, 30, 20, 10 and 0, then durations 15, 30,
                  // 60 and 120.
                  if ((this.animFlags & 128) == 128) {
                     this.menuOpenStep++;
                     if (this.menuOpenStep >= this.menuOpenSteps) {
                        this.menuOpenStep = -1;
                        this.animFlags ^= 128;
                     } else {
                        switch (this.menuOpenStep) {
                           case 0:
                              this.menuEdgeShown = this.menuEdgeRows;
                              this.menuRowX = 0;
                              break;
                           case 1:
                              this.menuEdgeShown = (byte)((this.menuEdgeRows << 2) / 5);
                              break;
                           case 2:
                              this.menuEdgeShown = (byte)(this.menuEdgeRows * 3 / 5);
                              break;
                           case 3:
                              this.menuEdgeShown = (byte)((this.menuEdgeRows << 1) / 5);
                              break;
                           case 4:
                              this.menuEdgeShown = (byte)(this.menuEdgeRows / 5);
                              break;
                           case 5:
                              this.menuEdgeShown = 0;
                              break;
                           case 6:
                              this.menuRowX = 15;
                              break;
                           case 7:
                              this.menuRowX = 30;
                              break;
                           case 8:
                              this.menuRowX = 60;
                              break;
                           case 9:
                              this.menuRowX = 120;
                              this.menuLabelX = 120;
                              // The last step raises input bit 1 and, for a slot of row type 3,
                              // opens dialog 3.
                              this.startAnimation((short)1);
                              if (this.rowTypes[this.menuRow] == 3) {
                                 this.openDialog(3, null);
                              }
                              break;
                           default:
                              break;
                        }
                     }
                  }

                  // Plays frames 0 to 3 once, then returns to frame 0.
                  if ((this.animFlags & 256) == 256) {
                     this.cursorStep++;
                     if (this.cursorStep >= this.cursorSteps) {
                        this.cursorStep = -1;
                        this.animFlags ^= 256;
                     } else {
                        switch (this.cursorStep) {
                           case 0:
                              this.cursorFrame = 0;
                              break;
                           case 1:
                              this.cursorFrame = 1;
                              break;
                           case 2:
                              this.cursorFrame = 2;
                              break;
                           case 3:
                              this.cursorFrame = 3;
                              break;
                           case 4:
                              this.cursorFrame = 0;
                              break;
                           default:
                              break;
                        }
                     }
                  }

                  if ((this.animFlags & 512) == 512) {
                     // dialog opening: grow height, scale width along with it
                     this.shownColumns += 4;
                     // The product is computed as an int before the narrowing cast. For example, a
                     // full size of 80 by 120 with 4 shown rows gives a width of 6. columnCount
                     // must be nonzero while this bit is set, or the division fails.
                     this.shownRows = (byte)(this.shownColumns * this.dialogRows / this.columnCount);
                     boolean opened;
                     if (this.shownColumns >= this.columnCount) {
                        this.shownColumns = this.columnCount;
                        this.shownRows = this.dialogRows;
                        opened = true;
                     } else {
                        opened = false;
                     }

                     if (opened) {
                        this.animFlags ^= 512;
                     }
                  }

                  // Curtain transition. While filling, the top half closes first and then the
                  // bottom, 2 per frame up to tileSize, and curtainWidth rises by 20 up to 240, which
                  // takes 12 frames. Once full, the bit is cleared and curtainOpening is set, so the
                  // next time the bit is set the curtain opens again. When fully open, it loads
                  // the race start screen.
                  if ((this.animFlags & 1024) == 1024) {
                     if (this.curtainOpening) {
                        this.oddTileSize -= 2;
                        if (this.oddTileSize <= 0) {
                           this.oddTileSize = 0;
                           this.evenTileSize -= 2;
                           if (this.evenTileSize <= 0) {
                              this.evenTileSize = 0;
                           }
                        }

                        this.curtainWidth -= 20;
                        if (this.curtainWidth <= 0) {
                           this.curtainWidth = 0;
                        }
                     } else {
                        this.oddTileSize += 2;
                        if (this.oddTileSize >= this.tileSize) {
                           this.oddTileSize = this.tileSize;
                           this.evenTileSize += 2;
                           if (this.evenTileSize >= this.tileSize) {
                              this.evenTileSize = this.tileSize;
                           }
                        }

                        this.curtainWidth += 20;
                        if (this.curtainWidth >= 240) {
                           this.curtainWidth = 240;
                        }
                     }

                     if (this.curtainOpening && this.evenTileSize == 0 && this.curtainWidth == 0) {
                        this.animFlags ^= 1024;
                        this.loadScreen(GameData.SCREEN_MAP_CHANGE);
                        this.curtainOpening = false;
                     } else if (!this.curtainOpening && this.curtainWidth == 240) {
                        this.animFlags ^= 1024;
                        this.curtainOpening = true;
                     }
                  }

                  // The start countdown runs steps 0 to skillBoardLastStep inclusive, which is 31 frames
                  // with the default value of 30. When it ends, the first car's state is set to
                  // the stage number plus 1 and the hud moves to its next stage. Reaching stage 4
                  // boosts the first car's stats by 50.
                  if ((this.animFlags & 2048) == 2048) {
                     this.skillBoardStep++;
                     if (this.skillBoardStep > this.skillBoardLastStep) {
                        this.skillBoardStep = -1;
                        this.animFlags ^= 2048;
                        this.cars[0].activeSkill = (byte)(this.hud.skillIndex + 1);
                        this.hud.startSkill();
                        if (this.hud.skillIndex == 4) {
                           this.cars[0].boostStats(50);
                        }
                     } else {
                        switch (this.skillBoardStep) {
                           case 0:
                              this.shakeStep = 2;
                              this.boardOffsetY = 80;
                              this.boardOffsetX = 240;
                              break;
                           case 1:
                              this.shakeStep = 3;
                              this.boardOffsetY = 0;
                              break;
                           case 2:
                              this.shakeStep = -1;
                              break;
                           case 3:
                              this.boardOffsetX = 60;
                              break;
                           case 4:
                              this.boardOffsetX = -60;
                              break;
                           case 5:
                              this.boardOffsetX = 0;
                              break;
                           case 6:
                              this.shakeStep = 2;
                              break;
                           case 7:
                              this.shakeStep = 3;
                              break;
                           case 8:
                              this.skillTextShown = true;
                              break;
                           case 9:
                              this.shakeStep = 2;
                              break;
                           case 10:
                              this.shakeStep = 3;
                              break;
                           case 11:
                              this.shakeStep = -1;
                              break;
                           default:
                              break;
                        }
                     }
                  }

                  // Lasts 11 frames.
                  if ((this.animFlags & 4096) == 4096) {
                     this.fadeStep++;
                     boolean blinkDone;
                     if (this.fadeStep > 10) {
                        this.fadeStep = 0;
                        blinkDone = true;
                     } else {
                        blinkDone = false;
                     }

                     if (blinkDone) {
                        this.animFlags ^= 4096;
                     }
                  }

                  // Animation mode ends only after every animation bit has cleared. While
                  // animations run, the screen update below still runs, but only when active is
                  // false.
                  if (this.animFlags == 0) {
                     this.overlayFlags ^= 1;
                     if (this.active) {
                        this.active = !this.active;
                     }
                  }
               } else if ((this.overlayFlags & 2) == 2) {
                  if (this.leftSoftKey != null) {
                     this.leftSoftKey = null;
                  }

                  if (this.rightSoftKey != GameData.pauseText) {
                     this.rightSoftKey = GameData.pauseText;
                  }

                  boolean firePressed = false;
                  if ((this.pendingInput & 256) != 256 && (this.pendingInput & 16) != 16) {
                     // Here the other soft key goes to levelScript.skipToRace. A result of 1 means the
                     // level is finished, and a result of 10 or more is a crash whose type is the
                     // result minus 10, which starts the curtain through input bit 1024.
                     if ((this.pendingInput & 512) == 512) {
                        this.pendingInput = 0;
                        this.speaker = -1;
                        int result;
                        if ((result = this.levelScript.skipToRace(this)) == 1) {
                           this.overlayFlags ^= 2;
                           if (this.stageReached == this.levelScript.levelIndex) {
                              // A reward is paid only the first time the furthest level is
                              // cleared. bonusStep is a fifth of the reward, so dialog 20 pays it
                              // out over about five frames before stageReached advances.
                              this.rewardLeft = GameData.levelRewards[this.levelScript.levelIndex][1];
                              if (this.rewardLeft != 0) {
                                 this.bonusStep = this.rewardLeft / 5;
                                 this.openDialog(20, GameData.levelRewardLabel + this.rewardLeft);
                                 break frame;
                              }

                              this.stageReached++;
                              this.loadScreen(GameData.SCREEN_CAREER);
                              this.saveProgress();
                              break frame;
                           }

                           this.loadScreen(GameData.SCREEN_CAREER);
                           break frame;
                        }

                        if (result >= 10) {
                           this.nextMapNumber = (byte)(result - 10);
                           this.startAnimation((short)1024);
                           break frame;
                        }
                     }
                  } else {
                     firePressed = true;
                  }

                  // While sliding in, the offset rises by 15 per frame until it reaches 0, and
                  // input is dropped.
                  if (this.animating) {
                     this.speakerSlide = (short)(this.speakerSlide + 15);
                     if (this.speakerSlide > 0) {
                        this.speakerSlide = 0;
                        this.animating = false;
                     }

                     this.pendingInput = 0;
                  } else {
                     int result;
                     // Step results: 10 or more means a crash, 1 a finished level, 2 raises input
                     // bit 1, 3 adds the picked item, and 4 raises input bit 4096.
                     if ((result = this.levelScript.step(firePressed)) >= 10) {
                        this.nextMapNumber = (byte)(result - 10);
                        this.startAnimation((short)1024);
                     } else if (result == 1) {
                        this.overlayFlags ^= 2;
                        if (this.stageReached == this.levelScript.levelIndex) {
                           this.rewardLeft = GameData.levelRewards[this.levelScript.levelIndex][1];
                           if (this.rewardLeft != 0) {
                              this.bonusStep = this.rewardLeft / 5;
                              this.openDialog(20, GameData.levelRewardLabel + this.rewardLeft);
                           } else {
                              this.stageReached++;
                              this.loadScreen(GameData.SCREEN_CAREER);
                              this.saveProgress();
                           }
                        } else {
                           this.loadScreen(GameData.SCREEN_CAREER);
                        }
                     } else if (result == 2) {
                        this.startAnimation((short)1);
                     } else {
                        if (result == 3) {
                           this.addOwnedCar(this.levelScript.giftCar);
                        } else if (result == 4) {
                           this.startAnimation((short)4096);
                        } else if (result != 0) {
                           this.speaker = -1;
                        }

                        // At the end of a race all overlays are cleared before the race-over
                        // screen loads.
                        if (this.levelScript.raceReached()) {
                           this.endRace();
                           this.overlayFlags = 0;
                           this.tryAdvance();
                           this.loadScreen(GameData.SCREEN_RACE_LOAD);
                        }

                        this.pendingInput = 0;
                     }
                  }
               }
            }
         }

         // Screen updates run only when no overlay is active, or during animations once active has
         // been cleared.
         if (this.overlayFlags == 0 || !this.active && (this.overlayFlags & 1) == 1) {
            if (this.currentScreen == GameData.SCREEN_LOADING) {
               // Progress rises by 5 per frame, so it reaches 100 after 20 frames, while
               // frameToggle alternates between 0 and 1.
               this.progress += 5;
               this.frameToggle++;
               this.frameToggle %= 2;
               // The screen switches only once loading is complete and a next screen has been set.
               // Each screen then starts its entry animations through input bits.
               if (this.progress >= 100 && this.nextScreen != -1) {
                  this.currentScreen = this.nextScreen;
                  if (this.currentScreen == GameData.SCREEN_MENU) {
                     this.startAnimation((short)128);
                  } else if (this.currentScreen == GameData.SCREEN_BUY_CAR) {
                     this.startAnimation((short)4);
                     this.startAnimation((short)32);
                  } else if (this.currentScreen == GameData.SCREEN_PART_SHOP) {
                     this.startAnimation((short)32);
                  } else if (this.currentScreen == GameData.SCREEN_TUNING) {
                     this.startAnimation((short)4);
                     this.startAnimation((short)32);
                  } else if (this.currentScreen == GameData.SCREEN_RACE && this.mode == 1 && (this.loadPhase == 0 || this.loadPhase == 2)) {
                     this.overlayFlags = 2;
                  } else if (this.currentScreen == GameData.SCREEN_TRACKS) {
                     this.startAnimation((short)2);
                     this.startAnimation((short)8);
                     this.startAnimation((short)64);
                  } else if (this.currentScreen == GameData.SCREEN_TASKS) {
                     this.startAnimation((short)64);
                  } else if (this.currentScreen == GameData.SCREEN_PRE_RACE) {
                     this.startAnimation((short)4);
                     this.startAnimation((short)32);
                  } else if (this.currentScreen == GameData.SCREEN_DEMO) {
                     this.demoTime = 0;
                     this.lastFrameTime = 0L;
                  } else if (this.currentScreen == GameData.SCREEN_MAP_CHANGE) {
                     // The race start begins with both levelScript stepping and animations set. The
                     // curtain bit is toggled rather than set.
                     this.overlayFlags |= 2;
                     this.overlayFlags |= 1;
                     this.animFlags ^= 1024;
                  }

                  this.playMusic();
               }

               // The clamp keeps the byte at 100, so further +5 steps never wrap past 127.
               if (this.progress >= 100) {
                  this.progress = 100;
               }
            } else if (this.currentScreen == GameData.SCREEN_MENU) {
               this.updateMenuScreen();
            } else if (this.currentScreen == GameData.SCREEN_BUY_CAR) {
               this.updateCarShop();
            } else if (this.currentScreen == GameData.SCREEN_PART_SHOP) {
               this.updatePartShop();
            } else if (this.currentScreen == GameData.SCREEN_TUNING) {
               this.updateTuningScreen();
            } else if (this.currentScreen == GameData.SCREEN_RACE) {
               this.updateRaceScreen();
            } else if (this.currentScreen == GameData.SCREEN_CAREER) {
               this.updateCareerMap();
            } else if (this.currentScreen == GameData.SCREEN_TRACKS) {
               this.updateRaceSetup();
            } else if (this.currentScreen == GameData.SCREEN_INTRO) {
               this.updateIntroScroll();
            } else if (this.currentScreen == GameData.SCREEN_TASKS) {
               this.updateTaskList();
            } else if (this.currentScreen == GameData.SCREEN_TITLE) {
               // Any key skips the logo. titleFrame cycles from 0 to 10.
               if (this.pendingInput != 0) {
                  this.pendingInput = 0;
                  this.loadScreen(GameData.SCREEN_MENU);
               }

               this.titleFrame++;
               if (this.titleFrame > 10) {
                  this.titleFrame = 0;
               }
            } else if (this.currentScreen == GameData.SCREEN_PRE_RACE) {
               this.updatePreRaceScreen();
            } else if (this.currentScreen == GameData.SCREEN_ENDING) {
               this.updateEnding();
            } else if (this.currentScreen == GameData.SCREEN_START) {
               this.updateYesNoPrompt();
            } else if (this.currentScreen == GameData.SCREEN_DEMO) {
               this.updateDemoRace();
            }
         }
      }

      // serviceRepaints blocks until the pending paint has run, so each frame is drawn before the
      // next update starts.
      this.repaint();
      this.serviceRepaints();
   }

    protected final void paint(final Graphics g) {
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
        else if (currentScreen == 0) {
            this.graphics.setColor(16777215);
            this.graphics.fillRect(0, 0, 240, 320);
            if (logoImage != null) {
                drawImage(this.graphics, logoImage, 240 - logoImage.getWidth() >> 1, 320 - logoImage.getHeight() >> 1);
            }
            // The logo line shows "logo" followed by the current logoIndex value.
            final String logoText = "logo" + logoIndex;
            drawText(logoText, this.graphics, GameData.goldColor, 240 - font.stringWidth(logoText) >> 1, 160 - fontHeight);
        }
        else {
            if (currentScreen == GameData.loadingScreenId) {
                drawLoadingBar();
            }
            else if (currentScreen == GameData.menuScreenId) {
                drawMenuScreen();
            }
            else if (currentScreen == GameData.buyCarScreenId) {
                drawCarShop();
            }
            else if (currentScreen == GameData.partShopScreenId) {
                drawPartShop();
            }
            else if (currentScreen == GameData.tuningScreenId) {
                drawTuningScreen();
            }
            else if (currentScreen == GameData.raceScreenId) {
                drawRaceScreen();
            }
            else if (currentScreen == GameData.careerScreenId) {
                drawCareerMap();
            }
            else if (currentScreen == GameData.tracksScreenId) {
                drawRaceSetup();
            }
            else if (currentScreen == GameData.introScreenId) {
                drawIntroScreen();
            }
            else if (currentScreen == GameData.tasksScreenId) {
                drawTaskList();
            }
            else if (currentScreen == GameData.titleScreenId) {
                if (backgroundImage != null) {
                    drawImage(this.graphics, backgroundImage, 240 - backgroundImage.getWidth() >> 1, 320 - backgroundImage.getHeight() >> 1);
                }
                // titleFrame 1 to 4 selects row titleFrame - 1 of titleFrameRects and titleFramePositions. A value
                // of 0 or 5 and above draws nothing.
                if (titleFrame != 0 && titleFrame < 5) {
                    drawRegion(this.graphics, titleFrameImage, GameData.titleFrameRects[titleFrame - 1][0], GameData.titleFrameRects[titleFrame - 1][1], GameData.titleFrameRects[titleFrame - 1][2], GameData.titleFrameRects[titleFrame - 1][3], GameData.titleFramePositions[titleFrame - 1][0], GameData.titleFramePositions[titleFrame - 1][1]);
                }
            }
            else if (currentScreen == GameData.preRaceScreenId) {
                drawPreRaceScreen();
            }
            else if (currentScreen == GameData.endingScreenId) {
                drawEnding();
            }
            else if (currentScreen == GameData.musicPromptScreenId) {
                this.graphics.setColor(0);
                this.graphics.fillRect(0, 0, 240, 320);
                drawText(GameData.musicPrompt, this.graphics, GameData.brownColor, 240 - font.stringWidth(GameData.musicPrompt) >> 1, 160);
                // Each text is drawn twice, offset by 1 px, first in brownColor and then in goldColor, so
                // the second copy sits over a shadow.
                drawText(GameData.musicPrompt, this.graphics, GameData.goldColor, (240 - font.stringWidth(GameData.musicPrompt) >> 1) + 1, 161);
                drawText(GameData.yesText, this.graphics, GameData.brownColor, 2, 318 - fontHeight);
                drawText(GameData.yesText, this.graphics, GameData.goldColor, 3, 319 - fontHeight);
                drawText(GameData.noText, this.graphics, GameData.brownColor, 238 - fontWidth, 318 - fontHeight);
                drawText(GameData.noText, this.graphics, GameData.goldColor, 239 - fontWidth, 319 - fontHeight);
            }
            else if (currentScreen == GameData.demoScreenId) {
                drawDemoRace();
            }
            // Overlays are drawn after the screen body, in this order: header (bit 0x4), status
            // bar (0x1), footer (0x2).
            if ((overlayFlags & 0x4) == 0x4) {
                drawDialog();
            }
            if ((overlayFlags & 0x1) == 0x1) {
                drawSkillCutIn();
            }
            if ((overlayFlags & 0x2) == 0x2) {
                drawStoryPanel();
            }
        }
        if (running) {
            // The black fill comes after the screen content but before the soft keys, so during a
            // fade only the soft key labels stay visible.
            if (fadeStep != 0) {
                this.graphics.setColor(0);
                this.graphics.fillRect(0, 0, 240, 320);
            }
            if (leftSoftKey != null || rightSoftKey != null) {
                // The soft key bar sits with its bottom on row 319. The left label goes at x 0 and
                // the right label at 240 minus its width.
                final int barY = 319 - GameData.softKeyRects[0][3];
                final int rightX = 240 - GameData.softKeyRects[0][2];
                // These checks compare references, so leftSoftKey and rightSoftKey must hold the
                // GameData constants themselves. An equal but separate string matches nothing.
                if (leftSoftKey == GameData.confirmText) {
                    drawRegion(this.graphics, leftMenuImage, GameData.softKeyRects[0][0], GameData.softKeyRects[0][1], GameData.softKeyRects[0][2], GameData.softKeyRects[0][3], 0, barY);
                }
                else if (leftSoftKey == GameData.menuText) {
                    drawRegion(this.graphics, leftMenuImage, GameData.softKeyRects[1][0], GameData.softKeyRects[1][1], GameData.softKeyRects[1][2], GameData.softKeyRects[1][3], 0, barY);
                }
                if (rightSoftKey == GameData.backText) {
                    drawRegion(this.graphics, leftMenuImage, GameData.softKeyRects[2][0], GameData.softKeyRects[2][1], GameData.softKeyRects[2][2], GameData.softKeyRects[2][3], rightX, barY);
                }
                else if (rightSoftKey == GameData.skipText) {
                    drawRegion(this.graphics, leftMenuImage, GameData.softKeyRects[3][0], GameData.softKeyRects[3][1], GameData.softKeyRects[3][2], GameData.softKeyRects[3][3], rightX, barY);
                }
                else if (rightSoftKey == GameData.pauseText) {
                    drawRegion(this.graphics, leftMenuImage, GameData.softKeyRects[4][0], GameData.softKeyRects[4][1], GameData.softKeyRects[4][2], GameData.softKeyRects[4][3], rightX, barY);
                }
                else if (rightSoftKey == GameData.exitConfirm) {
                    drawRegion(this.graphics, leftMenuImage, GameData.softKeyRects[5][0], GameData.softKeyRects[5][1], GameData.softKeyRects[5][2], GameData.softKeyRects[5][3], rightX, barY);
                }
            }
            // topBadge is -1 for no shake, or 0..3 to pick a vertical offset of +5 or -5 for the
            // final copy.
            if (topBadge != -1) {
                shake = shakeOffsets[topBadge];
            }
            // Everything above was drawn through this.graphics. From here on the plain name g
            // is the paint parameter, and offscreenImage is copied onto it.
            if ((animFlags & 0x400) == 0x400) {
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                // Tile reveal transition: only columns whose left edge lies below curtainWidth are
                // drawn, and the clip size alternates in a checkerboard between oddTileSize and
                // evenTileSize. With tileSize 16 the loops cover 240/16+1 = 16 columns and
                // 320/16+1 = 21 rows, so a partial tile still covers the far edges. With curtainWidth
                // 50, columns 0 to 3 (x 0, 16, 32, 48) are drawn.
                for (int j = 0; j < 240 / tileSize + 1 && j * tileSize < curtainWidth; ++j) {
                    for (int row = 0; row < 320 / tileSize + 1; ++row) {
                        if (j % 2 != row % 2) {
                            g.setClip(j * tileSize, row * tileSize,  oddTileSize,  oddTileSize);
                        }
                        else {
                            g.setClip(j * tileSize, row * tileSize,  evenTileSize,  evenTileSize);
                        }
                        drawImage(g, offscreenImage, 0, 0);
                    }
                }
            }
            else {
                drawImage(g, offscreenImage, 0, shake + 0);
            }
        }
        else {
            drawImage(g, offscreenImage, 0, 0);
        }
    }

    private void playMusic() {
        // Does nothing unless musicOn is set.
        if (!musicOn) {
            return;
        }
        if (musicPlayer == null) {
            musicPlayer = new SaveData();
        }
        // If open fails, current is reset to -1 and open is tried once more. Mode and level are
        // then set in either case.
        if (musicPlayer.open(musicTune, musicTune)) {
            musicPlayer.setLoops(-1);
            musicPlayer.setLevel(3);
        }
        else {
            musicPlayer.current = -1;
            musicPlayer.open(musicTune, musicTune);
            musicPlayer.setLoops(-1);
            musicPlayer.setLevel(3);
        }
    }

    private void stopMusic() {
        if (musicPlayer != null) {
            musicPlayer.close();
        }
    }

    /**
     * Each held key sets one bit in pendingInput, so several keys can be held at once. 48 to 57
     * are the digit key codes KEY_NUM0 to KEY_NUM9. Key 2 shares 0x1 with -1, 8 shares 0x2 with
     * -2, 4 shares 0x4 with -3, 6 shares 0x8 with -4, and 5 shares 0x10 with -5.
     */
    protected final void keyPressed(final int keyCode) {
        if (keyCode == -6) {
            pendingInput |= 0x100;
        }
        else if (keyCode == -7) {
            pendingInput |= 0x200;
        }
        else if (keyCode == -1 || keyCode == 50) {
            pendingInput |= 0x1;
        }
        else if (keyCode == -2 || keyCode == 56) {
            pendingInput |= 0x2;
        }
        else if (keyCode == -3 || keyCode == 52) {
            pendingInput |= 0x4;
        }
        else if (keyCode == -4 || keyCode == 54) {
            pendingInput |= 0x8;
        }
        else if (keyCode == 49) {
            pendingInput |= 0x20;
        }
        else if (keyCode == 51) {
            pendingInput |= 0x40;
        }
        else if (keyCode == -5 || keyCode == 53) {
            pendingInput |= 0x10;
        }
        else if (keyCode == 48) {
            pendingInput |= 0x80;
        }
    }

    protected final void pointerPressed(final int x, final int y) {
        pointerDown = true;
        touchPos[0] = (short)x;
        touchPos[1] = (short)y;
    }

    protected final void pointerReleased(final int x, final int y) {
        // Only the pressed state is cleared. touchPos keeps the last press position.
        pointerDown = false;
    }

    protected final void keyReleased(final int keyCode) {
        if (pendingInput == 0) {
            return;
        }
        // Each bit is cleared only if it is set, so the XOR can never turn a bit on. Only the
        // first matching branch runs for each release.
        if (keyCode == -6 && (pendingInput & 0x100) == 0x100) {
            pendingInput ^= 0x100;
        }
        else if (keyCode == -7 && (pendingInput & 0x200) == 0x200) {
            pendingInput ^= 0x200;
        }
        else if ((keyCode == -1 || keyCode == 50) && (pendingInput & 0x1) == 0x1) {
            pendingInput ^= 0x1;
        }
        else if ((keyCode == -2 || keyCode == 56) && (pendingInput & 0x2) == 0x2) {
            pendingInput ^= 0x2;
        }
        else if ((keyCode == -3 || keyCode == 52) && (pendingInput & 0x4) == 0x4) {
            pendingInput ^= 0x4;
        }
        else if ((keyCode == -4 || keyCode == 54) && (pendingInput & 0x8) == 0x8) {
            pendingInput ^= 0x8;
        }
        else if (keyCode == 49 && (pendingInput & 0x20) == 0x20) {
            pendingInput ^= 0x20;
        }
        else if (keyCode == 51 && (pendingInput & 0x40) == 0x40) {
            pendingInput ^= 0x40;
        }
        else if ((keyCode == -5 || keyCode == 53) && (pendingInput & 0x10) == 0x10) {
            pendingInput ^= 0x10;
        }
        else if (keyCode == 48 && (pendingInput & 0x80) == 0x80) {
            pendingInput ^= 0x80;
        }
    }

    // --- Save/load and text helpers ---------------------------------------
    private void saveBestTimes() {
        // Record layout: for each cell in row order, an int followed by a UTF string. bestNames
        // must match bestTimes in shape. A null label makes writeUTF throw, and every exception
        // here is swallowed, so the stored record is left unchanged.
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            for (int i = 0; i < bestTimes.length; ++i) {
                for (int j = 0; j < bestTimes[i].length; ++j) {
                    dataOutputStream.writeInt(bestTimes[i][j]);
                    dataOutputStream.writeUTF(bestNames[i][j]);
                }
            }
            dataOutputStream.close();
            final byte[] record = byteArrayOutputStream.toByteArray();
            recordStore = RecordStore.openRecordStore(GameData.rankingRecordStoreName, true);
            // Overwrites record 1 if the store has any record, and creates it otherwise.
            if (recordStore.getNumRecords() > 0) {
                recordStore.setRecord(1, record, 0, record.length);
            }
            else {
                recordStore.addRecord(record, 0, record.length);
            }
        }
        catch (Exception ex) {}
        finally {
            try { recordStore.closeRecordStore(); } catch (Exception ex) {}
        }
    }

    /**
     * The read order must match saveProgress field for field. The lengths of ownedParts,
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
                careerStarted = dataInputStream.readBoolean();
                for (int i = 0; i < ownedParts.length; ++i) {
                    for (int j = 0; j < ownedParts[i].length; ++j) {
                        ownedParts[i][j] = dataInputStream.readBoolean();
                    }
                }
                for (int k = 0; k < unlocked.length; ++k) {
                    unlocked[k] = dataInputStream.readBoolean();
                }
                for (int l = 0; l < completed.length; ++l) {
                    completed[l] = dataInputStream.readBoolean();
                }
                stageReached = dataInputStream.readInt();
                carCount = dataInputStream.readInt();
                // carCount comes from the record, so both car arrays are rebuilt at the saved
                // size. Each car always has 7 assignment slots.
                assignments = new byte[carCount][7];
                ownedCarIds = new byte[carCount];
                for (int car = 0; car < carCount; ++car) {
                    for (int slot = 0; slot < 7; ++slot) {
                        assignments[car][slot] = dataInputStream.readByte();
                    }
                }
                for (int car = 0; car < carCount; ++car) {
                    ownedCarIds[car] = dataInputStream.readByte();
                }
                coinCount = dataInputStream.readInt();
                for (int i = 0; i < 8; ++i) {
                    itemTipShown[i] = dataInputStream.readBoolean();
                }
                for (int i = 0; i < tipShown.length; ++i) {
                    tipShown[i] = dataInputStream.readBoolean();
                }
                introSeen = dataInputStream.readBoolean();
                return true;
            }
            careerStarted = false;
            for (int i = 0; i < ownedParts.length; ++i) {
                for (int j = 0; j < ownedParts[i].length; ++j) {
                    ownedParts[i][j] = false;
                }
            }
            // Defaults for a fresh save. Unlocked must have at least 17 entries, because indices
            // up to 16 are set here.
            for (int i = 1; i < unlocked.length; ++i) {
                unlocked[i] = false;
            }
            unlocked[0] = true;
            unlocked[4] = true;
            unlocked[7] = true;
            unlocked[10] = true;
            unlocked[13] = true;
            unlocked[16] = true;
            for (int i = 0; i < completed.length; ++i) {
                completed[i] = false;
            }
            // Six starting cars with fixed item types. Every assignment slot starts at -1.
            ownedCarIds = new byte[carCount = 6];
            ownedCarIds[0] = 1;
            ownedCarIds[1] = 5;
            ownedCarIds[2] = 8;
            ownedCarIds[3] = 11;
            ownedCarIds[4] = 14;
            ownedCarIds[5] = 17;
            assignments = new byte[carCount][7];
            for (int slot = 0; slot < 7; ++slot) {
                for (int car = 0; car < carCount; ++car) {
                    assignments[car][slot] = -1;
                }
            }
            stageReached = (coinCount = 0);
            for (int i = 0; i < 8; ++i) {
                itemTipShown[i] = false;
            }
            for (int i = 0; i < tipShown.length; ++i) {
                tipShown[i] = false;
            }
            introSeen = false;
            return false;
        }
        catch (RecordStoreNotOpenException ex) {
            ex.printStackTrace();
        }
        catch (InvalidRecordIDException ex) {
            ex.printStackTrace();
        }
        catch (RecordStoreException ex) {
            ex.printStackTrace();
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        finally {
            try { recordStore.closeRecordStore(); } catch (Exception ex) {}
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
            dataOutputStream.writeBoolean(careerStarted);
            for (int i = 0; i < ownedParts.length; ++i) {
                for (int j = 0; j < ownedParts[i].length; ++j) {
                    dataOutputStream.writeBoolean(ownedParts[i][j]);
                }
            }
            for (int k = 0; k < unlocked.length; ++k) {
                dataOutputStream.writeBoolean(unlocked[k]);
            }
            for (int l = 0; l < completed.length; ++l) {
                dataOutputStream.writeBoolean(completed[l]);
            }
            dataOutputStream.writeInt(stageReached);
            dataOutputStream.writeInt(carCount);
            for (int car = 0; car < carCount; ++car) {
                for (int slot = 0; slot < 7; ++slot) {
                    dataOutputStream.writeByte(assignments[car][slot]);
                }
            }
            for (int car = 0; car < carCount; ++car) {
                dataOutputStream.writeByte(ownedCarIds[car]);
            }
            dataOutputStream.writeInt(coinCount);
            for (int i = 0; i < 8; ++i) {
                dataOutputStream.writeBoolean(itemTipShown[i]);
            }
            for (int i = 0; i < tipShown.length; ++i) {
                dataOutputStream.writeBoolean(tipShown[i]);
            }
            dataOutputStream.writeBoolean(introSeen);
            dataOutputStream.close();
            final byte[] record = byteArrayOutputStream.toByteArray();
            recordStore = RecordStore.openRecordStore(GameData.gameRecordStoreName, true);
            // Only record 1 is used. A new store gives its first added record the id 1, so later
            // saves overwrite that same record.
            if (recordStore.getNumRecords() > 0) {
                recordStore.setRecord(1, record, 0, record.length);
            }
            else {
                recordStore.addRecord(record, 0, record.length);
            }
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        catch (RecordStoreFullException ex) {
            ex.printStackTrace();
        }
        catch (RecordStoreNotFoundException ex) {
            ex.printStackTrace();
        }
        catch (RecordStoreException ex) {
            ex.printStackTrace();
        }
        finally {
            try { recordStore.closeRecordStore(); } catch (Exception ex) {}
        }
    }

    private static void drawTextBox(final String text, final Graphics graphics, final int color, final int x, final int y, final int boxWidth, final int boxHeight) {
        graphics.setClip(x, y, boxWidth, boxHeight);
        // Characters per line and lines that fit in the box. boxWidth below fontWidth makes perLine
        // zero and the modulo throws. With boxWidth 120, fontWidth 12 and 25 characters, that is 10
        // per line in 3 lines, the last holding 5. Lines beyond maxLines are not drawn.
        final int perLine = boxWidth / fontWidth;
        final int maxLines = boxHeight / (fontHeight + 1);
        final int length = text.length();
        final int lineCount = (length % perLine == 0) ? (length / perLine) : (length / perLine + 1);
        int lineY = y;
        graphics.setColor(color);
        for (int i = 0; i < maxLines; ++i) {
            if (i < lineCount) {
                drawText(text, graphics, i * perLine, (i == lineCount - 1) ? (length - i * perLine) : perLine, x, lineY);
                lineY += fontHeight + 1;
            }
        }
        // Resets the clip so later drawing on the same Graphics is not confined to this box.
        graphics.setClip(0, 0, 240, 320);
    }

    private static short drawWrappedText(final String text, final Graphics graphics, final int color, final int x, int y, final int boxWidth) {
        final int perLine = boxWidth / fontWidth;
        int lineCount = 0;
        graphics.setColor(color);
        // Breaks the text into lines of boxWidth / fontWidth characters. boxWidth must be at least
        // fontWidth, or the step is 0 and the loop never advances. Returns the height used: 25
        // characters at 10 per line gives 3 lines, so 3 * (fontHeight + 1). An empty string returns 0.
        for (int i = 0; i < text.length(); i += perLine) {
            drawText(text, graphics, i, (i + perLine < text.length()) ? perLine : (text.length() - i), x, y);
            y += fontHeight + 1;
            ++lineCount;
        }
        return (short)(lineCount * (fontHeight + 1));
    }

    /**
     * Drops image and level references in batches, with a collection request between batches to
     * free memory before stopMusic runs.
     */
    private void releaseResources() {
        cars = null;
        track = null;
        // Asks for collection right after the cars and track are released, before the image
        // references are cleared.
        System.gc();
        for (int i = 0; i < toolEffectImages.length; ++i) {
            toolEffectImages[i] = null;
            frameRects[i] = null;
            frameData[i] = null;
        }
        lineImage = null;
        skillRects = null;
        skillFrameData = null;
        roadMoneyImage = null;
        backgroundImage = null;
        backdropImage = null;
        titleFrameImage = null;
        cornerImage = null;
        logoImage = null;
        menuImage = null;
        raceHudImage = null;
        directionImage = null;
        moneyDigitsImage = null;
        speedDigitsImage = null;
        rankImage = null;
        raceTextImage = null;
        lapImage = null;
        spriteSheet = null;
        maxAccelImage = null;
        boardImage = null;
        skillTextImage = null;
        skillFullImage = null;
        carRiseImage = null;
        carAcceImage = null;
        carEdgeImage = null;
        badImage = null;
        carSwerveImage = null;
        carFountImage = null;
        turnArrowImage = null;
        helpImage = null;
        carHitImage = null;
        System.gc();
        for (int j = 0; j < bannerImages.length; ++j) {
            bannerImages[j] = null;
        }
        for (int k = 0; k < toolEffectImages.length; ++k) {
            toolEffectImages[k] = null;
        }
        for (int l = 0; l < otherWordImages.length; ++l) {
            otherWordImages[l] = null;
        }
        if (portraitImages != null) {
            for (int i = 0; i < portraitImages.length; ++i) {
                portraitImages[i] = null;
            }
        }
        for (int i = 0; i < headImages.length; ++i) {
            headImages[i] = null;
        }
        for (int i = 0; i < gurImages.length; ++i) {
            gurImages[i] = null;
        }
        clipImage = null;
        System.gc();
        selectRectImage = null;
        if (carListImages != null) {
            for (int i = 0; i < carListImages.length; ++i) {
                carListImages[i] = null;
            }
            carListImages = null;
        }
        System.gc();
        for (int i = 0; i < barImages.length; ++i) {
            barImages[i] = null;
        }
        if (currentHeadImages != null) {
            for (int i = 0; i < currentHeadImages.length; ++i) {
                currentHeadImages[i] = null;
            }
            currentHeadImages = null;
        }
        panelImage = null;
        selectCarImage = null;
        taskSelectImage = null;
        System.gc();
        chooseEnemyImage = null;
        selectEnemyImage = null;
        nameWordImage = null;
        mapImage = null;
        System.gc();
        wordImage = null;
        toolImage = null;
        skillEffectImage = null;
        rectImage = null;
        for (int i = 0; i < mapHalfImages.length; ++i) {
            mapHalfImages[i] = null;
        }
        bigMapSelectImage = null;
        mapOtherImage = null;
        System.gc();
        mapNameImage = null;
        for (int i = 0; i < smallMapImages.length; ++i) {
            smallMapImages[i] = null;
        }
        arkImage = null;
        smallToolImage = null;
        toolNumberImage = null;
        aimImage = null;
        for (int i = 0; i < carSpriteImages.length; ++i) {
            carSpriteImages[i] = null;
        }
        tyreImage = null;
        skillRects = null;
        skillFrameData = null;
        resultImage = null;
        System.gc();
        stopMusic();
    }

    // Draws value right-aligned so its last digit ends at x, on the line y = 290. unusedY is ignored.
    private void drawSpeedDigits(final Graphics graphics, int x, final int unusedY, final int value) {
        final String text = "" + value;
        final char[] charArray = text.toCharArray();
        // Digits are drawn from the last one backwards, stepping 11 px left each time. Glyphs sit
        // 12 px apart in speedDigitsImage. For x = 100 and value = 305, the 5 goes at x 89, the 0 at 78 and
        // the 3 at 67. value must be non-negative, since a '-' would give a negative source x.
        for (int i = charArray.length - 1; i >= 0; --i) {
            x -= 11;
            drawRegion(graphics, speedDigitsImage, (charArray[i] - '0') * 12, 0, 11, speedDigitsImage.getHeight(), x, 290);
        }
    }

    private void drawMoneyDigits(Graphics graphics, int x, int y, int value) {
        char[] chars;
        // Digits are drawn right to left from x at 7 px steps, e.g. 305 puts 5 at x and 3 at x-14.
        // chars - 48 maps '0'..'9' to rows 0..9, so value must not be negative.
        for (int index = (chars = ("" + value).toCharArray()).length - 1; index >= 0; index--) {
            drawRegion(graphics, moneyDigitsImage, GameData.moneyDigitRects[chars[index] - 48][0], GameData.moneyDigitRects[chars[index] - 48][1], GameData.moneyDigitRects[chars[index] - 48][2], GameData.moneyDigitRects[chars[index] - 48][3], x, y);
            x -= 7;
        }
    }

    private void drawCounter(Graphics graphics, int x, int y, int value) {
        // -1 draws a placeholder sprite instead of digits.
        if (value == -1) {
            drawRegion(graphics, raceHudImage, GameData.hudSpriteRects[9][0], GameData.hudSpriteRects[9][1], GameData.hudSpriteRects[9][2], GameData.hudSpriteRects[9][3], x, y);
            return;
        }
        char[] chars;
        for (int index = (chars = ("" + value).toCharArray()).length - 1; index >= 0; index--) {
            drawRegion(graphics, raceHudImage, GameData.numberSpriteRects[chars[index] - 48][0], GameData.numberSpriteRects[chars[index] - 48][1], GameData.numberSpriteRects[chars[index] - 48][2], GameData.numberSpriteRects[chars[index] - 48][3], x, y);
            x -= 13;
        }
    }

    private void updatePlaces() {
        byte turn = 1;
        for (int k = 0; k < cars.length; k++) {
            if (cars[k].finished) {
                turn++;
            } else {
                // An unfinished car keeps 0 if its lap or distance falls outside the scanned
                // ranges.
                cars[k].rank = 0;
            }
        }
        // Unfinished cars are numbered by lap, highest first, then by distance, highest first;
        // equal positions keep array order. Numbering starts after the finished cars, e.g. with 4
        // cars and 1 finished the leader gets 2.
        for (int group = Config.lapCount; group >= 0; group--) {
            for (int row = track.getLength(); row >= 0; row--) {
                for (int k = 0; k < cars.length; k++) {
                    if (cars[k].getLap() == group && cars[k].distance == row && !cars[k].finished) {
                        cars[k].rank = turn;
                        // Stops once every place up to cars.length is handed out.
                        if (++turn > cars.length) {
                            return;
                        }
                    }
                }
            }
        }
    }

    public final boolean addMoney(int amount) {
        // A withdrawal larger than the balance is refused and nothing changes, e.g. balance 50
        // with amount -60. Deposits are capped at eight digits.
        if (coinCount < -amount) {
            return false;
        }
        coinCount += amount;
        if (coinCount > 99999999) {
            coinCount = 99999999;
        }
        return true;
    }

    private void collectAvailableIds() {
        int count = 0;
        for (int index = 0; index < GameData.carPrices.length; index++) {
            if (GameData.carPrices[index] > 0 && GameData.unlockedFlags[index]) {
                count++;
            }
        }
        // Two passes size the array exactly. Ids are in ascending order, and the array is empty
        // when none qualify.
        availableIds = new byte[count];
        int written = 0;
        for (int index = 0; index < GameData.carPrices.length; index++) {
            if (GameData.carPrices[index] > 0 && GameData.unlockedFlags[index]) {
                availableIds[written] = (byte) index;
                written++;
            }
        }
    }

    // Returns the first group containing the id; a later matching group is kept in secondGroup.
    private int findUnitGroup(int id) {
        // Cleared on every call. A repeat within the same group also sets it.
        secondGroup = -1;
        int found = -1;
        for (int group = 0; group < GameData.characterCarIds.length; group++) {
            for (int member = 0; member < GameData.characterCarIds[group].length; member++) {
                if (id == GameData.characterCarIds[group][member]) {
                    if (found != -1) {
                        secondGroup = (byte) group;
                    } else {
                        found = group;
                    }
                }
            }
        }
        return found;
    }

    private void drawNameGlyphs(Graphics graphics, int group, int x, int y, int spacing) {
        for (int k = 0; k < GameData.nameGlyphs[group].length; k++) {
            // Slot values index a 15-column grid of 16x16 cells, e.g. 17 gives column 2, row 1, at
            // (32, 16). Icons step 14 - spacing pixels, so they overlap.
            int col = GameData.nameGlyphs[group][k] % 15;
            int row = GameData.nameGlyphs[group][k] / 15;
            drawRegion(graphics, nameWordImage, col << 4, row << 4, 16, 16, x, y);
            x += 14 - spacing;
        }
    }

    private void computeStats(int unit) {
        // Starts from the base row for the 1-based item type, then adds (stat index, delta) pairs
        // for each filled slot; -1 marks an empty slot.
        for (int k = 0; k < barTargets.length; k++) {
            barTargets[k] = GameData.carBaseStats[ownedCarIds[unit] - 1][k];
        }
        for (int slot = 0; slot < assignments[unit].length; slot++) {
            if (assignments[unit][slot] != -1) {
                for (int j = 0; j < GameData.upgradeEffectTable[slot][assignments[unit][slot]].length; j += 2) {
                    barTargets[GameData.upgradeEffectTable[slot][assignments[unit][slot]][j]] += GameData.upgradeEffectTable[slot][assignments[unit][slot]][j + 1];
                }
            }
        }
    }

    private void buildTaskRaceCars(int count, int type) {
        cars = null;
        // Index 0 is the player and 1..count are opponents, so every per-car array holds count + 1
        // entries.
        finishOrder = new byte[count + 1];
        for (int k = 0; k < finishOrder.length; k++) {
            finishOrder[k] = -1;
        }
        finishScores = new int[count + 1];
        cars = new Actor[count + 1];
        for (int k = 0; k < carCount; k++) {
            // cars[0] stays null if no owned car has this type.
            if (ownedCarIds[k] == type) {
                cars[0] = new Actor((byte)(ownedCarIds[k] - 1), true, assignments[k], this, (byte)(ownedCarIds[k] - 1));
                loadCarImage(type);
                break;
            }
        }
        for (int k = 1; k < cars.length; k++) {
            // Step values of 24 and above all use car 24 and head 8. With more than five
            // opponents, every opponent gets upgradePartLevels[2].
            if (GameData.opponentCarIds[count - 1][k - 1] >= 24) {
                cars[k] = new Actor((byte) 24, false, count > 5 ? GameData.upgradePartLevels[2] : null, this, GameData.opponentCarIds[count - 1][k - 1]);
                if (currentHeadImages != null) {
                    currentHeadImages[k] = loadImage("/res/headimg/8.png");
                }
                loadCarImage(24);
            } else {
                cars[k] = new Actor(GameData.opponentCarIds[count - 1][k - 1], false, count > 5 ? GameData.upgradePartLevels[2] : null, this, GameData.opponentCarIds[count - 1][k - 1]);
                if (currentHeadImages != null) {
                    currentHeadImages[k] = loadImage("/res/headimg/" + (findUnitGroup(GameData.opponentCarIds[count - 1][k - 1] + 1) + 1) + ".png");
                }
                loadCarImage(GameData.opponentCarIds[count - 1][k - 1] + 1);
            }
        }
    }

    private void buildShuffledUnits(int count, int type) {
        cars = null;
        finishOrder = new byte[count + 1];
        for (int k = 0; k < finishOrder.length; k++) {
            finishOrder[k] = -1;
        }
        finishScores = new int[count + 1];
        // Restoring the identity order first makes each shuffle independent of the previous one.
        for (int k = 0; k < groupOrder.length; k++) {
            groupOrder[k] = k;
        }
        // Only the first count entries are swapped, each with one picked by random(k, count).
        for (int k = 0; k < count; k++) {
            int swapIndex = random(k, count);
            int tmp = groupOrder[k];
            groupOrder[k] = groupOrder[swapIndex];
            groupOrder[swapIndex] = tmp;
        }
        cars = new Actor[count + 1];
        for (int k = 0; k < carCount; k++) {
            if (ownedCarIds[k] == type) {
                cars[0] = new Actor((byte)(ownedCarIds[k] - 1), true, assignments[k], this, (byte)(ownedCarIds[k] - 1));
                loadCarImage(type);
                break;
            }
        }
        int unitIndex = 0;
        for (int slot = 1; slot < cars.length; slot++) {
            // Skips the player's own group so no opponent repeats it. Group 7 is a car of type 24
            // with head 8.
            if (groupOrder[unitIndex] == fadeStep) {
                ++unitIndex;
            }
            if (groupOrder[unitIndex] == 7) {
                cars[slot] = new Actor((byte) 24, false, null, this, (byte)26);
                // currentHeadImages must already hold at least count + 1 entries; this method does
                // not check for null.
                currentHeadImages[slot] = loadImage("/res/headimg/8.png");
                loadCarImage(24);
                ++unitIndex;
            } else {
                int variant = random(0, GameData.characterCarIds[groupOrder[unitIndex]].length);
                cars[slot] = new Actor((byte)(GameData.characterCarIds[groupOrder[unitIndex]][variant] - 1), false, null, this, (byte)(GameData.characterCarIds[groupOrder[unitIndex]][variant] - 1));
                currentHeadImages[slot] = loadImage("/res/headimg/" + (groupOrder[unitIndex] + 1) + ".png");
                loadCarImage(GameData.characterCarIds[groupOrder[unitIndex]][variant]);
                ++unitIndex;
            }
        }
    }

    private void buildStoryRaceCars() {
        currentHeadImages = null;
        cars = null;
        int count = 1;
        int[] ids = levelScript.getOpponents(roundIndex);
        // Type 5 levels hold the player alone; otherwise there is one slot per opponent id plus
        // the player at index 0.
        if (levelScript.getType() != 5) {
            count = 1 + (ids == null ? 0 : ids.length);
        }
        finishOrder = new byte[count];
        finishScores = new int[count];
        currentHeadImages = new Image[count];
        for (int k = 0; k < finishOrder.length; k++) {
            finishOrder[k] = -1;
        }
        cars = new Actor[count];
        // Player car 0 is the player's own selected car with its assignments. Other values are
        // fixed cars without upgrades, and ids above 24 use sprite 25.
        if (levelScript.getPlayerCar(roundIndex) == 0) {
            cars[0] = new Actor((byte)(ownedCarIds[selectedCar] - 1), true, assignments[selectedCar], this, (byte)(ownedCarIds[selectedCar] - 1));
            currentHeadImages[0] = loadImage("/res/headimg/1.png");
            skillTextImage = loadImage("/res/tooleffect/skill/s1.png");
            loadCarImage(ownedCarIds[selectedCar]);
        } else if (levelScript.getPlayerCar(roundIndex) == 2 || levelScript.getPlayerCar(roundIndex) == 3) {
            cars[0] = new Actor((byte)(levelScript.getPlayerCar(roundIndex) > 24 ? 24 : levelScript.getPlayerCar(roundIndex) - 1), true, null, this, (byte)(levelScript.getPlayerCar(roundIndex) - 1));
            currentHeadImages[0] = loadImage("/res/headimg/1.png");
            skillTextImage = loadImage("/res/tooleffect/skill/s1.png");
            loadCarImage(levelScript.getPlayerCar(roundIndex) > 24 ? 25 : levelScript.getPlayerCar(roundIndex));
        } else {
            cars[0] = new Actor((byte)(levelScript.getPlayerCar(roundIndex) > 24 ? 24 : levelScript.getPlayerCar(roundIndex) - 1), true, null, this, (byte)(levelScript.getPlayerCar(roundIndex) - 1));
            skillTextImage = loadImage("/res/tooleffect/skill/s2.png");
            currentHeadImages[0] = loadImage("/res/headimg/2.png");
            loadCarImage(levelScript.getPlayerCar(roundIndex) > 24 ? 25 : levelScript.getPlayerCar(roundIndex));
        }
        byte[] upgradeLevels = null;
        // Only these stage types give an opponent upgrades, and only the first opponent, slot 1.
        if (panelGrowStep == 0 || panelGrowStep == 3 || panelGrowStep == 5 || panelGrowStep == 7 || panelGrowStep == 10) {
            upgradeLevels = GameData.upgradePartLevels[2];
        }
        for (int slot = 1; slot < cars.length; slot++) {
            if (slot > 1) {
                upgradeLevels = null;
            }
            int stepIndex;
            // Ids above 29 go through storyCarKinds, ids 25 to 29 share slot 24, and lower ids
            // are 1-based.
            if (ids[slot - 1] > 29) {
                stepIndex = GameData.storyCarKinds[ids[slot - 1] - 30];
            } else if (ids[slot - 1] > 24) {
                stepIndex = 24;
            } else {
                stepIndex = ids[slot - 1] - 1;
            }
            cars[slot] = new Actor((byte) stepIndex, false, upgradeLevels, this, (byte)(ids[slot - 1] - 1));
            int unitGroup;
            // Cars in no character group use head 3 for id 26 and head 8 otherwise.
            if ((unitGroup = findUnitGroup(ids[slot - 1])) == -1) {
                if (ids[slot - 1] == 26) {
                    currentHeadImages[slot] = loadImage("/res/headimg/3.png");
                } else {
                    currentHeadImages[slot] = loadImage("/res/headimg/8.png");
                }
            } else {
                currentHeadImages[slot] = loadImage("/res/headimg/" + (unitGroup + 1) + ".png");
            }
            loadCarImage(stepIndex + 1);
        }
        // Runs only after every car exists, last slot first.
        for (int slot = cars.length - 1; slot >= 0; slot--) {
            cars[slot].recalcStats();
        }
        lineUpCars();
        // The player car, index 0, is what the track follows.
        track.setFocus(cars[0]);
        track.setEnabled(true);
    }

    public final void drawSkillEffects(int x, int y, int group, boolean alignRight) {
        byte best = -1;
        int totalWidth = 0;
        if (skillFrameData == null) {
            return;
        }
        // skillFrameData rows hold 5-byte records: rect index, x, y, an unread byte and a flip code.
        // The total width is the start of the part that begins farthest right plus that part's
        // width, and halving it centres the group on x.
        for (int k = 0; k < skillFrameData[group].length; k += 5) {
            if (best < skillFrameData[group][k + 1]) {
                totalWidth = skillFrameData[group][k + 1] + skillRects[skillFrameData[group][k]][2];
                best = skillFrameData[group][k + 1];
            }
        }
        for (int k = 0; k < skillFrameData[group].length; k += 5) {
            byte effect = skillFrameData[group][k + 4];
            // Java bytes are signed, so +256 reads rect values above 127 as unsigned, e.g. -56
            // becomes 200. When alignRight is false, y is the bottom edge of each part.
            drawRegion(graphics, skillEffectImage, skillRects[skillFrameData[group][k]][0] < 0 ? skillRects[skillFrameData[group][k]][0] + 256 : skillRects[skillFrameData[group][k]][0], skillRects[skillFrameData[group][k]][1] < 0 ? skillRects[skillFrameData[group][k]][1] + 256 : skillRects[skillFrameData[group][k]][1], skillRects[skillFrameData[group][k]][2] < 0 ? skillRects[skillFrameData[group][k]][2] + 256 : skillRects[skillFrameData[group][k]][2], skillRects[skillFrameData[group][k]][3] < 0 ? skillRects[skillFrameData[group][k]][3] + 256 : skillRects[skillFrameData[group][k]][3], x + skillFrameData[group][k + 1] - (totalWidth >> 1), y + skillFrameData[group][k + 2] - (alignRight ? (byte)0 : skillRects[skillFrameData[group][k]][3]), effect == 1 ? 2 : (effect == 2 ? 1 : 0));
        }
    }

    public final void drawBadge(int x, int y, int index) {
        if (skillEffectImage == null) {
            return;
        }
        x -= 4;
        // The left copy is mirrored and placed so both copies sit symmetrically about the original
        // x.
        drawRegion(graphics, skillEffectImage, GameData.skillBadgeRects[index][0], GameData.skillBadgeRects[index][1], GameData.skillBadgeRects[index][2], GameData.skillBadgeRects[index][3], x - GameData.skillBadgeRects[index][4] - GameData.skillBadgeRects[index][2], y + GameData.skillBadgeRects[index][5], 2);
        x += 8;
        drawRegion(graphics, skillEffectImage, GameData.skillBadgeRects[index][0], GameData.skillBadgeRects[index][1], GameData.skillBadgeRects[index][2], GameData.skillBadgeRects[index][3], x + GameData.skillBadgeRects[index][4], y + GameData.skillBadgeRects[index][5]);
    }

    public final void drawFrameSprite(int x, int y, int group, int frame, int part) {
        // Records are 4 bytes: rect index, dx, dy and flip. Positive dy bytes have 256 subtracted,
        // so every y offset ends up zero or negative.
        for (int k = 0; k < frameData[group][frame][part].length; k += 4) {
            drawRegion(graphics, toolEffectImages[group], frameRects[group][frameData[group][frame][part][k]][0], frameRects[group][frameData[group][frame][part][k]][1], frameRects[group][frameData[group][frame][part][k]][2], frameRects[group][frameData[group][frame][part][k]][3], x + frameData[group][frame][part][k + 1], y + (frameData[group][frame][part][k + 2] > 0 ? frameData[group][frame][part][k + 2] - 256 : frameData[group][frame][part][k + 2]), frameData[group][frame][part][k + 3] == 1 ? 2 : 0);
        }
    }

    public final void drawBox(int x, int y, int unused, int index) {
        // Centred on x with its top at y; the third argument is ignored.
        drawRegion(graphics, toolEffectImages[3], frameRects[3][index][0], frameRects[3][index][1], frameRects[3][index][2], frameRects[3][index][3], x - frameRects[3][index][2] / 2, y);
    }

    public final void drawCardFront(int x, int y, int half, int slot) {
        // beamRects holds 4 front/back pairs per slot at slot*8 + half*2, e.g. slot 2, half 1
        // gives 18 for the front and 19 for the back. The front is bottom-aligned at y and the
        // back is top-aligned.
        drawRegion(graphics, lineImage, GameData.beamRects[(slot << 3) + (half << 1)][0], GameData.beamRects[(slot << 3) + (half << 1)][1], GameData.beamRects[(slot << 3) + (half << 1)][2], GameData.beamRects[(slot << 3) + (half << 1)][3], x - GameData.beamRects[(slot << 3) + (half << 1)][2] / 2, y - GameData.beamRects[(slot << 3) + (half << 1)][3]);
    }

    public final void drawCardBack(int x, int y, int half, int slot) {
        drawRegion(graphics, lineImage, GameData.beamRects[(slot << 3) + (half << 1) + 1][0], GameData.beamRects[(slot << 3) + (half << 1) + 1][1], GameData.beamRects[(slot << 3) + (half << 1) + 1][2], GameData.beamRects[(slot << 3) + (half << 1) + 1][3], x - GameData.beamRects[(slot << 3) + (half << 1) + 1][2] / 2, y);
    }

    public final void hitOtherCars(Actor source) {
        for (int k = 0; k < cars.length; k++) {
            // Only cars whose cooldowns[0] is zero get bit 0x80 of activeB.
            if (cars[k] != source && cars[k].cooldowns[0] == 0) {
                cars[k].activeB |= 0x80;
            }
        }
    }

    public final void aimAtPlayer() {
        cars[0].showAim();
    }

    private void autoSteer(int k) {
        // While cooldowns[3] is nonzero, flags 2 and 4 are swapped for the same offset. Offsets
        // within ±20 give flag 1.
        if (cars[k].cooldowns[3] != 0 && cars[k].getOffset() < -20) {
            cars[k].setFlag((byte) 2);
        } else if (cars[k].cooldowns[3] != 0 && cars[k].getOffset() > 20) {
            cars[k].setFlag((byte) 4);
        } else if (cars[k].getOffset() < -20) {
            cars[k].setFlag((byte) 4);
        } else if (cars[k].getOffset() > 20) {
            cars[k].setFlag((byte) 2);
        } else {
            cars[k].setFlag((byte) 1);
        }
        for (int other = 1; other < cars.length; other++) {
            // Gap to the player in track units, e.g. track length 100: lap 2 at distance 10
            // against lap 1 at distance 90 gives 20.
            int delta = (cars[other].getLap() - cars[0].getLap()) * track.getLength() + cars[other].distance - cars[0].distance;
            // A handicap is set only for cars within 3 places of the player; all others get 0.
            if (absValue(cars[other].rank - cars[0].rank) < 3) {
                cars[other].setHandicap(delta);
            } else {
                cars[other].setHandicap(0);
            }
        }
    }

    private void autoUseItem(int k) {
        // A full boost turns into status 4 only on the frame where currentScreen equals
        // GameData.raceScreenId, the value restartRace starts it at.
        if (cars[k].getBoostLevel() == 100 && currentScreen == GameData.raceScreenId) {
            cars[k].addStatus((byte) 4);
            cars[k].resetBoost();
            return;
        }
        if (cars[k].queue[1][0] != -1) {
            switch (cars[k].queue[1][0]) {
                // These skills take no target car.
                case 0:
                case 1:
                case 2:
                case 7:
                    {
                        cars[k].applyQueued(null);
                        return;
                    }
                case 3:
                    // Skill 3 is not used while bit 1 of activeA is set.
                    if ((cars[k].activeA & 2) == 2) {
                        return;
                    }
                    // Targets cars 3 to 19 track units ahead, scanning from the farthest.
                    // applyQueued is called once for every car found at each offset.
                    for (int offset = 19; offset > 2; offset--) {
                        for (int other = 0; other < cars.length; other++) {
                            if (cars[other].distance == track.wrapDistance(offset + cars[k].distance)) {
                                cars[k].applyQueued(cars[other]);
                            }
                        }
                    }
                    break;
                case 4:
                    for (int offset = 19; offset > 2; offset--) {
                        for (int other = 0; other < cars.length; other++) {
                            if (cars[other].distance == track.wrapDistance(offset + cars[k].distance)) {
                                cars[k].applyQueued(cars[other]);
                            }
                        }
                    }
                    break;
                case 5:
                    for (int offset = 19; offset > 2; offset--) {
                        for (int other = 0; other < cars.length; other++) {
                            if (cars[other].distance == track.wrapDistance(offset + cars[k].distance)) {
                                cars[k].applyQueued(cars[other]);
                            }
                        }
                    }
                    break;
                case 6:
                    for (int offset = 19; offset > 2; offset--) {
                        for (int other = 0; other < cars.length; other++) {
                            if (cars[other].distance == track.wrapDistance(offset + cars[k].distance)) {
                                cars[k].applyQueued(cars[other]);
                            }
                        }
                    }
                    break;
            }
        }
    }

    private void loadCarImage(int type) {
        // Type is 1-based. Types above 28 map through storyCarKinds and 24 to 28 share image 25.
        // Each image is loaded at most once.
        if (type > 28) {
            type = GameData.storyCarKinds[type - 28] + 1;
        } else if (type > 23) {
            type = 25;
        }
        if (carSpriteImages[type - 1] == null) {
            carSpriteImages[type - 1] = loadImage("/res/car_" + type + ".png");
        }
    }

    private Image carImage(int index) {
        // Indexes of 24 and above share the last slot.
        return carSpriteImages[index < 24 ? index : 24];
    }

    public final void recordFinish(byte id, int priority) {
        for (int k = 0; k < finishOrder.length; k++) {
            // The id goes into the first free slot and is dropped if none is free.
            if (finishOrder[k] == -1) {
                finishOrder[k] = id;
                finishScores[k] = priority;
                return;
            }
        }
    }

    // Inserts every unfinished car after the already placed ones, ordered by progress.
    public final void rankUnfinishedCars() {
        // If no slot is free, scanning starts at the last slot.
        int last = finishOrder.length - 1;
        for (int k = 0; k < finishOrder.length; k++) {
            if (finishOrder[k] == -1) {
                last = k;
                break;
            }
        }
        for (int k = 0; k < cars.length; k++) {
            if (!cars[k].finished) {
                int carProgress = cars[k].getProgress();
                // Insertion keeps unfinished cars in ascending getProgress order, so an equal
                // value lands after the earlier car. Entries before the first free slot are never
                // moved.
                for (int slot = last; slot < finishScores.length; slot++) {
                    if (finishOrder[slot] == -1) {
                        finishScores[slot] = carProgress;
                        finishOrder[slot] = (byte) k;
                        break;
                    }
                    // Inserts before the first larger value and shifts every later entry, down to
                    // the next free slot, one place back.
                    if (finishScores[slot] > carProgress) {
                        int shifted = finishScores[slot];
                        finishScores[slot] = carProgress;
                        byte prevId = finishOrder[slot];
                        finishOrder[slot] = (byte) k;
                        int j = slot + 1;
                        while (true) {
                            if (j >= finishScores.length) {
                                break;
                            }
                            if (finishOrder[j] == -1) {
                                finishScores[j] = shifted;
                                finishOrder[j] = prevId;
                                break;
                            }
                            int nextVal = finishScores[j];
                            finishScores[j] = shifted;
                            shifted = nextVal;
                            byte nextId = finishOrder[j];
                            finishOrder[j] = prevId;
                            prevId = nextId;
                            ++j;
                        }
                        break;
                    }
                }
            }
        }
        // In mode 1 with exactly four cars, if neither car 0 nor car 1 is ranked first, car 1 is
        // swapped into first place and the displaced entry takes its slot.
        if (mode == 1 && cars.length == 4 && finishOrder[0] != 1 && finishOrder[0] != 0) {
            for (int k = 1; k < finishOrder.length; k++) {
                if (finishOrder[k] == 1) {
                    byte first = finishOrder[0];
                    finishOrder[0] = 1;
                    finishOrder[k] = first;
                    return;
                }
            }
        }
    }

    private void restartRace() {
        for (int k = 0; k < finishOrder.length; k++) {
            finishOrder[k] = -1;
        }
        animFrame = 0;
        fadeHeight = 0;
        resultSlideStep = 0;
        // Cars are reset and re-upgraded before lineUpCars.
        for (int k = cars.length - 1; k >= 0; k--) {
            cars[k].resetAll();
            cars[k].recalcStats();
        }
        lineUpCars();
        currentScreen = GameData.raceScreenId;
        overlayFlags = 0;
        gameState = ST_COUNTDOWN;
        bannerLap = -1;
        lapShownTime = 0L;
        hud.reset();
        track.reset();
        // In mode 2, selectedIndex must be a valid taskRules row. A nonzero fifth entry
        // preloads skill 7 for the player; otherwise counts are cleared.
        if (mode == 2 && GameData.taskRules[selectedIndex][4] != 0) {
            cars[0].queue[1][0] = 7;
            cars[0].queue[1][1] = 3;
        } else if (mode == 2) {
            for (int k = 0; k < counts.length; k++) {
                counts[k] = 0;
            }
        }
        aimedCar = -1;
        directionTimer = 0;
        directionSide = 0;
    }

    /**
     * This places the last car at track.getLength() - 3 and lines the others up behind it. Each earlier
     * car sits stepSize closer to the start. Example with 6 cars: stepSize starts at 5, drops to 2
     * after the first wrap, then stays at 1.
     */
    private void lineUpCars() {
        int quarter = Config.laneWidth >> 2;
        int stepSize = this.cars.length - 1;
        this.cars[this.cars.length - 1].distance = this.track.getLength() - 3;
        this.cars[this.cars.length - 1].rank = 1;
        this.cars[this.cars.length - 1].offset = quarter;
        // This starts one quarter left of centre. With laneWidth 40, x is -10, the next car is at
        // -30 and wraps to 10.
        int x = quarter - (Config.laneWidth >> 1);
        for (int index = this.cars.length - 2; index >= 0; index--) {
            switch (this.track.trackIndex) {
                case 0:
                case 1:
                    this.cars[index].heading = 90;
                    break;

                case 2:
                    this.cars[index].heading = 38;
                    break;

                case 3:
                    this.cars[index].heading = 0;
                    break;

                case 4:
                    this.cars[index].heading = 270;
                    break;

                case 5:
                    this.cars[index].heading = 210;
                    break;

                default:
                    break;
            }

            this.cars[index].distance = this.cars[index + 1].distance - stepSize;
            this.cars[index].offset = x;
            // Car styles count up from the back. With 6 cars, index 4 gets 2 and index 0 gets 6;
            // the last car is 1.
            this.cars[index].rank = (byte) (this.cars.length - index);

            // Car 0 is centred and ends the layout here. The lines after the loop run only when
            // there is a single car.
            if (index == 0) {
                this.cars[index].offset = 0;
                this.cars[index].distance = this.cars[index + 1].distance - stepSize;
                this.track.refresh();

                return;
            }

            // Offsets cycle across the lane; each wrap tightens the spacing
            if ((x -= Config.laneWidth >> 1) < -Config.laneWidth >> 2) {
                x = Config.laneWidth >> 2;

                if ((stepSize -= this.cars.length / 2) < 1) {
                    stepSize = 1;
                }
            }
        }

        // startSegment is set only on this path.
        this.track.refresh();
        this.track.startSegment = this.track.currentSegment();
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == this.okCommand) {
            String name;

            // getBytes() counts bytes in the platform default encoding, so the limit of 4 is in
            // bytes; a name with multi-byte characters is rejected sooner than its character count
            // suggests.
            if ((name = this.nameField.getString()).getBytes().length > 4) {
                // The alert is built once and reused; after its 1000 ms timeout the display
                // returns to the form so the name can be re-entered.
                if (alert == null) {
                    alert = new Alert("\u63d0\u793a", "\u4e0d\u80fd\u8d85\u8fc74\u4e2a\u5b57", null, AlertType.WARNING);
                }

                alert.setTimeout(1000);
                display.setCurrent(alert, form);
            } else {
                int slot;

                // The score goes into the first empty (-1) slot; if none is empty, it overwrites
                // the last slot.
                for (slot = 0; slot < bestTimes[recordTrack].length; slot++) {
                    if (bestTimes[recordTrack][slot] == -1 || slot == bestTimes[recordTrack].length - 1) {
                        bestTimes[recordTrack][slot] = cars[0].getRaceTime();
                        bestNames[recordTrack][slot] = name;
                        newRecordIndex = (byte) slot;
                        break;
                    }
                }

                // Selection sort, ascending, skipping empty (-1) entries
                for (int outer = 0; outer < bestTimes[recordTrack].length - 1; outer++) {
                    slot = outer;

                    for (int j = outer + 1; j < bestTimes[recordTrack].length; j++) {
                        if (bestTimes[recordTrack][j] != -1) {
                            // An empty slot at position outer compares as -1 against non-negative
                            // scores, so it is never swapped with a later score.
                            if (bestTimes[recordTrack][slot] > bestTimes[recordTrack][j]) {
                                slot = j;
                            }
                        }
                    }

                    if (slot != outer) {
                        // This keeps newRecordIndex following the inserted score when it moves
                        // toward the front.
                        if (newRecordIndex == slot) {
                            newRecordIndex = (byte) outer;
                        }

                        int swap = bestTimes[recordTrack][slot];
                        bestTimes[recordTrack][slot] = bestTimes[recordTrack][outer];
                        bestTimes[recordTrack][outer] = swap;
                        String label = bestNames[recordTrack][slot];
                        bestNames[recordTrack][slot] = bestNames[recordTrack][outer];
                        bestNames[recordTrack][outer] = label;
                    }
                }

                // This returns to screen 2 and the canvas before resuming; hideNotify cleared
                // running when the form took over.
                clearInputs();
                openDialog(2, null);
                display.setCurrent(this);
                running = true;
            }
        }
    }

    private byte shuffleSpeedLines() {
        for (int i = 0; i < lineIndexA.length; i++) this.lineIndexA[i] = (byte) i;
        // Because the array starts in identity order and only swaps follow, every index appears
        // exactly once afterwards.
        for (int i = 0; i < lineIndexA.length; i++) {
            int pick = random(i, GameData.speedLines.length);
            byte temp = this.lineIndexA[i];
            this.lineIndexA[i] = this.lineIndexA[pick];
            this.lineIndexA[pick] = temp;
        }
        return (byte) random(3, GameData.speedLines.length);
    }

    private byte shuffleWheelLines() {
        // Identity fill then swaps, so the result is a permutation of 0..3.
        for (int i = 0; i < lineIndexB.length; i++) this.lineIndexB[i] = (byte) i;
        for (int i = 0; i < lineIndexB.length; i++) {
            int pick = random(i, this.lineIndexB.length);
            byte temp = lineIndexB[i];
            lineIndexB[i] = lineIndexB[pick];
            lineIndexB[pick] = temp;
        }
        return (byte) random(0, this.lineIndexB.length);
    }

    public final void drawCoinPopup(int x, int y) {
        // For a value of 10, rect 0 is centred at x and rect 1 is drawn one rect-0 width to its
        // left.
        int type = this.mode == 2 ? 1 : 10;

        drawRegion(graphics, toolWordImage, GameData.popupTextRects[type % 10][0], GameData.popupTextRects[type % 10][1], GameData.popupTextRects[type % 10][2], GameData.popupTextRects[type % 10][3],
                x - (GameData.popupTextRects[type % 10][2] >> 1), y);

        if (type >= 10) {
            drawRegion(graphics, toolWordImage, GameData.popupTextRects[1][0], GameData.popupTextRects[1][1], GameData.popupTextRects[1][2], GameData.popupTextRects[1][3],
                    x - (GameData.popupTextRects[1][2] >> 1) - GameData.popupTextRects[0][2], y);
        }
    }

    public final void drawItemPopup(int x, int y, int digit) {
        // Rect 10 and the digit's rect are centred as a pair. Example: widths 8 and 6 give 14, so
        // drawing starts at x - 7.
        int totalWidth = GameData.popupTextRects[10][2] + GameData.popupTextRects[digit + 11][2];

        drawRegion(graphics, toolWordImage, GameData.popupTextRects[10][0], GameData.popupTextRects[10][1], GameData.popupTextRects[10][2], GameData.popupTextRects[10][3], x - (totalWidth >> 1), y);
        drawRegion(graphics, toolWordImage, GameData.popupTextRects[digit + 11][0], GameData.popupTextRects[digit + 11][1], GameData.popupTextRects[digit + 11][2], GameData.popupTextRects[digit + 11][3], x - (totalWidth >> 1)
                + GameData.popupTextRects[10][2], y);
    }

    private void drawOutlinedText(String text, int x, int y) {
        // The four diagonal copies in goldColor form the outline. brownColor is drawn last so it sits on
        // top.
        drawText(text, this.graphics, GameData.goldColor, x - 1, y - 1);
        drawText(text, this.graphics, GameData.goldColor, x + 1, y - 1);
        drawText(text, this.graphics, GameData.goldColor, x - 1, y + 1);
        drawText(text, this.graphics, GameData.goldColor, x + 1, y + 1);
        drawText(text, this.graphics, GameData.brownColor, x, y);
    }

    private void showTip(byte type) {
        // Each tip (type 0..3) is shown only once. boostHintShown is set even when tip 1 was
        // already seen.
        if (!this.tipShown[type]) {
            openDialog(26, GameData.operationHints[type]);
            tipShown[type] = true;
            saveProgress();
        }

        if (type == 1) {
            boostHintShown = true;
        }
    }

    protected final void hideNotify() {
        stopMusic();
        running = false;
    }

    protected final void showNotify() {
    }

    /** Moves step / steps of the way from current to target; the last step lands on target. */
    private static int moveToward(int current, int target, int steps, int step) {
        return current + (target - current) * step / steps;
    }

    private DataInputStream openData(String path) {
        return new DataInputStream(getClass().getResourceAsStream(path));
    }

    /**
     * Reads a table of byte rows: a row count, then for each row its length and its bytes, each
     * count one unsigned byte.
     */
    private static byte[][] readRows(DataInputStream in) throws IOException {
        byte[][] rows = new byte[in.readUnsignedByte()][];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = new byte[in.readUnsignedByte()];
            in.readFully(rows[i]);
        }
        return rows;
    }

    /** Loads a byte table (see readRows), or null when the file is missing or short. */
    private byte[][] loadByteTable(String path) {
        try {
            DataInputStream in = openData(path);
            byte[][] rows = readRows(in);
            in.close();
            return rows;
        } catch (Exception e) {
            return null;
        }
    }

    /** Loads clip rectangles: a count byte, then x, y, width and height as shorts for each. */
    private short[][] loadFrameRects(String path) {
        try {
            DataInputStream in = openData(path);
            short[][] rects = new short[in.readUnsignedByte()][4];
            for (int i = 0; i < rects.length; i++) {
                for (int k = 0; k < 4; k++) {
                    rects[i][k] = in.readShort();
                }
            }
            in.close();
            return rects;
        } catch (Exception e) {
            return null;
        }
    }

    /** Loads animation frames: a frame count byte, then each frame as a byte table of its parts. */
    private byte[][][] loadFrameData(String path) {
        try {
            DataInputStream in = openData(path);
            byte[][][] frames = new byte[in.readUnsignedByte()][][];
            for (int i = 0; i < frames.length; i++) {
                frames[i] = readRows(in);
            }
            in.close();
            return frames;
        } catch (Exception e) {
            return null;
        }
    }

    /** A new level starts from its first round. */
    private void clearLevelState() {
        roundIndex = 0;
    }

    /** Drops the keys and touches gathered while another screen was shown. */
    private void clearInputs() {
        pendingInput = 0;
        pointerDown = false;
    }
}
