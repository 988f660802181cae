// Stand-in for Minecraft: the server's end of a player's connection.
package net.minecraft.server.network;

import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;

    public ServerGamePacketListenerImpl(ServerPlayer player) { this.player = player; }

    public void teleport(double x, double y, double z, float yRot, float xRot) { player.moveTo(x, y, z, yRot, xRot); }

    /** Vanilla packets: titles are printed, the rest is the game's own business. */
    public void send(Object packet) {
        if (packet instanceof net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket t) host.Console.say("[title] " + t.text().getString());
        else if (packet instanceof net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket t) host.Console.say("[title] " + t.text().getString());
        else if (packet instanceof net.minecraft.network.protocol.game.ClientboundSetActionBarTextPacket t) host.Console.say("[actionbar] " + t.text().getString());
    }
}
