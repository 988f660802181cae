// Stand-in for Curios: an entity's curio slots.
package top.theillusivec4.curios.api.type.capability;

import net.minecraft.world.item.Item;

public interface ICuriosItemHandler {
    boolean isEquipped(Item item);
}
