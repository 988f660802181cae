package uk.co.quaronix.aerowarptics.rail;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * One laid end of a rail lane: the gate that owns it, its track and cell, heading, slot, length and
 * material.
 *
 * <p>Once linked with another end it also records that end's gate, dimension, cell, track (the far stub)
 * and reversed heading, and names the partner end in {@link #linkedTo()}. An end may instead be
 * {@linkplain #borrowed(UUID) borrowed}; {@link #borrowedBy()} names the borrowing end.
 */
public record RailLane(UUID id, UUID gate, ResourceKey<Level> dimension, BlockPos track, BlockPos cell,
                        Direction heading, int slot, int length, ResourceLocation material,
                        @Nullable UUID far, @Nullable ResourceKey<Level> farDimension,
                        @Nullable BlockPos farCell, @Nullable BlockPos farStub,
                        @Nullable Direction farHeading, RailLaneState state,
                        @Nullable UUID linkedTo, @Nullable UUID borrowedBy) {

    /**
     * Marks tags written by save(); load() reads a tag without this flag as an older end.
     */
    private static final String RAILHEAD = "Railhead";

    /**
     * Positions may be mutable, so immutable copies are kept and later changes to the caller's
     * position leave the record alone. Track and cell must be non-null; a null far cell or far
     * stub stays null.
     */
    public RailLane {
        track = track.immutable();
        cell = cell.immutable();
        farCell = farCell == null ? null : farCell.immutable();
        farStub = farStub == null ? null : farStub.immutable();
    }

    /** A fresh end with a new id and no far side yet. */
    public static RailLane laid(UUID gate, ResourceKey<Level> dimension, BlockPos track, BlockPos cell,
                                 Direction heading, int slot, int length, ResourceLocation material) {
        // A new random id each call. Every far field, the link and the borrow start null, so the
        // end starts NO_ROUTE.
        return new RailLane(UUID.randomUUID(), gate, dimension, track, cell, heading, slot, length,
                material, null, null, null, null, null, RailLaneState.NO_ROUTE, null, null);
    }

    /** Links this end to {@code other}: records its gate, dimension, cell, track and reversed heading. */
    public RailLane linkedWith(RailLane other) {
        // Only this end changes; the other end is not updated. The far stub is the other end's
        // track, and its heading is reversed: an other heading of NORTH is stored as farHeading
        // SOUTH. Any borrow on this end is kept.
        return new RailLane(id, gate, dimension, track, cell, heading, slot, length, material,
                other.gate(), other.dimension(), other.cell(), other.track(), other.heading().getOpposite(),
                RailLaneState.READY, other.id(), borrowedBy);
    }

    /** Drops the far side and the link; the end stays laid with no route. */
    public RailLane unlinked() {
        // The borrow is kept, so an unlinked end may still be lent out.
        return new RailLane(id, gate, dimension, track, cell, heading, slot, length, material,
                null, null, null, null, null, RailLaneState.NO_ROUTE, null, borrowedBy);
    }

    /** Marks this end as borrowed by {@code by}, or clears the borrow with null. */
    public RailLane borrowed(@Nullable UUID by) {
        // Every other field, the state included, is kept as is.
        return new RailLane(id, gate, dimension, track, cell, heading, slot, length, material,
                far, farDimension, farCell, farStub, farHeading, state, linkedTo, by);
    }

    /**
     * Only the state changes; setting READY here does not make ready() true without a link and a
     * far side.
     */
    public RailLane withState(RailLaneState next) {
        return new RailLane(id, gate, dimension, track, cell, heading, slot, length, material,
                far, farDimension, farCell, farStub, farHeading, next, linkedTo, borrowedBy);
    }

    /** The lane is ready, linked and knows its far gate, dimension and stub. */
    public boolean ready() {
        // farCell and farHeading are not part of this check.
        return state == RailLaneState.READY && linkedTo != null && far != null && farDimension != null && farStub != null;
    }

    /** This end is already in a link — it either carries one itself or is lent out. */
    public boolean inLink() {
        return linkedTo != null || borrowedBy != null;
    }

    /** Who holds the link: our partner, or whoever we lent it to. */
    @Nullable
    public UUID partner() {
        return linkedTo != null ? linkedTo : borrowedBy;
    }

    /** Is this a link between {@code one} and {@code other}, whichever end is which? */
    public boolean joins(UUID one, @Nullable UUID other) {
        // A null other never joins. Matches either way round: this gate is one with far other, or
        // this gate is other with far one.
        return other != null && ((gate.equals(one) && other.equals(far)) || (gate.equals(other) && one.equals(far)));
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putBoolean(RAILHEAD, true);
        tag.putUUID("Id", id);
        tag.putUUID("Gate", gate);
        tag.putString("Dimension", dimension.location().toString());
        tag.putLong("Track", track.asLong());
        tag.putLong("Cell", cell.asLong());
        tag.putString("Heading", heading.getSerializedName());
        tag.putInt("Slot", slot);
        tag.putInt("Length", length);
        tag.putString("Material", material.toString());
        // Far is written alone, so a linked end with a partial far side still keeps its far gate.
        if (far != null) {
            tag.putUUID("Far", far);
        }
        // The far dimension, cell, stub and heading are written together or not at all; if any is
        // null, none is written.
        if (farDimension != null && farCell != null && farStub != null && farHeading != null) {
            tag.putString("FarDimension", farDimension.location().toString());
            tag.putLong("FarCell", farCell.asLong());
            tag.putLong("FarStub", farStub.asLong());
            tag.putString("FarHeading", farHeading.getSerializedName());
        }
        tag.putString("State", state.getSerializedName());
        if (linkedTo != null) {
            tag.putUUID("LinkedTo", linkedTo);
        }
        if (borrowedBy != null) {
            tag.putUUID("BorrowedBy", borrowedBy);
        }
        return tag;
    }

    /**
     * Reads one end from a tag. A tag without the railhead flag is an older end: it becomes
     * {@link RailLaneState#LEGACY} when it has a far side, {@link RailLaneState#NO_ROUTE} otherwise, and
     * its link and borrow fields are ignored. Returns null when a required field is missing or unreadable.
     */
    @Nullable
    public static RailLane load(CompoundTag tag) {
        ResourceKey<Level> dimension = dimension(tag.getString("Dimension"));
        Direction heading = Direction.byName(tag.getString("Heading"));
        ResourceLocation material = ResourceLocation.tryParse(tag.getString("Material"));
        // Track, cell, slot and length are not checked. A missing long or int reads as 0, so a
        // missing track loads at the origin.
        if (!tag.hasUUID("Id") || !tag.hasUUID("Gate") || dimension == null || heading == null || material == null) {
            return null;
        }
        ResourceKey<Level> farDimension = tag.contains("FarDimension")
                ? dimension(tag.getString("FarDimension")) : null;
        Direction farHeading = tag.contains("FarHeading") ? Direction.byName(tag.getString("FarHeading")) : null;
        // Only the far dimension and heading decide this; a missing FarCell or FarStub reads as
        // position 0.
        boolean farLaid = farDimension != null && farHeading != null;

        // Older ends carry no link or borrow, so any such fields are dropped.
        RailLaneState state;
        UUID linkedTo = tag.hasUUID("LinkedTo") ? tag.getUUID("LinkedTo") : null;
        UUID borrowedBy = tag.hasUUID("BorrowedBy") ? tag.getUUID("BorrowedBy") : null;
        if (!tag.getBoolean(RAILHEAD)) {
            state = farLaid ? RailLaneState.LEGACY : RailLaneState.NO_ROUTE;
            linkedTo = null;
            borrowedBy = null;
        } else {
            // An unknown or missing state name reads as NO_ROUTE.
            state = RailLaneState.byName(tag.getString("State"));
            if (state == RailLaneState.READY && (!farLaid || linkedTo == null)) {
                // A ready end without a full far side or a link cannot be ready.
                state = RailLaneState.NO_ROUTE;
            }
        }
        // The far side is kept only on LEGACY or linked ends, so a NO_ROUTE end with no link loses
        // any stored far fields. The link is dropped with it, while a borrow is kept either way.
        boolean keepFar = farLaid && (state == RailLaneState.LEGACY || linkedTo != null);
        return new RailLane(tag.getUUID("Id"), tag.getUUID("Gate"), dimension,
                BlockPos.of(tag.getLong("Track")), BlockPos.of(tag.getLong("Cell")),
                heading, tag.getInt("Slot"), tag.getInt("Length"), material,
                keepFar && tag.hasUUID("Far") ? tag.getUUID("Far") : null,
                keepFar ? farDimension : null,
                keepFar ? BlockPos.of(tag.getLong("FarCell")) : null,
                keepFar ? BlockPos.of(tag.getLong("FarStub")) : null,
                keepFar ? farHeading : null,
                state, keepFar ? linkedTo : null, borrowedBy);
    }

    @Nullable
    private static ResourceKey<Level> dimension(String name) {
        ResourceLocation location = ResourceLocation.tryParse(name);
        // An unparseable name gives null rather than an exception, so load() can refuse the tag.
        return location == null ? null : ResourceKey.create(Registries.DIMENSION, location);
    }
}
