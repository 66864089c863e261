import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * One of the fourteen career levels: a script of story lines and races, played one entry at a
 * time. Each entry is one code of levelScripts:
 * 0 a story line, 2 a line that shakes the screen, 3 a line that gives the car in GIFTS,
 * 4 a line that flashes the screen, 10 + m a race on map m, 20 + m a test drive on map m, where
 * the car drives itself and races no one, and 1 the end of the level, always the last entry.
 * Maps are the 1-based numbers of the map files. A level must open with a line. A level with
 * no race (level 3) pays no reward and cannot be entered again once cleared.
 */
public final class LevelData {

    public static final byte[][] levelScripts = {
            {0, 0, 0, 11, 0, 0, 1},
            {0, 0, 0, 12, 0, 0, 1},
            {0, 0, 0, 4, 0, 1},
            {0, 0, 14, 0, 1},
            {3, 0, 21, 0, 4, 0, 11, 0, 1},
            {0, 0, 15, 0, 1},
            {4, 0, 13, 0, 2, 1},
            {0, 0, 16, 0, 1},
            {2, 0, 14, 0, 0, 1},
            {0, 0, 15, 0, 12, 0, 1},
            {0, 0, 16, 0, 1},
            {3, 23, 0, 4, 13, 0, 1},
            {4, 2, 0, 16, 0, 2, 1},
            {0, 0, 0, 11, 4, 0, 1}
    };

    /** Who says each line, as an index of GameData.characterNames; -1 on other entries. */
    private static final byte[][] SPEAKERS = {
            {13, 0, 1, -1, 1, 0, -1},
            {11, 2, 0, -1, 7, 2, -1},
            {3, 0, 3, 3, 0, -1},
            {9, 0, -1, 9, -1},
            {8, 0, -1, 8, 12, 8, -1, 0, -1},
            {4, 0, -1, 4, -1},
            {5, 1, -1, 5, 0, -1},
            {10, 0, -1, 10, -1},
            {13, 1, -1, 1, 0, -1},
            {11, 2, -1, 3, -1, 0, -1},
            {12, 4, -1, 4, -1},
            {8, -1, 0, 5, -1, 0, -1},
            {13, 0, 6, -1, 6, 5, -1},
            {11, 1, 0, -1, 7, 0, -1}
    };

    /** The text of each line; null on other entries. */
    private static final String[][] LINES = {
            {"哥哥离家两年了。韦天龙带着战车“异形”，报名参加了全国四驱车大赛。",
                    "哥哥，我一定会在赛场上找到你！",
                    "你就是新来的韦天龙？先和我跑一场，让我看看你的本事。",
                    null,
                    "跑得真不错！以后我们就是朋友了。",
                    "谢谢你，蓝玲。下一站就是预选赛了！",
                    null},
            {"哈哈，预选赛开始啦！今天来了好几位高手。",
                    "我是天蝎队的唐汉杰。新人，还是早点回家吧。",
                    "比过才知道！",
                    null,
                    "新人赢了！跑得太快了！",
                    "哼，这次只是你运气好。",
                    null},
            {"你就是在找哥哥的阿龙？我这里有一个消息。",
                    "是哥哥的消息吗？快告诉我！",
                    "别急，听我慢慢说。",
                    "有人在北边的山路上见过一辆黑色战车，车手很像你哥哥。",
                    "黑色战车……难道真的是哥哥？",
                    null},
            {"这一站是计时赛，必须在规定时间内跑完全程。",
                    "明白，我会一路全速冲刺！",
                    null,
                    "成绩有效。恭喜你，进入下一轮。",
                    null},
            {"天龙，这是我新做的战车，你拿去比赛吧。",
                    "谢谢爸爸！我马上试一试。",
                    null,
                    "不错，它很适合你。",
                    "韦超，你的儿子也来参加比赛了？真有意思。",
                    "霍震……我们之间的事，和孩子们无关。",
                    null,
                    "新战车果然厉害！",
                    null},
            {"我是飞鹰队的霍文。听说我们的父亲以前是搭档。",
                    "那我们就在赛道上比一比吧。",
                    null,
                    "你的车开得很有意思。下次我不会再输给你。",
                    null},
            {"魔蝠队的K。黑魔大人想看看你有多少本事。",
                    "阿龙小心，魔蝠队比赛从来不讲规矩！",
                    null,
                    "有点意思。不过真正的比赛还在后面。",
                    "站住！你们是不是见过我哥哥？",
                    null},
            {"小子，这条山路是我们的地盘。想过去，先赢了我再说。",
                    "我要去找哥哥，谁也拦不住我！",
                    null,
                    "好吧，我说话算话。那辆黑车往港口那边开走了。",
                    null},
            {"一场意外中，天龙的手受了伤，这场比赛不能上场。",
                    "阿龙，你好好休息，这一场交给我！",
                    null,
                    "我赢了！阿龙，我们一起去决赛吧。",
                    "蓝玲，谢谢你。",
                    null},
            {"哈哈，复赛开始啦！老对手们又见面了。",
                    "上次是我大意了，这次可不会再输。",
                    null,
                    "换个赛道再跑一场吧，我也想认真比一次。",
                    null,
                    "你们都是很强的车手，和你们比赛真开心。",
                    null},
            {"霍文，这场比赛你必须赢，不要给霍家丢脸。",
                    "父亲，我会用自己的方式去比赛。",
                    null,
                    "韦天龙，是你让我明白了比赛的乐趣。",
                    null},
            {"天龙，决赛前把这辆车也带上吧。",
                    null,
                    "好快的车！这下我有信心了。",
                    "半决赛见。黑魔大人为你准备了一个惊喜。",
                    null,
                    "哥哥，我离你越来越近了。",
                    null},
            {"半决赛的赛道上，出现了一辆黑色战车。",
                    "那是……哥哥！",
                    "我不认识你。我现在是魔蝠队的车手。",
                    null,
                    "你……真的是天龙？",
                    "天飞，该走了。黑魔大人还在等你。",
                    null},
            {"哈哈，全国大赛的决赛就要开始啦！",
                    "阿龙加油！大家都在看着你。",
                    "我要赢下决赛，再把哥哥带回家！",
                    null,
                    "冠军！韦天龙是冠军！",
                    "哥哥，不管多久，我都会等你回来。",
                    null}
    };

