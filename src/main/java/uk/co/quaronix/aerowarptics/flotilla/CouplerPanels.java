/*
 * Builds the clientbound panel packet for a coupler's screen from the coupler block entity, its
 * linked drive and airship, and the level's FlotillaRegistry. sendTo builds the packet and then
 * attaches a notice. build takes one of two paths by role. A flagship fills muster rows, join
 * requests, course and flotilla settings. An escort fills its own row, its leader or pending
 * flagship, its escort number and the flagships it could join. Both paths share the same header
 * fields and zero or empty every field that belongs to the other role. nameFree checks a ship name
 * against the other members of the coupler's flotilla.
 */
package uk.co.quaronix.aerowarptics.flotilla;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

import uk.co.quaronix.aerowarptics.AWConfig;
import uk.co.quaronix.aerowarptics.airship.Airship;
import uk.co.quaronix.aerowarptics.drive.RiftDriveBlockEntity;
import uk.co.quaronix.aerowarptics.drive.RiftDriveTier;
import uk.co.quaronix.aerowarptics.network.AWNetwork;
import uk.co.quaronix.aerowarptics.network.ClientboundCouplerPanelPacket;
import uk.co.quaronix.aerowarptics.network.PacketLists;

/**
 * Builds a coupler's panel packet from the server-side world state.
 */
public final class CouplerPanels
{

    private CouplerPanels()
    {
    }

    /**
     * Sends this player the coupler's panel with no notice.
     */
    public static void sendTo(ServerPlayer player, RiftCouplerBlockEntity coupler)
    {
        sendTo(player, coupler, CouplerNotice.NONE);
    }

    /**
     * As {@link #sendTo(ServerPlayer, RiftCouplerBlockEntity)}, carrying the given notice.
     */
    public static void sendTo(ServerPlayer player, RiftCouplerBlockEntity coupler, CouplerNotice notice)
    {
        // A player whose level is not a ServerLevel gets no packet at all.
        if (!(player.level() instanceof ServerLevel level))
            return;
        // The notice's key and argument are added to the finished packet; CouplerNotice.NONE adds
        // two empty strings.
        AWNetwork.sendTo(player, build(level, player, coupler)
                .withNotice(notice.key(), notice.arg()));
    }

