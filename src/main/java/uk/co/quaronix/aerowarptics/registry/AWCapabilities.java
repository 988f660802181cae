/*
 * Registers NeoForge block capabilities so that code querying a block for fluid or item handlers
 * reaches this mod's storage. Two kinds of registration are used. Block entity registrations
 * return the entity's own handler directly. Block registrations cover multiblock cells that hold
 * no handler themselves: each resolves its master block entity through the part or base block's
 * stillValid and master helpers, then reads that master's handler. A broken structure, a missing
 * master or a master of the wrong type yields null, which reports the capability as absent.
 */
package uk.co.quaronix.aerowarptics.registry;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;

import uk.co.quaronix.aerowarptics.chute.RiftChuteBlockEntity;
import uk.co.quaronix.aerowarptics.collapse.CollapseCradleBlockEntity;
import uk.co.quaronix.aerowarptics.collapse.CollapseCradlePartBlock;
import uk.co.quaronix.aerowarptics.collapse.RelicBaseBlock;
import uk.co.quaronix.aerowarptics.flotilla.RiftCouplerBlockEntity;
import uk.co.quaronix.aerowarptics.gate.RiftGateBlockEntity;
import uk.co.quaronix.aerowarptics.modulator.RiftModulatorBlockEntity;
import uk.co.quaronix.aerowarptics.plotter.RiftPlotterBlockEntity;
import uk.co.quaronix.aerowarptics.plotter.RiftPlotterPartBlock;
import uk.co.quaronix.aerowarptics.probe.RiftProbeBlockEntity;
import uk.co.quaronix.aerowarptics.rifting.RiftBrazierBlockEntity;
import uk.co.quaronix.aerowarptics.siphon.SpatialSiphonBlockEntity;
import uk.co.quaronix.aerowarptics.sunderer.RiftSundererBlockEntity;
import uk.co.quaronix.aerowarptics.ward.RiftWardBlockEntity;
import uk.co.quaronix.aerowarptics.ward.RiftWardPartBlock;
import uk.co.quaronix.aerowarptics.wellhead.RiftCollarBlockEntity;
import uk.co.quaronix.aerowarptics.wellhead.RiftWellheadPortBlock;
import uk.co.quaronix.aerowarptics.wellhead.WellheadShellBlock;

/**
 * Exposes the mod's block entity and multiblock fluid and item handlers as
 * block capabilities.
 */
public final class AWCapabilities {
    private AWCapabilities() {}

