package uk.co.quaronix.aerowarptics.gate;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;

/**
 * The stage a pane of an opening stands in: forming as the gate opens, open, then closing.
 */
public enum RiftPortalStage implements StringRepresentable {
    FORMING,
    OPEN,
    CLOSING;

    @Override
    public String getSerializedName() {
        return name().toLowerCase(Locale.ROOT);
    }
}
