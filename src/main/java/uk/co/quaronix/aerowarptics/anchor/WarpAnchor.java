package uk.co.quaronix.aerowarptics.anchor;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

import uk.co.quaronix.aerowarptics.warpnet.NetworkAccess;
import uk.co.quaronix.aerowarptics.warpnet.WarpNetworkRegistry;

/**
 * The saved record of a warp anchor: where it stands, who owns it, the network it is on, who may
 * warp to it, and how high above it a ship arrives.
 */
public record WarpAnchor(UUID id, String displayName, BlockPos pos, ResourceKey<Level> dimension,
                         @Nullable UUID network, @Nullable UUID owner, WarpAnchorAccess access,
                         int arrivalHeight) implements NetworkMachine<WarpAnchor> {

    /** A null name becomes empty, a null access PRIVATE, and the position is made immutable. */
    public WarpAnchor {
        displayName = displayName == null ? "" : displayName;
        pos = pos.immutable();
        access = access == null ? WarpAnchorAccess.PRIVATE : access;
    }

    /** Whether the player may see and pick this anchor, under its access and the network rules. */
    public boolean isVisibleTo(ServerPlayer player, WarpNetworkRegistry networks) {
        UUID id = player.getUUID();
        return NetworkAccess.permits(access, access.permitted(), isOwnedBy(id), player.hasPermissions(2),
                networks.isMember(network, id));
    }

    @Override
    public WarpAnchor withNetwork(@Nullable UUID newNetwork) {
        return new WarpAnchor(id, displayName, pos, dimension, newNetwork, owner, access, arrivalHeight);
    }

    @Override
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("Id", id);
        tag.putString("Dimension", dimension.location().toString());
        tag.put("Pos", NbtUtils.writeBlockPos(pos));
        saveSettings(tag, displayName, network, owner, access, arrivalHeight);
        return tag;
    }

    /** Writes what the anchor's block keeps as well: name, network, owner, access, arrival height. */
    public static void saveSettings(CompoundTag tag, String displayName, @Nullable UUID network,
                                    @Nullable UUID owner, WarpAnchorAccess access, int arrivalHeight) {
        tag.putString("Name", displayName);
        if (network != null) tag.putUUID("Network", network);
        if (owner != null) tag.putUUID("Owner", owner);
        tag.putString("Access", access.name());
        tag.putInt("ArrivalHeight", arrivalHeight);
    }

    /** Null for a record without an id, a position or a readable dimension. */
    @Nullable
    public static WarpAnchor load(CompoundTag tag) {
        if (!tag.hasUUID("Id") || !tag.contains("Pos")) return null;
        ResourceLocation dimension = ResourceLocation.tryParse(tag.getString("Dimension"));
        BlockPos pos = NbtUtils.readBlockPos(tag, "Pos").orElse(null);
        if (dimension == null || pos == null) return null;
        return new WarpAnchor(tag.getUUID("Id"), tag.getString("Name"), pos,
                ResourceKey.create(Registries.DIMENSION, dimension),
                tag.hasUUID("Network") ? tag.getUUID("Network") : null,
                tag.hasUUID("Owner") ? tag.getUUID("Owner") : null,
                WarpAnchorAccess.byName(tag.getString("Access")), tag.getInt("ArrivalHeight"));
    }
}