    /**
     * Builds the panel: a flagship gets its muster, requests and course; an escort gets its own
     * station, its flotilla and the flagships nearby.
     */
    static ClientboundCouplerPanelPacket build(ServerLevel level, ServerPlayer player, RiftCouplerBlockEntity coupler)
    {
        FlotillaRegistry registry = FlotillaRegistry.get(level);
        RiftDriveBlockEntity drive = coupler.linkedDrive();
        Airship ship = coupler.airship();
        // Falls back to an empty string when there is no ship or the ship has no name, so the
        // packet never carries a null name.
        String name = ship != null && ship.name() != null ? ship.name() : "";

        // A tier of -1 stands for no linked drive, and charge reads 0 in that case.
        int tier = drive == null ? -1 : drive.tier().index();
        float charge = drive == null ? 0F : drive.charge();
        float radius = ship == null ? 0F : (float) FleetSpace.footprint(ship).radius();
        // The configured tolerance is unboxed to double and narrowed to float for the wire.
        float tolerance = (float) ((double) AWConfig.STATION_TOLERANCE.get());
        UUID id = coupler.couplerId();
        // The role picks the branch: flagships return inside this block, and every other role
        // falls through to the escort packet below.
        boolean officer = coupler.role() == CouplerRole.FLAGSHIP;
        if (officer)
        {
            // Rows and requests are capped for the wire; requests keep the nearest.
            FleetMuster muster = coupler.muster();
            // The flotilla this coupler leads, found by its own id; a coupler with no id leads
            // none.
            Flotilla flotilla = id == null ? null : registry.led(id);

            List<ClientboundCouplerPanelPacket.Row> rows = new ArrayList<>();
            if (muster != null)
                for (FleetMuster.Row row : muster.rows())
                    rows.add(row(row));

            List<ClientboundCouplerPanelPacket.Request> requests = new ArrayList<>();
            if (flotilla != null)
                for (UUID request : flotilla.requests())
                {
                    // A request whose coupler record is gone from the registry is skipped, not
                    // sent with blank fields.
                    CouplerRecord record = registry.coupler(request);
                    if (record != null)
                    {
                        // The straight-line distance is the square root of the record's squared
                        // distance to the ship's centre, so a distanceSqr of 400 gives 20; -1
                        // marks that there is no ship to measure from.
                        float distance = ship == null ? -1F
                                : (float) Math.sqrt(record.distanceSqr(
                                ship.centre(new Vector3d()).x,
                                ship.centre(new Vector3d()).y,
                                ship.centre(new Vector3d()).z));
                        requests.add(new ClientboundCouplerPanelPacket.Request(
                                request, record.shipName(), distance));
                    }
                }

            FleetCourse course = muster == null ? null : muster.course();
            Formation.Extent extent = muster == null
                    ? new Formation.Extent(0, 0, 0, 0, 0, 0) : muster.extent();
            // Counts every muster row before capping, so the essence figure covers the whole
            // muster even when the wire list is shorter.
            int escorts = rows.size();

            // With no flotilla yet, autoAccept and beaconCallsAll default to true and sharedRift
            // to false. The rows comparator ranks every row equal, while requests are ranked by
            // distance. The escort-only fields are NIL, 0 and empty strings.
            return new ClientboundCouplerPanelPacket(
                    coupler.getBlockPos(),
                    coupler.role(),
                    drive != null,
                    ship != null,
                    coupler.mayCommand(player),
                    tier,
                    coupler.contents().getAmount(),
                    RiftCouplerBlockEntity.CAPACITY,
                    name,
                    tolerance,
                    muster == null ? FlagshipStatus.NO_DRIVE.ordinal() : muster.flagshipStatus().ordinal(),
                    muster == null ? 0 : muster.phase().ordinal(),
                    course == null ? "" : course.label(),
                    course == null ? -1F : (float) course.distance(),
                    drive == null ? 0 : drive.tier().flotillaEscorts(),
                    flotilla == null || flotilla.autoAccept(),
                    flotilla == null || flotilla.beaconCallsAll(),
                    flotilla != null && flotilla.sharedRift(),
                    drive == null ? 0 : FleetMuster.essenceNeeded(escorts, drive.tier()),
                    (float) extent.width(),
                    (float) extent.height(),
                    (float) extent.length(),
                    muster != null && muster.foldable(),
                    charge,
                    radius,
                    PacketLists.cap(rows, Comparator.comparingInt(r -> 0)),
                    PacketLists.cap(requests, Comparator.comparingDouble(
                            ClientboundCouplerPanelPacket.Request::distance)),
                    List.of(),
                    ClientboundCouplerPanelPacket.NIL,
                    ClientboundCouplerPanelPacket.NIL,
                    0,
                    "",
                    ""
            );
        }

        // An escort reads its own station, and names the flotilla it belongs to or has asked to join.
        UUID lead = id == null ? null : registry.flagshipOf(id);
        // The flagship this escort has asked to join; it can be set while lead is still null.
        UUID pending = id == null ? null : registry.pendingWith(id);
        // The name shown as the escort's flotilla comes from its flagship when it has one,
        // otherwise from the flagship it is waiting on.
        CouplerRecord leadRecord = registry.coupler(lead != null ? lead : pending);

        // Only an actual leader is looked up as a block entity; a pending flagship never supplies
        // rows or a phase.
        RiftCouplerBlockEntity flagship = lead == null
                ? null : RiftCouplerBlockEntity.find(level, registry.coupler(lead));
        FleetMuster.Row own = null;
        int number = 0;
        int phase = 0;
        // With the flagship's muster at hand, the escort's row index gives a 1-based number, so
        // the third row gives 3. If the id is null, no row matches, own stays null and number
        // stays 0.
        if (flagship != null && flagship.muster() != null)
        {
            List<FleetMuster.Row> rows = flagship.muster().rows();
            for (int i = 0; i < rows.size(); i++)
                if (rows.get(i).coupler().equals(id))
                {
                    own = rows.get(i);
                    number = i + 1;
                }
            phase = flagship.muster().phase().ordinal();
        }
        else if (lead != null)
        {
            // Without a muster, the number comes from the registry's escort order instead, and own
            // stays null, so the status reads OUT_OF_CONTACT.
            Flotilla flotilla = registry.led(lead);
            if (flotilla != null)
                for (int i = 0; i < flotilla.escorts().size(); i++)
                    if (flotilla.escorts().get(i).coupler().equals(id))
                        number = i + 1;
        }

        // Flagships within range of a ship in no flotilla, nearest first, capped for the wire.
        List<ClientboundCouplerPanelPacket.Nearby> nearby = new ArrayList<>();
        // Only a ship with no leader is offered nearby flagships, searched within
        // TAKE_STATION_RANGE of its centre and excluding its own ship; a pending escort still gets
        // this list.
        if (ship != null && lead == null)
        {
            Vector3d centre = ship.centre(new Vector3d());
            for (CouplerRecord record : registry.flagshipsNear(level.dimension(),
                    centre.x, centre.y, centre.z,
                    AWConfig.TAKE_STATION_RANGE.get(), ship.uuid()))
            {
                Flotilla flotilla = registry.led(record.id());
                // A record with a negative tier has no drive and offers 0 places; otherwise its
                // tier's flotillaEscorts gives the cap shown beside the current escort count.
                int cap = record.tier() < 0 ? 0
                        : RiftDriveTier.byIndex(record.tier()).flotillaEscorts();
                nearby.add(new ClientboundCouplerPanelPacket.Nearby(
                        record.id(),
                        record.shipName(),
                        (float) Math.sqrt(record.distanceSqr(centre.x, centre.y, centre.z)),
                        flotilla == null ? 0 : flotilla.escorts().size(),
                        cap));
            }
        }

        // An escort that has no row in a reachable muster shows as OUT_OF_CONTACT.
        StationStatus status = own == null ? StationStatus.OUT_OF_CONTACT : own.status();
        // The course-label slot carries the leader's name here, the course distance is -1,
        // flagship-only counts and flags are zero or false, at most one row is sent and the
        // requests list is empty.
        return new ClientboundCouplerPanelPacket(
                coupler.getBlockPos(),
                coupler.role(),
                drive != null,
                ship != null,
                coupler.mayCommand(player),
                tier,
                coupler.contents().getAmount(),
                RiftCouplerBlockEntity.CAPACITY,
                name,
                tolerance,
                status.ordinal(),
                phase,
                leadRecord == null ? "" : leadRecord.shipName(),
                -1F,
                0,
                false, false, false,
                0, 0, 0, 0,
                false,
                charge,
                radius,
                own == null ? List.of()
                        : List.of(row(own)),
                List.of(),
                PacketLists.cap(nearby, Comparator.comparingDouble(
                        ClientboundCouplerPanelPacket.Nearby::distance)),
                lead == null ? ClientboundCouplerPanelPacket.NIL : lead,
                pending == null ? ClientboundCouplerPanelPacket.NIL : pending,
                number,
                "",
                ""
        );
    }

