// Stand-in for NeoForge: the running server, if any.
package net.neoforged.neoforge.server;

import net.minecraft.server.MinecraftServer;

public final class ServerLifecycleHooks {
    private ServerLifecycleHooks() {
    }

    public static MinecraftServer getCurrentServer() { return host.Network.server(); }
}
