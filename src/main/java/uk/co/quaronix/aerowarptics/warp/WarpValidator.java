package uk.co.quaronix.aerowarptics.warp;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.joml.Vector3d;

import dev.ryanhcode.sable.companion.math.BoundingBox3ic;

import uk.co.quaronix.aerowarptics.AWConfig;
import uk.co.quaronix.aerowarptics.airship.Airship;
import uk.co.quaronix.aerowarptics.anchor.WarpAnchor;
import uk.co.quaronix.aerowarptics.anchor.WarpAnchorRegistry;
import uk.co.quaronix.aerowarptics.drive.RiftDriveBlockEntity;
import uk.co.quaronix.aerowarptics.drive.RiftDriveTier;
import uk.co.quaronix.aerowarptics.warpnet.WarpNetworkRegistry;

/** Who may use a drive, where it may go, and what each destination would cost. */
public final class WarpValidator {
    /** Mass each block of a ship counts for. */
    public static final double BLOCK_MASS = 100.0;

    private WarpValidator() {}

    /** The drive's owner and operators may use it; a drive with no owner is anyone's. */
    public static WarpFailure validatePlayer(ServerPlayer player, RiftDriveBlockEntity drive) {
        if (drive.owner() == null || drive.owner().equals(player.getUUID()) || player.hasPermissions(2)) {
            return WarpFailure.NONE;
        }
        return WarpFailure.UNAUTHORISED;
    }

    /** The mass the warp carries: every block of every ship of the vessel. */
    public static double effectiveMass(Airship airship) {
        double mass = 0;
        for (Airship member : airship.vessel()) {
            BoundingBox3ic box = member.shipBounds();
            if (box == null) continue;
            ServerLevel level = member.level();
            for (BlockPos pos : BlockPos.betweenClosed(box.minX(), box.minY(), box.minZ(), box.maxX(), box.maxY(), box.maxZ())) {
                if (!level.getBlockState(pos).isAir()) mass += BLOCK_MASS;
            }
        }
        return mass;
    }

    /** Blocks from the ship to the anchor; the configured crossing distance for another dimension. */
    public static double warpDistance(Airship airship, WarpAnchor anchor) {
        if (!anchor.dimension().equals(airship.level().dimension())) return AWConfig.CROSS_DIMENSION_DISTANCE.get();
        return airship.centre(new Vector3d()).distance(anchor.pos().getX() + 0.5, anchor.pos().getY() + 0.5,
                anchor.pos().getZ() + 0.5);
    }

    /** Blocks from the ship to a fixed course; the configured crossing distance for another dimension. */
    public static double fixDistance(Airship airship, WarpCourse course) {
        if (!course.fixIsIn(airship.level().dimension())) return AWConfig.CROSS_DIMENSION_DISTANCE.get();
        BlockPos fix = course.fix();
        return airship.centre(new Vector3d()).distance(fix.getX() + 0.5, fix.getY() + 0.5, fix.getZ() + 0.5);
    }

    /** The anchors the player may see and pick. */
    public static List<WarpAnchor> destinations(ServerLevel level, ServerPlayer player) {
        WarpNetworkRegistry networks = WarpNetworkRegistry.get(level);
        List<WarpAnchor> found = new ArrayList<>();
        for (WarpAnchor anchor : WarpAnchorRegistry.get(level).all()) {
            if (anchor.isVisibleTo(player, networks)) found.add(anchor);
        }
        return found;
    }

    public static List<WarpQuote> quoteAll(ServerLevel level, ServerPlayer player, Airship airship,
                                           RiftDriveTier tier, float charge) {
        return quote(level, destinations(level, player), airship, tier, charge);
    }

    /** A quote per anchor, in the order given. */
    public static List<WarpQuote> quote(ServerLevel level, List<WarpAnchor> anchors, Airship airship,
                                        RiftDriveTier tier, float charge) {
        WarpCost.Formula formula = WarpCost.fromConfig(tier);
        double mass = effectiveMass(airship);
        List<WarpQuote> quotes = new ArrayList<>();
        for (WarpAnchor anchor : anchors) {
            boolean crossing = !anchor.dimension().equals(airship.level().dimension());
            double distance = warpDistance(airship, anchor);
            double cost = formula.cost(distance, mass);
            WarpFailure failure = check(formula, crossing, distance, mass, charge);
            quotes.add(new WarpQuote(anchor.id(), anchor.displayName(), crossing ? -1 : distance, cost, failure));
        }
        return quotes;
    }

    /** Whether a warp of this distance could go now: dimension, range, then charge. */
    public static WarpFailure check(WarpCost.Formula formula, boolean crossing, double distance, double mass,
                                    float charge) {
        if (crossing && !CrossDimensionWarp.isSupported()) return WarpFailure.DIMENSION_UNSUPPORTED;
        WarpFailure range = formula.checkRange(distance);
        if (range.isFailure()) return range;
        if (formula.exceedsFullCharge(distance, mass) || formula.cost(distance, mass) > charge + 1.0e-6) {
            return WarpFailure.INSUFFICIENT_CHARGE;
        }
        return WarpFailure.NONE;
    }

    /** How far a full charge takes this ship; -1 when it cannot warp at all. */
    public static double reach(Airship airship, RiftDriveTier tier) {
        return WarpCost.fromConfig(tier).reach(effectiveMass(airship));
    }
}
