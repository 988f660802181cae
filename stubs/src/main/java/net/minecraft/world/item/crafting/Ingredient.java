// Stand-in for Minecraft: what a recipe slot accepts (items or an item tag).
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagData;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public final class Ingredient implements Predicate<ItemStack> {
    public static final Ingredient EMPTY = new Ingredient(List.of(), null);
    private static final Codec<Ingredient> ONE = Codec.STRING.fieldOf("item").codec().xmap(
            id -> new Ingredient(List.of(BuiltInRegistries.ITEM.get(ResourceLocation.parse(id))), null),
            i -> String.valueOf(BuiltInRegistries.ITEM.getKey(i.items.get(0))));
    private static final Codec<Ingredient> TAG = Codec.STRING.fieldOf("tag").codec().xmap(
            id -> new Ingredient(List.of(), TagKey.create(Registries.ITEM, ResourceLocation.parse(id))),
            i -> i.tag.location().toString());
    /**
     * Only a single object with item or tag is read, where Minecraft also accepts an array of such
     * entries.
     */
    public static final Codec<Ingredient> CODEC = Codec.withAlternative(ONE, TAG);
    public static final Codec<Ingredient> CODEC_NONEMPTY = CODEC.validate(i -> i.isEmpty() ? DataResult.error(() -> "Empty ingredient") : DataResult.success(i));
    public static final StreamCodec<RegistryFriendlyByteBuf, Ingredient> CONTENTS_STREAM_CODEC = StreamCodec.of(
            (buf, i) -> {
                List<Item> items = i.itemList();
                buf.writeVarInt(items.size());
                for (Item it : items) buf.writeUtf(BuiltInRegistries.ITEM.getKey(it).toString());
            },
            buf -> {
                int n = buf.readVarInt();
                List<Item> items = new ArrayList<>();
                for (int k = 0; k < n; k++) items.add(BuiltInRegistries.ITEM.get(ResourceLocation.parse(buf.readUtf())));
                return new Ingredient(items, null);
            });

    private final List<Item> items;
    private final TagKey<Item> tag;

    private Ingredient(List<Item> items, TagKey<Item> tag) {
        this.items = items;
        this.tag = tag;
    }

    public static Ingredient of(ItemLike... items) {
        List<Item> l = new ArrayList<>();
        for (ItemLike i : items) l.add(i.asItem());
        return new Ingredient(l, null);
    }

    public static Ingredient of(TagKey<Item> tag) { return new Ingredient(List.of(), tag); }

    private List<Item> itemList() {
        if (tag == null) return items;
        List<Item> l = new ArrayList<>();
        for (ResourceLocation id : TagData.entries(tag)) l.add(BuiltInRegistries.ITEM.get(id));
        return l;
    }

    public ItemStack[] getItems() { return itemList().stream().map(ItemStack::new).toArray(ItemStack[]::new); }
    public boolean isEmpty() { return itemList().isEmpty(); }
    /**
     * An empty ingredient never matches here, while Minecraft's empty ingredient matches an empty
     * stack.
     */
    @Override public boolean test(ItemStack stack) { return stack != null && itemList().contains(stack.getItem()); }
}
