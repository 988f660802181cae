// Stand-in for Minecraft: a player's inventory (36 slots; the selected one is the main hand).
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

public class Inventory implements net.minecraft.world.Container {
    public final List<ItemStack> items = new ArrayList<>();
    public int selected;
    public final Player player;

    public Inventory(Player player) {
        this.player = player;
        for (int i = 0; i < 36; i++) items.add(ItemStack.EMPTY);
    }

    public ItemStack getSelected() { return player.getItemInHand(InteractionHand.MAIN_HAND); }
    /**
     * Holds only the 36 main slots, while Minecraft's inventory also holds armor and offhand, 41
     * in all.
     */
    public int getContainerSize() { return items.size(); }
    public ItemStack getItem(int i) { return i == selected ? getSelected() : items.get(i); }
    public void setItem(int i, ItemStack stack) {
        if (i == selected) player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        else items.set(i, stack);
    }

    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) return false;
        for (int i = 0; i < items.size() && !stack.isEmpty(); i++) {
            ItemStack have = getItem(i);
            if (!have.isEmpty() && ItemStack.isSameItemSameComponents(have, stack) && have.getCount() < have.getMaxStackSize()) {
                int move = Math.min(stack.getCount(), have.getMaxStackSize() - have.getCount());
                have.grow(move);
                stack.shrink(move);
            }
        }
        for (int i = 0; i < items.size() && !stack.isEmpty(); i++) {
            if (getItem(i).isEmpty()) {
                setItem(i, stack.copy());
                stack.setCount(0);
            }
        }
        return stack.isEmpty();
    }

    public void placeItemBackInInventory(ItemStack stack) {
        if (!add(stack) && !stack.isEmpty()) player.drop(stack, false);
    }

    public int countItem(net.minecraft.world.item.Item item) {
        int n = 0;
        for (int i = 0; i < items.size(); i++) if (getItem(i).is(item)) n += getItem(i).getCount();
        return n;
    }

    public boolean contains(ItemStack stack) {
        for (int i = 0; i < items.size(); i++) if (ItemStack.isSameItem(getItem(i), stack)) return true;
        return false;
    }
}
