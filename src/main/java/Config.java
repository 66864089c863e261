import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The race track. A track is a closed loop of distance units; Actor.distance counts units from
 * the start line and each screen row shows one unit. Segments of the layout turn the heading by
 * a number of degrees per unit (angles grow to the left), and the road ahead of the focused car
 * is drawn in pseudo 3D from those headings.
 */
public final class Config {

    /** Laps in a race. An Actor whose lap passes this has finished. */
    public static final byte lapCount = 3;
    /**
     * Road half-width in lateral offset units. rowWidth(row) * offset / rowScale gives the offset
     * in pixels on that row; on the focused car's row rowWidth is rowScale, so there one offset
     * unit is one pixel.
     */
    public static final int rowScale = 100;
    /** Width, in offset units, that the starting grid spreads its cars over. */
    public static final int laneWidth = 160;
    /** Rows kept behind the focused car: the focused car is shown on row cameraRow. */
    public static int cameraRow = 3;

    private static final int ROWS = 20;
    // depth, in units, of the focused car's row; rows nearer are wider and lower on screen
    private static final int FOCUS_DEPTH = 5;
    // height of the horizon above the bottom of the road, and the perspective constant:
    // a row at depth z is drawn HORIZON - PERSPECTIVE / z pixels above the bottom
    private static final int HORIZON = 190;
    private static final int PERSPECTIVE = 800;
    // length of one distance unit in offset units, used to bend the road on curves
    private static final int UNIT_LENGTH = 60;
    private static final int MAP_SIZE = 50;

    private static final int BOX_LINES = 3;
    private static final int[] BOX_OFFSETS = {-45, 0, 45};
    private static final int BOX_HALF = 12;
    private static final int BOX_RESPAWN = 3000;
    private static final int PAD_OFFSET = 40;
    private static final int PAD_HALF = 15;
    private static final int[] COIN_OFFSETS = {-40, 0, 40, 0};
    private static final int COIN_HALF = 10;
    private static final int ZONE_TURN = 40;

    /** Heading at the start line of each map, in degrees. */
    private static final short[] START_ANGLES = {90, 90, 38, 0, 270, 210};

    /**
     * Layout of each map: segments of {degrees turned per unit, length in units}. Each loop turns
     * by 360 degrees in all and ends on a straight, so the heading near the line is the start
     * heading.
     */
    private static final short[][][] LAYOUTS = {
            {{0, 30}, {9, 10}, {0, 32}, {9, 10}, {0, 23}, {-6, 7}, {6, 7}, {0, 14}, {9, 10},
                    {0, 36}, {9, 10}, {0, 20}},
            {{0, 17}, {-9, 10}, {0, 20}, {12, 15}, {0, 17}, {6, 15}, {0, 23}, {-6, 15}, {0, 13},
                    {9, 20}, {0, 17}, {9, 10}, {0, 16}},
            {{0, 17}, {6, 15}, {0, 30}, {-9, 10}, {0, 10}, {12, 15}, {0, 27}, {9, 10}, {0, 17},
                    {-9, 10}, {0, 20}, {9, 10}, {0, 10}, {6, 15}, {0, 13}},
            {{0, 23}, {-9, 10}, {0, 10}, {-6, 15}, {0, 20}, {6, 15}, {0, 10}, {-12, 15}, {0, 39},
                    {-9, 10}, {0, 13}},
            {{0, 20}, {9, 10}, {0, 33}, {-9, 10}, {0, 10}, {12, 15}, {0, 23}, {6, 15}, {0, 11},
                    {-6, 15}, {0, 20}, {9, 10}, {0, 10}, {6, 15}, {0, 17}},
            {{0, 10}, {-6, 15}, {0, 29}, {-12, 15}, {0, 10}, {9, 10}, {0, 30}, {-9, 10}, {-6, 10},
                    {0, 10}, {-3, 10}, {0, 10}}
    };

