// Stand-in for Create: an encased fan's air current, blowing along its facing and processing what lies in it
// (made here from the fan's level, position and facing, for the example's fan).
package com.simibubi.create.content.kinetics.fan;

import java.util.ArrayList;
import java.util.List;

import com.simibubi.create.content.kinetics.fan.processing.FanProcessingType;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public class AirCurrent {
    /** How many blocks the air reaches. */
    public static final int RANGE = 20;
    /** How long an item lies in processing air before it is turned. */
    public static final int PROCESSING_TICKS = 150;
    private static final String TIME = "create:fan_processing_time";

    private final Level level;
    private final BlockPos fan;
    private final Direction direction;

    public AirCurrent(Level level, BlockPos fan, Direction direction) {
        this.level = level;
        this.fan = fan;
        this.direction = direction;
    }

    /**
     * The air at each block out from the fan: null is plain air; a block a processing type is valid at
     * turns the air to that type from there on; a block with a full collision shape stops it.
     */
    public List<FanProcessingType> segments() {
        List<FanProcessingType> air = new ArrayList<>();
        FanProcessingType type = null;
        for (int i = 1; i <= RANGE; i++) {
            BlockPos at = fan.relative(direction, i);
            if (level.getBlockState(at).isCollisionShapeFullBlock(level, at)) break;
            FanProcessingType here = FanProcessingType.getAt(level, at);
            if (here != null) type = here;
            air.add(type);
        }
        return air;
    }

    /** The space the air fills. */
    public AABB bounds() {
        double reach = Math.max(0, segments().size() - 1);
        return new AABB(fan.relative(direction)).expandTowards(direction.getStepX() * reach, direction.getStepY() * reach, direction.getStepZ() * reach);
    }

    /** One tick of the current: entities in processing air are affected, items in it are turned once they have lain there long enough. */
    public void tick() {
        List<FanProcessingType> air = segments();
        for (Entity entity : level.getEntities(null, bounds())) {
            // Each entity once, in the air of the block its position stands in along the current.
            BlockPos at = entity.blockPosition().subtract(fan);
            int i = at.getX() * direction.getStepX() + at.getY() * direction.getStepY() + at.getZ() * direction.getStepZ() - 1;
            FanProcessingType type = i < 0 || i >= air.size() ? null : air.get(i);
            if (type == null) continue;
            if (entity instanceof ItemEntity item) process(item, type);
            else type.affectEntity(entity, level);
        }
    }

    private void process(ItemEntity item, FanProcessingType type) {
        if (!type.canProcess(item.getItem(), level)) return;
        CompoundTag data = item.getPersistentData();
        int time = data.getInt(TIME) + 1;
        data.putInt(TIME, time);
        if (time < PROCESSING_TICKS) return;
        data.remove(TIME);
        List<ItemStack> made = type.process(item.getItem(), level);
        if (made == null) return;
        item.setItem(made.isEmpty() ? ItemStack.EMPTY : made.get(0));
        for (ItemStack more : made.subList(Math.min(1, made.size()), made.size()))
            level.addFreshEntity(new ItemEntity(level, item.getX(), item.getY(), item.getZ(), more));
        type.spawnProcessingParticles(level, item.position());
    }
}
