package uk.co.quaronix.aerowarptics.flotilla;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

/**
 * What the registry knows of a coupler: where it stands, the ship it rides and where that ship
 * was last seen, its owner, its role and its drive's tier index (-1 with no drive).
 */
public record CouplerRecord(UUID id, ResourceKey<Level> dimension, BlockPos pos, @Nullable UUID ship,
                            @Nullable UUID owner, String shipName, double x, double y, double z,
                            CouplerRole role, int tier) {

    /** True when nothing that is saved differs, so a re-track need not dirty the file. */
    public boolean sameAs(CouplerRecord other) {
        return equals(other);
    }

    /** Squared distance from the ship's last seen centre. */
    public double distanceSqr(double px, double py, double pz) {
        double dx = x - px, dy = y - py, dz = z - pz;
        return dx * dx + dy * dy + dz * dz;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("Id", id);
        tag.putString("Dimension", dimension.location().toString());
        tag.put("Pos", NbtUtils.writeBlockPos(pos));
        if (ship != null) tag.putUUID("Ship", ship);
        if (owner != null) tag.putUUID("Owner", owner);
        tag.putString("ShipName", shipName);
        tag.putDouble("X", x);
        tag.putDouble("Y", y);
        tag.putDouble("Z", z);
        tag.putString("Role", role.getSerializedName());
        tag.putInt("Tier", tier);
        return tag;
    }

    /** Null for a record without an id, a position or a readable dimension. */
    public static @Nullable CouplerRecord load(CompoundTag tag) {
        if (!tag.hasUUID("Id") || !tag.contains("Pos")) return null;
        ResourceLocation dimension = ResourceLocation.tryParse(tag.getString("Dimension"));
        BlockPos pos = NbtUtils.readBlockPos(tag, "Pos").orElse(null);
        if (dimension == null || pos == null) return null;
        CouplerRole role = CouplerRole.FLAGSHIP.getSerializedName().equals(tag.getString("Role"))
                ? CouplerRole.FLAGSHIP : CouplerRole.ESCORT;
        return new CouplerRecord(tag.getUUID("Id"), ResourceKey.create(Registries.DIMENSION, dimension), pos,
                tag.hasUUID("Ship") ? tag.getUUID("Ship") : null,
                tag.hasUUID("Owner") ? tag.getUUID("Owner") : null,
                tag.getString("ShipName"), tag.getDouble("X"), tag.getDouble("Y"), tag.getDouble("Z"),
                role, tag.contains("Tier") ? tag.getInt("Tier") : -1);
    }
}
