/*
 * Lists the station reports a coupler can give, in a fixed order whose indices are what byIndex
 * reads back. Each report has a serialized name and a translation key under "flotilla.status."
 */
package uk.co.quaronix.aerowarptics.flotilla;

import net.minecraft.util.StringRepresentable;

/**
 * A coupler's station report, each with its own translation key. Unknown
 * indices read back as {@link #OUT_OF_CONTACT}.
 */
public enum StationStatus implements StringRepresentable {
    OUT_OF_CONTACT("out_of_contact"),
    BUSY("busy"),
    FASTENED("fastened"),
    UNPOWERED("unpowered"),
    UNCHARGED("uncharged"),
    TOO_CLOSE("too_close"),
    TOO_FAR("too_far"),
    NO_CROSSING("no_crossing"),
    UNAFFORDABLE("unaffordable"),
    ADRIFT("adrift"),
    HARMONISING("harmonising"),
    OBSTRUCTED("obstructed"),
    SURVEYING("surveying"),
    READY("ready");

    private final String name;

    StationStatus(String name) {
        this.name = name;
    }

    @Override
    public String getSerializedName() {
        return name;
    }

    public String translationKey() {
        // E.g. TOO_FAR gives "flotilla.status.too_far".
        return "flotilla.status." + name;
    }

    public boolean ready() {
        return this == READY;
    }

    public static StationStatus byIndex(int index) {
        StationStatus[] values = values();
        // Indices follow declaration order: 13 gives READY, while 14 or -1 give OUT_OF_CONTACT, so
        // reordering the constants changes what stored indices mean.
        return index >= 0 && index < values.length ? values[index] : OUT_OF_CONTACT;
    }
}
