package uk.co.quaronix.aerowarptics.flotilla;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

import uk.co.quaronix.aerowarptics.airship.Airship;
import uk.co.quaronix.aerowarptics.network.AWNetwork;
import uk.co.quaronix.aerowarptics.network.ClientboundFlotillaCuePacket;
import uk.co.quaronix.aerowarptics.network.ClientboundMusterPacket;
import uk.co.quaronix.aerowarptics.registry.AWSounds;

/**
 * Sounds and client cues for flotilla events, sent to the ships and crews each event concerns.
 */
public final class FleetCues {
    private FleetCues() {}

    /**
     * Range around the flagship's centre within which any player also receives the muster.
     */
    private static final double WATCH_RANGE = 128.0;

    /**
     * Escort crews get the sound-stations cue, but the flagship's crew does not. Both the
     * flagship's crew and the escort crews then get tethers-out.
     */
    static void soundStations(ServerLevel level, RiftCouplerBlockEntity flagship) {
        // Horn and tether sound on every ship of the fleet.
        for (RiftCouplerBlockEntity ship : ships(level, flagship)) {
            play(level, ship, AWSounds.FLOTILLA_HORN.get(), 3.0f, 0.75f);
            play(level, ship, AWSounds.FLOTILLA_TETHER.get(), 1.0f, 1.0f);
        }
        // Computed once and reused for both escort cues, so both go to the same set of players.
        List<ServerPlayer> escorts = escortCrews(level, flagship);
        send(escorts,
                new ClientboundFlotillaCuePacket(ClientboundFlotillaCuePacket.Cue.SOUND_STATIONS, 0, true));
        // Tethers go out to the flagship's crew and to every escort crew.
        send(crew(level, flagship),
                new ClientboundFlotillaCuePacket(ClientboundFlotillaCuePacket.Cue.TETHERS_OUT, 0, true));
        send(escorts,
                new ClientboundFlotillaCuePacket(ClientboundFlotillaCuePacket.Cue.TETHERS_OUT, 0, true));
    }

    /**
     * One escort harmonised: a sound on that ship's own coupler only.
     */
    static void harmonised(ServerLevel level, RiftCouplerBlockEntity flagship, UUID escort) {
        // An unknown or unloaded coupler gives null, and then no sound is played.
        RiftCouplerBlockEntity ship =
                RiftCouplerBlockEntity.find(level, FlotillaRegistry.get(level).coupler(escort));
        if (ship != null) {
            play(level, ship, AWSounds.FLOTILLA_HARMONISED.get(), 0.8f, 1.0f);
        }
    }

    /**
     * Cue only: no sound is played for a resolution.
     */
    static void resolved(ServerLevel level, RiftCouplerBlockEntity flagship) {
        send(everyone(level, flagship),
                new ClientboundFlotillaCuePacket(ClientboundFlotillaCuePacket.Cue.RESOLVED, 0, true));
    }

    /**
     * The fleet stands down: every crew in the fleet is told.
     */
    static void stoodDown(ServerLevel level, RiftCouplerBlockEntity flagship) {
        send(everyone(level, flagship), new ClientboundFlotillaCuePacket(
                ClientboundFlotillaCuePacket.Cue.STOOD_DOWN, 0, true));
    }

    /**
     * Sends the muster to every crew in the fleet and to any player within range of the flagship.
     */
    static void muster(ServerLevel level, RiftCouplerBlockEntity flagship,
                       ClientboundMusterPacket packet) {
        // A set, so a fleet crew member who is also in range gets the muster once. Fleet crews
        // come first, in fleet order.
        Set<ServerPlayer> watchers = new LinkedHashSet<>(everyone(level, flagship));
        final Airship ship = flagship.airship();
        // With no airship under the flagship, only the fleet crews are told.
        if (ship != null) {
            final Vector3d centre = ship.centre(new Vector3d());
            for (ServerPlayer player : level.players()) {
                // Squared distances avoid a square root: 128 * 128 = 16384. A player exactly 128
                // blocks out still counts.
                if (player.position().distanceToSqr(centre.x, centre.y, centre.z)
                        <= WATCH_RANGE * WATCH_RANGE) {
                    watchers.add(player);
                }
            }
        }
        send(new ArrayList<>(watchers), packet);
    }

    /**
     * Starts the countdown for every crew and plays its sound on every ship.
     */
    static void countdown(ServerLevel level, RiftCouplerBlockEntity flagship, int totalTicks) {
        // The total length in ticks travels with the cue so clients can show the countdown.
        send(everyone(level, flagship), new ClientboundFlotillaCuePacket(
                ClientboundFlotillaCuePacket.Cue.COUNTDOWN, 0, true, totalTicks));
        for (RiftCouplerBlockEntity ship : ships(level, flagship)) {
            play(level, ship, AWSounds.FLOTILLA_COUNTDOWN.get(), 1.5f, 1.0f);
        }
    }

    /**
     * A slot's live state, sent to that escort's crew only.
     */
    static void slotState(ServerLevel level, RiftCouplerBlockEntity escort, int slot,
                          boolean inStation) {
        // A coupler that is not on an airship has no crew, so nothing is sent.
        Airship ship = escort.airship();
        if (ship != null) {
            send(ship.vesselCrew(), new ClientboundFlotillaCuePacket(
                    ClientboundFlotillaCuePacket.Cue.SLOT_STATE, slot, inStation));
        }
    }