    /** Per map: sky, far ground, grass, grass alternate, road, road alternate, kerb, kerb alternate, hills. */
    private static final int[][] COLOURS = {
            {0x7ec8f0, 0x4c8a3a, 0x5da848, 0x4f9a3c, 0x707070, 0x686868, 0xd02020, 0xf0f0f0, 0x3a6e8c},
            {0xf0c878, 0xc8a060, 0xe0b870, 0xd4ac64, 0x8a7a66, 0x82725e, 0xc04020, 0xf0e0c0, 0xb07840},
            {0x203060, 0x303840, 0x405060, 0x384858, 0x505058, 0x484850, 0xf0d020, 0x303030, 0x101828},
            {0xc8d8f0, 0xe0e8f0, 0xf4f8fc, 0xe4ecf4, 0x8090a0, 0x7888a0, 0x2060c0, 0xf0f0f0, 0x90a8c8},
            {0x60c0f0, 0x2080c0, 0xf0e0a0, 0xe8d490, 0x787878, 0x707070, 0xf08020, 0xf0f0f0, 0x50a060},
            {0xa04830, 0x502820, 0x603828, 0x583020, 0x404040, 0x383838, 0xf0a000, 0x202020, 0x301810}
    };

    // sine of 0 to 90 degrees, times 65536
    private static final int[] SIN = {
            0, 1144, 2287, 3430, 4572, 5712, 6850, 7987, 9121, 10252,
            11380, 12505, 13626, 14742, 15855, 16962, 18064, 19161, 20252, 21336,
            22415, 23486, 24550, 25607, 26656, 27697, 28729, 29753, 30767, 31772,
            32768, 33754, 34729, 35693, 36647, 37590, 38521, 39441, 40348, 41243,
            42126, 42995, 43852, 44695, 45525, 46341, 47143, 47930, 48703, 49461,
            50203, 50931, 51643, 52339, 53020, 53684, 54332, 54963, 55578, 56175,
            56756, 57319, 57865, 58393, 58903, 59396, 59870, 60326, 60764, 61183,
            61584, 61966, 62328, 62672, 62997, 63303, 63589, 63856, 64104, 64332,
            64540, 64729, 64898, 65048, 65177, 65287, 65376, 65446, 65496, 65526,
            65536
    };

    /** Map index, 0 to 5. */
    public byte trackIndex;
    /** Layout of the loaded map, {degrees per unit, length} per segment. */
    public short[][] curves;
    /** Distance shown by row 0; row r shows distanceAt(r + firstRow). */
    public int firstRow;
    /** Per row (and one more for the far edge of the last): {road centre x, height above the bottom}. */
    public int[][] rowOffsets = new int[ROWS + 1][2];
    /** Layout segment the focused car was in when the grid was laid out. */
    public int startSegment;

    private Actor focus;
    private Image mapImage;
    private int length;
    private int[] segmentStarts;
    private short[] angles;
    private byte[] mapX;
    private byte[] mapY;
    private int viewAngle;
    private int tick;
    private boolean enabled = true;
    private boolean toolsEnabled;
    private boolean padsPlaced;
    private int coinCount;

    private int[] boxLines = new int[0];
    private int[] boxTimers = new int[0];
    private int[] padDistances = new int[0];
    private int[] padOffsets = new int[0];
    private int[] coinDistances = new int[0];
    private byte[] coinLaps = new byte[0];

    public Config(byte map, Actor focus, Image mapImage) {
        this.focus = focus;
        trackIndex = checkedMap(map);
        this.mapImage = mapImage;
    }

    /** Degrees, any value; the result is the sine times 65536. */
    public static int sin(int angle) {
        angle %= 360;
        if (angle < 0) angle += 360;
        if (angle <= 90) return SIN[angle];
        if (angle <= 180) return SIN[180 - angle];
        if (angle <= 270) return -SIN[angle - 180];
        return -SIN[360 - angle];
    }

    /** Degrees, any value; the result is the cosine times 65536. */
    public static int cos(int angle) {
        return sin(angle + 90);
    }

