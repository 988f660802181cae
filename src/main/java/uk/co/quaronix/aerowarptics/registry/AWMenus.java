/*
 * Registers the collapse cradle menu type under the aerowarptics namespace, becoming available
 * after register attaches the deferred register to the mod event bus.
 */
package uk.co.quaronix.aerowarptics.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import uk.co.quaronix.aerowarptics.collapse.CollapseCradleMenu;

public final class AWMenus {
    public static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(Registries.MENU, "aerowarptics");

    /**
     * This factory form passes the client the extra data buffer the server writes when opening the
     * menu, which CollapseCradleMenu::client uses to build its client copy.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<CollapseCradleMenu>> COLLAPSE_CRADLE = MENUS.register("collapse_cradle",
            () -> IMenuTypeExtension.create(CollapseCradleMenu::client));

    private AWMenus() {
    }

    /**
     * Needs to run during mod construction so the menu type binds before use.
     */
    public static void register(IEventBus modEventBus) {
        MENUS.register(modEventBus);
    }
}