    /**
     * Must be passed NeoForge's capability registration event. None of the providers below look at
     * the queried side, so every face of a block returns the same handler. A block entity type may
     * be registered for both the fluid and item capabilities, as the chute and cradle are; each
     * capability is looked up independently.
     */
    public static void register(RegisterCapabilitiesEvent event) {
        event.registerBlockEntity(
                Capabilities.FluidHandler.BLOCK,
                AWBlockEntities.SPATIAL_SIPHON.get(),
                (be, side) -> be.tank()
        );
        event.registerBlockEntity(
                Capabilities.FluidHandler.BLOCK,
                AWBlockEntities.RIFT_GATE.get(),
                (be, side) -> be.tank()
        );
        event.registerBlockEntity(
                Capabilities.FluidHandler.BLOCK,
                AWBlockEntities.RIFT_PROBE.get(),
                (be, side) -> be.tank()
        );
        event.registerBlockEntity(
                Capabilities.FluidHandler.BLOCK,
                AWBlockEntities.RIFT_CHUTE.get(),
                (be, side) -> be.tank()
        );
        // The chute exposes items through its mouth handler, alongside the fluid tank registered
        // just above.
        event.registerBlockEntity(
                Capabilities.ItemHandler.BLOCK,
                AWBlockEntities.RIFT_CHUTE.get(),
                (be, side) -> be.mouth()
        );
        event.registerBlockEntity(
                Capabilities.FluidHandler.BLOCK,
                AWBlockEntities.RIFT_MODULATOR.get(),
                (be, side) -> be.tank()
        );
        event.registerBlockEntity(
                Capabilities.FluidHandler.BLOCK,
                AWBlockEntities.RIFT_COUPLER.get(),
                (be, side) -> be.tank()
        );
        event.registerBlockEntity(
                Capabilities.FluidHandler.BLOCK,
                AWBlockEntities.COLLAPSE_CRADLE.get(),
                (be, side) -> be.tank()
        );
        event.registerBlockEntity(
                Capabilities.ItemHandler.BLOCK,
                AWBlockEntities.COLLAPSE_CRADLE.get(),
                (be, side) -> be.items()
        );
        // Cradle part cells route to the master's tank and items.
        event.registerBlock(
                Capabilities.FluidHandler.BLOCK,
                (level, pos, state, be, side) -> {
                    // The part cell's own block entity argument is ignored; cradleAt recomputes
                    // the master from pos and state. A missing or non-cradle entity yields null,
                    // so an orphaned part reports no capability.
                    BlockEntity master = cradleAt(level, pos, state);
                    return master instanceof CollapseCradleBlockEntity cradle
                            ? cradle.tank() : null;
                },
                AWBlocks.COLLAPSE_CRADLE_PART.get()
        );
        event.registerBlock(
                Capabilities.ItemHandler.BLOCK,
                (level, pos, state, be, side) -> {
                    // Uses the same lookup as the fluid provider, so a part cell's fluid and items
                    // always come from the same master.
                    BlockEntity master = cradleAt(level, pos, state);
                    return master instanceof CollapseCradleBlockEntity cradle
                            ? cradle.items() : null;
                },
                AWBlocks.COLLAPSE_CRADLE_PART.get()
        );
        event.registerBlockEntity(
                Capabilities.FluidHandler.BLOCK,
                AWBlockEntities.RIFT_BRAZIER.get(),
                (be, side) -> be.tank()
        );
        // The Cradle base blocks route to the master as well.
        event.registerBlock(
                Capabilities.FluidHandler.BLOCK,
                (level, pos, state, be, side) -> {
                    // Cradle, Plotter and Ward bases all share baseMaster. The instanceof test
                    // here decides which master type this base may forward to, so a cradle base
                    // whose master resolves to anything other than a cradle gives null.
                    BlockEntity master = baseMaster(level, pos, state);
                    return master instanceof CollapseCradleBlockEntity cradle
                            ? cradle.tank() : null;
                },
                AWBlocks.COLLAPSE_CRADLE_BASE.get()
        );
        event.registerBlock(
                Capabilities.ItemHandler.BLOCK,
                (level, pos, state, be, side) -> {
                    BlockEntity master = baseMaster(level, pos, state);
                    return master instanceof CollapseCradleBlockEntity cradle
                            ? cradle.items() : null;
                },
                AWBlocks.COLLAPSE_CRADLE_BASE.get()
        );
        // The Plotter base routes fluid to the master's tank.
        event.registerBlock(
                Capabilities.FluidHandler.BLOCK,
                (level, pos, state, be, side) -> {
                    // Only fluid is registered for the Plotter base; an item query on it finds
                    // nothing here.
                    BlockEntity master = baseMaster(level, pos, state);
                    return master instanceof RiftPlotterBlockEntity plotter
                            ? plotter.tank() : null;
                },
                AWBlocks.RIFT_PLOTTER_BASE.get()
        );
        event.registerBlockEntity(
                Capabilities.FluidHandler.BLOCK,
                AWBlockEntities.RIFT_WARD.get(),
                (be, side) -> be.tank()
        );
        // The Ward base and part cells route fluid to the master's tank.
        event.registerBlock(
                Capabilities.FluidHandler.BLOCK,
                (level, pos, state, be, side) -> {
                    BlockEntity master = baseMaster(level, pos, state);
                    return master instanceof RiftWardBlockEntity ward
                            ? ward.tank() : null;
                },
                AWBlocks.RIFT_WARD_BASE.get()
        );
        event.registerBlock(
                Capabilities.FluidHandler.BLOCK,
                (level, pos, state, be, side) -> {
                    // The Ward part inlines its validity check instead of using a helper. An
                    // invalid cell returns before any master lookup, so a broken structure never
                    // forwards to a stale master.
                    if (!RiftWardPartBlock.stillValid(level, pos, state)) {
                        return null;
                    }
                    BlockEntity master = level.getBlockEntity(RiftWardPartBlock.master(pos, state));
                    return master instanceof RiftWardBlockEntity ward
                            ? ward.tank() : null;
                },
                AWBlocks.RIFT_WARD_PART.get()
        );
        event.registerBlockEntity(
                Capabilities.FluidHandler.BLOCK,
                AWBlockEntities.RIFT_PLOTTER.get(),
                (be, side) -> be.tank()
        );
        // Any Plotter part cell funnels to the master.
        event.registerBlock(
                Capabilities.FluidHandler.BLOCK,
                (level, pos, state, be, side) -> {
                    // Same routing as the Cradle parts, but through the Plotter part's static
                    // helpers and tank only.
                    BlockEntity master = plotterAt(level, pos, state);
                    return master instanceof RiftPlotterBlockEntity plotter
                            ? plotter.tank() : null;
                },
                AWBlocks.RIFT_PLOTTER_PART.get()
        );
        // Kept in its own method because the collar's ports choose between two capabilities by
        // block state.
        registerWellhead(event);

        // The Sunderer exposes its fluids() handler rather than a tank() like the other machines.
        event.registerBlockEntity(
                Capabilities.FluidHandler.BLOCK,
                AWBlockEntities.RIFT_SUNDERER.get(),
                (be, side) -> be.fluids()
        );

    }

