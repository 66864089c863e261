import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/**
 * Full-screen canvas that draws into its own 240x320 offscreen image, runs on its own thread and
 * also receives commands.
 */
public final class GameScreen extends BaseCanvas implements Runnable, CommandListener {

    private CarMidlet midlet = null;
    public Config track = null;
    private Actor[] cars = null;
    private Hud hud = null;
    private LevelData hud2 = null;
    private boolean paused = false;
    private boolean finished2 = false;
    private Display display = null;
    private boolean running = true;
    private Font font = null;
    private Thread thread = null;
    private static int[] laneOrder = new int[]{0, 1, 2, 3, 4, 5, 6, 7};
    private Image backgroundImage = null;
    private Image background = null;
    private Image buttonImage2 = null;
    private Image titleImage2 = null;
    private Image carSheet = null;
    private Image bgImage = null;
    private Image arrowImage = null;
    private Image overlayImage = null;
    private Image focusImage = null;
    private Image dotImage = null;
    private Image buttonImage = null;
    private Image spriteSheet = null;
    private Image[] bannerImages = new Image[6];
    private Image[] carImages = new Image[13];
    private Image[] headImages = new Image[7];
    private Image titleImage = null;
    private Image hpImage = null;
    private Image[] itemImages = null;
    private Image[] barImages = new Image[3];
    private Image panelImage = null;
    private Image labelImage = null;
    private Image cursorImage = null;
    private Image chooseEnemyImage = null;
    private Image selectEnemyImage = null;
    private Image frameImage = null;
    private Image hintImage = null;
    private Image spareImage = null;
    private Image digitSheet = null;
    private Image gaugeImage = null;
    private Image rectImage = null;
    private Image[] arrowImages = new Image[2];
    private Image bigMapSelectImage = null;
    private Image checkIcon = null;
    private Image detailImage = null;
    private Image[] numberImages = new Image[6];
    private Image hudSheet = null;
    private Image arkImage = null;
    private Image buttonPressedImage = null;
    private Image buttonFocusImage = null;
    private Image aimImage = null;
    private Image effectImage = null;
    private Image[] carImages2 = new Image[25];
    private Image carImage = null;
    private Image shadowImage = null;
    private Image[] currentHeadImages = null;
    private Image backImage = null;
    private Image dashLightImage = null;
    private Image[] cardImages = new Image[2];
    private Image iconImage = null;
    private Image boardImage = null;
    private Image cursorImage2 = null;
    private Image markerImage = null;
    private Image badgeImage2 = null;
    private Image stripImage = null;
    private Image backdropImage = null;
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
    private Image sparkImage = null;
    private Image badgeImage = null;
    private Image flagImage = null;
    private Graphics graphics = null;
    private int frameCount = 0;
    private boolean altLayout = false;
    private byte screenState = -1;
    private SaveData saveData = null;
    private byte[][] levelData = null;
    private byte[][] byteTable = null;
    private short[][][] frameRects = new short[6][][];
    private byte[][][][] frameData = new byte[6][][][];
    private int pendingInput = 0;
    private boolean stateChanged = false;
    private boolean touchEnabled = true;
    private short[] touchPos = new short[2];
    private int frameCounter = 0;
    private int nextMode = -1;
    private int loadPhase = 0;
    private int phase = 0;
    private int lapCounter = 0;
    private int animFlags = 0;
    private byte gameState = 0;
    private boolean active = true;
    private byte[] carIds = null;
    private boolean altMode = false;
    private byte animFrame = 0;
    private byte animStep = 0;
    private short fadeHeight = 0;
    private short barX = 0;
    private byte activeCount = 0;
    private byte[] slotValues = null;
    private int[] scoreValues = null;
    private byte slotIndex = 0;
    private int rowCount = 0;
    private int bonusStep = 0;
    private int tick = 0;
    private byte lastSlot = -1;
    private byte phaseLimit = 30;
    private short boardOffsetY = 0;
    private short boardOffsetX = 0;
    private boolean flag = false;
    private byte blinkPhase2 = 0;
    private short comboCount = 0;
    private byte flashPhase = 0;
    private byte animFrame2 = 0;
    private byte[] lineIndexA = new byte[12];
    private byte[] lineIndexB = new byte[4];
    private short[] cameraOffset = new short[2];
    private long lastPressTime = 0;
    private int bonusTimer = 0;
    private boolean[][] flagGrid = null;
    private boolean[] unlocked = null;
    private boolean[] completed = null;
    private int bonusTotal;
    private int carCount = 0;
    private byte[] itemTypes = null;
    private byte[][] assignments = null;
    private int bonusValue = 0;
    private boolean finished = false;
    private boolean[] achieved = new boolean[8];
    private boolean[] drawnFlags = new boolean[4];
    private byte blinkPhase = 0;
    private boolean bonusActive = false;
    private byte bonusPhase = 0;
    private byte bonusIndex = 0;
    private short heatLevel = 0;
    private boolean draining = false;
    private byte heatStep = 16;
    private short panelX = 0;
    private byte panelPhase = 0;
    private byte idleTicks = 0;
    private byte blinkTick = 0;
    private byte carSlot = 0;
    private byte rowCount2 = 0;
    private byte visibleRows = 5;
    private byte scrollOffset = 0;
    private byte boostStep = -1;
    private byte chosenItem = -1;
    private byte boostSteps = 10;
    private byte stepDelay = 5;
    private byte boostBase = 0;
    private byte boostAmount = 0;
    private byte boostDuration = 0;
    private byte chosenFrame = 0;
    private short boostTimer = 0;
    private byte[] rowTypes = null;
    private byte progress = 0;
    private byte frameToggle = 0;
    private long elapsedTime = 0;
    private int elapsed = 0;
    private short offsetX = 0;
    private short dragX = 0;
    private short dragY = 0;
    private byte dragState = 0;
    private byte[] bonusFlags = null;
    private boolean[] bonusDone = null;
    private boolean showCursor = true;
    private boolean blinkOn = false;
    private byte blinkPeriod = 5;
    private byte blinkTimer = 0;
    private byte textIndex = -1;
    private byte textLine = 0;
    private byte textPage = 0;
    private String currentText = null;
    private String[] commandLabels = null;
    private int textOffset = 0;
    private short originX = 0;
    private short originY = 0;
    private short areaHeight = 0;
    private short height = 0;
    private byte columnCount = 0;
    private byte rowIndex = 0;
    private byte columnIndex = 0;
    private byte pageIndex = 0;
    private byte arrowSpacing = 0;
    private byte arrowPhase = 0;
    private byte arrowTick = 0;
    private String[][] listEntries = null;
    private byte listIndex = 0;
    private byte listSelection = -1;
    private int[][] gridValues = null;
    private String[][] gridLabels = null;
    private Form form = null;
    private Alert alert;
    private Command okCommand = null;
    private TextField nameField = null;
    private byte maxIndex = 0;
    private byte barOffset = 0;
    private byte barStep = -1;
    private byte barSteps = 7;
    private byte barPhase = 0;
    private byte barTick = 0;
    private short scrollTarget = 0;
    private short scrollOffset2 = 0;
    private byte[] availableIds = null;
    private byte idCount = 0;
    private byte idIndex = 0;
    private byte scrollOffset3 = 0;
    private byte nameIndex = 0;
    private byte nameLength = 0;
    private byte nameCursor = 0;
    private String currentName = null;
    private short headerScroll = 0;
    private byte headerPhase = 0;
    private short offsetX2 = 0;
    private short scrollCenter = 120;
    private byte highlightIndex = -1;
    private byte maxItems = 13;
    private byte itemIndex = 0;
    private byte selectedIndex = -1;
    private byte listPhase = 0;
    private short listOffset = 0;
    private boolean animating = false;
    private byte pauseSelection = -1;
    private short pauseCounter = 0;
    private byte pausePhase = 0;
    public byte[] counts = new byte[4];
    private byte blinkCounter = 0;
    private boolean bonusRound = false;
    private boolean introDone = false;
    private short introOffset = 0;
    private long idleStartTime = 0;
    private String titleText = null;
    private String subtitleText = null;
    private byte menuIndex = 0;
    private byte menuCount = 7;
    private byte menuOffset = 0;
    private byte menuPhase = 0;
    private byte menuTick = 0;
    private byte volumeLevel = 0;
    private byte retryCount = 3;
    private byte lastKey = -1;
    private byte direction = 1;
    private byte bounceStep = 0;
    private short bounceOffset = 0;
    private short bounceLimit = 0;
    private byte bouncePhase = 0;
    public static byte currentMode = -1;
    private byte steerIndex = 0;
    private byte[] steerOffsets = new byte[]{5, -5, 5, -5};
    private byte steerTarget = -1;
    private int steerTimer = 0;
    private byte bobPhase = 0;
    private long startTime = 0;
    private long actionTime = 0;
    public byte mode = 0;
    private byte hitEffect = -1;
    private byte boostEffect = -1;
    private byte swerveEffect = -1;
    private byte edgeEffect = -1;
    private byte keyLeft = 9;
    private byte flashSteps = 13;
    private byte dustSteps = 15;
    private byte keyDown = 12;
    private byte topBadge = -1;
    private byte middleBadge = -1;
    private byte bottomBadge = -1;
    private byte badgeTimer = 0;
    private boolean badgeVisible = false;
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
    private int[] barTargets = new int[7];
    private int[] barValues = new int[7];
    private byte recordIndex = -1;
    private RecordStore recordStore;
    private int flashCounter = 0;

