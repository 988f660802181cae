// Stand-in for Minecraft: a world that stores block states, block entities and entities, and ticks them.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Level implements LevelAccessor, AutoCloseable {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(net.minecraft.core.registries.Registries.DIMENSION,
            net.minecraft.resources.ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(net.minecraft.core.registries.Registries.DIMENSION,
            net.minecraft.resources.ResourceLocation.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(net.minecraft.core.registries.Registries.DIMENSION,
            net.minecraft.resources.ResourceLocation.withDefaultNamespace("the_end"));

    public final boolean isClientSide;
    /**
     * Seeded with a fixed value, so random draws repeat each run, where Minecraft's level random
     * is not fixed-seeded.
     */
    public final RandomSource random = RandomSource.create(1L);
    protected final ResourceKey<Level> dimension;
    protected final Map<BlockPos, BlockState> blocks = new HashMap<>();
    protected final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    protected final Map<BlockPos, BlockEntityTicker<BlockEntity>> tickers = new LinkedHashMap<>();
    protected final List<Entity> entities = new ArrayList<>();
    protected long gameTime;
    private final WorldBorder border = new WorldBorder();

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.isClientSide = clientSide;
    }

    public ResourceKey<Level> dimension() { return dimension; }
    @Override public boolean isClientSide() { return isClientSide; }
    @Override public RandomSource getRandom() { return random; }
    public net.minecraft.world.level.chunk.ChunkSource getChunkSource() { return new net.minecraft.world.level.chunk.ChunkSource(this); }
    @Override public long getGameTime() { return gameTime; }
    /**
     * Day time is just the game time here, where Minecraft keeps a separate day time that commands
     * can set.
     */
    public long getDayTime() { return gameTime; }
    /**
     * Day comes from game time modulo 24000, not from Minecraft's sky darkening.
     */
    public boolean isDay() { return gameTime % 24000 < 12000; }
    public boolean isNight() { return !isDay(); }
    /**
     * Weather is always clear here, whatever Minecraft's weather state would report.
     */
    public boolean isRaining() { return false; }
    public boolean isThundering() { return false; }
    public float getRainLevel(float partial) { return 0; }
    public boolean isRainingAt(BlockPos pos) { return false; }
    public WorldBorder getWorldBorder() { return border; }
    /**
     * With no server each call makes a fresh GameRules, so a rule set through it is lost, where
     * Minecraft keeps rules in the level data.
     */
    public GameRules getGameRules() { return getServer() != null ? getServer().getGameRules() : new GameRules(); }
    public boolean isSameThread() { return true; }
    /**
     * Checks the world border, where Minecraft checks a fixed horizontal limit of thirty million
     * blocks instead.
     */
    public boolean isInWorldBounds(BlockPos pos) { return !isOutsideBuildHeight(pos) && border.isWithinBounds(pos); }
    @Override public RegistryAccess registryAccess() { return getServer() != null ? getServer().registryAccess() : host.Registries.access(); }
    public Holder<net.minecraft.world.level.dimension.DimensionType> dimensionTypeRegistration() { return Holder.direct(dimensionType()); }
    public void close() { }

    public <T, C> T getCapability(net.neoforged.neoforge.capabilities.BlockCapability<T, C> cap, BlockPos pos, C context) {
        return cap.getCapability(this, pos, getBlockState(pos), getBlockEntity(pos), context);
    }

    public <T, C> T getCapability(net.neoforged.neoforge.capabilities.BlockCapability<T, C> cap, BlockPos pos, BlockState state, BlockEntity be, C context) {
        return cap.getCapability(this, pos, state, be, context);
    }
    public net.minecraft.world.damagesource.DamageSources damageSources() { return new net.minecraft.world.damagesource.DamageSources(registryAccess()); }

    // ---- blocks ----

    /** Set by the host: the generated terrain where nothing was placed (null: air). */
    public java.util.function.Function<BlockPos, BlockState> terrain;

    /**
     * Outside the build height this still reads stored, terrain or air states, where Minecraft
     * returns void air.
     */
    @Override public BlockState getBlockState(BlockPos pos) {
        BlockState s = blocks.get(pos);
        if (s == null && terrain != null) s = terrain.apply(pos);
        return s == null ? Blocks.AIR.defaultBlockState() : s;
    }

    @Override public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos); }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return setBlock(pos, state, Block.UPDATE_ALL); }

    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursion) { return setBlock(pos, state, flags); }

    @Override public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        pos = pos.immutable();
        if (isOutsideBuildHeight(pos)) return false;
        BlockState old = getBlockState(pos);
        if (old == state) return false;
        if (state.isAir() && (terrain == null || terrain.apply(pos) == null)) blocks.remove(pos);
        else blocks.put(pos, state);
        boolean sameBlock = old.getBlock() == state.getBlock();
        if (!isClientSide) old.onRemove(this, pos, state, (flags & Block.UPDATE_MOVE_BY_PISTON) != 0);
        if (!state.hasBlockEntity()) {
            removeBlockEntity(pos);
        } else {
            BlockEntity be = blockEntities.get(pos);
            if (be == null || !sameBlock && !be.getType().isValid(state)) {
                if (be != null) removeBlockEntity(pos);
                BlockEntity made = ((EntityBlock) state.getBlock()).newBlockEntity(pos, state);
                if (made != null) setBlockEntity(made);
            } else {
                be.setBlockState(state);
                refreshTicker(pos, state, be);
            }
        }
        if (!isClientSide) state.onPlace(this, pos, old, (flags & Block.UPDATE_MOVE_BY_PISTON) != 0);
        afterSetBlock(pos, old, state, flags);
        if ((flags & Block.UPDATE_NEIGHBORS) != 0) {
            updateNeighborsAt(pos, state.getBlock());
            if (state.hasAnalogOutputSignal() || old.hasAnalogOutputSignal()) updateNeighbourForOutputSignal(pos, state.getBlock());
        }
        if ((flags & Block.UPDATE_KNOWN_SHAPE) == 0) {
            for (Direction d : Direction.values()) {
                BlockPos n = pos.relative(d);
                BlockState ns = getBlockState(n);
                if (ns.isAir()) continue;
                BlockState updated = ns.updateShape(d.getOpposite(), state, this, n, pos);
                // The neighbour is rewritten with UPDATE_KNOWN_SHAPE, so shape updates stop one
                // block out and a neighbour turning to air drops nothing, where Minecraft carries
                // them on up to 512 levels deep.
                if (updated != ns) setBlock(n, updated, flags & ~Block.UPDATE_NEIGHBORS | Block.UPDATE_KNOWN_SHAPE);
            }
        }
        return true;
    }

    /** The host hooks in here: the server mirrors the change to the client level. */
    protected void afterSetBlock(BlockPos pos, BlockState old, BlockState state, int flags) {
    }

    @Override public boolean removeBlock(BlockPos pos, boolean moving) {
        return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL | (moving ? Block.UPDATE_MOVE_BY_PISTON : 0));
    }

    public boolean destroyBlock(BlockPos pos, boolean drop) { return destroyBlock(pos, drop, null); }

    public boolean destroyBlock(BlockPos pos, boolean drop, Entity breaker) { return destroyBlock(pos, drop, breaker, 512); }

    /**
     * Drops ignore the block entity and breaker, no break effect is sent, and a waterlogged block
     * leaves air rather than its fluid as in Minecraft.
     */
    public boolean destroyBlock(BlockPos pos, boolean drop, Entity breaker, int recursion) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        if (drop) Block.dropResources(state, this, pos);
        return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }

    public void setBlockEntity(BlockEntity be) {
        BlockPos pos = be.getBlockPos();
        BlockEntity old = blockEntities.put(pos, be);
        if (old != null && old != be) old.setRemoved();
        be.setLevel(this);
        be.clearRemoved();
        refreshTicker(pos, getBlockState(pos), be);
        be.onLoad();
    }

    @SuppressWarnings("unchecked")
    private void refreshTicker(BlockPos pos, BlockState state, BlockEntity be) {
        BlockEntityTicker<BlockEntity> ticker = state.getBlock() instanceof EntityBlock eb
                ? eb.getTicker(this, state, (net.minecraft.world.level.block.entity.BlockEntityType<BlockEntity>) be.getType()) : null;
        if (ticker == null) tickers.remove(pos);
        else tickers.put(pos, ticker);
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity be = blockEntities.remove(pos);
        tickers.remove(pos);
        if (be != null) be.setRemoved();
    }

    public java.util.Set<BlockPos> blockEntityPositions() { return new java.util.HashSet<>(blockEntities.keySet()); }

    public Map<BlockPos, BlockState> blocksView() { return java.util.Collections.unmodifiableMap(blocks); }

    public void sendBlockUpdated(BlockPos pos, BlockState old, BlockState now, int flags) {
    }

    /** A block entity said it changed: the host marks the level to be saved. */
    public void blockEntityChanged(BlockPos pos) {
    }

    public void blockEvent(BlockPos pos, Block block, int id, int param) {
        BlockState state = getBlockState(pos);
        if (state.is(block)) state.triggerEvent(this, pos, id, param);
    }

    @Override public void blockUpdated(BlockPos pos, Block block) { updateNeighborsAt(pos, block); }

    public void updateNeighborsAt(BlockPos pos, Block from) {
        for (Direction d : Direction.values()) neighborChanged(pos.relative(d), from, pos);
    }

    public void updateNeighborsAtExceptFromFacing(BlockPos pos, Block from, Direction skip) {
        for (Direction d : Direction.values()) if (d != skip) neighborChanged(pos.relative(d), from, pos);
    }

    public void neighborChanged(BlockPos pos, Block from, BlockPos fromPos) {
        if (isClientSide) return;
        BlockState state = getBlockState(pos);
        state.handleNeighborChanged(this, pos, from, fromPos, false);
    }

    public void updateNeighbourForOutputSignal(BlockPos pos, Block from) {
        // Every horizontal neighbour, and the block past a conductor, is updated, where Minecraft
        // updates only comparators there.
        for (Direction d : Direction.Plane.HORIZONTAL) {
            BlockPos n = pos.relative(d);
            neighborChanged(n, from, pos);
            if (getBlockState(n).isRedstoneConductor(this, n)) neighborChanged(n.relative(d), from, pos);
        }
    }

    // ---- redstone ----

    public int getDirectSignal(BlockPos pos, Direction dir) { return getBlockState(pos).getDirectSignal(this, pos, dir); }

    public int getDirectSignalTo(BlockPos pos) {
        int best = 0;
        for (Direction d : Direction.values()) best = Math.max(best, getDirectSignal(pos.relative(d), d));
        return best;
    }

    public int getSignal(BlockPos pos, Direction dir) {
        BlockState state = getBlockState(pos);
        int own = state.getSignal(this, pos, dir);
        return state.isRedstoneConductor(this, pos) ? Math.max(own, getDirectSignalTo(pos)) : own;
    }

    public boolean hasSignal(BlockPos pos, Direction dir) { return getSignal(pos, dir) > 0; }

    public boolean hasNeighborSignal(BlockPos pos) {
        for (Direction d : Direction.values()) if (getSignal(pos.relative(d), d) > 0) return true;
        return false;
    }

    public int getBestNeighborSignal(BlockPos pos) {
        int best = 0;
        for (Direction d : Direction.values()) best = Math.max(best, getSignal(pos.relative(d), d));
        return best;
    }

    // ---- height and sky ----

    @Override public int getHeight(Heightmap.Types type, int x, int z) {
        for (int y = getMaxBuildHeight() - 1; y >= getMinBuildHeight(); y--) {
            BlockState s = getBlockState(new BlockPos(x, y, z));
            if (!s.isAir() && type.isOpaque().test(s)) return y + 1;
        }
        return getMinBuildHeight();
    }

    public boolean canSeeSky(BlockPos pos) { return pos.getY() >= getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ()); }

    /**
     * Only 15 under open sky or 0, with no block light or time of day, unlike Minecraft.
     */
    public int getMaxLocalRawBrightness(BlockPos pos) { return canSeeSky(pos) ? 15 : 0; }

    // ---- ticks ----

    /** One game tick of this level, run by the host. */
    public void tickLevel() {
        gameTime++;
        for (Map.Entry<BlockPos, BlockEntityTicker<BlockEntity>> e : new ArrayList<>(tickers.entrySet())) {
            BlockEntity be = blockEntities.get(e.getKey());
            if (be != null && !be.isRemoved() && tickers.get(e.getKey()) == e.getValue())
                e.getValue().tick(this, e.getKey(), be.getBlockState(), be);
        }
        for (Entity entity : new ArrayList<>(entities)) {
            if (entity.isRemoved()) continue;
            entity.tick();
        }
        entities.removeIf(Entity::isRemoved);
    }

    // ---- entities ----

    public boolean addFreshEntity(Entity entity) {
        // Duplicates are never refused, so this is always true, where Minecraft's server level
        // rejects an entity whose UUID is already present.
        entity.setLevel(this);
        entities.add(entity);
        entity.onAddedToLevel();
        return true;
    }

    public List<Entity> entitiesView() { return entities; }

    public Entity getEntity(int id) {
        for (Entity e : entities) if (e.getId() == id) return e;
        return null;
    }

    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities) if (e != except && !e.isRemoved() && e.getBoundingBox().intersects(box) && filter.test(e)) out.add(e);
        return out;
    }

    public List<Entity> getEntities(Entity except, AABB box) { return getEntities(except, box, e -> true); }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities)
            if (type.isInstance(e) && !e.isRemoved() && e.getBoundingBox().intersects(box) && filter.test(type.cast(e))) out.add(type.cast(e));
        return out;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) { return getEntitiesOfClass(type, box, e -> true); }

    public abstract List<? extends Player> players();

    public Player getPlayerByUUID(java.util.UUID id) {
        for (Player p : players()) if (p.getUUID().equals(id)) return p;
        return null;
    }

    /**
     * The creative flag is ignored and spectators count, where Minecraft filters out spectators
     * and, when asked, creative players.
     */
    public Player getNearestPlayer(double x, double y, double z, double range, boolean creative) {
        Player best = null;
        double bestD = range < 0 ? Double.MAX_VALUE : range * range;
        for (Player p : players()) {
            double d = p.distanceToSqr(x, y, z);
            if (d <= bestD) { best = p; bestD = d; }
        }
        return best;
    }

    public Player getNearestPlayer(Entity entity, double range) { return getNearestPlayer(entity.getX(), entity.getY(), entity.getZ(), range, false); }

    // ---- sounds, particles, events (the host prints sounds; particles are dropped) ----

    public void playSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(except, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch);
    }

    public void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        if (!isClientSide) host.Console.say(String.format(java.util.Locale.ROOT, "[sound] %s at %.1f %.1f %.1f", sound.getLocation(), x, y, z));
    }

    public void playSound(Player except, double x, double y, double z, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch) {
        playSound(except, x, y, z, sound.value(), source, volume, pitch);
    }

    public void playSound(Player except, Entity at, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(except, at.getX(), at.getY(), at.getZ(), sound, source, volume, pitch);
    }

    public void playSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source) { playSound(except, pos, sound, source, 1f, 1f); }

    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {
    }

    public void playLocalSound(BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {
    }

    public void playLocalSound(Entity at, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
    }

    public void addParticle(ParticleOptions particle, boolean force, double x, double y, double z, double dx, double dy, double dz) {
    }

    public void addAlwaysVisibleParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
    }

    public void addAlwaysVisibleParticle(ParticleOptions particle, boolean force, double x, double y, double z, double dx, double dy, double dz) {
    }

    public void levelEvent(Player except, int type, BlockPos pos, int data) {
    }

    public void levelEvent(int type, BlockPos pos, int data) {
    }

    public void gameEvent(Entity entity, Holder<GameEvent> event, BlockPos pos) {
    }

    public void gameEvent(Entity entity, Holder<GameEvent> event, Vec3 pos) {
    }

    public void gameEvent(Holder<GameEvent> event, BlockPos pos, GameEvent.Context context) {
    }

    public void gameEvent(Holder<GameEvent> event, Vec3 pos, GameEvent.Context context) {
    }

    public void destroyBlockProgress(int id, BlockPos pos, int progress) {
    }

    public void setSkyFlashTime(int ticks) {
    }

    public net.minecraft.world.level.Explosion explode(Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) {
        // No blocks break and no entities are hurt, where Minecraft's explode runs the explosion
        // before returning it.
        return new net.minecraft.world.level.Explosion(this, source, x, y, z, radius);
    }

    public enum ExplosionInteraction { NONE, BLOCK, MOB, TNT, TRIGGER }

    // ---- ray casts ----

    public BlockHitResult clip(ClipContext ctx) {
        Vec3 from = ctx.getFrom(), to = ctx.getTo();
        Vec3 delta = to.subtract(from);
        double len = delta.length();
        // The ray is sampled eight times per block rather than traced exactly, so thin shapes or
        // corners can be missed and the hit point is a sample.
        int steps = Math.max(1, (int) Math.ceil(len * 8));
        BlockPos last = null;
        for (int i = 0; i <= steps; i++) {
            Vec3 p = from.add(delta.scale(i / (double) steps));
            BlockPos bp = BlockPos.containing(p.x, p.y, p.z);
            if (bp.equals(last)) continue;
            last = bp;
            BlockState s = getBlockState(bp);
            if (!s.isAir() && ctx.hits(s, this, bp)) {
                // This is the face pointing back along the ray, not necessarily the face crossed
                // as in Minecraft.
                Direction face = Direction.getNearest(-delta.x, -delta.y, -delta.z);
                return new BlockHitResult(p, face, bp, false);
            }
        }
        return BlockHitResult.miss(to, Direction.getNearest(delta.x, delta.y, delta.z), BlockPos.containing(to.x, to.y, to.z));
    }

    /**
     * Always 0, where Minecraft counts up on each call to order scheduled ticks that share a game
     * time.
     */
    public long nextSubTickCount() { return 0; }

    public abstract net.minecraft.world.item.crafting.RecipeManager getRecipeManager();

    public boolean shouldTickBlocksAt(BlockPos pos) { return true; }

    public boolean isPositionEntityTicking(BlockPos pos) { return true; }

    public net.minecraft.world.level.chunk.LevelChunk getChunkAt(BlockPos pos) { return getChunk(pos.getX() >> 4, pos.getZ() >> 4); }

    public net.minecraft.world.level.chunk.LevelChunk getChunk(int cx, int cz) { return new net.minecraft.world.level.chunk.LevelChunk(this, new ChunkPos(cx, cz)); }


    @Override public String toString() { return (isClientSide ? "ClientLevel" : "ServerLevel") + "[" + dimension.location() + "]"; }
}
