import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * In-game canvas. All layout assumes a 240x320 screen, with 120 as the horizontal centre.
 */
public final class GameScreen
extends BaseCanvas
implements Runnable, CommandListener {
    private CarMidlet midlet = null;
    public Config track = null;
    private Actor[] cars = null;
    private Hud hud = null;
    private LevelData hud2 = null;
    private Display display = null;
    private boolean running = true;
    private Font font = null;
    private Image backgroundImage = null;
    private Image bgImage = null;

    private Image arrowImage = null;
    private Image focusImage = null;
    private Image dotImage = null;
    private Image buttonImage = null;
    private Image overlayImage = null;
    private Image detailImage = null;
    private Image[] numberImages = new Image[6];
    private Image arkImage = null;
    private Image buttonPressedImage = null;
    private Image buttonFocusImage = null;
    private Image aimImage = null;
    private Image carImage = null;
    private Image[] currentHeadImages = null;
    private Image dashLightImage = null;
    private Image boostFlashImage = null;
    private Image badgeImage2 = null;
    private Image barImage = null;
    private Image carRiseImage = null;
    private Image carAcceImage = null;
    private Image carEdgeImage = null;
    private Image carSwerveImage = null;
    private Image badImage = null;
    private Image carHitImage = null;
    private Image carFountImage = null;
    private Graphics graphics = null;
    private int frameCount = 0;
    private boolean altLayout = false;
    private byte[][] levelData = null;
    private short[][][] frameRects = new short[6][][];
    private byte animFrame = (byte)0;
    private int tick = 0;
    private byte blinkPhase2 = (byte)0;
    private short comboCount = (short)0;
    private byte badgeMode = (byte)0;
    private byte animFrame2 = (byte)0;
    private byte[] lineIndexA = new byte[12];
    private byte[] lineIndexB = new byte[4];
    /**
     * Last drawn x,y of the aim marker; it is updated only on moves larger than 7 pixels.
     */
    private short[] cameraOffset = new short[2];
    private long lastPressTime = 0L;
    private int bonusTimer = 0;
    private boolean[][] cellFlags = null;
    private int bonusValue = 0;
    private byte blinkPhase = (byte)0;
    private boolean showHint = false;
    /**
     * Static, so it is shared by every instance; -1 means no mode overlay.
     */
    public static byte currentMode = (byte)-1;
    private byte liftOffset = (byte)0;
    private byte bobPhase = (byte)0;
    public byte mode = (byte)0;
    private byte targetIndex = (byte)-1;

    private void drawScene() {
        int n;
        int offset;
        int k;
        int hudX;
        this.track.drawTrackBase(this.graphics, 120, 320, false);
        k = 19;
        // Pieces are painted from k=19 down to 0, so lower k pieces paint over higher ones. On
        // each piece the cars go first, then the piece and its overlay.
        while (k >= 0) {
            int piece = this.track.pieceAt(k + this.track.trackStart);
            for (n = 0; n < this.cars.length; ++n) {
                if (this.cars[n].distance == piece) {
                    // Converts the car's offset into pixels along this piece. For example, a piece
                    // length of 40 and an offset of half of Config.scale gives 20.
                    offset = this.track.pieceLength(k) * this.cars[n].getOffset() / Config.scale;
                    if (n == 0) {
                        // The player car stays at x=120 and only moves vertically with liftOffset
                        // and bobPhase. Other cars are placed by their piece offset plus their own
                        // scaled offset, minus the player's offset.
                        this.cars[n].render(this.graphics, 120, 320 - this.track.offsets[k][1] - this.liftOffset - this.bobPhase, 0, this.getCarImage(this.cars[n].kind), this.carImage, this.carRiseImage, this.carAcceImage, this.carEdgeImage, this.carSwerveImage, this.badImage, this.carHitImage, this.aimImage, null);
                    }
                    else {
                        this.cars[n].render(this.graphics, 120 + this.track.offsets[k][0] + offset - this.cars[0].getOffset(), 320 - this.track.offsets[k][1], k, this.getCarImage(this.cars[n].kind), this.carImage, null, null, null, null, null, null, null, this.carFountImage);
                    }
                }
                // Only the car at targetIndex gets the aim marker; -1 matches no car.
                if (n != (int)this.targetIndex) continue;
                // the aim marker only follows the target once it has moved far enough
                if (this.abs(this.cameraOffset[0] - this.cars[n].screenX) > 7 || this.abs(this.cameraOffset[1] - this.cars[n].screenY) > 7) {
                    this.cameraOffset[0] = this.cars[n].screenX;
                    this.cameraOffset[1] = this.cars[n].screenY;
                }
                // The marker is centred on the stored position using half the current frame's
                // width and height.
                this.drawSprite(this.graphics, this.aimImage, GameData.pitRects[this.animFrame][0], GameData.pitRects[this.animFrame][1], (int)GameData.pitRects[this.animFrame][2], (int)GameData.pitRects[this.animFrame][3], this.cameraOffset[0] - (int)GameData.pitRects[this.animFrame][2] / 2, this.cameraOffset[1] - (int)GameData.pitRects[this.animFrame][3] / 2);
            }
            this.track.drawTrackPiece(this.graphics, 120, 320, piece, k, this.arkImage);
            this.track.drawTrackOverlay(this.graphics, 120, 320, this.cars[0].getLap(), piece, k, this.dashLightImage);
            --k;
        }
        offset = 0;
        n = 0;
        // hudX is set to 10 inside the call. The y value bottom-aligns this sprite with button
        // sprite 0.
        this.drawSprite(this.graphics, this.bgImage, GameData.hudSpriteRects[7][0], GameData.hudSpriteRects[7][1], (int)GameData.hudSpriteRects[7][2], (int)GameData.hudSpriteRects[7][3], hudX = 10, (int)(5 + (GameData.buttonSpriteRects[0][3] - GameData.hudSpriteRects[7][3])));
        hudX += GameData.hudSpriteRects[7][2] + 3;
        // Lap 0 counts as stage 1, and the stage is clamped to maxStage because it indexes
        // buttonSpriteRects[stage - 1].
        byte stage = this.cars[0].getLap() == 0 ? (byte)1 : this.cars[0].getLap();
        if (stage > Config.maxStage) {
            stage = Config.maxStage;
        }
        this.drawSprite(this.graphics, this.buttonImage, GameData.buttonSpriteRects[stage - 1][0], GameData.buttonSpriteRects[stage - 1][1], (int)GameData.buttonSpriteRects[stage - 1][2], (int)GameData.buttonSpriteRects[stage - 1][3], hudX, 5);
        hudX += GameData.buttonSpriteRects[stage - 1][2] + 3;
        this.drawSprite(this.graphics, this.buttonImage, GameData.buttonSpriteRects[3][0], GameData.buttonSpriteRects[3][1], (int)GameData.buttonSpriteRects[3][2], (int)GameData.buttonSpriteRects[3][3], hudX, (int)(5 + (GameData.buttonSpriteRects[0][3] - GameData.buttonSpriteRects[3][3])));
        hudX += GameData.buttonSpriteRects[3][2] + 3;
        // buttonSpriteRects needs at least 4 + Config.maxStage entries for this index.
        this.drawSprite(this.graphics, this.buttonImage, GameData.buttonSpriteRects[3 + Config.maxStage][0], GameData.buttonSpriteRects[3 + Config.maxStage][1], (int)GameData.buttonSpriteRects[3 + Config.maxStage][2], (int)GameData.buttonSpriteRects[3 + Config.maxStage][3], hudX, (int)(5 + (GameData.buttonSpriteRects[0][3] - GameData.buttonSpriteRects[3 + Config.maxStage][3])));
        this.track.drawTrackStrip(this.graphics, 10, 20);
        // Opponent markers are drawn first so the player's marker, drawn last, stays on top.
        for (k = 1; k < this.cars.length; ++k) {
            this.track.drawTrackMarker(this.graphics, 10, 20, this.cars[k].distance, false);
        }
        this.track.drawTrackMarker(this.graphics, 10, 20, this.cars[0].distance, true);
        int score = this.cars[0].getScore();
        this.drawSprite(this.graphics, this.bgImage, GameData.hudSpriteRects[20][0], GameData.hudSpriteRects[20][1], (int)GameData.hudSpriteRects[20][2], (int)GameData.hudSpriteRects[20][3], 240 - GameData.hudSpriteRects[20][2] - GameData.hudSpriteRects[21][2], 0);
        this.drawSprite(this.graphics, this.bgImage, GameData.hudSpriteRects[21][0], GameData.hudSpriteRects[21][1], (int)GameData.hudSpriteRects[21][2], (int)GameData.hudSpriteRects[21][3], 240 - GameData.hudSpriteRects[21][2], 0);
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
        this.drawImageAt(this.graphics, this.currentHeadImages[0], k, 0);
        // k += 26 inside the call moves the title sprite right of the head image. styleIndex must
        // be at least 1.
        this.drawSprite(this.graphics, this.focusImage, GameData.titleSpriteRects[this.cars[0].styleIndex - 1][0], GameData.titleSpriteRects[this.cars[0].styleIndex - 1][1], (int)GameData.titleSpriteRects[this.cars[0].styleIndex - 1][2], (int)GameData.titleSpriteRects[this.cars[0].styleIndex - 1][3], k += 26, (int)(21 - GameData.titleSpriteRects[this.cars[0].styleIndex - 1][3]));
        k = 240 - GameData.hudSpriteRects[2][2];
        n = GameData.hudSpriteRects[20][3];
        this.drawSprite(this.graphics, this.bgImage, GameData.hudSpriteRects[2][0], GameData.hudSpriteRects[2][1], (int)GameData.hudSpriteRects[2][2], (int)GameData.hudSpriteRects[2][3], k, n);
        k += 75;
        // k += 75 and n advance inside the call, placing the frame under panel 2 above the arrow
        // height.
        this.drawFrame(this.graphics, k, n += GameData.hudSpriteRects[2][3] - 5 - this.arrowImage.getHeight(), this.bonusValue);
        k = 240 - GameData.hudSpriteRects[8][2] - 25 - GameData.hudSpriteRects[0][2] + 4;
        n = 320 - GameData.hudSpriteRects[0][3];
        this.drawSprite(this.graphics, this.bgImage, GameData.hudSpriteRects[0][0], GameData.hudSpriteRects[0][1], (int)GameData.hudSpriteRects[0][2], (int)GameData.hudSpriteRects[0][3], k, n);
        k += 5;
        n += 8;
        // Bar fill scales by percent; for example, width 60 at progress 25 draws 15 pixels. At
        // exactly 100 an animated strip replaces it, using rows of 6 pixels chosen by animFrame2.
        int fillWidth = GameData.hudSpriteRects[5][2] * this.hud.getProgress() / 100;
        if (this.hud.getProgress() == 100) {
            this.drawSprite(this.graphics, this.barImage, 0, (int)this.animFrame2 * 6, this.barImage.getWidth(), 6, k, n);
        } else {
            // The clip shows only the filled share of the bar. The full 240x320 clip must be
            // restored afterwards, or every later draw would be cut to this box.
            this.graphics.setClip(k, n, fillWidth, GameData.hudSpriteRects[5][3]);
            this.drawSprite(this.graphics, this.bgImage, GameData.hudSpriteRects[5][0], GameData.hudSpriteRects[5][1], (int)GameData.hudSpriteRects[5][2], (int)GameData.hudSpriteRects[5][3], k, n);
            this.graphics.setClip(0, 0, 240, 320);
        }
        k = 240 - GameData.hudSpriteRects[1][2];
        n = 320 - GameData.hudSpriteRects[8][3] - 20;
        this.drawSprite(this.graphics, this.bgImage, GameData.hudSpriteRects[1][0], GameData.hudSpriteRects[1][1], (int)GameData.hudSpriteRects[1][2], (int)GameData.hudSpriteRects[1][3], k, n);
        // A queue slot of -1 means empty. buttonPressedImage has two columns (right half for slot
        // 0, left half for slot 1) and eight rows chosen by queue[][0]. buttonFocusImage cells are
        // 7x10 and are chosen by queue[][1].
        if (this.cars[0].queue[0][0] != -1) {
            this.drawSprite(this.graphics, this.buttonPressedImage, this.buttonPressedImage.getWidth() >> 1, this.cars[0].queue[0][0] * (this.buttonPressedImage.getHeight() / 8), this.buttonPressedImage.getWidth() >> 1, this.buttonPressedImage.getHeight() / 8, k + 3, n + 3);
            this.drawSprite(this.graphics, this.buttonFocusImage, this.cars[0].queue[0][1] * 7, 0, 7, 10, k + 15, n + 15);
        }
        k = 240 - GameData.hudSpriteRects[8][2] - 25;
        // n += 20 inside the call moves this second slot 20 pixels below the first.
        this.drawSprite(this.graphics, this.bgImage, GameData.hudSpriteRects[8][0], GameData.hudSpriteRects[8][1], (int)GameData.hudSpriteRects[8][2], (int)GameData.hudSpriteRects[8][3], k, n += 20);
        if (this.cars[0].queue[1][0] != -1) {
            this.drawSprite(this.graphics, this.buttonPressedImage, 0, this.cars[0].queue[1][0] * (this.buttonPressedImage.getHeight() / 8), this.buttonPressedImage.getWidth() >> 1, this.buttonPressedImage.getHeight() / 8, k + 6, n + 6);
            this.drawSprite(this.graphics, this.buttonFocusImage, this.cars[0].queue[1][1] * 7, 0, 7, 10, k + 20, n + 20);
        }
        n = 320 - GameData.hudSpriteRects[3][3];
        this.drawSprite(this.graphics, this.bgImage, GameData.hudSpriteRects[3][0], GameData.hudSpriteRects[3][1], (int)GameData.hudSpriteRects[3][2], (int)GameData.hudSpriteRects[3][3], 0, n, 2);
        n += 29;
        // Boost bar width is a percentage of the sprite width and is clipped from x=66. The clip
        // is reset right after.
        k = GameData.hudSpriteRects[4][2] * this.cars[0].getBoostLevel() / 100;
        this.graphics.setClip(66, n, k, GameData.hudSpriteRects[4][3]);
        this.drawSprite(this.graphics, this.bgImage, GameData.hudSpriteRects[4][0], GameData.hudSpriteRects[4][1], (int)GameData.hudSpriteRects[4][2], (int)GameData.hudSpriteRects[4][3], 66, n);
        this.graphics.setClip(0, 0, 240, 320);
        if (this.cars[0].getBoostLevel() == 100) {
            int transform;
            transform = 0;
            // The flash frame alternates every two ticks, and it is mirrored only while tick/2
            // equals 2.
            if (this.tick / 2 == 2) {
                transform = 1;
            }
            this.drawSprite(this.graphics, this.boostFlashImage, 0, this.tick / 2 % 2 * (this.boostFlashImage.getHeight() >> 1), this.boostFlashImage.getWidth(), this.boostFlashImage.getHeight() >> 1, 66, n - 1, transform);
        }
        n = n + 7;
        // hudX is reused as the number of energy segments, energy*10/getSpeed() capped at 10. For
        // example, energy 35 and speed 50 give 7. getSpeed() must not be zero.
        hudX = this.cars[0].energy * 10 / this.cars[0].getSpeed();
        for (int i = 0; i < (hudX > 10 ? 10 : hudX); ++i) {
            // Segments use hudSpriteRects 10 to 19, centred on x=34 and bottom-aligned at n.
            this.drawSprite(this.graphics, this.bgImage, GameData.hudSpriteRects[i + 10][0], GameData.hudSpriteRects[i + 10][1], (int)GameData.hudSpriteRects[i + 10][2], (int)GameData.hudSpriteRects[i + 10][3], (int)(34 - (GameData.hudSpriteRects[i + 10][2] >> 1)), n - (int)GameData.hudSpriteRects[i + 10][3]);
        }
        this.drawLives(this.graphics, 46, 290, this.cars[0].energy);
        // The hint and the press-any-key text both blink on blinkPhase and show only above 2.
        if (this.showHint && this.blinkPhase > 2) {
            this.drawOutlinedText(GameData.operationHints[1], 240 - this.font.stringWidth(GameData.operationHints[1]) >> 1, 290);
        }
        // The badge hides while blinkPhase2 is 2, and otherwise its half is picked by blinkPhase2.
        // Mode 2 draws the same frame with transform 2.
        if (this.comboCount != 0 && this.blinkPhase2 != 2 && this.badgeMode == 1) {
            this.drawSprite(this.graphics, this.badgeImage2, 0, (int)this.blinkPhase2 * (this.badgeImage2.getHeight() >> 1), this.badgeImage2.getWidth(), this.badgeImage2.getHeight() >> 1, 240 - this.badgeImage2.getWidth() >> 1, 320 - this.badgeImage2.getHeight() >> 1);
        } else if (this.comboCount != 0 && this.blinkPhase2 != 2 && this.badgeMode == 2) {
            this.drawSprite(this.graphics, this.badgeImage2, 0, (int)this.blinkPhase2 * (this.badgeImage2.getHeight() >> 1), this.badgeImage2.getWidth(), this.badgeImage2.getHeight() >> 1, 240 - this.badgeImage2.getWidth() >> 1, 320 - this.badgeImage2.getHeight() >> 1, 2);
        }
        // -1 means no mode. Otherwise carSpriteRects[currentMode - 1] is used, so currentMode must
        // be at least 1.
        if (GameScreen.currentMode != -1) {
            this.drawSprite(this.graphics, this.dotImage, GameData.carSpriteRects[6][0], GameData.carSpriteRects[6][1], (int)GameData.carSpriteRects[6][2], (int)GameData.carSpriteRects[6][3], 120 - GameData.carSpriteRects[6][2] - 25, 320 - GameData.carSpriteRects[6][3] >> 1);
            this.drawSprite(this.graphics, this.dotImage, GameData.carSpriteRects[GameScreen.currentMode - 1][0], GameData.carSpriteRects[GameScreen.currentMode - 1][1], (int)GameData.carSpriteRects[GameScreen.currentMode - 1][2], (int)GameData.carSpriteRects[GameScreen.currentMode - 1][3], 240 - GameData.carSpriteRects[GameScreen.currentMode - 1][2] >> 1, 320 - GameData.carSpriteRects[GameScreen.currentMode - 1][3] >> 1);
            this.drawSprite(this.graphics, this.dotImage, GameData.carSpriteRects[7][0], GameData.carSpriteRects[7][1], (int)GameData.carSpriteRects[7][2], (int)GameData.carSpriteRects[7][3], 145, 320 - GameData.carSpriteRects[7][3] >> 1);
        }
        if (this.cars[0].isMoving()) {
            this.graphics.setColor(0xFFFFFF);
            // lineIndexA holds 12 entries and lineIndexB holds 4, so these counts must not exceed
            // those sizes. Speed lines sit 50 pixels above the car.
            for (n = 0; n < this.shuffleBytesA(); ++n) {
                this.graphics.drawLine(this.cars[0].screenX + GameData.physicsVectors[this.lineIndexA[n]][0], this.cars[0].screenY + GameData.physicsVectors[this.lineIndexA[n]][1] - 50, this.cars[0].screenX + GameData.physicsVectors[this.lineIndexA[n]][2], this.cars[0].screenY + GameData.physicsVectors[this.lineIndexA[n]][3] - 50);
            }
            this.graphics.setColor(0xA0A0A0);
            for (n = 0; n < this.shuffleBytesB(); ++n) {
                this.graphics.drawLine(this.cars[0].screenX + GameData.wheelOffsets[this.lineIndexB[n]][0], this.cars[0].screenY + GameData.wheelOffsets[this.lineIndexB[n]][1], this.cars[0].screenX + GameData.wheelOffsets[this.lineIndexB[n]][2], this.cars[0].screenY + GameData.wheelOffsets[this.lineIndexB[n]][3]);
            }
        }
        if (this.blinkPhase > 2) {
            this.drawOutlinedText(GameData.pressAnyKeyText, 240 - this.font.stringWidth(GameData.pressAnyKeyText) >> 1, 270);
        }
    }
}
