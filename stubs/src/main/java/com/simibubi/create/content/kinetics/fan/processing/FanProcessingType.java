// Stand-in for Create: what an encased fan's air stream does to items and entities, given the block it blows through.
package com.simibubi.create.content.kinetics.fan.processing;

import java.util.List;

import com.simibubi.create.api.registry.CreateRegistries;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public interface FanProcessingType {
    boolean isValidAt(Level level, BlockPos pos);

    int getPriority();

    boolean canProcess(ItemStack stack, Level level);

    /** The stacks the item becomes, or null when it is not processed. */
    List<ItemStack> process(ItemStack stack, Level level);

    void spawnProcessingParticles(Level level, Vec3 pos);

    void morphAirFlow(AirFlowParticleAccess particleAccess, RandomSource random);

    void affectEntity(Entity entity, Level level);

    /** The registered type a fan blowing through this position uses: the valid one of highest priority. */
    static FanProcessingType getAt(Level level, BlockPos pos) {
        FanProcessingType best = null;
        for (FanProcessingType type : BuiltInRegistries.byKey(CreateRegistries.FAN_PROCESSING_TYPE))
            if (type.isValidAt(level, pos) && (best == null || type.getPriority() > best.getPriority())) best = type;
        return best;
    }

    interface AirFlowParticleAccess {
        void setColor(int color);

        void setAlpha(float alpha);

        void spawnExtraParticle(ParticleOptions options, float speedMultiplier);
    }
}
