// Stand-in for Minecraft: a stack of items with its data components.
package net.minecraft.world.item;

import java.util.Optional;

import io.netty.buffer.ByteBuf;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ItemLike;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);
    /**
     * Items are written as their registry key string and components as NBT, where Minecraft sends
     * a numeric registry id and a component patch.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC = StreamCodec.of(
            (buf, stack) -> {
                if (stack.isEmpty()) {
                    FriendlyByteBuf.writeVarInt(buf, 0);
                    return;
                }
                FriendlyByteBuf.writeVarInt(buf, stack.count);
                buf.writeUtf(BuiltInRegistries.ITEM.getKey(stack.item).toString());
                buf.writeNbt(stack.componentsTag());
            },
            buf -> {
                int count = FriendlyByteBuf.readVarInt(buf);
                if (count <= 0) return EMPTY;
                ItemStack s = new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(buf.readUtf())), count);
                s.readComponents(buf.readNbt());
                return s;
            });
    /**
     * This is the optional codec itself, so empty stacks pass, where Minecraft's STREAM_CODEC
     * refuses an empty stack.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> STREAM_CODEC = OPTIONAL_STREAM_CODEC;

    private final Item item;
    private int count;
    private final DataComponentMap components;

    public ItemStack(ItemLike item) { this(item, 1); }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
        this.components = this.item == null ? new DataComponentMap() : this.item.components().copy();
    }

    private ItemStack(Item item, int count, DataComponentMap components) {
        this.item = item;
        this.count = count;
        this.components = components;
    }

    public boolean isEmpty() { return item == null || item == Items.AIR || count <= 0; }
    public Item getItem() { return isEmpty() ? Items.AIR : item; }
    public int getCount() { return isEmpty() ? 0 : count; }
    public void setCount(int n) { count = n; }
    public void grow(int n) { count += n; }
    public void shrink(int n) { count -= n; }
    public void consume(int n, net.minecraft.world.entity.LivingEntity entity) {
        if (!(entity instanceof net.minecraft.world.entity.player.Player p) || !p.isCreative()) shrink(n);
    }
    /**
     * Without a max stack size component this falls back to the item's default, or 64 when empty,
     * where Minecraft's getOrDefault gives 1.
     */
    public int getMaxStackSize() {
        Integer max = components.get(DataComponents.MAX_STACK_SIZE);
        return max != null ? max : isEmpty() ? 64 : item.getDefaultMaxStackSize();
    }
    public boolean isStackable() { return getMaxStackSize() > 1; }
    public boolean is(Item other) { return getItem() == other; }
    public boolean is(net.minecraft.tags.TagKey<Item> tag) { return net.minecraft.tags.TagData.contains(tag, BuiltInRegistries.ITEM.getKey(getItem())); }
    public boolean is(net.minecraft.core.Holder<Item> holder) { return getItem() == holder.value(); }

    public ItemStack copy() { return isEmpty() ? EMPTY : new ItemStack(item, count, components.copy()); }
    public ItemStack copyWithCount(int n) {
        if (isEmpty()) return EMPTY;
        ItemStack s = copy();
        s.setCount(n);
        return s;
    }
    public ItemStack copyAndClear() {
        ItemStack s = copy();
        setCount(0);
        return s;
    }
    public ItemStack split(int n) {
        int take = Math.min(n, count);
        ItemStack s = copyWithCount(take);
        shrink(take);
        return s;
    }

    public DataComponentMap getComponents() { return components; }
    public <T> T get(DataComponentType<? extends T> type) { return components.get(type); }
    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T v = components.get(type);
        return v == null ? fallback : v;
    }
    public boolean has(DataComponentType<?> type) { return components.has(type); }
    public <T> T set(DataComponentType<? super T> type, T value) {
        @SuppressWarnings("unchecked") T old = (T) components.get(type);
        components.set(type, value);
        return old;
    }
    @SuppressWarnings("unchecked")
    public <T> T remove(DataComponentType<? extends T> type) { return (T) components.remove(type); }
    public <T> T update(DataComponentType<T> type, T fallback, java.util.function.UnaryOperator<T> f) {
        return set(type, f.apply(getOrDefault(type, fallback)));
    }

    public Component getHoverName() {
        Component custom = components.get(DataComponents.CUSTOM_NAME);
        if (custom != null) return custom;
        Component name = components.get(DataComponents.ITEM_NAME);
        return name != null ? name : getItem().getName(this);
    }
    /**
     * Returns the bare hover name, where Minecraft wraps it in square brackets with rarity colour
     * and a hover tooltip.
     */
    public Component getDisplayName() { return getHoverName(); }
    public String getDescriptionId() { return getItem().getDescriptionId(this); }

    public static boolean isSameItem(ItemStack a, ItemStack b) { return a.getItem() == b.getItem(); }
    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        return a.getItem() == b.getItem() && (a.isEmpty() && b.isEmpty() || a.components.equals(b.components));
    }
    public static boolean matches(ItemStack a, ItemStack b) { return a.getCount() == b.getCount() && isSameItemSameComponents(a, b); }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private CompoundTag componentsTag() {
        CompoundTag tag = new CompoundTag();
        for (DataComponentType type : BuiltInRegistries.DATA_COMPONENT_TYPE) {
            Object v = components.get(type);
            // A default component removed from the stack is not written, unlike Minecraft's
            // component patch, which records removals.
            if (v == null || type.codec() == null || java.util.Objects.equals(item.components().get(type), v)) continue;
            type.codec().encodeStart(NbtOps.INSTANCE, v).result()
                    .ifPresent(t -> tag.put(BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type).toString(), (Tag) t));
        }
        return tag;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void readComponents(CompoundTag tag) {
        for (String key : tag.getAllKeys()) {
            DataComponentType type = BuiltInRegistries.DATA_COMPONENT_TYPE.get(ResourceLocation.parse(key));
            if (type != null && type.codec() != null) type.codec().parse(NbtOps.INSTANCE, tag.get(key)).result().ifPresent(v -> components.set(type, v));
        }
    }

    /**
     * An empty stack is saved as air with count 0, where Minecraft throws instead.
     */
    public Tag save(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        tag.putString("id", BuiltInRegistries.ITEM.getKey(getItem()).toString());
        tag.putInt("count", getCount());
        CompoundTag comps = componentsTag();
        if (!comps.isEmpty()) tag.put("components", comps);
        return tag;
    }

    public Tag saveOptional(HolderLookup.Provider registries) { return isEmpty() ? new CompoundTag() : save(registries); }

    public static Optional<ItemStack> parse(HolderLookup.Provider registries, Tag tag) {
        if (!(tag instanceof CompoundTag c) || !c.contains("id")) return Optional.empty();
        Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(c.getString("id")));
        if (item == null) return Optional.empty();
        // The count is taken as stored with no range check, where Minecraft's codec keeps it
        // between 1 and 99.
        ItemStack s = new ItemStack(item, c.contains("count") ? c.getInt("count") : 1);
        s.readComponents(c.getCompound("components"));
        return Optional.of(s);
    }

    public static ItemStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
        return tag.isEmpty() ? EMPTY : parse(registries, tag).orElse(EMPTY);
    }

    @Override public String toString() { return getCount() + " " + getItem(); }
}
