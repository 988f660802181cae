/*
 * Turns one ship's fold order into an NBT tag and back. save writes every component under its own
 * key. load rebuilds the record, returning null when a required id or the dimension cannot be
 * read.
 */
package uk.co.quaronix.aerowarptics.flotilla;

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
 * What one ship is told to do in a fold.
 *
 * @param fold      the fold's id, shared by the whole cohort
 * @param flagship  the fold's flagship
 * @param coupler   the ship this order addresses
 * @param lead      whether this ship leads
 * @param initiator who started the fold, or {@code null}
 */
public record FoldOrder(UUID fold, UUID flagship, UUID coupler,
                        boolean lead, @Nullable UUID initiator,
                        ResourceKey<Level> dimension, BlockPos target,
                        double distance, float cost, String label,
                        int colour, int accent, int theme, float intensity) {
    public FoldOrder {
        // A null label is stored as an empty string, so save always has a string to write.
        label = label == null ? "" : label;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("Fold", fold);
        tag.putUUID("Flagship", flagship);
        tag.putUUID("Coupler", coupler);
        tag.putBoolean("Lead", lead);
        // The initiator is optional: it is written only when present, and load reads its absence
        // back as null.
        if (initiator != null) tag.putUUID("Initiator", initiator);
        tag.putString("Dimension", dimension.location().toString());
        tag.put("Target", NbtUtils.writeBlockPos(target));
        tag.putDouble("Distance", distance);
        tag.putFloat("Cost", cost);
        tag.putString("Label", label);
        tag.putInt("Colour", colour);
        tag.putInt("Accent", accent);
        tag.putInt("Theme", theme);
        tag.putFloat("Intensity", intensity);
        return tag;
    }

    public static @Nullable FoldOrder load(@Nullable CompoundTag tag) {
        // Fold, flagship and coupler ids are required; if any is missing, no order is built at
        // all.
        if (tag == null || !tag.hasUUID("Fold") || !tag.hasUUID("Flagship")
                || !tag.hasUUID("Coupler")) return null;
        ResourceLocation level = ResourceLocation.tryParse(tag.getString("Dimension"));
        // A dimension name that cannot be parsed also rejects the whole order.
        if (level == null) return null;
        // Missing numeric and boolean fields read as the tag's zero or false defaults, and a
        // missing or unreadable Target falls back to BlockPos.ZERO.
        return new FoldOrder(tag.getUUID("Fold"), tag.getUUID("Flagship"),
                tag.getUUID("Coupler"), tag.getBoolean("Lead"),
                tag.hasUUID("Initiator") ? tag.getUUID("Initiator") : null,
                ResourceKey.create(Registries.DIMENSION, level),
                NbtUtils.readBlockPos(tag, "Target").orElse(BlockPos.ZERO),
                tag.getDouble("Distance"), tag.getFloat("Cost"),
                tag.getString("Label"), tag.getInt("Colour"),
                tag.getInt("Accent"), tag.getInt("Theme"),
                tag.getFloat("Intensity"));
    }
}
