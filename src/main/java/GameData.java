/**
 * Holds the game's static text and lookup tables. Many tables are read side by side by index, so
 * their lengths must stay in step: the upgrade tables have seven groups, the mission tables thirty
 * rows, and carPrices and unlockedFlags twenty-four entries each. Most fields are public and
 * non-final, so any class can replace them at run time.
 */
public final class GameData {
    /**
     * Static fields are initialised in the order they are written. Each post-increment below
     * therefore runs top to bottom, and each id takes the counter's value before the bump. The ids
     * come from this runtime expression rather than a literal, so they cannot be switch case
     * labels; callers must compare them with ==.
     */
    private static int idCounter = 1;

    // Sequential ids, starting at 1.
    public static final int titleScreenId = idCounter++;
    /**
     * This is the second line, so its value is 2. Inserting or reordering any line in this block
     * renumbers every id after it. Bare numbers written elsewhere, such as the 13, 14, 15 and 18
     * quoted in comments below, would then no longer match.
     */
    public static final int menuScreenId = idCounter++;
    public static final int loadingScreenId = idCounter++;
    public static final int buyCarScreenId = idCounter++;
    public static final int partShopScreenId = idCounter++;
    public static final int tuningScreenId = idCounter++;
    public static final int raceScreenId = idCounter++;
    public static final int tracksScreenId = idCounter++;
    public static final int introScreenId = idCounter++;
    public static final int careerScreenId = idCounter++;
    public static final int tasksScreenId = idCounter++;
    public static final int preRaceScreenId = idCounter++;
    public static final int raceLoadScreenId = idCounter++;
    public static final int storyReturnScreenId = idCounter++;
    public static final int mapChangeScreenId = idCounter++;
    public static final int endingScreenId = idCounter++;
    public static final int musicPromptScreenId = idCounter++;
    /**
     * This is the eighteenth and last id, so 18, and it leaves the counter at 19. The ids cover 1
     * to 18; 0 is never assigned.
     */
    public static final int demoScreenId = idCounter++;

    /**
     * Screen names used by the callers. Each one copies an id above, so these lines must stay
     * below the ids; like the ids, they are not compile-time constants.
     */
    public static final int SCREEN_TITLE = titleScreenId;
    /**
     * Same int as menuScreenId, 2, so the two names are interchangeable in any == test.
     */
    public static final int SCREEN_MENU = menuScreenId;
    public static final int SCREEN_LOADING = loadingScreenId;
    public static final int SCREEN_BUY_CAR = buyCarScreenId;
    public static final int SCREEN_PART_SHOP = partShopScreenId;
    public static final int SCREEN_TUNING = tuningScreenId;
    /**
     * The value is 7. STATE_SELECTED below carries the same value, so a caller cannot tell the two
     * apart by value.
     */
    public static final int SCREEN_RACE = raceScreenId;
    public static final int SCREEN_TRACKS = tracksScreenId;
    public static final int SCREEN_INTRO = introScreenId;
    /**
     * The value is 10; continueScreen and BACK_TO_CAREER hold the same number.
     */
    public static final int SCREEN_CAREER = careerScreenId;
    /**
     * The value is 11; completedScreen and BACK_TO_TASKS share it.
     */
    public static final int SCREEN_TASKS = tasksScreenId;
    public static final int SCREEN_PRE_RACE = preRaceScreenId;
    // Story over: load the race images (13). A map change mid-stage loads screen 15.
    public static final int SCREEN_RACE_LOAD = raceLoadScreenId;
    public static final int SCREEN_MAP_CHANGE = mapChangeScreenId;
    public static final int SCREEN_ENDING = endingScreenId;
    /**
     * START is the music prompt screen, 17, not the title (1); bootScreen repeats that value.
     */
    public static final int SCREEN_START = musicPromptScreenId;
    public static final int SCREEN_DEMO = demoScreenId;

    public static final int bootScreen = musicPromptScreenId;
    /**
     * startScreen is the tracks screen, 8, not the title or the music prompt.
     */
    public static final int startScreen = tracksScreenId;
    public static final int continueScreen = careerScreenId;
    public static final int introScreen = introScreenId;
    /**
     * backScreen is the menu, 2, the same value as SCREEN_MENU and BACK_TO_MENU.
     */
    public static final int backScreen = menuScreenId;
    // After a career race round: back to the story with the race images released (14).
    public static final int afterRoundScreen = storyReturnScreenId;
    public static final int completedScreen = tasksScreenId;

    // Music prompt answered: the demo race (18); demo over: the title (1).
    public static final int TO_DEMO = demoScreenId;
    public static final int TO_TITLE = titleScreenId;
    // Where the pre-race car choice goes: back by mode (0, 1, 2) or on to the race.
    public static final int BACK_TO_MENU = menuScreenId;
    public static final int BACK_TO_CAREER = careerScreenId;
    public static final int BACK_TO_TASKS = tasksScreenId;
    public static final int STATE_SELECTED = raceScreenId;

    /**
     * There are three pages: the story opening, an explanation of the seven car stats, and the key
     * controls. The stats page lists stamina before acceleration, while statLabels puts
     * acceleration first. The two therefore cannot be read side by side by index.
     */
    public static String[] introTexts =
            {"当年，少年迷你四驱车天才韦天飞夺得了全国迷你四驱车大赛的冠军，没想到竟间接导致同是迷你四驱车研发专家的父亲韦超和合作伙伴霍震二人的决裂，一场火灾，更令韦超陷入人生的低谷，韦天飞为挽救父亲和家庭，毅然离家出走，只留下自己心爱的冠军战车 “异形”给最疼爱的弟弟韦天龙。两年过去，对韦天龙来说，哥哥的出走，始终是一个谜……\n",
                    "赛车属性：\n"+" 速度：车子在正常情况下的最大时速。\n"+
                    "马力：在使用了氮气之后车子的最大时速。\n"+"操控：车子的拐弯性能。耐久：车子的耐撞能力。\n"+
                    "持久力：车子的氮气增长速度。\n"+"加速度：车速提升到最大速度所需要的时间。\n"+"撞击力：当车子撞向对手可将对手车子撞飞的几率。\n",
                    "操作介绍\n"+"数字键4：赛车向左移动\n"+"数字键6：赛车向右移动\n"+"数字键1/3：道具切换\n"+
                    "数字键5：道具释放\n"+"数字键8：刹车\n"+"数字键2：氮气加速\n"+"数字键0：角色技\n"+"左软键：菜单\n"+"右软键：暂停\n"};
    /**
     * Six entries; each starts with @, a number and a line break. The numbers run 0, 1, 2, 4, 6,
     * 7, skipping 3 and 5, the two ids itemThresholds never draws. The entry index is therefore
     * not the item id: index 3 holds item 4 and index 5 holds item 7.
     */
    public static String[] itemDescriptions = {"@0\n防护罩:使用后可使赛车在5秒内处于无敌状态，可防御一切攻击\n",
                                               "@1\n氮气瓶:使用后可增加车辆50%的氮气值\n","@2\n斗气瓶:使用后可增加人物增加50%的斗气值\n",
                                               "@4\n死亡光线:使用后可将前方一名对手赛车炸飞\n","@6\n恶魔光线:使用后可使前方一名对手赛车在10秒内方向左右颠倒\n",
                                               "@7\n闪电风暴:使用后可将所有赛车全部击飞\n"};