    /** How far, in offset units, a car may go from the road centre before it touches the edge. */
    public static int edgeOffset() {
        return rowScale + (rowScale >> 2);
    }

    // Map numbers outside 0..5 fall back to map 0.
    private static byte checkedMap(byte map) {
        if (map < 0 || map >= LAYOUTS.length) return 0;
        return map;
    }

    /** Picks another map for this track; load and prepare must follow. */
    public void setMap(byte map, Image mapImage) {
        trackIndex = checkedMap(map);
        this.mapImage = mapImage;
    }

    /** Reads the layout of the current map and sums up its length. */
    public void load() {
        curves = LAYOUTS[trackIndex];
        segmentStarts = new int[curves.length];
        length = 0;
        for (int i = 0; i < curves.length; i++) {
            segmentStarts[i] = length;
            length += curves[i][1];
        }
    }

    /**
     * Works out the heading of every unit and the mini map, rebuilds the item boxes, boost pads
     * and coins that were asked for, and points the camera at the focused car.
     */
    public void prepare() {
        angles = new short[length];
        int angle = START_ANGLES[trackIndex];
        int d = 0;
        for (int i = 0; i < curves.length; i++) {
            for (int j = 0; j < curves[i][1]; j++) {
                angles[d++] = (short) normalize(angle);
                angle += curves[i][0];
            }
        }

        // Mini map: walk the loop in 1/256 units and fit it into a MAP_SIZE square.
        int[] xs = new int[length];
        int[] ys = new int[length];
        int px = 0;
        int py = 0;
        int minX = 0;
        int maxX = 0;
        int minY = 0;
        int maxY = 0;
        for (int i = 0; i < length; i++) {
            xs[i] = px;
            ys[i] = py;
            if (px < minX) minX = px;
            if (px > maxX) maxX = px;
            if (py < minY) minY = py;
            if (py > maxY) maxY = py;
            px += cos(angles[i]) >> 8;
            py += sin(angles[i]) >> 8;
        }
        int span = Math.max(Math.max(maxX - minX, maxY - minY), 1);
        int padX = (span - (maxX - minX)) * MAP_SIZE / span >> 1;
        int padY = (span - (maxY - minY)) * MAP_SIZE / span >> 1;
        mapX = new byte[length];
        mapY = new byte[length];
        for (int i = 0; i < length; i++) {
            mapX[i] = (byte) (padX + (xs[i] - minX) * MAP_SIZE / span);
            mapY[i] = (byte) (padY + (maxY - ys[i]) * MAP_SIZE / span);
        }

        setToolsEnabled(toolsEnabled);
        if (padsPlaced) placeBoostPads();
        setRoadMoney(coinCount);
        refresh();
    }

    /** Lays item boxes across the road, three lines a lap, or removes them. */
    public void setToolsEnabled(boolean on) {
        toolsEnabled = on;
        boxLines = new int[on ? BOX_LINES : 0];
        for (int i = 0; i < boxLines.length; i++) {
            boxLines[i] = length * (2 * i + 1) / (2 * BOX_LINES);
        }
        boxTimers = new int[boxLines.length * BOX_OFFSETS.length];
    }

    /** Puts a boost pad halfway along every straight of 17 units or more but the last one. */
    public void placeBoostPads() {
        padsPlaced = true;
        int count = 0;
        for (int i = 0; i < curves.length - 1; i++) {
            if (curves[i][0] == 0 && curves[i][1] >= 17) count++;
        }
        padDistances = new int[count];
        padOffsets = new int[count];
        count = 0;
        for (int i = 0; i < curves.length - 1; i++) {
            if (curves[i][0] == 0 && curves[i][1] >= 17) {
                padDistances[count] = segmentStarts[i] + (curves[i][1] >> 1);
                padOffsets[count] = (count & 1) == 0 ? PAD_OFFSET : -PAD_OFFSET;
                count++;
            }
        }
    }

