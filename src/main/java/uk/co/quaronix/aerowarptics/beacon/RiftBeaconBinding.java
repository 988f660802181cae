/*
 * Holds a ship binding as a record and gives it two encodings that must carry the same three
 * fields. CODEC is for saved data: the dimension goes as its location and the drive position as
 * one packed long. STREAM_CODEC is for the network: it writes the dimension string, the position
 * long and the label string, then reads them back in that same order. The compact constructor runs
 * for every instance, whichever codec built it.
 */
package uk.co.quaronix.aerowarptics.beacon;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

/**
 * What an item bound to a ship remembers: the dimension and position of the ship's rift drive,
 * and the ship's name when it was bound.
 */
public record RiftBeaconBinding(ResourceKey<Level> dimension, BlockPos drivePos, String shipLabel) {
    /**
     * A dimension key is kept as its bare location and rebuilt under the dimension registry when
     * read.
     */
    private static final Codec<ResourceKey<Level>> DIMENSION =
            ResourceLocation.CODEC.xmap(id -> ResourceKey.create(Registries.DIMENSION, id), ResourceKey::location);

    /**
     * The saved field names "dimension", "drive" and "ship" are what older data is read by, so
     * renaming one leaves that field unreadable.
     */
    public static final Codec<RiftBeaconBinding> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            DIMENSION.fieldOf("dimension").forGetter(RiftBeaconBinding::dimension),
            Codec.LONG.xmap(BlockPos::of, BlockPos::asLong).fieldOf("drive").forGetter(RiftBeaconBinding::drivePos),
            Codec.STRING.fieldOf("ship").forGetter(RiftBeaconBinding::shipLabel)
    ).apply(instance, RiftBeaconBinding::new));

    /**
     * The writer and reader must keep the same order and the same 32767 bound on each string, or
     * the fields after a mismatch are read from the wrong bytes.
     */
    public static final StreamCodec<ByteBuf, RiftBeaconBinding> STREAM_CODEC = StreamCodec.of(
            (buf, binding) -> {
                FriendlyByteBuf.writeUtf(buf, binding.dimension.location().toString(), 32767);
                buf.writeLong(binding.drivePos.asLong());
                FriendlyByteBuf.writeUtf(buf, binding.shipLabel, 32767);
            },
            buf -> new RiftBeaconBinding(
                    ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(FriendlyByteBuf.readUtf(buf, 32767))),
                    BlockPos.of(buf.readLong()), FriendlyByteBuf.readUtf(buf, 32767)));

    public RiftBeaconBinding {
        // Takes a fixed copy, so a mutable cursor passed in and moved later cannot shift the
        // stored drive.
        drivePos = drivePos.immutable();
        // A null label becomes empty, so both codecs always have a string to write, and shipName
        // shows a blank label as the unnamed ship.
        shipLabel = shipLabel == null ? "" : shipLabel;
    }
}
