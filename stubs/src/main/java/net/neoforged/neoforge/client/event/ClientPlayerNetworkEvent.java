// Stand-in for NeoForge: the client's player joining, leaving, or being replaced (respawn, dimension change).
package net.neoforged.neoforge.client.event;

import net.minecraft.client.player.LocalPlayer;
import net.neoforged.bus.api.Event;

public abstract class ClientPlayerNetworkEvent extends Event {
    private final LocalPlayer player;

    /**
     * Keeps only the player; NeoForge's versions also carry the game mode controller and
     * connection.
     */
    protected ClientPlayerNetworkEvent(LocalPlayer player) { this.player = player; }

    public LocalPlayer getPlayer() { return player; }

    public static class LoggingIn extends ClientPlayerNetworkEvent {
        public LoggingIn(LocalPlayer player) { super(player); }
    }

    public static class LoggingOut extends ClientPlayerNetworkEvent {
        public LoggingOut(LocalPlayer player) { super(player); }
    }

    public static class Clone extends ClientPlayerNetworkEvent {
        private final LocalPlayer old;

        public Clone(LocalPlayer old, LocalPlayer player) {
            super(player);
            this.old = old;
        }

        public LocalPlayer getOldPlayer() { return old; }
        public LocalPlayer getNewPlayer() { return getPlayer(); }
    }
}
