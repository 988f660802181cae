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
    /** Each entity's curio slots, as a plain list of the stacks in them. */
    private static final Map<LivingEntity, List<ItemStack>> INVENTORIES = new WeakHashMap<>();

    private CuriosApi() {}

    /** Every living entity has a curio inventory here, empty until something is put in it. */
    public static Optional<ICuriosItemHandler> getCuriosInventory(LivingEntity entity) {
        if (entity == null) return Optional.empty();
        synchronized (INVENTORIES) {
            List<ItemStack> slots = INVENTORIES.computeIfAbsent(entity, e -> new ArrayList<>());
            return Optional.of(item -> slots.stream().anyMatch(stack -> stack.is(item)));
        }
    }
}
