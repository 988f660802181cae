package uk.co.quaronix.aerowarptics.gate;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

import uk.co.quaronix.aerowarptics.anchor.NetworkMachine;
import uk.co.quaronix.aerowarptics.anchor.WarpAnchorAccess;

/**
 * The saved record of a rift gate: its controller, who owns it, the network it is on, who may use
 * it, whether it is switched on, and the opening it last formed round.
 */
public record RiftGate(UUID id, String displayName, ResourceKey<Level> dimension, BlockPos controller,
                       @Nullable UUID owner, @Nullable UUID network, WarpAnchorAccess access,
                       boolean enabled, RiftGateShape shape) implements NetworkMachine<RiftGate> {

    /** A null name becomes empty, a null access PRIVATE, and the controller is made immutable. */
    public RiftGate {
        displayName = displayName == null ? "" : displayName;
        controller = controller.immutable();
        access = access == null ? WarpAnchorAccess.PRIVATE : access;
    }

    @Override
    public RiftGate withNetwork(@Nullable UUID newNetwork) {
        return new RiftGate(id, displayName, dimension, controller, owner, newNetwork, access, enabled, shape);
    }

    @Override
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("Id", id);
        tag.putString("Name", displayName);
        tag.putString("Dimension", dimension.location().toString());
        tag.put("Controller", NbtUtils.writeBlockPos(controller));
        if (owner != null) tag.putUUID("Owner", owner);
        if (network != null) tag.putUUID("Network", network);
        tag.putString("Access", access.name());
        tag.putBoolean("Enabled", enabled);
        tag.put("Shape", shape.save());
        return tag;
    }

    /** Null for a record without an id, a controller, a shape or a readable dimension. */
    @Nullable
    public static RiftGate load(CompoundTag tag) {
        if (!tag.hasUUID("Id") || !tag.contains("Controller") || !tag.contains("Shape")) return null;
        ResourceLocation dimension = ResourceLocation.tryParse(tag.getString("Dimension"));
        BlockPos controller = NbtUtils.readBlockPos(tag, "Controller").orElse(null);
        if (dimension == null || controller == null) return null;
        return new RiftGate(tag.getUUID("Id"), tag.getString("Name"),
                ResourceKey.create(Registries.DIMENSION, dimension), controller,
                tag.hasUUID("Owner") ? tag.getUUID("Owner") : null,
                tag.hasUUID("Network") ? tag.getUUID("Network") : null,
                WarpAnchorAccess.byName(tag.getString("Access")), tag.getBoolean("Enabled"),
                RiftGateShape.load(tag.getCompound("Shape")));
    }
}
