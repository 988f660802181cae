// Stand-in for NeoForge: before and after each server tick.
package net.neoforged.neoforge.event.tick;

import java.util.function.BooleanSupplier;

import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.Event;

public abstract class ServerTickEvent extends Event {
    private final MinecraftServer server;

    protected ServerTickEvent(MinecraftServer server) { this.server = server; }

    public MinecraftServer getServer() { return server; }
    /**
     * Always true here; NeoForge asks the tick's time supplier.
     */
    public boolean hasTime() { return true; }

    public static class Pre extends ServerTickEvent {
        public Pre(BooleanSupplier time, MinecraftServer server) { super(server); }
    }

    public static class Post extends ServerTickEvent {
        public Post(BooleanSupplier time, MinecraftServer server) { super(server); }
    }
}
