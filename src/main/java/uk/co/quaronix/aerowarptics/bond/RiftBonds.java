package uk.co.quaronix.aerowarptics.bond;

import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

import uk.co.quaronix.aerowarptics.AWConfig;
import uk.co.quaronix.aerowarptics.airship.Airship;

/**
 * Finds which ships share a bond. Every bond block standing in a server level is
 * held in a ledger indexed by the bond's identity, so no level has to be walked;
 * blocks that were removed or left their ship are pruned as the ledger is read.
 */
@EventBusSubscriber(modid = "aerowarptics")
public final class RiftBonds {
    /** Which bond blocks stand beneath which bond */
    private static final BondLedger<RiftBondBlockEntity> LEDGER = new BondLedger<>();

    private RiftBonds() {
    }

    /** The ledger is emptied when the server stops */
    @SubscribeEvent
    public static void onServerStopped(final ServerStoppedEvent event) {
        // The ledger is static and would otherwise carry blocks from a stopped server into the
        // next one started in the same process.
        RiftBonds.LEDGER.clear();
    }

    static void join(final UUID bond, final RiftBondBlockEntity base) {
        RiftBonds.LEDGER.join(bond, base);
    }

    static void leave(final UUID bond, final RiftBondBlockEntity base) {
        RiftBonds.LEDGER.leave(bond, base);
    }

    /**
     * The other active ships in the same level holding a block on the same bond as
     * {@code base}, within reach of it. Empty when {@code base} has no bond, is on the
     * client, or is not aboard a ship.
     *
     * @param base The bond block asking
     */
    public static List<SubLevel> bondedTo(final RiftBondBlockEntity base) {
        final UUID bond = base.bond();
        final Level level = base.getLevel();
        if (bond == null || level == null || level.isClientSide) {
            return List.of();
        }

        final Airship aboard = Airship.containing(base);
        if (aboard == null) {
            return List.of();
        }

        // Make sure the asking block is registered itself
        RiftBonds.LEDGER.join(bond, base);
        final Vec3 here = aboard.toWorld(Vec3.atCenterOf(base.getBlockPos()));
        final double reach = RiftBonds.reach();

        final List<SubLevel> found = new ArrayList<>();
        // members returns a copy, so the leave calls below are safe mid-loop.
        for (final RiftBondBlockEntity answering : RiftBonds.LEDGER.members(bond)) {
            // Blocks in another level are skipped but kept, since they may still be valid there.
            if (answering == base || answering.getLevel() != level) {
                continue;
            }

            // Removed or orphaned blocks are pruned as the ledger is read
            if (answering.isRemoved() || Airship.orphaned(answering)) {
                RiftBonds.LEDGER.leave(bond, answering);
                continue;
            }

            final Airship theirs = Airship.containing(answering);
            // Blocks off any ship, on the asking ship itself, or on an inactive ship are skipped
            // without pruning.
            if (theirs == null || theirs.subLevel() == aboard.subLevel() || !theirs.isActive()) {
                continue;
            }

            // Range is measured block to block in world space
            final Vec3 there = theirs.toWorld(Vec3.atCenterOf(answering.getBlockPos()));
            // One ship is listed once, however many of its blocks answer. Reach is inclusive: at
            // reach 256, a distance of exactly 256 counts.
            if (RiftBonds.within(here.distanceTo(there), reach) && !found.contains(theirs.subLevel())) {
                found.add(theirs.subLevel());
            }
        }
        return found;
    }

    /** Whether a finite distance lies within reach */
    public static boolean within(final double distance, final double reach) {
        // A NaN or infinite distance is never within reach, whatever the reach.
        return Double.isFinite(distance) && distance <= reach;
    }

    /** The configured reach, or 256 when the config is not available yet */
    private static double reach() {
        try {
            // Reading the config before it is built throws IllegalStateException, which is caught
            // below.
            return AWConfig.BOND_REACH.get();
        }
        catch (final IllegalStateException unbuilt) {
            return 256.0;
        }
    }
}
