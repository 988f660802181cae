/*
 * Shows a well head's state on the client from a panel packet and sends the player's orders back
 * to that well head's collar. The constructor takes the first packet. `init` builds the layout and
 * the two buttons, and `tick` sends a REFRESH order every ten ticks. Packets handed to `accept`
 * for the same collar replace `panel` through `update`. Rendering reads only `panel` and `layout`,
 * so each frame shows whichever packet arrived last. `tick` closes the screen once the player or
 * level is gone, or the player is more than 32 blocks from the collar.
 */
package uk.co.quaronix.aerowarptics.client.screen;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

import uk.co.quaronix.aerowarptics.network.ClientboundWellheadPanelPacket;
import uk.co.quaronix.aerowarptics.network.ServerboundWellheadOrderPacket;
import uk.co.quaronix.aerowarptics.util.AWLang;
import uk.co.quaronix.aerowarptics.wellhead.WellheadReactor;
import uk.co.quaronix.aerowarptics.wellhead.WellheadTier;

/**
 * The well head's panel: the strain gauge, the readouts, and the orders
 * there are to give it.
 */
public class RiftWellheadScreen extends Screen {

    /** The panel is polled this often while open. */
    private static final int REFRESH_TICKS = 10;

    /**
     * Opaque ARGB colours. The four named after strain bands are used both for the gauge segments
     * and for the heading line's colour.
     */
    private static final int TEXT = 0xFFE6DCF7;
    private static final int DIM = 0xFF9A8DB5;
    private static final int CALM = 0xFF3FA7A0;
    private static final int STRAINING = 0xFFD8C24A;
    private static final int TEARING = 0xFFE08A2E;
    private static final int CRITICAL = 0xFFD8402E;

    /**
     * Fixed from the first packet. It addresses every order, and `accept` matches incoming packets
     * against it.
     */
    private final BlockPos collar;
    private ClientboundWellheadPanelPacket panel;
    /**
     * A zero-sized placeholder until `init` computes the real layout, so the layout is never null.
     */
    private WellheadLayout layout = new WellheadLayout(0, 0);
    /**
     * Kept so `update` can relabel it. It is null until `init` runs, hence the null check there.
     */
    private Button hatch;
    /**
     * Ticks since the screen opened, used only to pace the refresh orders.
     */
    private int age;

    public RiftWellheadScreen(ClientboundWellheadPanelPacket panel) {
        super(AWLang.translate("gui.rift_wellhead.title").component());
        this.collar = panel.collar();
        this.panel = panel;
    }

    public BlockPos collar() {
        return collar;
    }

    /**
     * Only the hatch label is cached in a widget, so it is the only thing relabelled here;
     * everything else is read from `panel` each frame.
     */
    public void update(ClientboundWellheadPanelPacket panel) {
        this.panel = panel;
        if (hatch != null) {
            hatch.setMessage(hatchLabel());
        }
    }

    /**
     * The label names the action the button will take, so a shut hatch shows the "open" key and an
     * open one shows "shut".
     */
    private Component hatchLabel() {
        return AWLang.translate(panel.hatchShut()
                        ? "gui.rift_wellhead.hatch.open"
                        : "gui.rift_wellhead.hatch.shut")
                .component();
    }

    private void order(ServerboundWellheadOrderPacket.Order order) {
        PacketDistributor.sendToServer(new ServerboundWellheadOrderPacket(collar, order));
    }

    @Override
    protected void init() {
        // `init` runs again on every resize, so the layout is rebuilt before any button is placed.
        // Each `int[]` is passed as x, y, width and height.
        layout = WellheadLayout.in(width, height);

        int[] scram = layout.scramButton();
        addRenderableWidget(AWButton.builder(
                        AWLang.translate("gui.rift_wellhead.scram").component(),
                        b -> order(ServerboundWellheadOrderPacket.Order.SCRAM))
                .bounds(scram[0], scram[1], scram[2], scram[3]).build());

        int[] at = layout.hatchButton();
        hatch = addRenderableWidget(AWButton.builder(hatchLabel(),
                        b -> order(ServerboundWellheadOrderPacket.Order.HATCH))
                .bounds(at[0], at[1], at[2], at[3]).build());
    }

    @Override
    public void tick() {
        super.tick();
        Minecraft minecraft = Minecraft.getInstance();
        // `distSqr` compares squared distance, so 1024 is a 32-block reach.
        if (minecraft.player == null || minecraft.level == null
                || minecraft.player.blockPosition().distSqr(collar) > 1024) {
            onClose();
            return;
        }
        // Pre-increment, so the first REFRESH goes out at age 10 and then every ten ticks, twice a
        // second at the client's 20 ticks per second.
        if (++age % REFRESH_TICKS == 0) {
            order(ServerboundWellheadOrderPacket.Order.REFRESH);
        }
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running behind the panel.
        return false;
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int[] box = layout.panel();
        // The window is drawn 2 px outside the panel box on every side, and the gauge's inset 2 px
        // inside its own box.
        AWScreenStyle.windowAt(graphics, box[0] - 2, box[1] - 2, box[2] + 4, box[3] + 4);
        int[] gauge = layout.gauge();
        AWScreenStyle.inset(graphics, gauge[0] + 2, gauge[1] + 2, gauge[2] - 4, gauge[3] - 4);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Background and buttons are drawn first so the text and gauge land on top.
        super.render(graphics, mouseX, mouseY, partialTick);

        // Clamps an out-of-range tier from the packet. With four tiers, a value of 7 shows the
        // last tier and -1 shows the first.
        WellheadTier tier = WellheadTier.values()[Math.max(0,
                Math.min(WellheadTier.values().length - 1, panel.tier()))];
        WellheadReactor.Band band = WellheadReactor.Band.of(panel.strain());

        graphics.drawString(font, AWLang.translate("gui.rift_wellhead.heading_line",
                        AWLang.translate(tier.translationKey()).component(),
                        AWLang.translate(band.translationKey()).component()).component(),
                layout.textX(), layout.titleY(), colour(band), false);

        drawGradient(graphics);
        drawReadouts(graphics);
    }

