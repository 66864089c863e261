import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * This canvas loads each game screen's resources and state and drives the periodic frame loop.
 */
public final class GameScreen extends BaseCanvas implements Runnable, CommandListener {
  private CarMidlet midlet = null;
  public Config track = null;
  private Actor[] cars = null;
  private Hud hud = null;
  private LevelData hud2 = null;
  private boolean paused = false;
  private boolean finished = false;
  private Display display = null;
  private boolean running = true;
  private Font font = null;
  private Thread thread = null;
  private static int[] laneOrder = {
          0, 1, 2, 3, 4, 5, 6, 7
  };
  private Image backgroundImage = null;
  private Image background = null;
  private Image buttonImage = null;
  private Image carSheet = null;
  private Image startImage = null;
  private Image arrowImage = null;
  private Image speedDigitImage = null;
  private Image focusImage = null;
  private Image dotImage = null;
  private Image loopImage = null;
  private Image chooseMenImage = null;
  private Image[] bannerImages = new Image[6];
  private Image[] carImages = new Image[13];
  private Image[] headImages = new Image[7];
  private Image titleImage = null;
  private Image hpImage = null;
  private Image[] itemImages = null;
  private Image[] barImages = new Image[3];
  private Image panelImage = null;
  private Image selectCarImage = null;
  private Image taskImage = null;
  private Image chooseEnemyImage = null;
  private Image selectEnemyImage = null;
  private Image nameWordImage = null;
  private Image mapImage = null;
  private Image wordImage = null;
  private Image digitSheet = null;
  private Image gaugeImage = null;
  private Image rectImage = null;
  private Image[] bigMapImages = new Image[2];
  private Image bigMapSelectImage = null;
  private Image checkIcon = null;
  private Image detailImage = null;
  private Image[] smallMapImages = new Image[6];
  private Image loadingImage = null;
  private Image arkImage = null;
  private Image buttonPressedImage = null;
  private Image toolNumImage = null;
  private Image aimImage = null;
  private Image leftMenuImage = null;
  private Image carImage = null;
  private Image resultImage = null;
  private Image[] currentHeadImages = null;
  private Image backImage = null;
  private Image dashLightImage = null;
  private Image[] otherWordImages = new Image[2];
  private Image maxAcceImage = null;
  private Image boardImage = null;
  private Image skillIconImage = null;
  private Image winImage = null;
  private Image showDirImage = null;
  private Image turnImage = null;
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
  private Image lineImage = null;
  private Image badgeImage = null;
  private Image toolWordImage = null;
  private int frameCount = 0;
  private byte screenState = -1;
  private byte[][] levelData = null;
  private byte[][] byteTable = null;
  private short[][][] frameRects = new short[6][][];
  private byte[][][][] frameData = new byte[6][][][];
  private int pendingInput = 0;
  private int currentScreen = 0;
  private int nextMode = -1;
  private int loadPhase = 0;
  private int phase = 0;
  private int animFlags = 0;
  private byte gameState = 0;
  private boolean active = true;
  private byte[] carIds = null;
  private boolean altMode = false;
  private byte raceStatus = 0;
  private short fadeHeight = 0;
  private short barX = 0;
  private byte activeCount = 0;
  private byte[] raceBytes = null;
  private int[] raceValues = null;
  private byte raceKind = 0;
  private short comboCount = 0;
  private byte comboLevel = 0;
  private short[] cameraOffset = new short[2];
  private boolean[][] rewardFlags = null;
  private boolean[] unlocked = null;
  private boolean[] completed = null;
  private int stageReached;
  private int carCount = 0;
  private byte[] itemTypes = null;
  private boolean dialogShown = false;
  private short panelX = 0;
  private byte panelStep = 0;
  private byte carSlot = 0;
  private byte scrollOffset = 0;
  private byte menuSelection = -1;
  private byte boostBase = 0;
  private byte boostAmount = 0;
  private byte boostDuration = 0;
  private byte menuRow = 0;
  private short boostTimer = 0;
  private byte[] rowTypes = null;
  private byte progress = 0;
  private long elapsedTime = 0L;
  private short offsetX = 0;
  private byte[] bonusFlags = null;
  private boolean[] bonusDone = null;
  private byte selectedStage = -1;
  private byte cursorStage = 0;
  private byte mapAnimStep = 0;
  private String[][] listEntries = null;
  private byte menuPage = 0;
  private int[][] gridValues = null;
  private String[][] gridLabels = null;
  private byte maxIndex = 0;
  private byte[] availableIds = null;
  private byte shopIndex = 0;
  private byte listSize = 0;
  private byte listScroll = 0;
  private byte listCursor = 0;
  private byte listTop = 0;
  private String currentName = null;
  private short headerScroll = 0;
  private byte selectedIndex = -1;
  private byte firstOpenTask = 0;
  private short listOffset = 0;
  private byte nextMapNumber = 0;
  public byte[] counts = new byte[4];
  private boolean bonusRound = false;
  private short introOffset = 0;
  private String titleText = null;
  private String subtitleText = null;
  private byte heroIndex = 0;
  private byte rosterLimit = 7;
  private byte selectStep = 0;
  private byte carSelection = 0;
  private byte teamCursor = 0;
  private byte opponentCount = 1;
  private byte selectedMap = 0;
  private short bounceOffset = 0;
  private byte ownedCarIndex = 0;
  public static byte currentMode = -1;
  private long startTime = 0L;
  private long actionTime = 0L;
  public byte mode = 0;
  private byte pendingEnemy = -1;
  private byte hoverEnemy = -1;
  private byte bottomBadge = -1;
  private byte introStep = 0;
  private boolean introDone = false;
  private short panelY = 0;
  private short clipHeight = 0;
  private short leftX = 0;
  private short centerX = 0;
  private short dustX = 0;
  private short dustY = 0;
  private short previewX = 0;
  private short iconX = 0;
  private short flameTimer = 0;
  private int[] barWidths = new int[7];
  private int[] barTargets = new int[7];

