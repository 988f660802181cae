// Stand-in for Curios: an entity's curio slots.
package top.theillusivec4.curios.api.type.capability;

import java.util.Optional;

import net.minecraft.world.item.Item;

import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

public interface ICuriosItemHandler {
    boolean isEquipped(Item item);

    /** Puts {@code stack} in slot {@code index} of the slot type {@code identifier} (e.g. "head"), if the entity has it. */
    void setEquippedCurio(String identifier, int index, net.minecraft.world.item.ItemStack stack);

    /** The entity's slots of one type; empty if it has none of that type. */
    Optional<ICurioStacksHandler> getStacksHandler(String identifier);
}
