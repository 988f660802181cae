package uk.co.quaronix.aerowarptics.compat.display;

import com.simibubi.create.api.behaviour.display.DisplaySource;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkContext;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import uk.co.quaronix.aerowarptics.collapse.CollapseCradleBlockEntity;
import uk.co.quaronix.aerowarptics.collapse.CollapseCradlePartBlock;
import uk.co.quaronix.aerowarptics.registry.AWBlockEntities;
import uk.co.quaronix.aerowarptics.registry.AWBlocks;
import uk.co.quaronix.aerowarptics.util.AWLang;

/**
 * Display Link reader for a Collapse Cradle. A link on one of the cradle's part blocks reads the
 * master cradle. The state mode is a line of text; the other modes are bare figures.
 */
public class CollapseCradleDisplaySource extends AWDisplaySource<CollapseCradleBlockEntity> {

    public static final String SOURCE_ID = "collapse_cradle";

    /**
     * These values follow the order of the mode names passed to the super constructor: state,
     * progress, instability, essence.
     */
    static final int MODE_STATE = 0;      // "Collapsing", "Refused" or "Idle"
    static final int MODE_PROGRESS = 1;   // progress as a percentage, while running
    static final int MODE_INSTABILITY = 2; // instability as a percentage, while running
    static final int MODE_ESSENCE = 3;    // the stored essence amount

    CollapseCradleDisplaySource() {
        super(SOURCE_ID, CollapseCradleBlockEntity.class,
                () -> AWBlockEntities.COLLAPSE_CRADLE.get(),
                "state", "progress", "instability", "essence");
    }

    @Override
    protected boolean numeric(int mode) {
        return mode != MODE_STATE;
    }

    @Override
    public void registerExtras() {
        // Links on a part block read the cradle too.
        DisplaySource.BY_BLOCK.add(AWBlocks.COLLAPSE_CRADLE_PART.get(), this);
    }

    @Override
    protected BlockEntity source(DisplayLinkContext context) {
        // A valid part block reads its master; anything else falls back to the linked block entity.
        BlockPos at = context.getSourcePos();
        BlockState state = context.level().getBlockState(at);
        // The part is checked with stillValid before master() is asked for, so a broken part falls
        // back to the linked block entity.
        if (CollapseCradlePartBlock.stillValid(context.level(), at, state)) {
            return context.level().getBlockEntity(CollapseCradlePartBlock.master(at, state));
        }
        return super.source(context);
    }

    @Override
    protected MutableComponent line(CollapseCradleBlockEntity cradle, int mode) {
        return switch (mode) {
            // Running takes precedence over a recorded failure; "Refused" is shown only while the
            // cradle is idle and its last outcome was a failure.
            case MODE_STATE -> cradle.running()
                    ? AWLang.translate("display_source.collapse_cradle.collapsing").component()
                    : cradle.lastFailure().isFailure()
                            ? AWLang.translate("display_source.collapse_cradle.refused").component()
                            : AWLang.translate("display_source.collapse_cradle.idle").component();
            // Progress and instability go blank while the cradle is idle, so no stale figure is
            // shown.
            case MODE_PROGRESS -> cradle.running()
                    ? percent(cradle.progress())
                    : EMPTY_LINE;
            case MODE_INSTABILITY -> cradle.running()
                    ? percent(cradle.instability())
                    : EMPTY_LINE;
            // Essence is shown whether or not the cradle is running.
            case MODE_ESSENCE -> number(cradle.contents().getAmount());
            default -> EMPTY_LINE;
        };
    }
}
