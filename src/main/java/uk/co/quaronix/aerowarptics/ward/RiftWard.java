package uk.co.quaronix.aerowarptics.ward;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

import uk.co.quaronix.aerowarptics.warpnet.Membership;

/**
 * The saved state of a ward: where it stands, who owns it, its access rules and its charge.
 */
public record RiftWard(UUID id, ResourceKey<Level> dimension, BlockPos pos,
                      @Nullable UUID owner, String ownerName, WardMode mode, List<UUID> networks,
                      boolean selfTest, boolean enabled, int radius, double charge, long countedAt,
                      boolean standing) {

    /**
     * The constructor normalises every ward. A null owner name becomes empty, a null mode becomes
     * BLOCK_ALL, and networks become an unmodifiable copy. Negative charge is clamped to zero. The
     * position is made immutable so a mutable BlockPos passed in cannot move the ward later.
     */
    public RiftWard {
        ownerName = ownerName == null ? "" : ownerName;
        pos = pos.immutable();
        mode = mode == null ? WardMode.BLOCK_ALL : mode;
        networks = networks == null ? List.of() : List.copyOf(networks);
        charge = Math.max(0, charge);
    }

    public boolean isOwnedBy(@Nullable UUID player) {
        // A ward with no owner is owned by nobody, and a null player never matches.
        return owner != null && owner.equals(player);
    }

    /** Whether this player is a member of any of the networks the ward names. */
    public boolean lists(@Nullable UUID player, Membership memberships) {
        if (player == null) return false;
        for (UUID network : networks)
            if (memberships.isMember(network, player)) return true;
        return false;
    }

    /** Whether the ward lets this player through. */
    public boolean passes(@Nullable UUID player, Membership memberships) {
        return WardAccess.passes(mode, isOwnedBy(player), selfTest, lists(player, memberships));
    }

    /** The same ward, minus one network. */
    public RiftWard without(UUID network) {
        List<UUID> left = new ArrayList<>(networks);
        // remove(Object) drops only the first match. The constructor then copies the result, so
        // the returned list is unmodifiable.
        left.remove(network);
        return new RiftWard(id, dimension, pos, owner, ownerName, mode, left, selfTest, enabled, radius, charge, countedAt, standing);
    }

    /** The same ward, with a new charge, count time and standing state. */
    public RiftWard counted(double newCharge, long now, boolean nowStanding) {
        return new RiftWard(id, dimension, pos, owner, ownerName, mode, networks, selfTest, enabled, radius, newCharge, now, nowStanding);
    }

    /** The same ward, disabled, drained of charge and no longer standing. */
    public RiftWard stoodDown(long now) {
        // The radius and access rules survive standing down; only the enabled flag, charge and
        // standing state change.
        return new RiftWard(id, dimension, pos, owner, ownerName, mode, networks, selfTest, false, radius, 0, now, false);
    }

    /** The horizontal centre of the ward's block. */
    public double centreX() { return pos.getX() + 0.5; }
    public double centreZ() { return pos.getZ() + 0.5; }

    public CompoundTag save() {
        var tag = new CompoundTag();
        tag.putUUID("Id", id);
        tag.putString("Dimension", dimension.location().toString());
        tag.put("Pos", NbtUtils.writeBlockPos(pos));
        if (owner != null) tag.putUUID("Owner", owner);
        tag.putString("OwnerName", ownerName);
        saveAccess(tag, mode, networks, selfTest);
        tag.putBoolean("Enabled", enabled);
        tag.putInt("Radius", radius);
        tag.putDouble("Charge", charge);
        tag.putLong("CountedAt", countedAt);
        tag.putBoolean("Standing", standing);
        return tag;
    }

    @Nullable
    public static RiftWard load(CompoundTag tag) {
        // Without an id or position there is no ward to rebuild, so the entry is dropped.
        if (!tag.hasUUID("Id") || !tag.contains("Pos")) return null;
        var dimension = ResourceLocation.tryParse(tag.getString("Dimension"));
        var pos = NbtUtils.readBlockPos(tag, "Pos").orElse(null);
        // A malformed dimension name or unreadable position also drops the entry instead of
        // guessing.
        if (dimension == null || pos == null) return null;
        return new RiftWard(
                tag.getUUID("Id"),
                ResourceKey.create(Registries.DIMENSION, dimension),
                pos,
                tag.hasUUID("Owner") ? tag.getUUID("Owner") : null,
                tag.getString("OwnerName"),
                loadMode(tag),
                loadNetworks(tag),
                tag.getBoolean("SelfTest"),
                tag.getBoolean("Enabled"),
                Math.max(WardRules.MIN_RADIUS, tag.getInt("Radius")),
                tag.getDouble("Charge"),
                tag.getLong("CountedAt"),
                tag.getBoolean("Standing")
        );
    }

    /** Writes the access rules: mode, networks and self test. */
    public static void saveAccess(CompoundTag tag, WardMode mode, List<UUID> networks, boolean selfTest) {
        tag.putString("Mode", mode.name());
        var nets = new ListTag();
        // Each network is stored as a four-int array, which is the shape loadNetworks accepts.
        for (UUID network : networks) nets.add(NbtUtils.createUUID(network));
        tag.put("Networks", nets);
        tag.putBoolean("SelfTest", selfTest);
    }

    /** Without a saved mode, a ward with a single saved network allows that network. */
    public static WardMode loadMode(CompoundTag tag) {
        if (tag.contains("Mode")) return WardMode.byName(tag.getString("Mode"));
        // An older save with only a NetworkId loads as ALLOW_NETWORKS, so that network keeps
        // passing.
        return tag.hasUUID("NetworkId") ? WardMode.ALLOW_NETWORKS : WardMode.BLOCK_ALL;
    }

    /**
     * The networks a ward names, read from the saved list, or from the older single network id
     * when there is no list. At most eight distinct networks are kept.
     */
    public static List<UUID> loadNetworks(CompoundTag tag) {
        var networks = new ArrayList<UUID>();
        if (tag.contains("Networks", Tag.TAG_LIST)) {
            // Asking for an int-array list means a list of any other element type reads as empty.
            for (Tag entry : tag.getList("Networks", Tag.TAG_INT_ARRAY)) {
                // Entries that are not four ints are skipped. After eight networks are kept, the
                // rest are ignored. Duplicates never count toward the eight.
                if (!(entry instanceof IntArrayTag ints) || ints.size() != 4 || networks.size() >= WardRules.MOST_NETWORKS) continue;
                var id = NbtUtils.loadUUID(entry);
                if (!networks.contains(id)) networks.add(id);
            }
        } else if (tag.hasUUID("NetworkId")) networks.add(tag.getUUID("NetworkId"));
        return networks;
    }
}
