// Stand-in for Minecraft: a pack the game offers, with its title, source, whether it is always on, and where it sits.
package net.minecraft.server.packs.repository;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;

public record Pack(ResourceLocation id, PackType type, Component title, PackSource source, boolean required, Position position) {
    public enum Position {
        TOP, BOTTOM
    }
}