  /**
   * This releases the current screen's resources, resets the shared per-screen state and loads the
   * images and data for the given screen. checkpoint() is called between load steps. It finishes
   * by setting nextMode, or by recursing into another screen for stage and task flows.
   */
  private void loadScreen(int screen) {
    releaseResources();
    this.dialogShown = false;

    this.comboCount = 0;
    this.comboLevel = 0;

    if (this.titleText != null)
      this.titleText = null;
    if (this.subtitleText != null)
      this.subtitleText = null;
    this.nextMode = -1;
    this.progress = 0;
    // Memory is collected after the release and before any image loads.
    System.gc();
    if (this.loadingImage == null) {
      this.loadingImage = loadImage("/res/loading.png");
    }
    if (this.backImage == null) {
      this.backImage = loadImage("/res/back.png");
    }

    // currentScreen stays idThree while loading. Only screens 16 and 17 overwrite it with
    // themselves.
    this.currentScreen = GameData.idThree;
    checkpoint();

    this.animFlags = 0;
    this.loadPhase = 0;
    this.phase = 0;
    this.bonusRound = false;

    int mapIndex = 0;

    this.screenState = 2;
    // Screens 13, 14 and 15 continue a stage already in progress, so they keep hud2 and the level
    // state. Every other screen drops both.
    if (screen != GameData.idThirteen && screen != GameData.idFourteen && screen != GameData.idFifteen) {
      this.hud2 = null;
      clearLevelState();
    }
    this.active = true;

    applyFlags((short) -1);

    if (screen == GameData.idTwo) {
      this.menuPage = 0;
      this.editImage = loadImage("/res/bianjiao.png");
      checkpoint();
      this.startImage = loadImage("/res/gamestart.png");
      checkpoint();
      this.backdropImage = loadImage("/res/menuback.png");
      checkpoint();
      this.mode = 0;
      this.altMode = false;

      this.carSheet = loadImage("/res/menu.png");
      checkpoint();
      this.detailImage = loadImage("/res/smallmap/smallmapname.png");
      checkpoint();
      this.buttonPressedImage = loadImage("/res/smalltool.png");
      checkpoint();
      this.arrowImage = loadImage("/res/moneynum.png");
      checkpoint();

      this.turnImage = loadImage("/res/trun.png");
      checkpoint();
      this.badgeImage = loadImage("/res/help.png");
      checkpoint();

      this.rowTypes = new byte[10];
      // Saved scores and names are read only once
      if (this.gridValues == null) {
        this.gridValues = new int[6][5];
        this.gridLabels = new String[6][5];

        for (int i = 0; i < this.gridValues.length; i++) {
          for (int j = 0; j < this.gridValues[i].length; j++) {
            this.gridValues[i][j] = -1;
            this.gridLabels[i][j] = "";
          }
        }
        try {
          // Record 1 holds 6×5 pairs of an int followed by a UTF string, read row by row. This
          // order must match whatever writes the record. If reading stops partway, entries already
          // read keep their values and the rest keep -1 and "".
          this.recordStore = RecordStore.openRecordStore(GameData.randomRecordStoreName, true);
          if (this.recordStore.getNumRecords() > 0) {
            byte[] data = this.recordStore.getRecord(1);
            DataInputStream localDataInputStream = new DataInputStream(new ByteArrayInputStream(data));
            for (int i = 0; i < this.gridValues.length; i++) {
              for (int j = 0; j < this.gridValues[i].length; j++) {
                this.gridValues[i][j] = localDataInputStream.readInt();
                this.gridLabels[i][j] = localDataInputStream.readUTF();
              }
            }
            this.recordStore.closeRecordStore();
          }
        } catch (Exception localException) {
        }
      }
      initLayout();
      // The expression is ((320 - 2·h0) / h1 + 1) >> 1, about half the rows of height h1 that fit
      // once h0 is taken from each end. For h0 = 20 and h1 = 35: 280 / 35 = 8, then 9 >> 1 = 4.
      this.boostBase = (byte) ((320 - (GameData.titleArtRects[0][3] << 1)) / GameData.titleArtRects[1][3] + 1 >> 1);
      this.boostAmount = this.boostBase;

      this.menuRow = 0;
      this.boostDuration = 0;
      this.boostTimer = 500;
      this.menuSelection = -1;
      this.screenState = 1;
      checkpoint();
    } else if (screen == GameData.idFour) {
      this.otherWordImages[1] = loadImage("/res/otherword2.png");
      this.chooseMenImage = loadImage("/res/choosemen.png");
      this.wordImage = loadImage("/res/word.png");
      checkpoint();
      this.panelImage = loadImage("/res/shop.png");
      this.arrowImage = loadImage("/res/moneynum.png");
      checkpoint();
      this.barImages[0] = loadImage("/res/attnum1.png");
      this.barImages[1] = loadImage("/res/attnum2.png");
      this.barImages[2] = loadImage("/res/attnum3.png");
      collectAvailableIds();
      // collectAvailableIds must run first. Car file names here add 1 to the id, and barTargets
      // reads availableIds[0], so at least one id must be available.
      this.itemImages = new Image[this.availableIds.length];
      this.nameWordImage = loadImage("/res/nameword.png");
      for (int i = 0; i < this.itemImages.length; i++) {
        this.itemImages[i] = loadImage("/res/car/" + (this.availableIds[i] + 1) + ".png");
        checkpoint();
      }
      this.shopIndex = 0;
      for (int i = 0; i < this.barWidths.length; i++) {
        this.barWidths[i] = 0;
        this.barValues[i] = 0;
        this.barTargets[i] = GameData.raceTimeTable[this.availableIds[0]][i];
      }

      checkpoint();
      this.listSize = 7;
      this.listScroll = 0;
      // This counts the rows of height trackSpriteRects[1][3] that fit in 310 px after the header,
      // the footer and a 10 px gap, plus one. For heights of 30, 40 and 20 with rows of 25: 310 -
      // 30 - 70 = 210, 210 / 25 = 8, so the result is 9.
      this.maxIndex = (byte) ((310 - GameData.trackSpriteRects[2][3] - (10 + GameData.partsSpriteRects[1][3] + GameData.trackSpriteRects[0][3])) / GameData.trackSpriteRects[1][3] + 1);
      checkpoint();
    } else if (screen == GameData.idFive) {
      this.otherWordImages[1] = loadImage("/res/otherword2.png");
      checkpoint();
      this.digitSheet = loadImage("/res/tool.png");
      this.arrowImage = loadImage("/res/moneynum.png");
      this.panelImage = loadImage("/res/shop.png");
      checkpoint();
      this.wordImage = loadImage("/res/word.png");
      this.selectEnemyImage = loadImage("/res/selectenemy.png");
      // This counts the rows that fit in 228 px below the header. For a header of 28 and rows of
      // 25, it gives 200 / 25 = 8.
      this.maxIndex = ((byte) ((228 - GameData.trackSpriteRects[2][3]) / GameData.trackSpriteRects[1][3]));
      checkpoint();
    } else if (screen == GameData.idSix) {
      checkpoint();
      this.carSelection = 0;
      this.otherWordImages[0] = loadImage("/res/otherword1.png");
      this.chooseMenImage = loadImage("/res/choosemen.png");
      checkpoint();
      this.digitSheet = loadImage("/res/tool.png");
      this.currentName = "";
      this.headerScroll = 0;
      this.nameWordImage = loadImage("/res/nameword.png");
      this.panelImage = loadImage("/res/shop.png");

      checkpoint();
      if (this.barImages == null)
        this.barImages = new Image[3];
      this.barImages[0] = loadImage("/res/attnum1.png");
      this.barImages[1] = loadImage("/res/attnum2.png");
      this.barImages[2] = loadImage("/res/attnum3.png");
      this.wordImage = loadImage("/res/word.png");
      checkpoint();

      this.itemImages = new Image[this.carCount];
      for (int i = 0; i < this.carCount; i++) {
        // Here the file name uses itemTypes[i] with no +1, unlike the shop list, which adds 1 to
        // availableIds. itemTypes needs at least carCount entries.
        this.itemImages[i] = loadImage("/res/car/" + this.itemTypes[i] + ".png");
      }
      checkpoint();

      for (int i = 0; i < this.barWidths.length; i++) {
        this.barWidths[i] = 0;
        this.barValues[i] = 0;
      }
      computeStats(0);
      this.listSize = 6;
      this.listScroll = 0;
      this.listCursor = 0;
      this.listTop = 0;
      this.maxIndex = (byte) ((310 - GameData.trackSpriteRects[2][3] - (10 + GameData.partsSpriteRects[1][3] + GameData.trackSpriteRects[0][3])) / GameData.trackSpriteRects[1][3] + 1);
      checkpoint();
    } else if (screen == GameData.idSeven) {
      // hud must already exist, because this branch resets it but never creates it.
      this.hud.reset();
      this.raceKind = 0;
      this.currentHeadImages = null;

      this.elapsedTime = 0L;

      this.track = null;
      this.hud2 = null;
      this.raceBytes = null;
      this.raceValues = null;
      this.raceStatus = 0;
      this.fadeHeight = 0;
      this.activeCount = 0;
      this.carSlot = 0;
      this.scrollOffset = 0;

      this.screenState = 3;
      // cameraMode is static, so it is shared by every Config. Mode 2 lowers it to 1 just below.
      Config.cameraMode = 3;
      this.frameCounter = -1;
      checkpoint();
      if (this.mode == 1) {
        this.hud2 = new LevelData(this.selectedStage);
        this.heroIndex = 0;
        this.cars = new Actor[1];
        this.cars[0] = new Actor((byte) 0, true, null, this, (byte) 0);

        loadCarImage(1);
        checkpoint();

        // For a stage other than the latest reached, hud2 is stepped until it returns 2. mapIndex
        // then holds the map of the last step that returned something else. If the first step
        // returns 2, mapIndex stays 0.
        if (this.selectedStage != this.stageReached) {
          int j = 0;
          while (this.hud2.step(this) != 2) {
            mapIndex = this.hud2.mapAt(j);
            j++;
          }

          this.mapImage = loadImage("/res/map" + mapIndex + ".png");

          // Map files are numbered from 1, but Config takes a 0-based index, so the index is the
          // file number minus 1.
          this.track = new Config((byte) (mapIndex - 1), this.cars[0], this.mapImage);
        } else {
          int mapNum = this.hud2.mapAt(0);
          this.mapImage = loadImage("/res/map" + mapNum + ".png");

          this.track = new Config((byte) (mapNum - 1), this.cars[0], this.mapImage);
        }
        this.track.load();
        this.track.prepare();
        this.track.setToolsEnabled(true);
        this.track.placeItems();
        checkpoint();

        // Half images are cached in carImages by character id and loaded only when missing. File
        // names add 1 to the id.
        for (int i = 0; i < this.hud2.characterIds.length; i++) {
          if (this.carImages[this.hud2.characterIds[i]] == null) this.carImages[this.hud2.characterIds[i]] = loadImage("/res/half/" + (this.hud2.characterIds[i] + 1) + ".png");

        }
        checkpoint();

        this.carImage = loadImage("/res/tyre.png");

      } else if (this.mode == 2) {

        Config.cameraMode = 1;
        // taskTable is indexed by selectedIndex. Column 2 is a 0-based map index, and the file
        // name adds 1. Column 0 sets the opponent count used for the heads and units.
        this.mapImage = loadImage("/res/map" + (int) (GameData.taskTable[this.selectedIndex][2] + 1) + ".png");

        // There is one head slot per opponent, plus slot 0 for the player.
        this.currentHeadImages = new Image[GameData.taskTable[this.selectedIndex][0] + 1];
        // The units must be built before the Config below, because it takes cars[0].
        buildLevelUnits(GameData.taskTable[this.selectedIndex][0], this.itemTypes[this.ownedCarIndex]);
        checkpoint();

        this.track = new Config((byte) GameData.taskTable[this.selectedIndex][2], this.cars[0], this.mapImage);
        this.track.load();
        this.track.prepare();
        checkpoint();
        if (GameData.taskTable[this.selectedIndex][3] == 1) this.hud.enableLimit();
        if (GameData.taskTable[this.selectedIndex][4] != 0) {
          // When column 4 is non-zero, the player's second queue entry is preset to 7 and 3.
          this.cars[0].queue[1][0] = 7;
          this.cars[0].queue[1][1] = 3;
        }
        checkpoint();
        if (GameData.taskTable[this.selectedIndex][10] == 1) {
          // Effect slot 1 is skipped by every load loop in this method, so animFrames[1],
          // frameRects[1] and frameData[1] are never filled here.
          for (int i = 0; i < this.animFrames.length; i++) {
            if (i != 1) {
              this.animFrames[i] = loadImage("/res/tooleffect/" + i + ".png");
              this.frameRects[i] = loadFrameRects("/res/tooleffect/toolclip" + i + ".bin");
              this.frameData[i] = loadFrameData("/res/tooleffect/toolframe" + i + ".bin");
            }
          }
          this.lineImage = loadImage("/res/line.png");
          this.arkImage = loadImage("/res/ark.png");
          this.aimImage = loadImage("/res/aim.png");
          this.toolNumImage = loadImage("/res/toolnum.png");
          this.track.setToolsEnabled(true);
        } else {
          this.track.setToolsEnabled(false);
        }
        checkpoint();
        if (GameData.taskTable[this.selectedIndex][8] == 1) {
          this.gaugeImage = loadImage("/res/tooleffect/skill/0.png");
          this.barImage = loadImage("/res/skillfull.png");
          this.boardImage = loadImage("/res/tooleffect/skill/skill.png");
          this.skillIconImage = loadImage("/res/tooleffect/skill/s1.png");
        }
        checkpoint();
        if (GameData.taskTable[this.selectedIndex][12] != 0) {
          this.dashLightImage = loadImage("/res/roadmoney.png");
          this.track.setRoadMoney(GameData.taskTable[this.selectedIndex][12]);
        } else {
          this.track.setRoadMoney(0);
        }
        for (int i = 0; i < this.counts.length; i++) {
          this.counts[i] = 0;
        }

        this.carImages[0] = loadImage("/res/half/1.png");
        this.carImage = loadImage("/res/tyre.png");
        this.carRiseImage = loadImage("/res/carrise.png");
        checkpoint();
        this.carAcceImage = loadImage("/res/caracce.png");
        this.carHitImage = loadImage("/res/carhit.png");
        this.carEdgeImage = loadImage("/res/caredge.png");
        this.badImage = loadImage("/res/bad.png");
        checkpoint();
        this.carSwerveImage = loadImage("/res/carswerve.png");
        this.carFountImage = loadImage("/res/carfount.png");
        this.currentHeadImages[0] = loadImage("/res/headimg/1.png");
        this.heroIndex = 0;
        this.hud.skillIndex = 0;
        checkpoint();
        this.gameState = 1;

      } else {

        this.mapImage = loadImage("/res/map" + (this.selectedMap + 1) + ".png");

        this.currentHeadImages = new Image[this.opponentCount + 1];
        // The units must be built before the Config below, because it takes cars[0].
        buildShuffledUnits(this.opponentCount, this.carIds[this.carSelection]);
        this.track = new Config((byte) this.selectedMap, this.cars[0], this.mapImage);
        this.track.load();
        this.track.prepare();
        this.track.setToolsEnabled(true);
        this.track.placeItems();
        checkpoint();
        // hud.skillIndex takes the chosen hero before heroIndex is used for the file names below.
        // heroIndex is then reset to 0 only after the last of those uses.
        this.hud.skillIndex = this.heroIndex;

        for (int i = 0; i < this.animFrames.length; i++) {
          if (i != 1) {
            this.animFrames[i] = loadImage("/res/tooleffect/" + i + ".png");
            this.frameRects[i] = loadFrameRects("/res/tooleffect/toolclip" + i + ".bin");
            this.frameData[i] = loadFrameData("/res/tooleffect/toolframe" + i + ".bin");
          }
        }
        checkpoint();

        this.lineImage = loadImage("/res/line.png");
        this.arkImage = loadImage("/res/ark.png");
        this.aimImage = loadImage("/res/aim.png");
        checkpoint();
        this.toolNumImage = loadImage("/res/toolnum.png");

        this.gaugeImage = loadImage("/res/tooleffect/skill/" + this.heroIndex + ".png");

        this.carImages[this.heroIndex] = loadImage("/res/half/" + (this.heroIndex + 1) + ".png");
        checkpoint();
        this.barImage = loadImage("/res/skillfull.png");
        this.boardImage = loadImage("/res/tooleffect/skill/skill.png");
        checkpoint();
        // Heroes 5 and 6 both map to s6. Index 5 gives s6 through the +1, and index 6 is
        // special-cased to s6.
        if (this.heroIndex == 6)
          this.skillIconImage = loadImage("/res/tooleffect/skill/s6.png");
        else {
          this.skillIconImage = loadImage("/res/tooleffect/skill/s" + (this.heroIndex + 1) + ".png");
        }
        checkpoint();
        // Hero 0 has no .bin skill data, so levelData and byteTable are not loaded for it.
        if (this.heroIndex != 0) {
          this.levelData = loadLevelData("/res/tooleffect/skill/" + this.heroIndex + ".bin");
          this.byteTable = loadByteTable("/res/tooleffect/skill/data" + this.heroIndex + ".bin");
        }
        this.dashLightImage = loadImage("/res/roadmoney.png");
        checkpoint();
        this.carImage = loadImage("/res/tyre.png");
        this.carRiseImage = loadImage("/res/carrise.png");
        this.carAcceImage = loadImage("/res/caracce.png");
        this.carHitImage = loadImage("/res/carhit.png");
        checkpoint();
        this.carEdgeImage = loadImage("/res/caredge.png");
        this.badImage = loadImage("/res/bad.png");
        this.carSwerveImage = loadImage("/res/carswerve.png");
        checkpoint();
        this.carFountImage = loadImage("/res/carfount.png");
        this.currentHeadImages[0] = loadImage("/res/headimg/" + (this.heroIndex + 1) + ".png");
        // This reset must stay after the head image load above, which reads heroIndex.
        this.heroIndex = 0;
        this.gameState = 1;
      }

      this.startTime = 0L;
      this.actionTime = 0L;
      currentMode = -1;
      this.loopImage = loadImage("/res/loop.png");
      this.winImage = loadImage("/res/win.png");
      this.maxAcceImage = loadImage("/res/maxacce.png");
      this.focusImage = loadImage("/res/list.png");
      this.dotImage = loadImage("/res/other.png");

      checkpoint();

      this.resultImage = loadImage("/res/result.png");
      // The bar starts one image width left of x 0, for example at -200 for an image 200 px wide.
      this.barX = ((short) -this.resultImage.getWidth());

      this.speedDigitImage = loadImage("/res/speednum.png");
      this.arrowImage = loadImage("/res/moneynum.png");

      checkpoint();
      this.startImage = loadImage("/res/gamestart.png");
      this.turnImage = loadImage("/res/trun.png");
      this.badgeImage = loadImage("/res/help.png");
      this.showDirImage = loadImage("/res/showdir.png");
      this.toolWordImage = loadImage("/res/toolword.png");
      checkpoint();
      this.buttonPressedImage = loadImage("/res/smalltool.png");
      this.rectImage = loadImage("/res/rect.png");
      this.detailImage = loadImage("/res/smallmap/smallmapname.png");
      checkpoint();
      // cars can still be null here if no branch above built it. In that case upgrades and slot
      // layout are skipped.
      if (this.cars != null) {
        for (int i = this.cars.length - 1; i >= 0; i--) {
          this.cars[i].applyUpgrades();
        }
        layoutSlots();
      }
      checkpoint();
    } else if (screen == GameData.idEight) {
      this.carSelection = 0;
      this.chooseMenImage = loadImage("/res/choosemen.png");
      checkpoint();
      for (int i = 0; i < this.bannerImages.length; i++)
        this.bannerImages[i] = loadImage("/res/teamsign/" + i + ".png");
      checkpoint();
      for (int i = 0; i < 7; i++) {
        this.carImages[i] = loadImage("/res/half/" + (i + 1) + ".png");
        this.headImages[i] = loadImage("/res/headimg/" + (i + 1) + ".png");
      }
      checkpoint();
      this.titleImage = loadImage("/res/clip.png");
      this.hpImage = loadImage("/res/selectrect.png");
      this.barImages[0] = loadImage("/res/attnum1.png");
      this.barImages[1] = loadImage("/res/attnum2.png");
      this.barImages[2] = loadImage("/res/attnum3.png");
      checkpoint();
      this.selectCarImage = loadImage("/res/selectcar.png");
      this.chooseEnemyImage = loadImage("/res/chooseenemy.png");
      this.panelImage = loadImage("/res/shop.png");
      checkpoint();
      this.selectEnemyImage = loadImage("/res/selectenemy.png");
      this.nameWordImage = loadImage("/res/nameword.png");
      this.arrowImage = loadImage("/res/moneynum.png");
      checkpoint();
      for (int i = 0; i < this.smallMapImages.length; i++) {
        this.smallMapImages[i] = loadImage("/res/smallmap/" + (i + 1) + ".png");
      }
      checkpoint();
      this.detailImage = loadImage("/res/smallmap/smallmapname.png");
      for (int i = 0; i < this.barWidths.length; i++) {
        this.barWidths[i] = 0;
        this.barTargets[i] = 0;
      }
      this.teamCursor = 0;
      this.elapsedTime = 0L;
      this.bounceOffset = 30;
      this.heroIndex = 0;
      this.introDone = false;
      this.panelY = ((short) -GameData.partsSpriteRects[0][3]);
      this.leftX = ((short) -GameData.partsSpriteRects[1][2]);
      this.centerX = 240;
      this.clipHeight = GameData.partsSpriteRects[5][3];
      this.dustX = 0;
      this.hoverEnemy = -1;
      this.bottomBadge = -1;
      this.dustY = 320;
      this.previewX = 240;
      this.iconX = 240;
      this.introStep = 0;
      this.flameTimer = 0;
      this.pendingEnemy = -1;
      this.selectStep = 0;
      this.rosterLimit = 7;

      checkpoint();
    } else if (screen == GameData.idTen) {
      this.cars = null;
      this.track = null;
      System.gc();
      checkpoint();

      this.altMode = true;

      this.bigMapImages[0] = loadImage("/res/leftmap.png");
      this.bigMapImages[1] = loadImage("/res/rightmap.png");

      checkpoint();

      this.bigMapSelectImage = loadImage("/res/bigMapSelect.png");

      this.checkIcon = loadImage("/res/mapother.png");

      checkpoint();

      // With no stage chosen, the selection defaults to the last stage reached, clamped at 0.
      // stageReached 5 gives 4, and 0 gives 0.
      if (this.selectedStage == -1) this.selectedStage = ((byte) (this.stageReached - 1 < 0 ? 0 : this.stageReached - 1));

      // offsetX scrolls the big map to one of two positions, 0 or -240, so the selected point
      // lands between x 20 and 220. The second check runs after the first and can undo it. For a
      // point at x 300, the offset becomes -240, giving 60, which is kept. For a point at x 250,
      // it becomes -240, giving 10, which is at most 20, so it goes back to 0.
      if (GameData.mapPoints[this.selectedStage][0] + this.offsetX >= 220) this.offsetX = -240;

      if (GameData.mapPoints[this.selectedStage][0] + this.offsetX <= 20) this.offsetX = 0;

      this.cursorStage = this.selectedStage;

      // The bonus values are built once, with one value per stage left before 14. When
      // stageReached is 14 or more, both arrays stay null.
      if ((this.bonusFlags == null) && (this.stageReached < 14)) {
        this.bonusFlags = new byte[14 - this.stageReached];
        this.bonusDone = new boolean[14 - this.stageReached];
        for (int i = 0; i < this.bonusFlags.length; i++) {
          this.bonusFlags[i] = ((byte) randomInRange(0, 10));
          this.bonusDone[i] = false;
        }
      }
      checkpoint();

      this.mapAnimStep = 0;

    } else if (screen == GameData.idNine) {
      checkpoint();
      this.panelX = 300;
      this.panelStep = 0;
      for (int i = 0; i < this.gurImages.length; i++) {
        this.gurImages[i] = loadImage("/res/gur" + i + ".png");
      }
      checkpoint();
      this.rectImage = loadImage("/res/rect.png");
      checkpoint();
      this.backdropImage = loadImage("/res/menuback.png");
      checkpoint();
    } else if (screen == GameData.idEleven) {
      checkpoint();

      this.chooseMenImage = loadImage("/res/choosemen.png");

      this.listOffset = 0;
      checkpoint();
      this.panelImage = loadImage("/res/shop.png");

      this.taskImage = loadImage("/res/taskselect.png");
      checkpoint();

      this.selectedIndex = -1;
      this.firstOpenTask = 0;
      // This finds the first incomplete task among the first 29, capped at 26. If all 29 are
      // complete it stays 0. completed is sized in the idOne branch, which must have run first and
      // must give it at least 29 entries.
      for (int i = 0; i < 29; i++) {
        if (!this.completed[i]) {
          this.firstOpenTask = ((byte) i);
          if (this.firstOpenTask > 26) this.firstOpenTask = 26;

          break;
        }

      }

      if (this.hud2 == null) {
        this.hud2 = new LevelData();
      }
      // The value is -(w - 26) shifted left by 1. For w = 100, that is -74 << 1 = -148.
      this.listOffset = ((short) (-(GameData.partsSpriteRects[2][2] - 26) << 1));

      checkpoint();
    } else if (screen == GameData.idOne) {
      this.cars = null;
      this.track = null;
      System.gc();
      checkpoint();

      this.screenState = 0;
      String str = "";
      for (int i1 = 0; i1 < GameData.itemDescriptions.length; i1++) {
        str = str + GameData.itemDescriptions[i1];
      }
      // introTexts fill from index 0. Index 3 is always replaced by the joined item descriptions,
      // so only up to three intro texts survive, and more than four throws.
      this.listEntries = new String[4][];
      for (int i1 = 0; i1 < GameData.introTexts.length; i1++) {
        this.listEntries[i1] = splitLines(GameData.introTexts[i1]);
      }
      checkpoint();
      this.listEntries[3] = splitLines(str);

      this.leftMenuImage = loadImage("/res/leftmenu.png");
      this.rewardFlags = new boolean[GameData.rewardTiers.length][];
      for (int i1 = 0; i1 < GameData.rewardTiers.length; i1++) {
        this.rewardFlags[i1] = new boolean[GameData.rewardTiers[i1].length];
      }
      // One flag is kept per raceTimeTable entry beyond the first 14, so the table needs at least
      // 14 entries.
      this.unlocked = new boolean[GameData.raceTimeTable.length - 14];
      this.completed = new boolean[GameData.missionDescriptions.length];
      resetMenu();
      checkpoint();
      this.backgroundImage = loadImage("/title.png");

      this.background = loadImage("/res/titleframe.png");
      checkpoint();
    } else if (screen == GameData.idTwelve) {
      if (this.mode == 1) {
        this.hud2 = new LevelData(this.selectedStage);
        int j;
        // In stage mode, a non-zero status skips car selection and goes straight to the race
        // screen. The return keeps the rest of this branch from running.
        if ((j = this.hud2.status(0)) != 0) {
          loadScreen(GameData.idSeven);
          return;
        }
      }
      this.currentName = "";
      this.headerScroll = 0;
      this.ownedCarIndex = 0;
      checkpoint();
      this.chooseMenImage = loadImage("/res/choosemen.png");
      checkpoint();
      this.nameWordImage = loadImage("/res/nameword.png");
      this.panelImage = loadImage("/res/shop.png");

      checkpoint();
      this.barImages[0] = loadImage("/res/attnum1.png");
      this.barImages[1] = loadImage("/res/attnum2.png");
      this.barImages[2] = loadImage("/res/attnum3.png");
      this.wordImage = loadImage("/res/word.png");
      checkpoint();

      this.itemImages = new Image[this.carCount];

      checkpoint();
      for (int i = 0; i < this.carCount; i++) {
        // Same naming as the car list above: itemTypes[i] is used without +1.
        this.itemImages[i] = loadImage("/res/car/" + this.itemTypes[i] + ".png");
      }
      checkpoint();

      for (int i = 0; i < this.barWidths.length; i++) {
        this.barWidths[i] = 0;
        this.barValues[i] = 0;
      }
      computeStats(0);
      this.listSize = 6;
      this.listScroll = 0;
      this.listCursor = 0;
      this.listTop = 0;
      this.maxIndex = (byte) ((310 - GameData.trackSpriteRects[2][3] - (10 + GameData.partsSpriteRects[1][3] + GameData.trackSpriteRects[0][3])) / GameData.trackSpriteRects[1][3] + 1);
      checkpoint();
    } else if (screen == GameData.idSixteen) {
      this.introOffset = 320;
      this.currentScreen = screen;
    } else if (screen == GameData.idSeventeen) {
      this.currentScreen = screen;
    } else if (screen == GameData.idEighteen) {
      this.carImages[0] = loadImage("/res/half/1.png");
      checkpoint();

      this.gaugeImage = loadImage("/res/tooleffect/skill/0.png");
      this.carImages[0] = loadImage("/res/half/1.png");
      checkpoint();

      this.skillIconImage = loadImage("/res/tooleffect/skill/s1.png");
      if (this.hud == null) {
        this.hud = new Hud();
      }
      this.hud.skillIndex = 0;

      checkpoint();

      for (int i = 0; i < this.animFrames.length; i++) {
        if (i != 1) {
          this.animFrames[i] = loadImage("/res/tooleffect/" + i + ".png");
          this.frameRects[i] = loadFrameRects("/res/tooleffect/toolclip" + i + ".bin");
          this.frameData[i] = loadFrameData("/res/tooleffect/toolframe" + i + ".bin");
        }
      }
      checkpoint();

      this.lineImage = loadImage("/res/line.png");
      this.arkImage = loadImage("/res/ark.png");
      this.aimImage = loadImage("/res/aim.png");
      this.toolNumImage = loadImage("/res/toolnum.png");
      checkpoint();

      this.barImage = loadImage("/res/skillfull.png");
      this.boardImage = loadImage("/res/tooleffect/skill/skill.png");
      checkpoint();

      // The demo race has the player plus seven cars from enemyStatTable row 6. Ids of 24 or more
      // are clamped to 24, and their image is 24. Other ids load image id + 1, so id 23 also loads
      // image 24.
      this.cars = new Actor[8];
      this.cars[0] = new Actor((byte) 2, true, null, this, (byte) 16);
      loadCarImage(3);
      for (int i = 1; i < this.cars.length; i++) {
        if (GameData.enemyStatTable[6][i - 1] >= 24) {
          this.cars[i] = new Actor((byte) 24, false, null, this, GameData.enemyStatTable[6][(i - 1)]);
          loadCarImage(24);
        } else {

          this.cars[i] = new Actor((byte) GameData.enemyStatTable[6][(i - 1)], false, null, this, GameData.enemyStatTable[6][(i - 1)]);

          loadCarImage(GameData.enemyStatTable[6][(i - 1)] + 1);
        }
      }
      // Starting distances drop by 4 per car from 150, and cars 5 to 7 sit a further 4 back: 150,
      // 146, 142, 138, then 130, 126, 122. The 134 slot and style 5 are left free for the player,
      // who is placed there below.
      int j = 150;
      for (int i = 1; i < this.cars.length; i++) {
        if (i < 5) {
          this.cars[i].styleIndex = ((byte) i);
          this.cars[i].distance = j;
        } else {
          this.cars[i].styleIndex = ((byte) (i + 1));
          this.cars[i].distance = (j - 4);
        }

        this.cars[i].energy = 200;
        j -= 4;
      }
      this.cars[0].offset = 0;
      this.cars[1].offset = -120;
      this.cars[2].offset = -20;
      this.cars[3].offset = -80;
      this.cars[4].offset = 30;
      this.cars[5].offset = 0;
      this.cars[6].offset = -20;
      this.cars[7].offset = 120;

      this.cars[0].styleIndex = 5;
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

      Config.cameraMode = 3;
      this.track = new Config((byte) 2, this.cars[0], this.mapImage);
      this.track.load();
      this.track.prepare();
      this.track.setToolsEnabled(true);
      this.track.placeItems();

      this.currentHeadImages = new Image[1];
      this.currentHeadImages[0] = loadImage("/res/headimg/1.png");
      this.loopImage = loadImage("/res/loop.png");

      this.dashLightImage = loadImage("/res/roadmoney.png");
      checkpoint();

      this.carImage = loadImage("/res/tyre.png");
      this.carRiseImage = loadImage("/res/carrise.png");
      this.carAcceImage = loadImage("/res/caracce.png");
      this.carHitImage = loadImage("/res/carhit.png");
      checkpoint();

      this.carEdgeImage = loadImage("/res/caredge.png");
      this.badImage = loadImage("/res/bad.png");
      this.carSwerveImage = loadImage("/res/carswerve.png");
      checkpoint();

      this.carFountImage = loadImage("/res/carfount.png");

      this.maxAcceImage = loadImage("/res/maxacce.png");
      this.focusImage = loadImage("/res/list.png");

      checkpoint();

      this.speedDigitImage = loadImage("/res/speednum.png");
      this.arrowImage = loadImage("/res/moneynum.png");

      checkpoint();
      this.startImage = loadImage("/res/gamestart.png");

      this.showDirImage = loadImage("/res/showdir.png");

      this.toolWordImage = loadImage("/res/toolword.png");

      checkpoint();
      this.buttonPressedImage = loadImage("/res/smalltool.png");

      checkpoint();

      this.frameCount = 0;

      this.elapsedTime = 0L;

      this.cars[0].state = 1;
      // The demo player starts in state 1 with a very large boost, and a charged hud, which is
      // created above if missing.
      this.cars[0].addBoost(100000);
      this.hud.enable();
      this.hud.setCharge(1000);
    }
    // This is a separate if chain that runs after the one above. Screens 13 to 15 match nothing
    // above, so only their branch here runs. Screen 17 matched above, and the final branch
    // excludes it, so its nextMode is left unset.
    if (screen == GameData.idThirteen) {
      this.screenState = 3;
      // Stages whose number ends in 5, such as 5 or 15, are bonus rounds. Those start the player
      // 300 short of the track end on lap 3, with gameState 3.
      if (this.hud2.stageNumber() % 10 == 5) this.bonusRound = true;
      this.loadPhase = 1;
      checkpoint();

      // Every cached half image is dropped so only the one this variant needs is reloaded.
      if (this.carImages != null) {
        for (int i = 0; i < this.carImages.length; i++) {
          this.carImages[i] = null;
        }
      }
      System.gc();

      this.carRiseImage = loadImage("/res/carrise.png");
      this.carAcceImage = loadImage("/res/caracce.png");
      this.carEdgeImage = loadImage("/res/caredge.png");
      checkpoint();

      this.badImage = loadImage("/res/bad.png");
      this.carSwerveImage = loadImage("/res/carswerve.png");
      checkpoint();
      this.carFountImage = loadImage("/res/carfount.png");
      this.carHitImage = loadImage("/res/carhit.png");
      checkpoint();
      for (int i = 0; i < this.animFrames.length; i++) {
        if (i != 1) {
          this.animFrames[i] = loadImage("/res/tooleffect/" + i + ".png");
          this.frameRects[i] = loadFrameRects("/res/tooleffect/toolclip" + i + ".bin");
          this.frameData[i] = loadFrameData("/res/tooleffect/toolframe" + i + ".bin");
        }
      }
      checkpoint();
      this.lineImage = loadImage("/res/line.png");
      this.arkImage = loadImage("/res/ark.png");
      this.aimImage = loadImage("/res/aim.png");
      checkpoint();
      this.winImage = loadImage("/res/win.png");
      this.dashLightImage = loadImage("/res/roadmoney.png");
      this.toolNumImage = loadImage("/res/toolnum.png");
      checkpoint();
      this.track.setToolsEnabled(true);

      // Variant 0 uses hero 1's skill set (half/2, s2 and data1). Any other variant uses hero 0,
      // which has no level data.
      if (this.hud2.variant == 0) {
        this.gaugeImage = loadImage("/res/tooleffect/skill/1.png");
        this.levelData = loadLevelData("/res/tooleffect/skill/1.bin");
        this.byteTable = loadByteTable("/res/tooleffect/skill/data1.bin");
        this.carImages[1] = loadImage("/res/half/2.png");
        this.skillIconImage = loadImage("/res/tooleffect/skill/s2.png");
        this.hud.skillIndex = 1;
      } else {
        this.levelData = null;

        this.gaugeImage = loadImage("/res/tooleffect/skill/0.png");

        this.carImages[0] = loadImage("/res/half/1.png");
        this.skillIconImage = loadImage("/res/tooleffect/skill/s1.png");
        this.hud.skillIndex = 0;
      }

      checkpoint();

      this.barImage = loadImage("/res/skillfull.png");
      checkpoint();
      this.boardImage = loadImage("/res/tooleffect/skill/skill.png");
      checkpoint();
      this.nextMode = GameData.idSeven;
      if (this.bonusRound) {
        this.gameState = 3;
        this.cars[0].distance = (this.track.getLength() - 300);
        this.cars[0].lap = 3;
      } else {
        this.gameState = 1;
      }
    } else if (screen == GameData.idFourteen) {
      this.screenState = 3;
      // This branch only replays stages before the latest one reached. Step results other than 1
      // and 2 are skipped. A result of 1 ends the sequence and loads the map screen instead; the
      // return also skips the rest of this branch.
      if (this.selectedStage != this.stageReached) {
        int j = this.hud2.step(this);
        while ((j != 2) && (j != 1)) {
          j = this.hud2.step(this);
        }
        if (j == 1) {
          loadScreen(GameData.idTen);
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
      this.dashLightImage = null;

      checkpoint();
      for (int i = 0; i < this.animFrames.length; i++) {
        this.animFrames[i] = null;
        this.frameRects[i] = null;
        this.frameData[i] = null;
      }
      this.lineImage = null;
      this.arkImage = null;
      this.aimImage = null;
      this.toolNumImage = null;
      this.gaugeImage = null;
      this.barImage = null;
      this.levelData = null;
      this.skillIconImage = null;
      this.winImage = null;
      this.boardImage = null;
      checkpoint();
      System.gc();
      for (int i = 0; i < this.hud2.characterIds.length; i++) {
        if (this.carImages[this.hud2.characterIds[i]] == null) this.carImages[this.hud2.characterIds[i]] = loadImage("/res/half/" + (this.hud2.characterIds[i] + 1) + ".png");
        checkpoint();
      }
      checkpoint();

      this.nextMode = GameData.idSeven;
      checkpoint();
    } else if (screen == GameData.idFifteen) {
      checkpoint();
      this.mapImage = null;
      // nextMapNumber is 1-based for the file and 0-based for Config. The existing track is
      // reused, so it must not be null.
      this.mapImage = loadImage("/res/map" + this.nextMapNumber + ".png");
      this.track.setMap((byte) (this.nextMapNumber - 1), this.mapImage);
      checkpoint();
      this.track.load();
      this.track.prepare();
      checkpoint();

      this.nextMode = GameData.idSeven;
    } else if (screen != GameData.idSeventeen) {

      // Every other screen becomes the next mode directly. Screens 13 to 15 instead queue idSeven.
      this.nextMode = screen;
    }

    // pendingInput is cleared after loading, so any value set while loading is dropped.
    this.pendingInput = 0;
  }

  public final void run() {
    long frameTime = 0L;
    Runtime localRuntime = Runtime.getRuntime();
    // Runs the loop at most once every 100 ms
    while (true) {
      long frameStart = System.currentTimeMillis();
      checkpoint();

      // When used heap, meaning total minus free, passes 700000 bytes, a collection is requested
      // before the frame is timed.
      if (localRuntime.totalMemory() - localRuntime.freeMemory() > 700000L)
        System.gc();
      long now;
      int elapsed = (int) ((now = System.currentTimeMillis()) - frameStart);

      try {
        // The frame sleeps only for the time left in the 100 ms budget. If the work took 30 ms it
        // sleeps 70, and if it took 100 ms or more it does not sleep.
        if (elapsed < 100)
          Thread.sleep(100 - elapsed);
      } catch (InterruptedException localInterruptedException) {
      }
    }
  }
}