    public GameScreen(final CarMidlet midlet) {
        this.midlet = midlet;
        this.display = Display.getDisplay(this.midlet);
        this.setFullScreenMode(true);
        this.frameCounter = 0;
        // All drawing goes to this 240x320 offscreen image through graphics, and the drawing code
        // here uses those fixed sizes.
        this.titleImage2 = Image.createImage(240, 320);
        this.graphics = this.titleImage2.getGraphics();
        this.elapsedTime = System.currentTimeMillis();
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
     * Loads the logo numbered idleTicks + 1 into buttonImage2 and reports whether it could be
     * loaded.
     */
    private boolean loadLogo() {
        this.buttonImage2 = null;
        try {
            // idleTicks + 1 numbers the files from 1, so with idleTicks at 0 this loads
            // /logo1.png.
            this.buttonImage2 = Image.createImage(new StringBuffer().append("/logo").append(idleTicks + 1).append(".png").toString());
            return true;
        } catch (final IOException ioe) {
            this.buttonImage2 = null;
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
        final int count = 240 / GameData.tileRects[3][2] + 1;
        for (int tile = 0; tile < count; ++tile) {
            drawImage(this.graphics, this.backImage, tile * this.backImage.getWidth(), 0);
        }
        // Each piece is drawn left of x = 120 and again flipped to its right, so the bar is
        // symmetric about the middle of the 240 pixel screen.
        drawSprite(this.graphics, this.hudSheet, GameData.loadingRects[0][0], GameData.loadingRects[0][1], GameData.loadingRects[0][2], GameData.loadingRects[0][3], 120 - GameData.loadingRects[0][2], 280 - GameData.loadingRects[0][3]);
        drawSpriteFlipped(this.graphics, this.hudSheet, GameData.loadingRects[0][0], GameData.loadingRects[0][1], GameData.loadingRects[0][2], GameData.loadingRects[0][3], 120, 280 - GameData.loadingRects[0][3], 2);
        // Multiplication binds tighter than the shift, so this is progress times twice the segment
        // width. Divided by 100, progress 100 fills both halves; with a 90 pixel segment, progress
        // 50 gives 9000 and a 90 pixel bar.
        final int n = progress * GameData.loadingRects[1][2] << 1;
        final int barWidth = n / 100;
        // clip the filled bar to the current progress
        this.graphics.setClip(120 - GameData.loadingRects[0][2] + 10, 236, barWidth, GameData.loadingRects[1][3]);
        drawSprite(this.graphics, this.hudSheet, GameData.loadingRects[1][0], GameData.loadingRects[1][1], GameData.loadingRects[1][2], GameData.loadingRects[1][3], 120 - GameData.loadingRects[0][2] + 10, 236);
        drawSpriteFlipped(this.graphics, this.hudSheet, GameData.loadingRects[1][0], GameData.loadingRects[1][1], GameData.loadingRects[1][2], GameData.loadingRects[1][3], 120, 236, 2);
        // The clip set above still applies, so the end marker, whose right edge sits on the end of
        // the fill, and the two markers after it show only inside the filled span.
        drawSprite(this.graphics, this.hudSheet, GameData.loadingRects[2][0], GameData.loadingRects[2][1], GameData.loadingRects[2][2], GameData.loadingRects[2][3], 120 - GameData.loadingRects[0][2] + 10 + barWidth - GameData.loadingRects[2][2], 238);
        // With frameToggle at 0 or 1, the two markers swap frames 3 and 4, so toggling it animates
        // them.
        drawSprite(this.graphics, this.hudSheet, GameData.loadingRects[3 + frameToggle][0], GameData.loadingRects[3 + frameToggle][1], GameData.loadingRects[3 + frameToggle][2], GameData.loadingRects[3 + frameToggle][3], 120 - GameData.loadingRects[0][2] + 10 + barWidth - GameData.loadingRects[2][2] + 6, 245);
        drawSprite(this.graphics, this.hudSheet, GameData.loadingRects[4 - frameToggle][0], GameData.loadingRects[4 - frameToggle][1], GameData.loadingRects[4 - frameToggle][2], GameData.loadingRects[4 - frameToggle][3], 120 - GameData.loadingRects[0][2] + 10 + barWidth - GameData.loadingRects[2][2] + 36, 245);
        // Restores the full-screen clip so later drawing on the shared graphics is not cut to the
        // bar.
        this.graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Draws the scrolling menu: backdrop, frame, scroll arrows and up to visibleRows rows starting
     * at scrollOffset, with carSlot as the cursor.
     */
    private void drawRoad() {
        drawImage(this.graphics, this.backdropImage, 0, 0);
        // The frame is one corner piece drawn four times. Plain, it is the top right; flipped with
        // modes 2, 3 and 1 it gives the top left, bottom left and bottom right, meeting at x =
        // 120.
        drawSpriteFlipped(this.graphics, this.editImage, GameData.menuFrameRects[0][0], GameData.menuFrameRects[0][1], GameData.menuFrameRects[0][2], GameData.menuFrameRects[0][3], 0, 0, 2);
        drawSprite(this.graphics, this.editImage, GameData.menuFrameRects[0][0], GameData.menuFrameRects[0][1], GameData.menuFrameRects[0][2], GameData.menuFrameRects[0][3], 120, 0);
        drawSpriteFlipped(this.graphics, this.editImage, GameData.menuFrameRects[0][0], GameData.menuFrameRects[0][1], GameData.menuFrameRects[0][2], GameData.menuFrameRects[0][3], 0, 320 - GameData.menuFrameRects[0][3], 3);
        drawSpriteFlipped(this.graphics, this.editImage, GameData.menuFrameRects[0][0], GameData.menuFrameRects[0][1], GameData.menuFrameRects[0][2], GameData.menuFrameRects[0][3], 120, 320 - GameData.menuFrameRects[0][3], 1);
        // boostAmount edge pieces grow down from the top corners and up from the bottom corners.
        // Each side is again one piece and its mode 2 flip.
        for (int pieceIndex = 0; pieceIndex < this.boostAmount; ++pieceIndex) {
            drawSpriteFlipped(this.graphics, this.editImage, GameData.menuFrameRects[1][0], GameData.menuFrameRects[1][1], GameData.menuFrameRects[1][2], GameData.menuFrameRects[1][3], 0, GameData.menuFrameRects[0][3] + pieceIndex * GameData.menuFrameRects[1][3], 2);
            drawSprite(this.graphics, this.editImage, GameData.menuFrameRects[1][0], GameData.menuFrameRects[1][1], GameData.menuFrameRects[1][2], GameData.menuFrameRects[1][3], 120, GameData.menuFrameRects[0][3] + pieceIndex * GameData.menuFrameRects[1][3]);
            drawSpriteFlipped(this.graphics, this.editImage, GameData.menuFrameRects[1][0], GameData.menuFrameRects[1][1], GameData.menuFrameRects[1][2], GameData.menuFrameRects[1][3], 0, 320 - GameData.menuFrameRects[0][3] - (pieceIndex + 1) * GameData.menuFrameRects[1][3], 2);
            drawSprite(this.graphics, this.editImage, GameData.menuFrameRects[1][0], GameData.menuFrameRects[1][1], GameData.menuFrameRects[1][2], GameData.menuFrameRects[1][3], 120, 320 - GameData.menuFrameRects[0][3] - (pieceIndex + 1) * GameData.menuFrameRects[1][3]);
        }
        // Rows share the height left after the top and bottom corner pieces and a 20 pixel margin.
        // With 40 pixel corners and 5 visible rows that is (320 - 80 - 20) / 5 = 44.
        final int rowHeight = (320 - (GameData.menuFrameRects[0][3] << 1) - 20) / this.visibleRows;
        // The arrow at the top shows when rows are hidden above; its flipped copy at the bottom
        // shows when rows remain below.
        if (this.scrollOffset > 0) {
            drawSprite(this.graphics, this.carSheet, GameData.menuRects[27][0], GameData.menuRects[27][1], GameData.menuRects[27][2], GameData.menuRects[27][3], 120, GameData.menuFrameRects[0][3] + 3);
        }
        if (this.scrollOffset + this.visibleRows < this.rowCount2) {
            drawSpriteFlipped(this.graphics, this.carSheet, GameData.menuRects[27][0], GameData.menuRects[27][1], GameData.menuRects[27][2], GameData.menuRects[27][3], 120, 320 - GameData.menuFrameRects[0][3] - 3 - GameData.menuRects[27][3], 1);
        }
        // boostDuration is the x of the row pieces, and at 0 no rows are drawn. Even rows sit at
        // boostDuration, odd rows mirrored at 240 - boostDuration. rowTypes is read at row +
        // scrollOffset for every visible row, so it needs at least scrollOffset + visibleRows
        // entries.
        for (int row = 0; row < this.visibleRows && boostDuration != 0; ++row) {
            if (chosenItem != -1 && row == this.carSlot - this.scrollOffset) {
                // Only chosenFrame 1 to 3 picks menuRects 21 to 23; any other value draws the
                // plain piece 20.
                if (chosenFrame > 0 && chosenFrame < 4) {
                    drawSpriteFlipped(this.graphics, this.carSheet, GameData.menuRects[20 + chosenFrame][0], GameData.menuRects[20 + chosenFrame][1], GameData.menuRects[20 + chosenFrame][2], GameData.menuRects[20 + chosenFrame][3], boostDuration - GameData.menuRects[20 + chosenFrame][2], GameData.menuFrameRects[0][3] + 20 + row * rowHeight, 2);
                    drawSprite(this.graphics, this.carSheet, GameData.menuRects[20 + chosenFrame][0], GameData.menuRects[20 + chosenFrame][1], GameData.menuRects[20 + chosenFrame][2], GameData.menuRects[20 + chosenFrame][3], boostDuration, GameData.menuFrameRects[0][3] + 20 + row * rowHeight);
                } else {
                    drawSpriteFlipped(this.graphics, this.carSheet, GameData.menuRects[20][0], GameData.menuRects[20][1], GameData.menuRects[20][2], GameData.menuRects[20][3], boostDuration - GameData.menuRects[20][2], GameData.menuFrameRects[0][3] + 20 + row * rowHeight, 2);
                    drawSprite(this.graphics, this.carSheet, GameData.menuRects[20][0], GameData.menuRects[20][1], GameData.menuRects[20][2], GameData.menuRects[20][3], boostDuration, GameData.menuFrameRects[0][3] + 20 + row * rowHeight);
                }
            } else if (row % 2 == 0) {
                drawSprite(this.graphics, this.carSheet, GameData.menuRects[24][0], GameData.menuRects[24][1], GameData.menuRects[24][2], GameData.menuRects[24][3], boostDuration - 1 - GameData.menuRects[20][2], GameData.menuFrameRects[0][3] + 20 + row * rowHeight - 3);
                drawSpriteFlipped(this.graphics, this.carSheet, GameData.menuRects[24][0], GameData.menuRects[24][1], GameData.menuRects[24][2], GameData.menuRects[24][3], boostDuration, GameData.menuFrameRects[0][3] + 20 + row * rowHeight - 3, 2);
                drawSpriteFlipped(this.graphics, this.carSheet, GameData.menuRects[24][0], GameData.menuRects[24][1], GameData.menuRects[24][2], GameData.menuRects[24][3], boostDuration - 1 - GameData.menuRects[20][2], GameData.menuFrameRects[0][3] + 20 + row * rowHeight + 19, 1);
                drawSpriteFlipped(this.graphics, this.carSheet, GameData.menuRects[24][0], GameData.menuRects[24][1], GameData.menuRects[24][2], GameData.menuRects[24][3], boostDuration, GameData.menuFrameRects[0][3] + 20 + row * rowHeight + 19, 3);
                drawSpriteFlipped(this.graphics, this.carSheet, GameData.menuRects[20][0], GameData.menuRects[20][1], GameData.menuRects[20][2], GameData.menuRects[20][3], boostDuration - GameData.menuRects[20][2], GameData.menuFrameRects[0][3] + 20 + row * rowHeight, 2);
                drawSprite(this.graphics, this.carSheet, GameData.menuRects[20][0], GameData.menuRects[20][1], GameData.menuRects[20][2], GameData.menuRects[20][3], boostDuration, GameData.menuFrameRects[0][3] + 20 + row * rowHeight);
            } else {
                drawSprite(this.graphics, this.carSheet, GameData.menuRects[24][0], GameData.menuRects[24][1], GameData.menuRects[24][2], GameData.menuRects[24][3], 240 - boostDuration - 1 - GameData.menuRects[20][2], GameData.menuFrameRects[0][3] + 20 + row * rowHeight - 3);
                drawSpriteFlipped(this.graphics, this.carSheet, GameData.menuRects[24][0], GameData.menuRects[24][1], GameData.menuRects[24][2], GameData.menuRects[24][3], 240 - boostDuration, GameData.menuFrameRects[0][3] + 20 + row * rowHeight - 3, 2);
                drawSpriteFlipped(this.graphics, this.carSheet, GameData.menuRects[24][0], GameData.menuRects[24][1], GameData.menuRects[24][2], GameData.menuRects[24][3], 240 - boostDuration - 1 - GameData.menuRects[20][2], GameData.menuFrameRects[0][3] + 20 + row * rowHeight + 19, 1);
                drawSpriteFlipped(this.graphics, this.carSheet, GameData.menuRects[24][0], GameData.menuRects[24][1], GameData.menuRects[24][2], GameData.menuRects[24][3], 240 - boostDuration, GameData.menuFrameRects[0][3] + 20 + row * rowHeight + 19, 3);
                drawSpriteFlipped(this.graphics, this.carSheet, GameData.menuRects[20][0], GameData.menuRects[20][1], GameData.menuRects[20][2], GameData.menuRects[20][3], 240 - boostDuration - GameData.menuRects[20][2], GameData.menuFrameRects[0][3] + 20 + row * rowHeight, 2);
                drawSprite(this.graphics, this.carSheet, GameData.menuRects[20][0], GameData.menuRects[20][1], GameData.menuRects[20][2], GameData.menuRects[20][3], 240 - boostDuration, GameData.menuFrameRects[0][3] + 20 + row * rowHeight);
            }
            if (row % 2 == 0) {
                drawSprite(this.graphics, this.carSheet, GameData.menuRects[25][0], GameData.menuRects[25][1], GameData.menuRects[25][2], GameData.menuRects[25][3], boostDuration - 18 - GameData.menuRects[20][2], GameData.menuFrameRects[0][3] + 20 + row * rowHeight - 4);
                drawSpriteFlipped(this.graphics, this.carSheet, GameData.menuRects[25][0], GameData.menuRects[25][1], GameData.menuRects[25][2], GameData.menuRects[25][3], boostDuration + GameData.menuRects[20][2] - 1, GameData.menuFrameRects[0][3] + 20 + row * rowHeight - 4, 2);
            } else {
                drawSprite(this.graphics, this.carSheet, GameData.menuRects[25][0], GameData.menuRects[25][1], GameData.menuRects[25][2], GameData.menuRects[25][3], 240 - boostDuration - 18 - GameData.menuRects[20][2], GameData.menuFrameRects[0][3] + 20 + row * rowHeight - 4);
                drawSpriteFlipped(this.graphics, this.carSheet, GameData.menuRects[25][0], GameData.menuRects[25][1], GameData.menuRects[25][2], GameData.menuRects[25][3], 240 - boostDuration + GameData.menuRects[20][2] - 1, GameData.menuFrameRects[0][3] + 20 + row * rowHeight - 4, 2);
            }
            if (row == this.carSlot - this.scrollOffset && chosenItem == -1) {
                // Each row type owns two sprites in menuRects: index type * 2 is the highlighted
                // form and type * 2 + 1 the normal one, so type 3 uses 6 when highlighted and 7
                // otherwise. Both forms are centred on boostTimer.
                drawSprite(this.graphics, this.carSheet, GameData.menuRects[rowTypes[row + this.scrollOffset] << 1][0], GameData.menuRects[rowTypes[row + this.scrollOffset] << 1][1], GameData.menuRects[rowTypes[row + this.scrollOffset] << 1][2], GameData.menuRects[rowTypes[row + this.scrollOffset] << 1][3], this.boostTimer - (GameData.menuRects[rowTypes[row + this.scrollOffset] << 1][2] >> 1), GameData.menuFrameRects[0][3] + 20 + row * rowHeight + 1);
                drawSprite(this.graphics, this.carSheet, GameData.menuRects[26][0], GameData.menuRects[26][1], GameData.menuRects[26][2], GameData.menuRects[26][3], this.boostTimer - GameData.menuRects[20][2] + 5, GameData.menuFrameRects[0][3] + 20 + row * rowHeight + 5);
                drawSprite(this.graphics, this.carSheet, GameData.menuRects[26][0], GameData.menuRects[26][1], GameData.menuRects[26][2], GameData.menuRects[26][3], this.boostTimer + GameData.menuRects[20][2] - 5 - GameData.menuRects[26][2], GameData.menuFrameRects[0][3] + 20 + row * rowHeight + 5);
            } else if (row != this.carSlot - this.scrollOffset || chosenItem == -1) {
                drawSprite(this.graphics, this.carSheet, GameData.menuRects[(rowTypes[row + this.scrollOffset] << 1) + 1][0], GameData.menuRects[(rowTypes[row + this.scrollOffset] << 1) + 1][1], GameData.menuRects[(rowTypes[row + this.scrollOffset] << 1) + 1][2], GameData.menuRects[(rowTypes[row + this.scrollOffset] << 1) + 1][3], this.boostTimer - (GameData.menuRects[(rowTypes[row + this.scrollOffset] << 1) + 1][2] >> 1), GameData.menuFrameRects[0][3] + 20 + row * rowHeight + 1);
            }
        }
    }

    /**
     * Moves the menu cursor or opens the screen for the highlighted row, then consumes
     * pendingInput.
     */
    private void handleInput() {
        // Any title or subtitle text is dropped on every call, whatever the input.
        if (titleText != null) {
            titleText = null;
        }
        if (subtitleText != null) {
            subtitleText = null;
        }
        // A set 0x100 or 0x10 bit selects the highlighted row. Only with both clear do bits 1 and
        // 2 move the cursor, and bit 1 wins if both are set.
        if ((pendingInput & 0x100) != 256 && (pendingInput & 0x10) != 16) {
            if ((pendingInput & 1) == 1) {
                final byte previousSlot = this.carSlot;
                final byte carSlot = (byte) (this.carSlot - 1);
                this.carSlot = carSlot;
                if (carSlot < 0) {
                    this.carSlot = 0;
                }
                // scroll the list when the cursor leaves the visible rows
                if (this.carSlot - scrollOffset < 0) {
                    --scrollOffset;
                }
                // Sound plays only on a real move, so pressing past either end stays silent.
                if (previousSlot != this.carSlot) {
                    this.playSound((short) 256);
                }
            } else if ((pendingInput & 0x2) == 0x2) {
                final byte previousSlot = this.carSlot;
                final byte carSlot2 = (byte) (this.carSlot + 1);
                this.carSlot = carSlot2;
                // Clamped to the last row: with rowCount2 of 8 the cursor stops at 7.
                if (carSlot2 >= this.rowCount2) {
                    this.carSlot = (byte) (this.rowCount2 - 1);
                }
                // Scroll down once the cursor reaches the first row below the visible ones.
                if (this.carSlot - scrollOffset >= this.visibleRows) {
                    ++scrollOffset;
                }
                if (this.carSlot != previousSlot) {
                    this.playSound((short) 256);
                }
            }
        } else {
            // Cleared before the switch so the screen opened below does not see the same press
            // again.
            this.pendingInput = 0;
            switch (rowTypes[this.carSlot]) {
                case 0:
                    this.loadScreen(GameData.startScreen);
                    break;
                case 1:
                    // Once finished2 is set, this row opens screen 1 directly. Before that,
                    // finished sends it to the continue screen; otherwise finished2 is set here,
                    // so the intro screen is reached from this row only once.
                    if (this.finished2) {
                        this.setScreen(this.rowTypes[this.carSlot], null);
                    } else if (this.finished) {
                        this.loadScreen(GameData.continueScreen);
                    } else {
                        this.finished2 = true;
                        this.loadScreen(GameData.introScreen);
                    }
                    break;
                case 2:
                    // The list screen always opens at its first entry with nothing selected.
                    this.listIndex = 0;
                    this.listSelection = -1;
                    this.setScreen(2, null);
                    break;
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    // For these types, as for type 1, the row type is itself the screen id.
                    this.setScreen(this.rowTypes[this.carSlot], null);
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

}