    private void drawGradient(GuiGraphics graphics) {
        int[] gauge = layout.gauge();
        // The 0–1 strain scale is split at 0.35, 0.65 and 0.9. Each segment draws a faint track,
        // then lights up to the current strain.
        band(graphics, gauge, 0.0, 0.35, CALM);
        band(graphics, gauge, 0.35, 0.65, STRAINING);
        band(graphics, gauge, 0.65, 0.9, TEARING);
        band(graphics, gauge, 0.9, 1.0, CRITICAL);

        // The heading shows as two small ticks just above and below the gauge. The current strain
        // is a white needle 1 px taller than the gauge at each end.
        int ahead = layout.gaugeAt(panel.heading());
        graphics.fill(ahead - 1, gauge[1] - 2, ahead + 2, gauge[1], TEXT);
        graphics.fill(ahead - 1, gauge[1] + gauge[3], ahead + 2, gauge[1] + gauge[3] + 2, TEXT);

        int now = layout.gaugeAt(panel.strain());
        graphics.fill(now - 1, gauge[1] - 1, now + 2, gauge[1] + gauge[3] + 1, 0xFFFFFFFF);
    }

    private void band(GuiGraphics graphics, int[] gauge, double from, double to, int colour) {
        int left = layout.gaugeAt(from);
        int right = layout.gaugeAt(to);
        // Keeps the colour's RGB and forces alpha to 0x50 for the unlit track.
        graphics.fill(left, gauge[1], right, gauge[1] + gauge[3], (colour & 0x00FFFFFF) | 0x50000000);
        // The lit end is the needle, capped at the segment's right edge. If the needle is at x 120
        // in a segment spanning 100–150, x 100–120 is lit. A needle left of the segment lights
        // nothing.
        int lit = Math.min(right, layout.gaugeAt(panel.strain()));
        if (lit > left) {
            graphics.fill(left, gauge[1], lit, gauge[1] + gauge[3], colour);
        }
    }

    private void drawReadouts(GuiGraphics graphics) {
        // Each row feeds two arguments into its translation key. Only row 0 is drawn in the
        // brighter colour.
        row(graphics, 0, "gui.rift_wellhead.strain", percent(panel.strain()),
                percent(panel.heading()));
        row(graphics, 1, "gui.rift_wellhead.yield", String.format(Locale.ROOT, "%.1f", panel.yield()),
                panel.storm() ? AWLang.translate("gui.rift_wellhead.storm").component().getString() : "");
        row(graphics, 2, "gui.rift_wellhead.gullet", AWLang.count(panel.matter()),
                AWLang.count(panel.gullet()));
        row(graphics, 3, "gui.rift_wellhead.tank", AWLang.count(panel.tank()),
                AWLang.count(panel.tankCapacity()));
        row(graphics, 4, "gui.rift_wellhead.rotation", percent(panel.speedShare()), "");
        row(graphics, 5, "gui.rift_wellhead.cage", panel.stabilisers() + " / " + panel.needed(),
                percent(panel.cageShare()));
        // A positive lockout switches to the locked frame text. The lockout count is passed either
        // way.
        row(graphics, 6, panel.lockout() > 0 ? "gui.rift_wellhead.frame_locked" : "gui.rift_wellhead.frame",
                percent(panel.integrity()), String.valueOf(panel.lockout()));
    }

    private void row(GuiGraphics graphics, int row, String key, Object a, Object b) {
        graphics.drawString(font, AWLang.translate(key, a, b).component(), layout.textX(),
                layout.rowY(row), row == 0 ? TEXT : DIM, false);
    }

    /**
     * Converts a 0–1 fraction to a whole percentage, e.g. 0.456 becomes "46".
     */
    private static String percent(float value) {
        return String.valueOf(Math.round(value * 100));
    }

    private static int colour(WellheadReactor.Band band) {
        return switch (band) {
            case CALM -> CALM;
            case STRAINING -> STRAINING;
            case TEARING -> TEARING;
            // Covers CRITICAL and any band not listed above.
            default -> CRITICAL;
        };
    }

    /** Updates the open panel for the same collar, or opens a new one when asked and no screen is up. */
    public static void accept(ClientboundWellheadPanelPacket packet) {
        Minecraft minecraft = Minecraft.getInstance();
        // A packet for another collar while this panel is up falls to the next branch and is
        // dropped, because a screen is open.
        if (minecraft.screen instanceof RiftWellheadScreen open && open.collar().equals(packet.collar())) {
            open.update(packet);
        } else if (packet.open() && minecraft.screen == null) {
            minecraft.setScreen(new RiftWellheadScreen(packet));
        }
    }
}