    /** Spreads count coins evenly over the lap; each can be picked up once a lap. */
    public void setRoadMoney(int count) {
        if (count < 0) count = 0;
        coinCount = count;
        coinDistances = new int[count];
        coinLaps = new byte[count];
        for (int i = 0; i < count; i++) {
            coinDistances[i] = (i + 1) * length / (count + 1);
            coinLaps[i] = -1;
        }
    }

    /** Brings back every item box and coin for a new race. */
    public void reset() {
        for (int i = 0; i < boxTimers.length; i++) boxTimers[i] = 0;
        for (int i = 0; i < coinLaps.length; i++) coinLaps[i] = -1;
        tick = 0;
        refresh();
    }

    /** The car the camera follows. */
    public void setFocus(Actor focus) {
        this.focus = focus;
        refresh();
    }

    /** While disabled, no car picks up item boxes, coins or boost pads. */
    public void setEnabled(boolean on) {
        enabled = on;
    }

    /** Counts down the time until taken item boxes come back. */
    public void updateBoxTimers(int elapsed) {
        for (int i = 0; i < boxTimers.length; i++) {
            if (boxTimers[i] > 0) boxTimers[i] -= elapsed;
        }
    }

    /** One tick: steps the item box animation and moves the camera to the focused car. */
    public void update() {
        tick++;
        refresh();
    }

    /**
     * Places the rows for the focused car: row cameraRow shows its distance, and each row's
     * road centre follows the headings between it and the car, seen along the car's heading
     * (kept within 30 degrees of the road).
     */
    public void refresh() {
        if (angles == null || focus == null) return;
        int cam = camRow();
        firstRow = focus.distance - cam;
        int roadAngle = angleAt(focus.distance);
        int turn = angleDiff(focus.getHeading(), roadAngle);
        if (turn > 30) turn = 30;
        if (turn < -30) turn = -30;
        viewAngle = normalize(roadAngle + turn);

        // lateral position of each row relative to the focused row, right positive
        int lateral = 0;
        for (int r = cam; r <= ROWS; r++) {
            setRow(r, lateral);
            lateral -= UNIT_LENGTH * sin(angleAt(firstRow + r) - viewAngle) >> 16;
        }
        lateral = 0;
        for (int r = cam - 1; r >= 0; r--) {
            lateral += UNIT_LENGTH * sin(angleAt(firstRow + r) - viewAngle) >> 16;
            setRow(r, lateral);
        }
    }

    private void setRow(int row, int lateral) {
        int depth = depth(row);
        rowOffsets[row][0] = lateral * FOCUS_DEPTH / depth;
        rowOffsets[row][1] = HORIZON - PERSPECTIVE / depth;
    }

    private static int camRow() {
        if (cameraRow < 0) return 0;
        if (cameraRow >= ROWS) return ROWS - 1;
        return cameraRow;
    }

    private static int depth(int row) {
        int depth = row - camRow() + FOCUS_DEPTH;
        return depth < 1 ? 1 : depth;
    }

    /** Units in one lap. */
    public int getLength() {
        return length;
    }

    /** Any distance, brought into 0..length-1. */
    public int wrapDistance(int distance) {
        if (length == 0) return distance;
        distance %= length;
        return distance < 0 ? distance + length : distance;
    }

    /** Distance shown by a row index counted from the start line (use row + firstRow). */
    public int distanceAt(int index) {
        return wrapDistance(index);
    }

    /** Road heading at a distance, 0 to 359 degrees, growing to the left. */
    public int angleAt(int distance) {
        return angles[wrapDistance(distance)];
    }

    /** Index in curves of the segment the focused car is on. */
    public int currentSegment() {
        int d = wrapDistance(focus.distance);
        int i = curves.length - 1;
        while (i > 0 && segmentStarts[i] > d) i--;
        return i;
    }

