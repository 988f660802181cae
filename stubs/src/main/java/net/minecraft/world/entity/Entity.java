// Stand-in for Minecraft: a thing in the world with a position and motion.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private static final AtomicInteger IDS = new AtomicInteger();
    private final EntityType<?> type;
    private int id = IDS.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    private Level level;
    private double x, y, z;
    public double xo, yo, zo;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot, xRot;
    public float yRotO, xRotO;
    protected boolean onGround;
    private RemovalReason removed;
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();
    private CompoundTag persistentData;
    private boolean invisible, glowing, shiftKeyDown, noGravity;
    public int tickCount;
    public boolean noPhysics;
    /** Set when something pushes the entity; the stand-in sends every move, so it is only recorded. */
    public boolean hasImpulse;
    public boolean hurtMarked;
    public float fallDistance;
    protected final SynchedEntityData entityData;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        SynchedEntityData.Builder b = new SynchedEntityData.Builder(this);
        defineSynchedData(b);
        this.entityData = b.build();
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);
    protected abstract void readAdditionalSaveData(CompoundTag tag);
    protected abstract void addAdditionalSaveData(CompoundTag tag);

    public EntityType<?> getType() { return type; }
    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public UUID getUUID() { return uuid; }
    public void setUUID(UUID id) { this.uuid = id; }
    public String getStringUUID() { return uuid.toString(); }
    public Level level() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public MinecraftServer getServer() { return level == null ? null : level.getServer(); }
    public SynchedEntityData getEntityData() { return entityData; }
    public net.minecraft.resources.ResourceKey<Level> dimension() { return level.dimension(); }
    public DamageSources damageSources() { return level.damageSources(); }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public double getEyeY() { return y + getEyeHeight(); }
    public float getEyeHeight() { return getBbHeight() * 0.85F; }
    public Vec3 position() { return new Vec3(x, y, z); }
    public Vec3 getEyePosition() { return new Vec3(x, getEyeY(), z); }
    /**
     * Ignores the partial tick and returns the current eye position, whereas the game interpolates
     * between the previous and current position.
     */
    public Vec3 getEyePosition(float partial) { return getEyePosition(); }
    public Vec3 getPosition(float partial) { return position(); }
    public BlockPos blockPosition() { return BlockPos.containing(x, y, z); }
    public BlockPos getOnPos() { return BlockPos.containing(x, y - 0.2, z); }
    public net.minecraft.world.level.ChunkPos chunkPosition() { return new net.minecraft.world.level.ChunkPos(blockPosition()); }
    public double getX(double f) { return x + getBbWidth() * f; }
    public double getZ(double f) { return z + getBbWidth() * f; }
    public double getY(double f) { return y + getBbHeight() * f; }
    public double getRandomY() { return y + getBbHeight() * level.random.nextDouble(); }
    public double getRandomX(double f) { return x + getBbWidth() * (2.0 * level.random.nextDouble() - 1.0) * f; }
    public double getRandomZ(double f) { return z + getBbWidth() * (2.0 * level.random.nextDouble() - 1.0) * f; }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
    public void setPos(Vec3 v) { setPos(v.x, v.y, v.z); }
    public void setOldPosAndRot() { xo = x; yo = y; zo = z; yRotO = yRot; xRotO = xRot; }
    public void moveTo(double x, double y, double z, float yRot, float xRot) { setPos(x, y, z); setYRot(yRot); setXRot(xRot); setOldPosAndRot(); }
    public void moveTo(double x, double y, double z) { setPos(x, y, z); setOldPosAndRot(); }
    public void moveTo(Vec3 v) { moveTo(v.x, v.y, v.z); }
    public void absMoveTo(double x, double y, double z, float yRot, float xRot) { moveTo(x, y, z, yRot, xRot); }
    public void teleportTo(double x, double y, double z) { moveTo(x, y, z); }
    /**
     * Moves this same instance into the other level, whereas for a plain entity the game copies it
     * into a new one there and removes this one.
     */
    public boolean teleportTo(ServerLevel to, double x, double y, double z, java.util.Set<?> relative, float yRot, float xRot) {
        if (to != level) {
            level.entitiesView().remove(this);
            to.addFreshEntity(this);
        }
        moveTo(x, y, z, yRot, xRot);
        return true;
    }
    public Entity changeDimension(net.minecraft.world.level.portal.DimensionTransition transition) {
        teleportTo(transition.newLevel(), transition.pos().x, transition.pos().y, transition.pos().z, java.util.Set.of(), transition.yRot(), transition.xRot());
        return this;
    }
    /**
     * Adds the offset with no collision, stepping or ground check, unlike the game's move.
     */
    public void move(MoverType type, Vec3 by) { setPos(x + by.x, y + by.y, z + by.z); }

    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 v) { deltaMovement = v; }
    public void setDeltaMovement(double x, double y, double z) { deltaMovement = new Vec3(x, y, z); }
    public void addDeltaMovement(Vec3 v) { deltaMovement = deltaMovement.add(v); }
    public void push(double x, double y, double z) { deltaMovement = deltaMovement.add(x, y, z); }
    public void push(Vec3 v) { push(v.x, v.y, v.z); }
    public void push(Entity other) { }
    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    public void setYRot(float v) { yRot = v; }
    public void setXRot(float v) { xRot = v; }
    public float getYHeadRot() { return yRot; }
    public void setYHeadRot(float v) { }
    public void setYBodyRot(float v) { }
    public Direction getDirection() { return Direction.fromYRot(yRot); }
    public Vec3 getLookAngle() { return Vec3.directionFromRotation(xRot, yRot); }
    public Vec3 getViewVector(float partial) { return getLookAngle(); }
    public boolean onGround() { return onGround; }
    public void setOnGround(boolean v) { onGround = v; }
    public boolean isNoGravity() { return noGravity; }
    public void setNoGravity(boolean v) { noGravity = v; }
    public void resetFallDistance() { fallDistance = 0; }

    public float getBbWidth() { return type == null ? 0.6F : type.getWidth(); }
    public float getBbHeight() { return type == null ? 1.8F : type.getHeight(); }
    public AABB getBoundingBox() {
        double w = getBbWidth() / 2.0;
        return new AABB(x - w, y, z - w, x + w, y + getBbHeight(), z + w);
    }
    public double distanceToSqr(double px, double py, double pz) { return position().distanceToSqr(px, py, pz); }
    public double distanceToSqr(Vec3 v) { return position().distanceToSqr(v); }
    public double distanceToSqr(Entity e) { return position().distanceToSqr(e.position()); }
    public float distanceTo(Entity e) { return (float) Math.sqrt(distanceToSqr(e)); }
    public boolean closerThan(Entity e, double d) { return distanceToSqr(e) < d * d; }

    /**
     * Never calls baseTick, unlike the game's tick, which does only that; here it counts the tick,
     * saves old position and rotation and checks blocks.
     */
    public void tick() {
        tickCount++;
        setOldPosAndRot();
        checkInsideBlocks();
    }
    /** The blocks the entity's box overlaps are told it is inside them, as the game does each tick. */
    protected void checkInsideBlocks() {
        Level in = level;
        if (in == null || in.isClientSide) return;
        AABB box = getBoundingBox().deflate(1.0E-7, 1.0E-7, 1.0E-7);
        for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ),
                BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
            if (isRemoved() || level != in) return;
            BlockPos at = pos.immutable();
            in.getBlockState(at).entityInside(in, at, this);
        }
    }
    public void baseTick() { }
    public void onAddedToLevel() { }
    public boolean isAlive() { return removed == null; }
    public boolean isRemoved() { return removed != null; }
    public RemovalReason getRemovalReason() { return removed; }
    /**
     * Overwrites any earlier reason and always leaves its vehicle, whereas the game keeps the
     * first reason, leaves the vehicle only for destroying reasons and sets its passengers down.
     */
    public void remove(RemovalReason reason) { removed = reason; stopRiding(); }
    public void discard() { remove(RemovalReason.DISCARDED); }
    public void kill() { remove(RemovalReason.KILLED); }
    public void setRemoved(RemovalReason reason) { removed = reason; }
    public boolean hurt(DamageSource source, float amount) { return false; }
    /**
     * Fixed at false with nothing to set it, whereas the game keeps a settable flag, also checked
     * in isInvulnerableTo.
     */
    public boolean isInvulnerable() { return false; }
    public boolean isInvulnerableTo(DamageSource source) { return false; }
    public boolean fireImmune() { return false; }
    public boolean isSpectator() { return false; }
    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public boolean isCrouching() { return shiftKeyDown; }
    public boolean isSteppingCarefully() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean v) { shiftKeyDown = v; }
    public boolean isInvisible() { return invisible; }
    public void setInvisible(boolean v) { invisible = v; }
    public void setGlowingTag(boolean v) { glowing = v; }
    public boolean isCurrentlyGlowing() { return glowing; }
    /**
     * These three are fixed at false, whereas the game tracks contact with water and lava and how
     * long the entity burns.
     */
    public boolean isInWater() { return false; }
    public boolean isInLava() { return false; }
    public boolean isOnFire() { return false; }
    public boolean isPickable() { return false; }
    public boolean isPushable() { return false; }
    public boolean canChangeDimensions(Level from, Level to) { return true; }
    public boolean hasPermissions(int level) { return false; }

    public Entity getVehicle() { return vehicle; }
    public boolean isPassenger() { return vehicle != null; }
    public boolean isVehicle() { return !passengers.isEmpty(); }
    public List<Entity> getPassengers() { return List.copyOf(passengers); }
    /** The passengers, their passengers, and so on down. */
    public Iterable<Entity> getIndirectPassengers() {
        List<Entity> all = new java.util.ArrayList<>();
        for (Entity p : passengers) { all.add(p); p.getIndirectPassengers().forEach(all::add); }
        return all;
    }
    public Entity getFirstPassenger() { return passengers.isEmpty() ? null : passengers.get(0); }
    public Entity getRootVehicle() { Entity e = this; while (e.vehicle != null) e = e.vehicle; return e; }
    public boolean hasPassenger(Entity e) { return passengers.contains(e); }
    public boolean startRiding(Entity v) { return startRiding(v, false); }
    /**
     * Always succeeds and ignores force, whereas the game can refuse, for instance when the
     * vehicle takes no more passengers.
     */
    public boolean startRiding(Entity v, boolean force) {
        stopRiding();
        vehicle = v;
        v.passengers.add(this);
        return true;
    }
    public void stopRiding() {
        if (vehicle != null) {
            vehicle.passengers.remove(this);
            vehicle = null;
        }
    }
    public void ejectPassengers() { for (Entity p : getPassengers()) p.stopRiding(); }
    public Vec3 getPassengerRidingPosition(Entity e) { return position().add(0, getBbHeight(), 0); }

    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }
    /**
     * Saves only the UUID, subclass data and persistent data, and load reads only these, whereas
     * the game also saves position, motion and rotation.
     */
    public CompoundTag saveWithoutId(CompoundTag tag) {
        tag.putUUID("UUID", uuid);
        addAdditionalSaveData(tag);
        if (persistentData != null) tag.put("NeoForgeData", persistentData.copy());
        return tag;
    }
    public void load(CompoundTag tag) {
        if (tag.hasUUID("UUID")) uuid = tag.getUUID("UUID");
        if (tag.contains("NeoForgeData")) persistentData = tag.getCompound("NeoForgeData");
        readAdditionalSaveData(tag);
    }

    public Component getName() {
        net.minecraft.resources.ResourceLocation key = net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(type);
        return Component.translatable(key == null ? "entity.unknown" : key.toLanguageKey("entity"));
    }
    public Component getDisplayName() { return getName(); }
    public Component getCustomName() { return null; }
    public boolean hasCustomName() { return false; }
    /**
     * Ignores its argument, so getCustomName stays null, unlike the game, which stores the name.
     */
    public void setCustomName(Component name) { }
    public void sendSystemMessage(Component message) { }
    public void playSound(SoundEvent sound, float volume, float pitch) {
        level.playSound(null, x, y, z, sound, net.minecraft.sounds.SoundSource.NEUTRAL, volume, pitch);
    }

    @Override public String toString() {
        return getClass().getSimpleName() + "['" + getName().getString() + "'/" + id + ", " + level + ", x=" + x + ", y=" + y + ", z=" + z + "]";
    }

    public enum RemovalReason {
        KILLED(true, false), DISCARDED(true, false), UNLOADED_TO_CHUNK(false, true), UNLOADED_WITH_PLAYER(false, false), CHANGED_DIMENSION(false, false);

        private final boolean destroy;
        private final boolean save;

        RemovalReason(boolean destroy, boolean save) {
            this.destroy = destroy;
            this.save = save;
        }

        public boolean shouldDestroy() { return destroy; }
        public boolean shouldSave() { return save; }
    }
}