    /** One muster row on the wire: the slot, the offset of the actual position from it, the status. */
    private static ClientboundCouplerPanelPacket.Row row(FleetMuster.Row row)
    {
        // Each offset is the actual position minus the slot, so a slot 4 to the right with the
        // ship at 5.5 sends 1.5. With no actual position the offsets are 0 and the flag after them
        // is false.
        FormationSlot slot = row.slot();
        FormationSlot actual = row.actual();
        return new ClientboundCouplerPanelPacket.Row(
                row.coupler(),
                row.record() == null ? "" : row.record().shipName(),
                (float) slot.right(),
                (float) slot.up(),
                (float) slot.ahead(),
                actual == null ? 0F : (float) (actual.right() - slot.right()),
                actual == null ? 0F : (float) (actual.up() - slot.up()),
                actual == null ? 0F : (float) (actual.ahead() - slot.ahead()),
                actual != null,
                (float) row.footprint().radius(),
                row.status().ordinal(),
                (float) row.drift(),
                row.charge(),
                row.harmony(),
                row.tether()
        );
    }

    /**
     * Whether {@code name} is free for {@code couplerId} within its flotilla, compared against every
     * other member's ship name. A coupler with no id or no flotilla is always free.
     */
    static boolean nameFree(ServerLevel level, @Nullable UUID couplerId, String name)
    {
        // A coupler with no id cannot belong to a flotilla, so any name is free for it.
        if (couplerId == null)
            return true;
        FlotillaRegistry registry = FlotillaRegistry.get(level);
        Flotilla flotilla = registry.flotillaOf(couplerId);
        if (flotilla == null)
            return true;
        List<String> others = new ArrayList<>();
        // The flagship's name counts as taken unless the coupler asking is the flagship itself.
        if (!flotilla.flagship().equals(couplerId))
        {
            CouplerRecord record = registry.coupler(flotilla.flagship());
            if (record != null)
                others.add(record.shipName());
        }
        // Every escort except the asker is compared, and members whose record is missing add no
        // name.
        for (Flotilla.Member member : flotilla.escorts())
            if (!member.coupler().equals(couplerId))
            {
                CouplerRecord record = registry.coupler(member.coupler());
                if (record != null)
                    others.add(record.shipName());
            }
        return !FleetNames.taken(name, others);
    }

}
