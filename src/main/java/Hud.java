/**
 * The player's skill gauge and the skill it pays for. The gauge fills during a race; when it is
 * full the skill of the chosen character can be used. It then runs for that character's time,
 * as GameData.characterBios gives it, and ends.
 */
public final class Hud {

    /** Milliseconds of racing that fill an empty gauge; the gauge is kept in these. */
    private static final int CHARGE_TIME = 30000;

    /** How long each character's skill lasts, in ms, by character (see characterBios). */
    private static final short[] SKILL_TIMES = {20000, 30000, 20000, 30000, 20000, 20000, 15000};

    /**
     * The character whose skill and portrait the race uses, 0 to 6. It indexes the car images, so
     * it must stay in 0 to 12, and the car's skill state is this plus 1.
     */
    public byte skillIndex = 0;

    private int gauge = 0;
    private int effectTime = 0;
    private boolean fastCharge = false;

    /** Returns the gauge as a percentage, 0 to 100. */
    public int getCharge() {
        return gauge * 100 / CHARGE_TIME;
    }

    /** Fills the gauge by the time raced. It does not fill while the skill runs. */
    public void charge(int elapsed) {
        if (effectTime > 0) {
            return;
        }
        gauge += fastCharge ? elapsed * 2 : elapsed;
        if (gauge > CHARGE_TIME) {
            gauge = CHARGE_TIME;
        }
    }

    /** Empties the gauge when the skill is used. */
    public void consumeCharge() {
        gauge = 0;
    }

    /** A used gauge bottle adds half a gauge. */
    public void addHalfCharge() {
        gauge += CHARGE_TIME / 2;
        if (gauge > CHARGE_TIME) {
            gauge = CHARGE_TIME;
        }
    }

    /** Sets the gauge in tenths of a percent, so 1000 fills it; other values are clamped. */
    public void setCharge(int value) {
        gauge = value < 0 ? 0 : (value > 1000 ? CHARGE_TIME : value * (CHARGE_TIME / 1000));
    }

    /** Starts the skill of skillIndex for its full time. */
    public void startSkill() {
        effectTime = SKILL_TIMES[skillIndex];
    }

    /** Counts down the running skill. Returns true on the update where it ends. */
    public boolean updateEffect(int elapsed) {
        if (effectTime <= 0) {
            return false;
        }
        effectTime -= elapsed;
        if (effectTime <= 0) {
            effectTime = 0;
            return true;
        }
        return false;
    }

    /** Makes the gauge fill twice as fast until the next reset. */
    public void enableFastCharge() {
        fastCharge = true;
    }

    /** Empties the gauge, stops any running skill and drops the faster filling. */
    public void reset() {
        gauge = 0;
        effectTime = 0;
        fastCharge = false;
    }
}
