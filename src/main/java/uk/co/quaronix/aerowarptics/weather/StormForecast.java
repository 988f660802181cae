package uk.co.quaronix.aerowarptics.weather;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;

/**
 * What the Stormglass reads and what a call with it comes to, decided without a level.
 */
public final class StormForecast {

    /** 24,000 ticks, an in-game day: how close the storm must be to read as gathering. */
    public static final int GATHERING_WINDOW = 24_000;

    private StormForecast() {
    }

    /**
     * @param raging              a storm is raging
     * @param naturalWeatherLive  natural weather is active
     * @param cycling             the storm cycle is running
     * @param naturalTicksLeft    calm ticks left before the next storm
     */
    public static Reading read(boolean raging, boolean naturalWeatherLive, boolean cycling, int naturalTicksLeft) {
        // Checked first so a raging storm reads RAGING even when natural weather or the cycle is
        // off.
        if (raging) {
            return Reading.RAGING;
        }

        if (!naturalWeatherLive || !cycling) {
            return Reading.STILL;
        }

        // Exactly 24,000 ticks left still reads GATHERING. Zero or negative reads CLEAR.
        if (naturalTicksLeft > 0 && naturalTicksLeft <= GATHERING_WINDOW) {
            return Reading.GATHERING;
        }

        return Reading.CLEAR;
    }

    /**
     * What a call would come to, checked in the order the player meets the blockers.
     *
     * @param callable           calling a storm is allowed
     * @param naturalWeatherLive natural weather is active
     * @param raging             a storm is raging
     * @param cycling            the storm cycle is running
     * @param sinceLastEnded     ticks since the last storm ended, negative when none has
     * @param cooldownMinimum    the least calm required between storms
     */
    public static Call call(boolean callable, boolean naturalWeatherLive, boolean raging, boolean cycling,
                            long sinceLastEnded, int cooldownMinimum) {
        // These checks come before the raging check, so with calling off a raging storm reports
        // FORBIDDEN rather than RAGING.
        if (!callable || !naturalWeatherLive) {
            return Call.FORBIDDEN;
        }

        if (raging) {
            return Call.RAGING;
        }

        if (!cycling) {
            return Call.FROZEN;
        }

        // A negative value means no storm has ended yet, so the cooldown is skipped. With a
        // minimum of 1200, 1199 ticks is TOO_SOON and 1200 is CALLED.
        if (sinceLastEnded >= 0L && sinceLastEnded < cooldownMinimum) {
            return Call.TOO_SOON;
        }

        return Call.CALLED;
    }

    /** What the Stormglass reports. */
    public enum Reading implements StringRepresentable {
        /** No storm close. */
        CLEAR,
        /** Under an in-game day left before the storm. */
        GATHERING,
        /** A storm is raging. */
        RAGING,
        /** Natural weather is off or the storm cycle isn't running. */
        STILL;

        @Override
        public String getSerializedName() {
            // The lower-case name forms the translation keys, so renaming a constant changes its
            // key. TOO_SOON gives "stormglass.call.too_soon".
            return this.name().toLowerCase(Locale.ROOT);
        }

        /**
         * The reading travels as an ordinal, so reordering the constants changes what a value
         * means. Out-of-range values read CLEAR.
         */
        public static Reading byOrdinal(int ordinal) {
            Reading[] all = values();
            return ordinal >= 0 && ordinal < all.length ? all[ordinal] : CLEAR;
        }
    }

    /** What a call would come to. */
    public enum Call implements StringRepresentable {
        /** The storm was called. */
        CALLED,
        /** Calling isn't allowed or natural weather is off. */
        FORBIDDEN,
        /** A storm is already raging. */
        RAGING,
        /** The storm cycle isn't running. */
        FROZEN,
        /** The last storm ended too recently. */
        TOO_SOON;

        @Override
        public String getSerializedName() {
            return this.name().toLowerCase(Locale.ROOT);
        }

        /** The {@code stormglass.call.*} key for this result. */
        public String translationKey() {
            return "stormglass.call." + this.getSerializedName();
        }
    }
}
