// Stand-in for NeoForge: a plain list of item slots.
package net.neoforged.neoforge.items;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

public class ItemStackHandler implements IItemHandlerModifiable {
    protected NonNullList<ItemStack> stacks;

    public ItemStackHandler() { this(1); }
    public ItemStackHandler(int size) { stacks = NonNullList.withSize(size, ItemStack.EMPTY); }

    public void setSize(int size) { stacks = NonNullList.withSize(size, ItemStack.EMPTY); }
    @Override public int getSlots() { return stacks.size(); }
    /**
     * No slot range is checked here or in the other slot methods, so a bad slot fails inside the
     * list; NeoForge checks first and throws its own RuntimeException.
     */
    @Override public ItemStack getStackInSlot(int slot) { return stacks.get(slot); }
    @Override public void setStackInSlot(int slot, ItemStack stack) { stacks.set(slot, stack); onContentsChanged(slot); }
    @Override public int getSlotLimit(int slot) { return 99; }
    protected int getStackLimit(int slot, ItemStack stack) { return Math.min(getSlotLimit(slot), stack.getMaxStackSize()); }
    @Override public boolean isItemValid(int slot, ItemStack stack) { return true; }

    @Override public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        if (stack.isEmpty() || !isItemValid(slot, stack)) return stack;
        ItemStack have = stacks.get(slot);
        int limit = getStackLimit(slot, stack);
        if (!have.isEmpty()) {
            if (!ItemStack.isSameItemSameComponents(stack, have)) return stack;
            limit -= have.getCount();
        }
        if (limit <= 0) return stack;
        boolean tooMany = stack.getCount() > limit;
        if (!simulate) {
            if (have.isEmpty()) stacks.set(slot, tooMany ? stack.copyWithCount(limit) : stack.copy());
            else have.grow(tooMany ? limit : stack.getCount());
            onContentsChanged(slot);
        }
        return tooMany ? stack.copyWithCount(stack.getCount() - limit) : ItemStack.EMPTY;
    }

    @Override public ItemStack extractItem(int slot, int amount, boolean simulate) {
        if (amount == 0) return ItemStack.EMPTY;
        ItemStack have = stacks.get(slot);
        if (have.isEmpty()) return ItemStack.EMPTY;
        int take = Math.min(amount, have.getMaxStackSize());
        if (have.getCount() <= take) {
            if (!simulate) {
                stacks.set(slot, ItemStack.EMPTY);
                onContentsChanged(slot);
                return have;
            }
            return have.copy();
        }
        if (!simulate) {
            stacks.set(slot, have.copyWithCount(have.getCount() - take));
            onContentsChanged(slot);
        }
        return have.copyWithCount(take);
    }

    public CompoundTag serializeNBT(HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (int i = 0; i < stacks.size(); i++) {
            if (stacks.get(i).isEmpty()) continue;
            CompoundTag t = (CompoundTag) stacks.get(i).save(registries);
            t.putInt("Slot", i);
            list.add(t);
        }
        CompoundTag nbt = new CompoundTag();
        nbt.put("Items", list);
        nbt.putInt("Size", stacks.size());
        return nbt;
    }

    public void deserializeNBT(HolderLookup.Provider registries, CompoundTag nbt) {
        setSize(nbt.contains("Size") ? nbt.getInt("Size") : stacks.size());
        ListTag list = nbt.getList("Items", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.getCompound(i);
            int slot = t.getInt("Slot");
            if (slot >= 0 && slot < stacks.size()) stacks.set(slot, ItemStack.parseOptional(registries, t));
        }
        onLoad();
    }

    protected void onLoad() { }
    protected void onContentsChanged(int slot) { }
}
