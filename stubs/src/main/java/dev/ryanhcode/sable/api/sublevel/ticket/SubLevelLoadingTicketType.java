// Stand-in for Sable: a kind of ticket that keeps a sub-level loaded, told apart by its keys.
package dev.ryanhcode.sable.api.sublevel.ticket;

import com.mojang.serialization.Codec;

import net.minecraft.resources.ResourceLocation;

public final class SubLevelLoadingTicketType<T> {
    private final ResourceLocation name;
    private final Codec<T> codec;

    private SubLevelLoadingTicketType(ResourceLocation name, Codec<T> codec) {
        this.name = name;
        this.codec = codec;
    }

    public static <T> SubLevelLoadingTicketType<T> create(ResourceLocation name, Codec<T> codec) {
        return new SubLevelLoadingTicketType<>(name, codec);
    }

    public ResourceLocation name() { return name; }
    public Codec<T> codec() { return codec; }

    @Override public String toString() { return name.toString(); }
}
