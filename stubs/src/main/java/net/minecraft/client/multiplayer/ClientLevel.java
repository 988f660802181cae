// Stand-in for Minecraft: the client's copy of a level, mirrored from the server's.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level implements net.minecraft.world.level.BlockAndTintGetter {
    private final List<Player> players = new ArrayList<>();
    private final net.minecraft.world.level.dimension.DimensionType type;
    private final RecipeManager recipes;

    public ClientLevel(ResourceKey<Level> dimension, net.minecraft.world.level.dimension.DimensionType type, RecipeManager recipes) {
        super(dimension, true);
        this.type = type;
        this.recipes = recipes;
    }

    @Override public net.minecraft.world.level.dimension.DimensionType dimensionType() { return type; }
    @Override public int getMinBuildHeight() { return type.minY(); }
    @Override public int getHeight() { return type.height(); }
    @Override public List<? extends Player> players() { return players; }
    public List<Player> playerList() { return players; }
    @Override public MinecraftServer getServer() { return null; }
    @Override public RecipeManager getRecipeManager() { return recipes; }
    @Override public void scheduleTick(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.Block block, int delay) { }
    /**
     * Minecraft's client level hands out a tick list that discards everything, while this stub
     * returns its own LevelTicks.
     */
    private final net.minecraft.world.ticks.LevelTicks<net.minecraft.world.level.block.Block> blockTicks = new net.minecraft.world.ticks.LevelTicks<>();
    @Override public net.minecraft.world.ticks.LevelTicks<net.minecraft.world.level.block.Block> getBlockTicks() { return blockTicks; }

    /** One client tick: block entities and entities. */
    public void tick() { tickLevel(); }

    public void setGameTime(long time) { gameTime = time; }

    public net.minecraft.client.renderer.DimensionSpecialEffects effects() {
        // Looked up by the dimension's id here, while Minecraft looks up the effects id named by
        // the dimension type.
        return net.minecraft.client.renderer.DimensionSpecialEffects.forDimension(dimension().location());
    }
}
