import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen
extends BaseCanvas
implements Runnable, CommandListener
{
    public Config track = null;
    private Actor[] cars = null;
    private Hud hud = null;
    private LevelData hud2 = null;
    private boolean paused = false;
    /**
     * Static, so it is shared by every instance; buildShuffledUnits resets it to 0..7 before each
     * shuffle.
     */
    private static int[] laneOrder = new int[] { 0, 1, 2, 3, 4, 5, 6, 7 };
    private Image titleImage2 = null;
    private Image bgImage = null;
    private Image arrowImage = null;
    private Image frameImage = null;
    private Image gaugeImage = null;
    private Image rectImage = null;
    private Image[] arrowImages = new Image[2];
    private Image bigMapSelectImage = null;
    private Image checkIcon = null;
    private Image[] carImages2 = new Image[25];
    private Image[] currentHeadImages = null;
    private Image cursorImage2 = null;
    private Image carFountImage = null;
    private Image[] animFrames = new Image[5];
    private Image dashboardImage = null;
    private Graphics graphics = null;
    private SpriteSheet saveData = null;
    private byte[][] levelData = null;
    private byte[][] byteTable = null;
    private short[][][] frameRects = new short[6][][];
    private byte[][][][] frameData = new byte[6][][][];
    private int frameCounter = 0;
    private int phase = 0;
    private byte gameState = 0;
    private byte raceStage = 0;
    private short fadeHeight = 0;
    private byte activeCount = 0;
    private byte[] rankOrder = null;
    private int[] rankProgress = null;
    private byte levelIndex = 0;
    private short boardOffsetY = 0;
    private short comboCount = 0;
    private byte comboStep = 0;
    private int carCount = 0;
    private byte[] itemTypes = null;
    private byte[][] assignments = null;
    private int bonusValue = 0;
    private short offsetX = 0;
    private byte stageType = -1;
    private byte[] availableIds = null;
    private byte selectedIndex = -1;
    public byte[] counts = new byte[4];
    private byte playerGroup = 0;
    private byte secondGroup = -1;
    private byte selectedCar = 0;
    public static byte currentMode = -1;
    private long actionTime = 0L;
    public byte mode = 0;
    private int[] barTargets = new int[7];
    private byte highlightIndex = -1;

    private void drawFrame(Graphics graphics, int x, int y, int value) {
        String text;
        char[] chars;
        // Digits are drawn right to left from x at 7 px steps, e.g. 305 puts 5 at x and 3 at x-14.
        // chars - 48 maps '0'..'9' to rows 0..9, so value must not be negative.
        for (int index = (chars = (text = new StringBuffer().append("").append(value).toString()).toCharArray()).length - 1; index >= 0; index--) {
            drawImageRegion(graphics, arrowImage, GameData.fontSpriteRects[chars[index] - 48][0], GameData.fontSpriteRects[chars[index] - 48][1], GameData.fontSpriteRects[chars[index] - 48][2], GameData.fontSpriteRects[chars[index] - 48][3], x, y);
            x -= 7;
        }
    }

    private void drawCounter(Graphics graphics, int x, int y, int value) {
        // -1 draws a placeholder sprite instead of digits.
        if (value == -1) {
            drawImageRegion(graphics, bgImage, GameData.hudSpriteRects[9][0], GameData.hudSpriteRects[9][1], GameData.hudSpriteRects[9][2], GameData.hudSpriteRects[9][3], x, y);
            return;
        }
        String text;
        char[] chars;
        for (int index = (chars = (text = new StringBuffer().append("").append(value).toString()).toCharArray()).length - 1; index >= 0; index--) {
            drawImageRegion(graphics, bgImage, GameData.numberSpriteRects[chars[index] - 48][0], GameData.numberSpriteRects[chars[index] - 48][1], GameData.numberSpriteRects[chars[index] - 48][2], GameData.numberSpriteRects[chars[index] - 48][3], x, y);
            x -= 13;
        }
    }

    private void assignTurnOrder() {
        byte turn = 1;
        for (int k = 0; k < cars.length; k++) {
            if (cars[k].finished) {
                turn++;
            } else {
                // An unfinished car keeps 0 if its lap or distance falls outside the scanned
                // ranges.
                cars[k].styleIndex = 0;
            }
        }
        // Unfinished cars are numbered by lap, highest first, then by distance, highest first;
        // equal positions keep array order. Numbering starts after the finished cars, e.g. with 4
        // cars and 1 finished the leader gets 2.
        for (int group = Config.maxLap; group >= 0; group--) {
            for (int row = track.getLength(); row >= 0; row--) {
                for (int k = 0; k < cars.length; k++) {
                    if (cars[k].getLap() == group && cars[k].distance == row && !cars[k].finished) {
                        cars[k].styleIndex = turn;
                        // Stops once every place up to cars.length is handed out.
                        if (++turn > cars.length) {
                            return;
                        }
                    }
                }
            }
        }
    }

    public final boolean isAvailable(int amount) {
        // A withdrawal larger than the balance is refused and nothing changes, e.g. balance 50
        // with amount -60. Deposits are capped at eight digits.
        if (bonusValue < -amount) {
            return false;
        }
        bonusValue += amount;
        if (bonusValue > 99999999) {
            bonusValue = 99999999;
        }
        return true;
    }

    private void collectAvailableIds() {
        int count = 0;
        for (int index = 0; index < GameData.timeLimits.length; index++) {
            if (GameData.timeLimits[index] > 0 && GameData.unlockedFlags[index]) {
                count++;
            }
        }
        // Two passes size the array exactly. Ids are in ascending order, and the array is empty
        // when none qualify.
        availableIds = new byte[count];
        int written = 0;
        for (int index = 0; index < GameData.timeLimits.length; index++) {
            if (GameData.timeLimits[index] > 0 && GameData.unlockedFlags[index]) {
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
        for (int group = 0; group < GameData.characterSkillIds.length; group++) {
            for (int member = 0; member < GameData.characterSkillIds[group].length; member++) {
                if (id == GameData.characterSkillIds[group][member]) {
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

    private void drawPanel(Graphics graphics, int group, int x, int y, int spacing) {
        for (int k = 0; k < GameData.skillSlotTable[group].length; k++) {
            // Slot values index a 15-column grid of 16x16 cells, e.g. 17 gives column 2, row 1, at
            // (32, 16). Icons step 14 - spacing pixels, so they overlap.
            int col = GameData.skillSlotTable[group][k] % 15;
            int row = GameData.skillSlotTable[group][k] / 15;
            drawImageRegion(graphics, frameImage, col << 4, row << 4, 16, 16, x, y);
            x += 14 - spacing;
        }
    }

    private void computeStats(int unit) {
        // Starts from the base row for the 1-based item type, then adds (stat index, delta) pairs
        // for each filled slot; -1 marks an empty slot.
        for (int k = 0; k < barTargets.length; k++) {
            barTargets[k] = GameData.raceTimeTable[itemTypes[unit] - 1][k];
        }
        for (int slot = 0; slot < assignments[unit].length; slot++) {
            if (assignments[unit][slot] != -1) {
                for (int j = 0; j < GameData.upgradeEffectTable[slot][assignments[unit][slot]].length; j += 2) {
                    barTargets[GameData.upgradeEffectTable[slot][assignments[unit][slot]][j]] += GameData.upgradeEffectTable[slot][assignments[unit][slot]][j + 1];
                }
            }
        }
    }

    private void buildLevelUnits(int count, int type) {
        cars = null;
        // Index 0 is the player and 1..count are opponents, so every per-car array holds count + 1
        // entries.
        rankOrder = new byte[count + 1];
        for (int k = 0; k < rankOrder.length; k++) {
            rankOrder[k] = -1;
        }
        rankProgress = new int[count + 1];
        cars = new Actor[count + 1];
        for (int k = 0; k < carCount; k++) {
            // cars[0] stays null if no owned car has this type.
            if (itemTypes[k] == type) {
                cars[0] = new Actor((byte)(itemTypes[k] - 1), true, assignments[k], this, (byte)(itemTypes[k] - 1));
                loadCarImage(type);
                break;
            }
        }
        for (int k = 1; k < cars.length; k++) {
            // Step values of 24 and above all use car 24 and head 8. With more than five
            // opponents, every opponent gets upgradePartLevels[2].
            if (GameData.upgradeStepTable[count - 1][k - 1] >= 24) {
                cars[k] = new Actor((byte) 24, false, count > 5 ? GameData.upgradePartLevels[2] : null, this, GameData.upgradeStepTable[count - 1][k - 1]);
                if (currentHeadImages != null) {
                    currentHeadImages[k] = loadImage("/res/headimg/8.png");
                }
                loadCarImage(24);
            } else {
                cars[k] = new Actor(GameData.upgradeStepTable[count - 1][k - 1], false, count > 5 ? GameData.upgradePartLevels[2] : null, this, GameData.upgradeStepTable[count - 1][k - 1]);
                if (currentHeadImages != null) {
                    currentHeadImages[k] = loadImage(new StringBuffer().append("/res/headimg/").append(findUnitGroup(GameData.upgradeStepTable[count - 1][k - 1] + 1) + 1).append(".png").toString());
                }
                loadCarImage(GameData.upgradeStepTable[count - 1][k - 1] + 1);
            }
        }
    }

    private void buildShuffledUnits(int count, int type) {
        cars = null;
        rankOrder = new byte[count + 1];
        for (int k = 0; k < rankOrder.length; k++) {
            rankOrder[k] = -1;
        }
        rankProgress = new int[count + 1];
        // Restoring the identity order first makes each shuffle independent of the previous one.
        for (int k = 0; k < laneOrder.length; k++) {
            laneOrder[k] = k;
        }
        // Only the first count entries are swapped, each with one picked by random(k, count).
        for (int k = 0; k < count; k++) {
            int swapIndex = random(k, count);
            int tmp = laneOrder[k];
            laneOrder[k] = laneOrder[swapIndex];
            laneOrder[swapIndex] = tmp;
        }
        cars = new Actor[count + 1];
        for (int k = 0; k < carCount; k++) {
            if (itemTypes[k] == type) {
                cars[0] = new Actor((byte)(itemTypes[k] - 1), true, assignments[k], this, (byte)(itemTypes[k] - 1));
                loadCarImage(type);
                break;
            }
        }
        int unitIndex = 0;
        for (int slot = 1; slot < cars.length; slot++) {
            // Skips the player's own group so no opponent repeats it. Group 7 is a car of type 24
            // with head 8.
            if (laneOrder[unitIndex] == playerGroup) {
                ++unitIndex;
            }
            if (laneOrder[unitIndex] == 7) {
                cars[slot] = new Actor((byte) 24, false, null, this, (byte)26);
                // currentHeadImages must already hold at least count + 1 entries; this method does
                // not check for null.
                currentHeadImages[slot] = loadImage("/res/headimg/8.png");
                loadCarImage(24);
                ++unitIndex;
            } else {
                int variant = random(0, GameData.characterSkillIds[laneOrder[unitIndex]].length);
                cars[slot] = new Actor((byte)(GameData.characterSkillIds[laneOrder[unitIndex]][variant] - 1), false, null, this, (byte)(GameData.characterSkillIds[laneOrder[unitIndex]][variant] - 1));
                currentHeadImages[slot] = loadImage(new StringBuffer().append("/res/headimg/").append(laneOrder[unitIndex] + 1).append(".png").toString());
                loadCarImage(GameData.characterSkillIds[laneOrder[unitIndex]][variant]);
                ++unitIndex;
            }
        }
    }

    private void buildTeam() {
        currentHeadImages = null;
        cars = null;
        int count = 1;
        int[] ids = hud2.getOpponents(levelIndex);
        // Type 5 levels hold the player alone; otherwise there is one slot per opponent id plus
        // the player at index 0.
        if (hud2.getType() != 5) {
            count = 1 + (ids == null ? 0 : ids.length);
        }
        rankOrder = new byte[count];
        rankProgress = new int[count];
        currentHeadImages = new Image[count];
        for (int k = 0; k < rankOrder.length; k++) {
            rankOrder[k] = -1;
        }
        cars = new Actor[count];
        GameScreen self;
        int type;
        // Player car 0 is the player's own selected car with its assignments. Other values are
        // fixed cars without upgrades, and ids above 24 use sprite 25.
        if (hud2.getPlayerCar(levelIndex) == 0) {
            cars[0] = new Actor((byte)(itemTypes[selectedCar] - 1), true, assignments[selectedCar], this, (byte)(itemTypes[selectedCar] - 1));
            currentHeadImages[0] = loadImage("/res/headimg/1.png");
            cursorImage2 = loadImage("/res/tooleffect/skill/s1.png");
            self = this;
            type = itemTypes[selectedCar];
            self.loadCarImage(type);
        } else if (hud2.getPlayerCar(levelIndex) == 2 || hud2.getPlayerCar(levelIndex) == 3) {
            cars[0] = new Actor((byte)(hud2.getPlayerCar(levelIndex) > 24 ? 24 : hud2.getPlayerCar(levelIndex) - 1), true, null, this, (byte)(hud2.getPlayerCar(levelIndex) - 1));
            currentHeadImages[0] = loadImage("/res/headimg/1.png");
            cursorImage2 = loadImage("/res/tooleffect/skill/s1.png");
            loadCarImage(hud2.getPlayerCar(levelIndex) > 24 ? 25 : hud2.getPlayerCar(levelIndex));
        } else {
            cars[0] = new Actor((byte)(hud2.getPlayerCar(levelIndex) > 24 ? 24 : hud2.getPlayerCar(levelIndex) - 1), true, null, this, (byte)(hud2.getPlayerCar(levelIndex) - 1));
            cursorImage2 = loadImage("/res/tooleffect/skill/s2.png");
            currentHeadImages[0] = loadImage("/res/headimg/2.png");
            self = this;
            type = hud2.getPlayerCar(levelIndex) > 24 ? 25 : hud2.getPlayerCar(levelIndex);
            self.loadCarImage(type);
        }
        byte[] upgradeLevels = null;
        // Only these stage types give an opponent upgrades, and only the first opponent, slot 1.
        if (stageType == 0 || stageType == 3 || stageType == 5 || stageType == 7 || stageType == 10) {
            upgradeLevels = GameData.upgradePartLevels[2];
        }
        for (int slot = 1; slot < cars.length; slot++) {
            if (slot > 1) {
                upgradeLevels = null;
            }
            int stepIndex;
            // Ids above 29 go through difficultyTable, ids 25 to 29 share slot 24, and lower ids
            // are 1-based.
            if (ids[slot - 1] > 29) {
                stepIndex = GameData.difficultyTable[ids[slot - 1] - 30];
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
                currentHeadImages[slot] = loadImage(new StringBuffer().append("/res/headimg/").append(unitGroup + 1).append(".png").toString());
            }
            loadCarImage(stepIndex + 1);
        }
        // Runs only after every car exists, last slot first.
        for (int slot = cars.length - 1; slot >= 0; slot--) {
            cars[slot].applyUpgrades();
        }
        layoutSlots();
        // The player car, index 0, is what the track follows.
        track.setFocus(cars[0]);
        track.setEnabled(true);
    }

    public final void drawSkillEffects(int x, int y, int group, boolean alignRight) {
        byte best = -1;
        int totalWidth = 0;
        if (byteTable == null) {
            return;
        }
        // byteTable rows hold 5-byte records: rect index, x, y, an unread byte and a flip code.
        // The total width is the start of the part that begins farthest right plus that part's
        // width, and halving it centres the group on x.
        for (int k = 0; k < byteTable[group].length; k += 5) {
            if (best < byteTable[group][k + 1]) {
                totalWidth = byteTable[group][k + 1] + levelData[byteTable[group][k]][2];
                best = byteTable[group][k + 1];
            }
        }
        for (int k = 0; k < byteTable[group].length; k += 5) {
            byte effect = byteTable[group][k + 4];
            // Java bytes are signed, so +256 reads rect values above 127 as unsigned, e.g. -56
            // becomes 200. When alignRight is false, y is the bottom edge of each part.
            drawImageRegion(graphics, gaugeImage, levelData[byteTable[group][k]][0] < 0 ? levelData[byteTable[group][k]][0] + 256 : (int) levelData[byteTable[group][k]][0], levelData[byteTable[group][k]][1] < 0 ? levelData[byteTable[group][k]][1] + 256 : (int) levelData[byteTable[group][k]][1], levelData[byteTable[group][k]][2] < 0 ? levelData[byteTable[group][k]][2] + 256 : (int) levelData[byteTable[group][k]][2], levelData[byteTable[group][k]][3] < 0 ? levelData[byteTable[group][k]][3] + 256 : (int) levelData[byteTable[group][k]][3], x + byteTable[group][k + 1] - (totalWidth >> 1), y + byteTable[group][k + 2] - (alignRight ? (byte)0 : levelData[byteTable[group][k]][3]), effect == 1 ? 2 : (effect == 2 ? 1 : 0));
        }
    }

    public final void drawBadge(int x, int y, int index) {
        if (gaugeImage == null) {
            return;
        }
        x -= 4;
        // The left copy is mirrored and placed so both copies sit symmetrically about the original
        // x.
        drawImageRegion(graphics, gaugeImage, GameData.roadMarkRects[index][0], GameData.roadMarkRects[index][1], GameData.roadMarkRects[index][2], GameData.roadMarkRects[index][3], x - GameData.roadMarkRects[index][4] - GameData.roadMarkRects[index][2], y + GameData.roadMarkRects[index][5], 2);
        x += 8;
        drawImageRegion(graphics, gaugeImage, GameData.roadMarkRects[index][0], GameData.roadMarkRects[index][1], GameData.roadMarkRects[index][2], GameData.roadMarkRects[index][3], x + GameData.roadMarkRects[index][4], y + GameData.roadMarkRects[index][5]);
    }

    public final void drawFrameSprite(int x, int y, int group, int frame, int part) {
        // Records are 4 bytes: rect index, dx, dy and flip. Positive dy bytes have 256 subtracted,
        // so every y offset ends up zero or negative.
        for (int k = 0; k < frameData[group][frame][part].length; k += 4) {
            drawImageRegion(graphics, animFrames[group], frameRects[group][frameData[group][frame][part][k]][0], frameRects[group][frameData[group][frame][part][k]][1], frameRects[group][frameData[group][frame][part][k]][2], frameRects[group][frameData[group][frame][part][k]][3], x + frameData[group][frame][part][k + 1], y + (frameData[group][frame][part][k + 2] > 0 ? frameData[group][frame][part][k + 2] - 256 : (int) frameData[group][frame][part][k + 2]), frameData[group][frame][part][k + 3] == 1 ? 2 : 0);
        }
    }

    public final void drawBox(int x, int y, int unused, int index) {
        // Centred on x with its top at y; the third argument is ignored.
        drawImageRegion(graphics, animFrames[3], frameRects[3][index][0], frameRects[3][index][1], frameRects[3][index][2], frameRects[3][index][3], x - frameRects[3][index][2] / 2, y);
    }

    public final void drawCardFront(int x, int y, int half, int slot) {
        // dashboardRects holds 4 front/back pairs per slot at slot*8 + half*2, e.g. slot 2, half 1
        // gives 18 for the front and 19 for the back. The front is bottom-aligned at y and the
        // back is top-aligned.
        drawImageRegion(graphics, dashboardImage, GameData.dashboardRects[(slot << 3) + (half << 1)][0], GameData.dashboardRects[(slot << 3) + (half << 1)][1], GameData.dashboardRects[(slot << 3) + (half << 1)][2], GameData.dashboardRects[(slot << 3) + (half << 1)][3], x - GameData.dashboardRects[(slot << 3) + (half << 1)][2] / 2, y - GameData.dashboardRects[(slot << 3) + (half << 1)][3]);
    }

    public final void drawCardBack(int x, int y, int half, int slot) {
        drawImageRegion(graphics, dashboardImage, GameData.dashboardRects[(slot << 3) + (half << 1) + 1][0], GameData.dashboardRects[(slot << 3) + (half << 1) + 1][1], GameData.dashboardRects[(slot << 3) + (half << 1) + 1][2], GameData.dashboardRects[(slot << 3) + (half << 1) + 1][3], x - GameData.dashboardRects[(slot << 3) + (half << 1) + 1][2] / 2, y);
    }

    public final void guardOthers(Actor source) {
        for (int k = 0; k < cars.length; k++) {
            // Only cars whose cooldowns[0] is zero get bit 0x80 of activeB.
            if (cars[k] != source && cars[k].cooldowns[0] == 0) {
                cars[k].activeB |= 0x80;
            }
        }
    }

    public final void advance() {
        cars[0].triggerSpark();
    }

    private void moveUnit(int k) {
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
            if (abs(cars[other].styleIndex - cars[0].styleIndex) < 3) {
                cars[other].setHandicap(delta);
            } else {
                cars[other].setHandicap(0);
            }
        }
    }

    private void applySkill(int k) {
        // A full boost turns into status 4 only on the frame where frameCounter equals
        // GameData.idSeven, the value resetBattle starts it at.
        if (cars[k].getBoostLevel() == 100 && frameCounter == GameData.idSeven) {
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
        // Type is 1-based. Types above 28 map through difficultyTable and 24 to 28 share image 25.
        // Each image is loaded at most once.
        if (type > 28) {
            type = GameData.difficultyTable[type - 28] + 1;
        } else if (type > 23) {
            type = 25;
        }
        if (carImages2[type - 1] == null) {
            carImages2[type - 1] = loadImage(new StringBuffer().append("/res/car_").append(type).append(".png").toString());
        }
    }

    private Image carImage(int index) {
        // Indexes of 24 and above share the last slot.
        return carImages2[index < 24 ? index : 24];
    }

    public final void enqueueUnit(byte id, int priority) {
        for (int k = 0; k < rankOrder.length; k++) {
            // The id goes into the first free slot and is dropped if none is free.
            if (rankOrder[k] == -1) {
                rankOrder[k] = id;
                rankProgress[k] = priority;
                return;
            }
        }
    }

    // Inserts every unfinished car after the already placed ones, ordered by progress.
    public final void clearSelection() {
        // If no slot is free, scanning starts at the last slot.
        int last = rankOrder.length - 1;
        for (int k = 0; k < rankOrder.length; k++) {
            if (rankOrder[k] == -1) {
                last = k;
                break;
            }
        }
        for (int k = 0; k < cars.length; k++) {
            if (!cars[k].finished) {
                int progress = cars[k].getProgress();
                // Insertion keeps unfinished cars in ascending getProgress order, so an equal
                // value lands after the earlier car. Entries before the first free slot are never
                // moved.
                for (int slot = last; slot < rankProgress.length; slot++) {
                    if (rankOrder[slot] == -1) {
                        rankProgress[slot] = progress;
                        rankOrder[slot] = (byte) k;
                        break;
                    }
                    // Inserts before the first larger value and shifts every later entry, down to
                    // the next free slot, one place back.
                    if (rankProgress[slot] > progress) {
                        int shifted = rankProgress[slot];
                        rankProgress[slot] = progress;
                        byte prevId = rankOrder[slot];
                        rankOrder[slot] = (byte) k;
                        int j = slot + 1;
                        while (true) {
                            if (j >= rankProgress.length) {
                                break;
                            }
                            if (rankOrder[j] == -1) {
                                rankProgress[j] = shifted;
                                rankOrder[j] = prevId;
                                break;
                            }
                            int nextVal = rankProgress[j];
                            rankProgress[j] = shifted;
                            shifted = nextVal;
                            byte nextId = rankOrder[j];
                            rankOrder[j] = prevId;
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
        if (mode == 1 && cars.length == 4 && rankOrder[0] != 1 && rankOrder[0] != 0) {
            for (int k = 1; k < rankOrder.length; k++) {
                if (rankOrder[k] == 1) {
                    byte first = rankOrder[0];
                    rankOrder[0] = 1;
                    rankOrder[k] = first;
                    return;
                }
            }
        }
    }

    private void resetBattle() {
        for (int k = 0; k < rankOrder.length; k++) {
            rankOrder[k] = -1;
        }
        raceStage = 0;
        fadeHeight = 0;
        activeCount = 0;
        // Cars are reset and re-upgraded before layoutSlots.
        for (int k = cars.length - 1; k >= 0; k--) {
            cars[k].resetAll();
            cars[k].applyUpgrades();
        }
        layoutSlots();
        frameCounter = GameData.idSeven;
        phase = 0;
        gameState = 1;
        currentMode = -1;
        actionTime = 0L;
        hud.reset();
        track.reset();
        // In mode 2, selectedIndex must be a valid enemyStatTable row. A nonzero fifth entry
        // preloads skill 7 for the player; otherwise counts are cleared.
        if (mode == 2 && GameData.enemyStatTable[selectedIndex][4] != 0) {
            cars[0].queue[1][0] = 7;
            cars[0].queue[1][1] = 3;
        } else if (mode == 2) {
            for (int k = 0; k < counts.length; k++) {
                counts[k] = 0;
            }
        }
        highlightIndex = -1;
        comboCount = 0;
        comboStep = 0;
    }


}
