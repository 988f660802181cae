/*
 * Turns a Rift Brazier's readings into Display Link lines, one per mode index. The constructor's
 * mode names fix the order the indexes follow. The state mode gives translated text, while essence
 * and fill give bare figures through the base class's number and percent helpers.
 */
package uk.co.quaronix.aerowarptics.compat.display;

import net.minecraft.network.chat.MutableComponent;

import uk.co.quaronix.aerowarptics.registry.AWBlockEntities;
import uk.co.quaronix.aerowarptics.rifting.RiftBrazierBlockEntity;
import uk.co.quaronix.aerowarptics.util.AWLang;

/** Display Link reader for a Rift Brazier. */
public class RiftBrazierDisplaySource extends AWDisplaySource<RiftBrazierBlockEntity> {

    public static final String SOURCE_ID = "rift_brazier";

    /**
     * These indexes must match the order of the names passed to the constructor, "state",
     * "essence", "fill"; reordering either list alone mislabels the modes.
     */
    static final int MODE_STATE = 0;     // lit, dry or unlit
    static final int MODE_ESSENCE = 1;   // the stored essence amount
    static final int MODE_FILL = 2;      // the fill level, as a percentage

    RiftBrazierDisplaySource() {
        super(SOURCE_ID, RiftBrazierBlockEntity.class,
                () -> AWBlockEntities.RIFT_BRAZIER.get(),
                "state", "essence", "fill");
    }

    @Override
    protected boolean numeric(int mode) {
        return mode != MODE_STATE;
    }

    @Override
    protected MutableComponent line(RiftBrazierBlockEntity brazier, int mode) {
        return switch (mode) {
            // Lit wins over powered, so a brazier that is lit and powered reads lit. It reads dry
            // only when powered but not lit, and unlit when neither.
            case MODE_STATE -> AWLang.translate(brazier.isLit()
                    ? "display_source.rift_brazier.lit"
                    : brazier.isPowered() ? "display_source.rift_brazier.dry"
                                          : "display_source.rift_brazier.unlit").component();
            case MODE_ESSENCE -> number(brazier.contents().getAmount());
            case MODE_FILL -> percent(brazier.fillLevel());
            // Any index outside 0 to 2 gives an empty line.
            default -> EMPTY_LINE;
        };
    }
}
