package uk.co.quaronix.aerowarptics.sunderer;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;

import org.jetbrains.annotations.Nullable;

import uk.co.quaronix.aerowarptics.AWConfig;
import uk.co.quaronix.aerowarptics.anchor.WarpAnchor;
import uk.co.quaronix.aerowarptics.anchor.WarpAnchorRegistry;
import uk.co.quaronix.aerowarptics.fissure.RiftFissureBlockEntity;
import uk.co.quaronix.aerowarptics.gate.RiftGateFrameBlock;
import uk.co.quaronix.aerowarptics.hold.Holds;
import uk.co.quaronix.aerowarptics.ward.RiftWard;
import uk.co.quaronix.aerowarptics.ward.WardRegistry;
import uk.co.quaronix.aerowarptics.wellhead.Meltdowns;
import uk.co.quaronix.aerowarptics.wellhead.RiftWoundBlockEntity;
import uk.co.quaronix.aerowarptics.wellhead.ScarZones;

/**
 * Every reason a sunderer could refuse to fire, asked and answered.
 */
public final class SundererSurvey {

    private SundererSurvey() {
    }

    /**
     * The outcome of asking: why a sunderer refused, if it did, and the ring
     * it found, if any.
     *
     * <p>The ring rides along even on failure, so the command can report it.
     */
    public record Result(SundererFailure failure, @Nullable SundererRing.Ring ring) {
        /**
         * Both conditions are needed: a NONE failure without a ring is not ok.
         */
        public boolean ok() {
            return failure == SundererFailure.NONE && ring != null;
        }

        /**
         * The ring the sunderer would open onto, or null when there is
         * none.
         *
         * @return the ring
         */
        @Nullable
        public SundererRing.Ring ring() {
            return ring;
        }
    }

    /**
     * Test a sunderer against its own state: whether it is aboard a ship,
     * its ring and the ring's size, its charge and its speed.
     */
    public static Result own(ServerLevel level, RiftSundererBlockEntity sunderer) {
        BlockPos pos = sunderer.getBlockPos();

        // A ship, checked first.
        if (Holds.inPlot(level, pos)) {
            return new Result(SundererFailure.ABOARD_SHIP, null);
        }

        SundererRing.Ring ring = SundererSurvey.ring(level, pos);
        if (ring == null) {
            return new Result(SundererFailure.NO_RING, null);
        }

        SundererFailure size = SundererRing.size(ring.shape(),
                AWConfig.SUNDERER_LEAST_OPENING.get(),
                AWConfig.SUNDERER_MOST_OPENING.get());
        if (size.isFailure()) {
            // The ring is carried along so the survey can report its size.
            return new Result(size, ring);
        }

        // A tank holding exactly the configured charge passes.
        if (sunderer.tank().getFluidAmount() < AWConfig.SUNDERER_CHARGE.get()) {
            return new Result(SundererFailure.NOT_CHARGED, ring);
        }

        // The absolute value lets either turning direction count.
        if (Math.abs(sunderer.getSpeed()) < AWConfig.SUNDERER_MINIMUM_SPEED.get()) {
            return new Result(SundererFailure.TOO_SLOW, ring);
        }

        return new Result(SundererFailure.NONE, ring);
    }

    /**
     * Test a sunderer against its own state, then against the world around
     * the centre of its ring.
     */
    public static Result full(ServerLevel level, RiftSundererBlockEntity sunderer) {
        // World checks run only once the sunderer's own checks pass.
        Result own = own(level, sunderer);
        if (!own.ok()) {
            return own;
        }

        // This cannot be null, because ok() required a ring.
        BlockPos centre = own.ring().centre();
        // The sunderer's position is passed so it does not count as a nearby tear against itself.
        SundererFailure round = roundAbout(level, centre, sunderer.getBlockPos());
        if (round.isFailure()) {
            return new Result(round, own.ring());
        }
        return own;
    }

    /**
     * The ring around a sunderer, against this level.
     *
     * <p>Frame is a gate frame block, an opening is air, and only loaded
     * positions count for either.
     *
     * @return the ring, or null when the sunderer is not enclosed
     */
    @Nullable
    public static SundererRing.Ring ring(ServerLevel level, BlockPos sunderer) {
        return SundererRing.find(sunderer,
                pos -> level.isLoaded(pos) && level.getBlockState(pos).getBlock() instanceof RiftGateFrameBlock,
                pos -> level.isLoaded(pos) && level.getBlockState(pos).isAir());
    }

