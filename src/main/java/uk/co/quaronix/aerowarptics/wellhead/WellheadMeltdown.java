package uk.co.quaronix.aerowarptics.wellhead;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ExplosionEvent;

import uk.co.quaronix.aerowarptics.AWConfig;
import uk.co.quaronix.aerowarptics.AeroWarptics;
import uk.co.quaronix.aerowarptics.fissure.RiftFissureBlock;
import uk.co.quaronix.aerowarptics.registry.AWDamageTypes;

/// The rules of a wellhead meltdown: which blocks it may take, which of those other mods allow,
/// and the blast that pushes and hurts living things. {@link Meltdowns} runs the meltdown itself.
public final class WellheadMeltdown {
    /// Blocks carrying this tag are never taken by a meltdown.
    public static final TagKey<Block> IMMUNE = TagKey.create(Registries.BLOCK, AeroWarptics.id("meltdown_immune"));

    private WellheadMeltdown() {}

    /// Start a real meltdown, one that changes the world.
    public static void begin(ServerLevel level, BlockPos centre, WellheadTier tier, int frameRadius) {
        Meltdowns.begin(level, centre, tier, frameRadius, false);
    }

    /// May the meltdown take this block? Nothing unbreakable, no fissure blocks, and nothing tagged
    /// {@link #IMMUNE}.
    public static boolean mayTake(ServerLevel level, BlockPos pos, BlockState state) {
        // A negative destroy speed marks an unbreakable block.
        return state.getDestroySpeed(level, pos) >= 0
                && !(state.getBlock() instanceof RiftFissureBlock)
                && !state.is(IMMUNE);
    }

    /// The wanted blocks that survive a posted {@link ExplosionEvent.Detonate}, so protection mods get
    /// their say through a stand-in {@link Explosion}.
    public static List<BlockPos> permitted(ServerLevel level, BlockPos centre, float radius, List<BlockPos> wanted) {
        // Returns the caller's own list here, not a copy.
        if (wanted.isEmpty()) {
            return wanted;
        }
        // This explosion only carries the block list through the event; it is never detonated.
        Explosion explosion = new Explosion(level, null, centre.getX() + 0.5, centre.getY() + 0.5, centre.getZ() + 0.5,
                radius, false, Explosion.BlockInteraction.DESTROY);
        explosion.getToBlow().addAll(wanted);
        // An empty entity list is posted, so handlers can only prune blocks, not entities.
        NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(level, explosion, new ArrayList<>()));
        // The result is an unmodifiable copy of whatever the handlers left.
        return List.copyOf(explosion.getToBlow());
    }

    /// Push and hurt every living thing (armour stands and spectators aside) from {@code from} up to
    /// {@code to} blocks out, harder the nearer it stands within {@code range}. Returns how many were hurt.
    static int blast(ServerLevel level, BlockPos centre, double from, double to, double range, WellheadTier tier) {
        Vec3 point = Vec3.atCenterOf(centre);
        // Peak damage grows with tier. For example, harm 1.0 at tier II gives 1.0 × 12 × 2 = 24.
        double most = AWConfig.WELLHEAD_HARM.get() * 12.0 * (tier.ordinal() + 1);
        int hurt = 0;
        // The box is a coarse pre-filter; the exact distance test below, measured from mid-body,
        // decides.
        for (LivingEntity living : level.getEntitiesOfClass(LivingEntity.class, new AABB(centre).inflate(to + 2.0))) {
            if (living instanceof ArmorStand || !living.isAlive() || living.isSpectator()) continue;
            Vec3 away = living.position().add(0.0, living.getBbHeight() * 0.5, 0.0).subtract(point);
            double distance = away.length();
            // Excluding anything past range keeps near between 0 and 1.
            if (distance < from || distance >= to || distance > range) continue;
            // Damage falls with the square of near. At half range, near is 0.5, so tier II takes
            // 24 × 0.25 = 6.
            double near = 1.0 - distance / range;
            // Straight up when standing right at the centre, where there is no direction to push along.
            Vec3 push = (distance < 0.001 ? new Vec3(0.0, 1.0, 0.0) : away.normalize()).scale(3.5 * near);
            // Always a little upward lift, plus half the push's own vertical part.
            living.push(push.x, 0.5 + push.y * 0.5, push.z);
            // Marks the velocity change so it is sent to clients.
            living.hurtMarked = true;
            // Only counted when hurt reports the damage landed.
            if (living.hurt(AWDamageTypes.meltdown(level, point), (float) (most * near * near))) {
                hurt++;
            }
        }
        return hurt;
    }
}
