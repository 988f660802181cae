package uk.co.quaronix.aerowarptics.compat.curios;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;

import top.theillusivec4.curios.api.CuriosApi;

/**
 * The Curios API calls, kept apart from {@link CuriosBridge} so they are only loaded once
 * {@code CuriosBridge.loaded()} has come back true.
 */
final class CuriosSlots {

    private CuriosSlots() {}

    /** Whether {@code goggles} are equipped in any Curios slot of {@code entity}. */
    static boolean wears(LivingEntity entity, Item goggles) {
        // An entity with no Curios inventory gives an empty Optional and counts as not wearing the
        // goggles.
        return CuriosApi.getCuriosInventory(entity).map(inventory -> inventory.isEquipped(goggles)).orElse(false);
    }
}
