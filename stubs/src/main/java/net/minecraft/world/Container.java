// Stand-in for Minecraft: a numbered set of item slots.
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

public interface Container {
    int getContainerSize();
    ItemStack getItem(int slot);
    void setItem(int slot, ItemStack stack);

    default ItemStack removeItem(int slot, int count) {
        ItemStack have = getItem(slot);
        ItemStack taken = have.split(count);
        setItem(slot, have.isEmpty() ? ItemStack.EMPTY : have);
        return taken;
    }

    default boolean isEmpty() {
        for (int i = 0; i < getContainerSize(); i++) if (!getItem(i).isEmpty()) return false;
        return true;
    }

    /**
     * Does nothing here, while the game's interface leaves it abstract.
     */
    default void setChanged() { }
}