    /**
     * The races of each level in script order, test drives left out:
     * {player car, must win, opponent car ids...}. Player car 0 is the player's own chosen car,
     * 2 and 3 are cars of character 0, and any other car is driven by character 1.
     */
    private static final byte[][][] RACES = {
            {{0, 1, 5, 30}},
            {{0, 1, 8, 31, 32}},
            {},
            {{0, 0, 30, 35}},
            {{2, 1, 36, 37}},
            {{0, 0, 14, 36, 37}},
            {{0, 1, 17, 25, 27}},
            {{0, 0, 38, 25, 33}},
            {{5, 1, 8, 11, 31}},
            {{0, 1, 9, 12, 32}, {0, 1, 12, 35}},
            {{0, 0, 15, 36, 37}},
            {{3, 1, 18, 25, 27}},
            {{0, 1, 20, 17, 25}},
            {{0, 1, 20, 18, 15, 12, 9}}
    };

    /** The car each level's gift line hands over, 0 where there is none. */
    private static final byte[] GIFTS = {0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 3, 0, 0};

    public int levelIndex = 0;
    /** The speakers of this level that have a portrait, each once. */
    public byte[] characterIds = null;
    /** The car of the last gift line shown. */
    public byte giftCar = 0;
    /** 1 when character 0 drives the current race, 0 when character 1 does. */
    public byte variant = 1;

    private int entry = 0;
    private boolean shown = false;
    private boolean over = false;
    private int map = 1;
    private int raceCount = 0;
    private int raceType = 0;

    /** Holds no level; the task list makes one before it draws with drawDigit. */
    public LevelData() {
    }

    public LevelData(int level) {
        levelIndex = level;
        map = mapAt(0);
        byte[] found = new byte[SPEAKERS[level].length];
        int count = 0;
        for (int i = 0; i < SPEAKERS[level].length; i++) {
            byte speaker = SPEAKERS[level][i];
            // The audience (7) and the narrator (13) have no portrait.
            if (speaker < 0 || speaker == 7 || speaker == 13) {
                continue;
            }
            int k = 0;
            while (k < count && found[k] != speaker) {
                k++;
            }
            if (k == count) {
                found[count++] = speaker;
            }
        }
        characterIds = new byte[count];
        System.arraycopy(found, 0, characterIds, 0, count);
    }

    /**
     * Moves the story on. A shown line stays until fire is pressed. Returns 1 at the end of the
     * level, 10 + m when the scene must move to map m first, or the code of a line as it is
     * first shown (0, 2 shake, 3 gift car in giftCar, 4 flash). Reaching a race returns 0
     * and makes raceReached true.
     */
    public int step(boolean fire) {
        if (shown) {
            if (!fire) {
                return 0;
            }
            entry++;
            shown = false;
        }
        int tile = levelScripts[levelIndex][entry];
        if (tile == 1) {
            return 1;
        }
        if (tile > 9) {
            if (tile % 10 != map) {
                map = tile % 10;
                return 10 + map;
            }
            startRace(tile);
            return 0;
        }
        shown = true;
        if (tile == 3) {
            giftCar = GIFTS[levelIndex];
        }
        return tile;
    }

