// Stand-in for Minecraft: a vanilla packet that shows text to the player.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;

public record ClientboundSetTitleTextPacket(Component text) {
}
