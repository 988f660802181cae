// Stand-in for Minecraft: where resource files are looked up; the stand-in reads no client resources.
package net.minecraft.server.packs.resources;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

@FunctionalInterface
public interface ResourceProvider {
    ResourceProvider EMPTY = id -> Optional.empty();

    Optional<String> getResource(ResourceLocation id);
}
