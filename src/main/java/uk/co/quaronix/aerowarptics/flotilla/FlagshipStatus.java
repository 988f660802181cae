package uk.co.quaronix.aerowarptics.flotilla;

import net.minecraft.util.StringRepresentable;

/**
 * The flagship's status as shown on its coupler's readout.
 */
public enum FlagshipStatus implements StringRepresentable
{

    /**
     * No drive linked.
     */
    NO_DRIVE("no_drive"),
    NOT_ABOARD("not_aboard"),
    /**
     * No course set.
     */
    NO_COURSE("no_course"),
    CRUISE("cruise"),
    NO_CROSSING("no_crossing"),
    BUSY("busy"),
    FASTENED("fastened"),
    UNPOWERED("unpowered"),
    UNCHARGED("uncharged"),
    TOO_CLOSE("too_close"),
    TOO_FAR("too_far"),
    UNAFFORDABLE("unaffordable"),
    NOT_SOUNDED("not_sounded"),
    NO_ESSENCE("no_essence"),
    OBSTRUCTED("obstructed"),
    SURVEYING("surveying"),
    READY("ready"),
    FOLDING("folding");

    private final String name;

    FlagshipStatus(String name)
    {
        this.name = name;
    }

    @Override
    public String getSerializedName()
    {
        return this.name;
    }

    public String translationKey()
    {
        // For example, READY gives "flotilla.flagship.ready".
        return "flotilla.flagship." + this.name;
    }

    /**
     * Whether this status still lets the flotilla be forced on: READY, SURVEYING and OBSTRUCTED.
     */
    public boolean forceable()
    {
        return this == READY || this == SURVEYING || this == OBSTRUCTED;
    }

    /**
     * Panels send these statuses by ordinal, so declaration order is what this maps back from. An
     * unknown index reads as NO_DRIVE.
     */
    public static FlagshipStatus byIndex(int index)
    {
        FlagshipStatus[] values = values();
        return index >= 0 && index < values.length ? values[index] : NO_DRIVE;
    }

}
