// Stand-in for Minecraft: the loaded resource packs; the stand-in reads no client resources.
package net.minecraft.server.packs.resources;

public interface ResourceManager extends ResourceProvider {
    ResourceManager EMPTY = id -> java.util.Optional.empty();
}
