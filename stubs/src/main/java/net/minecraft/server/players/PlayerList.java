// Stand-in for Minecraft: the players on the server.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final List<ServerPlayer> players = new ArrayList<>();

    public List<ServerPlayer> getPlayers() { return players; }
    public int getPlayerCount() { return players.size(); }

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer p : players) if (p.getUUID().equals(id)) return p;
        return null;
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer p : players) if (p.getGameProfile().getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    /**
     * Every profile counts as an operator here, whereas the game checks its operator list.
     */
    public boolean isOp(com.mojang.authlib.GameProfile profile) { return true; }

    public void broadcastSystemMessage(Component message, boolean actionBar) {
        for (ServerPlayer p : players) p.displayClientMessage(message, actionBar);
    }

    public void add(ServerPlayer player) { players.add(player); }
}
