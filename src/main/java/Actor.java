/*
 * Models one racing car, driven by the player or by AI, inside a GameScreen: its stats, steering,
 * speed, position along the track, lap count, race time, two-slot item queue and the timed effects
 * that items put on it or on an opponent. Position is a segment count in distance plus a remainder
 * in moveAccum. move advances it, asks game.track about item boxes, coins and boost pads, and
 * reports lap ends and finishes back to the game. tick, accelerate, addBoost, updateHeading and
 * applyDrift update speed, heading, drift and effect timers; effects are bits in activeA and
 * activeB, timed by cooldowns and animated through animFrames, and when an attack's animation
 * ends, tick sets a hit bit on the target actor. render draws the full car with its effects for
 * the player, and a sized sprite with a rank marker for AI cars, recording drawnX and drawnY for
 * other actors to aim at. The coin and item popup timers are static, so every actor shares them
 * and they are cleared whenever any actor is built or reset.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Actor {

    /**
     * Owning screen, used for track queries (item boxes, coins, boost pads, scale), the shared
     * counters, money, finish recording, race end and the drawing helpers for skills, cards and
     * effect sprites.
     */
    private GameScreen game = null;
    /**
     * Opponent chosen by the last applyQueued call. tick reads it when an attack animation ends
     * and then sets it back to null; render and drawTrail aim at its drawnX and drawnY, so they
     * run only while it is non-null.
     */
    private Actor target = null;

    /**
     * 0 means no skill. Other values index GameData.animationFrames[activeSkill - 1] in
     * updateAnimation. 1 switches totalSpeed to the max speed stat, 2 fixes the use-count roll at
     * 99, 4 raises the item roll floor to 45, and 6 changes who loses speed in collidesWith.
     */
    public byte activeSkill = 0;
    /**
     * Index into the current skill's frame list, reset to 0 whenever activeSkill is 0.
     */
    private byte animFrame = 0;
    /**
     * Cycles 0 to 3 in updateAnimation; render uses pose % 2 for the layer drawn behind the car.
     */
    private byte pose = 0;

    /**
     * Seven stats holding the tier defaults plus upgrade bonuses. recalcStats rebuilds them and
     * totalStat adds bonusStats on top.
     */
    private short[] baseStats = null;
    /**
     * Temporary additions to baseStats. boostStats raises them and clearBonus zeroes them, and
     * they never touch baseStats.
     */
    private short[] bonusStats = null;

    /**
     * Row in spriteRects and spriteOffsets. Several rows of those tables are empty arrays, so kind
     * must select a row that has entries, or the first frame lookup throws.
     */
    public byte kind;
    /**
     * Row of GameData.carBaseStats used for the default stats, both at construction and in
     * recalcStats.
     */
    private byte tier;
    /**
     * Set once by move when lap passes Config.lapCount, so game.recordFinish is called only on the
     * first pass.
     */
    public boolean finished = false;
    private boolean isAI;

    /**
     * Whole segments covered in the current lap. move wraps it modulo the track length when a lap
     * ends.
     */
    public int distance;
    /**
     * Lateral position. applyDrift keeps it inside the track margin minus the width of sprite
     * frame 0, and addStatus nudges it by 2 at an edge.
     */
    public int offset;
    /**
     * Starts at 0 and rises by one each time distance wraps. The race ends for this actor once it
     * exceeds Config.lapCount.
     */
    public byte lap = 0;
    /**
     * Elapsed race time in units of deltaTime / 10, added by accelerate.
     */
    private int raceTime = 0;
    /**
     * Row of GameData.rankMarkerRects drawn above an AI car, after row 0.
     */
    public byte rank = 0;

    public short drawnX = 0;
    public short drawnY = 0;

    /**
     * x and y shift of the hit burst from the car's anchor, set by collidesWith depending on the
     * side of contact.
     */
    private byte[] hitOffset = new byte[2];
    /**
     * Six popup slots shared by all actors. -1 marks a free slot; otherwise the value is how far
     * the popup has risen, growing by 7 per updateHeading call of the player.
     */
    private static byte[] coinPopupTimers = new byte[6];
    /**
     * Rise of the item-pickup popup, -1 when none is shown. Shared by all actors and advanced like
     * the coin popups.
     */
    private static byte markerTimer = 0;
    /**
     * Item id shown by the pickup popup, set from pending[0] in commitQueue for the player.
     */
    private static byte markerType = 0;
    /**
     * One level per upgrade slot; -1 means no upgrade. Any other value indexes
     * GameData.upgradeEffectTable for that slot.
     */
    private byte[] upgrades = new byte[7];

    /**
     * Present speed, moved toward a target by accelerate, halved by collisions and forced to 0
     * during a bounce.
     */
    public int currentSpeed = 0;
    /**
     * Subtracted from the speed target in accelerate; setHandicap keeps it between -100 and 200.
     */
    private int handicap = 0;
    /**
     * Pending sideways push. bump adds or removes 80 at a time, and applyDrift spends 20 of it per
     * call.
     */
    private int sideDrift = 0;
    /**
     * Pending forward push, changed by 80 in bump and cleared by resetRound.
     */
    private int forwardDrift = 0;
    /**
     * Boost energy from 0 to 10000. getBoostLevel reports it as 0 to 100.
     */
    private int boost = 0;
    /**
     * Boost still to be fed in. Item 1 adds 5000 here, and addBoost moves 500 per call into boost.
     */
    private int boostPending = 0;
    /**
     * Set by setFlag when a new steering input arrives, and consumed by updateHeading to restart
     * turn timing and the swerve animations.
     */
    private boolean inputChanged = false;
    /**
     * raceTime value when the boost was last reset. accelerate compares raceTime with it to end
     * status 4.
     */
    private int timeMark = 0;
    /**
     * Accumulated deltaTime / 10. Each time it passes 100, addBoost adds one boost step.
     */
    private int chargeCount = 0;
    /**
     * 0, 1 or 2 depending on how long a turn has been held (over 600 and over 800 milliseconds).
     * render adds 4 to pick sprite frames 4 to 6.
     */
    private byte turnPhase;
    /**
     * Toggles 0 and 1 each updateHeading call; drawCarParts adds transform bit 1 on odd calls.
     */
    private byte blink = 0;

    /**
     * For this and the following frame fields, -1 means the animation is off; otherwise the value
     * indexes a row of animSeq.
     */
    private byte flameFrame = -1;
    private byte rightEdgeFrame = -1;
    private byte leftEdgeFrame = -1;
    private byte hitFrame = -1;
    private byte leftSwerveFrame = -1;
    private byte rightSwerveFrame = -1;
    private byte dustFrame = -1;
    public byte startDustFrame = -1;
    private byte missFrame = -1;

    // progress within the current segment, 155 units per segment
    private int moveAccum = 0;
    /**
     * Input bits: 2 and 4 are the two turn directions (2 raises heading, 4 lowers it), 8 is the
     * brake, and setting 1 drops whichever turn bit is held.
     */
    public byte flags;
    /**
     * State bits: 2 and 1 mark contact with the positive and negative track edge, and 4 is the
     * timed boost state that accelerate ends.
     */
    private byte statusFlags;
    /**
     * Heading in degrees, kept from 0 to 360 by updateHeading.
     */
    public short heading = 0;
    /**
     * Clock time when the current turn started, from System.currentTimeMillis, or 0 when no turn
     * is being timed.
     */
    private long lastTime;

    // two item slots of {item id, uses left}; slot 1 is used first
    public byte[][] queue = new byte[2][2];
    /**
     * Item picked up but not yet queued, as {item id, uses}; -1 when empty. move rolls no new item
     * while this is filled, and commitQueue moves it into the queue.
     */
    public byte[] pending = new byte[2];
    /**
     * Shared record of where the player was drawn when an item was picked up.
     */
    private static short[] lastPos = new short[2];

    /**
     * Effect bits on this car: 1 comes from item 0, 2 from item 3 on the user, and 4 from item 3
     * on its opponent. tick clears each when its cooldown reaches 0.
     */
    public byte activeA = 0;
    /**
     * Effect bits: 1, 4, 0x10 and 0x40 are attacks from items 4, 5, 6 and 7 in flight from this
     * car; 2, 8, 0x20 and 0x80 are results that hit this car.
     */
    public byte activeB = 0;
    /**
     * Five countdowns in deltaTime units. Ids 0 to 4 clear activeA 1, activeA 2, activeB 8,
     * activeB 0x20 and activeA 4 when they reach 0.
     */
    public short[] cooldowns = new short[5];
    /**
     * Frame counter for each timed effect, indexed 0 to 10 as used in tick and render; -1 before
     * the first tick of a one-shot effect.
     */
    private byte[] animFrames = new byte[11];
    /**
     * Height the car is lifted when drawn. tick raises and lowers it while bouncing, and
     * collidesWith ignores cars that are bouncing.
     */
    private byte bounce = 0;
    private boolean bouncing = false;
    /**
     * Time left on the aim marker, set to 1000 when this car is targeted and counted down in tick.
     */
    private short aimTimer = 0;
    private byte aimFrame = 0;
    /**
     * Time left on a boost pad effect. While positive, totalSpeed uses the max speed stat and the
     * flame is drawn.
     */
    private short padBoostTime = 0;

    /**
     * Per kind, seven {x, y, width, height} rectangles in the body image. Frame 0 is the straight
     * pose, frames 1 to 3 are smaller versions, and frames 4 to 6 are the turning poses picked by
     * turnPhase. AI cars pick their frame through BaseCanvas.sizeIndex.
     */
    private static byte[][][] spriteRects = {{{0, 0, 54, 23}, {108, 0, 44, 18}, {108, 18, 32, 13}, {108, 31, 22, 10},
            {54, 0, 54, 23}, {0, 23, 49, 23}, {49, 23, 48, 24}},
            {{0, 0, 56, 24}, {108, 0, 46, 19}, {108, 19, 34, 15}, {108, 34, 24, 9}, {56, 0, 52, 25}, {0, 25, 47, 26},
            {47, 25, 46, 26}},
            {{0, 0, 55, 27}, {110, 0, 46, 22}, {110, 22, 34, 17}, {110, 39, 24, 11}, {56, 1, 54, 27}, {0, 27, 48, 27},
            {48, 28, 48, 26}}, new byte[0][],
            {{0, 0, 54, 26}, {108, 0, 44, 21}, {108, 21, 32, 15}, {108, 36, 22, 11}, {54, 0, 54, 26}, {0, 26, 53, 26},
            {53, 26, 53, 26}},
            {{0, 0, 58, 24}, {114, 0, 46, 19}, {114, 19, 36, 14}, {114, 33, 24, 10}, {58, 0, 56, 25}, {0, 25, 50, 25},
            {50, 25, 48, 25}}, new byte[0][],
            {{0, 0, 54, 25}, {105, 0, 44, 20}, {105, 20, 32, 14}, {105, 34, 22, 10}, {54, 0, 51, 25}, {0, 25, 51, 25},
            {51, 25, 47, 25}},
            {{0, 1, 52, 25}, {102, 1, 42, 20}, {102, 22, 32, 15}, {102, 37, 22, 10}, {52, 1, 50, 25}, {0, 27, 49, 25},
            {49, 26, 49, 24}}, new byte[0][],
            {{0, 0, 56, 28}, {110, 0, 46, 22}, {110, 22, 34, 17}, {110, 39, 24, 11}, {56, 0, 54, 28}, {0, 28, 50, 28},
            {50, 28, 48, 29}},
            {{0, 0, 52, 26}, {102, 1, 42, 20}, {102, 22, 32, 15}, {102, 37, 22, 10}, {52, 1, 49, 26}, {0, 27, 48, 27},
            {49, 27, 48, 27}}, new byte[0][],
            {{0, 0, 58, 23}, {115, 0, 46, 18}, {115, 18, 36, 14}, {115, 32, 24, 9}, {58, 0, 57, 23}, {0, 23, 52, 23},
            {52, 23, 47, 23}},
            {{0, 0, 54, 27}, {107, 0, 44, 21}, {109, 21, 32, 17}, {109, 38, 22, 11}, {54, 0, 53, 27}, {0, 27, 54, 28},
            {54, 27, 55, 27}}, new byte[0][],
            {{0, 0, 54, 24}, {106, 0, 44, 19}, {106, 19, 32, 15}, {106, 34, 22, 9}, {54, 0, 52, 24}, {0, 24, 52, 24},
            {52, 24, 52, 24}},
            {{0, 0, 52, 28}, {99, 0, 42, 22}, {99, 22, 32, 17}, {99, 39, 22, 11}, {52, 0, 47, 28}, {0, 28, 47, 28},
            {47, 28, 46, 28}}, new byte[0][],
            {{0, 0, 56, 28}, {107, 0, 46, 23}, {107, 23, 34, 17}, {107, 40, 24, 11}, {56, 0, 51, 28}, {0, 28, 49, 27},
            {49, 28, 47, 27}}, new byte[0][], new byte[0][], new byte[0][], new byte[0][],
            {{0, 0, 52, 25}, {100, 0, 42, 20}, {100, 20, 32, 15}, {100, 35, 20, 10}, {52, 0, 48, 25}, {0, 25, 46, 25},
            {46, 25, 43, 23}}};

    // per car and sprite frame: positions of the four car parts
    private static byte[][][][] spriteOffsets = {{{{22, 5}, {6, 9}, {22, 5}, {36, 9}}, {{19, 3}, {5, 6}, {19, 3}, {29, 6}},
            {{14, 2}, {4, 5}, {14, 2}, {21, 5}}, {{9, 2}, {3, 3}, {9, 2}, {13, 3}}, {{27, 2}, {7, 8}, {37, 2}, {35, 9}},
            {{21, 3}, {3, 8}, {34, 2}, {28, 10}}, {{24, 4}, {6, 7}, {36, 3}, {25, 10}}},
            {{{25, 4}, {6, 9}, {25, 4}, {38, 9}}, {{21, 4}, {5, 7}, {21, 4}, {31, 7}},
            {{15, 3}, {3, 7}, {15, 3}, {23, 7}}, {{10, 1}, {3, 3}, {10, 1}, {15, 3}},
            {{28, 4}, {6, 8}, {28, 4}, {33, 10}}, {{37, 3}, {5, 8}, {37, 3}, {25, 10}},
            {{36, 2}, {2, 8}, {36, 2}, {27, 11}}},
            {{{20, 5}, {4, 15}, {20, 5}, {38, 15}}, {{18, 7}, {4, 11}, {18, 7}, {30, 11}},
            {{11, 6}, {2, 9}, {11, 6}, {22, 9}}, {{9, 3}, {2, 5}, {9, 3}, {14, 5}},
            {{23, 8}, {3, 14}, {37, 3}, {36, 15}}, {{20, 6}, {3, 12}, {37, 3}, {34, 15}},
            {{25, 5}, {3, 11}, {39, 3}, {28, 15}}}, new byte[0][][],
            {{{20, 5}, {4, 15}, {20, 5}, {38, 15}}, {{18, 7}, {4, 11}, {18, 7}, {30, 11}},
            {{11, 6}, {2, 9}, {11, 6}, {22, 9}}, {{9, 3}, {2, 5}, {9, 3}, {14, 5}},
            {{23, 8}, {3, 14}, {38, 5}, {36, 15}}, {{20, 6}, {3, 12}, {42, 4}, {34, 15}},
            {{25, 5}, {3, 11}, {41, 4}, {28, 15}}},
            {{{20, 5}, {7, 11}, {20, 5}, {39, 11}}, {{18, 7}, {5, 8}, {18, 7}, {31, 8}},
            {{11, 6}, {4, 7}, {11, 6}, {24, 7}}, {{9, 3}, {3, 4}, {9, 3}, {15, 4}},
            {{23, 8}, {6, 9}, {23, 8}, {35, 12}}, {{20, 6}, {4, 8}, {35, 3}, {31, 12}},
            {{25, 5}, {1, 9}, {36, 4}, {26, 12}}}, new byte[0][][],
            {{{20, 5}, {5, 11}, {20, 5}, {37, 11}}, {{18, 7}, {4, 9}, {18, 7}, {30, 9}},
            {{11, 6}, {2, 6}, {11, 6}, {22, 6}}, {{9, 3}, {2, 4}, {9, 3}, {14, 4}},
            {{23, 8}, {4, 10}, {23, 8}, {34, 11}}, {{20, 6}, {3, 9}, {39, 6}, {30, 12}},
            {{25, 5}, {1, 9}, {37, 4}, {26, 12}}},
            {{{20, 5}, {5, 11}, {20, 5}, {37, 11}}, {{18, 7}, {4, 9}, {18, 7}, {30, 9}},
            {{11, 6}, {2, 6}, {11, 6}, {22, 6}}, {{9, 3}, {2, 4}, {9, 3}, {14, 4}},
            {{23, 8}, {4, 10}, {23, 8}, {34, 11}}, {{20, 6}, {3, 9}, {39, 6}, {30, 12}},
            {{25, 5}, {1, 9}, {37, 4}, {26, 12}}}, new byte[0][][],
            {{{20, 5}, {6, 14}, {20, 5}, {38, 14}}, {{18, 7}, {5, 11}, {18, 7}, {31, 11}},
            {{11, 6}, {3, 9}, {11, 6}, {23, 9}}, {{9, 3}, {3, 5}, {9, 3}, {15, 5}},
            {{23, 8}, {7, 14}, {23, 8}, {34, 16}}, {{20, 6}, {4, 13}, {40, 7}, {28, 14}},
            {{25, 5}, {3, 11}, {37, 5}, {28, 14}}},
            {{{20, 5}, {5, 13}, {20, 5}, {35, 13}}, {{18, 7}, {4, 9}, {18, 7}, {28, 9}},
            {{11, 6}, {3, 8}, {11, 6}, {21, 8}}, {{9, 3}, {3, 4}, {9, 3}, {13, 4}},
            {{23, 8}, {3, 11}, {23, 8}, {31, 14}}, {{20, 6}, {3, 12}, {36, 4}, {30, 15}},
            {{25, 5}, {3, 12}, {39, 5}, {28, 15}}}, new byte[0][][],
            {{{20, 5}, {7, 10}, {20, 5}, {39, 10}}, {{18, 7}, {5, 6}, {18, 7}, {32, 6}},
            {{11, 6}, {4, 6}, {11, 6}, {24, 6}}, {{9, 3}, {4, 3}, {9, 3}, {16, 3}},
            {{23, 8}, {5, 9}, {23, 8}, {36, 10}}, {{20, 6}, {4, 7}, {40, 3}, {31, 9}},
            {{25, 5}, {2, 7}, {38, 4}, {24, 11}}},
            {{{20, 5}, {4, 15}, {20, 5}, {38, 15}}, {{18, 7}, {4, 11}, {18, 7}, {30, 11}},
            {{11, 6}, {2, 9}, {11, 6}, {22, 9}}, {{9, 3}, {2, 5}, {9, 3}, {14, 5}},
            {{23, 8}, {3, 14}, {23, 8}, {36, 15}}, {{20, 6}, {3, 12}, {43, 6}, {34, 15}},
            {{25, 5}, {3, 11}, {41, 5}, {28, 15}}}, new byte[0][][],
            {{{20, 5}, {4, 12}, {20, 5}, {38, 12}}, {{18, 7}, {4, 8}, {18, 7}, {30, 8}},
            {{11, 6}, {2, 7}, {11, 6}, {22, 7}}, {{9, 3}, {2, 3}, {9, 3}, {14, 3}},
            {{23, 8}, {3, 11}, {23, 8}, {36, 12}}, {{20, 6}, {3, 9}, {43, 6}, {34, 12}},
            {{25, 5}, {3, 8}, {41, 5}, {28, 13}}},
            {{{20, 5}, {4, 15}, {20, 5}, {36, 15}}, {{18, 7}, {4, 11}, {18, 7}, {30, 11}},
            {{11, 6}, {2, 9}, {11, 6}, {22, 9}}, {{9, 3}, {2, 5}, {9, 3}, {14, 5}},
            {{23, 8}, {2, 13}, {23, 8}, {31, 16}}, {{20, 6}, {3, 13}, {37, 8}, {30, 17}},
            {{25, 5}, {0, 13}, {36, 7}, {25, 16}}}, new byte[0][][],
            {{{20, 5}, {7, 15}, {20, 5}, {37, 15}}, {{18, 7}, {6, 11}, {18, 7}, {30, 11}},
            {{11, 6}, {4, 9}, {11, 6}, {22, 9}}, {{9, 3}, {4, 5}, {9, 3}, {14, 5}},
            {{23, 8}, {5, 12}, {35, 6}, {33, 14}}, {{20, 6}, {5, 12}, {36, 6}, {30, 14}},
            {{25, 5}, {4, 9}, {35, 3}, {27, 13}}}, new byte[0][][], new byte[0][][], new byte[0][][], new byte[0][][],
            {{{20, 5}, {5, 12}, {20, 5}, {35, 12}}, {{18, 7}, {4, 10}, {18, 7}, {28, 10}},
            {{11, 6}, {3, 7}, {11, 6}, {21, 7}}, {{9, 3}, {2, 5}, {9, 3}, {12, 5}},
            {{23, 8}, {2, 11}, {32, 5}, {30, 13}}, {{20, 6}, {3, 11}, {34, 5}, {28, 14}},
            {{25, 5}, {5, 8}, {34, 3}, {27, 11}}}};
    /**
     * Source rectangles of the car parts in the parts image; partIndex picks which one each part
     * uses per sprite frame.
     */
    private static byte[][] carPartRects = {{0, 0, 12, 16}, {0, 17, 10, 14}, {0, 32, 8, 10}, {9, 32, 6, 8}, {16, 32, 5, 6},
            {13, 0, 13, 16}, {27, 0, 14, 16}, {11, 17, 10, 14}, {22, 17, 11, 14}};
    /**
     * For each of the seven sprite frames, the carPartRects entry used by each of the four parts.
     * The frame number must therefore be 0 to 6.
     */
    private static final byte[][] partIndex = {{1, 0, 1, 0}, {2, 1, 2, 1}, {3, 2, 3, 2}, {4, 3, 4, 3}, {1, 0, 1, 0},
            {7, 5, 7, 5}, {8, 6, 8, 6}};
    /**
     * Dust rectangles, chosen by the values in animSeq rows 5 and 6.
     */
    private static final short[][] dustRects = {{0, 0, 37, 20}, {40, 0, 39, 20}, {80, 0, 38, 20}, {0, 20, 46, 14},
            {47, 23, 45, 14}, {98, 24, 32, 12}, {119, 1, 27, 17}, {132, 21, 18, 17}};
    /**
     * Flame rectangles. Entries 4 to 7 follow flameFrame + 4, entries 8 and 9 are drawn above the
     * car, 0 and 1 below it when straight, and 2 and 3 below it in a full turn.
     */
    private static final byte[][] fxRects = {{0, 0, 25, 24}, {26, 0, 23, 26}, {49, 0, 30, 20}, {80, 0, 29, 21},
            {0, 27, 42, 31}, {44, 23, 57, 44}, {0, 67, 72, 49}, {75, 67, 47, 47}, {1, 118, 52, 16}, {55, 116, 52, 19}};
    /**
     * Edge spark rectangles, chosen by animSeq[0] values 0 to 2.
     */
    private static final byte[][] edgeSparkRects = {{0, 0, 29, 48}, {29, 0, 42, 48}, {75, 0, 45, 48}};
    /**
     * Swerve rectangles, chosen by animSeq[2] values 0 to 3.
     */
    private static final byte[][] swerveRects = {{0, 0, 29, 14}, {27, 3, 33, 17}, {9, 20, 30, 19}, {39, 20, 31, 23}};
    private static final byte[][] hitRects = {{0, 0, 57, 41, 28, 18}, {59, 0, 86, 48, 39, 26}, {1, 44, 56, 28},
            {57, 49, 76, 36}};

    // frame sequences of the short animations
    private static final byte[][] animSeq = {{0, 1, 2}, {0, 0, 1, 2, 3}, {0, 1, 2, 3}, {0, 1, 2, 3},
            {18, 18, 18, 19, 19, 20, 20}, {0, 1, 2, 0, 3, 3, 4, 5, 6, 7, -1, -1}, {0, 1, 2}};

    /**
     * Builds a car from tier defaults without upgrade bonuses, so recalcStats has to be called to
     * apply them. A null savedUpgrades means no upgrades; otherwise it needs at least seven
     * entries. Both item slots and pending start empty.
     */
    public Actor(byte kind, boolean isPlayer, byte[] savedUpgrades, GameScreen game, byte tier) {
        this.game = game;
        this.kind = kind;
        this.tier = tier;

        baseStats = new short[7];
        bonusStats = new short[7];

        // Copies, so later upgrade bonuses change this car's stats and not the shared table.
        for (int i = 0; i < baseStats.length; i++) baseStats[i] = GameData.carBaseStats[this.tier][i];

        isAI = !isPlayer;
        for (int i = 0; i < upgrades.length; i++) {
            if (savedUpgrades == null) upgrades[i] = -1;
            else upgrades[i] = savedUpgrades[i];
        }
        for (int j = 0; j < queue.length; j++) for (int k = 0; k < queue[j].length; k++) queue[j][k] = -1;
        for (int j = 0; j < pending.length; j++) pending[j] = -1;

        // These popup timers are static, so building any actor also clears popups started by
        // another.
        for (int j = 0; j < coinPopupTimers.length; j++) coinPopupTimers[j] = -1;
        markerTimer = -1;
        markerType = -1;
    }

    // 0 - speed 1 - max speed 2 - steering 3 - armor 4 - energy regain 5 - hit rate
    private int totalStat(int statIndex) {
        return baseStats[statIndex] + bonusStats[statIndex];
    }

    /**
     * Id 3 gets 10000 and every other id 5000. tick counts it down and clears the matching effect
     * bit at 0.
     */
    private void setCooldown(byte cooldownId) {
        int cooldownTime = 10000;
        if (cooldownId != 3) cooldownTime = 5000;

        cooldowns[cooldownId] = (short) cooldownTime;
    }

    /**
     * Takes one input bit. Example: with bit 2 held, setFlag(4) sets inputChanged, gives flags 6,
     * and then drops bit 2, leaving 4. Repeating the held direction leaves inputChanged false, so
     * updateHeading keeps its timing; turnPhase still drops to 0 until updateHeading measures the
     * elapsed time again.
     */
    public final void setFlag(byte newFlag) {
        inputChanged = true;
        // Repeated presses of the same turn are not a new input, so the turn timer is not
        // restarted.
        if (((flags & 4) == 4) && (newFlag == 4)) inputChanged = false;
        if (((flags & 2) == 2) && (newFlag == 2)) inputChanged = false;

        turnPhase = 0;

        flags |= newFlag;

        // Only one bit is dropped per call. Setting 1 removes bit 4 if held, else bit 2, and bit 1
        // itself stays set.
        if ((newFlag == 1) && ((flags & 4) == 4)) flags ^= 4;
        else if ((newFlag == 1) && ((flags & 2) == 2)) flags ^= 2;
        else if ((newFlag == 2) && ((flags & 4) == 4)) flags ^= 4;
        else if ((newFlag == 4) && ((flags & 2) == 2)) flags ^= 2;
    }

    /**
     * Drops bit 8 if it is set, so accelerate returns to the normal speed branch.
     */
    public final void clearBrake(byte newFlag) {
        if ((flags & 8) == 8) flags ^= 8;
    }

    public final boolean isBraking() {
        if ((flags & 8) == 8) return true;

        return false;
    }

    /**
     * Status bits only accumulate here; clearStatus and the resets remove them.
     */
    public final void addStatus(byte status) {
        statusFlags |= status;

        // Status 4 restarts the flame animation from its first frame.
        if (status == 4) flameFrame = 0;
        // Touching the positive edge (status 2) with turn bit 2 held moves offset 2 back toward
        // the centre; status 1 with bit 4 does the same from the negative side.
        if (status == 2 && (flags & 2) == 2) offset -= 2;
        if (status == 1 && (flags & 4) == 4) offset += 2;
    }

    private void clearStatus(byte status) {
        // Toggles only when the bit is set, so clearing an absent bit changes nothing.
        if ((statusFlags & status) == status) statusFlags ^= status;
    }

    public final int getOffset() {
        return offset;
    }

    /**
     * Each direction moves drift by 80: 0 and 1 raise or lower forwardDrift, 2 and 3 lower or
     * raise sideDrift. applyDrift then spends sideDrift 20 per call.
     */
    private void bump(int direction, int amount) {
        switch (direction) {
            case 0:
                forwardDrift += 80;
                break;
            case 1:
                forwardDrift -= 80;
                break;
            case 2:
                sideDrift -= 80;
                break;
            case 3:
                sideDrift += 80;
                break;
            default:
                break;
        }
    }

    public final byte getLap() {
        return lap;
    }

    /**
     * A round reset keeps position, lap and items. It takes a 20th of the speed stat off currentSpeed
     * and 200 off boost, both floored at 0; speed stat 300 takes 15.
     */
    public final void resetRound() {
        // Clearing statusFlags ends edge contact and the timed boost at once.
        statusFlags = 0;

        // Input flags are cleared only for a moving car, so a car at speed 0 keeps its held
        // inputs.
        if (currentSpeed != 0) {
            currentSpeed -= totalStat(0) / 20;
            flags = 0;

            if (currentSpeed < 0) currentSpeed = 0;
        }

        if (boost != 0) {
            boost -= 200;
            if (boost < 0) boost = 0;
        }
        // Effect bits go to 0 but cooldowns keep running; when they expire, tick toggles bits only
        // if they are set, so nothing comes back.
        activeSkill = 0;
        flameFrame = -1;
        padBoostTime = 0;
        rightEdgeFrame = -1;
        leftEdgeFrame = -1;
        hitFrame = -1;
        leftSwerveFrame = -1;
        missFrame = -1;
        rightSwerveFrame = -1;
        dustFrame = -1;
        startDustFrame = -1;
        activeA = 0;
        activeB = 0;
        sideDrift = 0;
        forwardDrift = 0;
    }

    /**
     * boost never exceeds 10000, so this ranges 0 to 100; 4550 gives 45.
     */
    public final int getBoostLevel() {
        return boost / 100;
    }

    public final boolean isBoosting() {
        if ((statusFlags & 4) == 4) return true;
        else return false;
    }

    /**
     * timeMark takes the current raceTime. accelerate ends status 4 once raceTime is more than 500 past
     * it.
     */
    public final void resetBoost() {
        boost = 0;
        timeMark = raceTime;
        chargeCount = 0;
    }

    /**
     * Prepares the car for a new race. distance, heading, stats, upgrades and cooldowns are not
     * touched here.
     */
    public final void resetAll() {
        for (int j = 0; j < queue.length; j++) for (int k = 0; k < queue[j].length; k++) queue[j][k] = -1;
        for (int j = 0; j < pending.length; j++) pending[j] = -1;
        for (int j = 0; j < animFrames.length; j++) animFrames[j] = 0;

        // resetBoost copies raceTime into timeMark before raceTime is zeroed below, which is why
        // timeMark is set to 0 again.
        resetBoost();
        statusFlags = 0;
        bounce = 0;
        bouncing = false;
        aimTimer = 0;
        moveAccum = 0;
        finished = false;
        activeA = 0;
        activeB = 0;
        activeSkill = 0;
        flameFrame = -1;
        rightEdgeFrame = -1;
        leftEdgeFrame = -1;
        hitFrame = -1;
        for (int j = 0; j < coinPopupTimers.length; j++) coinPopupTimers[j] = -1;
        markerTimer = -1;
        markerType = -1;
        leftSwerveFrame = -1;
        missFrame = -1;
        rightSwerveFrame = -1;
        dustFrame = -1;
        startDustFrame = -1;
        blink = 0;
        // currentSpeed starts at 1 rather than 0, so the first resetRound takes its currentSpeed branch and
        // clears the input flags.
        currentSpeed = 1;
        timeMark = 0;
        chargeCount = 0;
        offset = 0;
        lap = 0;
        raceTime = 0;
        padBoostTime = 0;
        target = null;
    }

    public final int getHeading() {
        return heading;
    }

    /**
     * Subtracts amount from offset after mixing in 20 units of pending sideDrift, then clamps
     * offset to the track. Example: trackMargin 100 and a frame 0 width of 54 clamp offset to 46
     * on the positive side and -46 on the negative side.
     */
    public final void applyDrift(int amount, int trackMargin) {
        // absorb 20 units of pending side drift per call
        if (sideDrift < 0) {
            sideDrift += 20;
            amount -= 20;
        }
        if (sideDrift > 0) {
            sideDrift -= 20;
            amount += 20;
        }
        offset -= amount;

        // Status 2 is set at the positive edge and status 1 at the negative edge; addStatus may
        // then nudge offset 2 back inward.
        if (offset + spriteRects[kind][0][2] >= trackMargin) {
            offset = trackMargin - spriteRects[kind][0][2];
            addStatus((byte) 2);
            // Each edge contact starts its edge spark and counts once for the player. The
            // counter is not raised again until the car leaves the edge.
            if (rightEdgeFrame == -1) {
                rightEdgeFrame = 0;
                if (!isAI) game.counts[2]++;
            }
        } else if (offset - spriteRects[kind][0][2] <= -trackMargin) {
            offset = -trackMargin + spriteRects[kind][0][2];
            addStatus((byte) 1);
            if (leftEdgeFrame == -1) {
                leftEdgeFrame = 0;
                if (!isAI) game.counts[2]++;
            }
        } else {
            // Away from both edges, both contact bits and both edge sparks are cleared.
            clearStatus((byte) 2);
            clearStatus((byte) 1);

            leftEdgeFrame = -1;
            rightEdgeFrame = -1;
        }
    }

    public final int getRaceTime() {
        return raceTime;
    }

    /**
     * Adds step to moveAccum and advances one segment per 155 units. Example: moveAccum 100 and
     * step 400 give 500, three segments, and 35 left over. Exactly 155 does not advance, because
     * the test is strictly greater.
     */
    public final void move(int step, int trackLength, byte carIndex) {
        moveAccum += step;
        while (moveAccum > 155) {
            distance++;
            // Checked for every segment crossed, so a large step still meets each box. The last
            // argument tells the track whether the back slot already holds an item.
            if (game.track.checkItemBox(distance, offset, spriteRects[kind][0][2], queue[0][0] != -1)) {
                // A box met while an item is still pending gives nothing.
                if (pending[0] == -1) {
                    int minRoll = 0;
                    // With activeSkill 4 the lower bound of the roll rises from 0 to 45, which moves draws
                    // toward items with higher thresholds.
                    if (activeSkill == 4) minRoll = 45;
                    // The item is the first index whose threshold is above the roll; a roll above
                    // every threshold leaves item 0.
                    int roll = BaseCanvas.random(minRoll, 100);
                    byte item = 0;
                    for (int i = 0; i < GameData.itemThresholds.length; i++) {
                        if (roll < GameData.itemThresholds[i]) {
                            item = (byte) i;
                            break;
                        }
                    }
                    pending[0] = item;

                    int countRoll;
                    // Items whose info column 1 equals 1 always use roll 40, and activeSkill 2 always
                    // uses 99, so their use count comes from a fixed threshold.
                    if (GameData.itemUseLimits[pending[0]][1] == 1) countRoll = 40;
                    else if (activeSkill == 2) countRoll = 99;
                    else countRoll = BaseCanvas.random(0, 100);
                    // A count roll above every threshold leaves a use count of 0.
                    byte count = 0;
                    for (int i = 0; i < GameData.useCountThresholds.length; i++) {
                        if (countRoll < GameData.useCountThresholds[i]) {
                            count = (byte) (i + 1);
                            break;
                        }
                    }
                    pending[1] = count;

                    // AI cars queue the item at once. For the player it waits in pending until
                    // commitQueue, and the drawn position is kept in lastPos.
                    if (isAI) {
                        commitQueue();
                    } else {
                        lastPos[0] = drawnX;
                        lastPos[1] = drawnY;
                    }
                }
            }
            // Coins are collected only by the player.
            if (!isAI) {
                if (game.track.checkCoin(lap, distance, offset, spriteRects[kind][0][2])) {
                    // In game mode 2 coins are counted in counts[3] instead of adding 10 money.
                    if (game.mode == 2) game.counts[3]++;
                    else game.addMoney(10);

                    // The popup goes into the first free slot; if all six are busy, no popup is
                    // shown, but the coin still counts.
                    for (int i = 0; i < coinPopupTimers.length; i++) {
                        if (coinPopupTimers[i] == -1) {
                            coinPopupTimers[i] = 0;
                            break;
                        }
                    }
                }
            }
            if (game.track.checkBoostPad(distance, offset, spriteRects[kind][0][2])) {
                // tick counts padBoostTime down, and while it is positive totalSpeed uses the max
                // speed stat.
                padBoostTime = 2000;
                flameFrame = 0;
            }
            // Subtracted after this segment's checks, so they see the segment just entered.
            moveAccum -= 155;
            if (distance >= trackLength) {
                // Distance wraps into the new lap. When lap passes Config.lapCount, this actor's
                // race is over.
                distance %= trackLength;
                lap++;
                if (lap > Config.lapCount) {
                    // game.recordFinish gets this actor's carIndex and raceTime only once, even
                    // though lap keeps rising.
                    if (!finished) {
                        finished = true;
                        game.recordFinish(carIndex, raceTime);
                    }
                    // When the player finishes, the whole race ends and the rest are ranked;
                    // return drops any remaining moveAccum steps.
                    if (!isAI) {
                        game.endRace();
                        game.rankUnfinishedCars();
                        return;
                    }
                    // An AI car keeps looping after finishing, so its distance and lap go on
                    // counting.
                    continue;
                }
                // Only the player's laps update the shared lap banner.
                if (!isAI) GameScreen.bannerLap = lap;
            }
        }
    }

    /**
     * Rebuilds baseStats from the tier defaults before adding the upgrade bonuses, so repeated
     * calls do not stack. An upgrade of -1 means none; any other value indexes
     * GameData.upgradeEffectTable[i]. Bonus stats stay separate.
     */
    public final void recalcStats() {
        for (int i = 0; i < baseStats.length; i++) baseStats[i] = GameData.carBaseStats[tier][i];
        for (int i = 0; i < upgrades.length; i++) {
            if (upgrades[i] != -1) {
                // bonus entries are pairs of {stat index, amount}
                for (int j = 0; j < GameData.upgradeEffectTable[i][upgrades[i]].length; j += 2) {
                    // Example: an entry {0, 20, 1, 30} adds 20 to stat 0 (speed) and 30 to stat 1
                    // (max speed).
                    baseStats[GameData.upgradeEffectTable[i][upgrades[i]][j]] += GameData.upgradeEffectTable[i][upgrades[i]][j + 1];
                }
            }
        }
    }

    /**
     * Adds 50 to each of the seven bonus stats, so repeated calls stack until clearBonus.
     */
    public final void boostStats(int amount) {
        for (int i = 0; i < bonusStats.length; i++) bonusStats[i] += 50;
    }

    public final void clearBonus() {
        for (int i = 0; i < bonusStats.length; i++) bonusStats[i] = 0;
    }

    /**
     * Width of sprite frame 1, which is narrower than frame 0; collidesWith uses it for side
     * overlap.
     */
    private int bodyWidth() {
        return spriteRects[kind][1][2];
    }

    /**
     * Turns the heading by 3 plus a 25th of the steering stat per call, then keeps it within 30
     * degrees of targetHeading. Example: steering 300 gives 15 degrees per call. For the player it
     * also steps the effect animations and the shared popups.
     */
    public final void updateHeading(int targetHeading) {
        int turnRate = 3 + totalStat(2) / 25;

        // A new input restarts turn timing and both swerve animations, so the swerve of the new
        // direction starts from frame 0 below.
        if (inputChanged) {
            inputChanged = false;
            lastTime = 0;
            rightSwerveFrame = -1;
            leftSwerveFrame = -1;
        }

        // Turn bit 2 raises heading and runs the right swerve; bit 4 mirrors it. The first call
        // only records the start time, and later calls raise turnPhase after 600 and 800
        // milliseconds.
        if ((flags & 2) == 2) {
            if (lastTime == 0) {
                lastTime = System.currentTimeMillis();
                rightSwerveFrame = 0;
            } else {
                long elapsed = System.currentTimeMillis() - lastTime;
                if (elapsed > 800) turnPhase = 2;
                else if (elapsed > 600) turnPhase = 1;
            }
            heading += turnRate;

            // The test is strictly greater, so heading may rest at exactly 360.
            if (heading > 360) heading -= 360;
            leftSwerveFrame = -1;
        } else if ((flags & 4) == 4) {
            if (lastTime == 0) {
                lastTime = System.currentTimeMillis();
                leftSwerveFrame = 0;
            } else {
                long elapsed = System.currentTimeMillis() - lastTime;
                if (elapsed > 800) turnPhase = 2;
                else if (elapsed > 600) turnPhase = 1;
            }
            heading -= turnRate;

            if (heading < 0) heading = (short) (360 + heading);
            rightSwerveFrame = -1;
        }
        // Brings targetHeading within 180 of heading across the wrap. Example: target 10 and
        // heading 350 give a difference of -340, so target becomes 370, 20 degrees ahead.
        if (targetHeading - heading < -180) targetHeading += 360;
        else if (targetHeading - heading > 180) targetHeading -= 360;

        // keep the heading within 30 degrees of the target
        if (targetHeading - heading > 30) heading = (short) (targetHeading - 30);
        else if (targetHeading - heading < -30 && targetHeading - heading > -180) heading = (short) (targetHeading + 30);

        // blink toggles between 0 and 1 on every call. drawCarParts adds transform bit 1 on the
        // odd calls.
        blink++;
        blink %= 2;

        // AI cars stop here, so their effect frames and the shared popups advance only through the
        // player's calls.
        if (isAI) return;

        // The flame, edge spark, swerve and dust animations loop. The hit and miss
        // animations run once and then return to -1.
        if (flameFrame != -1) {
            flameFrame++;

            if (flameFrame >= animSeq[3].length) flameFrame = 0;
        }
        if (rightEdgeFrame != -1) {
            rightEdgeFrame++;

            if (rightEdgeFrame >= animSeq[0].length) rightEdgeFrame = 0;
        }
        if (leftEdgeFrame != -1) {
            leftEdgeFrame++;

            if (leftEdgeFrame >= animSeq[0].length) leftEdgeFrame = 0;
        }

        if (hitFrame != -1) {
            hitFrame++;

            if (hitFrame >= animSeq[1].length) hitFrame = -1;
        }

        if (!isAI) {
            // Each popup rises 7 per call and is freed on the sixth call, at 42.
            for (int i = 0; i < coinPopupTimers.length; i++) {
                if (coinPopupTimers[i] != -1) {
                    coinPopupTimers[i] += 7;

                    if (coinPopupTimers[i] > 40) coinPopupTimers[i] = -1;
                }
            }
            if (markerTimer != -1) {
                markerTimer += 7;

                if (markerTimer > 40) {
                    markerTimer = -1;
                    markerType = -1;
                }
            }
        }

        if (leftSwerveFrame != -1) {
            leftSwerveFrame++;

            if (leftSwerveFrame >= animSeq[2].length) leftSwerveFrame = 0;
        }
        if (rightSwerveFrame != -1) {
            rightSwerveFrame++;

            if (rightSwerveFrame >= animSeq[2].length) rightSwerveFrame = 0;
        }
        if (dustFrame != -1) {
            dustFrame++;

            if (dustFrame >= animSeq[5].length) dustFrame = 0;
        }

        // The miss effect plays once through GameData.missEffectRects and then turns off.
        if (missFrame >= 0) {
            missFrame++;

            if (missFrame >= GameData.missEffectRects.length) missFrame = -1;
        }
    }

    /**
     * Counts cooldowns down by deltaTime, moves the bounce and steps every active effect
     * animation. Attacks in flight hand their result to the target when their animation ends, and
     * the pad boost and aim marker time out.
     */
    public final void tick(int deltaTime) {
        for (int i = 0; i < cooldowns.length; i++) {
            // A cooldown at 0 is left alone; the expiry check below still runs each tick, but
            // toggles a bit only if it is set.
            if (cooldowns[i] != 0) cooldowns[i] -= deltaTime;

            if (cooldowns[i] <= 0) {
                cooldowns[i] = 0;
                if ((i == 0) && ((activeA & 1) == 1)) activeA ^= 1;
                else if ((i == 1) && ((activeA & 2) == 2)) activeA ^= 2;
                else if ((i == 2) && ((activeB & 8) == 8)) activeB ^= 8;
                else if ((i == 3) && ((activeB & 0x20) == 0x20)) activeB ^= 0x20;
                else if ((i == 4) && ((activeA & 4) == 4)) activeA ^= 4;
            }
        }

        // currentSpeed stays at 0 for the whole bounce. Bounce rises by 5 per tick while below 11 and
        // drops by 25 once above it. Example: from 35 it goes to 10, then 15, then below 0, where
        // it stops.
        if ((bouncing) && (bounce != 0)) {
            currentSpeed = 0;
            if (bounce < 11) bounce += 5;
            else bounce -= 25;

            if (bounce <= 0) {
                bounce = 0;
                bouncing = false;
            }
        }

        // Item 0's effect loops its animation until cooldown 0 expires and clears the bit.
        if ((activeA & 1) == 1) {
            animFrames[0]++;

            if (animFrames[0] >= GameData.useEffectFrames[0].length) animFrames[0] = 0;
        }

        // One-shot hit: bounce grows 5 per frame unless activeA 1 is set, and at the end the car
        // starts bouncing down.
        if ((activeB & 2) == 2) {
            animFrames[4]++;

            if ((activeA & 1) != 1) bounce += 5;

            if (animFrames[4] >= GameData.hitEffectFrames[1].length) {
                animFrames[4] = -1;
                activeB ^= 2;
                bouncing = true;
            }
        }

        if ((activeA & 2) == 2) {
            animFrames[1]++;

            if (animFrames[1] >= GameData.useEffectFrames[1].length) animFrames[1] = 0;
        }

        if ((activeA & 4) == 4) {
            animFrames[2]++;

            if (animFrames[2] >= GameData.hitEffectFrames[0].length) animFrames[2] = 0;
        }

        // Item 4 from this car: when its animation ends, the target gets hit bit activeB 2 unless
        // the target has activeA 1.
        if (((activeB & 1) == 1) && (target != null)) {
            animFrames[3]++;

            if (animFrames[3] >= GameData.useEffectFrames[2].length) {
                animFrames[3] = -1;

                activeB ^= 1;

                if ((target.activeA & 1) != 1) {
                    target.activeB |= 2;
                    target.animFrames[4] = 0;
                }

                target = null;
            }
        }

        // Item 5: at the end the target is slowed (activeB 8, which halves totalSpeed) for 5000,
        // unless the target's activeA 8 or 1 is set.
        if (((activeB & 4) == 4) && (target != null)) {
            animFrames[5]++;

            if (animFrames[5] >= GameData.useEffectFrames[3].length) {
                animFrames[5] = -1;
                activeB ^= 4;

                if (((target.activeA & 8) != 8) && ((target.activeA & 1) != 1)) {
                    target.activeB |= 8;
                    target.setCooldown((byte) 2);
                }

                target = null;
            }
        }

        if ((activeB & 8) == 8) {
            animFrames[6]++;

            if (animFrames[6] >= GameData.hitEffectFrames[2].length) animFrames[6] = 0;
        }

        // Item 6: at the end the target gets activeB 0x20 for 10000, with the same activeA 1
        // exception.
        if (((activeB & 0x10) == 0x10) && (target != null)) {
            animFrames[7]++;

            if (animFrames[7] >= GameData.useEffectFrames[4].length) {
                animFrames[7] = -1;
                activeB ^= 0x10;

                if (((target.activeA & 0x20) != 0x20) && ((target.activeA & 1) != 1)) {
                    target.activeB |= 0x20;
                    target.setCooldown((byte) 3);
                }

                target = null;
            }
        }

        if ((activeB & 0x20) == 0x20) {
            animFrames[8]++;

            if (animFrames[8] >= GameData.hitEffectFrames[3].length) animFrames[8] = 0;
        }

        // Item 7 does not use target; at the end the game applies it to the other cars through
        // hitOtherCars.
        if ((activeB & 0x40) == 0x40) {
            animFrames[9]++;

            if (animFrames[9] >= GameData.useEffectFrames[5].length) {
                animFrames[9] = 0;
                activeB ^= 0x40;
                game.hitOtherCars(this);
            }
        }

        // At the end of this one-shot effect the car is lifted to 35 and bounces down, unless
        // activeA 1 is set.
        if ((activeB & 0x80) == 0x80) {
            animFrames[10]++;

            if (animFrames[10] >= GameData.hitEffectFrames[4].length) {
                animFrames[10] = 0;
                activeB ^= 0x80;

                if ((activeA & 1) != 1) {
                    bounce = 35;
                    bouncing = true;
                }
            }
        }

        // Only the player's aim marker frames cycle, through 0 to 3.
        if (!isAI && aimTimer > 0) {
            aimFrame++;
            aimFrame %= 4;

            // aimTimer is a short, so the result of the subtraction is narrowed back to short
            // before the floor at 0.
            aimTimer -= deltaTime;

            if (aimTimer < 0) aimTimer = 0;
        }

        if (padBoostTime > 0) {
            padBoostTime -= deltaTime;

            // When the pad boost ends, the flame animation stops unless status 4 still needs it.
            if (padBoostTime <= 0) {
                padBoostTime = 0;
                if ((statusFlags & 4) != 4) flameFrame = -1;
            }
        }
    }

    /**
     * The cruising target is half the speed stat. Status 4, activeA 2, activeSkill 1 or a pad flash
     * switch to the full max speed stat, and activeB 8 halves whichever applies. Example: speed
     * 300 and max 500 give 150, or 500 boosted, or 250 boosted and halved.
     */
    public final int totalSpeed() {
        int speed = totalStat(0) >> 1;

        if (((statusFlags & 4) == 4) || ((activeA & 2) == 2) || (activeSkill == 1) || (padBoostTime > 0))
            speed = totalStat(1);

        if ((activeB & 8) == 8) speed /= 2;

        return speed;
    }

    /**
     * Moves currentSpeed toward targetSpeed, which is the speed target minus handicap, and adds
     * deltaTime/10 to raceTime.
     */
    public final void accelerate(int deltaTime) {
        if (deltaTime <= 0) return;

        // Integer division drops the remainder, so each call with deltaTime under 10 adds nothing.
        raceTime += deltaTime / 10;

        int targetSpeed = totalSpeed() - handicap;

        // The floor of 50 applies before the hit override below, which can still set the target to
        // 0.
        if (targetSpeed < 50) targetSpeed = 50;

        // Status 4 ends once raceTime is more than 500 past timeMark, which is about 5000 units of
        // deltaTime.
        if (((statusFlags & 4) == 4) && ((raceTime - timeMark) > 500)) {
            timeMark = 0;

            clearStatus((byte) 4);

            if (padBoostTime <= 0) flameFrame = -1;
        }
        // A pending hit, the 0x80 effect or any bounce stops the car unless activeA 1 is set.
        if ((((activeB & 2) == 2) || ((activeB & 0x80) == 0x80) || (bounce != 0)) && ((activeA & 1) != 1)) targetSpeed = 0;

        // Normal branch: not braking and not touching either edge.
        if (((flags & 8) != 8) && ((statusFlags & 1) != 1) && ((statusFlags & 2) != 2)) {
            // Above the target, currentSpeed drops by a 25th each call but never below the target.
            // Example: 1000 heading for 500 loses 40.
            if (currentSpeed > targetSpeed) {
                // When the gap is smaller than a 25th, currentSpeed snaps to the target instead.
                if (currentSpeed - targetSpeed < currentSpeed / 5 / 5) currentSpeed = targetSpeed;
                else currentSpeed -= currentSpeed / 5 / 5;
            } else {
                // The bar animation starts when currentSpeed is below half the target. It is cleared
                // only on its last frame with currentSpeed above half, and that frame is a blank entry
                // in animSeq[5].
                if ((currentSpeed < targetSpeed / 2) && (dustFrame == -1)) {
                    dustFrame = 0;
                } else if ((currentSpeed > targetSpeed / 2) && (dustFrame == animSeq[5].length - 1)) {
                    dustFrame = -1;
                }

                // The gain per call is targetSpeed * gainRate / 1000. gainRate is 20 plus one
                // for every 20 energy-regain points over 300. Example: target 400 and regain 400
                // give 25 and a gain of 10, capped so currentSpeed does not pass the target.
                int gainRate = 20;
                if (totalStat(4) - 300 > 0) gainRate += (totalStat(4) - 300) / 20;

                int gain = targetSpeed * gainRate / 1000;

                if (gain + currentSpeed > targetSpeed) gain = targetSpeed - currentSpeed;

                currentSpeed += gain;
            }
        } else {
            // Braking dust starts only when flags is exactly 8, with no turn bits, and stops once
            // the brake is released.
            if ((flags == 8) && (dustFrame == -1)) dustFrame = 0;
            else if ((flags & 8) != 8) dustFrame = -1;

            // At an edge without braking, currentSpeed below half the target is kept rather than
            // decaying.
            if ((currentSpeed < targetSpeed / 2) && ((flags & 8) != 8)) return;

            // currentSpeed decays by a 25th, or by 1 when that rounds to 0, and never goes below 0.
            if (currentSpeed / 5 / 5 <= 0) {
                // Example: 20 / 25 rounds to 0, so 20 becomes 19.
                currentSpeed--;
            } else {
                currentSpeed -= currentSpeed / 5 / 5;
            }
            if (currentSpeed < 0) currentSpeed = 0;
        }
    }

    /**
     * Feeds pending boost 500 per call, then adds one boost step of 300 plus a bonus for each 100
     * charge units. Example: energy regain 450 gives regainBonus 5 and a step of 315. boost is
     * capped at 10000 in both places.
     */
    public final void addBoost(int deltaTime) {
        int boostStep = 300;

        // 5000 from item 1 takes ten calls to arrive; whatever passes 10000 is lost.
        if (boostPending > 0) {
            boost += 500;
            boostPending -= 500;

            if (boost > 10000) boost = 10000;
        }

        // At most one step is taken per call, and the rest carries over; a count of 250 gives one
        // step and leaves 150.
        chargeCount += deltaTime / 10;

        if (chargeCount > 100) {
            chargeCount -= 100;

            if (boost < 10000) {
                int regainBonus;

                if (totalStat(4) - 300 < 0) regainBonus = 0;
                else regainBonus = (totalStat(4) - 300) / 30;

                boost += boostStep + regainBonus * boostStep / 100;

                if (boost > 10000) boost = 10000;
            }
        }
    }

    /**
     * animFrame loops over GameData.animationFrames[activeSkill - 1], while pose cycles from 0 to 3 on
     * its own.
     */
    public final void updateAnimation() {
        if (activeSkill == 0) {
            animFrame = 0;
            return;
        }
        animFrame++;
        pose++;
        // Both counters advance together, but pose wraps at 4 on its own.
        if (animFrame >= GameData.animationFrames[activeSkill - 1].length) animFrame = 0;
        if (pose > 3) pose = 0;
    }

    /**
     * drawnX and drawnY hold where this actor was last drawn. Other actors aim their trails
     * and card effects at these values, so those follow the target's most recent render.
     */
    public final void render(Graphics g, int screenX, int screenY, int slot, Image bodyImage, Image partsImage, Image dustImage, Image flameImage, Image edgeImage, Image swerveImage, Image missImage, Image hitImage, Image aimImage, Image gaugeImage) {
        this.drawnX = (short) screenX;
        this.drawnY = (short) (screenY - bounce);

        // The player gets the full drawing with effects and returns before the AI drawing below.
        if (!isAI) {
            int spriteFrame = 0;
            int px = screenX;
            // getDepthOffset lifts the car up to 25 as it moves through a segment.
            int py = screenY - getDepthOffset();

            py -= bounce;

            g.setColor(0x444444);

            // Dark grey rounded rectangle, half the car's width and height, drawn first so the car
            // sits on it.
            g.fillRoundRect(px - (spriteRects[kind][0][2] / 4), py - (spriteRects[kind][0][3] / 2) + 4, spriteRects[kind][0][2] / 2, spriteRects[kind][0][3] / 2, 50, 50);

            // Frame 0 of the flame sequence draws nothing. The other frames draw the effect
            // mirrored on both sides of px.
            if (((statusFlags & 4) == 4 || padBoostTime > 0) && flameFrame != -1 && animSeq[3][flameFrame] != 0) {
                BaseCanvas.drawRegion(g, flameImage, fxRects[flameFrame + 4][0], fxRects[flameFrame + 4][1], fxRects[flameFrame + 4][2], fxRects[flameFrame + 4][3], px - fxRects[flameFrame + 4][2], py - fxRects[flameFrame + 4][3] + 8, 2);
                BaseCanvas.drawRegion(g, flameImage, fxRects[flameFrame + 4][0], fxRects[flameFrame + 4][1], fxRects[flameFrame + 4][2], fxRects[flameFrame + 4][3], px, py - fxRects[flameFrame + 4][3] + 8);
            }

            // Turning picks frame 4, 5 or 6 by turnPhase; spark, swerve and body positions below
            // follow that frame.
            if ((flags & 4) == 4 || (flags & 2) == 2) {
                spriteFrame = turnPhase + 4;
            }

            // Sparks and swerves are placed on the parts from spriteOffsets: part 3 on the right
            // side of the frame and part 1 on the left.
            if (rightEdgeFrame != -1)
                drawEdgeSpark(g, px - spriteRects[kind][spriteFrame][2] / 2 + spriteOffsets[kind][spriteFrame][3][0] - 3, py - spriteRects[kind][spriteFrame][3] + spriteOffsets[kind][spriteFrame][3][1], false, animSeq[0][rightEdgeFrame], edgeImage);
            if (leftEdgeFrame != -1)
                drawEdgeSpark(g, px - spriteRects[kind][spriteFrame][2] / 2 + spriteOffsets[kind][spriteFrame][1][0], py - spriteRects[kind][spriteFrame][3] + spriteOffsets[kind][spriteFrame][1][1], true, animSeq[0][leftEdgeFrame], edgeImage);
            if (leftSwerveFrame != -1)
                drawSwerve(g, px - spriteRects[kind][spriteFrame][2] / 2 + spriteOffsets[kind][spriteFrame][3][0] + 3, py - spriteRects[kind][spriteFrame][3] + spriteOffsets[kind][spriteFrame][3][1], true, animSeq[2][leftSwerveFrame], swerveImage);
            if (rightSwerveFrame != -1)
                drawSwerve(g, px - spriteRects[kind][spriteFrame][2] / 2 + spriteOffsets[kind][spriteFrame][1][0] + 5, py - spriteRects[kind][spriteFrame][3] + spriteOffsets[kind][spriteFrame][1][1], false, animSeq[2][rightSwerveFrame], swerveImage);

            // The clip is reset to a 240 by 320 area before the game's drawing helpers.
            g.setClip(0, 0, 240, 320);

            // These skill layers go behind the car; skills 4, 6 and 7 get a second layer after the
            // body as well.
            if (activeSkill == 3) {
                game.drawSkillEffects(px, py + 5, GameData.animationFrames[2][animFrame], false);
            } else if (activeSkill == 4 || activeSkill == 6 || activeSkill == 7) {
                game.drawSkillEffects(px, py - spriteRects[kind][0][3] - 3, pose % 2, true);
            }

            // The card moves from this car toward the target by (frame / 2 + 1) quarters of the
            // gap. Example: px 120, target 60, frame 2 give dx 30, so the card is at 90. The back
            // is drawn before the trail and the front after it, so the trail passes between them.
            if (((activeB & 1) == 1) && (target != null)) {
                int dx = ((px - target.drawnX) * ((animFrames[3] / 2) + 1)) / 4;
                int dy = ((py - spriteRects[kind][0][3] - target.drawnY) * ((animFrames[3] / 2) + 1)) / 4;

                game.drawCardBack(px - dx, py - spriteRects[kind][0][3] - dy, animFrames[3] / 2, 0);
                drawTrail(g, 1);
                game.drawCardFront(px - dx, py - spriteRects[kind][0][3] - dy, animFrames[3] / 2, 0);
            }

            if ((activeA & 2) == 2) {
                game.drawFrameSprite(px, py, 1, 0, GameData.useEffectFrames[1][animFrames[1]]);
            }

            // Three cards aimed at the target and at 20 on each side. Using frame - 3 holds them
            // at the car for the first frames; frame 0 gives -3 / 2 + 1 = 0, so dx is 0.
            if (((activeB & 4) == 4) && (target != null)) {
                int dx = ((px - target.drawnX) * (((animFrames[5] - 3) / 2) + 1)) / 4;
                int dy = ((py - spriteRects[kind][0][3] - target.drawnY) * (((animFrames[5] - 3) / 2) + 1)) / 4;

                game.drawCardBack(px - dx, py - spriteRects[kind][0][3] - dy, (animFrames[5] - 3) / 2, 1);

                dx = ((px - target.drawnX + 20) * (((animFrames[5] - 3) / 2) + 1)) / 4;
                game.drawCardBack(px - dx, py - spriteRects[kind][0][3] - dy, (animFrames[5] - 3) / 2, 1);

                dx = ((px - target.drawnX - 20) * (((animFrames[5] - 3) / 2) + 1)) / 4;
                game.drawCardBack(px - dx, py - spriteRects[kind][0][3] - dy, (animFrames[5] - 3) / 2, 1);

                drawTrail(g, 2);

                dx = ((px - target.drawnX) * (((animFrames[5] - 3) / 2) + 1)) / 4;
                game.drawCardFront(px - dx, py - spriteRects[kind][0][3] - dy, (animFrames[5] - 3) / 2, 1);

                dx = ((px - target.drawnX + 20) * (((animFrames[5] - 3) / 2) + 1)) / 4;
                game.drawCardFront(px - dx, py - spriteRects[kind][0][3] - dy, (animFrames[5] - 3) / 2, 1);

                dx = ((px - target.drawnX - 20) * (((animFrames[5] - 3) / 2) + 1)) / 4;
                game.drawCardFront(px - dx, py - spriteRects[kind][0][3] - dy, (animFrames[5] - 3) / 2, 1);
            }

            if (((activeB & 0x10) == 0x10) && (target != null)) {
                int dx = ((px - target.drawnX) * (((animFrames[7] - 3) / 2) + 1)) / 4;
                int dy = ((py - spriteRects[kind][0][3] - target.drawnY) * (((animFrames[7] - 3) / 2) + 1)) / 4;

                game.drawCardBack(px - dx, py - spriteRects[kind][0][3] - dy, (animFrames[7] - 3) / 2, 2);

                drawTrail(g, 0);

                game.drawCardFront(px - dx, py - spriteRects[kind][0][3] - dy, (animFrames[7] - 3) / 2, 2);
            }

            if ((activeB & 0x20) == 0x20) {
                game.drawFrameSprite(px, py, 4, 0, GameData.hitEffectFrames[3][animFrames[8]]);
            }

            // Mirrored pair around px, lifted by column 4 of the miss rectangle above the top of
            // the car.
            if (missFrame >= 0) {
                BaseCanvas.drawRegion(g, missImage, GameData.missEffectRects[missFrame][0], GameData.missEffectRects[missFrame][1], GameData.missEffectRects[missFrame][2], GameData.missEffectRects[missFrame][3], px - GameData.missEffectRects[missFrame][2], py - spriteRects[kind][spriteFrame][3] - GameData.missEffectRects[missFrame][4]);
                BaseCanvas.drawRegion(g, missImage, GameData.missEffectRects[missFrame][0], GameData.missEffectRects[missFrame][1], GameData.missEffectRects[missFrame][2], GameData.missEffectRects[missFrame][3], px, py - spriteRects[kind][spriteFrame][3] - GameData.missEffectRects[missFrame][4], 2);
            }

            // Parts are drawn before the body, so the body covers their overlap. Turn bit 4 draws
            // the frame as is, and bit 2 draws it with transform 2, the mirrored form.
            if ((flags & 4) == 4) {
                drawCarParts(g, px, py, spriteFrame, partsImage);
                BaseCanvas.drawRegion(g, bodyImage, spriteRects[kind][spriteFrame][0], spriteRects[kind][spriteFrame][1], spriteRects[kind][spriteFrame][2], spriteRects[kind][spriteFrame][3], px - spriteRects[kind][spriteFrame][2] / 2, py - spriteRects[kind][spriteFrame][3]);
            } else if ((flags & 2) == 2) {
                drawCarParts(g, px, py, spriteFrame, partsImage);
                BaseCanvas.drawRegion(g, bodyImage, spriteRects[kind][spriteFrame][0], spriteRects[kind][spriteFrame][1], spriteRects[kind][spriteFrame][2], spriteRects[kind][spriteFrame][3], px - spriteRects[kind][spriteFrame][2] / 2, py - spriteRects[kind][spriteFrame][3], 2);
            } else {
                drawCarParts(g, px, py, 0, partsImage);
                BaseCanvas.drawRegion(g, bodyImage, spriteRects[kind][0][0], spriteRects[kind][0][1], spriteRects[kind][0][2], spriteRects[kind][0][3], px - spriteRects[kind][0][2] / 2, py - spriteRects[kind][0][3]);
                // Going straight clears the turn start time, so the next turn is timed from its
                // own start.
                lastTime = 0;
            }

            // Values -1 in animSeq[5] draw nothing. Dust frames above 4 are pushed further out on
            // both sides by 3 per value, so value 6 adds 18.
            if (dustFrame != -1 && animSeq[5][dustFrame] != -1) {
                BaseCanvas.drawRegion(g, dustImage, dustRects[animSeq[5][dustFrame]][0], dustRects[animSeq[5][dustFrame]][1], dustRects[animSeq[5][dustFrame]][2], dustRects[animSeq[5][dustFrame]][3], px - dustRects[animSeq[5][dustFrame]][2] - (animSeq[5][dustFrame] > 4 ? (animSeq[5][dustFrame] * 3) : 0), py + 8 - dustRects[animSeq[5][dustFrame]][3], 2);
                BaseCanvas.drawRegion(g, dustImage, dustRects[animSeq[5][dustFrame]][0], dustRects[animSeq[5][dustFrame]][1], dustRects[animSeq[5][dustFrame]][2], dustRects[animSeq[5][dustFrame]][3], px + (animSeq[5][dustFrame] > 4 ? (animSeq[5][dustFrame] * 3) : 0), py + 8 - dustRects[animSeq[5][dustFrame]][3]);
            }

            // Start dust is skipped when no dust image is given.
            if (startDustFrame != -1 && dustImage != null) {
                BaseCanvas.drawRegion(g, dustImage, dustRects[animSeq[6][startDustFrame]][0], dustRects[animSeq[6][startDustFrame]][1], dustRects[animSeq[6][startDustFrame]][2], dustRects[animSeq[6][startDustFrame]][3], px - dustRects[animSeq[6][startDustFrame]][2] - (animSeq[6][startDustFrame] > 4 ? (animSeq[6][startDustFrame] * 3) : 0), py + 8 - dustRects[animSeq[6][startDustFrame]][3], 2);
                BaseCanvas.drawRegion(g, dustImage, dustRects[animSeq[6][startDustFrame]][0], dustRects[animSeq[6][startDustFrame]][1], dustRects[animSeq[6][startDustFrame]][2], dustRects[animSeq[6][startDustFrame]][3], px + (animSeq[6][startDustFrame] > 4 ? (animSeq[5][startDustFrame] * 3) : 0), py + 8 - dustRects[animSeq[6][startDustFrame]][3]);
            }

            // While boosted, fully into a turn, the lower flame uses rectangles 2 and 3, shifted 5
            // toward the turn and mirrored for bit 2; otherwise rectangles 0 and 1. flameFrame % 2
            // alternates them, and odd frames move the upper flame down 16.
            if (((statusFlags & 4) == 4 || padBoostTime > 0) && ((flags & 4) == 4) && (turnPhase == 2)) {
                BaseCanvas.drawRegion(g, flameImage, fxRects[flameFrame % 2 + 8][0], fxRects[flameFrame % 2 + 8][1], fxRects[flameFrame % 2 + 8][2], fxRects[flameFrame % 2 + 8][3], px - fxRects[flameFrame % 2 + 8][2] / 2, py - fxRects[flameFrame % 2 + 8][3] - spriteRects[kind][0][3] + ((flameFrame % 2) << 4) + 8);
                BaseCanvas.drawRegion(g, flameImage, fxRects[flameFrame % 2 + 2][0], fxRects[flameFrame % 2 + 2][1], fxRects[flameFrame % 2 + 2][2], fxRects[flameFrame % 2 + 2][3], px - fxRects[flameFrame % 2 + 2][2] / 2 - 5, py - 8);
            } else if (((statusFlags & 4) == 4 || padBoostTime > 0) && ((flags & 2) == 2) && (turnPhase == 2)) {
                BaseCanvas.drawRegion(g, flameImage, fxRects[flameFrame % 2 + 8][0], fxRects[flameFrame % 2 + 8][1], fxRects[flameFrame % 2 + 8][2], fxRects[flameFrame % 2 + 8][3], px - fxRects[flameFrame % 2 + 8][2] / 2, py - fxRects[flameFrame % 2 + 8][3] - spriteRects[kind][0][3] + ((flameFrame % 2) << 4) + 8);
                BaseCanvas.drawRegion(g, flameImage, fxRects[flameFrame % 2 + 2][0], fxRects[flameFrame % 2 + 2][1], fxRects[flameFrame % 2 + 2][2], fxRects[flameFrame % 2 + 2][3], px - fxRects[flameFrame % 2 + 2][2] / 2 + 5, py - 8, 2);
            } else if (((statusFlags & 4) == 4) || (padBoostTime > 0)) {
                BaseCanvas.drawRegion(g, flameImage, fxRects[flameFrame % 2 + 8][0], fxRects[flameFrame % 2 + 8][1], fxRects[flameFrame % 2 + 8][2], fxRects[flameFrame % 2 + 8][3], px - fxRects[flameFrame % 2 + 8][2] / 2, py - fxRects[flameFrame % 2 + 8][3] - spriteRects[kind][0][3] + ((flameFrame % 2) << 4) + 8);
                BaseCanvas.drawRegion(g, flameImage, fxRects[flameFrame % 2][0], fxRects[flameFrame % 2][1], fxRects[flameFrame % 2][2], fxRects[flameFrame % 2][3], px - fxRects[flameFrame % 2][2] / 2, py - 8);
            }

            if (hitFrame != -1) {
                // hitRects rows 0 and 1 carry their own anchor in columns 4 and 5. Rows 2 and 3
                // have only four columns, so they are centred, with a second copy drawn below
                // using transform 1.
                if (animSeq[1][hitFrame] < 2) {
                    BaseCanvas.drawRegion(g, hitImage, hitRects[animSeq[1][hitFrame]][0], hitRects[animSeq[1][hitFrame]][1], hitRects[animSeq[1][hitFrame]][2], hitRects[animSeq[1][hitFrame]][3], px - hitOffset[0] - hitRects[animSeq[1][hitFrame]][4], py - hitOffset[1] - hitRects[animSeq[1][hitFrame]][5]);
                } else {
                    BaseCanvas.drawRegion(g, hitImage, hitRects[animSeq[1][hitFrame]][0], hitRects[animSeq[1][hitFrame]][1], hitRects[animSeq[1][hitFrame]][2], hitRects[animSeq[1][hitFrame]][3], px - hitOffset[0] - (hitRects[animSeq[1][hitFrame]][2] >> 1), py - hitOffset[1] - hitRects[animSeq[1][hitFrame]][3]);
                    BaseCanvas.drawRegion(g, hitImage, hitRects[animSeq[1][hitFrame]][0], hitRects[animSeq[1][hitFrame]][1], hitRects[animSeq[1][hitFrame]][2], hitRects[animSeq[1][hitFrame]][3], px - hitOffset[0] - (hitRects[animSeq[1][hitFrame]][2] >> 1), py - hitOffset[1], 1);
                }
            }

            // Skill overlays drawn over the car.
            if (activeSkill == 1) {
                game.drawBadge(px, py - (spriteRects[kind][0][3] / 2), GameData.animationFrames[0][animFrame]);
            } else if (activeSkill == 2) {
                game.drawSkillEffects(px, py - spriteRects[kind][0][3] - 16, GameData.animationFrames[1][animFrame], false);
            } else if (activeSkill == 4 || activeSkill == 6 || activeSkill == 7) {
                game.drawSkillEffects(px, py - spriteRects[kind][0][3] + animFrame * 3, GameData.animationFrames[activeSkill - 1][animFrame], true);
            } else if (activeSkill == 5) {
                // The extra layer shifts sideways by twice the wobble x offset and vertically by
                // the wobble y offset.
                game.drawSkillEffects(px + GameData.wobbleOffsets[animFrame][0] + GameData.wobbleOffsets[animFrame][0], py - spriteRects[kind][0][3] - 26 + GameData.wobbleOffsets[animFrame][1], 0, true);
                game.drawSkillEffects(px, py - spriteRects[kind][0][3], GameData.animationFrames[activeSkill - 1][animFrame], true);
            }

            // Aim marker centred at half the car's height.
            if (aimTimer > 0) {
                BaseCanvas.drawRegion(g, aimImage, GameData.aimRects[aimFrame][0], GameData.aimRects[aimFrame][1], GameData.aimRects[aimFrame][2], GameData.aimRects[aimFrame][3], px - GameData.aimRects[aimFrame][2] / 2, py - spriteRects[kind][0][3] / 2 - GameData.aimRects[aimFrame][3] / 2);
            }

            // activeA 1 hides the activeB 2 hit sprite.
            if (((activeA & 1) == 1) && (animFrames[0] != -1)) {
                game.drawFrameSprite(px, py, 0, 0, GameData.useEffectFrames[0][animFrames[0]]);
            } else if ((activeB & 2) == 2) {
                game.drawFrameSprite(px, py, 2, 0, GameData.hitEffectFrames[1][animFrames[4]]);
            }

            if ((activeA & 4) == 4) {
                game.drawFrameSprite(px, py, 1, 2, GameData.hitEffectFrames[0][animFrames[2]]);
            }

            if ((activeB & 8) == 8) {
                game.drawFrameSprite(px, py, 5, 0, GameData.hitEffectFrames[2][animFrames[6]]);
            }

            // Item 7's box rises 40 per frame from the top of the car; adding bounce keeps it from
            // moving with the lift.
            if ((activeB & 0x40) == 0x40) {
                game.drawBox(px, py - spriteRects[kind][0][3] - (animFrames[9] * 40) + bounce, 3, GameData.useEffectFrames[5][animFrames[9]]);
            }

            if ((activeB & 0x80) == 0x80) {
                // frame -3 flashes the whole screen white
                if (GameData.hitEffectFrames[4][animFrames[10]] == -3) {
                    g.setColor(0xffffff);
                    g.fillRect(0, 0, 240, 320);
                } else {
                    game.drawFrameSprite(px, py, 3, 0, GameData.hitEffectFrames[4][animFrames[10]]);
                }
            }

            // The shared popup timers also give how high each popup has risen.
            for (int i = 0; i < coinPopupTimers.length; i++) {
                if (coinPopupTimers[i] != -1) {
                    game.drawCoinPopup(px, py - spriteRects[kind][0][3] - coinPopupTimers[i]);
                }
            }

            if (markerType != -1 && markerTimer != -1) {
                game.drawItemPopup(px, py - spriteRects[kind][0][3] - markerTimer, markerType);
            }

            return;
        }

        // AI cars take their depth lift from the track's scale at this distance, while the player
        // uses a fixed 25.
        int py = screenY - moveAccum * game.track.scaleAt(distance) / 155;

        py -= bounce;

        // The lane slot picks the sprite frame, and spriteFrame >> 1 picks the row of the effect frames.
        int spriteFrame = BaseCanvas.sizeIndex(slot);

        g.setColor(0x444444);
        g.fillRoundRect(screenX - (spriteRects[kind][spriteFrame][2] / 4), py - (spriteRects[kind][spriteFrame][3] / 2) + 2, spriteRects[kind][spriteFrame][2] / 2, spriteRects[kind][spriteFrame][3] / 2, 50, 50);

        drawCarParts(g, screenX, py, spriteFrame, partsImage);
        BaseCanvas.drawRegion(g, bodyImage, spriteRects[kind][spriteFrame][0], spriteRects[kind][spriteFrame][1], spriteRects[kind][spriteFrame][2], spriteRects[kind][spriteFrame][3], screenX - spriteRects[kind][spriteFrame][2] / 2, py - spriteRects[kind][spriteFrame][3]);

        if ((activeA & 1) == 1 && animFrames[0] != -1)
            game.drawFrameSprite(screenX, py, 0, spriteFrame >> 1, GameData.useEffectFrames[0][animFrames[0]]);
        else if ((activeB & 2) == 2)
            game.drawFrameSprite(screenX, py, 2, spriteFrame >> 1, GameData.hitEffectFrames[1][animFrames[4]]);

        if ((activeA & 4) == 4)
            game.drawFrameSprite(screenX, py, 1, (spriteFrame >> 1) + 2, GameData.hitEffectFrames[0][animFrames[2]]);

        if ((activeB & 8) == 8)
            game.drawFrameSprite(screenX, py, 5, spriteFrame >> 1, GameData.hitEffectFrames[2][animFrames[6]]);

        if ((activeB & 0x20) == 0x20)
            game.drawFrameSprite(screenX, py, 4, spriteFrame >> 1, GameData.hitEffectFrames[3][animFrames[8]]);

        if ((activeB & 0x80) == 0x80) {
            if (GameData.hitEffectFrames[4][animFrames[10]] == -3) {
                g.setColor(0xffffff);
                g.fillRect(0, 0, 240, 320);
            } else {
                game.drawFrameSprite(screenX, py, 3, spriteFrame >> 1, GameData.hitEffectFrames[4][animFrames[10]]);
            }
        }

        // Rank markers above the car: row 0 first, then row rank 5 lower, placed lower for higher
        // sprite frames. Adding bounce back keeps them level while the car bounces.
        BaseCanvas.drawRegion(g, gaugeImage, GameData.rankMarkerRects[0][0], GameData.rankMarkerRects[0][1], GameData.rankMarkerRects[0][2], GameData.rankMarkerRects[0][3], screenX - (GameData.rankMarkerRects[0][2] >> 1), py - 70 + (spriteFrame * 10) + bounce);
        BaseCanvas.drawRegion(g, gaugeImage, GameData.rankMarkerRects[rank][0], GameData.rankMarkerRects[rank][1], GameData.rankMarkerRects[rank][2], GameData.rankMarkerRects[rank][3], screenX - (GameData.rankMarkerRects[rank][2] >> 1), py - 70 + (spriteFrame * 10) + bounce + 5);
    }

    /**
     * Draws four parts in place for the given frame, with transform 2 while turn bit 2 is held and
     * bit 1 on blink. For the player with bit 2, each part's x is mirrored: width - offset - part
     * width. Example: kind 0, frame 4, part 0 gives 54 - 27 - 10 = 17.
     */
    private void drawCarParts(Graphics g, int px, int py, int spriteFrame, Image parts) {
        int transform = 0;
        int x = px - spriteRects[kind][spriteFrame][2] / 2;
        int y = py - spriteRects[kind][spriteFrame][3];

        if ((flags & 2) == 2) transform = 2;
        if (blink == 1) transform |= 1;

        if ((flags & 2) == 2 && (!isAI)) {
            for (int i = 0; i < 4; i++) {
                int mirroredX = spriteRects[kind][spriteFrame][2] - spriteOffsets[kind][spriteFrame][i][0] - carPartRects[partIndex[spriteFrame][i]][2];
                BaseCanvas.drawRegion(g, parts, carPartRects[partIndex[spriteFrame][i]][0], carPartRects[partIndex[spriteFrame][i]][1], carPartRects[partIndex[spriteFrame][i]][2], carPartRects[partIndex[spriteFrame][i]][3], x + mirroredX, y + spriteOffsets[kind][spriteFrame][i][1], transform);
            }
        } else {
            for (int i = 0; i < 4; i++) {
                BaseCanvas.drawRegion(g, parts, carPartRects[partIndex[spriteFrame][i]][0], carPartRects[partIndex[spriteFrame][i]][1], carPartRects[partIndex[spriteFrame][i]][2], carPartRects[partIndex[spriteFrame][i]][3], x + spriteOffsets[kind][spriteFrame][i][0], y + spriteOffsets[kind][spriteFrame][i][1], transform);
            }
        }
    }

    /**
     * The right spark is mirrored and starts at x; the left spark ends 5 past x. Both are centred
     * 5 above y.
     */
    private static void drawEdgeSpark(Graphics g, int x, int y, boolean left, int frame, Image image) {
        if (!left) {
            BaseCanvas.drawRegion(g, image, edgeSparkRects[frame][0], edgeSparkRects[frame][1], edgeSparkRects[frame][2], edgeSparkRects[frame][3], x, y - (edgeSparkRects[frame][3] / 2) - 5, 2);
        } else
            BaseCanvas.drawRegion(g, image, edgeSparkRects[frame][0], edgeSparkRects[frame][1], edgeSparkRects[frame][2], edgeSparkRects[frame][3], x - edgeSparkRects[frame][2] + 5, y - (edgeSparkRects[frame][3] / 2) - 5);
    }

    /**
     * The right swerve is shifted right by half its width; the left swerve ends at x and is
     * mirrored.
     */
    private static void drawSwerve(Graphics g, int x, int y, boolean left, int frame, Image image) {
        if (!left) {
            BaseCanvas.drawRegion(g, image, swerveRects[frame][0], swerveRects[frame][1], swerveRects[frame][2], swerveRects[frame][3], x + swerveRects[frame][2] / 2, y - (swerveRects[frame][3] / 2) - 5);
        } else
            BaseCanvas.drawRegion(g, image, swerveRects[frame][0], swerveRects[frame][1], swerveRects[frame][2], swerveRects[frame][3], x - swerveRects[frame][2], y - (swerveRects[frame][3] / 2) - 5, 2);
    }

    /**
     * Returns true when the two cars overlap within one segment and then applies the side push and
     * the speed loss. Example: this car at distance 10 with moveAccum 100 and the other at 11 with
     * 20 are 20 + 155 - 100 = 75 apart, over 70, so there is no collision.
     */
    public final boolean collidesWith(Actor other) {
        int maxGap = 1;

        int segmentGap = other.distance - distance;

        if (segmentGap < -maxGap || segmentGap > maxGap) return false;

        // Direction 1 means the other car is behind; then the allowed gap is 80, and 70 when it is
        // ahead.
        int direction = segmentGap < 0 ? 1 : 0;

        int segments = BaseCanvas.absValue(segmentGap);

        if (direction != 0) {
            if (BaseCanvas.absValue(moveAccum + segments * 155 - other.moveAccum) > 80) return false;
        } else {
            if (BaseCanvas.absValue(other.moveAccum + segments * 155 - moveAccum) > 70) return false;
        }

        // A bouncing car cannot collide, so a bounce is not hit again while it plays.
        if (bouncing || other.bouncing) return false;

        // Side overlap uses half of each bodyWidth. Example: widths 44 and offsets 0 and 45 give
        // 22 < 23, so there is no overlap.
        if (offset + (bodyWidth() / 2) < other.offset - (other.bodyWidth() / 2)) return false;
        if (offset - (bodyWidth() / 2) > other.offset + (other.bodyWidth() / 2)) return false;

        if (!isAI) {
            // A side gap over 25 counts as a side hit. With the matching turn bit held, this actor
            // pushes the other one away; otherwise this actor is pushed away. The push is 80 units
            // of drift. hitOffset places the hit burst on that side.
            if (BaseCanvas.absValue(offset - other.offset) > 25) {
                if (offset > other.offset) {
                    hitOffset[0] = (byte) (spriteRects[kind][0][2] >> 1);
                    hitOffset[1] = (byte) (spriteRects[kind][0][3] >> 1);
                    if ((flags & 2) == 2) other.bump(3, 80);
                    else bump(2, 80);
                } else {
                    hitOffset[0] = (byte) -(spriteRects[kind][0][2] >> 1);
                    hitOffset[1] = (byte) (spriteRects[kind][0][3] >> 1);
                    if ((flags & 4) == 4) other.bump(2, 80);
                    else bump(3, 80);
                }
            } else {
                // For a hit from behind the burst stays at the car's anchor; for a hit from ahead
                // it is raised by the car's height.
                if (direction != 0) {
                    hitOffset[0] = 0;
                    hitOffset[1] = 0;
                } else {
                    hitOffset[0] = 0;
                    hitOffset[1] = spriteRects[kind][0][3];
                }
            }

            // The burst restarts for the player on every overlap.
            hitFrame = 0;
        }

        // At most one side loses half its currentSpeed. If activeSkill is 6, or this actor's hit rate beats
        // the other's armor, an AI opponent is halved. Otherwise, if the opponent's hit rate beats
        // this actor's armor and activeSkill is not 6, this actor is halved.
        if ((activeSkill == 6 || (totalStat(5) - other.totalStat(3)) > 0) && other.isAI) {
            other.currentSpeed /= 2;
        } else if ((activeSkill != 6) && ((other.totalStat(5) - totalStat(3)) > 0)) {
            currentSpeed /= 2;
        }

        // Returns true for any overlap, whether or not currentSpeed changed.
        return true;
    }

    /**
     * Moves the pending item into the front slot, and the older front item moves to the back slot.
     * Example: {-1,-1},{3,2} with pending {5,1} gives {3,2},{5,1}. With the back slot full, the
     * pending item is dropped, though the player still sees the popup.
     */
    public final void commitQueue() {
        if (pending[0] == -1) return;
        if (!isAI) {
            markerTimer = 0;
            markerType = pending[0];
        }
        if (queue[0][0] == -1) {
            if (queue[1][0] != -1) {
                queue[0][0] = queue[1][0];
                queue[0][1] = queue[1][1];
            }
            queue[1][0] = pending[0];
            queue[1][1] = pending[1];
        }
        pending[0] = -1;
        pending[1] = -1;
    }

    /**
     * Swaps the two slots only when the back slot holds an item, so an empty slot never moves to
     * the front.
     */
    public final void swapQueue() {
        byte[] item;

        if (queue[0][0] != -1) {
            item = new byte[2];

            item[0] = queue[0][0];
            item[1] = queue[0][1];

            queue[0][0] = queue[1][0];
            queue[0][1] = queue[1][1];

            queue[1][0] = item[0];
            queue[1][1] = item[1];
        }
    }

    /**
     * Uses the item in the front queue slot against the given target and
     * consumes one use of it; returns true if that item was item 2.
     */
    public final boolean applyQueued(Actor opponent) {
        boolean isItem2 = false;

        // An empty front slot gives nothing and false.
        if (queue[1][0] != -1) {
            byte item = queue[1][0];
            switch (item) {
                case 0:
                    // Item 0: activeA 1 for 5000. It blocks the hit results in tick and the hit
                    // speed stop in accelerate.
                    setCooldown((byte) 0);
                    animFrames[0] = -1;
                    activeA |= 1;
                    break;
                case 1:
                    // Item 1 only queues boost; addBoost feeds it in 500 at a time.
                    boostPending += 5000;
                    break;
                case 3:
                    // Items 3 to 6 need an opponent; without one the miss effect plays, but a use
                    // is still spent below.
                    if (opponent == null) {
                        missFrame = 0;
                        break;
                    }
                    // Item 3 gives this car activeA 2 (max speed target) and the opponent activeA
                    // 4, each for 5000.
                    opponent.activeA |= 4;
                    activeA |= 2;
                    setCooldown((byte) 1);
                    opponent.setCooldown((byte) 4);
                    animFrames[1] = -1;
                    break;
                case 4:
                    if (opponent == null) {
                        missFrame = 0;
                        break;
                    }
                    activeB |= 1;
                    animFrames[3] = -1;
                    break;
                case 5:
                    if (opponent == null) {
                        missFrame = 0;
                        break;
                    }
                    activeB |= 4;
                    animFrames[5] = -1;
                    break;
                case 6:
                    if (opponent == null) {
                        missFrame = 0;
                        break;
                    }
                    activeB |= 0x10;
                    animFrames[7] = -1;
                    break;
                case 7:
                    activeB |= 0x40;
                    animFrames[9] = -1;
                    break;
                default:
                    break;
            }

            // Counts the player's attack items 4 to 7, item 7 with or without an opponent and the
            // others only with one.
            if (!isAI && item > 3 && (item == 7 || opponent != null)) game.counts[1]++;

            // target is replaced on every use, including with null, which ends any attack still in
            // flight from an earlier item.
            target = opponent;

            // A player who is targeted gets the 1000 aim timer.
            if ((opponent != null) && (!opponent.isAI)) opponent.aimTimer = 1000;

            // An AI using item 7 makes the game aim at the player.
            if (item == 7 && isAI) game.aimAtPlayer();

            if (queue[1][0] == 2) isItem2 = true;
            // When uses run out, the back item moves to the front slot. A use count of 0 drops to
            // -1 here, so it still gives one use.
            queue[1][1]--;
            if (queue[1][1] <= 0) {
                if (queue[0][0] != -1) {
                    queue[1][0] = queue[0][0];
                    queue[0][0] = -1;
                    queue[1][1] = queue[0][1];
                } else {
                    queue[1][0] = -1;
                }
            }
        }

        return isItem2;
    }

    /**
     * Draws the beam from the top of this car to the target's drawn point. Type 0 uses five lines,
     * type 1 seven, and type 2 three beams from 20 either side, each in a light and a dark colour.
     * target must be non-null; render checks it first.
     */
    private void drawTrail(Graphics g, int type) {
        int lineColor = 0;
        int fillColor = 0;

        switch (type) {
            case 0:
                lineColor = 0xf8d830;
                fillColor = 0xd04010;
                g.setColor(lineColor);
                g.drawLine(drawnX, drawnY - spriteRects[kind][0][3], target.drawnX, target.drawnY);
                g.drawLine(drawnX + 1, drawnY - spriteRects[kind][0][3], target.drawnX + 1, target.drawnY);
                g.drawLine(drawnX - 1, drawnY - spriteRects[kind][0][3], target.drawnX - 1, target.drawnY);

                g.setColor(fillColor);
                g.drawLine(drawnX + 2, drawnY - spriteRects[kind][0][3], target.drawnX + 2, target.drawnY);
                g.drawLine(drawnX - 2, drawnY - spriteRects[kind][0][3], target.drawnX - 2, target.drawnY);
                break;
            case 1:
                lineColor = 0xb27cf6;
                fillColor = 0x7300f6;

                g.setColor(lineColor);
                g.drawLine(drawnX, drawnY - spriteRects[kind][0][3], target.drawnX, target.drawnY);
                g.drawLine(drawnX + 1, drawnY - spriteRects[kind][0][3], target.drawnX + 1, target.drawnY);
                g.drawLine(drawnX - 1, drawnY - spriteRects[kind][0][3], target.drawnX - 1, target.drawnY);
                g.drawLine(drawnX + 2, drawnY - spriteRects[kind][0][3], target.drawnX + 2, target.drawnY);
                g.drawLine(drawnX - 2, drawnY - spriteRects[kind][0][3], target.drawnX - 2, target.drawnY);

                g.setColor(fillColor);
                g.drawLine(drawnX + 3, drawnY - spriteRects[kind][0][3], target.drawnX + 3, target.drawnY);
                g.drawLine(drawnX - 3, drawnY - spriteRects[kind][0][3], target.drawnX - 3, target.drawnY);
                break;
            case 2:
                lineColor = 0x78b8f8;
                fillColor = 0x2030b8;

                g.setColor(lineColor);
                g.drawLine(drawnX, drawnY - spriteRects[kind][0][3], target.drawnX, target.drawnY);
                g.drawLine(drawnX + 1, drawnY - spriteRects[kind][0][3], target.drawnX + 1, target.drawnY);
                g.drawLine(drawnX - 1, drawnY - spriteRects[kind][0][3], target.drawnX - 1, target.drawnY);

                g.drawLine(drawnX + 20, drawnY - spriteRects[kind][0][3], target.drawnX, target.drawnY);
                g.drawLine(drawnX + 21, drawnY - spriteRects[kind][0][3], target.drawnX + 1, target.drawnY);
                g.drawLine(drawnX - 19, drawnY - spriteRects[kind][0][3], target.drawnX - 1, target.drawnY);
                g.drawLine(drawnX - 20, drawnY - spriteRects[kind][0][3], target.drawnX, target.drawnY);
                g.drawLine(drawnX - 19, drawnY - spriteRects[kind][0][3], target.drawnX + 1, target.drawnY);
                g.drawLine(drawnX - 21, drawnY - spriteRects[kind][0][3], target.drawnX - 1, target.drawnY);

                g.setColor(fillColor);
                g.drawLine(drawnX + 2, drawnY - spriteRects[kind][0][3], target.drawnX + 2, target.drawnY);
                g.drawLine(drawnX - 2, drawnY - spriteRects[kind][0][3], target.drawnX - 2, target.drawnY);

                g.drawLine(drawnX + 22, drawnY - spriteRects[kind][0][3], target.drawnX + 2, target.drawnY);
                g.drawLine(drawnX - 18, drawnY - spriteRects[kind][0][3], target.drawnX - 2, target.drawnY);
                g.drawLine(drawnX - 18, drawnY - spriteRects[kind][0][3], target.drawnX + 2, target.drawnY);
                g.drawLine(drawnX - 22, drawnY - spriteRects[kind][0][3], target.drawnX - 2, target.drawnY);
                break;
            default:
                break;
        }
    }

    /**
     * raceTime plus an estimate of the time needed for the remaining segments at half the speed stat.
     * Example: track 100, distance 40, Config.lapCount 3 and lap 1 give 260 segments, or 40300 units,
     * which divided by 150 for speed 300 gives 268.
     */
    public final int getProgress() {
        int remaining = game.track.getLength() - distance + (game.track.getLength() * (Config.lapCount - lap));

        // Divides by half the speed stat, so that stat must be at least 2.
        remaining = (remaining * 155) / (totalStat(0) >> 1);

        return raceTime + remaining;
    }

    /**
     * True in the same cases where totalSpeed uses the max speed stat, except activeA 2.
     */
    public final boolean isSpeeding() {
        if (activeSkill == 1 || ((statusFlags & 4) == 4 || padBoostTime > 0)) return true;
        return false;
    }

    /**
     * Goes from 0 to 25 across a segment; moveAccum 155 gives 25.
     */
    public final int getDepthOffset() {
        return moveAccum * 25 / 155;
    }

    /**
     * Loops through the three frames of animSeq[6] while running; render draws nothing at -1.
     */
    public final void advanceStartDust() {
        if (startDustFrame != -1) {
            startDustFrame++;
            if (startDustFrame >= animSeq[6].length) startDustFrame = 0;
        }
    }

    public final void showAim() {
        aimTimer = 1000;
    }

    /**
     * Example: 250 is stored as 200 and -150 as -100.
     */
    public final void setHandicap(int value) {
        handicap = value;

        if (handicap > 200) handicap = 200;
        if (handicap < -100) handicap = -100;
    }
}
