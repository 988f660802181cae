// Stand-in for Minecraft: which screen opens for which menu type.
package net.minecraft.client.gui.screens;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

public final class MenuScreens {
    public static final Map<MenuType<?>, ScreenConstructor<?, ?>> SCREENS = new HashMap<>();

    private MenuScreens() {
    }

    @FunctionalInterface
    public interface ScreenConstructor<T extends AbstractContainerMenu, U extends Screen & MenuAccess<T>> {
        U create(T menu, Inventory inventory, Component title);
    }

    /** Opens the registered screen for a menu the server opened. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void create(AbstractContainerMenu menu, Minecraft mc, Component title) {
        ScreenConstructor constructor = SCREENS.get(menu.getType());
        // An unregistered menu type is dropped silently here, where Minecraft logs a warning
        // before returning.
        if (constructor == null) return;
        mc.player.containerMenu = menu;
        mc.setScreen((Screen) constructor.create(menu, mc.player.getInventory(), title));
    }
}
