package uk.co.quaronix.aerowarptics.warpnet;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import host.Game;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.neoforged.neoforge.network.PacketDistributor;
import uk.co.quaronix.aerowarptics.client.screen.NetworkScreen;
import uk.co.quaronix.aerowarptics.network.ServerboundNetworkPacket;

/** The network panel asks the server the way the client does, and the answer reaches the panel. */
class NetworkPanelTest {
    private final Game game = Game.start();

    private static List<String> drawn(NetworkScreen screen) {
        GuiGraphics graphics = new GuiGraphics(427, 240);
        screen.render(graphics, 0, 0, 0);
        return graphics.drawn().stream().map(GuiGraphics.Drawn::label).toList();
    }

    @Test
    void aListOrderIsAnsweredWithThePanel() {
        game.command("/aerowarptics network create Lantern Dev");
        UUID id = WarpNetworkRegistry.get(game.server).byName("Lantern").id();
        NetworkScreen screen = new NetworkScreen(null, id);
        // Opening the panel asks for it; the order is sent again here as the client sends it.
        Minecraft.getInstance().setScreen(screen);
        PacketDistributor.sendToServer(ServerboundNetworkPacket.list(id));
        List<String> shown = drawn(screen);
        assertTrue(shown.contains("Lantern"), shown::toString);
        assertTrue(shown.contains("1 member(s)"), shown::toString);

        // A rename from the panel lands, and its notice comes back with the refreshed panel.
        PacketDistributor.sendToServer(ServerboundNetworkPacket.rename(id, "Lamp"));
        shown = drawn(screen);
        assertTrue(shown.contains("Lamp") && shown.contains("Renamed to Lamp."), shown::toString);
        Minecraft.getInstance().setScreen(null);
        game.command("/aerowarptics network disband Lamp");
    }
}
