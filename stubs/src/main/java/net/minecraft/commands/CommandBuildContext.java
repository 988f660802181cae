// Stand-in for Minecraft: what command arguments may look up.
package net.minecraft.commands;

public interface CommandBuildContext {
}
