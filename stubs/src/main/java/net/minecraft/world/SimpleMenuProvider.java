// Stand-in for Minecraft: a menu provider from a constructor and a title.
package net.minecraft.world;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

public record SimpleMenuProvider(MenuConstructor constructor, Component title) implements MenuProvider {
    @Override public Component getDisplayName() { return title; }
    @Override public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) { return constructor.createMenu(id, inventory, player); }

    /**
     * This interface is nested in the record here, whereas Minecraft's MenuConstructor is a
     * separate interface in net.minecraft.world.inventory.
     */
    @FunctionalInterface
    public interface MenuConstructor {
        AbstractContainerMenu createMenu(int id, Inventory inventory, Player player);
    }
}
