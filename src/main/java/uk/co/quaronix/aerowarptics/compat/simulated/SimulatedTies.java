/*
 * Turns the links made by Simulated's physics components into Fastening entries for one vessel.
 * collect runs one reader per component kind, and each reader appends to the caller's list. Most
 * readers walk the vessel's member airships and their machines. The rope reader scans every strand
 * in the level, and the plunger reader searches for entities around each member. Each reader
 * classifies the far side with the vessel's endOf or endAt lookups and converts block positions
 * with vessel.world. ropedTo is a separate walk from one SubLevel to the live SubLevels sharing a
 * rope strand with it.
 */
package uk.co.quaronix.aerowarptics.compat.simulated;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import dev.ryanhcode.sable.sublevel.plot.ServerLevelPlot;
import dev.simulated_team.simulated.content.blocks.docking_connector.DockingConnectorBlockEntity;
import dev.simulated_team.simulated.content.blocks.merging_glue.MergingGlueBlockEntity;
import dev.simulated_team.simulated.content.blocks.rope.strand.server.RopeAttachment;
import dev.simulated_team.simulated.content.blocks.rope.strand.server.ServerLevelRopeManager;
import dev.simulated_team.simulated.content.blocks.rope.strand.server.ServerRopeStrand;
import dev.simulated_team.simulated.content.blocks.spring.SpringBlockEntity;
import dev.simulated_team.simulated.content.blocks.swivel_bearing.SwivelBearingBlockEntity;
import dev.simulated_team.simulated.content.blocks.swivel_bearing.link_block.SwivelBearingPlateBlockEntity;
import dev.simulated_team.simulated.content.entities.launched_plunger.LaunchedPlungerEntity;
import dev.simulated_team.simulated.content.physics_staff.PhysicsStaffServerHandler;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

import uk.co.quaronix.aerowarptics.airship.Airship;
import uk.co.quaronix.aerowarptics.airship.Fastening;
import uk.co.quaronix.aerowarptics.airship.Fastenings;

/**
 * Reads the ties made by Simulated's components.
 */
public final class SimulatedTies {

    /** How far around a member's bounds plungers are looked for. */
    private static final double PLUNGER_REACH = 4;

    /**
     * Static helpers only; never instantiated.
     */
    private SimulatedTies() {
    }

    /**
     * Collects the ties Simulated's components make on the vessel's members: docking connectors,
     * ropes, swivel bearings, a physics staff lock, springs, merging glue and plungers.
     */
    public static void collect(final Fastenings.Vessel vessel, final List<Fastening> into) {
        // Each reader runs under its own label. The list receives entries grouped by kind, in the
        // order these calls appear.
        Fastenings.probe("docking connector", () -> dockingConnectors(vessel, into));
        Fastenings.probe("rope", () -> ropes(vessel, into));
        Fastenings.probe("swivel bearing", () -> swivelBearings(vessel, into));
        Fastenings.probe("physics staff", () -> physicsStaff(vessel, into));
        Fastenings.probe("spring", () -> springs(vessel, into));
        Fastenings.probe("merging glue", () -> mergingGlue(vessel, into));
        Fastenings.probe("plunger", () -> plungers(vessel, into));
    }

    // --- docking connectors ---------------------------------------------------------------

    private static void dockingConnectors(final Fastenings.Vessel vessel, final List<Fastening> into) {
        for (final Airship airship : vessel.members()) {
            for (final DockingConnectorBlockEntity connector : airship.machines(DockingConnectorBlockEntity.class)) {
                // A connector without a partner adds nothing. Otherwise the far side is classified
                // from the partner's sub-level id, and the position recorded is this connector's
                // block in world coordinates.
                if (!connector.hasOtherConnector()) {
                    continue;
                }
                final Fastening.End other = vessel.endOf(connector.otherConnectorSubLevelId);
                into.add(new Fastening(Fastening.Kind.DOCKING_CONNECTOR, other,
                        vessel.world(airship, connector.getBlockPos())));
            }
        }
    }

    // --- ropes ------------------------------------------------------------------------------