    /**
     * Whether the world around the centre forbids a tear: a scar zone or
     * meltdown, a nearby tear, anchor or ward, or a forbidden dimension.
     */
    static SundererFailure roundAbout(ServerLevel level, BlockPos centre, BlockPos sunderer) {
        // As in own(), the first refusal found is the one returned.
        if (ScarZones.within(level, centre) || Meltdowns.over(level, centre)) {
            return SundererFailure.IN_SCAR_ZONE;
        }

        if (nearTear(level, centre, AWConfig.SUNDERER_SPACING.get(), sunderer)) {
            return SundererFailure.NEAR_TEAR;
        }

        if (nearAnchor(level, centre, AWConfig.SUNDERER_ANCHOR_SPACING.get())) {
            return SundererFailure.NEAR_ANCHOR;
        }

        if (inWardField(level, centre)) {
            return SundererFailure.IN_WARD_FIELD;
        }

        ResourceLocation dimension = level.dimension().location();
        // Exact match against the dimension id, for example "minecraft:the_nether". Patterns are
        // not supported.
        for (String forbidden : AWConfig.SUNDERER_FORBIDDEN_DIMENSIONS.get()) {
            if (dimension.toString().equals(forbidden)) {
                return SundererFailure.DIMENSION;
            }
        }

        return SundererFailure.NONE;
    }

    /**
     * Whether a warp anchor in this dimension lies within {@code spacing} of
     * the centre. A spacing of zero or less turns the check off.
     */
    static boolean nearAnchor(ServerLevel level, BlockPos centre, int spacing) {
        if (spacing <= 0) {
            return false;
        }
        // This is a three-dimensional distance, and a spacing that is exactly met is still too
        // near.
        double reach = (double) spacing * spacing;
        for (WarpAnchor anchor : WarpAnchorRegistry.get(level).all()) {
            // The registry holds anchors from every dimension, so other dimensions are skipped
            // here.
            if (!anchor.dimension().equals(level.dimension())) {
                continue;
            }
            if (anchor.pos().distSqr(centre) <= reach) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether an enabled, standing ward's radius covers the centre column.
     */
    static boolean inWardField(ServerLevel level, BlockPos centre) {
        if (!AWConfig.WARD_ENABLED.get()) {
            return false;
        }

        for (RiftWard ward : WardRegistry.get(level.getServer()).in(level.dimension())) {
            if (!ward.enabled() || !ward.standing()) {
                continue;
            }
            // Horizontal distance only, from the block's centre, so the ward covers the whole
            // column at any height.
            double dx = centre.getX() + 0.5 - ward.centreX();
            double dz = centre.getZ() + 0.5 - ward.centreZ();
            if (dx * dx + dz * dz <= (double) ward.radius() * ward.radius()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether a fissure, a wound, or another running sunderer is within
     * {@code spacing} of the centre, against loaded block entities only.
     * A spacing of zero or less turns the check off.
     */
    static boolean nearTear(ServerLevel level, BlockPos centre, int spacing, BlockPos self) {
        if (spacing <= 0) {
            return false;
        }

        double reach = (double) spacing * spacing;
        // Spacing 20 gives 1 + 1 = 2, so 5 by 5 chunks are scanned. The extra chunk covers the
        // centre sitting anywhere inside its own chunk.
        int chunks = SectionPos.blockToSectionCoord(spacing) + 1;
        int centreChunkX = SectionPos.blockToSectionCoord(centre.getX());
        int centreChunkZ = SectionPos.blockToSectionCoord(centre.getZ());

        for (int cx = centreChunkX - chunks; cx <= centreChunkX + chunks; cx++) {
            for (int cz = centreChunkZ - chunks; cz <= centreChunkZ + chunks; cz++) {
                // A tear in an unloaded chunk is not seen.
                LevelChunk chunk = level.getChunkSource().getChunkNow(cx, cz);
                if (chunk == null) {
                    continue;
                }
                for (BlockEntity entity : chunk.getBlockEntities().values()) {
                    // The cheap distance test runs before any type checks.
                    if (entity.getBlockPos().distSqr(centre) > reach) {
                        continue;
                    }
                    if (entity.getBlockPos().equals(self)) {
                        continue;
                    }
                    if (entity instanceof RiftFissureBlockEntity
                            || entity instanceof RiftWoundBlockEntity) {
                        return true;
                    }
                    // A sunderer counts only while it is running; an idle one
                    // is not a tear.
                    if (entity instanceof RiftSundererBlockEntity other && other.running()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
