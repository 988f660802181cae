package uk.co.quaronix.aerowarptics.rifting;

import com.simibubi.create.content.kinetics.fan.processing.FanProcessingType;
import com.simibubi.create.foundation.recipe.RecipeApplier;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import uk.co.quaronix.aerowarptics.AWConfig;
import uk.co.quaronix.aerowarptics.fissure.RiftFissureBlock;
import uk.co.quaronix.aerowarptics.registry.AWBlocks;
import uk.co.quaronix.aerowarptics.registry.AWParticles;
import uk.co.quaronix.aerowarptics.registry.AWRecipeTypes;

/**
 * Rifting: fan processing through a <b>catalyst</b> - an unharnessed rift
 * fissure, a rift portal, or a lit rift brazier.
 *
 * <p>Items in the air stream are turned by rifting recipes. Living entities
 * in the stream may be hopped a short random distance on the server, at most
 * once every {@link #HOP_INTERVAL} ticks each, when enabled in the config.</p>
 */
public class RiftingType implements FanProcessingType {

    public static final int PRIORITY = 250;

    private static final int HOP_INTERVAL = 30;
    /**
     * Kept in the entity's persistent data, so the cooldown is stored along with the entity.
     */
    private static final String HOP_TAG = "aerowarptics:rift_hop";

    @Override
    public boolean isValidAt(Level level, BlockPos pos) {
        return isCatalyst(level.getBlockState(pos));
    }

    /**
     * A harnessed Rift Fissure does not count; a Rift Portal always does; a
     * Rift Brazier counts only while lit.
     */
    public static boolean isCatalyst(BlockState state) {
        if (state.is(AWBlocks.RIFT_FISSURE.get())) {
            // A harnessed fissure is excluded; an unharnessed one always counts.
            return !state.getValue(RiftFissureBlock.HARNESSED);
        } else if (state.is(AWBlocks.RIFT_PORTAL.get())) {
            return true;
        }
        return state.is(AWBlocks.RIFT_BRAZIER.get()) && state.getValue(RiftBrazierBlock.LIT);
    }

    @Override
    public int getPriority() {
        return PRIORITY;
    }

    @Override
    public boolean canProcess(ItemStack stack, Level level) {
        // Uses the same lookup as process, so canProcess is true exactly when process returns a
        // non-null list.
        return AWRecipeTypes.RIFTING.find(new SingleRecipeInput(stack), level).isPresent();
    }

    /** The rolled results, or {@code null} when no rifting recipe matches. */
    @Nullable
    @Override
    public List<ItemStack> process(ItemStack stack, Level level) {
        return AWRecipeTypes.RIFTING.find(new SingleRecipeInput(stack), level)
                .map(RecipeHolder::value)
                .map(recipe -> RecipeApplier.applyRecipeOn(level, stack, recipe, true))
                .orElse(null);
    }

    @Override
    public void spawnProcessingParticles(Level level, Vec3 pos) {
        // An occasional rift spark over the item being processed.
        if (level.random.nextInt(6) == 0) {
            level.addParticle(AWParticles.RIFT_SPARK.get(), pos.x, pos.y + 0.3, pos.z,
                    (level.random.nextDouble() - 0.5) * 0.04, 0.02,
                    (level.random.nextDouble() - 0.5) * 0.04);
        }
    }

    @Override
    public void morphAirFlow(AirFlowParticleAccess particleAccess, RandomSource random) {
        // Each air particle gets a random colour between the two ends, blended channel by channel.
        particleAccess.setColor(mix(0x2A0F4A, 0x9B6BFF, random.nextFloat()));
        particleAccess.setAlpha(0.8f);
        // One air particle in 48 also throws a rift spark.
        if (random.nextFloat() < 0.020833334f) {
            particleAccess.spawnExtraParticle(AWParticles.RIFT_SPARK.get(), 0.15f);
        }
    }

    @Override
    public void affectEntity(Entity entity, Level level) {
        // Hops run only on the server and only for living entities.
        if (!(level instanceof ServerLevel server) || !(entity instanceof LivingEntity living)) return;
        if (!AWConfig.RIFTING_HOPS.get() || !RiftHop.mayHop(living)) return;

        long now = server.getGameTime();
        long last = living.getPersistentData().getLong(HOP_TAG);
        // A missing tag reads as 0. With last = 100, a tick at 120 is skipped and one at 130 hops.
        // If last is ahead of now, the entity hops and the stamp is reset.
        if (now - last < HOP_INTERVAL && now >= last) return;

        // Stamped before hopping, so a cancelled or failed hop still starts the cooldown.
        living.getPersistentData().putLong(HOP_TAG, now);
        RiftHop.hop(server, living, AWConfig.RIFTING_HOP_RANGE.get());
    }

    /**
     * Only the low 24 bits (RGB) are blended and the lerp is truncated. With t = 0.5, red 0x2A
     * (42) and 0x9B (155) give 98.
     */
    private static int mix(int from, int to, float t) {
        int r = (int) Mth.lerp(t, (from >> 16) & 0xFF, (to >> 16) & 0xFF);
        int g = (int) Mth.lerp(t, (from >> 8) & 0xFF, (to >> 8) & 0xFF);
        int b = (int) Mth.lerp(t, from & 0xFF, to & 0xFF);
        return (r << 16) | (g << 8) | b;
    }
}
