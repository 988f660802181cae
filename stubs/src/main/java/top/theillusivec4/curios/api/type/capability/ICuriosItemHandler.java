// Stand-in for Curios: an entity's curio slots.
package top.theillusivec4.curios.api.type.capability;

import net.minecraft.world.item.Item;

public interface ICuriosItemHandler {
    boolean isEquipped(Item item);

    /** Puts {@code stack} in slot {@code index} of the slot type {@code identifier} (e.g. "head"). */
    void setEquippedCurio(String identifier, int index, net.minecraft.world.item.ItemStack stack);
}
