// Stand-in for Minecraft: the server's level: block ticks, random ticks, saved data, players.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.ticks.LevelTicks;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private final LevelTicks<Block> blockTicks = new LevelTicks<>();
    private final net.minecraft.world.level.dimension.DimensionType type;
    /** Set by the host: hears every block change and block update, to mirror them to the client. */
    public Listener listener = new Listener() { };

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, net.minecraft.world.level.dimension.DimensionType type) {
        super(dimension, false);
        this.server = server;
        this.type = type;
        this.dataStorage = new DimensionDataStorage(server.registryAccess());
    }

    @Override public MinecraftServer getServer() { return server; }
    @Override public net.minecraft.world.level.dimension.DimensionType dimensionType() { return type; }
    @Override public int getMinBuildHeight() { return type.minY(); }
    @Override public int getHeight() { return type.height(); }
    /** Whether blocks tick in the chunk with this packed position: every chunk is loaded and ticking here. */
    public boolean shouldTickBlocksAt(long chunkPos) { return true; }

    /** The entity with this UUID in this level, if any. */
    public net.minecraft.world.entity.Entity getEntity(java.util.UUID id) {
        for (net.minecraft.world.entity.Entity e : entities) if (e.getUUID().equals(id)) return e;
        return null;
    }
    public int getLogicalHeight() { return type.logicalHeight(); }
    public DimensionDataStorage getDataStorage() { return dataStorage; }
    public ServerChunkCache getChunkSource() { return chunkSource; }
    public LevelTicks<Block> getBlockTicks() { return blockTicks; }
    /**
     * Fixed at zero, unlike the game, which returns the world's seed.
     */
    public long getSeed() { return 0L; }
    public Iterable<net.minecraft.world.entity.Entity> getAllEntities() { return List.copyOf(entities); }
    /** Where players spawn: the host's flat world is entered at 0 64 0. */
    public BlockPos getSharedSpawnPos() { return new BlockPos(0, 64, 0); }
    @Override public List<ServerPlayer> players() {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) if (p.level() == this) out.add(p);
        return out;
    }
    @Override public net.minecraft.world.item.crafting.RecipeManager getRecipeManager() { return server.getRecipeManager(); }
    public ServerLevel getLevel() { return this; }

    @Override public void scheduleTick(BlockPos pos, Block block, int delay) { blockTicks.schedule(pos, block, gameTime + delay); }

    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        // Sends nothing and returns count; the game returns how many players it sent the particles
        // to.
        return count;
    }

    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer to, T particle, boolean force, double x, double y, double z,
            int count, double dx, double dy, double dz, double speed) {
        // Always true; the game first checks that the player is close enough.
        return true;
    }

    public BlockPos findNearestMapStructure(net.minecraft.tags.TagKey<net.minecraft.world.level.levelgen.structure.Structure> tag,
            BlockPos from, int radius, boolean skipKnown) {
        // Always null; the game searches for the nearest matching structure.
        return null;
    }

    @Override protected void afterSetBlock(BlockPos pos, BlockState old, BlockState state, int flags) {
        listener.blockChanged(this, pos, state);
    }

    @Override public void sendBlockUpdated(BlockPos pos, BlockState old, BlockState now, int flags) {
        listener.blockUpdated(this, pos);
    }

    /** One server tick: due block ticks, random ticks, then block entities and entities. */
    public void tick() {
        for (LevelTicks.Scheduled<Block> s : blockTicks.due(gameTime)) {
            BlockState state = getBlockState(s.pos());
            if (state.is(s.type())) state.tick(this, s.pos(), random);
        }
        for (Map.Entry<BlockPos, BlockState> e : new ArrayList<>(blocks.entrySet())) {
            // A fixed 3 in 4096 chance per block per tick. This matches the default of 3 picks per
            // 16x16x16 section, but ignores the randomTickSpeed game rule that the game reads.
            if (e.getValue().isRandomlyTicking() && random.nextInt(4096) < 3 && getBlockState(e.getKey()) == e.getValue())
                e.getValue().randomTick(this, e.getKey(), random);
        }
        tickLevel();
    }

    public interface Listener {
        default void blockChanged(ServerLevel level, BlockPos pos, BlockState state) { }
        default void blockUpdated(ServerLevel level, BlockPos pos) { }
    }
}
