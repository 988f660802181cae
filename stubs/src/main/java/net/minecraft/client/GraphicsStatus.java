// Stand-in for Minecraft: the graphics setting.
package net.minecraft.client;

public enum GraphicsStatus { FAST, FANCY, FABULOUS }
