// Stand-in for Minecraft: which way a packet travels.
package net.minecraft.network.protocol;

public enum PacketFlow { SERVERBOUND, CLIENTBOUND }
