// Stand-in for Minecraft: a kind of mark drawn on a map.
package net.minecraft.world.level.saveddata.maps;

public record MapDecorationType(String id) {
}