    public static String helpTitle = "帮助说明";
    public static String partsShopWelcome = "欢迎光临四驱零件商店";
    public static String carShopWelcome = "欢迎光临四驱赛车商店";
    /**
     * Five pieces of contact text. The phone label and its digits are split across entries 1 and
     * 2, so those two must change together.
     */
    public static String[] companyInfo = {"示例游戏工作室","客服电话：000-","00000000","客服EMAIL：","support@studio.example"};

    public static String cannotReenter = "无法再次进入";
    public static String musicPrompt = "是否开启音乐？";
    public static String exitConfirm = "确定要退出游戏？";
    public static String returnMenuConfirm = "确定返回主菜单?";
    public static String confirmText = "确定";
    public static String backText = "返回";
    public static String yesText = "是";
    public static String noText = "否";
    public static String menuText = "菜单";
    public static String onText = "开";
    public static String offText = "关";

    /**
     * The order fixes each tab's index: 0 buys cars, 1 buys parts, 2 is car tuning.
     */
    public static String[] shopCategories = {"赛车购买", "零件购买", "赛车改装"};
    public static String buyText = "买";
    public static String sellText = "卖";
    public static String bountyTaskText = "赏金任务";
    public static String newGameText = "新的游戏";
    public static String continueGameText = "继续游戏";
    public static String skipText = "跳过";
    public static String pauseText = "暂停";
    public static String quitGameText = "退出游戏";
    public static String restartText = "重新开始";
    public static String enterGameText = "进入游戏";
    public static String partsShopText = "配件商店";
    public static String rankingText = "排行榜";
    public static String priceText = "价格";
    public static String partNameText = "配件名";
    public static String partIntroLabel = "配件介绍:";
    public static String applyAllPrompt = "是否应用于所有车辆？";
    public static String insufficientCoinsText = "金币不足";
    public static String buySuccessText = "购买成功";
    public static String replaceSuccessText = "更换成功";
    public static String replaceAllSuccessText = "全部更换成功";
    public static String alreadyBoughtText = "已购买";
    public static String noneText = "无";
    /**
     * A full-width dash, as wide as the Chinese characters printed around it.
     */
    public static String dashText = "－";
    public static String levelRewardLabel = "过关奖励:";
    public static String goldText = "金";
    public static String buyConfirmPrompt = "是否确定购买？";
    public static String unequipPrompt = "是否解除装备?";

    /**
     * Three post-race choices in display order: race again, back to the character screen, back to
     * the main menu.
     */
    public static String[] afterRaceOptions = {"再战一次", "返回角色界面", "返回主菜单"};
    /**
     * Ten menu labels. Index order decides which slot each label fills, so inserting an entry
     * shifts every label after it.
     */
    public static String[] menuOptions = {"游戏帮助", "游戏设置", "回主菜单", "无限氮气",
                                           "无限斗气", "无限防护", "退出比赛", "白金购物卡",
                                           "20000金币", "联网挑战"};
    /**
     * Entry 0 asks whether to retry the challenge and keeps a trailing space; entry 1 reads return
     * to the big map.
     */
    public static String[] retryPrompts = {"是否重新挑战? ", "返回大地图"};
    /**
     * Index 0 is the pass label and index 1 the fail label; both are padded with a space on each
     * side.
     */
    public static String[] taskResultLabels = {" 任务通过 ", " 任务失败 "};
    /**
     * Column headings in order: rank, time, player name.
     */
    public static String[] rankingHeaders = {"名次", "时间", "玩家名"};
    /**
     * Four resource paths, all under /midi/: an opening track, a menu track and two in-game
     * tracks.
     */
    public static String[] midiPaths = {"/midi/open.mid","/midi/menu.mid",
    "/midi/game1.mid","/midi/game2.mid"};
    /**
     * Warns that a new game wipes every record, including coins and bought cars, and asks whether
     * to continue.
     */
    public static String newGameWarning = "警告:新游戏将清除所有纪录,包括金币,已购买的赛车等等,是否继续?";
    public static String storyEnding = "故事到这里并没有就此尾声。究竟韦天飞何时才能摆脱黑魔的魔掌，究竟韦天龙能否战胜其他的赛手在全国大赛的舞台上展现光芒。这一切的一切将会在下一个版本中揭晓，尽请期待！";
    public static String chapterEndText = "本章完";
    /**
     * The first five labels name the conditions the mission texts set: time limit, skill use,
     * collisions, attacks on rivals and coins needed. Entry 5 is a slash separator, entry 6 says
     * first place is required, and entry 7 is the seconds suffix.
     */
    public static String[] raceRules = {"规定时间：", "使用技能：", "发生碰撞：", "攻击对手：", "金币需求：","/","需获得第一名","s"};
    /**
     * The keys named here agree with the controls page of introTexts: 5 uses an item, 2 fires
     * nitro, 0 the skill, 1 and 3 switch items. The last hint says a boost line gives two seconds
     * at top horsepower.
     */
    public static String[] operationHints = {"按5键使用道具", "按2键氮气加速", "按0键使用技能", "按1,3键切换道具", "加速线－2秒内最大马力行驶"};
    public static String autoDrivingText = "自动试车中";
    public static String nameFormTitle = "新纪录";

    public static String pressAnyKeyText = "按任意键继续";

    /**
     * Fourteen names. The first seven follow the same order as characterBios; among the rest,
     * index 7 is the audience and index 13 the narrator.
     */
    public static String[] characterNames =
            {"韦天龙", "蓝玲", "唐汉杰", "高小曼", "霍文", "K", "韦天飞", "观众","韦博士","岑海",
             "伟老大","哈哈先生","霍震","旁白"};

    /**
     * Thirty-two rows of one to five bytes, with values from -1 up to 43. The rows are ragged, so
     * a reader must use each row's own length rather than a fixed width.
     */
    public static byte[][] nameGlyphs = {
            {0, 1, 2}, {4, 5}, {6, 7, 8}, {9, 10, 11}, {12, 13}, {14}, {0, 1, 3}, {15, 16},
            {3, 1, 17, 2}, {18, 19, 17, 2}, {-1, -1, 17, 2}, {18, 20}, {21, 22, 23}, {-1, 1, 23},
            {24, 1, 25}, {26, 25, 27, 28}, {-1, -1, 26, 25}, {30, 19, 31}, {32, 31, 28},
            {-1, -1, 27, 28, 31}, {33, 34, 35, 36}, {22, 34, 35, 36}, {-1, -1, 35, 36},
            {26, 24, 17, 37}, {38, 39, 17, 37}, {1, -1, 26, 37}, {40, 41, 17, 2},
            {-1, -1, -1, 2}, {-1, 22, -1, -1}, {-1, 1, 26, -1}, {24, -1, -1, -1},
            {29, 43, 42}
    };

    /**
     * Progress and rankings use two different store names. Data written under one name is not
     * found under the other, so renaming either leaves earlier saves behind.
     */
    public static String gameRecordStoreName = "gamerms";
    public static String rankingRecordStoreName = "randrms";