    /**
     * The Rift Collar's capabilities, on the collar itself and on the
     * wellhead ports that route to it.
     */
    private static void registerWellhead(final RegisterCapabilitiesEvent event) {
        // The collar itself answers both capabilities: fluid through its tap and items through its
        // hatch.
        event.registerBlockEntity(
                Capabilities.FluidHandler.BLOCK,
                AWBlockEntities.RIFT_COLLAR.get(),
                (be, side) -> be.tap()
        );
        event.registerBlockEntity(
                Capabilities.ItemHandler.BLOCK,
                AWBlockEntities.RIFT_COLLAR.get(),
                (be, side) -> be.hatch()
        );
        // A port exposes the collar's item hatch when HATCH is set, and its
        // fluid tap otherwise.
        event.registerBlock(
                Capabilities.FluidHandler.BLOCK,
                (level, pos, state, be, side) -> {
                    // HATCH picks exactly one capability per port. When HATCH is true this fluid
                    // provider returns null and the item provider below returns the hatch; when it
                    // is false the reverse holds. A null collar means neither is exposed.
                    final RiftCollarBlockEntity collar = WellheadShellBlock.collar(level, pos, state);
                    return collar != null && !state.getValue(RiftWellheadPortBlock.HATCH)
                            ? collar.tap() : null;
                },
                AWBlocks.RIFT_WELLHEAD_PORT.get()
        );
        event.registerBlock(
                Capabilities.ItemHandler.BLOCK,
                (level, pos, state, be, side) -> {
                    final RiftCollarBlockEntity collar = WellheadShellBlock.collar(level, pos, state);
                    return collar != null && state.getValue(RiftWellheadPortBlock.HATCH)
                            ? collar.hatch() : null;
                },
                AWBlocks.RIFT_WELLHEAD_PORT.get()
        );
    }

    /**
     * The master block entity behind a valid relic base block, or null.
     */
    private static BlockEntity baseMaster(Level level, BlockPos pos, BlockState state) {
        // The instanceof check comes first because stillValid is an instance method on the base
        // block. A state from any other block short-circuits to null before stillValid is called.
        if (!(state.getBlock() instanceof RelicBaseBlock base) || !base.stillValid(level, pos, state)) {
            return null;
        }
        // master derives the master position from this cell's pos and state. getBlockEntity may
        // still return null or an unrelated entity, which the callers filter out with instanceof.
        return level.getBlockEntity(RelicBaseBlock.master(pos, state));
    }

    /**
     * The Plotter master behind a valid part cell, or null.
     */
    private static BlockEntity plotterAt(Level level, BlockPos pos, BlockState state) {
        if (!RiftPlotterPartBlock.stillValid(level, pos, state)) {
            return null;
        }
        // Only reached after stillValid accepts the cell, so the derived master position is not
        // read for a broken structure.
        return level.getBlockEntity(RiftPlotterPartBlock.master(pos, state));
    }

    /**
     * A Cradle part cell resolved to its master, or null. Shared by the fluid
     * and item lookups.
     */
    private static BlockEntity cradleAt(Level level, BlockPos pos, BlockState state) {
        // Has the same shape as plotterAt, but uses the Cradle part's static validity and master
        // helpers.
        if (!CollapseCradlePartBlock.stillValid(level, pos, state)) {
            return null;
        }
        return level.getBlockEntity(CollapseCradlePartBlock.master(pos, state));
    }
}
