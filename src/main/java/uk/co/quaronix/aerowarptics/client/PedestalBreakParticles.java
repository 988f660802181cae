/*
 * Spawns block-break particles that fill the pedestal's collision bounds instead of a full cube.
 * The bounds are split into an evenly spaced grid, with one terrain particle at the centre of each
 * cell, pushed outward from the middle.
 */
package uk.co.quaronix.aerowarptics.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.particle.TerrainParticle;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.client.extensions.common.IClientBlockExtensions;

@OnlyIn(Dist.CLIENT)
public final class PedestalBreakParticles implements IClientBlockExtensions {

    private static final double SPACING = 0.25;

    @Override
    public boolean addDestroyEffects(BlockState state, Level level, BlockPos pos, ParticleEngine engine) {
        // On any level that is not the client level it returns false, so the default break
        // particles are left to run.
        if (!(level instanceof ClientLevel clientLevel)) {
            return false;
        }
        // A block with no collision shape has no bounds to fill, so it also falls back to the
        // defaults.
        VoxelShape shape = state.getCollisionShape(level, pos, CollisionContext.empty());
        if (shape.isEmpty()) {
            return false;
        }
        AABB bounds = shape.bounds();
        double sx = Math.min(1.0, bounds.maxX - bounds.minX);
        double sy = Math.min(1.0, bounds.maxY - bounds.minY);
        double sz = Math.min(1.0, bounds.maxZ - bounds.minZ);
        // Cells per axis are the extent divided by SPACING, rounded up, with at least 2. For
        // example, 0.5 gives 2, 0.6 gives 3 and a full block gives 4.
        int nx = Math.max(2, Mth.ceil(sx / SPACING));
        int ny = Math.max(2, Mth.ceil(sy / SPACING));
        int nz = Math.max(2, Mth.ceil(sz / SPACING));
        for (int x = 0; x < nx; x++) {
            for (int y = 0; y < ny; y++) {
                for (int z = 0; z < nz; z++) {
                    // Cell centres as fractions of the extent: with n=4 they are 0.125, 0.375,
                    // 0.625 and 0.875.
                    double fx = (x + 0.5) / nx;
                    double fy = (y + 0.5) / ny;
                    double fz = (z + 0.5) / nz;
                    // Velocity is the offset from the middle, so with n=4 each axis gets between
                    // -0.375 and 0.375.
                    engine.add(new TerrainParticle(
                            clientLevel,
                            pos.getX() + bounds.minX + fx * sx,
                            pos.getY() + bounds.minY + fy * sy,
                            pos.getZ() + bounds.minZ + fz * sz,
                            fx - 0.5, fy - 0.5, fz - 0.5,
                            state, pos).updateSprite(state, pos));
                }
            }
        }
        // True tells the engine these particles replace the default ones.
        return true;
    }
}