    /**
     * Seven groups: six of five names and a last one of three. upgradeEffectTable and upgradePartPrices
     * repeat this exact shape (5, 5, 5, 5, 5, 5, 3), and upgradePartLevels has one column per
     * group. Adding or removing an entry here means changing all three.
     */
    public static String[][] upgradePartNames = {
            {"20mm导向轮", "19mm导向轮", "18mm导向轮", "18mm导向皮", "旋风油脂滑动导向轮"},
            {"高级四驱轮胎", "四驱车专用轮胎", "战龙升级轮胎", "飞龙升级轮胎", "战龙车轮套件"},
            {"高级润滑油", "四驱车专用轮胎水", "马达齿轮润滑油", "高速轴承油", "超速轴承油"},
            {"战龙龙凤装", "超级战龙龙凤装", "战龙纤维龙凤装", "复合式龙凤装", "超合金龙凤装"},
            {"600毫安", "1300毫安", "1600毫安", "2000毫安", "高性能充电器"},
            {"惊变", "怒火", "电光", "光影痕", "速战霸龙"},
            {"威霸1号", "威霸2号", "能量汰钢片"}
    };

    /**
     * Each column is a group of upgradePartNames, and each value is a valid part index in that
     * group. Row 0 is the first part (0). Row 1 is the middle part: 2 of 0 to 4, or 1 of 0 to 2.
     * Row 2 is the last part: 4, or 2 for the three-part group.
     */
    public static byte[][] upgradePartLevels = {
            {0, 0, 0, 0, 0, 0, 0},
            {2, 2, 2, 2, 2, 2, 1},
            {4, 4, 4, 4, 4, 4, 2}
    };
    /**
     * Seven labels. Index 0 to 6 is the stat number that upgradeEffectTable pairs with each
     * amount. carBaseStats rows and statBarOffsets also hold seven values each.
     */
    public static String[] statLabels = {"速度:", "马力:", "操控:", "耐久:", "加速度:", "持久:", "撞击:"};

    /**
     * Each part is a list of (stat index, amount) pairs, with the index pointing into statLabels,
     * so every shown entry has even length. For example, group 3 part 2, {3, 20, 6, 20}, gives 20
     * to durability (3) and 20 to impact (6). Group 6 part 2, {2, 90, 0, 60, 1, 90}, touches
     * handling, speed and horsepower. In every group the amounts rise with the part index, as
     * upgradePartPrices does.
     */
    public static short[][][] upgradeEffectTable = {
            {{2, 10}, {2, 25}, {2, 50}, {2, 80}, {2, 120}},
            {{0, 10}, {0, 20}, {0, 35}, {0, 60}, {0, 90}},
            {{4, 10}, {4, 20}, {4, 40}, {4, 60}, {4, 120}},
            {{3, 5, 6, 5}, {3, 10, 6, 10}, {3, 20, 6, 20}, {3, 40, 6, 40}, {3, 60, 6, 60}},
            {{5, 10}, {5, 25}, {5, 50}, {5, 80}, {5, 120}},
            {{1, 10}, {1, 25}, {1, 50}, {1, 80}, {1, 120}},
            {{2, 30, 0, 20, 1, 30}, {2, 50, 0, 35, 1, 50}, {2, 90, 0, 60, 1, 90}}
    };
    /**
     * The six five-part groups share one price ladder from 500 to 40000. The three-part group
     * costs 20000, 50000 and 99999. int is required because 40000 and above exceed short's 32767
     * limit.
     */
    public static int[][] upgradePartPrices = {
            {500, 2000, 6000, 15000, 40000},
            {500, 2000, 6000, 15000, 40000},
            {500, 2000, 6000, 15000, 40000},
            {500, 2000, 6000, 15000, 40000},
            {500, 2000, 6000, 15000, 40000},
            {500, 2000, 6000, 15000, 40000},
            {20000, 50000, 99999}
    };

    /**
     * Thirty-eight rows of seven values, the same count as statLabels; they are stored as short
     * because values reach 600. That is more rows than the 24 entries of carPrices and
     * unlockedFlags. Rows 0 to 3 rise in first value (400, 450, 480, 540). From row 4 to 18 the
     * rows form triples in which every value rises; rows 4, 5 and 6, for example, start 380, 430
     * and 490.
     */
    public static final short[][] carBaseStats = {
            {400, 320, 250, 260, 360, 300, 240},
            {450, 360, 330, 340, 380, 380, 320},
            {480, 400, 380, 420, 420, 420, 420},
            {540, 460, 460, 500, 470, 470, 470},
            {380, 320, 400, 360, 300, 320, 360},
            {430, 360, 450, 410, 350, 370, 410},
            {490, 410, 510, 470, 410, 430, 470},
            {390, 350, 300, 300, 370, 350, 350},
            {440, 390, 350, 350, 420, 400, 400},
            {500, 440, 410, 410, 480, 460, 460},
            {370, 330, 250, 420, 300, 300, 340},
            {420, 370, 300, 470, 350, 350, 390},
            {480, 420, 360, 530, 410, 410, 450},
            {420, 380, 280, 280, 400, 320, 280},
            {470, 420, 330, 330, 450, 370, 330},
            {530, 470, 390, 390, 510, 430, 390},
            {390, 340, 300, 330, 330, 380, 420},
            {440, 380, 350, 390, 390, 430, 470},
            {500, 430, 410, 450, 450, 490, 530},
            {450, 380, 360, 360, 400, 400, 400},
            {550, 480, 460, 460, 500, 500, 500},
            {590, 520, 440, 440, 600, 530, 450},
            {530, 450, 420, 600, 450, 550, 450},
            {550, 490, 480, 440, 520, 510, 600},
            {300, 300, 250, 200, 300, 250, 200},
            {300, 300, 250, 200, 250, 250, 200},
            {340, 340, 250, 250, 300, 300, 250},
            {340, 340, 250, 250, 300, 300, 250},
            {380, 380, 290, 290, 340, 340, 290},
            {260, 260, 220, 170, 220, 220, 170},
            {260, 260, 220, 170, 220, 220, 170},
            {260, 260, 220, 170, 220, 220, 170},
            {340, 340, 250, 250, 300, 300, 250},
            {340, 340, 250, 250, 300, 300, 250},
            {340, 340, 250, 250, 300, 300, 250},
            {380, 380, 290, 290, 340, 340, 290},
            {380, 380, 290, 290, 340, 340, 290},
            {380, 380, 290, 290, 340, 340, 290}
    };

    /**
     * Nine entries, with values between 4 and 19. Each stays below 24, so it is a valid index into
     * carPrices and unlockedFlags as well as carBaseStats.
     */
    public static final byte[] storyCarKinds = {4, 13, 10, 7, 13, 10, 5, 8, 19};

    /**
     * Most ...Rects tables hold four values per entry. panelPositions, effectSpriteRects,
     * titleFramePositions, levelMapPositions and headPositions hold two, missEffectRects five and skillBadgeRects
     * six, so entries cannot be swapped between tables.
     */
    public static final short[][] raceMessageRects = {
            {10, 4, 30, 58}, {50, 0, 49, 62},
            {104, 0, 44, 62}, {0, 62, 96, 45}, {97, 63, 69, 27},
            {97, 91, 85, 26}, {148, 0, 40, 47}, {189, 1, 42, 43}
    };

