import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public final class GameScreen extends BaseCanvas implements Runnable, CommandListener {
    public Config track = null;
    private Actor[] cars = null;
    private Hud hud = null;

    private LevelData hud2 = null;

    private Display display = null;
    private boolean running = true;

    private Image background = null;
    private Image selectEnemyImage = null;
    private Image frameImage = null;
    private Image overlayImage = null;
    private Image checkIcon = null;
    private Image detailImage = null;

    private Image[] numberImages = new Image[6];
    private Image barImage = null;
    private Image digitSheet = null;
    private Graphics graphics = null;

    private byte[] lineIndexA = new byte[12];
    private byte[] lineIndexB = new byte[4];

    private byte[] itemTypes = null;
    private boolean[] drawnFlags = new boolean[4];
    private boolean secondTipShown = false;
    private byte tableIndex = 0;
    private byte newEntryIndex = -1;
    private int[][] gridValues = null;
    private String[][] gridLabels = null;
    private Form form = null;
    private Alert alert;
    private Command okCommand = null;
    private TextField nameField = null;
    public byte mode = 0;

    /**
     * This places the last car at totalLength - 3 and lines the others up behind it. Each earlier
     * car sits stepSize closer to the start. Example with 6 cars: stepSize starts at 5, drops to 2
     * after the first wrap, then stays at 1.
     */
    private void layoutSlots() {
        int quarter = Config.laneWidth >> 2;
        int stepSize = this.cars.length - 1;
        this.cars[this.cars.length - 1].distance = this.track.totalLength() - 3;
        this.cars[this.cars.length - 1].styleIndex = 1;
        this.cars[this.cars.length - 1].offset = quarter;
        // This starts one quarter left of centre. With laneWidth 40, x is -10, the next car is at
        // -30 and wraps to 10.
        int x = quarter - (Config.laneWidth >> 1);
        for (int index = this.cars.length - 2; index >= 0; index--) {
            switch (this.track.stage) {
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
            this.cars[index].styleIndex = (byte) (this.cars.length - index);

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
            String text;

            // getBytes() counts bytes in the platform default encoding, so the limit of 4 is in
            // bytes; a name with multi-byte characters is rejected sooner than its character count
            // suggests.
            if ((text = this.nameField.getString()).getBytes().length > 4) {
                GameScreen self = this;
                // The alert is built once and reused; after its 1000 ms timeout the display
                // returns to the form so the name can be re-entered.
                if (self.alert == null) {
                    self.alert = new Alert("\u63d0\u793a", "\u4e0d\u80fd\u8d85\u8fc74\u4e2a\u5b57", null, AlertType.WARNING);
                }

                self.alert.setTimeout(1000);
                (self.display).setCurrent(self.alert, self.form);
            } else {
                int slot;

                // The score goes into the first empty (-1) slot; if none is empty, it overwrites
                // the last slot.
                for (slot = 0; slot < gridValues[tableIndex].length; slot++) {
                    if (gridValues[tableIndex][slot] == -1 || slot == gridValues[tableIndex].length - 1) {
                        gridValues[tableIndex][slot] = cars[0].getScore();
                        gridLabels[tableIndex][slot] = text;
                        newEntryIndex = (byte) slot;
                        break;
                    }
                }

                // Selection sort, ascending, skipping empty (-1) entries
                for (int outer = 0; outer < gridValues[tableIndex].length - 1; outer++) {
                    slot = outer;

                    for (int j = outer + 1; j < gridValues[tableIndex].length; j++) {
                        if (gridValues[tableIndex][j] != -1) {
                            // An empty slot at position outer compares as -1 against non-negative
                            // scores, so it is never swapped with a later score.
                            if (gridValues[tableIndex][slot] > gridValues[tableIndex][j]) {
                                slot = j;
                            }
                        }
                    }

                    if (slot != outer) {
                        // This keeps newEntryIndex following the inserted score when it moves
                        // toward the front.
                        if (newEntryIndex == slot) {
                            newEntryIndex = (byte) outer;
                        }

                        int swap = gridValues[tableIndex][slot];
                        gridValues[tableIndex][slot] = gridValues[tableIndex][outer];
                        gridValues[tableIndex][outer] = swap;
                        String label = gridLabels[tableIndex][slot];
                        gridLabels[tableIndex][slot] = gridLabels[tableIndex][outer];
                        gridLabels[tableIndex][outer] = label;
                    }
                }

                // This returns to screen 2 and the canvas before resuming; hideNotify cleared
                // running when the form took over.
                clearInputs();
                setScreen(2, null);
                display.setCurrent(this);
                running = true;
            }
        }
    }

    private byte shuffleBytesA() {
        for (int i = 0; i < lineIndexA.length; i++) this.lineIndexA[i] = (byte) i;
        // Because the array starts in identity order and only swaps follow, every index appears
        // exactly once afterwards.
        for (int i = 0; i < lineIndexA.length; i++) {
            int pick = pickIndex(i, GameData.physicsVectors.length);
            byte temp = this.lineIndexA[i];
            this.lineIndexA[i] = this.lineIndexA[pick];
            this.lineIndexA[pick] = temp;
        }
        int chosen;
        return (byte) (chosen = pickIndex(3, GameData.physicsVectors.length));
    }

    private byte shuffleBytesB() {
        // Identity fill then swaps, so the result is a permutation of 0..3.
        for (int i = 0; i < lineIndexB.length; i++) this.lineIndexB[i] = (byte) i;
        for (int i = 0; i < lineIndexB.length; i++) {
            int pick = pickIndex(i, this.lineIndexB.length);
            byte temp = lineIndexB[i];
            lineIndexB[i] = lineIndexB[pick];
            lineIndexB[pick] = temp;
        }
        int chosen;
        return (byte) (chosen = pickIndex(0, this.lineIndexB.length));
    }

    public final void drawScore(int x, int y) {
        // For a value of 10, rect 0 is centred at x and rect 1 is drawn one rect-0 width to its
        // left.
        int type = this.mode == 2 ? 1 : 10;

        drawSprite(graphics, digitSheet, GameData.enemyCarRects[type % 10][0], GameData.enemyCarRects[type % 10][1], GameData.enemyCarRects[type % 10][2], GameData.enemyCarRects[type % 10][3],
                x - (GameData.enemyCarRects[type % 10][2] >> 1), y);

        if (type >= 10) {
            drawSprite(graphics, digitSheet, GameData.enemyCarRects[1][0], GameData.enemyCarRects[1][1], GameData.enemyCarRects[1][2], GameData.enemyCarRects[1][3],
                    x - (GameData.enemyCarRects[1][2] >> 1) - GameData.enemyCarRects[0][2], y);
        }
    }

    public final void drawNumber(int x, int y, int digit) {
        // Rect 10 and the digit's rect are centred as a pair. Example: widths 8 and 6 give 14, so
        // drawing starts at x - 7.
        int totalWidth = GameData.enemyCarRects[10][2] + GameData.enemyCarRects[digit + 11][2];

        drawSprite(graphics, digitSheet, GameData.enemyCarRects[10][0], GameData.enemyCarRects[10][1], GameData.enemyCarRects[10][2], GameData.enemyCarRects[10][3], x - (totalWidth >> 1), y);
        drawSprite(graphics, digitSheet, GameData.enemyCarRects[digit + 11][0], GameData.enemyCarRects[digit + 11][1], GameData.enemyCarRects[digit + 11][2], GameData.enemyCarRects[digit + 11][3], x - (totalWidth >> 1)
                + GameData.enemyCarRects[10][2], y);
    }

    private void drawOutlinedText(String text, int x, int y) {
        // The four diagonal copies in seedB form the outline. seedA is drawn last so it sits on
        // top.
        drawGlyphText(text, this.graphics, GameData.seedB, x - 1, y - 1);
        drawGlyphText(text, this.graphics, GameData.seedB, x + 1, y - 1);
        drawGlyphText(text, this.graphics, GameData.seedB, x - 1, y + 1);
        drawGlyphText(text, this.graphics, GameData.seedB, x + 1, y + 1);
        drawGlyphText(text, this.graphics, GameData.seedA, x, y);
    }

    private void showTip(byte type) {
        // Each tip (type 0..3) is shown only once. secondTipShown is set even when tip 1 was
        // already seen.
        if (!this.drawnFlags[type]) {
            setScreen(26, GameData.operationHints[type]);
            drawnFlags[type] = true;
            refreshDrawnFlags();
        }

        if (type == 1) {
            secondTipShown = true;
        }
    }

    protected final void hideNotify() {
        stopTimers();
        running = false;
    }

    protected final void showNotify() {
    }
}
