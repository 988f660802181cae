// Stand-in for Curios: the API entry point, giving an entity's curio inventory.
package top.theillusivec4.curios.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;

public final class CuriosApi {
    /** Each entity's curio slots: per slot type, the stacks in its slots. */
    private static final Map<LivingEntity, Map<String, List<ItemStack>>> INVENTORIES = new WeakHashMap<>();

    private CuriosApi() {}

    /** Every living entity has a curio inventory here, empty until something is put in it. */
    public static Optional<ICuriosItemHandler> getCuriosInventory(LivingEntity entity) {
        if (entity == null) return Optional.empty();
        synchronized (INVENTORIES) {
            Map<String, List<ItemStack>> slots = INVENTORIES.computeIfAbsent(entity, e -> new java.util.HashMap<>());
            return Optional.of(new ICuriosItemHandler() {
                @Override
                public boolean isEquipped(net.minecraft.world.item.Item item) {
                    return slots.values().stream().flatMap(List::stream).anyMatch(stack -> stack.is(item));
                }

                @Override
                public void setEquippedCurio(String identifier, int index, ItemStack stack) {
                    List<ItemStack> type = slots.computeIfAbsent(identifier, k -> new ArrayList<>());
                    while (type.size() <= index) type.add(ItemStack.EMPTY);
                    type.set(index, stack);
                }
            });
        }
    }
}
