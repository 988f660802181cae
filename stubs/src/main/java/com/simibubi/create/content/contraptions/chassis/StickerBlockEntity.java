// Stand-in for Create: the sticker's block entity; what it is stuck to is the constraint Sable saves in its tag.
package com.simibubi.create.content.contraptions.chassis;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.List;
import java.util.Objects;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

public class StickerBlockEntity extends SmartBlockEntity {
    /** The block it is stuck to: a world position, or a plot position on an airship. */
    @Nullable private BlockPos constraint;

    public StickerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
    }

    /** Powered, it sticks to the block before its face (if there is one); unpowered, it lets go. */
    void setPowered(boolean powered) {
        if (!(level instanceof ServerLevel server)) return;
        BlockPos stuck = powered ? facingBlock(server) : null;
        if (Objects.equals(stuck, constraint)) return;
        constraint = stuck;
        notifyUpdate();
    }

    /**
     * The block before its face: in its own space first, else wherever that spot stands in the world - on the ground
     * or in the hull of an airship there.
     */
    @Nullable
    private BlockPos facingBlock(ServerLevel level) {
        BlockPos front = worldPosition.relative(getBlockState().getValue(StickerBlock.FACING));
        if (!level.getBlockState(front).isAir()) return front;
        SubLevel own = Sable.HELPER.getContaining(level, worldPosition);
        Vector3d spot = new Vector3d(front.getX() + 0.5, front.getY() + 0.5, front.getZ() + 0.5);
        if (own != null) own.logicalPose().transformPosition(spot);
        BlockPos ground = BlockPos.containing(spot.x, spot.y, spot.z);
        if (own != null && !level.getBlockState(ground).isAir()) return ground;
        for (SubLevel sub : SubLevelContainer.getContainer(level).getAllSubLevels()) {
            if (sub == own || sub.isRemoved()) continue;
            Vector3d at = sub.logicalPose().transformPositionInverse(new Vector3d(spot));
            BlockPos hull = BlockPos.containing(at.x, at.y, at.z);
            if (sub.getPlot().contains(hull) && !level.getBlockState(hull).isAir()) return hull;
        }
        return null;
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        if (constraint == null) return;
        CompoundTag joint = new CompoundTag();
        joint.putInt("X", constraint.getX());
        joint.putInt("Y", constraint.getY());
        joint.putInt("Z", constraint.getZ());
        tag.put("SableConstraint", joint);
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        CompoundTag joint = tag.getCompound("SableConstraint");
        constraint = tag.contains("SableConstraint") ? new BlockPos(joint.getInt("X"), joint.getInt("Y"), joint.getInt("Z")) : null;
    }
}
