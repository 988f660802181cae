/*
 * Reads a rift wellhead through its collar block entity. source() first takes the linked block
 * entity and swaps a wellhead port for its collar. line() then picks one of five modes by index:
 * the state as text, and strain, heading, essence and stored matter as figures.
 */
package uk.co.quaronix.aerowarptics.compat.display;

import com.simibubi.create.api.behaviour.display.DisplaySource;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkContext;

import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.level.block.entity.BlockEntity;

import uk.co.quaronix.aerowarptics.registry.AWBlockEntities;
import uk.co.quaronix.aerowarptics.util.AWLang;
import uk.co.quaronix.aerowarptics.wellhead.RiftCollarBlockEntity;
import uk.co.quaronix.aerowarptics.wellhead.RiftWellheadPortBlockEntity;
import uk.co.quaronix.aerowarptics.wellhead.WellheadReactor;

/**
 * Display Link reader for a rift wellhead, read from its collar. A link on a wellhead port reads
 * the port's collar.
 */
public class RiftWellheadDisplaySource extends AWDisplaySource<RiftCollarBlockEntity> {

    public static final String SOURCE_ID = "rift_wellhead";

    /**
     * These indexes follow the constructor's names "state", "strain", "heading", "essence",
     * "gullet" in order, so both must change together.
     */
    static final int MODE_STATE = 0;  // the strain band when formed, otherwise the failure
    static final int MODE_STRAIN = 1; // the strain, as a percentage
    static final int MODE_HEADING = 2; // the heading, as a percentage
    static final int MODE_ESSENCE = 3; // the tank's fluid amount
    static final int MODE_GULLET = 4;  // the stored matter, rounded

    RiftWellheadDisplaySource() {
        super(SOURCE_ID, RiftCollarBlockEntity.class,
                () -> AWBlockEntities.RIFT_COLLAR.get(),
                "state", "strain", "heading", "essence", "gullet");
    }

    @Override
    protected boolean numeric(int mode) {
        return mode != MODE_STATE;
    }

    @Override
    public void registerExtras() {
        // Registering the port's block entity type lets links placed on a port reach this source.
        // The source() override then redirects them to the collar.
        DisplaySource.BY_BLOCK_ENTITY.add(AWBlockEntities.RIFT_WELLHEAD_PORT.get(), this);
    }

    @Override
    protected BlockEntity source(DisplayLinkContext context) {
        BlockEntity at = super.source(context);
        // Whatever the port's collar() returns is used as the source, and any other block entity
        // passes through unchanged.
        return at instanceof RiftWellheadPortBlockEntity port ? port.collar() : at;
    }

    @Override
    protected MutableComponent line(RiftCollarBlockEntity collar, int mode) {
        return switch (mode) {
            // A formed wellhead shows the strain band for its current strain. An unformed one
            // shows the translation key of its failure instead.
            case MODE_STATE -> AWLang.translate(collar.isFormed()
                    ? WellheadReactor.Band.of(collar.strain()).translationKey()
                    : collar.failure().translationKey()).component();
            // Strain and heading are doubles narrowed to float for the percent helper.
            case MODE_STRAIN -> percent((float) collar.strain());
            case MODE_HEADING -> percent((float) collar.heading());
            case MODE_ESSENCE -> number(collar.tank().getFluidAmount());
            // Math.round rounds half up before the int cast, so 12.5 matter shows 13 and 12.4
            // shows 12.
            case MODE_GULLET -> number((int) Math.round(collar.matter()));
            // Any index outside 0 to 4 gives an empty line.
            default -> EMPTY_LINE;
        };
    }
}
