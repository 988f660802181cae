/*
 * Lists the destinations of one navigation packet as buttons and, when one is pressed, sends that
 * anchor to the server for the packet's flight lever. The packet is never replaced, so the list
 * and status stay as they were when the screen opened. Widgets and text sit at fixed screen pixels
 * from the top-left corner.
 */
package uk.co.quaronix.aerowarptics.client.screen;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

import uk.co.quaronix.aerowarptics.drive.RiftDriveState;
import uk.co.quaronix.aerowarptics.network.ClientboundNavigationDataPacket;
import uk.co.quaronix.aerowarptics.network.ServerboundFlightLeverPacket;
import uk.co.quaronix.aerowarptics.util.AWLang;
import uk.co.quaronix.aerowarptics.warp.WarpQuote;

/**
 * Rift navigation: the drive's state and charge and a line per destination with its distance and
 * cost. Opened from a flight lever, picking a destination sets it on the lever.
 */
public class RiftNavigationScreen extends Screen {
    private final ClientboundNavigationDataPacket data;

    public RiftNavigationScreen(ClientboundNavigationDataPacket data) {
        super(AWLang.translate("gui.rift_navigation.title").component());
        this.data = data;
    }

    /** The drive this navigation is for. */
    public net.minecraft.core.BlockPos drivePos() {
        return data.drivePos();
    }

    @Override
    protected void init() {
        int y = 40;
        // Each quote becomes a 220-wide button, the buttons 22 pixels apart from y 40; its label
        // is built once here.
        for (WarpQuote quote : data.quotes()) {
            Component label = Component.literal(line(quote));
            addRenderableWidget(Button.builder(label, button -> pick(quote)).pos(10, y).width(220).build());
            y += 22;
        }
    }

    private String line(WarpQuote quote) {
        String where = quote.distance() < 0 ? AWLang.translate("gui.rift_navigation.other_dimension").string()
                : AWLang.distance(quote.distance());
        // The arrow marks the anchor the packet reports as selected, if any.
        String mark = data.selected().filter(quote.anchorId()::equals).isPresent() ? "> " : "";
        return mark + quote.name() + " - " + where + " - " + AWLang.percent((float) quote.cost())
                + (quote.failure().isFailure() ? " - " + AWLang.translate(quote.failure().translationKey()).string() : "");
    }

    private void pick(WarpQuote quote) {
        // Nothing is sent when the packet names no lever, but the screen closes either way.
        data.leverPos().ifPresent(lever -> PacketDistributor.sendToServer(ServerboundFlightLeverPacket.select(lever, quote.anchorId())));
        onClose();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // super.render draws the buttons first, so the text below lies over them.
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawString(font, getTitle().getString() + (data.shipName().isEmpty() ? "" : ": " + data.shipName()), 10, 10, 0xFFFFFF);
        // A refused access replaces both the drive state and the charge.
        String status = data.access().isFailure() ? AWLang.translate(data.access().translationKey()).string()
                : AWLang.translate(RiftDriveState.byIndex(data.state()).translationKey()).string() + " - "
                + AWLang.translate("gui.rift_drive.charge", AWLang.percent(data.charge())).string();
        graphics.drawString(font, status, 10, 24, 0xAAAAAA);
        // The none line takes the y where the first button would stand.
        if (data.quotes().isEmpty()) graphics.drawString(font, AWLang.translate("gui.rift_navigation.none").string(), 10, 40, 0xAAAAAA);
    }
}
