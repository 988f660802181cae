// Stand-in for Create: the Create items the mod looks for, registered under "create"; the wrench is in c:tools/wrench and works IWrenchable blocks.
package com.simibubi.create;

import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagData;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;

public final class AllItems {
    public static final Supplier<Item> WRENCH = wrench();

    private AllItems() {
    }

    private static Supplier<Item> wrench() {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("create", "wrench");
        Item wrench = Registry.register(BuiltInRegistries.ITEM, id, new com.simibubi.create.content.equipment.wrench.WrenchItem(new Item.Properties().stacksTo(1)));
        TagData.add(TagKey.create(Registries.ITEM, ResourceLocation.fromNamespaceAndPath("c", "tools/wrench")), id);
        return () -> wrench;
    }
}