    /**
     * Adds every live Sub Level that shares a rope strand with this one.
     */
    public static void ropedTo(final SubLevel subLevel, final List<SubLevel> into) {
        // Only a server level has a rope manager, so a SubLevel on any other level yields nothing.
        if (!(subLevel.getLevel() instanceof final ServerLevel level)) {
            return;
        }
        final ServerLevelRopeManager ropes = ServerLevelRopeManager.getOrCreate(level);
        final ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (ropes == null || container == null) {
            return;
        }

        final UUID id = subLevel.getUniqueId();
        for (final ServerRopeStrand strand : ropes.getAllStrands()) {
            // First pass: whether any attachment of this strand is on this SubLevel. A null
            // attachment id never matches, since equals is called on the non-null id.
            boolean here = false;
            for (final RopeAttachment attachment : strand.getAttachments()) {
                here |= id.equals(attachment.subLevelID());
            }
            if (!here) {
                continue;
            }

            // Second pass adds every other SubLevel on the strand. Nothing is de-duplicated, so a
            // SubLevel sharing two strands with this one is added twice.
            for (final RopeAttachment attachment : strand.getAttachments()) {
                final UUID other = attachment.subLevelID();
                if (other == null || other.equals(id)) {
                    continue;
                }
                final SubLevel end = container.getSubLevel(other);
                // Ids with no SubLevel in the container, and removed SubLevels, are skipped.
                if (end != null && !end.isRemoved()) {
                    into.add(end);
                }
            }
        }
    }

    /**
     * Scans every strand in the level, not only strands near the vessel. Each strand adds at most
     * one ROPE entry.
     */
    private static void ropes(final Fastenings.Vessel vessel, final List<Fastening> into) {
        final ServerLevelRopeManager ropes = ServerLevelRopeManager.getOrCreate(vessel.level());
        for (final ServerRopeStrand strand : ropes.getAllStrands()) {
            Fastening.End worst = null;
            BlockPos at = null;
            boolean onDeck = false;
            for (final RopeAttachment attachment : strand.getAttachments()) {
                final Fastening.End end = vessel.endOf(attachment.subLevelID());
                final Airship airship = vessel.member(attachment.subLevelID());
                if (airship != null) {
                    onDeck = true;
                    // The position comes from the first member attachment that has a block
                    // position; later ones are ignored. If no member attachment has one, the
                    // entry's position stays null.
                    if (at == null && attachment.blockAttachment() != null) {
                        at = vessel.world(airship, attachment.blockAttachment());
                    }
                }
                // Keep the end with the lowest ordinal across the strand's attachments.
                if (worst == null || end.ordinal() < worst.ordinal()) {
                    worst = end;
                }
            }
            // A strand adds an entry only if at least one attachment is on a member. The recorded
            // end is then the lowest-ordinal end among all its attachments, member ones included.
            if (onDeck) {
                into.add(new Fastening(Fastening.Kind.ROPE, worst, at));
            }
        }
    }

    private static void swivelBearings(final Fastenings.Vessel vessel, final List<Fastening> into) {
        for (final Airship airship : vessel.members()) {
            // Both the bearing block and its plate are read.
            for (final SwivelBearingBlockEntity bearing : airship.machines(SwivelBearingBlockEntity.class)) {
                // Unassembled bearings, and bearings with no sub-level id, are skipped.
                if (!bearing.isAssembled() || bearing.getSubLevelID() == null) {
                    continue;
                }
                into.add(new Fastening(Fastening.Kind.SWIVEL_BEARING,
                        vessel.endOf(bearing.getSubLevelID()),
                        vessel.world(airship, bearing.getBlockPos())));
            }
            for (final SwivelBearingPlateBlockEntity plate : airship.machines(SwivelBearingPlateBlockEntity.class)) {
                // The plate's parent link is read from its saved tag. A plate with no ParentPos
                // has no parent and adds nothing. A missing ParentSubLevelId passes null to endOf.
                final CompoundTag tag = plate.saveWithoutMetadata(vessel.level().registryAccess());
                if (!tag.contains("ParentPos")) {
                    continue;
                }
                // The plate's saved data names its parent bearing.
                final UUID parent = tag.hasUUID("ParentSubLevelId") ? tag.getUUID("ParentSubLevelId") : null;
                final Fastening.End end = vessel.endOf(parent);
                // For a GROUND end, ParentPos is read from the tag and used as stored, without the
                // vessel.world conversion. If it cannot be read, the plate's own world position is
                // used.
                final BlockPos plateAt = vessel.world(airship, plate.getBlockPos());
                // A plate tied to the ground reports its parent's position.
                final BlockPos at = end == Fastening.End.GROUND
                        ? NbtUtils.readBlockPos(tag, "ParentPos").orElse(plateAt) : plateAt;
                into.add(new Fastening(Fastening.Kind.SWIVEL_BEARING, end, at));
            }
        }
    }

    // --- physics staff ----------------------------------------------------------------------

    private static void physicsStaff(final Fastenings.Vessel vessel, final List<Fastening> into) {
        // A member locked by a physics staff counts as tied to the ground.
        final PhysicsStaffServerHandler handler = PhysicsStaffServerHandler.get(vessel.level());
        // Adds one entry per locked member. Its position is null because the lock belongs to the
        // whole SubLevel, not to a block.
        for (final Airship airship : vessel.members()) {
            if (handler.isLocked(airship.subLevel())) {
                into.add(new Fastening(Fastening.Kind.PHYSICS_STAFF, Fastening.End.GROUND, null));
            }
        }
    }