    /**
     * Twenty-two rectangles; entries 9 to 19 grow steadily from 2 by 11 to 32 by 18. Entry 6, 64
     * by 11 at (65, 77), covers the strip where numberSpriteRects places its ten digits: x 65 to
     * 129, y 77, height 11.
     */
    public static final short[][] hudSpriteRects = {
            {115, 21, 53, 19}, {35, 60, 28, 28}, {115, 41, 84, 22},
            {115, 0, 119, 40}, {35, 89, 48, 6}, {84, 92, 48, 6},
            {65, 77, 64, 11}, {64, 60, 16, 16},
            {0, 60, 34, 34},
            {131, 64, 2, 11}, {135, 65, 10, 6}, {146, 64, 12, 7},
            {135, 72, 14, 8}, {159, 64, 16, 9}, {130, 81, 18, 10},
            {150, 75, 20, 11}, {200, 42, 22, 12}, {200, 55, 24, 14},
            {171, 74, 26, 15}, {198, 71, 32, 18},
            {0, 0, 112, 23}, {88, 0, 14, 23}
    };
    /**
     * These are the same ten entries as moneyDigitRects with 65 added to the first value and 77 to
     * the second. Entry 1 also differs in its third value: 5 here, 4 there.
     */
    public static final short[][] numberSpriteRects = {
            {65, 77, 5, 11}, {71, 77, 5, 11}, {77, 77, 5, 11}, {84, 77, 5, 11},
            {90, 77, 7, 11}, {98, 77, 5, 11}, {105, 77, 5, 11}, {111, 77, 5, 11},
            {117, 77, 5, 11}, {124, 77, 5, 11}
    };
    /**
     * Ten cells on one row 11 pixels high. Each x lies beyond the previous x plus width (0 + 5 <
     * 6, 6 + 4 < 12), so neighbours never overlap. No value exceeds 59, inside byte range.
     */
    public static final byte[][] moneyDigitRects =
 {
            {0, 0, 5, 11}, {6, 0, 4, 11}, {12, 0, 5, 11}, {19, 0, 5, 11},
            {25, 0, 7, 11}, {33, 0, 5, 11}, {40, 0, 5, 11}, {46, 0, 5, 11},
            {52, 0, 5, 11}, {59, 0, 5, 11}
    };
    /**
     * Two rows of cells: three 23 pixels high at y 0, then four 19 high at y 24, one pixel below
     * the first row.
     */
    public static final byte[][] lapCounterRects = {
            {0, 0, 14, 23}, {15, 0, 18, 23}, {34, 0, 19, 23},
            {0, 24, 10, 19}, {11, 24, 11, 19}, {23, 24, 15, 19}, {39, 24, 16, 19}
    };
    /**
     * Eleven cells, with a largest value of 106. A new coordinate above 127 would need this table
     * widened from byte to short.
     */
    public static final byte[][] wordRects = {
            {0, 0, 39, 10}, {40, 0, 39, 10}, {80, 0, 26, 10},
            {0, 11, 39, 10}, {80, 32, 26, 10}, {41, 11, 64, 10},
            {0, 22, 52, 9}, {80, 22, 26, 9}, {53, 22, 26, 9},
            {53, 33, 26, 9}, {0, 32, 53, 10}
    };
    /**
     * The first three badges (26 to 29 by 18 or 19) are larger than the five that follow (12 to 14
     * by 15 or 16).
     */
    public static final short[][] rankBadgeRects = {
            {0, 0, 26, 19}, {27, 1, 29, 18}, {57, 1, 29, 18},
            {87, 4, 12, 15}, {100, 3, 13, 16}, {114, 3, 14, 16},
            {128, 4, 13, 15}, {142, 4, 13, 15}
    };
    /**
     * Twenty-two rectangles. Values such as height 320 and y 463 exceed byte range, hence short.
     */
    public static short[][] partsSpriteRects = {
            {0, 0, 240, 142}, {0, 143, 126, 96}, {128, 152, 114, 71},
            {243, 0, 16, 320}, {2, 241, 42, 19}, {2, 383, 206, 43},
            {0, 264, 24, 20}, {6, 293, 18, 19}, {47, 241, 52, 52},
            {101, 242, 61, 42}, {162, 226, 72, 22}, {172, 260, 52, 3},
            {172, 267, 18, 12}, {167, 287, 75, 22}, {134, 312, 100, 45},
            {35, 297, 91, 15}, {36, 318, 90, 16}, {35, 343, 91, 15},
            {35, 363, 90, 18}, {90, 463, 27, 27}, {1, 428, 83, 63},
            {86, 430, 23, 26}
    };
    /**
     * Twenty-two rectangles; the widest are entries 20 and 21, at 240 across.
     */
    public static short[][] shopPanelRects = {
            {0, 1, 230, 86}, {0, 89, 230, 15}, {0, 106, 230, 24},
            {0, 131, 20, 6}, {0, 139, 20, 18}, {0, 158, 20, 17},
            {21, 152, 75, 20}, {21, 131, 75, 20}, {97, 131, 55, 11},
            {98, 165, 55, 12}, {97, 143, 55, 10}, {98, 154, 54, 10},
            {158, 131, 15, 15}, {156, 150, 18, 25}, {175, 131, 28, 25},
            {177, 159, 18, 17}, {0, 179, 219, 32}, {0, 214, 160, 12},
            {0, 228, 54, 20}, {56, 228, 54, 20}, {0, 249, 240, 39},
            {0, 289, 240, 44}
    };
    /**
     * Twenty-eight rectangles, mostly 57 or 58 by 15 or 16, or 29 by 16, with a few other sizes
     * near the end.
     */
    public static short[][] menuRects = {
            {0, 17, 57, 16}, {62, 17, 57, 16}, {0, 0, 58, 16},
            {59, 0, 58, 16}, {0, 85, 44, 16}, {45, 85, 44, 16},
            {0, 35, 57, 15}, {62, 35, 57, 15}, {0, 51, 29, 16},
            {30, 51, 29, 16}, {60, 51, 29, 16}, {90, 51, 29, 16},
            {0, 68, 29, 16}, {30, 68, 29, 16}, {60, 68, 29, 16},
            {90, 68, 29, 16}, {120, 0, 58, 16}, {120, 17, 58, 16},
            {120, 34, 58, 16}, {120, 51, 58, 16}, {179, 0, 46, 20},
            {179, 21, 46, 20}, {179, 42, 46, 20}, {179, 63, 46, 20},
            {119, 68, 48, 3}, {158, 72, 19, 26}, {148, 72, 10, 10},
            {146, 83, 11, 11}
    };
    public static short[][] panelPositions = {
            {7, 116}, {190, 116}, {20, 46}, {22, 15},
            {87, 10}, {22, 35}, {17, 48}, {17, 82}, {7, 8}
    };
    /**
     * Entries 0, 2, 4 and 6 are 22 by 23 blocks at (0, 0), (30, 0), (0, 29) and (30, 29). Together
     * they span a 52 by 52 area (30 + 22 and 29 + 23). The odd entries are thin strips lying in
     * the gaps between those blocks.
     */
    public static short[][] boxFrameRects = {
            {0, 0, 22, 23}, {23, 0, 6, 8}, {30, 0, 22, 23},
            {0, 23, 7, 6}, {0, 29, 22, 23}, {23, 29, 6, 23},
            {30, 29, 22, 23}, {30, 23, 22, 6}
    };
    /**
     * Six cells, each 57 or 58 wide and 13 to 15 high.
     */
    public static byte[][] trackNameRects = {
            {0, 2, 58, 13}, {60, 35, 58, 15}, {60, 2, 58, 14},
            {1, 36, 57, 14}, {1, 18, 57, 15}, {60, 18, 58, 15}
    };
    /**
     * Six groups of 13, 5, 6, 6, 10 and 10 rectangles, each opening with the same 240 by 153 frame
     * at (0, 0). Because group lengths differ, loops must use each group's own size. The last four
     * cells of groups 0 and 5 have equal sizes (51 by 118, 36 by 84, 22 by 50, 12 by 27) at
     * different positions.
     */
    public static short[][][] characterPortraitRects = {
        {{0, 0, 240, 153}, {243, 0, 16, 19}, {243, 19, 19, 17},
            {241, 37, 14, 16}, {242, 53, 14, 19}, {242, 74, 11, 11},
            {241, 85, 14, 11}, {242, 97, 6, 17}, {241, 115, 5, 17},
            {262, 0, 51, 118}, {314, 0, 36, 84}, {316, 85, 22, 50},
            {256, 119, 12, 27}},
        {{0, 0, 240, 153}, {241, 0, 40, 122},
            {283, 0, 27, 81}, {284, 83, 15, 46}, {301, 84, 10, 30}},
        {{0, 0, 240, 153}, {240, 0, 57, 76},
            {240, 76, 43, 58}, {283, 115, 24, 33}, {287, 91, 17, 23}, {240, 134, 36, 19}},
        {{0, 0, 240, 153}, {0, 153, 259, 73},
            {240, 0, 51, 22}, {240, 23, 39, 17}, {240, 41, 32, 13}, {240, 55, 23, 10}},
        {{0, 0, 240, 153}, {241, 0, 53, 82},
            {241, 83, 35, 57}, {277, 84, 24, 36}, {277, 122, 12, 18}, {259, 141, 20, 12},
            {242, 141, 15, 9}, {290, 122, 13, 9}, {290, 133, 9, 4}, {280, 142, 26, 11}},
        {{0, 0, 240, 153}, {241, 0, 38, 23},
            {241, 64, 38, 52}, {241, 24, 33, 13}, {241, 38, 26, 15},
            {241, 54, 12, 10}, {281, 0, 51, 118}, {334, 0, 36, 84}, {335, 85, 22, 50},
            {320, 122, 12, 27}}
    };
    public static byte[][] effectSpriteRects = {
            {12, 15}, {38, 6}, {19, 31}
    };
    /**
     * Two 7 by 14 cells on the same row, at x 0 and x 78.
     */
    public static short[][] arrowRects = {
            {0, 3, 7, 14}, {78, 3, 7, 14}
    };
    public static byte[][] mapMarkerRects = {
            {0, 0, 31, 30}, {33, 0, 54, 36}, {89, 2, 9, 9}, {0, 34, 36, 16}
    };
    /**
     * Fourteen points; x reaches 450 and y 302, so short is needed.
     */
    public static short[][] levelMapPositions = {
            {29, 210}, {105, 152},
            {75, 85}, {180, 43}, {304, 44}, {450, 72}, {354, 91},
{233, 113}, {223, 200}, {133, 274}, {264, 274}, {365, 302},
{441, 258}, {378, 196}
    };
    /**
     * Twelve cells: a 102 by 29 block, an 18 by 32 block, then ten cells 6 to 9 wide and 16 high
     * along y 31.
     */
    public static byte[][] labelSpriteRects = {
            {0, 0, 102, 29}, {103, 0, 18, 32},
            {2, 31, 8, 16}, {11, 31, 6, 16}, {19, 31, 7, 16}, {28, 31, 8, 16},
            {37, 31, 9, 16}, {47, 31, 8, 16}, {57, 31, 8, 16}, {66, 31, 7, 16},
            {74, 31, 8, 16}, {84, 31, 8, 16}
    };