    /**
     * Whether the road turns sharply over the span units after the distance: 0 if not, 1 for a
     * turn to the left and 2 for one to the right.
     */
    public int checkTurn(int distance, int span) {
        int turn = angleDiff(angleAt(distance + span), angleAt(distance));
        if (turn >= ZONE_TURN) return 1;
        if (turn <= -ZONE_TURN) return 2;
        return 0;
    }

    /** Road half-width of a row in pixels; rowScale on the focused car's row. */
    public int rowWidth(int row) {
        return rowScale * FOCUS_DEPTH / depth(row);
    }

    /** Pixel height of the row showing the distance, or 0 when no row shows it. */
    public int scaleAt(int distance) {
        int row = wrapDistance(distance - firstRow);
        if (row >= ROWS) return 0;
        return rowOffsets[row + 1][1] - rowOffsets[row][1];
    }

    /**
     * A car of the given width crossing the distance at the given offset takes an item box there.
     * A car whose item slots are full drives through and leaves the box.
     */
    public boolean checkItemBox(int distance, int offset, int width, boolean full) {
        if (!enabled) return false;
        for (int line = 0; line < boxLines.length; line++) {
            if (boxLines[line] != distance) continue;
            for (int k = 0; k < BOX_OFFSETS.length; k++) {
                int box = line * BOX_OFFSETS.length + k;
                if (boxTimers[box] <= 0 && Math.abs(offset - BOX_OFFSETS[k]) < (width >> 1) + BOX_HALF) {
                    if (full) return false;
                    boxTimers[box] = BOX_RESPAWN;
                    return true;
                }
            }
        }
        return false;
    }

    /** Picks up a coin not yet taken in this lap at the distance and offset. */
    public boolean checkCoin(int lap, int distance, int offset, int width) {
        if (!enabled) return false;
        for (int i = 0; i < coinDistances.length; i++) {
            if (coinDistances[i] == distance && coinLaps[i] != lap
                    && Math.abs(offset - COIN_OFFSETS[i % COIN_OFFSETS.length]) < (width >> 1) + COIN_HALF) {
                coinLaps[i] = (byte) lap;
                return true;
            }
        }
        return false;
    }

