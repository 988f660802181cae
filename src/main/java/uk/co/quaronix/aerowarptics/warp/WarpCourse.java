package uk.co.quaronix.aerowarptics.warp;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Where a drive is set to go: a warp anchor, or a fixed position (a fix), possibly in another
 * dimension. Kept by the drive until the warp goes or is called off.
 *
 * @param arrivalHeight blocks above a fix the ship arrives; an anchor gives its own
 * @param holdAltitude  whether a trip within the dimension keeps the ship's current altitude
 */
public record WarpCourse(@Nullable UUID anchorId, @Nullable BlockPos fix, @Nullable ResourceKey<Level> dimension,
                         String label, boolean holdAltitude, int arrivalHeight) {

    public static WarpCourse anchor(UUID anchorId, String label) {
        return new WarpCourse(anchorId, null, null, label, false, 0);
    }

    public static WarpCourse fix(BlockPos fix, @Nullable ResourceKey<Level> dimension, String label,
                                 boolean holdAltitude, int arrivalHeight) {
        return new WarpCourse(null, fix.immutable(), dimension, label, holdAltitude, arrivalHeight);
    }

    public boolean isAnchor() {
        return anchorId != null;
    }

    public boolean isFix() {
        return anchorId == null && fix != null;
    }

    /** Whether the fix is in that dimension; a fix with no dimension is wherever the drive is. */
    public boolean fixIsIn(ResourceKey<Level> here) {
        return dimension == null || dimension.equals(here);
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        if (anchorId != null) tag.putUUID("Anchor", anchorId);
        if (fix != null) tag.put("Fix", NbtUtils.writeBlockPos(fix));
        if (dimension != null) tag.putString("Dimension", dimension.location().toString());
        tag.putString("Label", label);
        tag.putBoolean("HoldAltitude", holdAltitude);
        tag.putInt("ArrivalHeight", arrivalHeight);
        return tag;
    }

    /** Null for a course with neither an anchor nor a fix. */
    @Nullable
    public static WarpCourse load(CompoundTag tag) {
        UUID anchor = tag.hasUUID("Anchor") ? tag.getUUID("Anchor") : null;
        BlockPos fix = NbtUtils.readBlockPos(tag, "Fix").orElse(null);
        if (anchor == null && fix == null) return null;
        ResourceLocation dim = tag.contains("Dimension") ? ResourceLocation.tryParse(tag.getString("Dimension")) : null;
        return new WarpCourse(anchor, fix, dim == null ? null : ResourceKey.create(Registries.DIMENSION, dim),
                tag.getString("Label"), tag.getBoolean("HoldAltitude"), tag.getInt("ArrivalHeight"));
    }
}
