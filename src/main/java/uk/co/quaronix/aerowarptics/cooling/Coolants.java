package uk.co.quaronix.aerowarptics.cooling;

import net.minecraft.core.registries.Registries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import uk.co.quaronix.aerowarptics.AeroWarptics;

/**
 * Passive drive coolants, defined by a block tag.
 */
public final class Coolants {

    /** Blocks that count as passive drive coolant. */
    public static final TagKey<Block> PASSIVE = TagKey.create(Registries.BLOCK, AeroWarptics.id("drive_coolant"));

    private Coolants() {
    }

    /** Whether this block is a passive coolant. */
    public static boolean isPassive(final BlockState state) {
        // Membership comes from the drive_coolant block tag, so data packs can change which blocks
        // count.
        return state.is(PASSIVE);
    }
}
