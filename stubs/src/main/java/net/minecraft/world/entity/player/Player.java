// Stand-in for Minecraft: a player.
package net.minecraft.world.entity.player;


import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final GameProfile profile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    public AbstractContainerMenu containerMenu;
    /**
     * Null in this stub, where Minecraft gives every player its own inventory menu.
     */
    public final AbstractContainerMenu inventoryMenu = null;

    protected Player(Level level, GameProfile profile) {
        super(EntityType.PLAYER, level);
        this.profile = profile;
        this.uuid = profile.getId();
    }

    public GameProfile getGameProfile() { return profile; }
    public Inventory getInventory() { return inventory; }

    /** Each tick the items carried get their inventory tick. */
    @Override
    public void tick() {
        super.tick();
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            net.minecraft.world.item.ItemStack stack = inventory.getItem(i);
            if (!stack.isEmpty()) stack.getItem().inventoryTick(stack, level(), this, i, i == inventory.selected);
        }
    }
    public Abilities getAbilities() { return abilities; }
    public boolean isCreative() { return abilities.instabuild; }
    @Override public boolean isSpectator() { return false; }
    @Override public Component getName() { return Component.literal(profile.getName()); }
    @Override public String toString() { return "Player[" + profile.getName() + "]"; }

    public void displayClientMessage(Component message, boolean actionBar) { }
    /** Whether use acts as the sneaking alternative (sneak-use). */
    public boolean isSecondaryUseActive() { return isShiftKeyDown(); }

    public ItemEntity drop(ItemStack stack, boolean randomly) {
        if (stack.isEmpty()) return null;
        ItemEntity e = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        e.setDefaultPickUpDelay();
        if (!level().isClientSide) level().addFreshEntity(e);
        return e;
    }

    /**
     * Ignores the held tool, unlike Minecraft, where the correct tool in the selected slot also
     * allows drops.
     */
    public boolean hasCorrectToolForDrops(net.minecraft.world.level.block.state.BlockState state) { return !state.requiresCorrectToolForDrops(); }
    public void awardStat(Object stat) { }
    public void awardStat(Object stat, int amount) { }
    public java.util.OptionalInt openMenu(net.minecraft.world.MenuProvider provider) { return java.util.OptionalInt.empty(); }
    /**
     * Leaves no menu open in this stub, where Minecraft falls back to the player's inventory menu.
     */
    public void closeContainer() { containerMenu = null; }
    public boolean mayBuild() { return abilities.mayBuild; }
    public boolean isLocalPlayer() { return false; }
    public net.minecraft.world.item.ItemCooldowns getCooldowns() { return cooldowns; }
    private final net.minecraft.world.item.ItemCooldowns cooldowns = new net.minecraft.world.item.ItemCooldowns();
}
