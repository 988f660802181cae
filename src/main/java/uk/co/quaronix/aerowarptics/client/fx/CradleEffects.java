package uk.co.quaronix.aerowarptics.client.fx;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import uk.co.quaronix.aerowarptics.AWConfig;
import uk.co.quaronix.aerowarptics.collapse.CollapseCradleBlockEntity;
import uk.co.quaronix.aerowarptics.collapse.CradleWorks;
import uk.co.quaronix.aerowarptics.modulator.RiftModulatorBlockEntity;
import uk.co.quaronix.aerowarptics.modulator.RiftModulatorTheme;
import uk.co.quaronix.aerowarptics.registry.AWParticles;

/**
 * Client-side effects of a collapse cradle.
 *
 * <p>While the cradle folds, a rift is held above it, in its modulator's colours. While it runs
 * under strain, it throws sparks and smoke and makes the odd sound, more often the higher the
 * strain.
 */
@OnlyIn(Dist.CLIENT)
public final class CradleEffects {

    /**
     * Mixed into the cradle's position to key its fold in {@link RiftEffectManager}.
     */
    private static final long FOLD_KEY = 0x5F01D00000000L;

    /** The fold's colour when the cradle has no modulator. */
    private static final int FOLD_COLOUR = 0x9B5CFF;

    /**
     * Opening ticks given to the held fold.
     */
    private static final int FOLD_OPEN_TICKS = 6;

    /** Keys of the folds currently held, so each is sealed once its fold ends. */
    private static final Set<Long> HELD = new HashSet<>();

    private CradleEffects() {}

    /** One tick of one cradle; only does anything on the client. */
    public static void tick(CollapseCradleBlockEntity cradle) {
        // On the server-side level, this returns at once.
        if (!(cradle.getLevel() instanceof ClientLevel level)) return;

        // The fold runs before the running check, so a fold is still sealed after the cradle
        // stops.
        fold(cradle, level);

        // Not running means no failure effects, whatever the strain.
        if (!cradle.running()) return;

        double strain = CradleWorks.strain(cradle.unrest());
        fail(cradle, level, strain);
    }

    /**
     * Holds the fold's rift above the cradle, facing the camera, or seals it once the fold is
     * over.
     */
    private static void fold(CollapseCradleBlockEntity cradle, ClientLevel level) {
        // The XOR gives a key distinct from the bare position long; the same cradle always gets
        // the same key.
        long key = cradle.getBlockPos().asLong() ^ FOLD_KEY;
        // Not folding gives radius 0, which takes the seal path below.
        double radius = cradle.folding() ? CradleWorks.foldRift(cradle.foldProgress(1.0F)) : 0.0;

        if (radius <= 0.0) {
            // remove is true only for a held key, so each fold is sealed once.
            if (HELD.remove(key)) RiftEffectManager.seal(key);
            return;
        }
        // Added every tick; the set ignores duplicates.
        HELD.add(key);

        // Height 1.9375 above the block's bottom, matching top in fail.
        Vec3 core = Vec3.atBottomCenterOf(cradle.getBlockPos()).add(0, 1.9375, 0);
        Vec3 toEye = Minecraft.getInstance().gameRenderer.getMainCamera()
                .getPosition().subtract(core);
        // With the camera at the core, there is no direction to normalise; +z stands in.
        if (toEye.lengthSqr() < 1.0e-6) toEye = new Vec3(0, 0, 1);

        RiftModulatorBlockEntity modulator = cradle.modulator();
        // Alpha is masked off; only RGB is passed on.
        int shell = modulator == null ? FOLD_COLOUR : modulator.colour() & 0xFFFFFF;
        int arc = modulator == null ? FOLD_COLOUR : modulator.accentColour() & 0xFFFFFF;

        // The same radius is passed for both extents.
        RiftEffectManager.hold(key, core, toEye.normalize(), radius, radius,
                shell, arc, modulator == null ? RiftModulatorTheme.STANDARD : modulator.theme(),
                FOLD_OPEN_TICKS, false);
        RiftEffectManager.aim(key, toEye.normalize());
    }

    /**
     * Sparks, smoke and sounds, each more likely the higher the strain; the particles are also
     * scaled by the configured particle density.
     */
    private static void fail(CollapseCradleBlockEntity cradle, ClientLevel level, double strain) {
        // No strain means no effects. Sounds below are not scaled by density.
        if (strain <= 0.0) return;
        RandomSource random = level.random;
        double density = AWConfig.PARTICLE_DENSITY.get();

        BlockPos at = cradle.getBlockPos();
        double cx = at.getX() + 0.5, cz = at.getZ() + 0.5;
        double top = at.getY() + 1.9375;

        // sparks flying outward
        if (random.nextDouble() < strain * 0.9 * density) {
            // At strain 0.5 and density 1, sparks come on 45% of ticks; smoke on 0.25 × 0.6 = 15%.
            double a = random.nextDouble() * Math.PI * 2.0;
            // at the outer ring, or half the time wider and higher up
            double r = CradleWorks.OUTER_RING[1] / 16.0;
            double y = top - 0.15;
            if (random.nextBoolean()) {
                r = 1.35 + random.nextDouble() * 0.15;
                y = at.getY() + 2.7;
            }
            level.addParticle(ParticleTypes.ELECTRIC_SPARK, cx + Math.cos(a) * r, y,
                    cz + Math.sin(a) * r, Math.cos(a) * 0.08, 0.05 + random.nextDouble() * 0.10,
                    Math.sin(a) * 0.08);
            // sometimes a rift spark alongside
            if (random.nextDouble() < 0.4) {
                level.addParticle(AWParticles.RIFT_SPARK.get(),
                        cx + Math.cos(a) * r, y, cz + Math.sin(a) * r,
                        Math.cos(a) * 0.04, 0.03, Math.sin(a) * 0.04);
            }
        }

        // smoke from the sides
        if (random.nextDouble() < strain * strain * 0.6 * density) {
            int side = random.nextInt(4);
            // One coordinate sits at ±1.42, just past a side, and the other somewhere from 0.5 to
            // 0.9 along it.
            double e = 0.5 + random.nextDouble() * 0.4, o = 1.42;
            double[][] bases = {{ e, o }, { -e, -o }, { o, -e }, { -o, e }};
            double bx = bases[side][0], bz = bases[side][1];
            // Only the coordinate beyond 1.0 gets an outward push of 0.05, so smoke drifts away
            // from the face it came from.
            level.addParticle(ParticleTypes.LARGE_SMOKE, cx + bx, at.getY() + 0.35, cz + bz,
                    Math.signum(bx) * (Math.abs(bx) > 1.0 ? 0.05 : 0.0), 0.02,
                    Math.signum(bz) * (Math.abs(bz) > 1.0 ? 0.05 : 0.0));
        }

        // occasional sounds
        if (random.nextDouble() < strain * 0.02) {
            // At strain 1, this sound plays on 2% of ticks, and the extinguish below on 1.5%.
            level.playLocalSound(cx, at.getY() + 1.5, cz, SoundEvents.ANVIL_LAND,
                    SoundSource.BLOCKS, 0.18f + 0.20f * (float) strain,
                    0.45f + random.nextFloat() * 0.3f, false);
        }
        if (random.nextDouble() < strain * strain * 0.015) {
            level.playLocalSound(cx, at.getY() + 0.5, cz, SoundEvents.FIRE_EXTINGUISH,
                    SoundSource.BLOCKS, 0.35f, 0.5f + random.nextFloat() * 0.3f, false);
        }
    }

}
