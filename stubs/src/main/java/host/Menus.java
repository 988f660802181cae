// Stand-in host: opens a menu on the server and its copy on the client, as the game does for one player.
package host;

import java.util.OptionalInt;
import java.util.function.Consumer;

import io.netty.buffer.Unpooled;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.inventory.AbstractContainerMenu;

public final class Menus {
    private static int nextId;
    /** The client side of the open menu (made from the extra data), for the screen. */
    public static AbstractContainerMenu clientMenu;
    /** The title the server gave the open menu. */
    public static net.minecraft.network.chat.Component clientTitle = net.minecraft.network.chat.Component.empty();
    /** Set by the client host: opens the screen for a client menu. */
    public static Consumer<AbstractContainerMenu> screenOpener = m -> { };

    private Menus() {
    }

    public static OptionalInt open(ServerPlayer player, MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extra) {
        int id = ++nextId;
        AbstractContainerMenu menu = provider.createMenu(id, player.getInventory(), player);
        if (menu == null) return OptionalInt.empty();
        player.containerMenu = menu;
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), player.server.registryAccess());
        if (extra != null) extra.accept(buf);
        clientMenu = Client.makeMenu(menu.getType(), id, buf);
        clientTitle = provider.getDisplayName();
        if (clientMenu != null) screenOpener.accept(clientMenu);
        return OptionalInt.of(id);
    }
}
