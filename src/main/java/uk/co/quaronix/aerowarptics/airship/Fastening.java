package uk.co.quaronix.aerowarptics.airship;

import io.netty.buffer.ByteBuf;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.StringRepresentable;

import org.jetbrains.annotations.Nullable;

/**
 * One thing fastening an airship, and where its other end sits.
 *
 * @param kind  what was attached
 * @param end   where the other end sits relative to the airship's vessel
 * @param where the fastening machine's world position, or {@code null} if there is none
 */
public record Fastening(Kind kind, End end, @Nullable BlockPos where) {

    /**
     * Wire layout: kind ordinal and end ordinal as varints, then a presence flag, then the packed
     * position only when the flag is set. Ordinals go on the wire, so reordering either enum
     * changes what both sides read.
     */
    public static final StreamCodec<ByteBuf, Fastening> STREAM_CODEC = StreamCodec.of(
            (buf, f) -> {
                ByteBufCodecs.VAR_INT.encode(buf, f.kind.ordinal());
                ByteBufCodecs.VAR_INT.encode(buf, f.end.ordinal());
                buf.writeBoolean(f.where != null);
                if (f.where != null) buf.writeLong(f.where.asLong());
            },
            buf -> {
                // Reads must mirror the write order exactly. An ordinal outside the enum throws
                // from byIndex rather than falling back to a default.
                Kind kind = Kind.byIndex(ByteBufCodecs.VAR_INT.decode(buf));
                End end = End.byIndex(ByteBufCodecs.VAR_INT.decode(buf));
                BlockPos where = buf.readBoolean() ? BlockPos.of(buf.readLong()) : null;

                return new Fastening(kind, end, where);
            });

    public static final StreamCodec<ByteBuf, Optional<Fastening>> OPTIONAL_STREAM_CODEC =
            ByteBufCodecs.optional(STREAM_CODEC);

    /**
     * Whether this fastening holds the airship.
     */
    public boolean holds() {
        return holds(kind, end);
    }

    /**
     * Whether a fastening of this kind and end holds the airship: a paused physics system always does, ground and
     * other-ship ends always do, and a carried end only for merging glue.
     */
    public static boolean holds(Kind kind, End end) {
        // A paused physics system holds whatever end it carries.
        if (kind == Kind.PHYSICS_PAUSED) return true;

        return switch (end) {
            case GROUND, OTHER_SHIP -> true;
            case CARRIED -> kind == Kind.MERGING_GLUE;
        };
    }

    /**
     * The lowest-ranked fastening among those that {@linkplain #holds() hold}: a paused physics system first, then by
     * end in declaration order. Of equal ranks the first in the list wins.
     *
     * @param found the fastenings found on one airship
     */
    public static Optional<Fastening> worst(List<Fastening> found) {
        // An empty list, or one where nothing holds, gives an empty Optional.
        return found.stream().filter(Fastening::holds).min(Comparator.comparingInt(Fastening::rank));
    }

    /**
     * Ranks: paused 0, GROUND 1, OTHER_SHIP 2, CARRIED 3. Reordering End changes which fastening
     * counts as worst.
     */
    private int rank() {
        if (kind == Kind.PHYSICS_PAUSED) return 0;

        return 1 + end.ordinal();
    }

    @Override
    public String toString() {
        // A paused system has no position, and its end is fixed, so only the kind is printed.
        if (kind == Kind.PHYSICS_PAUSED) return kind.getSerializedName();

        // E.g. "rope at (1, 64, -3) -> ground". A trailing " (carried)" marks a fastening that
        // does not hold.
        return kind.getSerializedName()
                + (where == null ? "" : " at (" + where.getX() + ", " + where.getY() + ", " + where.getZ() + ")")
                + " -> " + end.getSerializedName() + (holds() ? "" : " (carried)");
    }

    public enum Kind implements StringRepresentable {

        /** A docking connector */
        DOCKING_CONNECTOR("docking_connector"),
        /** A rope */
        ROPE("rope"),
        /** A sticker */
        STICKER("sticker"),
        /** A swivel bearing */
        SWIVEL_BEARING("swivel_bearing"),
        /** A physics staff */
        PHYSICS_STAFF("physics_staff"),
        /** A plunger */
        PLUNGER("plunger"),
        /** A spring */
        SPRING("spring"),
        /** Merging glue - the only kind that holds with a carried end */
        MERGING_GLUE("merging_glue"),
        /** The airship's physics system is paused */
        PHYSICS_PAUSED("physics_paused");

        private final String name;

        Kind(String name) {
            this.name = name;
        }

        @Override
        public String getSerializedName() {
            return name;
        }

        /**
         * Built from the serialized name, e.g. "warp.fastening.kind.rope".
         */
        public String translationKey() {
            return "warp.fastening.kind." + name;
        }

        /**
         * Rejects indexes out of range instead of clamping. The stream codec decodes through this.
         */
        public static Kind byIndex(int index) {
            Kind[] values = values();
            if (index < 0 || index >= values.length) throw new IllegalArgumentException("no fastening kind " + index);

            return values[index];
        }

    }

    public enum End implements StringRepresentable {

        /** The ground holds the other end; a paused physics system also reads as this */
        GROUND("ground"),
        /** Another airship's vessel */
        OTHER_SHIP("other_ship"),
        /** This airship's own vessel */
        CARRIED("carried");

        private final String name;

        End(String name) {
            this.name = name;
        }

        @Override
        public String getSerializedName() {
            return name;
        }

        public String translationKey() {
            return "warp.fastening.end." + name;
        }

        /**
         * Rejects indexes out of range instead of clamping. The stream codec decodes through this.
         */
        public static End byIndex(int index) {
            End[] values = values();
            if (index < 0 || index >= values.length) throw new IllegalArgumentException("no fastening end " + index);

            return values[index];
        }

    }

}
