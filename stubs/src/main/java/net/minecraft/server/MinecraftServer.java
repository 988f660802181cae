// Stand-in for Minecraft: the integrated server: its levels, players, commands, recipes and registries.
package net.minecraft.server;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

public class MinecraftServer {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    private final Commands commands = new Commands();
    private final RecipeManager recipeManager = new RecipeManager();
    private final net.minecraft.world.level.GameRules gameRules = new net.minecraft.world.level.GameRules();
    private final RegistryAccess registryAccess;
    private int tickCount;
    private boolean running = true;

    public MinecraftServer(RegistryAccess registryAccess) { this.registryAccess = registryAccess; }

    public void addLevel(ServerLevel level) { levels.put(level.dimension(), level); }
    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }
    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }
    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }
    public PlayerList getPlayerList() { return playerList; }
    public Commands getCommands() { return commands; }
    public RecipeManager getRecipeManager() { return recipeManager; }
    public net.minecraft.world.level.GameRules getGameRules() { return gameRules; }
    public RegistryAccess registryAccess() { return registryAccess; }
    public int getTickCount() { return tickCount; }
    public boolean isRunning() { return running; }
    public void halt() { running = false; }
    /**
     * Always true, so callers never hand work to another thread; the game compares the calling
     * thread with the server thread.
     */
    public boolean isSameThread() { return true; }
    public boolean isDedicatedServer() { return false; }
    public boolean isSingleplayer() { return true; }
    public int getPlayerCount() { return playerList.getPlayerCount(); }
    public String getServerVersion() { return "1.21.1"; }
    public void execute(Runnable r) { r.run(); }
    public CommandSourceStack createCommandSourceStack() {
        // The source stands at the origin here, whereas the game places it at the overworld's
        // shared spawn position.
        return new CommandSourceStack(this, overworld(), null, Vec3.ZERO, Vec2.ZERO, 4, "Server");
    }

    /** Counts a server tick; the host ticks the levels with their events around them. */
    public void countTick() { tickCount++; }

    /** Saves every level's data. */
    public void saveAll() {
        for (ServerLevel level : levels.values()) level.getDataStorage().save();
    }
}