    private static void springs(final Fastenings.Vessel vessel, final List<Fastening> into) {
        for (final Airship airship : vessel.members()) {
            for (final SpringBlockEntity spring : airship.machines(SpringBlockEntity.class)) {
                // Unpaired springs are skipped. The far side is classified from the partner's
                // sub-level id.
                if (spring.getPairedSpring() == null) {
                    continue;
                }
                into.add(new Fastening(Fastening.Kind.SPRING,
                        vessel.endOf(spring.getPartnerSubLevelID()), vessel.world(airship, spring.getBlockPos())));
            }
        }
    }

    private static void mergingGlue(final Fastenings.Vessel vessel, final List<Fastening> into) {
        for (final Airship airship : vessel.members()) {
            for (final MergingGlueBlockEntity glue : airship.machines(MergingGlueBlockEntity.class)) {
                // Count each glued pair once.
                final MergingGlueBlockEntity partner = glue.isController() ? glue.getPartnerGlue() : null;
                // Non-controller glue, and a controller with no partner, add nothing. Unlike the
                // other readers, the far side is classified by the partner's block position
                // through endAt.
                if (partner == null) {
                    continue;
                }
                into.add(new Fastening(Fastening.Kind.MERGING_GLUE,
                        vessel.endAt(partner.getBlockPos()), vessel.world(airship, glue.getBlockPos())));
            }
        }
    }

    private static void plungers(final Fastenings.Vessel vessel, final List<Fastening> into) {
        // Identity set, so a plunger found by both searches, or near several members, is handled
        // only once.
        final Set<LaunchedPlungerEntity> plungers = Collections.newSetFromMap(new IdentityHashMap<>());
        for (final Airship airship : vessel.members()) {
            // World bounds are widened by PLUNGER_REACH on every side. For example, a member
            // spanning x 0 to 10 is searched from x -4 to 14.
            final AABB area = airship.worldBounds().toMojang().inflate(PLUNGER_REACH);
            plungers.addAll(vessel.level().getEntitiesOfClass(LaunchedPlungerEntity.class, area,
                    plunger -> !plunger.isRemoved()));

            // Also look around the member's plot, in plot coordinates.
            final ServerLevelPlot plot = airship.subLevel().getPlot();
            final BoundingBox3ic keeps
                    = plot == null ? null : ((LevelPlot) (Object) plot).getBoundingBox();
            if (keeps != null) {
                // Plot bounds are inclusive block coordinates, so 1 is added to each max to cover
                // the last block. For example, minX 0 and maxX 15 give 0 to 16, then -4 to 20
                // after inflating.
                final AABB hull = new AABB(keeps.minX(), keeps.minY(), keeps.minZ(),
                                keeps.maxX() + 1, keeps.maxY() + 1, keeps.maxZ() + 1).inflate(PLUNGER_REACH);
                plungers.addAll(vessel.level().getEntitiesOfClass(LaunchedPlungerEntity.class, hull,
                        plunger -> !plunger.isRemoved()));
            }
        }
        // Both plungers of a pair may be in the set. Each adds an entry only when its own lodged
        // block is CARRIED, so a pair lodged in carried blocks at both ends, with both plungers
        // found, adds two entries.
        for (final LaunchedPlungerEntity plunger : plungers) {
            final BlockPos at = stuckInto(plunger);
            final LaunchedPlungerEntity otherPlunger = plunger.getOther();
            final BlockPos other = otherPlunger == null ? null : stuckInto(otherPlunger);
            // Only a pair with both ends lodged is a tie.
            if (at == null || other == null) {
                continue;
            }
            // Only a plunger lodged in a carried block is counted from this side.
            if (vessel.endAt(at) == Fastening.End.CARRIED) {
                // The position is converted only when the block lies in a member's SubLevel.
                // Otherwise it is null.
                final SubLevel on = Sable.HELPER.getContaining(vessel.level(), at);
                final Airship airship = on == null ? null : vessel.member(on.getUniqueId());
                into.add(new Fastening(Fastening.Kind.PLUNGER, vessel.endAt(other),
                        airship == null ? null : vessel.world(airship, at)));
            }
        }
    }

    /**
     * Where this plunger has lodged, or {@code null} while it is not plunged.
     */
    private static @Nullable BlockPos stuckInto(final LaunchedPlungerEntity plunger) {
        // A plunger that is not plunged has no lodged block. Otherwise the position comes from its
        // synced entity data.
        if (!plunger.isPlunged()) {
            return null;
        }
        return plunger.getEntityData().get(LaunchedPlungerEntity.PLUNGED_BLOCK_POS);
    }
}
