/*
 * Defines the Cooling Vent block as a Create directional kinetic block. Its rotation axis and
 * shaft side both follow its FACING value, which is set from the clicked face when placed. It
 * creates CoolingVentBlockEntity instances through the registered block entity type.
 */
package uk.co.quaronix.aerowarptics.cooling;

import com.mojang.serialization.MapCodec;
import com.simibubi.create.content.kinetics.base.DirectionalKineticBlock;
import com.simibubi.create.content.kinetics.base.IRotate;
import com.simibubi.create.foundation.block.IBE;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import uk.co.quaronix.aerowarptics.registry.AWBlockEntities;

/**
 * A Cooling Vent: a directional kinetic block that cools an adjacent rift drive while turning.
 */
public class CoolingVentBlock extends DirectionalKineticBlock implements IBE<CoolingVentBlockEntity> {

    /**
     * Built from the properties constructor and returned by codec().
     */
    public static final MapCodec<CoolingVentBlock> CODEC = simpleCodec(CoolingVentBlock::new);

    public CoolingVentBlock(final BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends DirectionalKineticBlock> codec() {
        return CODEC;
    }

    /** Turns about the axis it faces along. */
    @Override
    public Direction.Axis getRotationAxis(final BlockState state) {
        // For example, a vent facing north turns about the Z axis.
        return state.getValue(FACING).getAxis();
    }

    /** Takes its shaft from the side opposite its facing. */
    @Override
    public boolean hasShaftTowards(final LevelReader level, final BlockPos pos,
                                   final BlockState state, final Direction face) {
        // For example, a vent facing up connects a shaft only on its down face; every other face
        // refuses.
        return face == state.getValue(FACING).getOpposite();
    }

    @Override
    public IRotate.SpeedLevel getMinimumRequiredSpeedLevel() {
        // Create's speed requirement for this block, separate from the configured RPM that
        // CoolingVentBlockEntity.isTurning checks.
        return IRotate.SpeedLevel.MEDIUM;
    }

    /**
     * For example, a vent placed on top of a block faces up and takes its shaft from below.
     */
    @Override
    public BlockState getStateForPlacement(final BlockPlaceContext context) {
        // Face out of the surface it was placed against.
        return defaultBlockState().setValue(FACING, context.getClickedFace());
    }


    @Override
    public Class<CoolingVentBlockEntity> getBlockEntityClass() {
        return CoolingVentBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends CoolingVentBlockEntity> getBlockEntityType() {
        // Resolved through AWBlockEntities.COOLING_VENT on each call.
        return AWBlockEntities.COOLING_VENT.get();
    }
}