    /**
     * Thirty entries, one per row of taskStars, taskRules and taskRewards. Keep the
     * text and the numbers in step. In taskRules, column 1 equals the seconds this text
     * quotes (0 where it sets no time), column 6 the attack count it asks for, and column 11 the
     * coins it asks for.
     */
    public static String[] missionDescriptions =
            {"请在规定时间90秒内跑完全程","请在规定时间90秒内跑完全程，且使用人物技能一次以上","请在规定时间90秒内跑完全程，且不可发生碰撞超过5次",
            "请在规定时间90秒内跑完全程，且使用攻击型道具攻击对手一次以上","请在比赛中率先到达终点取得第一名","请在规定时间80秒内跑完全程","请在比赛中率先到达终点取得第一名且在人物无法使用技能的情况","请在比赛中率先到达终点取得第一名且不可发生碰撞超过3次","请在规定时间80秒内跑完全程且获得30枚金币","请在比赛中率先到达终点取得第一名且在无法使用道具的情况下","请在规定时间70秒内跑完全程",
            "请在规定时间70秒内跑完全程，且使用攻击型道具攻击到对手三次以上","请在规定时间70秒内跑完全程且获得第一名，不可发生碰撞超过4次","请在规定时间70秒内跑完全程且获得45枚金币",
            "请在比赛中率先到达终点取得第一名且在人物无法使用技能的情况","请在规定时间65秒内跑完全程","请在规定时间65秒内跑完全程，且使用攻击型道具攻击到对手五次以上","请在规定时间65秒内跑完全程且获得第一名，不可发生碰撞超过3次",
            "请在规定时间65秒内跑完全程且获得60枚金币","请在比赛中率先到达终点取得第一名且在人物无法使用技能的情况","请在规定时间55秒内跑完全程","请在规定时间55秒内跑完全程，且使用攻击型道具攻击到对手7次以上",
            "请在规定时间55秒内跑完全程且获得第一名，不可发生碰撞超过2次","请在规定时间55秒内跑完全程且获得70枚金币","请在规定时间40秒内跑完全程",
            "请在规定时间50秒内跑完全程且获得第一名，不可使用道具，不可发生碰撞超过1次","请在规定时间50秒内跑完全程且获得第一名，不可使用道具，无法使用人物技能","请在规定时间50秒内跑完全程且获得第一名，获得80枚金币",
            "请在规定时间50秒内跑完全程且获得90枚金币","请在规定时间45秒内跑完全程且获得第一名，不可发生碰撞，不可使用道具，无法使用人物技能"};
    /**
     * Non-decreasing from 1 to 7: four 1s, then five each of 2 through 6, then a single 7.
     * taskRewards changes its first value at exactly the same indices.
     */
    public static byte[] taskStars = {1, 1, 1, 1, 2, 2, 2, 2, 2, 3, 3, 3, 3, 3, 4, 4, 4, 4, 4, 5, 5, 5, 5, 5, 6, 6, 6, 6, 6, 7};
    /**
     * Thirteen bytes per row, so each value must stay within -128 to 127. Column 2 is the row
     * index divided by five: rows 0 to 4 give 0, rows 25 to 29 give 5. Column 5 is the collision
     * cap the text quotes: -1 where there is none, and 0 in the last row, which allows none.
     * Columns 7, 8 and 10 match the text exactly. Column 7 is 1 where first place is asked, column
     * 8 is 0 where skills are barred, and column 10 is 0 where items are barred. Column 12 is 100
     * just where column 11 asks for coins.
     */
    public static byte[][] taskRules = {
            {0, 90, 0, 0, 0, -1, 0, 0, 1, 0, 1, 0, 0},
            {1, 90, 0, 1, 0, -1, 0, 0, 1, 1, 1, 0, 0},
            {1, 90, 0, 0, 0, 5, 0, 0, 1, 0, 1, 0, 0},
            {1, 90, 0, 0, 3, -1, 1, 0, 1, 0, 1, 0, 0},
            {2, 0, 0, 0, 0, -1, 0, 1, 1, 0, 1, 0, 0},
            {2, 80, 1, 0, 0, -1, 0, 0, 1, 0, 1, 0, 0},
            {2, 0, 1, 0, 0, -1, 0, 1, 0, 0, 1, 0, 0},
            {2, 0, 1, 0, 0, 3, 0, 1, 1, 0, 1, 0, 0},
            {2, 80, 1, 0, 0, -1, 0, 0, 1, 0, 1, 30, 100},
            {3, 0, 1, 0, 0, -1, 0, 1, 1, 0, 0, 0, 0},
            {3, 70, 2, 0, 0, -1, 0, 0, 1, 0, 1, 0, 0},
            {3, 70, 2, 0, 0, -1, 3, 0, 1, 0, 1, 0, 0},
            {3, 70, 2, 0, 0, 4, 0, 1, 1, 0, 1, 0, 0},
            {3, 70, 2, 0, 0, -1, 0, 0, 1, 0, 1, 45, 100},
            {5, 0, 2, 0, 0, -1, 0, 1, 0, 0, 1, 0, 0},
            {5, 65, 3, 0, 0, -1, 0, 0, 1, 0, 1, 0, 0},
            {5, 65, 3, 0, 0, -1, 5, 0, 1, 0, 1, 0, 0},
            {5, 65, 3, 0, 0, 3, 0, 1, 1, 0, 1, 0, 0},
            {5, 65, 3, 0, 0, -1, 0, 0, 1, 0, 1, 60, 100},
            {6, 0, 3, 0, 0, -1, 0, 1, 0, 0, 1, 0, 0},
            {6, 55, 4, 0, 0, -1, 0, 0, 1, 0, 1, 0, 0},
            {6, 55, 4, 0, 0, -1, 7, 0, 1, 0, 1, 0, 0},
            {6, 55, 4, 0, 0, 2, 0, 1, 1, 0, 1, 0, 0},
            {6, 55, 4, 0, 0, -1, 0, 0, 1, 0, 1, 70, 100},
            {7, 40, 4, 0, 0, -1, 0, 0, 1, 0, 1, 0, 0},
            {7, 50, 5, 0, 0, 1, 0, 1, 1, 0, 0, 0, 0},
            {7, 50, 5, 0, 0, -1, 0, 1, 0, 0, 0, 0, 0},
            {7, 50, 5, 0, 0, -1, 0, 1, 1, 0, 1, 80, 100},
            {7, 50, 5, 0, 0, -1, 0, 0, 1, 0, 1, 90, 100},
            {7, 45, 5, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0}
    };

