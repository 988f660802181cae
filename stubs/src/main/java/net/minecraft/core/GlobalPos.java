// Stand-in for Minecraft: a block position in a named dimension.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

public record GlobalPos(ResourceKey<Level> dimension, BlockPos pos) {
    /**
     * The position is stored as one packed long, while the game writes pos through BlockPos.CODEC
     * as three ints, so saved data differs.
     */
    public static final Codec<GlobalPos> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            ResourceLocation.CODEC.xmap(id -> ResourceKey.create(Registries.DIMENSION, id), ResourceKey::location)
                    .fieldOf("dimension").forGetter(GlobalPos::dimension),
            Codec.LONG.xmap(BlockPos::of, BlockPos::asLong).fieldOf("pos").forGetter(GlobalPos::pos)
    ).apply(instance, GlobalPos::new));

    public static final net.minecraft.network.codec.StreamCodec<io.netty.buffer.ByteBuf, GlobalPos> STREAM_CODEC =
            net.minecraft.network.codec.StreamCodec.of(
                    (buf, g) -> {
                        net.minecraft.network.FriendlyByteBuf.writeUtf(buf, g.dimension.location().toString(), 32767);
                        buf.writeLong(g.pos.asLong());
                    },
                    buf -> new GlobalPos(ResourceKey.create(Registries.DIMENSION,
                            ResourceLocation.parse(net.minecraft.network.FriendlyByteBuf.readUtf(buf, 32767))), BlockPos.of(buf.readLong())));

    public static GlobalPos of(ResourceKey<Level> dimension, BlockPos pos) {
        return new GlobalPos(dimension, pos.immutable());
    }
}
