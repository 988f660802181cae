/*
 * Places and orients the two link frequency boxes on the pedestal: the first slot on the upper pad
 * centre, the second on the lower one, both taken from PedestalPlates.centre and turned to follow
 * the block's FACING.
 */
package uk.co.quaronix.aerowarptics.button;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.simibubi.create.foundation.blockEntity.behaviour.ValueBoxTransform;

import net.createmod.catnip.math.AngleHelper;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * The two frequency slots of the pedestal: the first sits on the upper plate
 * centre, the second on the lower one.
 */
public class PedestalFrequencySlot extends ValueBoxTransform.Dual {

    public PedestalFrequencySlot(boolean first) {
        super(first);
    }

    @Override
    public Vec3 getLocalOffset(LevelAccessor level, BlockPos pos, BlockState state) {
        // isFirst() chooses the upper pad; false gives the lower pad at 5 px instead of 10 px
        // height.
        return PedestalPlates.centre(state.getValue(PedestalButtonBlock.FACING), isFirst());
    }

    @Override
    public void rotate(LevelAccessor level, BlockPos pos, BlockState state, PoseStack ms) {
        Direction back = state.getValue(PedestalButtonBlock.FACING).getOpposite();
        // The yaw is derived from the side opposite FACING plus a half turn, so the box turns with
        // the block.
        ms.mulPose(Axis.YP.rotationDegrees(AngleHelper.horizontalAngle(back) + 180));
    }

    @Override
    public float getScale() {
        // Draws the value boxes at 0.4 of full size to fit on the pads.
        return 0.4f;
    }
}