    /** Whether a boost pad lies under a car at the distance and offset. */
    public boolean checkBoostPad(int distance, int offset, int width) {
        if (!enabled) return false;
        for (int i = 0; i < padDistances.length; i++) {
            if (padDistances[i] == distance && Math.abs(offset - padOffsets[i]) < (width >> 1) + PAD_HALF) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sky, hills, ground and the road rows, with the start line. x is the screen centre and y the
     * bottom. Boost pads are drawn only when pickups is true.
     */
    public void drawRoad(Graphics g, int x, int y, boolean pickups) {
        int[] colours = COLOURS[trackIndex];
        int screenWidth = x << 1;
        int horizonY = y - HORIZON;
        g.setColor(colours[0]);
        g.fillRect(0, 0, screenWidth, horizonY);
        // The hills move one pixel for each degree the view turns, and repeat every 360.
        g.setColor(colours[8]);
        for (int i = 0; i < 5; i++) {
            int hx = (i * 72 + viewAngle) % 360 - 60;
            g.fillTriangle(hx, horizonY, hx + 50, horizonY - 18 - (i % 3) * 10, hx + 100, horizonY);
        }
        g.setColor(colours[1]);
        g.fillRect(0, horizonY, screenWidth, HORIZON);

        int shift = focus == null ? 0 : focus.offset;
        for (int r = ROWS - 1; r >= 0; r--) {
            int y0 = y - rowOffsets[r][1];
            int y1 = y - rowOffsets[r + 1][1];
            if (y1 >= y || y0 <= y1) continue;
            int d = distanceAt(firstRow + r);
            int c0 = x + rowOffsets[r][0] - shift;
            int c1 = x + rowOffsets[r + 1][0] - shift;
            int w0 = rowWidth(r);
            int w1 = rowWidth(r + 1);
            int band = (d >> 2) & 1;

            g.setColor(colours[2 + band]);
            g.fillRect(0, y1, screenWidth, y0 - y1);
            g.setColor(colours[6 + band]);
            quad(g, c0 - w0 * 9 / 8, c0 + w0 * 9 / 8, y0, c1 - w1 * 9 / 8, c1 + w1 * 9 / 8, y1);
            g.setColor(colours[4 + band]);
            quad(g, c0 - w0, c0 + w0, y0, c1 - w1, c1 + w1, y1);
            if (d == 0) {
                // the start line, in two rows of checks
                for (int k = -4; k < 4; k++) {
                    g.setColor(((k & 1) == 0) ? 0xf0f0f0 : 0x202020);
                    quad(g, c0 + w0 * k / 4, c0 + w0 * (k + 1) / 4, y0, c1 + w1 * k / 4, c1 + w1 * (k + 1) / 4, y1);
                }
            } else if (band == 0) {
                g.setColor(0xf0f0f0);
                quad(g, c0 - w0 / 24, c0 + w0 / 24, y0, c1 - w1 / 24, c1 + w1 / 24, y1);
            }
            if (pickups) {
                for (int i = 0; i < padDistances.length; i++) {
                    if (padDistances[i] != d) continue;
                    int p0 = c0 + w0 * padOffsets[i] / rowScale;
                    int p1 = c1 + w1 * padOffsets[i] / rowScale;
                    int h0 = w0 * PAD_HALF / rowScale;
                    int h1 = w1 * PAD_HALF / rowScale;
                    g.setColor(0x20e0f0);
                    quad(g, p0 - h0, p0 + h0, y0, p1 - h1, p1 + h1, y1);
                    g.setColor(0xf0f0f0);
                    g.fillTriangle(p0 - h0 / 2, y0, p0 + h0 / 2, y0, p1, y1);
                }
            }
        }
    }

    // Fills the four-sided shape between a lower edge l0..r0 at y0 and an upper edge l1..r1 at y1.
    private static void quad(Graphics g, int l0, int r0, int y0, int l1, int r1, int y1) {
        g.fillTriangle(l0, y0, r0, y0, r1, y1);
        g.fillTriangle(l0, y0, r1, y1, l1, y1);
    }

    /** Roadside posts, the start gate posts and the item boxes of one row. */
    public void drawRowScenery(Graphics g, int x, int y, int segment, int row, Image image) {
        int w = rowWidth(row);
        int base = y - rowOffsets[row][1];
        int centre = x + rowOffsets[row][0] - (focus == null ? 0 : focus.offset);
        if (segment == 0) {
            int postWidth = Math.max(2, w / 12);
            g.setColor(0x909090);
            g.fillRect(centre - w * 9 / 8 - postWidth, base - w * 4 / 5, postWidth, w * 4 / 5);
            g.fillRect(centre + w * 9 / 8, base - w * 4 / 5, postWidth, w * 4 / 5);
        } else if (segment % 6 == 0) {
            int postWidth = Math.max(1, w / 20);
            g.setColor(((segment / 6) & 1) == 0 ? 0xd02020 : 0xf0f0f0);
            g.fillRect(centre - w * 5 / 4 - postWidth, base - w * 2 / 5, postWidth, w * 2 / 5);
            g.fillRect(centre + w * 5 / 4, base - w * 2 / 5, postWidth, w * 2 / 5);
        }
        for (int line = 0; line < boxLines.length; line++) {
            if (boxLines[line] != segment) continue;
            // Four sizes by distance and five frames of a turning box, the regions of the box
            // picture in itemBoxRects.
            int size = w >= 90 ? 0 : (w >= 60 ? 1 : (w >= 40 ? 2 : 3));
            byte[] rect = GameData.itemBoxRects[size * 5 + tick % 5];
            for (int k = 0; k < BOX_OFFSETS.length; k++) {
                if (boxTimers[line * BOX_OFFSETS.length + k] > 0) continue;
                int bx = centre + w * BOX_OFFSETS[k] / rowScale - (rect[2] >> 1);
                int by = base - rect[3];
                BaseCanvas.drawRegion(g, image, rect[0], rect[1], rect[2], rect[3], bx, by);
            }
        }
    }

    /**
     * The coins of one row that the player has not taken in this lap, from the coin picture: a
     * column of square frames as wide as the picture, frame r for screen row r.
     */
    public void drawRowCoins(Graphics g, int x, int y, int lap, int segment, int row, Image image) {
        int w = rowWidth(row);
        int base = y - rowOffsets[row][1];
        int centre = x + rowOffsets[row][0] - (focus == null ? 0 : focus.offset);
        for (int i = 0; i < coinDistances.length; i++) {
            if (coinDistances[i] != segment || coinLaps[i] == lap) continue;
            int size = image.getWidth();
            int cx = centre + w * COIN_OFFSETS[i % COIN_OFFSETS.length] / rowScale;
            BaseCanvas.drawRegion(g, image, 0, row * size, size, size, cx - (size >> 1), base - size);
        }
    }

    /** The start banner over the road, drawn after the cars so they pass under it. */
    public void drawStartBanner(Graphics g, int x, int y) {
        int row = wrapDistance(-firstRow);
        if (row >= ROWS) return;
        int w = rowWidth(row);
        int centre = x + rowOffsets[row][0] - (focus == null ? 0 : focus.offset);
        int top = y - rowOffsets[row][1] - w * 4 / 5;
        int height = Math.max(2, w / 6);
        int left = centre - w * 9 / 8 - Math.max(2, w / 12);
        int right = centre + w * 9 / 8 + Math.max(2, w / 12);
        g.setColor(0xf0f0f0);
        g.fillRect(left, top, right - left, height);
        // eight checks across, dark on top and bottom in turn
        g.setColor(0x202020);
        for (int k = 0; k < 8; k++) {
            int from = left + (right - left) * k / 8;
            int to = left + (right - left) * (k + 1) / 8;
            g.fillRect(from, (k & 1) == 0 ? top : top + (height >> 1), to - from, height >> 1);
        }
        g.drawRect(left, top, right - left - 1, height - 1);
    }

    /**
     * The shape of the loop in a 50 pixel square at x, y, with the start line marked, over the
     * map's picture.
     */
    public void drawMiniMap(Graphics g, int x, int y) {
        BaseCanvas.drawImage(g, mapImage, x, y);
        for (int pass = 0; pass < 2; pass++) {
            g.setColor(pass == 0 ? 0x000000 : 0xf0f0f0);
            int offset = pass == 0 ? 1 : 0;
            for (int d = 0; d < length; d += 4) {
                int next = d + 4 < length ? d + 4 : 0;
                g.drawLine(x + mapX[d] + offset, y + mapY[d] + offset, x + mapX[next] + offset, y + mapY[next] + offset);
            }
        }
        g.setColor(0xd02020);
        g.fillRect(x + mapX[0] - 1, y + mapY[0] - 1, 3, 3);
    }

    /** A car's dot on the mini map; the player's is larger and red. */
    public void drawMiniMapCar(Graphics g, int x, int y, int distance, boolean player) {
        int d = wrapDistance(distance);
        if (player) {
            g.setColor(0xf0f0f0);
            g.fillRect(x + mapX[d] - 3, y + mapY[d] - 3, 6, 6);
            g.setColor(0xe02020);
            g.fillRect(x + mapX[d] - 2, y + mapY[d] - 2, 4, 4);
        } else {
            g.setColor(0xf0e020);
            g.fillRect(x + mapX[d] - 1, y + mapY[d] - 1, 3, 3);
        }
    }

    private static int normalize(int angle) {
        angle %= 360;
        return angle < 0 ? angle + 360 : angle;
    }

    // a - b brought into -180..179
    private static int angleDiff(int a, int b) {
        int diff = normalize(a - b);
        return diff >= 180 ? diff - 360 : diff;
    }
}
