// Stand-in for Minecraft: stream codecs for plain values.
package net.minecraft.network.codec;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import io.netty.buffer.ByteBuf;
import net.minecraft.network.FriendlyByteBuf;

public interface ByteBufCodecs {
    StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of(ByteBuf::writeBoolean, ByteBuf::readBoolean);
    StreamCodec<ByteBuf, Integer> INT = StreamCodec.of(ByteBuf::writeInt, ByteBuf::readInt);
    StreamCodec<ByteBuf, Long> LONG = StreamCodec.of(ByteBuf::writeLong, ByteBuf::readLong);
    StreamCodec<ByteBuf, Float> FLOAT = StreamCodec.of(ByteBuf::writeFloat, ByteBuf::readFloat);
    StreamCodec<ByteBuf, Double> DOUBLE = StreamCodec.of(ByteBuf::writeDouble, ByteBuf::readDouble);
    StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of(FriendlyByteBuf::writeVarInt, FriendlyByteBuf::readVarInt);
    StreamCodec<ByteBuf, Long> VAR_LONG = StreamCodec.of(FriendlyByteBuf::writeVarLong, FriendlyByteBuf::readVarLong);
    StreamCodec<ByteBuf, String> STRING_UTF8 = StreamCodec.of((b, s) -> FriendlyByteBuf.writeUtf(b, s, 32767), b -> FriendlyByteBuf.readUtf(b, 32767));

    static StreamCodec<ByteBuf, String> stringUtf8(int max) {
        return StreamCodec.of((b, s) -> FriendlyByteBuf.writeUtf(b, s, max), b -> FriendlyByteBuf.readUtf(b, max));
    }

    static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list(int max) {
        return element -> StreamCodec.of((buf, list) -> {
            // Oversized lists throw IllegalArgumentException here on both write and read, whereas
            // the game throws EncoderException when writing and DecoderException when reading.
            if (list.size() > max) throw new IllegalArgumentException("List too long: " + list.size() + " > " + max);
            FriendlyByteBuf.writeVarInt(buf, list.size());
            for (V v : list) element.encode(buf, v);
        }, buf -> {
            int n = FriendlyByteBuf.readVarInt(buf);
            if (n > max) throw new IllegalArgumentException("List too long: " + n + " > " + max);
            List<V> out = new ArrayList<>(n);
            for (int i = 0; i < n; i++) out.add(element.decode(buf));
            return out;
        });
    }

    static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list() {
        return list(Integer.MAX_VALUE);
    }

    static <B extends ByteBuf, V> StreamCodec<B, Optional<V>> optional(StreamCodec<B, V> codec) {
        return StreamCodec.of((buf, o) -> {
            buf.writeBoolean(o.isPresent());
            o.ifPresent(v -> codec.encode(buf, v));
        }, buf -> buf.readBoolean() ? Optional.of(codec.decode(buf)) : Optional.empty());
    }
}
