/*
 * Lists why a collapse can be refused, with each value giving a lowercase serialized name and a
 * translation key built from it.
 */
package uk.co.quaronix.aerowarptics.collapse;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;

/** Why a collapse could not run; NONE when nothing failed. */
public enum CollapseFailure implements StringRepresentable {
    NONE,
    BUSY,
    ABOARD_SHIP,
    NO_CORE,
    NO_HEART,
    NO_RECIPE,
    NO_FOLD,
    NO_ROOM,
    NOT_ENOUGH_ESSENCE,
    TOO_SLOW,
    NOT_TURNING;

    public boolean isFailure() {
        return this != NONE;
    }

    @Override
    public String getSerializedName() {
        // Locale.ROOT keeps the lowercase names the same under any default locale, so
        // NOT_ENOUGH_ESSENCE becomes collapse.failure.not_enough_essence.
        return name().toLowerCase(Locale.ROOT);
    }

    public String translationKey() {
        return "collapse.failure." + getSerializedName();
    }
}