    /**
     * The second value is five times the first (300 → 1500) in every row except the last, where
     * 9999 pairs with 50000 rather than 49995. The same five-times rule holds in levelRewards and
     * racePrizes. int is needed because 50000 exceeds short range.
     */
    public static int[][] taskRewards = {
            {300, 1500}, {300, 1500}, {300, 1500}, {300, 1500}, {500, 2500},
            {500, 2500}, {500, 2500}, {500, 2500}, {500, 2500}, {900, 4500},
            {900, 4500}, {900, 4500}, {900, 4500}, {900, 4500}, {1500, 7500},
            {1500, 7500}, {1500, 7500}, {1500, 7500}, {1500, 7500}, {2300, 11500},
            {2300, 11500}, {2300, 11500}, {2300, 11500}, {2300, 11500}, {5000, 25000},
            {5000, 25000}, {5000, 25000}, {5000, 25000}, {5000, 25000}, {9999, 50000}
    };
    /**
     * Nineteen rows; rows 2, 4 and 15 are {0, 0}. Column 1 of row i is the coins paid for first
     * clearing career level i; 0 pays nothing.
     */
    public static int[][] levelRewards = {
            {500, 2500}, {500, 2500}, {0, 0}, {800, 4000}, {0, 0}, {800, 4000},
            {1100, 5500}, {1100, 5500}, {1400, 7000}, {1400, 7000}, {1700, 8500},
            {1700, 8500}, {2000, 10000}, {2000, 10000}, {3000, 15000}, {0, 0},
            {4000, 20000}, {5000, 25000}, {6000, 30000}
    };
    /**
     * Seven rows, where row i lists i + 1 values; racePrizes has the same seven rows. Values reach
     * 28, past the last index of carPrices (23) but within carBaseStats' 38 rows.
     */
    public static byte[][] opponentCarIds = {
            {28}, {4, 28}, {4, 7, 28}, {4, 7, 10, 13}, {4, 7, 10, 13, 16},
            {5, 8, 11, 14, 17, 19}, {5, 8, 11, 14, 17, 19, 2}
    };
    /**
     * Twenty-four prices, stored as int because 99999 exceeds short range. Entries 1 to 3 are -1,
     * and 21 to 23 are 99999. From index 4 the cars come in triples priced 0, 20000 and 30000 (4
     * to 6, 7 to 9, up to 16 to 18), and carBaseStats rises across each triple. Index 19 costs
     * 30000, and index 20 is 0.
     */
    public static int[] carPrices = {
            0, -1, -1, -1, 0, 20000, 30000, 0, 20000, 30000, 0,
            20000, 30000, 0, 20000, 30000, 0, 20000, 30000, 30000,
            0, 99999, 99999, 99999
    };
    /**
     * Within each triple from 4 to 18, the 30000-coin car (6, 9, 12, 15, 18) is false and the
     * other two are true. Indexes 3 and 20 to 23 are also false. Index 19 is true although it is
     * priced 30000.
     */
    public static boolean[] unlockedFlags = {
            true, true, true, false, true, true, false, true, true, false,
            true, true, false, true, true, false, true, true, false, true,
            false, false, false, false
    };
    /**
     * Seven points in two rows: three at y 54 (x 59 to 155 in steps of 48), then four at y 89 (x
     * 35 to 178 in steps of 47 or 48).
     */
    public static short[][] headPositions = {
            {59, 54}, {107, 54}, {155, 54},
            {35, 89}, {83, 89}, {131, 89}, {178, 89}
    };
    /**
     * Seven rows, the same count as characterBios. Row 0 lists 1, 2 and 3, each priced -1 in
     * carPrices, and row 6 lists 1 and 20. Rows 1 to 5 each name the 20000 and 30000 cars of one
     * triple, such as 5 and 6.
     */
    public static byte[][] characterCarIds = {
            {1, 2, 3}, {5, 6}, {8, 9}, {11, 12}, {14, 15}, {17, 18}, {1, 20}
    };
    /**
     * Seven bios in the order of the first seven characterNames. Each gives the racer's team and
     * ends with 技能： followed by a skill name and a timed effect of 15 to 30 seconds.
     */
    public static final String[] characterBios = {
    "隶属于战龙队，聪明开朗的他奋斗心很强。哥哥韦天飞失踪后，决定边参加四驱大赛边找寻哥哥的下落。技能：奇迹-20秒内最大马力行驶，且穿越对手车辆。",
    "隶属于猛虎队，天真聪明活泼，美丽，富爱心，对阿龙很有好感。技能：幸运-30秒内获得道具时的数量都为最大量。",
    "隶属于天蝎队，冷静而攻于心计，绝顶聪明，但亦因为聪明而有点自负。技能：热血-20秒内无视任何道具/技能伤害。",
    "隶属于剑鲨队，性格高傲，聪明而又带点邪气。表面上对阿龙有好感。技能：强袭-30秒内获得的道具全为攻击性道具。",
    "隶属于飞鹰队，理智型性格，受父亲爱体面的性格影响之下，他也自觉的在赛场上散发一种优雅气质。技能：斗志-20秒内赛车所有属性最大值上升50点",
    "隶属于魔蝠队，黑魔手下，阴沉，技术高超。技能：突击-20秒内赛车拥有最大撞击力。",
    "隶属于战龙队，内向沉默，有超凡的毅力。百分百智慧型少年，很爱护弟弟韦天龙。技能：神速-15秒内以超越最大马力50的速度行驶。"
    };
    /**
     * Seven offsets, each 8 more than the last: 20 + 8 × index, so index 6 gives 68.
     */
    public static byte[] statBarOffsets = {20, 28, 36, 44, 52, 60, 68};
    /**
     * Seven frame sequences of differing length. The first runs 0 to 3 and back (0, 1, 2, 3, 2,
     * 1). The third repeats 2, 3, 4 six times before ending on 5, 6, 6, 7.
     */
    public static byte[][] animationFrames = {
            {0, 1, 2, 3, 2, 1}, {0, 1, 2, 3, 4, 5},
            {0, 1, 2, 3, 4, 2, 3, 4, 2, 3, 4, 2, 3, 4, 2, 3, 4, 2, 3, 4, 5, 6, 6, 7},
            {2, 3, 4, 5, 6}, {1, 2, 3, 4}, {2, 3, 4, 5, 6}, {2, 3, 4, 5, 6}
    };
    /**
     * Six sequences. Rows 2 to 4 hold only -2, eight times each, and row 5 alternates 7 and 8.
     */
    public static short[][] useEffectFrames = {
            {0, 1, 2, 3, 4, 5}, {0, 1, 2, 3, 4, 5},
            {-2, -2, -2, -2, -2, -2, -2, -2}, {-2, -2, -2, -2, -2, -2, -2, -2},
            {-2, -2, -2, -2, -2, -2, -2, -2}, {7, 8, 7, 8, 7, 8}
    };
    /**
     * Five sequences; only the last mixes -3 in among its other values (0, 1, -3, -3, 2, 3, -3,
     * -3, 3, 4).
     */
    public static short[][] hitEffectFrames = {
            {0, 1, 2, 3, 4, 5}, {0, 1, 2, 3, 4, 5, 6},
            {0, 1, 2, 3, 4, 5},
            {0, 1, 2, 3},
            {0, 1, -3, -3, 2, 3, -3, -3, 3, 4}
    };
    /**
     * Twenty-four cells in three blocks of eight, each block with the same sizes in the same
     * order: 25 by 7, 25 by 6, 19 by 5, 19 by 4, two 13 by 3 and two 9 by 3. Indexes i, i + 8 and
     * i + 16 are therefore the same size at different positions.
     */
    public static byte[][] beamRects = {
            {0, 28, 25, 7}, {25, 29, 25, 6}, {0, 36, 19, 5},
            {20, 37, 19, 4}, {40, 35, 13, 3}, {40, 39, 13, 3},
            {54, 35, 9, 3}, {54, 39, 9, 3}, {0, 0, 25, 7},
            {0, 8, 25, 6}, {25, 0, 19, 5}, {25, 6, 19, 4},
            {25, 11, 13, 3}, {38, 11, 13, 3}, {45, 0, 9, 3},
            {45, 4, 9, 3}, {0, 14, 25, 7}, {0, 22, 25, 6},
            {25, 14, 19, 5}, {25, 20, 19, 4}, {25, 25, 13, 3},
            {38, 25, 13, 3}, {45, 14, 9, 3}, {45, 18, 9, 3}
    };
    // One row per item id 0 to 7. Column 1 is the most uses a pickup can give; 1 fixes it at 1.
    public static byte[][] itemUseLimits = {
            {1, 3}, {1, 1}, {1, 1}, {1, 3},
            {1, 3}, {1, 3}, {1, 3}, {1, 3}
    };
    /**
     * Four steps of 5 pixels. Each column sums to zero (-5 + 0 + 5 + 0), so taking all four in
     * turn returns to the start.
     */
    public static byte[][] wobbleOffsets = {
            {-5, 0}, {0, 5}, {5, 0}, {0, -5}
    };
    /**
     * Five cells: a 107 by 66 block, a 98 by 21 bar, a 56 by 16 strip, and two 12 by 12 squares
     * side by side at x 58 and 70.
     */
    public static byte[][] loadingBarRects = {
            {0, 0, 107, 66}, {0, 66, 98, 21}, {0, 87, 56, 16},
            {58, 87, 12, 12}, {70, 87, 12, 12}
    };
    /**
     * Twenty-eight cells in four bands of seven by y (about 0, 28 to 31, 54 to 56 and 73 to 77).
     * Sizes shrink from band to band; the first cell of each band is 27 by 28, 20 by 22, 14 by 15
     * and 10 by 11.
     */
    public static short[][] carBodyRects = {
            {0, 0, 27, 28}, {27, 0, 15, 15}, {42, 0, 27, 27},
            {69, 0, 23, 23}, {92, 0, 27, 26}, {119, 0, 29, 29},
            {148, 0, 31, 31}, {2, 28, 20, 22}, {22, 31, 11, 12},
            {33, 31, 22, 22}, {55, 31, 18, 18}, {73, 31, 22, 21},
            {95, 31, 23, 23}, {118, 31, 25, 25}, {2, 54, 14, 15},
            {16, 56, 9, 9}, {25, 56, 16, 16}, {41, 56, 14, 14},
            {55, 56, 16, 16}, {71, 56, 18, 18}, {89, 56, 18, 19},
            {6, 73, 10, 11}, {16, 75, 6, 6}, {22, 77, 11, 7},
            {33, 75, 9, 9}, {42, 75, 11, 11}, {53, 75, 12, 12},
            {65, 75, 12, 13}
    };
    /**
     * Four cells, the same count as the points in titleFramePositions.
     */
    public static short[][] titleFrameRects = {
            {0, 0, 13, 9}, {18, 1, 59, 18}, {79, 1, 62, 20}, {145, 1, 16, 8}
    };
    public static short[][] titleFramePositions = {
            {46, 216}, {63, 206}, {123, 207}, {167, 207}
    };
    /**
     * Twenty cells in four bands of five, each band a single height: 31, 26, 23 and 15. Within a
     * band the widths fall over the first four cells, for example 26, 19, 14, 5 in the top band.
     */
    public static byte[][] itemBoxRects = {
            {0, 0, 26, 31}, {26, 0, 19, 31}, {45, 0, 14, 31},
            {59, 0, 5, 31}, {64, 0, 19, 31}, {0, 31, 21, 26},
            {21, 31, 16, 26}, {37, 31, 12, 26}, {49, 31, 4, 26},
            {53, 31, 12, 26}, {0, 57, 17, 23}, {17, 57, 15, 23},
            {32, 57, 11, 23}, {43, 57, 4, 23}, {47, 57, 11, 23},
            {0, 80, 13, 15}, {13, 80, 9, 15}, {22, 80, 8, 15},
            {30, 80, 4, 15}, {33, 80, 8, 15}
    };
    /**
     * Seven rows of three (a, 5a) pairs. Rows 0 to 2 fill one pair, rows 3 and 4 two, and rows 5
     * and 6 all three; row 5, for example, is 200/1000, 70/350, 30/150. short suffices because the
     * largest value is 1250.
     */
    public static short[][] racePrizes = {
            {20, 100, 0, 0, 0, 0}, {30, 150, 0, 0, 0, 0},
            {50, 250, 0, 0, 0, 0}, {100, 500, 30, 150, 0, 0},
            {150, 750, 50, 250, 0, 0}, {200, 1000, 70, 350, 30, 150},
            {250, 1250, 100, 500, 50, 250}
    };
    /**
     * Six values per cell. The fifth is always 0. The sixth is minus the height in every cell
     * except entry 3, whose height 24 pairs with -14.
     */
    public static byte[][] skillBadgeRects = {
            {0, 0, 27, 58, 0, -58}, {27, 0, 48, 45, 0, -45},
            {75, 0, 53, 26, 0, -26}, {0, 58, 63, 24, 0, -14},
            {67, 29, 34, 56, 0, -56}
    };

