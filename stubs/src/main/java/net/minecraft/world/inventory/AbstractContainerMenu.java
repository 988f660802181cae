// Stand-in for Minecraft: a menu with slots, shared by server and client.
package net.minecraft.world.inventory;

import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public final NonNullList<Slot> slots = NonNullList.create();
    public final int containerId;
    private final MenuType<?> menuType;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() { return menuType; }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    public Slot getSlot(int i) { return slots.get(i); }
    public abstract boolean stillValid(Player player);
    public abstract ItemStack quickMoveStack(Player player, int index);
    /**
     * Empty in this stub; Minecraft sends changed slots and data values to the menu's listeners.
     */
    public void broadcastChanges() { }
    public void removed(Player player) { }
    public boolean clickMenuButton(Player player, int id) { return false; }

    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
            for (int k = 0; k < end - start && !stack.isEmpty(); k++) {
                int i = reverse ? end - 1 - k : start + k;
                Slot slot = slots.get(i);
                ItemStack have = slot.getItem();
                if (pass == 0 && !have.isEmpty() && ItemStack.isSameItemSameComponents(have, stack)) {
                    int move = Math.min(stack.getCount(), slot.getMaxStackSize(have) - have.getCount());
                    if (move > 0) { have.grow(move); stack.shrink(move); slot.setChanged(); moved = true; }
                } else if (pass == 1 && have.isEmpty() && slot.mayPlace(stack)) {
                    int move = Math.min(stack.getCount(), slot.getMaxStackSize(stack));
                    slot.set(stack.split(move));
                    moved = true;
                }
            }
        }
        return moved;
    }
}
