// Stand-in for NeoForge: a menu slot backed by an item handler.
package net.neoforged.neoforge.items;

import net.minecraft.world.Container;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Unlike NeoForge, this leaves mayPickup and getMaxStackSize(ItemStack) to vanilla Slot instead of
 * asking the handler.
 */
public class SlotItemHandler extends Slot {
    private final IItemHandler handler;
    private final int index;

    public SlotItemHandler(IItemHandler handler, int index, int x, int y) {
        super(new Container() {
            @Override public int getContainerSize() { return handler.getSlots(); }
            @Override public ItemStack getItem(int slot) { return handler.getStackInSlot(slot); }
            @Override public void setItem(int slot, ItemStack stack) { ((IItemHandlerModifiable) handler).setStackInSlot(slot, stack); }
        }, index, x, y);
        this.handler = handler;
        this.index = index;
    }

    public IItemHandler getItemHandler() { return handler; }
    @Override public boolean mayPlace(ItemStack stack) { return !stack.isEmpty() && handler.isItemValid(index, stack); }
    @Override public int getMaxStackSize() { return handler.getSlotLimit(index); }
    @Override public ItemStack remove(int amount) { return handler.extractItem(index, amount, false); }
}