    /**
     * A 120 by 47 block and a 120 by 5 strip one pixel below it, at y 48.
     */
    public static byte[][] menuFrameRects = {
            {0, 0, 120, 47}, {0, 48, 120, 5}
    };

    /**
     * Twelve entries of two points each. In every entry the second point lies farther from (0, 0)
     * than the first, for example (-42, 12) then (-81, 63). The entries cover all four sign
     * quadrants.
     */
    public static short[][] speedLines = {
            {-42, 12, -81, 63}, {-64, -8, -135, 52}, {-53, -39, -96, -25},
            {-65, -65, -235, -102}, {-49, -79, -98, -125}, {-28, -104, -39, -157},
            {25, -86, 46, -150}, {59, -100, 130, -159}, {57, -53, 108, -88},
            {88, -35, 133, -21}, {58, -25, 130, 25}, {50, 8, 75, 51}
    };
    /**
     * In each row the first and third values match (-10, -3, 3, 10) and the second is 0. The
     * fourth values are 22, 19, 28 and 25.
     */
    public static byte[][] wheelOffsets = {
            {-10, 0, -10, 22}, {-3, 0, -3, 19}, {3, 0, 3, 28}, {10, 0, 10, 25}
    };
    /**
     * Four cells: two 34 by 34 side by side, then 31 by 32 and 24 by 24 on the row below.
     */
    public static byte[][] aimRects = {
            {0, 0, 34, 34}, {35, 0, 34, 34}, {25, 35, 31, 32}, {0, 35, 24, 24}
    };
    /**
     * The fifth value grows with the cell size, from 4 for the 18 by 8 cell to 12 for the 44 by 41
     * one.
     */
    public static byte[][] missEffectRects = {
            {85, 38, 18, 8, 4}, {0, 0, 27, 22, 7}, {27, 0, 34, 27, 10},
            {0, 27, 38, 38, 11}, {61, 0, 42, 37, 11}, {39, 38, 44, 41, 12}
    };
    /**
     * One 24 by 29 cell, then eight cells 11 high on two rows, at y 0 and y 12.
     */
    public static byte[][] rankMarkerRects = {
            {0, 0, 24, 29}, {25, 0, 5, 11}, {31, 0, 10, 11}, {42, 0, 9, 11},
            {52, 0, 9, 11}, {24, 12, 10, 11}, {35, 12, 9, 11}, {45, 12, 9, 11},
            {55, 12, 9, 11}
    };
    /**
     * Four 61 by 15 cells stacked every 16 pixels, leaving a one-pixel gap between them.
     */
    public static byte[][] helpPageRects = {
            {0, 0, 61, 15}, {0, 16, 61, 15}, {0, 32, 61, 15}, {0, 48, 61, 15}
    };
    /**
     * Six cells in three rows of two, each row 15 high.
     */
    public static byte[][] softKeyRects = {
            {0, 0, 29, 15}, {29, 0, 29, 15}, {0, 15, 29, 15},
            {29, 15, 29, 15}, {0, 30, 28, 15}, {29, 30, 26, 15}
    };
    /**
     * Nineteen cells. The first ten are 12 to 19 wide and 25 or 26 high along the top; the rest
     * are 21 high.
     */
    public static short[][] popupTextRects = {
            {0, 0, 18, 26}, {18, 0, 12, 26}, {30, 1, 15, 25},
            {45, 0, 15, 26}, {60, 1, 19, 25}, {79, 1, 16, 25},
            {94, 0, 17, 26}, {111, 1, 17, 25}, {128, 0, 18, 26},
            {146, 0, 17, 26}, {184, 2, 37, 21}, {0, 26, 55, 21},
            {56, 26, 55, 21}, {112, 26, 55, 21}, {163, 3, 20, 21},
            {0, 47, 74, 21}, {75, 47, 74, 21}, {150, 47, 74, 21},
            {168, 26, 74, 21}
    };
    /**
     * Six rows of differing length (4, 2, 6, 2, 4, 4), with costs rising within every row. An
     * index must be bounded by that row's own length.
     */
    public static short[][] itemCostTable = {
            {300, 450, 700, 850}, {400, 700}, {200, 300, 500, 600, 800, 900},
            {600, 800}, {200, 350, 600, 750}, {250, 450, 700, 850}
    };
    /**
     * Cumulative odds out of 100 for the item a pickup box gives, one entry per item id 0 to 7.
     * Items 3 and 5 repeat the previous value, so they are never drawn.
     */
    public static byte[] itemThresholds = {
            20, 40, 55, 55, 80, 80, 95, 100
    };
    // Cumulative odds out of 100 for a pickup's use count: 1, 2 or 3.
    public static byte[] useCountThresholds = {60, 90, 100};
    /**
     * Three levels, each double the one before.
     */
    public static byte[] speedLevels = {2, 4, 8};
    /**
     * Read as 0xRRGGBB, this decimal is 0x482D12: red 72, green 45, blue 18.
     */
    public static int brownColor = 4730130;
    /**
     * Read as 0xRRGGBB, this decimal is 0xFFB91B: red 255, green 185, blue 27.
     */
    public static int goldColor = 16759067;
    // Time limits in seconds for the timed career stages 3, 5, 7 and 10, read at stage - 3.
    public static short[] timedStageLimits = {250, 0, 235, 0, 220, 0, 0, 180};
}