    /**
     * Passes one entry without showing it, for a level played again. Returns 2 while a race is
     * next and 1 at the end, which it does not pass, and 0 for a line. A gift line still hands
     * over its car.
     */
    public int skipEntry(GameScreen game) {
        int tile = levelScripts[levelIndex][entry];
        if (tile == 1) {
            return 1;
        }
        if (tile > 9) {
            return 2;
        }
        if (tile == 3) {
            game.addOwnedCar(GIFTS[levelIndex]);
        }
        entry++;
        shown = false;
        return 0;
    }

    /**
     * Skips the story up to the next race. Returns 1 when the level ends first, 10 + m when that
     * race is on another map m, and 0 when the next step can start it. Gift lines passed hand
     * over their car (addOwnedCar ignores a car already owned).
     */
    public int skipToRace(GameScreen game) {
        byte[] tiles = levelScripts[levelIndex];
        while (tiles[entry] != 1 && tiles[entry] < 10) {
            if (tiles[entry] == 3) {
                game.addOwnedCar(GIFTS[levelIndex]);
            }
            entry++;
            shown = false;
        }
        int tile = tiles[entry];
        if (tile == 1) {
            return 1;
        }
        if (tile % 10 != map) {
            map = tile % 10;
            return 10 + map;
        }
        return 0;
    }

    private void startRace(int tile) {
        raceType = tile > 20 ? 5 : 0;
        // A test drive uses the car of the race after it.
        int car = getPlayerCar(raceCount);
        variant = (byte) (car == 0 || car == 2 || car == 3 ? 1 : 0);
        if (raceType != 5) {
            raceCount++;
        }
        entry++;
        over = true;
    }

    /** True once when the story has reached a race; the story goes on after it. */
    public boolean raceReached() {
        if (over) {
            over = false;
            return true;
        }
        return false;
    }

    /** The map on screen after entry k; before the first race it is that race's map. */
    public int mapAt(int k) {
        byte[] tiles = levelScripts[levelIndex];
        int m = 1;
        for (int i = 0; i < tiles.length; i++) {
            if (tiles[i] > 9) {
                m = tiles[i] % 10;
                break;
            }
        }
        for (int i = 0; i <= k && i < tiles.length; i++) {
            if (tiles[i] > 9) {
                m = tiles[i] % 10;
            }
        }
        return m;
    }

    /** 5 when the current race is a test drive, with the player alone, else 0. */
    public int getType() {
        return raceType;
    }

    /** The car the player drives in race round; 0 is the player's own car. */
    public int getPlayerCar(int round) {
        return round < RACES[levelIndex].length ? RACES[levelIndex][round][0] : 0;
    }

    /** Non-zero when race round must be won to go on. */
    public int getRoundStatus(int round) {
        return round < RACES[levelIndex].length ? RACES[levelIndex][round][1] : 0;
    }

    /** The car ids of the opponents in race round, or null past the last race. */
    public int[] getOpponents(int round) {
        if (round >= RACES[levelIndex].length) {
            return null;
        }
        byte[] race = RACES[levelIndex][round];
        int[] ids = new int[race.length - 2];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = race[i + 2];
        }
        return ids;
    }

    /** Non-zero when no race from round on uses the player's own car, so none need be chosen. */
    public int noOwnCarFrom(int round) {
        for (int i = round; i < RACES[levelIndex].length; i++) {
            if (RACES[levelIndex][i][0] == 0) {
                return 0;
            }
        }
        return 1;
    }

    /**
     * Draws the current line in the box: the speaker's name, then the text wrapped to width w.
     * Returns the speaker, or -1 when no line is up. While the speaker differs from selected, the
     * shown speaker, nothing is drawn, so the portrait comes in before the text.
     */
    public byte drawSpeech(Graphics g, int x, int y, int w, int h, int selected) {
        int tile = levelScripts[levelIndex][entry];
        if (over || tile == 1 || tile > 9) {
            return -1;
        }
        byte speaker = SPEAKERS[levelIndex][entry];
        if (speaker != selected) {
            return speaker;
        }
        Font font = g.getFont();
        int lineHeight = font.getHeight() + 2;
        int top = y;
        if (speaker != 13) {
            g.setColor(GameData.goldColor);
            g.drawString(GameData.characterNames[speaker], x, top, Graphics.TOP | Graphics.LEFT);
            top += lineHeight;
        }
        String text = LINES[levelIndex][entry];
        g.setColor(0xFFFFFF);
        int start = 0;
        while (start < text.length() && top + font.getHeight() <= y + h) {
            int end = start + 1;
            while (end < text.length() && font.substringWidth(text, start, end + 1 - start) <= w) {
                end++;
            }
            g.drawSubstring(text, start, end - start, x, top, Graphics.TOP | Graphics.LEFT);
            top += lineHeight;
            start = end;
        }
        return speaker;
    }

    /** Draws a number as text with a shadow, its top left at x, y. */
    public static void drawDigit(Graphics g, int x, int y, int number) {
        String text = String.valueOf(number);
        g.setColor(GameData.brownColor);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
        g.setColor(GameData.goldColor);
        g.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
    }
}
