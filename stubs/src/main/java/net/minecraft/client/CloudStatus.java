// Stand-in for Minecraft: how clouds are drawn.
package net.minecraft.client;

public enum CloudStatus { OFF, FAST, FANCY }
