/*
 * Shows one chart packet from the server and answers each choice with a serverbound packet; no
 * click edits the chart, which is only replaced through accept. Beside the chart the screen keeps
 * the picked anchor, that anchor's ground preview, whether the drop-down is open and its scroll.
 * Clicks are shifted into window pixels and tried in order: an open drop-down, the box, the filter
 * strip, then the buttons.
 */
package uk.co.quaronix.aerowarptics.client.screen;

import java.util.List;
import java.util.UUID;

import net.createmod.catnip.gui.AbstractSimiScreen;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.core.BlockPos;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

import uk.co.quaronix.aerowarptics.astrolabe.DestinationSurvey;
import uk.co.quaronix.aerowarptics.drive.RiftDriveTier;
import uk.co.quaronix.aerowarptics.network.ClientboundAstrolabeChartPacket;
import uk.co.quaronix.aerowarptics.network.ServerboundAstrolabePacket;
import uk.co.quaronix.aerowarptics.util.AWLang;
import uk.co.quaronix.aerowarptics.warp.WarpQuote;
import uk.co.quaronix.aerowarptics.warpnet.NetworkFilter;

/**
 * The astrolabe's chart: the drive and its reach, the standing course, a
 * network filter strip and a drop-down of anchors. Picking an anchor previews
 * its ground; Set course selects it for the drive; the hold button toggles
 * altitude hold; Network opens the filtered network's panel.
 */
@OnlyIn(Dist.CLIENT)
public class AstrolabeScreen extends AbstractSimiScreen {
    private static final int WIDTH = 240;
    private static final int HEIGHT = 200;
    private static final AWLayout.Rect STRIP = new AWLayout.Rect(10, 44, 150, 12);
    private static final AWLayout.Rect BOX = new AWLayout.Rect(10, 62, 220, 14);

    private ClientboundAstrolabeChartPacket chart;
    /** The anchor picked in the drop-down: previewed, and what Set course selects. */
    @Nullable private UUID chosen;
    /**
     * Cleared whenever a new anchor is picked, so a survey never shows under an anchor it was not
     * asked for.
     */
    @Nullable private DestinationSurvey preview;
    private boolean listOpen;
    private int scroll;

    public AstrolabeScreen(ClientboundAstrolabeChartPacket chart) {
        super(AWLang.translate("gui.astrolabe.title").component());
        this.chart = chart;
        this.chosen = chart.selected();
    }

    public BlockPos tablePos() {
        return chart.tablePos();
    }

    /** A fresh chart for this table. */
    public void accept(ClientboundAstrolabeChartPacket packet) {
        chart = packet;
        // The new chart may hold fewer quotes, so the old scroll is clamped to its size before the
        // list indexes with it.
        scroll = AWDropdown.clampScroll(scroll, packet.quotes().size());
        // A pick made in this screen survives a refresh; only an empty choice takes the chart's
        // selected anchor.
        if (chosen == null) chosen = packet.selected();
        // Reruns init, so the hold button's label and the flag it sends, and whether a Network
        // button exists, follow this chart.
        rebuildWidgets();
    }

    /** The ground round an anchor; kept only while that anchor is the one picked. */
    public void accept(ClientboundAstrolabeChartPacket.Preview packet) {
        // A survey for an earlier pick that arrives late is dropped; with nothing chosen,
        // equals(null) is false, so it is dropped too.
        if (packet.anchorId().equals(chosen)) preview = packet.survey();
    }

    @Override
    protected void init() {
        // Set before super.init, so the window is placed for this size before the buttons are laid
        // out from guiLeft and guiTop.
        setWindowSize(WIDTH, HEIGHT);
        super.init();
        int y = guiTop + HEIGHT - 26;
        addRenderableWidget(Button.builder(AWLang.translate("gui.astrolabe.set_course").component(), b -> select())
                .bounds(guiLeft + 10, y, 106, 18).build());
        // The label and the flag sent are both read from the chart as it was at init; the button
        // asks for the opposite of that hold and passes the current filter along.
        addRenderableWidget(Button.builder(AWLang.translate(chart.holdAltitude()
                        ? "gui.astrolabe.hold_on" : "gui.astrolabe.hold_off").component(), b -> send(
                        ServerboundAstrolabePacket.holdAltitude(chart.tablePos(), !chart.holdAltitude(), chart.filter())))
                .bounds(guiLeft + 124, y, 106, 18).build());
        if (chart.filter() != null) {
            UUID network = chart.filter();
            addRenderableWidget(Button.builder(AWLang.translate("gui.astrolabe.network").component(),
                    b -> minecraft.setScreen(new NetworkScreen(this, network)))
                    .bounds(guiLeft + 166, guiTop + 42, 64, 16).build());
        }
    }

    private void select() {
        if (chosen != null) send(ServerboundAstrolabePacket.select(chart.tablePos(), chosen, chart.filter()));
    }

