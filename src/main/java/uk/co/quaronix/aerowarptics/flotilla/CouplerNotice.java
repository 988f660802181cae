package uk.co.quaronix.aerowarptics.flotilla;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * A notice shown alongside a coupler's panel: a translation key and an optional argument.
 * {@link #NONE} when there is nothing to say.
 *
 * <p>The key is expected to be one of {@link #KEYS}.
 */
public record CouplerNotice(String key, String arg)
{

    /** No notice. */
    public static final CouplerNotice NONE = new CouplerNotice("", "");

    // Slot refusals.
    public static final String SLOT_UNREAD = "flotilla.slot_unread";
    public static final String SLOT_NEAR_FLAGSHIP = "flotilla.slot_refused.flagship";
    public static final String SLOT_NEAR_SHIP = "flotilla.slot_refused.ship";

    /** The flotilla already holds a ship of this name. */
    public static final String NAME_TAKEN = "flotilla.name_refused";

    /** Every key a notice may carry. */
    public static final List<String> KEYS = List.of(
            SLOT_UNREAD,
            SLOT_NEAR_FLAGSHIP,
            SLOT_NEAR_SHIP,
            NAME_TAKEN
    );

    public CouplerNotice
    {
        // Nulls become empty strings, so a null key reads the same as NONE and nothing downstream
        // sees null.
        key = key == null ? "" : key;
        arg = arg == null ? "" : arg;
    }

    public static CouplerNotice of(String key)
    {
        return new CouplerNotice(key, "");
    }

    /**
     * A null arg is stored as an empty string.
     */
    public static CouplerNotice of(String key, @Nullable String arg)
    {
        return new CouplerNotice(key, arg);
    }

    /**
     * Only a non-empty key counts, so NONE and a null key both read as no notice.
     */
    public boolean present()
    {
        return !this.key.isEmpty();
    }

}
