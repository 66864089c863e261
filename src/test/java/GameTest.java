/*
 * Plays the whole game end to end inside the headless MicroEmulator. start launches the MIDlet
 * once and keeps its GameScreen, which every test then shares and steers through key presses, form
 * commands and reflective reads and writes of private fields. The helpers build on each other:
 * press sends one timed key, reach and await poll a field against a deadline, and pickMenuRow,
 * startMission, finishRace and toMenu add menu and race control on top of them. Because the tests
 * run in name order on one game, later tests rely on the state earlier ones leave, such as a
 * finished quick race, a started career and coins earned.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in the headless MicroEmulator, as the emulator window would, and plays it with
 * key presses. The tests share one running game and run in name order; each starts and ends on
 * the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {

    /**
     * Set once by start and then used by every test and helper; if the game screen never appears
     * it stays null and start fails.
     */
    static GameScreen screen;

    @BeforeClass
    public static void start() throws Exception {
        // Runs the emulator with an in-memory record store and the system class loader, so the
        // casts to GameScreen and the other game classes below see the same classes the test
        // compiles against. The screen is 240 by 320, the size the about-box pixel scan and the
        // speech image rely on, and the last argument names the MIDlet class to start.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "--resizableDevice", "240", "320", "CarMidlet"});
        long end = System.currentTimeMillis() + 20000;
        // Polls every 100 ms for up to 20 seconds until the current MIDlet is a CarMidlet whose
        // display shows a GameScreen.
        while (screen == null && System.currentTimeMillis() < end) {
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            // The instanceof checks keep the cast below from failing while no MIDlet, another
            // MIDlet or another displayable is current.
            if (midlet instanceof CarMidlet && Display.getDisplay(midlet).getCurrent() instanceof GameScreen) {
                screen = (GameScreen) Display.getDisplay(midlet).getCurrent();
            }
            Thread.sleep(100);
        }
        assertTrue("the MIDlet shows the game screen", screen != null);
    }

    /**
     * getDeclaredField finds only fields declared on the object's own class, not inherited ones,
     * so a name that is missing or inherited raises NoSuchFieldException and fails the test.
     */
    static Object get(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static int field(String name) throws Exception {
        // Field.get boxes byte, short, int and long fields into Number subclasses, so this one
        // helper reads any of them as an int; this is why fields set elsewhere with setByte and
        // setInt can both be checked here.
        return ((Number) get(screen, name)).intValue();
    }

    static void press(int key) throws InterruptedException {
        // The key is held for 150 ms before release and followed by a 250 ms wait, so each call
        // takes about 400 ms, and loops that press once per round move at that pace.
        screen.keyPressed(key);
        Thread.sleep(150);
        screen.keyReleased(key);
        Thread.sleep(250);
    }

    /**
     * Presses key until the current screen is the given one, or fails after the time given. No key
     * is pressed while a screen loads, so none is still held when the next screen takes input.
     */
    static void reach(int target, int key, long millis) throws Exception {
        // The deadline is checked at the start of each round, so a screen that is never reached
        // fails with both the target and the current screen id in the message.
        long end = System.currentTimeMillis() + millis;
        while (field("currentScreen") != target) {
            assertTrue("reached screen " + target + ", at " + field("currentScreen"), System.currentTimeMillis() < end);
            // A key of 0 means wait only. For example, reach(SCREEN_MENU, -5, ...) presses fire
            // through the demo but pauses whenever the loading screen is current.
            if (key != 0 && field("currentScreen") != GameData.SCREEN_LOADING) {
                press(key);
            } else {
                Thread.sleep(200);
            }
        }
    }

    /** Waits until the named field has the value, or fails. */
    static void await(String name, int value, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // The value is compared as an int through field; a field that never takes it fails after
        // millis with its last value in the message.
        while (field(name) != value) {
            assertTrue(name + " became " + value + ", is " + field(name), System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
    }

    /** Waits until the dialog is open at full size; keys are dropped while it opens. */
    static void awaitDialog(int dialog) throws Exception {
        // First waits for the dialog id, then pauses 200 ms, then waits for shownColumns to grow
        // to columnCount, the point at which the tests treat a dialog as fully open.
        await("dialogId", dialog, 3000);
        Thread.sleep(200);
        // field("columnCount") is evaluated once, after the pause and before await starts, so
        // shownColumns is polled against that fixed number rather than a value re-read each round.
        await("shownColumns", field("columnCount"), 5000);
    }

    /** Moves the main menu cursor to the row and picks it. */
    static void pickMenuRow(int row) throws Exception {
        // Fails at once if called away from the main menu, then waits for overlayFlags to clear
        // before the cursor is moved.
        assertEquals(GameData.SCREEN_MENU, field("currentScreen"));
        await("overlayFlags", 0, 5000);
        // Up (-1) lowers menuRow and down (-2) raises it, one row per press, re-reading the row
        // after each. From row 1 to row 4, for example, down is pressed three times and then fire
        // (-5) picks the row.
        while (field("menuRow") > row) {
            press(-1);
        }
        while (field("menuRow") < row) {
            press(-2);
        }
        press(-5);
    }

    @Test
    public void a_startsThroughTheLogosPromptAndDemoToTheMainMenu() throws Exception {
        // Waits without keys for the start prompt, then answers it with the left soft key (-6);
        // test b relies on this as the yes that starts the music. After the demo, fire is pressed
        // until the main menu shows.
        reach(GameData.SCREEN_START, 0, 20000);
        press(-6);
        reach(GameData.SCREEN_DEMO, 0, 20000);
        reach(GameData.SCREEN_MENU, -5, 40000);
        await("overlayFlags", 0, 5000);
        // Once the menu overlay is gone, one down press must move the cursor exactly one row.
        int row = field("menuRow");
        press(-2);
        Thread.sleep(300);
        assertEquals(row + 1, field("menuRow"));
    }

    @Test
    public void b_musicSettingSwitchesTheTune() throws Exception {
        // The SaveData object is read once and kept, so the checks below see the changes the
        // setting makes to that same object through its current field.
        SaveData music = (SaveData) get(screen, "musicPlayer");
        assertTrue("yes to the prompt starts a tune", music != null && music.current != -1);
        // Row 4 of the main menu opens dialog 4. Each down press there toggles the music, off and
        // then on again, and fire closes the dialog.
        pickMenuRow(4);
        awaitDialog(4);
        press(-2);
        // Music off shows as current -1, the value SaveData.close leaves.
        assertEquals("music off closes the tune", -1, music.current);
        press(-2);
        // With the music on again, current holds the id passed to SaveData.open.
        assertTrue("music on opens it again", music.current != -1);
        press(-5);
        await("overlayFlags", 0, 3000);
    }

    static Actor player() throws Exception {
        // The player's car is element 0 of the screen's cars array, and the opponents follow it
        // from index 1.
        return ((Actor[]) get(screen, "cars"))[0];
    }

    /** Answers the name form that a new best time opens. */
    static void enterName(String name) throws Exception {
        Object form = get(screen, "form");
        // Does nothing unless the name form is the current displayable, so polling loops can call
        // it every round. When the form is up, the text field is filled, the OK command is sent as
        // if chosen, and 300 ms pass before the caller goes on.
        if (form != null && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() == form) {
            ((javax.microedition.lcdui.TextField) get(screen, "nameField")).setString(name);
            screen.commandAction((javax.microedition.lcdui.Command) get(screen, "okCommand"), null);
            Thread.sleep(300);
        }
    }

    /** Closes the tips that open once in a first race. */
    static void closeTips() throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // A tip shows as dialog 26 with bit 4 of overlayFlags set. While both hold, the right soft
        // key (-7) is pressed once a second for up to 10 seconds. When no tip is up the loop is
        // skipped, so helpers call this freely on every round.
        while ((field("overlayFlags") & 4) == 4 && field("dialogId") == 26) {
            assertTrue("the tip closes", System.currentTimeMillis() < end);
            Thread.sleep(1000);
            press(-7);
        }
    }

    @Test
    public void ba_quickRaceSetupStepsBackToTheMenu() throws Exception {
        // Row 0 is the quick race. The 1.5 second pause comes before the two fire presses that
        // must move setupStep from 0 to 2.
        pickMenuRow(0);
        reach(GameData.SCREEN_TRACKS, 0, 10000);
        Thread.sleep(1500);
        press(-5);
        press(-5);
        assertEquals("fire goes on to the opponents and map", 2, field("setupStep"));
        int opponents = field("opponentCount");
        press(-4);
        // Right raises opponentCount by one and wraps after 7. From 3 it gives 3 % 7 + 1 = 4; from
        // 7 it gives 7 % 7 + 1 = 1.
        assertEquals("right counts the opponents round 1 to 7", opponents % 7 + 1, field("opponentCount"));
        // Back (-7) steps setupStep down one at a time, from 2 to 1 to 0, and a third back leaves
        // the setup for the main menu.
        press(-7);
        assertEquals("back returns to the car", 1, field("setupStep"));
        press(-7);
        assertEquals(0, field("setupStep"));
        press(-7);
        reach(GameData.SCREEN_MENU, 0, 10000);
    }

    /** Puts the car just before the boost pad and waits until the pad boosts it. */
    static void driveOverPad(Actor car, int pad, int padOffset) throws Exception {
        // With the car one unit short of the pad, the running race moves it onto the pad. The loop
        // then waits for padBoostTime, a private field of Actor read by reflection, to turn
        // positive, and closes any tip that opens on the way.
        car.distance = pad - 1;
        car.offset = padOffset;
        long end = System.currentTimeMillis() + 10000;
        while (((Number) get(car, "padBoostTime")).intValue() <= 0) {
            closeTips();
            assertTrue("driving over the pad boosts the car", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    @Test
    public void c_quickRacePicksUpAnItemBoxAndEndsAfterTheLastLap() throws Exception {
        pickMenuRow(0);
        reach(GameData.SCREEN_TRACKS, 0, 10000);
        // Fire from the track list runs through to the race screen. gameState 3 is the running
        // race that every check below needs.
        reach(GameData.SCREEN_RACE, -5, 30000);
        await("gameState", 3, 15000);
        Config track = (Config) get(screen, "track");
        Actor car = player();

        // A second copy of the same map shows where its item boxes lie without taking them.
        Config map = new Config(track.trackIndex, car, null);
        // The copy is loaded, prepared and has setToolsEnabled(true) before it is searched. The
        // scan starts at distance 20, checks only the road's centre (offset 0, width 54), and
        // stops at the first hit, so box is the nearest box past that point.
        map.load();
        map.prepare();
        map.setToolsEnabled(true);
        int box = -1;
        for (int d = 20; d < map.getLength() && box < 0; d++) {
            if (map.checkItemBox(d, 0, 54, false)) {
                box = d;
            }
        }
        assertTrue("the map has item boxes", box > 0);
        long end = System.currentTimeMillis() + 10000;
        // car.queue[1][0] is -1 while the item slot is empty. Moving the car just before the box
        // and waiting for that value to change shows that the live race picked the box up.
        car.distance = box - 1;
        car.offset = 0;
        while (car.queue[1][0] == -1) {
            closeTips();
            assertTrue("driving over the box fills an item slot", System.currentTimeMillis() < end);
            Thread.sleep(100);
        }

        // A boost pad lets the car run at its top speed for a while.
        map.placeBoostPads();
        int pad = -1;
        int padOffset = 0;
        for (int d = 20; d < map.getLength() && pad < 0; d++) {
            // Two lateral offsets are tried at each distance, -40 and then 40; the step of 80
            // skips the centre. The first hit fixes both pad and padOffset for the two later
            // drives over it.
            for (int off = -40; off <= 40 && pad < 0; off += 80) {
                if (map.checkBoostPad(d, off, 54)) {
                    pad = d;
                    padOffset = off;
                }
            }
        }
        assertTrue("the map has boost pads", pad > 0);
        closeTips();
        driveOverPad(car, pad, padOffset);

        closeTips();
        // Music started for the race must carry id 3 in SaveData.current.
        assertEquals("a race plays the race tune", 3, ((SaveData) get(screen, "musicPlayer")).current);

        // A full gauge lets the 0 key start the character's skill, which ends after its time.
        Hud hud = (Hud) get(screen, "hud");
        // Filling the gauge to 1000 and pressing key code 48, the 0 key, must make activeSkill
        // equal skillIndex + 1 and empty the gauge. Since activeSkill 0 means no skill, skill
        // numbers in it are offset by one.
        hud.setCharge(1000);
        press(48);
        end = System.currentTimeMillis() + 10000;
        while (car.activeSkill != hud.skillIndex + 1) {
            assertTrue("the skill starts", System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
        assertEquals(0, hud.getCharge());
        // A bare press and release, without the sleeps of press, checks that the release clears
        // bit 0x80 of pendingInput before the next line reads it.
        screen.keyPressed(48);
        screen.keyReleased(48);
        assertEquals("releasing 0 lets go of it", 0, field("pendingInput") & 0x80);
        end = System.currentTimeMillis() + 40000;
        while (car.activeSkill != 0) {
            // The laps are short: the car is held in its first lap so the race outlasts the skill.
            car.lap = 1;
            closeTips();
            assertTrue("the skill ends after its time", System.currentTimeMillis() < end);
            Thread.sleep(200);
        }

        // The death ray (item 4) used with 5 throws the car just ahead into the air.
        // It aims at the farthest car in sight ahead, so the other opponents are kept behind the
        // car, which is moved to mid-track so that none of them is put across the line.
        closeTips();
        Actor[] cars = (Actor[]) get(screen, "cars");
        Actor other = cars[1];
        // Half the track length keeps the player, the target and the others clear of the finish
        // line. With a length of 400, for example, the car sits at 200, the target at 208, and
        // cars 2 and 3 at 180 and 170.
        car.distance = track.getLength() / 2;
        // Item slot 1 is given item 4, the death ray, with 1 in its second field.
        car.queue[1][0] = 4;
        car.queue[1][1] = 1;
        end = System.currentTimeMillis() + 3000;
        // boostEffect becomes 1 once the ray has a target. The positions are set again every 100
        // ms because the race keeps moving the cars between rounds.
        while (field("boostEffect") != 1) {
            assertTrue("the ray aims at the car ahead", System.currentTimeMillis() < end);
            // The target is put on the player's lap so that the 8 units ahead count within the
            // same lap.
            other.lap = car.lap;
            other.distance = track.wrapDistance(car.distance + 8);
            for (int j = 2; j < cars.length; j++) {
                cars[j].distance = track.wrapDistance(car.distance - 10 * j);
            }
            Thread.sleep(100);
        }
        // Key code 53 is the 5 key, which uses the item. Bit 2 of the target's activeB is then
        // awaited as the sign that it was thrown.
        press(53);
        end = System.currentTimeMillis() + 10000;
        while ((other.activeB & 2) == 0) {
            closeTips();
            assertTrue("the ray hits the car ahead", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }

        // The right soft key pauses the race until it is pressed again.
        closeTips();
        press(-7);
        // The pause opens message dialog 15. The car's distance is compared across half a second
        // to show the race stands still, and a second right soft key closes the dialog.
        awaitDialog(15);
        int distance = car.distance;
        Thread.sleep(500);
        assertEquals("the paused race stands still", distance, car.distance);
        press(-7);
        await("overlayFlags", 0, 3000);

        // The last lap ends while a boost pad's push lasts; the results still follow.
        car.lap = Config.lapCount;
        driveOverPad(car, pad, padOffset);
        // On the last lap and three units before the end of the track, the car crosses the line on
        // its own. gameState 2 marks the race as over, and car.finished must then be set.
        car.distance = track.getLength() - 3;
        end = System.currentTimeMillis() + 10000;
        while (field("gameState") != 2) {
            closeTips();
            assertTrue("the race ends after the last lap", System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
        assertTrue(car.finished);
    }

    @Test
    public void ca_bestTimeAsksForANameThenPaysThePrize() throws Exception {
        // Picks up where test c ended, with that quick race's results still being shown, so the
        // first fire presses move through them.
        Config track = (Config) get(screen, "track");
        // A new best time asks for a name of at most 4 bytes; a longer one is refused.
        long end = System.currentTimeMillis() + 20000;
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        // Fire is pressed until the name form becomes the displayable; the form field is checked
        // for null first because it is read before any form exists.
        while (get(screen, "form") == null || display.getCurrent() != get(screen, "form")) {
            assertTrue("the name form opens", System.currentTimeMillis() < end);
            press(-5);
        }
        // ABCDE is five bytes, one more than allowed, so an Alert must replace the form. The 1.5
        // second wait comes before AB, two bytes, is given instead.
        enterName("ABCDE");
        assertTrue("a long name shows the warning", display.getCurrent() instanceof javax.microedition.lcdui.Alert);
        Thread.sleep(1500);
        enterName("AB");
        // bestNames is indexed first by map and then by the place that newRecordIndex gives the
        // new time.
        assertEquals("the time goes into the map's ranking", "AB", ((String[][]) get(screen, "bestNames"))[track.trackIndex][field("newRecordIndex")]);

        // The winner's prize is counted into the coins.
        int coins = field("coinCount");
        end = System.currentTimeMillis() + 20000;
        while (field("dialogId") != 20) {
            assertTrue("first place wins a prize", System.currentTimeMillis() < end);
            press(-5);
        }
        // Dialog 20 is the prize. The coin check waits for rewardLeft to reach 0, so the total is
        // compared only after the payout has run down.
        await("rewardLeft", 0, 5000);
        assertTrue("the prize is paid", field("coinCount") > coins);

        // After the results and the ranking, the last choice goes back to the main menu.
        end = System.currentTimeMillis() + 30000;
        // Dialog 24 with bit 4 of overlayFlags set is the closing choice. enterName runs each
        // round in case the name form comes back, and fire moves through the screens in between.
        while (field("dialogId") != 24 || (field("overlayFlags") & 4) == 0) {
            assertTrue("the race ends with the choice of what next", System.currentTimeMillis() < end);
            enterName("AB");
            press(-5);
        }
        await("shownColumns", field("columnCount"), 3000);
        // Two down presses must leave optionIndex at 2, the choice that fire then follows back to
        // the main menu.
        press(-2);
        press(-2);
        assertEquals(2, field("optionIndex"));
        reach(GameData.SCREEN_MENU, -5, 20000);
    }

    /** Presses fire until the condition holds, or fails. */
    static void fireUntil(String what, java.util.concurrent.Callable<Boolean> done, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // The condition is checked before each press, so no fire is sent once it holds. Tips are
        // closed first on each round.
        while (!done.call().booleanValue()) {
            assertTrue(what, System.currentTimeMillis() < end);
            closeTips();
            press(-5);
        }
    }

    @Test
    public void d_careerLevelOneTellsItsStoryRacesAndPaysItsReward() throws Exception {
        // Row 1 starts the career. The intro is left with the right soft key once its overlay has
        // cleared.
        pickMenuRow(1);
        reach(GameData.SCREEN_INTRO, 0, 10000);
        await("overlayFlags", 0, 5000);
        press(-7);
        reach(GameData.SCREEN_CAREER, 0, 10000);
        await("overlayFlags", 0, 5000);
        // The coins are counted on the career map before the level starts, so the final check sees
        // only what the level itself adds.
        int coins = field("coinCount");
        // The story is running once levelScript exists, the race screen is current and
        // overlayFlags is exactly 2.
        fireUntil("the level's story starts", () -> get(screen, "levelScript") != null && field("currentScreen") == GameData.SCREEN_RACE && field("overlayFlags") == 2, 20000);

        // The dialogue box shows a story line and names its speaker.
        LevelData level = (LevelData) get(screen, "levelScript");
        javax.microedition.lcdui.Image box = javax.microedition.lcdui.Image.createImage(240, 80);
        int speaker = -1;
        // drawSpeech returns the speaker of any line that is up, whether or not it drew, because
        // it draws only when selected matches. It returns -1 when no line is up, so the loop
        // retries, at most 30 times, with the next selected value on a spare 240 by 80 image.
        for (int i = 0; i < 30 && speaker < 0; i++) {
            speaker = level.drawSpeech(box.getGraphics(), 0, 0, 240, 80, (byte) i);
        }
        assertTrue("a story line has a speaker", speaker >= 0 && speaker < GameData.characterNames.length);

        // Story lines stay up until fire is pressed, so fire is pressed until gameState is 3 with
        // more cars than the player's own. Level 1's race has two opponents, car ids 5 and 30.
        fireUntil("the level's race starts", () -> field("gameState") == 3 && ((Actor[]) get(screen, "cars")).length > 1, 30000);
        Actor car = player();
        // Putting the car three units from the line on the last lap ends the race without driving
        // it.
        car.lap = Config.lapCount;
        car.distance = ((Config) get(screen, "track")).getLength() - 3;
        await("gameState", 2, 10000);
        long end = System.currentTimeMillis() + 20000;
        while (field("dialogId") != 20) {
            assertTrue("the level ends with its reward", System.currentTimeMillis() < end);
            enterName("AB");
            press(-5);
        }
        reach(GameData.SCREEN_CAREER, -5, 20000);
        // stageReached 1 shows that the first level is cleared.
        assertEquals("the next level opens", 1, field("stageReached"));
        assertTrue("the reward is paid", field("coinCount") > coins);
    }

    /** Runs the race to its end; with playerLast the opponents cross the line first. */
    static void finishRace(boolean playerLast) throws Exception {
        closeTips();
        Actor[] cars = (Actor[]) get(screen, "cars");
        Config track = (Config) get(screen, "track");
        // With playerLast, i runs from 1 to cars.length, so the opponents finish first and i %
        // length wraps the last round to car 0, the player. Otherwise only i = length, that is car
        // 0, runs. With three cars, playerLast finishes cars 1, 2 and then 0.
        for (int i = playerLast ? 1 : cars.length; i <= cars.length; i++) {
            Actor car = cars[i % cars.length];
            car.lap = Config.lapCount;
            // Each car is put one unit before the end on the last lap, and its finished flag is
            // awaited before the next car is moved, which fixes the finishing order.
            car.distance = track.getLength() - 1;
            long end = System.currentTimeMillis() + 10000;
            while (!car.finished) {
                closeTips();
                assertTrue("car " + i % cars.length + " finishes", System.currentTimeMillis() < end);
                Thread.sleep(100);
            }
        }
        await("gameState", 2, 5000);
    }

    /** Drives the player's car with the keys, steering it away from the road's edges, to the end. */
    static void driveRace() throws Exception {
        Actor car = player();
        long end = System.currentTimeMillis() + 150000;
        while (field("gameState") != 2) {
            assertTrue("the race ends", System.currentTimeMillis() < end);
            closeTips();
            // Steers by offset alone: below -20 it presses right (-4), above 20 left (-3), and
            // otherwise it waits and lets the car's own speed carry the race to its end within 150
            // seconds.
            if (car.offset < -20) {
                press(-4);
            } else if (car.offset > 20) {
                press(-3);
            } else {
                Thread.sleep(100);
            }
        }
    }

    /** Presses fire through the results until the dialog opens. */
    static void resultDialog(int dialog) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        // Any other dialog id, or the target id before bit 4 of overlayFlags shows it as open,
        // gets another fire press. A name form met on the way is answered with AB.
        while (field("dialogId") != dialog || (field("overlayFlags") & 4) == 0) {
            assertTrue("dialog " + dialog + " opens, at " + field("dialogId"), System.currentTimeMillis() < end);
            enterName("AB");
            press(-5);
        }
        await("shownColumns", field("columnCount"), 5000);
    }

    /** Opens the career map's menu for the node under the cursor. */
    static void openNodeMenu() throws Exception {
        // Dialog 11 is the menu that fire opens for the node under the career map cursor.
        await("overlayFlags", 0, 5000);
        press(-5);
        awaitDialog(11);
    }

    /** Opens the level under the map cursor and waits for its first race or story line. */
    static void enterLevel() throws Exception {
        openNodeMenu();
        // Fire takes the node menu's first option, and further fire presses, held back while a
        // screen loads, go on until the race screen shows.
        press(-5);
        reach(GameData.SCREEN_RACE, -5, 20000);
    }

    @Test
    public void da_careerLostRaceIsRetriedAndTheNextLevelsOpen() throws Exception {
        // Right (-4) moves the map cursor from level 1, which test d cleared, to level 2.
        press(-4);
        await("currentStage", 1, 5000);
        enterLevel();
        fireUntil("level 2's race starts", () -> field("gameState") == 3, 30000);
        // Level 2's race must be won, so the player finishing last fails it, and dialog 25 shows
        // the fail label followed by the retry prompt.
        finishRace(true);
        resultDialog(25);
        assertEquals(GameData.taskResultLabels[1] + GameData.retryPrompts[0], get(screen, "currentText"));
        // Fire takes the retry. The same race runs again to gameState 3, and this time the player
        // wins and reaches the reward dialog 20.
        press(-5);
        await("gameState", 3, 20000);
        finishRace(false);
        resultDialog(20);
        reach(GameData.SCREEN_CAREER, -5, 20000);
        assertEquals(2, field("stageReached"));

        // Level 3 is all story: it ends on the map with no reward and cannot be entered again.
        await("overlayFlags", 0, 5000);
        // Up (-1) moves the cursor from level 2 to level 3.
        press(-1);
        await("currentStage", 2, 5000);
        int coins = field("coinCount");
        enterLevel();
        // Level 3's script holds only lines and a flash, with no race code, so fire runs it
        // straight back to the career map with stageReached 3 and unchanged coins.
        reach(GameData.SCREEN_CAREER, -5, 30000);
        assertEquals(3, field("stageReached"));
        assertEquals(coins, field("coinCount"));
        openNodeMenu();
        press(-5);
        expectMessage(GameData.cannotReenter);
    }

    @Test
    public void e_taskRaceHasCoinsOnTheRoad() throws Exception {
        // Task 8 is opened from the career map, where test da left the game.
        startMission(8);
        Actor car = player();
        Config track = (Config) get(screen, "track");
        Config map = new Config(track.trackIndex, car, null);
        map.load();
        map.prepare();
        // The copy is given the road coins of task 8's rule entry 12, so coin spots can be found
        // without collecting them. The scan tries offsets -40, 0 and 40 from distance 5.
        map.setRoadMoney(GameData.taskRules[8][12]);
        int coin = -1;
        int coinOffset = 0;
        for (int d = 5; d < map.getLength() && coin < 0; d++) {
            for (int off = -40; off <= 40 && coin < 0; off += 40) {
                if (map.checkCoin(1, d, off, 54)) {
                    coin = d;
                    coinOffset = off;
                }
            }
        }
        assertTrue("the task puts coins on the road", coin > 0);
        closeTips();
        // Reflection returns the screen's own counts array, not a copy, so the loop sees counts[3]
        // rise when the live race takes a coin.
        byte[] counts = (byte[]) get(screen, "counts");
        car.distance = coin - 1;
        car.offset = coinOffset;
        long end = System.currentTimeMillis() + 10000;
        while (counts[3] == 0) {
            closeTips();
            assertTrue("driving over a coin counts it", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    /** Opens the task list from the career map and runs the mission to its race. */
    static void startMission(int mission) throws Exception {
        // The node menu's second option, one down, opens the task list. selectedIndex is then
        // stepped to the mission, and fire is pressed until its race runs.
        openNodeMenu();
        press(-2);
        reach(GameData.SCREEN_TASKS, -5, 10000);
        await("overlayFlags", 0, 5000);
        while (field("selectedIndex") < mission) {
            press(-2);
        }
        while (field("selectedIndex") > mission) {
            press(-1);
        }
        fireUntil("the task race starts", () -> field("currentScreen") == GameData.SCREEN_RACE && field("gameState") == 3, 30000);
    }

    @Test
    public void ea_taskRulesAreCheckedAndARewardIsPaidOnce() throws Exception {
        // Task 8 asks for 30 coins from the road; the few taken above fail it.
        finishRace(false);
        resultDialog(25);
        assertEquals(GameData.taskResultLabels[1] + GameData.retryPrompts[0], get(screen, "currentText"));
        press(-2);
        press(-5);
        reach(GameData.SCREEN_CAREER, 0, 10000);

        // Task 7 allows three collisions, as its text says; a fourth fails it.
        startMission(7);
        ((byte[]) get(screen, "counts"))[2] = 4;
        // The counts array is written in place, so the race judges the task with four collisions
        // when it ends.
        finishRace(false);
        resultDialog(25);
        press(-2);
        press(-5);
        reach(GameData.SCREEN_CAREER, 0, 10000);

        // Task 0 only has a time limit, which the starting car keeps at its own speed.
        startMission(0);
        // The coins are counted before driving. Once the prize has run down, the total must have
        // risen by exactly taskRewards[0][1].
        int coins = field("coinCount");
        driveRace();
        resultDialog(20);
        await("rewardLeft", 0, 5000);
        assertEquals(coins + GameData.taskRewards[0][1], field("coinCount"));
        reach(GameData.SCREEN_TASKS, -5, 10000);
        assertTrue("the task is marked done", ((boolean[]) get(screen, "completed"))[0]);

        // Done again, it pays nothing and goes back to the list.
        await("overlayFlags", 0, 5000);
        press(-7);
        reach(GameData.SCREEN_CAREER, 0, 10000);
        startMission(0);
        finishRace(false);
        // A second win must go back to the task list without ever opening dialog 20, and the coin
        // total must still match the single payout.
        long end = System.currentTimeMillis() + 30000;
        while (field("currentScreen") != GameData.SCREEN_TASKS) {
            assertTrue("back on the task list", System.currentTimeMillis() < end);
            assertTrue("no second reward", field("dialogId") != 20);
            enterName("AB");
            press(-5);
        }
        assertEquals(coins + GameData.taskRewards[0][1], field("coinCount"));
        await("overlayFlags", 0, 5000);
        press(-7);
        reach(GameData.SCREEN_CAREER, 0, 10000);
    }

    @Test
    public void eb_lastLevelEndsWithTheEnding() throws Exception {
        // A career saved at the last level, the cursor on its node.
        Field total = GameScreen.class.getDeclaredField("stageReached");
        // stageReached is written as an int, and arrowPhase and currentStage as bytes, all set to
        // 13, the index of the last of the fourteen levels, so enterLevel opens it without playing
        // the ones before.
        total.setAccessible(true);
        total.setInt(screen, 13);
        for (String name : new String[] {"arrowPhase", "currentStage"}) {
            Field f = GameScreen.class.getDeclaredField(name);
            f.setAccessible(true);
            f.setByte(screen, (byte) 13);
        }
        enterLevel();
        fireUntil("the final starts", () -> field("gameState") == 3, 30000);
        finishRace(false);
        resultDialog(20);
        // Winning the final leads to the ending screen instead of the map, and stageReached counts
        // all 14 levels. The right soft key then returns to the map.
        reach(GameData.SCREEN_ENDING, -5, 20000);
        assertEquals(14, field("stageReached"));
        Thread.sleep(1000);
        press(-7);
        reach(GameData.SCREEN_CAREER, 0, 20000);
    }

    /** Leaves a race, the career map or the task list for the main menu, as a player would. */
    static void toMenu() throws Exception {
        long end = System.currentTimeMillis() + 40000;
        // Each round re-reads the screen and acts on what it finds. Dialog 21 gets option 3 and
        // fire, dialogs 27 and 28 get fire, a race gets the left soft key, the map and the task
        // list get back, and anything else gets a wait. Several of these may run before the menu
        // shows.
        while (field("currentScreen") != GameData.SCREEN_MENU) {
            assertTrue("back on the main menu, at " + field("currentScreen"), System.currentTimeMillis() < end);
            closeTips();
            int screenId = field("currentScreen");
            boolean dialog = (field("overlayFlags") & 4) == 4;
            if (dialog) {
                // Keys are sent only once an open dialog has reached its full column count.
                await("shownColumns", field("columnCount"), 3000);
            }
            if (dialog && field("dialogId") == 21) {
                while (field("optionIndex") != 3) {
                    press(-2);
                }
                press(-5);
            } else if (dialog && (field("dialogId") == 28 || field("dialogId") == 27)) {
                press(-5);
            } else if (screenId == GameData.SCREEN_RACE) {
                press(-6);
            } else if (screenId == GameData.SCREEN_CAREER || screenId == GameData.SCREEN_TASKS) {
                press(-7);
            } else {
                Thread.sleep(300);
            }
            Thread.sleep(300);
        }
        await("overlayFlags", 0, 5000);
    }

    /** Opens the dialog of a main menu row and waits until it has opened. */
    static void openMenuDialog(int row, int dialog) throws Exception {
        pickMenuRow(row);
        awaitDialog(dialog);
    }

    @Test
    public void f_rankingHelpAndAboutOpenTurnAndClose() throws Exception {
        // Starts with toMenu, as test eb left the game on the career map.
        toMenu();
        openMenuDialog(2, 2);
        int page = field("rankingPage");
        press(-4);
        // Dialog 2 is the ranking. Right advances rankingPage modulo 6, so page 5 turns to page 0.
        assertEquals("right turns the ranking page", (page + 1) % 6, field("rankingPage"));
        press(-5);
        await("overlayFlags", 0, 3000);

        openMenuDialog(5, 5);
        assertEquals(0, field("arrowTick"));
        press(-4);
        assertEquals("right turns the help page", 1, field("arrowTick"));
        press(-3);
        press(-3);
        // The help page is held in arrowTick. Right from 0 gives 1, and two lefts give 3 by
        // wrapping past 0, so there are four pages. arrowPhase holds the scroll of the last page.
        assertEquals("left wraps to the last page", 3, field("arrowTick"));
        press(-2);
        assertEquals("down scrolls the long last page", 1, field("arrowPhase"));
        press(-5);
        await("overlayFlags", 0, 3000);

        // The about box writes the studio's details in their colour over the blank art.
        openMenuDialog(6, 6);
        javax.microedition.lcdui.Image frame = (javax.microedition.lcdui.Image) get(screen, "offscreenImage");
        int[] rows = new int[240 * 150];
        boolean written = false;
        long end = System.currentTimeMillis() + 3000;
        while (!written && System.currentTimeMillis() < end) {
            // The offscreen frame is read back, 240 by 150 pixels from row 40, and scanned with
            // the alpha masked off for a goldColor pixel, retrying for up to 3 seconds while the
            // box draws.
            frame.getRGB(rows, 0, 240, 0, 40, 240, 150);
            for (int i = 0; i < rows.length && !written; i++) {
                written = (rows[i] & 0xffffff) == GameData.goldColor;
            }
        }
        assertTrue("the about box shows its text", written);
        press(-7);
        await("overlayFlags", 0, 3000);
    }

    @Test
    public void g_progressIsSavedAndReadBack() throws Exception {
        int coins = field("coinCount");
        int level = field("stageReached");
        java.lang.reflect.Method save = GameScreen.class.getDeclaredMethod("saveProgress");
        java.lang.reflect.Method load = GameScreen.class.getDeclaredMethod("loadProgress");
        save.setAccessible(true);
        load.setAccessible(true);
        // The coins and level left by the earlier tests are saved through the private
        // saveProgress, coinCount is set to 0, and loadProgress must return true and restore both.
        save.invoke(screen);
        Field money = GameScreen.class.getDeclaredField("coinCount");
        money.setAccessible(true);
        money.setInt(screen, 0);
        assertEquals(Boolean.TRUE, load.invoke(screen));
        assertEquals(coins, field("coinCount"));
        assertEquals(level, field("stageReached"));
        assertTrue("a career was started and saved", coins > 0 && level > 0);
    }

    /** Closes the message dialog (15) and checks the text it showed. */
    static void expectMessage(String text) throws Exception {
        awaitDialog(15);
        // currentText is read after the dialog has fully opened and before the right soft key
        // closes it.
        assertEquals(text, get(screen, "currentText"));
        press(-7);
        await("overlayFlags", 0, 3000);
    }

    /** Confirms the buy dialog (22). */
    static void confirmBuy() throws Exception {
        // Fire on the selected item opens buy dialog 22, and a second fire confirms the purchase.
        press(-5);
        awaitDialog(22);
        press(-5);
    }

    @Test
    public void gb_shopsSellCarsAndParts() throws Exception {
        Field money = GameScreen.class.getDeclaredField("coinCount");
        money.setAccessible(true);
        // 50000 coins are written in so the purchases below can be paid for.
        money.setInt(screen, 50000);
        // Row 3 opens the shop choice, dialog 3, whose first option is the car shop.
        openMenuDialog(3, 3);
        press(-5);
        reach(GameData.SCREEN_BUY_CAR, 0, 10000);
        await("overlayFlags", 0, 5000);
        press(-2);
        int cars = field("carCount");
        confirmBuy();
        expectMessage(GameData.buySuccessText);
        assertEquals("the car joins the owned cars", cars + 1, field("carCount"));
        assertTrue("its price is paid", field("coinCount") < 50000);
        int paid = field("coinCount");
        // Buying the same car again shows the already-bought text and leaves coinCount as it was.
        press(-5);
        expectMessage(GameData.alreadyBoughtText);
        assertEquals("a car is paid for once", paid, field("coinCount"));
        press(-7);
        reach(GameData.SCREEN_MENU, 0, 10000);

        // Back from a shop opens the shop choice again.
        awaitDialog(3);
        press(-2);
        press(-5);
        reach(GameData.SCREEN_PART_SHOP, 0, 10000);
        await("overlayFlags", 0, 5000);
        press(-4);
        press(-2);
        int coins = field("coinCount");
        // The part's group and index are recorded before buying, for the ownedParts check and
        // later to find its slot on the modification screen.
        int group = field("partGroup");
        int part = field("partIndex");
        confirmBuy();
        expectMessage(GameData.buySuccessText);
        assertTrue("the part is owned", ((boolean[][]) get(screen, "ownedParts"))[group][part]);
        assertTrue("its price is paid", field("coinCount") < coins);
        // With coinCount at 0, the next part down cannot be paid for and the insufficient-coins
        // message must show.
        money.setInt(screen, 0);
        press(-2);
        press(-5);
        expectMessage(GameData.insufficientCoinsText);
        press(-7);
        reach(GameData.SCREEN_MENU, 0, 10000);

        // The modification screen fits the part to the first car only, then takes it off.
        awaitDialog(3);
        // optionIndex 2 of the shop choice leads to the modification screen.
        while (field("optionIndex") < 2) {
            press(-2);
        }
        press(-5);
        reach(GameData.SCREEN_TUNING, 0, 10000);
        await("overlayFlags", 0, 5000);
        press(-5);
        long end = System.currentTimeMillis() + 10000;
        // Right steps partSlot until it matches the bought part's group.
        while (field("partSlot") != group) {
            assertTrue("the part's slot is reached", System.currentTimeMillis() < end);
            press(-4);
        }
        // barTargets is cloned because reflection returns the live array, and the later comparison
        // needs the values from before the part was fitted.
        int[] stats = ((int[]) get(screen, "barTargets")).clone();
        press(-5);
        awaitDialog(18);
        press(-2);
        press(-5);
        expectMessage(GameData.replaceSuccessText);
        // assignments holds one row per car and one entry per part group, with -1 where no part is
        // fitted. Row 0 must hold the part and row 1 must not.
        byte[][] fitted = (byte[][]) get(screen, "assignments");
        assertEquals("the part is fitted to the first car", part, fitted[0][group]);
        assertEquals("and to no other", -1, fitted[1][group]);
        assertTrue("the car's stats change", !java.util.Arrays.equals(stats, (int[]) get(screen, "barTargets")));
        press(-5);
        // Fire on the fitted slot opens dialog 23, and fire there takes the part off again.
        awaitDialog(23);
        press(-5);
        await("overlayFlags", 0, 3000);
        assertEquals("the part is taken off", -1, ((byte[][]) get(screen, "assignments"))[0][group]);
        press(-7);
        // selectedCar is moved to 5 before leaving, so the quick race below starts with some other
        // car chosen.
        while (field("selectedCar") < 5) {
            press(-2);
        }
        press(-7);
        reach(GameData.SCREEN_MENU, 0, 10000);
        awaitDialog(3);
        press(-7);
        await("overlayFlags", 0, 3000);

        // The quick race starts on its own car list, whatever car the modification left chosen.
        pickMenuRow(0);
        reach(GameData.SCREEN_TRACKS, 0, 10000);
        await("overlayFlags", 0, 5000);
        press(-5);
        await("setupStep", 1, 3000);
        await("animFlags", 0, 5000);
        reach(GameData.SCREEN_RACE, -5, 30000);
        byte[] carIds = (byte[]) get(screen, "carIds");
        // carIds holds 1-based ids, so the player's kind must equal the first id minus 1.
        assertEquals("the race has the group's car", carIds[0] - 1, player().kind);
        toMenu();
    }

    @Test
    public void h_hiddenGamePausesUntilTheLeftSoftKey() throws Exception {
        // hideNotify is called directly, as the platform would when the game is hidden. running
        // must turn false, fire must leave it false, and only the left soft key sets it true
        // again, back on the main menu.
        screen.hideNotify();
        assertEquals(Boolean.FALSE, get(screen, "running"));
        Thread.sleep(300);
        press(-5);
        assertEquals("other keys leave it paused", Boolean.FALSE, get(screen, "running"));
        press(-6);
        assertEquals(Boolean.TRUE, get(screen, "running"));
        assertEquals(GameData.SCREEN_MENU, field("currentScreen"));
    }

    @Test
    public void i_continueReturnsToTheMapAndNewGameWipesTheRecords() throws Exception {
        openMenuDialog(1, 1);
        // With a saved career, row 1 opens dialog 1, whose first option continues to the map.
        assertEquals("continue is offered first", 0, field("optionIndex"));
        press(-5);
        reach(GameData.SCREEN_CAREER, 0, 10000);
        toMenu();

        openMenuDialog(1, 1);
        // The second option, after confirm dialog 29, starts a new career: coins and level go to 0
        // and every best time to -1, the value the check below treats as empty.
        press(-2);
        press(-5);
        awaitDialog(29);
        press(-5);
        reach(GameData.SCREEN_INTRO, 0, 10000);
        assertEquals(0, field("coinCount"));
        assertEquals(0, field("stageReached"));
        int[][] times = (int[][]) get(screen, "bestTimes");
        for (int i = 0; i < times.length; i++) {
            for (int j = 0; j < times[i].length; j++) {
                assertEquals("the best times are wiped", -1, times[i][j]);
            }
        }
        await("overlayFlags", 0, 5000);
        press(-7);
        reach(GameData.SCREEN_CAREER, 0, 10000);
        toMenu();
    }

    @Test
    public void z_exitAsksAndEndsTheMidlet() throws Exception {
        // The running MIDlet is kept so that its replacement can be detected. Row 7 opens exit
        // dialog 7, where down and fire choose no and fire alone chooses yes; the z prefix makes
        // this test run last.
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        openMenuDialog(7, 7);
        press(-2);
        press(-5);
        await("overlayFlags", 0, 3000);
        assertEquals("no returns to the menu", GameData.SCREEN_MENU, field("currentScreen"));
        openMenuDialog(7, 7);
        press(-5);
        Thread.sleep(1000);
        assertTrue("yes ends the MIDlet", MIDletBridge.getCurrentMIDlet() != midlet);
    }
}