    private static void send(ServerboundAstrolabePacket packet) {
        PacketDistributor.sendToServer(packet);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        double x = mouseX - guiLeft;
        double y = mouseY - guiTop;
        List<WarpQuote> quotes = chart.quotes();
        if (listOpen) {
            // Any click while the list is open closes it; a click on no option falls through to
            // the checks below, so it may still hit the box, the strip or a button.
            int option = AWDropdown.optionAt(AWDropdown.list(BOX, quotes.size()), x, y, scroll, quotes.size());
            listOpen = false;
            if (option >= 0) {
                chosen = quotes.get(option).anchorId();
                // The old survey belongs to another anchor, so it is cleared and a fresh one asked
                // for.
                preview = null;
                send(ServerboundAstrolabePacket.preview(chart.tablePos(), chosen));
                return true;
            }
        }
        if (BOX.contains(x, y)) {
            // The list only opens when there are quotes, and scrolls to show the picked one, or to
            // the top when that anchor is not in the list.
            listOpen = !quotes.isEmpty();
            scroll = AWDropdown.scrollToShow(Math.max(0, indexOf(chosen)), quotes.size());
            return true;
        }
        int side = NetworkFilterStrip.side(STRIP, x, y);
        // A negative side steps to the previous network and a positive one to the next; zero is a
        // miss.
        if (side != 0 && !chart.networks().isEmpty()) {
            UUID filter = side < 0 ? NetworkFilter.previous(chart.networks(), chart.filter())
                    : NetworkFilter.next(chart.networks(), chart.filter());
            // The filter on screen only changes when a new chart comes through accept.
            send(ServerboundAstrolabePacket.open(chart.tablePos(), filter));
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (!listOpen) return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
        // One row per notch whatever the amount: a scrollY of 2.5 at scroll 4 gives 3, which is
        // then clamped to the quote count.
        scroll = AWDropdown.clampScroll(scroll - (int) Math.signum(scrollY), chart.quotes().size());
        return true;
    }

    private int indexOf(@Nullable UUID anchor) {
        List<WarpQuote> quotes = chart.quotes();
        // Gives -1 when the anchor is null or absent, since equals on a null argument is false.
        for (int i = 0; i < quotes.size(); i++) if (quotes.get(i).anchorId().equals(anchor)) return i;
        return -1;
    }

    @Override
    protected void renderWindow(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        int x = guiLeft + 10;
        graphics.drawString(font, title.getString() + (chart.shipName().isEmpty() ? "" : ": " + chart.shipName()),
                x, guiTop + 6, 0xFFFFFF);
        graphics.drawString(font, status(), x, guiTop + 18, 0xAAAAAA);
        String course = chart.label().isEmpty() ? AWLang.translate("gui.astrolabe.no_course").string()
                : AWLang.translate("gui.astrolabe.course", chart.label()).string();
        graphics.drawString(font, course, x, guiTop + 30, 0xAAAAAA);
        NetworkFilterStrip.draw(graphics, font, guiLeft, guiTop, STRIP, chart.networks(), chart.filter(), mouseX, mouseY);

        // When the pick is not in the current list, the box falls back to a prompt with
        // chart.total(), or to the none text when the list is empty.
        int index = indexOf(chosen);
        String picked = index >= 0 ? line(chart.quotes().get(index))
                : chart.quotes().isEmpty() ? AWLang.translate("gui.rift_navigation.none").string()
                : AWLang.translate("gui.astrolabe.choose", chart.total()).string();
        graphics.drawString(font, AWScreenStyle.trim(font, picked, BOX.width() - 4), guiLeft + BOX.x() + 2,
                guiTop + BOX.y() + 3, 0xFFFFFF);
        if (preview != null) {
            graphics.drawString(font, AWLang.translate("gui.astrolabe.preview", preview.groundY(),
                    AWLang.percent(charted(preview))).string(), x, guiTop + 82, 0xAAAAAA);
        }
        if (listOpen) {
            AWLayout.Rect list = AWDropdown.list(BOX, chart.quotes().size());
            int rows = AWDropdown.visibleRows(chart.quotes().size());
            // Rows are drawn from index scroll onward, AWDropdown.ROW apart, starting 2 pixels
            // inside the list's top.
            for (int row = 0; row < rows; row++) {
                WarpQuote quote = chart.quotes().get(row + scroll);
                graphics.drawString(font, AWScreenStyle.trim(font, line(quote), list.width() - 4),
                        guiLeft + list.x() + 2, guiTop + list.y() + 2 + row * AWDropdown.ROW, 0xFFFFFF);
            }
        }
    }

    private String status() {
        // Without a drive, or with access refused, the access message stands in for the drive
        // line.
        if (!chart.hasDrive() || chart.access().isFailure()) {
            return AWLang.translate(chart.access().translationKey()).string();
        }
        String tier = AWLang.translate(RiftDriveTier.byIndex(chart.tier()).translationKey()).string();
        // A negative reach is shown as a dash instead of a distance.
        String reach = chart.reach() < 0 ? "-" : AWLang.distance(chart.reach());
        return AWLang.translate("gui.astrolabe.drive", tier, AWLang.percent(chart.charge()), reach).string();
    }

    private String line(WarpQuote quote) {
        String where = quote.distance() < 0 ? AWLang.translate("gui.rift_navigation.other_dimension").string()
                : AWLang.distance(quote.distance());
        // The arrow marks the anchor the chart reports as selected, which can differ from the one
        // picked in this screen.
        String mark = quote.anchorId().equals(chart.selected()) ? "> " : "";
        return mark + quote.name() + " - " + where + " - " + AWLang.percent((float) quote.cost())
                + (quote.failure().isFailure() ? " - " + AWLang.translate(quote.failure().translationKey()).string() : "");
    }

    /** The share of the preview's cells whose ground was loaded. */
    private static float charted(DestinationSurvey survey) {
        int known = 0;
        for (byte colour : survey.colours()) if (colour != 0) known++;
        // Non-zero bytes count as loaded; 3 of 4 gives 0.75, and an empty survey gives 0 rather
        // than the NaN of 0/0f.
        return survey.colours().length == 0 ? 0f : known / (float) survey.colours().length;
    }
}
