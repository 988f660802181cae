// Stand-in for Curios: the API entry point: an entity's curio inventory, with the slots data gives its type, and which stacks a slot takes.
package top.theillusivec4.curios.api;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.UUID;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.ItemStackHandler;

import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

public final class CuriosApi {
    /** Each entity's slots, per slot type, by the entity's id: the client's copy of a player, which Curios keeps in
     * step with the server's, reads the same slots. */
    private static final Map<UUID, Map<String, IDynamicStackHandler>> INVENTORIES = new HashMap<>();

    private CuriosApi() {}

    /** The entity's curio inventory; empty when no data gives its type a slot. */
    public static Optional<ICuriosItemHandler> getCuriosInventory(LivingEntity entity) {
        if (entity == null) return Optional.empty();
        Map<String, IDynamicStackHandler> slots;
        synchronized (INVENTORIES) {
            slots = INVENTORIES.computeIfAbsent(entity.getUUID(), id -> slotsFor(BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType())));
        }
        if (slots.isEmpty()) return Optional.empty();
        return Optional.of(new ICuriosItemHandler() {
            @Override
            public boolean isEquipped(Item item) {
                for (IDynamicStackHandler stacks : slots.values())
                    for (int i = 0; i < stacks.getSlots(); i++) if (stacks.getStackInSlot(i).is(item)) return true;
                return false;
            }

            @Override
            public void setEquippedCurio(String identifier, int index, ItemStack stack) {
                IDynamicStackHandler stacks = slots.get(identifier);
                if (stacks != null && index < stacks.getSlots()) stacks.setStackInSlot(index, stack);
            }

            @Override
            public Optional<ICurioStacksHandler> getStacksHandler(String identifier) {
                IDynamicStackHandler stacks = slots.get(identifier);
                return stacks == null ? Optional.empty() : Optional.of(() -> stacks);
            }
        });
    }

    /** Whether the stack may go in the slot: it is in the item tag {@code curios:<slot>}. */
    public static boolean isStackValid(SlotContext slotContext, ItemStack stack) {
        return stack.is(TagKey.create(Registries.ITEM, ResourceLocation.fromNamespaceAndPath("curios", slotContext.identifier())));
    }

    /** The slots of every {@code data/<ns>/curios/entities/*.json} that names the entity type, one of each. */
    private static Map<String, IDynamicStackHandler> slotsFor(ResourceLocation type) {
        Map<String, IDynamicStackHandler> slots = new TreeMap<>();
        for (String file : host.Resources.list("data")) {
            if (type == null || !file.matches("data/[^/]+/curios/entities/[^/]+\\.json")) continue;
            JsonObject json = JsonParser.parseString(host.Resources.read(file)).getAsJsonObject();
            boolean named = false;
            for (JsonElement entity : json.getAsJsonArray("entities")) named |= ResourceLocation.parse(entity.getAsString()).equals(type);
            if (named) for (JsonElement slot : json.getAsJsonArray("slots")) slots.putIfAbsent(slot.getAsString(), new Stacks());
        }
        return slots;
    }

    private static final class Stacks extends ItemStackHandler implements IDynamicStackHandler {
    }
}
