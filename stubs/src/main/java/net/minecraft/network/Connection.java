// Stand-in for Minecraft: a network connection (one process plays both ends, so it carries nothing).
package net.minecraft.network;

public class Connection {
}
