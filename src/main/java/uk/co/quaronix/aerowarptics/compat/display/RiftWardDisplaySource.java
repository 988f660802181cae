package uk.co.quaronix.aerowarptics.compat.display;

import com.simibubi.create.api.behaviour.display.DisplaySource;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkContext;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.level.block.entity.BlockEntity;

import uk.co.quaronix.aerowarptics.collapse.RelicBaseBlock;
import uk.co.quaronix.aerowarptics.registry.AWBlockEntities;
import uk.co.quaronix.aerowarptics.registry.AWBlocks;
import uk.co.quaronix.aerowarptics.util.AWLang;
import uk.co.quaronix.aerowarptics.ward.RiftWardBlockEntity;

/**
 * Display Link reader for a Rift Ward. Links on the ward's part and base blocks read the ward
 * they belong to.
 */
public class RiftWardDisplaySource extends AWDisplaySource<RiftWardBlockEntity> {

    public static final String SOURCE_ID = "rift_ward";

    static final int MODE_STATE = 0;     // the ward's state line
    static final int MODE_CHARGE = 1;    // the charge, rounded
    static final int MODE_RADIUS = 2;    // the radius
    /**
     * These values follow the order of the mode names passed to the super constructor: state,
     * charge, radius, turned.
     */
    static final int MODE_TURNED = 3;    // the turned count

    RiftWardDisplaySource() {
        super(SOURCE_ID, RiftWardBlockEntity.class,
                () -> AWBlockEntities.RIFT_WARD.get(),
                "state", "charge", "radius", "turned");
    }

    @Override
    protected boolean numeric(int mode) {
        return mode != MODE_STATE;
    }

    @Override
    public void registerExtras() {
        // Part and base blocks are registered by block, so links on either reach this source.
        DisplaySource.BY_BLOCK.add(AWBlocks.RIFT_WARD_PART.get(), this);
        DisplaySource.BY_BLOCK.add(AWBlocks.RIFT_WARD_BASE.get(), this);
    }

    @Override
    protected BlockEntity source(DisplayLinkContext context) {
        // A part or base block reads its master ward; anything else falls back to the linked block entity.
        BlockPos master = RelicBaseBlock.masterOf(context.level(), context.getSourcePos());
        // A null master means the linked block is neither a part nor a base, so the linked block
        // entity is read as usual.
        return master == null
                ? super.source(context)
                : context.level().getBlockEntity(master);
    }

    @Override
    protected MutableComponent line(RiftWardBlockEntity ward, int mode) {
        return switch (mode) {
            // The ward supplies only the tail of the key; the "display_source." prefix is added
            // here.
            case MODE_STATE -> AWLang.translate("display_source." + ward.stateKey()).component();
            // Math.round rounds halves up, so a charge of 12.5 shows 13 and 12.49 shows 12.
            case MODE_CHARGE -> number((int) Math.round(ward.charge()));
            case MODE_RADIUS -> number(ward.radius());
            case MODE_TURNED -> number(ward.turned());
            default -> EMPTY_LINE;
        };
    }
}
