package uk.co.quaronix.aerowarptics.warpnet;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;

import uk.co.quaronix.aerowarptics.AWConfig;
import uk.co.quaronix.aerowarptics.anchor.WarpAnchor;
import uk.co.quaronix.aerowarptics.anchor.WarpAnchorBlockEntity;
import uk.co.quaronix.aerowarptics.anchor.WarpAnchorRegistry;
import uk.co.quaronix.aerowarptics.gate.RiftGate;
import uk.co.quaronix.aerowarptics.gate.RiftGateRegistry;
import uk.co.quaronix.aerowarptics.trace.Trace;
import uk.co.quaronix.aerowarptics.ward.Wards;

/**
 * Helpers around warp networks: the configured capacity rules, adopting a machine's old label,
 * taking members off a network, and refreshing anchors after a rename.
 */
public final class WarpNetworks {

    /**
     * Static helpers only; never instantiated.
     */
    private WarpNetworks() {
    }

    /**
     * Built fresh from the config on every call, so each resolve sees the current capacity
     * settings.
     */
    public static NetworkOrders.Caps caps() {
        return new NetworkOrders.Caps(AWConfig.ALLOW_ANCHOR_NETWORKS.get(),
                AWConfig.MAX_NETWORKS_PER_PLAYER.get(), AWConfig.MAX_NETWORK_MEMBERS.get());
    }

    /**
     * A machine taking up its old network label: it joins the network resolved under that label
     * for its owner, or founds one. Null when the machine has no owner or the label could not be
     * resolved to a network.
     */
    @Nullable
    public static UUID adopt(ServerLevel level, String label, @Nullable UUID owner, String ownerName, String machine) {
        // A label needs an owner to resolve under, so an ownerless machine gives it up before the
        // registry is touched.
        if (owner == null) {
            Trace.log("network", "{} dropped its old network label \"{}\": it has no owner to own one", machine, label);
            return null;
        }

        WarpNetworkRegistry networks = WarpNetworkRegistry.get(level);
        var resolved = NetworkOrders.resolve(networks, label, owner, owner, ownerName, false, caps());
        // The verb depends only on network() and founded(). refused() only appends the notice key
        // to the log line.
        Trace.log("network", "{} {} its old network label \"{}\"{}", machine,
                resolved.network() == null ? "dropped" : resolved.founded() ? "founded a network from" : "joined by", label,
                resolved.refused() ? " (" + resolved.notice().key() + ")" : "");
        return resolved.network();
    }

    /**
     * Takes anchors and gates off a network, only those owned by {@code member} unless it is null.
     * Loaded anchors leave the network at once. With a null member the wards forget the network too.
     *
     * @return the members taken off
     */
    public static int detach(MinecraftServer server, UUID network, @Nullable UUID member) {
        // A null member matches every owner, so the whole network is emptied.
        List<WarpAnchor> anchors = WarpAnchorRegistry.get(server).detach(anchor ->
                network.equals(anchor.network()) && (member == null || anchor.isOwnedBy(member)));
        for (WarpAnchor anchor : anchors) {
            // Anchors in unloaded chunks are taken off in the registry only; just the loaded block
            // entities are told to leave.
            WarpAnchorBlockEntity block = loaded(server, anchor);
            if (block != null) {
                block.leaveNetwork();
            }
        }

        List<RiftGate> gates = RiftGateRegistry.get(server).detach(gate ->
                network.equals(gate.network()) && (member == null || gate.isOwnedBy(member)));

        // Wards only forget the network when it is detached for everybody.
        int wards = member == null ? Wards.forget(server, network).size() : 0;
        if (wards > 0) {
            Trace.log("network", "{} ward(s) no longer name network {}", wards, network);
        }

        if (!anchors.isEmpty() || !gates.isEmpty()) {
            Trace.log("network", "{} anchor(s) and {} gate(s) of {} taken off network {}", anchors.size(), gates.size(),
                    member == null ? "anybody's" : Trace.who(member) + "'s", network);
        }

        // The total counts forgotten wards as well as anchors and gates.
        return anchors.size() + gates.size() + wards;
    }

    /** Resends the data of a network's loaded anchors after a rename. */
    public static void renamed(MinecraftServer server, UUID network) {
        // Only anchors whose block entity is loaded get their data resent.
        for (WarpAnchor anchor : WarpAnchorRegistry.get(server).filtered(anchor -> network.equals(anchor.network()))) {
            WarpAnchorBlockEntity block = loaded(server, anchor);
            if (block != null) {
                block.sendData();
            }
        }
    }

    /** The anchor's block entity, if its chunk is loaded and the block entity there is still that anchor. */
    @Nullable
    private static WarpAnchorBlockEntity loaded(MinecraftServer server, WarpAnchor anchor) {
        ServerLevel level = server.getLevel(anchor.dimension());
        if (level == null || !level.isLoaded(anchor.pos())) {
            return null;
        }
        // The anchor id is compared because a different anchor's block entity may now stand at the
        // recorded position.
        return level.getBlockEntity(anchor.pos()) instanceof WarpAnchorBlockEntity block && block.anchorId().equals(anchor.id()) ? block : null;
    }
}
