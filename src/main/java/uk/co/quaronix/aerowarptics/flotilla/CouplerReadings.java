/*
 * Builds a coupler's flotilla roster for display, with every status given as a translation key. of
 * first finds the leader id: a flagship uses its own id, and an escort asks the registry for its
 * flagship. With no flotilla, or with a flagship that has no escorts, only the coupler's own
 * status comes back, with an empty roster. Otherwise the flagship is the first line, followed by
 * one line per muster row when the muster has rows, or one out-of-contact line per registered
 * escort when it does not.
 */
package uk.co.quaronix.aerowarptics.flotilla;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;

/**
 * A coupler's flotilla roster: the flagship's name, how many escorts are ready, the coupler's own
 * status and a line per ship.
 */
public record CouplerReadings(
        CouplerRole role,
        @Nullable String flotilla,
        int ready,
        int escorts,
        String status,
        List<CouplerReadings.Line> roster
)
{

    /**
     * Reads the coupler and its flotilla on the server side.
     */
    public static CouplerReadings of(ServerLevel level, RiftCouplerBlockEntity coupler)
    {
        FlotillaRegistry registry = FlotillaRegistry.get(level);
        UUID id = coupler.couplerId();
        UUID lead = id == null
                ? null : coupler.role() == CouplerRole.FLAGSHIP
                ? id : registry.flagshipOf(id);
        Flotilla flotilla = lead == null ? null : registry.led(lead);
        // Because && binds tighter than ||, this reads as: no flotilla, or a flagship with no
        // escorts. An escort with no flotilla reports OUT_OF_CONTACT, and a flagship reports
        // NO_DRIVE unless its muster gives a status.
        if (flotilla == null || coupler.role() == CouplerRole.FLAGSHIP && flotilla.escorts().isEmpty())
        {
            String own = coupler.role() == CouplerRole.FLAGSHIP
                    ? FlagshipStatus.NO_DRIVE.translationKey()
                    : StationStatus.OUT_OF_CONTACT.translationKey();
            if (coupler.role() == CouplerRole.FLAGSHIP && coupler.muster() != null)
                own = coupler.muster().flagshipStatus().translationKey();
            return new CouplerReadings(coupler.role(), null, 0, 0, own, List.of());
        }

        // A flagship reads its own muster; an escort has to locate the flagship's block entity
        // through the registry record.
        RiftCouplerBlockEntity flagship = coupler.role() == CouplerRole.FLAGSHIP
                ? coupler : RiftCouplerBlockEntity.find(level, registry.coupler(lead));
        FleetMuster muster = flagship == null ? null : flagship.muster();

        CouplerRecord leadRecord = registry.coupler(lead);
        String flagshipName = leadRecord == null ? "" : leadRecord.shipName();

        List<Line> roster = new ArrayList<>();
        // Without a muster the flagship's line uses the station OUT_OF_CONTACT key, not a flagship
        // status.
        String flagshipStatus = muster == null
                ? StationStatus.OUT_OF_CONTACT.translationKey() : muster.flagshipStatus().translationKey();
        roster.add(new Line(flagshipName, flagshipStatus));
        int ready = 0;
        String own = coupler.role() == CouplerRole.FLAGSHIP
                ? flagshipStatus : StationStatus.OUT_OF_CONTACT.translationKey();
        if (muster != null && !muster.rows().isEmpty())
        {
            for (FleetMuster.Row row : muster.rows())
            {
                roster.add(new Line(row.record() == null ? "" : row.record().shipName(),
                        row.status().translationKey()));
                // ready counts the rows whose status is ready, so two ready rows out of three give
                // 2 against the escort count.
                if (row.status().ready())
                    ready++;
                // An escort replaces its default own status with its matching row's status.
                if (row.coupler().equals(id))
                    own = row.status().translationKey();
            }
        }
        else
        {
            // Without muster rows every escort is listed as out of contact and ready stays 0.
            for (Flotilla.Member member : flotilla.escorts())
            {
                CouplerRecord record = registry.coupler(member.coupler());
                roster.add(new Line(record == null ? "" : record.shipName(),
                        StationStatus.OUT_OF_CONTACT.translationKey()));
            }
        }
        // The escort count comes from the registry, not the muster, and List.copyOf makes the
        // returned roster unmodifiable.
        return new CouplerReadings(coupler.role(), flagshipName, ready, flotilla.escorts().size(),
                own, List.copyOf(roster));
    }

    @Nullable
    public String flotilla()
    {
        // Null only from the early return, when the coupler has no flotilla to name.
        return this.flotilla;
    }

    /**
     * A ship's name and its status translation key.
     */
    public record Line(String name, String status)
    {

    }

}
