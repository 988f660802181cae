// Stand-in for Minecraft: an entity with health, hands and what it wears.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    private float health = 20;
    protected ItemStack mainHand = ItemStack.EMPTY;
    protected ItemStack offHand = ItemStack.EMPTY;
    private final java.util.Map<EquipmentSlot, ItemStack> worn = new java.util.EnumMap<>(EquipmentSlot.class);
    public int hurtTime;
    public int deathTime;
    public float yBodyRot, yHeadRot;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) { }
    @Override protected void readAdditionalSaveData(CompoundTag tag) { health = tag.contains("Health") ? tag.getFloat("Health") : health; }
    @Override protected void addAdditionalSaveData(CompoundTag tag) { tag.putFloat("Health", health); }

    public float getHealth() { return health; }
    public void setHealth(float v) { health = Math.max(0, Math.min(v, getMaxHealth())); }
    /**
     * Fixed at 20 in this stub, while Minecraft reads the maximum-health attribute.
     */
    public float getMaxHealth() { return 20; }
    public void heal(float v) { setHealth(health + v); }
    @Override public boolean isAlive() { return !isRemoved() && health > 0; }
    public boolean isDeadOrDying() { return health <= 0; }

    /**
     * Armor and effects never reduce damage here, and repeat hits are not ignored during the short
     * invulnerability that Minecraft gives after a hit.
     */
    @Override public boolean hurt(DamageSource source, float amount) {
        if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.EntityInvulnerabilityCheckEvent(
                this, source, isInvulnerableTo(source))).isInvulnerable() || !isAlive()) return false;
        if (amount <= 0) return true;
        health = Math.max(0, health - amount);
        hurtTime = 10;
        if (health <= 0) {
            die(source);
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.living.LivingDeathEvent(this, source));
        }
        return true;
    }

    /**
     * Does nothing here, while Minecraft's drops loot and credits the killer.
     */
    public void die(DamageSource source) { }

    public ItemStack getItemInHand(InteractionHand hand) { return hand == InteractionHand.MAIN_HAND ? mainHand : offHand; }
    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.MAIN_HAND) mainHand = stack;
        else offHand = stack;
    }
    public ItemStack getMainHandItem() { return mainHand; }
    public ItemStack getOffhandItem() { return offHand; }
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return slot == EquipmentSlot.MAINHAND ? mainHand : slot == EquipmentSlot.OFFHAND ? offHand : worn.getOrDefault(slot, ItemStack.EMPTY);
    }
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        if (slot == EquipmentSlot.MAINHAND) mainHand = stack;
        else if (slot == EquipmentSlot.OFFHAND) offHand = stack;
        else worn.put(slot, stack);
    }
    public void swing(InteractionHand hand) { }
    public void swing(InteractionHand hand, boolean broadcast) { }
    /**
     * Fixed at false in this stub, while Minecraft reports the real state and active effects.
     */
    public boolean isFallFlying() { return false; }
    public boolean isSleeping() { return false; }
    public boolean hasEffect(Object effect) { return false; }
    /**
     * Adds the raw direction times strength. Minecraft normalises the direction, halves the
     * current motion and applies knockback resistance.
     */
    public void knockback(double strength, double x, double z) {
        if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent(this)).isCanceled()) return;
        push(-x * strength, strength / 2, -z * strength);
    }
    /** Drops from the target to the ground below it and goes there if the body fits; false if there is no such place. */
    public boolean randomTeleport(double x, double y, double z, boolean particles) {
        net.minecraft.world.level.Level level = level();
        net.minecraft.core.BlockPos at = net.minecraft.core.BlockPos.containing(x, y, z);
        while (at.getY() > level.getMinBuildHeight() && !level.getBlockState(at.below()).blocksMotion()) at = at.below();
        if (at.getY() <= level.getMinBuildHeight()) return false;
        for (int up = 0; up < Math.ceil(getBbHeight()); up++)
            if (level.getBlockState(at.above(up)).blocksMotion()) return false;
        teleportTo(x, at.getY(), z);
        return true;
    }
    @Override public boolean isPickable() { return !isRemoved(); }
    public net.minecraft.util.RandomSource getRandom() { return level().getRandom(); }
}