    /**
     * The call is called off for every crew in the fleet.
     */
    static void calledOff(ServerLevel level, RiftCouplerBlockEntity flagship) {
        send(everyone(level, flagship), new ClientboundFlotillaCuePacket(
                ClientboundFlotillaCuePacket.Cue.CALLED_OFF, 0, false));
    }

    /**
     * Quorum reached: a bell on every ship and the assembled cue to every crew.
     */
    static void assembled(ServerLevel level, RiftCouplerBlockEntity flagship,
                          boolean stragglersDue) {
        for (RiftCouplerBlockEntity ship : ships(level, flagship)) {
            play(level, ship, AWSounds.FLOTILLA_BELL.get(), 2.0f, 1.0f);
        }
        // The in-station flag is true only when no stragglers are due.
        send(everyone(level, flagship), new ClientboundFlotillaCuePacket(
                ClientboundFlotillaCuePacket.Cue.ASSEMBLED, 0, !stragglersDue));
    }

    /**
     * Stragglers due: the echo cue to every crew and the wake echo on every ship.
     */
    static void echoInbound(ServerLevel level, RiftCouplerBlockEntity flagship) {
        send(everyone(level, flagship), new ClientboundFlotillaCuePacket(
                ClientboundFlotillaCuePacket.Cue.ECHO_INBOUND, 0, false));
        for (RiftCouplerBlockEntity ship : ships(level, flagship)) {
            play(level, ship, AWSounds.WAKE_ECHO.get(), 2.0f, 0.9f);
        }
    }

    /**
     * A straggler was shaken loose: only its own crew is told.
     */
    static void shakenLoose(ServerLevel level, @Nullable Airship straggler) {
        if (straggler != null) {
            send(straggler.vesselCrew(), new ClientboundFlotillaCuePacket(
                    ClientboundFlotillaCuePacket.Cue.SHAKEN_LOOSE, 0, false));
        }
    }

    /**
     * A ship was left behind: only its own crew is told.
     */
    static void leftBehind(ServerLevel level, @Nullable Airship ship) {
        if (ship != null) {
            send(ship.vesselCrew(), new ClientboundFlotillaCuePacket(
                    ClientboundFlotillaCuePacket.Cue.LEFT_BEHIND, 0, false));
        }
    }

    /**
     * The flagship first, then every loaded escort coupler of the flotilla it leads.
     */
    static List<RiftCouplerBlockEntity> ships(ServerLevel level, RiftCouplerBlockEntity flagship) {
        // The flagship always goes in at index 0, and escortCrews relies on that.
        List<RiftCouplerBlockEntity> out = new ArrayList<>();
        out.add(flagship);
        FlotillaRegistry registry = FlotillaRegistry.get(level);
        // A coupler without an id or without a led flotilla is a fleet of one.
        Flotilla flotilla =
                flagship.couplerId() == null ? null : registry.led(flagship.couplerId());
        if (flotilla != null) {
            for (Flotilla.Member member : flotilla.escorts()) {
                // Escorts whose coupler is not found are left out, so the list can be shorter than
                // the flotilla.
                RiftCouplerBlockEntity escort =
                        RiftCouplerBlockEntity.find(level, registry.coupler(member.coupler()));
                if (escort != null) {
                    out.add(escort);
                }
            }
        }
        return out;
    }

    /**
     * The crew of the airship carrying this coupler, or nobody if it is not on an airship.
     */
    static List<ServerPlayer> crew(ServerLevel level, RiftCouplerBlockEntity coupler) {
        Airship ship = coupler.airship();
        return ship == null ? List.of() : ship.vesselCrew();
    }

    /**
     * The escorts' crews: the fleet less the flagship.
     */
    static List<ServerPlayer> escortCrews(ServerLevel level, RiftCouplerBlockEntity flagship) {
        List<ServerPlayer> out = new ArrayList<>();
        List<RiftCouplerBlockEntity> ships = ships(level, flagship);
        // Index 0 is always the flagship.
        for (int i = 1; i < ships.size(); i++) {
            out.addAll(crew(level, ships.get(i)));
        }
        return out;
    }

    /**
     * A set keeps each player once, in fleet order, even if a player is counted under more than
     * one ship.
     */
    static List<ServerPlayer> everyone(ServerLevel level, RiftCouplerBlockEntity flagship) {
        Set<ServerPlayer> out = new LinkedHashSet<>();
        for (RiftCouplerBlockEntity ship : ships(level, flagship)) {
            out.addAll(crew(level, ship));
        }
        return new ArrayList<>(out);
    }

    private static void play(ServerLevel level, RiftCouplerBlockEntity ship, SoundEvent sound,
                             float volume, float pitch) {
        // A null player excludes nobody, so everyone near the coupler hears it.
        Vec3 at = worldOf(ship);
        level.playSound(null, at.x, at.y, at.z, sound, SoundSource.BLOCKS, volume, pitch);
    }

    private static void send(List<ServerPlayer> players, CustomPacketPayload payload) {
        for (ServerPlayer player : players) {
            AWNetwork.sendTo(player, payload);
        }
    }

    /** The world-space centre of a coupler block, through its airship if it is on one. */
    static Vec3 worldOf(RiftCouplerBlockEntity coupler) {
        Airship ship = coupler.airship();
        // Takes the block centre in ship space, then maps it to the world when the coupler rides
        // an airship.
        Vec3 at = Vec3.atCenterOf(coupler.getBlockPos());
        return ship == null ? at : ship.toWorld(at);
    }
}
