// Stand-in for Minecraft: a compass needle's angle, the fraction of a turn clockwise from where its holder faces to the target.
package net.minecraft.client.renderer.item;

import org.jetbrains.annotations.Nullable;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.GlobalPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public class CompassItemPropertyFunction implements ItemPropertyFunction {
    private final CompassTarget target;

    public CompassItemPropertyFunction(CompassTarget target) {
        this.target = target;
    }

    @Override
    public float call(ItemStack stack, @Nullable ClientLevel level, @Nullable LivingEntity entity, int seed) {
        if (entity == null) return 0f;
        if (level == null && entity.level() instanceof ClientLevel held) level = held;
        if (level == null) return 0f;
        GlobalPos pos = target.getPos(level, stack, entity);
        // No target in this dimension, or the holder stands on it: the needle spins, a turn every 32 ticks (no wobble).
        if (pos == null || !pos.dimension().equals(entity.level().dimension())
                || pos.pos().distToCenterSqr(entity.getX(), entity.getY(), entity.getZ()) < 1.0E-5) {
            return Mth.positiveModulo(level.getGameTime() / 32f, 1f);
        }
        // The bearing over x (east) and z (south) grows clockwise seen from above; a holder at yaw 0 faces south, a quarter turn on.
        double bearing = Math.atan2(pos.pos().getZ() + 0.5 - entity.getZ(), pos.pos().getX() + 0.5 - entity.getX()) / (2 * Math.PI);
        return Mth.positiveModulo((float) (bearing - entity.getYRot() / 360.0 - 0.25), 1f);
    }

    @FunctionalInterface
    public interface CompassTarget {
        @Nullable
        GlobalPos getPos(ClientLevel level, ItemStack stack, Entity entity);
    }
}
