/*
 * Shows the coupler panel for an escort ship. Before the ship joins, it lists nearby flagships to
 * pick and scroll through. Once joined, it plots the ship's drift from its station and shows
 * station readouts. All content comes from the `data` packet held by the parent class, and
 * `refresh` derives the button states from it and from the picked entry. Two eased values carry
 * the ship's sideways and forward drift. They start at the packet's values, `refresh` retargets
 * them, and `tick` advances them. The box plot reads them every frame. Whether the ship has joined
 * decides whether clicks and scrolling act on the list at all.
 */
package uk.co.quaronix.aerowarptics.client.screen;

import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;

import uk.co.quaronix.aerowarptics.flotilla.CouplerRole;
import uk.co.quaronix.aerowarptics.flotilla.FleetMuster;
import uk.co.quaronix.aerowarptics.flotilla.StationStatus;
import uk.co.quaronix.aerowarptics.network.ClientboundCouplerPanelPacket;
import uk.co.quaronix.aerowarptics.network.ServerboundCouplerPacket;
import uk.co.quaronix.aerowarptics.util.AWLang;

/**
 * Coupler panel for an escort: pick a nearby flagship to take station on,
 * or, once joined, watch how well this ship keeps its station.
 */
@OnlyIn(Dist.CLIENT)
public class StationScreen extends CouplerScreen {

    /**
     * One shared set of rects, all relative to the window's top-left corner (`guiLeft`, `guiTop`).
     */
    private static final AWLayouts.Station LAYOUT = AWLayouts.station();

    private Button takeButton;
    private Button breakButton;
    private Button roleButton;
    private Button renameButton;

    /**
     * The coupler picked from the nearby list. It is null until a row is clicked, and clicking a
     * full entry sets it back to null.
     */
    @Nullable
    private UUID chosen;
    /**
     * Index of the first nearby entry shown.
     */
    private int scroll;

    /**
     * Drift to the right and ahead, eased towards the latest packet values for the box plot.
     */
    private final AWAnim.Eased driftRight = new AWAnim.Eased(0.3f);
    private final AWAnim.Eased driftAhead = new AWAnim.Eased(0.3f);

    public StationScreen(ClientboundCouplerPanelPacket data) {
        super(data);
        // Starts both easings at the current drift; later packets go through `set` in `refresh`.
        ClientboundCouplerPanelPacket.Row own = own();
        if (own != null) {
            driftRight.snap(own.dRight());
            driftAhead.snap(own.dAhead());
        }
    }

    @Override
    public boolean shows(CouplerRole role) {
        return role == CouplerRole.ESCORT;
    }

    private boolean joined() {
        // `NIL` marks "no flagship" and "no pending request" in the packet.
        return !data.flagship().equals(ClientboundCouplerPanelPacket.NIL);
    }

    private boolean pending() {
        return !data.pending().equals(ClientboundCouplerPanelPacket.NIL);
    }

    @Nullable
    private ClientboundCouplerPanelPacket.Row own() {
        // The first row is taken as this ship's own row. It is null when the packet has no rows.
        return data.rows().isEmpty() ? null : data.rows().get(0);
    }

    // === Widgets ===

    @Override
    protected void init() {
        // The size is set before `super.init` and the window placed after it. `clearWidgets` then
        // removes anything already added, and `renameBox` is dropped because its widget went with
        // them.
        setWindowSize(320, 236);
        super.init();
        placeWindow(320, 236);
        clearWidgets();
        renameBox = null;

        takeButton = button(LAYOUT.take(), AWLang.translate("gui.rift_coupler.take_station").component(),
                b -> {
                    // Does nothing without a pick. `refresh` also keeps the button inactive in
                    // that case.
                    if (chosen != null) {
                        send(ServerboundCouplerPacket.Action.TAKE_STATION, chosen, false);
                        click(1.2f);
                    }
                });
        breakButton = button(LAYOUT.breakOff(), AWLang.translate("gui.rift_coupler.break_off").component(),
                b -> {
                    send(ServerboundCouplerPacket.Action.BREAK_OFF);
                    click(0.8f);
                });
        roleButton = button(LAYOUT.role(),
                AWLang.translate("gui.rift_coupler.be_flagship").component(),
                b -> {
                    send(ServerboundCouplerPacket.Action.SET_ROLE, ClientboundCouplerPanelPacket.NIL, true);
                    click(1.0f);
                });
        roleButton.setTooltip(Tooltip.create(
                AWLang.translate("gui.rift_coupler.be_flagship_hint").component()));
        renameButton = button(LAYOUT.rename(),
                AWLang.translate("gui.rift_coupler.rename").component(),
                b -> startRename(LAYOUT.info()));

        // Sets the button states now that every button exists.
        refresh();
    }

    private Button button(AWLayout.Rect rect, Component label, Button.OnPress press) {
        Button button = AWButton.builder(label, press)
                .bounds(guiLeft + rect.x(), guiTop + rect.y(), rect.width(), rect.height()).build();
        addRenderableWidget(button);
        return button;
    }

    @Override
    protected void refresh() {
        // Returns early until `init` has built the buttons.
        if (takeButton == null) return;
        // Phases are compared by ordinal, so COMMITTED and every later phase count as folding.
        // Folding locks breaking off and role changes.
        boolean folding = data.phase() >= FleetMuster.Phase.COMMITTED.ordinal();
        // Taking station needs steering rights, no current flagship or pending request, a picked
        // entry, a link, and the player aboard.
        takeButton.active = data.maySteer() && !joined() && !pending() && chosen != null
                && data.linked() && data.aboard();
        breakButton.active = data.maySteer() && (joined() || pending()) && !folding;
        // With a request pending but not yet accepted, the same button withdraws it.
        breakButton.setMessage(pending() && !joined()
                ? AWLang.translate("gui.rift_coupler.withdraw").component()
                : AWLang.translate("gui.rift_coupler.break_off").component());
        roleButton.active = data.maySteer() && !folding;
        renameButton.active = data.maySteer() && data.aboard();

        ClientboundCouplerPanelPacket.Row own = own();
        if (own != null) {
            driftRight.set(own.dRight());
            driftAhead.set(own.dAhead());
        }
    }

    @Override
    public void tick() {
        super.tick();
        driftRight.tick();
        driftAhead.tick();
    }

    @Override
    protected boolean windowClicked(double mouseX, double mouseY, int button) {
        // List clicks count only with the left button and only before joining.
        if (button == 0 && !joined()) {
            AWLayout.Rect list = LAYOUT.list();
            if (list.contains(mouseX - guiLeft, mouseY - guiTop)) {
                // rows are 13 pixels tall and start one row below the list heading
                double clickInside = mouseY - guiTop - list.y() - 2 - 13;
                int index = (int) Math.floor(clickInside / 13) + scroll;
                if (index >= 0 && index < data.nearby().size()) {
                    ClientboundCouplerPanelPacket.Nearby entry = data.nearby().get(index);
                    // Clicking a full entry clears the pick instead of choosing it.
                    chosen = entry.full() ? null : entry.coupler();
                    click(1.0f);
                    refresh();
                    return true;
                }
            }
        }
        return super.windowClicked(mouseX, mouseY, button);
    }

    @Override
    protected boolean windowScrolled(double mouseX, double mouseY, double amount) {
        if (!joined()) {
            // One visible row is taken by the heading. With 10 entries and 6 rows, `scroll` stays
            // within 0–4. A positive wheel amount moves it up by one.
            int rows = AWLayout.visibleRows(LAYOUT.list()) - 1;
            scroll = Math.max(0, Math.min(Math.max(0, data.nearby().size() - rows),
                    scroll - (int) Math.signum(amount)));
            // Before joining, the scroll is always consumed, wherever the mouse is.
            return true;
        }
        return false;
    }

    @Override
    protected void renderWindow(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        AWScreenStyle.window(graphics, guiLeft, guiTop, 320, 236);
        // Adds the partial tick so the harmony wave moves smoothly between ticks.
        float ticks = ticksOpen + partialTicks;

        ClientboundCouplerPanelPacket.Row own = own();
        // The slot number is shown only when joined with a positive slot.
        String subject = joined() && data.slot() > 0
                ? AWLang.translate("gui.rift_coupler.escort_subject", data.slot()).string()
                : AWLang.translate("gui.rift_coupler.escort_unattached").string();
        String subtitle = joined()
                ? AWLang.translate("gui.rift_coupler.following", shipName(data.destination())).string()
                : pending()
                ? AWLang.translate("gui.rift_coupler.asked", shipName(data.destination())).string()
                : AWLang.translate("gui.rift_coupler.unattached", shipName(data.shipName())).string();

        Component status = null;
        // Colours here are ARGB values written as signed ints. Without a flagship no status text
        // is shown.
        int statusColour = -8623017;
        if (joined()) {
            // Steady or ragged is judged only from the MUSTER phase on; before that the tether
            // reads slack.
            if (own != null && data.phase() >= FleetMuster.Phase.MUSTER.ordinal()) {
                status = own.harmony() >= 1.0f
                        ? AWLang.translate("gui.rift_coupler.tether_steady").component()
                        : AWLang.translate("gui.rift_coupler.tether_ragged").component();
            } else {
                status = AWLang.translate("gui.rift_coupler.tether_slack").component();
            }
            statusColour = own != null && own.harmony() >= 1.0f ? -11937340 : -2052022;
        }
        AWScreenStyle.header(graphics, font, guiLeft, guiTop, LAYOUT.header(),
                AWLang.translate("gui.rift_coupler.title").component(),
                subtitle, subject, status, statusColour, -1646122);

        renderNotice(graphics, LAYOUT.info());

        // Unlinked: only the notice is drawn in the list area, and neither list nor plot appears.
        if (!data.linked()) {
            AWLayout.Rect list = LAYOUT.list();
            AWScreenStyle.panel(graphics, guiLeft, guiTop, list);
            graphics.drawString(font,
                    AWLang.translate("gui.rift_coupler.not_linked").string(),
                    guiLeft + list.x() + 2, guiTop + list.y() + 2, -2532278, false);
            return;
        }

        if (joined()) {
            renderBox(graphics, own);
            renderDetail(graphics, own, ticks);
        } else {
            renderList(graphics);
        }
    }

    /** Plots this ship's drift from its station inside the tolerance square. */
    private void renderBox(GuiGraphics graphics, @Nullable ClientboundCouplerPanelPacket.Row own) {
        AWLayout.Rect box = LAYOUT.box();
        AWScreenStyle.panel(graphics, guiLeft, guiTop, box);
        int cx = guiLeft + box.centreX();
        int cy = guiTop + box.centreY();
        // Half the box width, less a 6 px margin, is the furthest the plot may reach from the
        // centre.
        int half = box.width() / 2 - 6;

        float dRight = driftRight.get(0.0f);
        float dAhead = driftAhead.get(0.0f);
        // The plotted span is at least twice the tolerance and grows to 1.15 times the larger
        // drift. Example: tolerance 4, drift 3 right and -10 ahead gives span 11.5. With `half` 50
        // that is about 4.35 px per unit, so the marker lands 43 px below the centre, inside the
        // box.
        double span = Math.max(data.tolerance() * 2.0,
                Math.max(Math.abs(dRight), Math.abs(dAhead)) * 1.15);
        // Flooring the span at 1 keeps the scale finite when tolerance and drift are both zero.
        double scale = half / Math.max(1.0, span);

        int tol = (int) Math.round(data.tolerance() * scale);
        // Counts as in station only with contact and drift within tolerance. This colours both the
        // square and the dotted line.
        boolean inStation = own != null && own.contact() && own.drift() <= data.tolerance();
        int ring = inStation ? -11937340 : -2052022;
        // Four 1-px lines draw the outline of the tolerance square.
        graphics.fill(cx - tol, cy - tol, cx + tol + 1, cy - tol + 1, ring);
        graphics.fill(cx - tol, cy + tol, cx + tol + 1, cy + tol + 1, ring);
        graphics.fill(cx - tol, cy - tol, cx - tol + 1, cy + tol + 1, ring);
        graphics.fill(cx + tol, cy - tol, cx + tol + 1, cy + tol + 1, ring);

        // A crosshair marks the station itself, and a short tick at the top edge marks "ahead".
        // Drift ahead is subtracted from y, so it plots upward.
        graphics.fill(cx - 2, cy, cx + 3, cy + 1, -8623017);
        graphics.fill(cx, cy - 2, cx + 1, cy + 3, -8623017);
        graphics.fill(cx, guiTop + box.y() + 1, cx + 1, guiTop + box.y() + 5, -2505838);

        if (own != null && own.contact()) {
            int sx = cx + (int) Math.round(dRight * scale);
            int sy = cy - (int) Math.round(dAhead * scale);
            // The dotted line runs from the marker back to the centre, one dot every second pixel
            // of the longer axis. With zero steps the loop never runs, so it never divides by
            // zero.
            int steps = Math.max(Math.abs(sx - cx), Math.abs(sy - cy));
            for (int i = 0; i < steps; i += 2) {
                float t = (float) i / steps;
                graphics.fill(Math.round(sx + (cx - sx) * t), Math.round(sy + (cy - sy) * t),
                        Math.round(sx + (cx - sx) * t) + 1, Math.round(sy + (cy - sy) * t) + 1,
                        AWAnim.fade(ring, 0.6f));
            }
            // The tether colour arrives as RGB and is made opaque.
            int tether = 0xFF000000 | own.tether();
            graphics.fill(sx - 2, sy - 2, sx + 3, sy + 3, tether);
            graphics.fill(sx - 1, sy - 1, sx + 2, sy + 2, -1646122);
        } else {
            String lost = AWLang.translate("flotilla.status.out_of_contact").string();
            graphics.drawCenteredString(font,
                    AWScreenStyle.trim(font, lost, box.width() - 4),
                    cx, cy + tol + 6, -2532278);
        }
    }

    /** Drift, tolerance, charge and harmony readouts for a joined escort. */
    private void renderDetail(GuiGraphics graphics, @Nullable ClientboundCouplerPanelPacket.Row own, float ticks) {
        AWLayout.Rect detail = LAYOUT.detail();
        AWScreenStyle.panel(graphics, guiLeft, guiTop, detail);
        int left = guiLeft + detail.x() + 2;
        int width = detail.width() - 4;
        int line = guiTop + detail.y() + 2;

        StationStatus status = data.stationStatus();
        boolean contact = own != null && own.contact();
        float drift = own == null ? 0.0f : own.drift();
        boolean inStation = contact && drift <= data.tolerance();

        line = AWScreenStyle.readout(graphics, font, left, line, width,
                AWLang.translate("gui.rift_coupler.drift").component(),
                contact ? AWLang.distance(drift) : "-",
                inStation ? -11937340 : -2532278);
        // Runs from 1 at zero drift down to 0 at the tolerance; the tolerance is floored at 0.1 to
        // avoid dividing by zero. Example: tolerance 4 and drift 1 gives 0.75.
        float inStationShare = contact ? 1.0f - Math.min(1.0f, drift / Math.max(0.1f, data.tolerance())) : 0.0f;
        AWScreenStyle.bar(graphics, left, line - 2, width, 3, inStationShare,
                inStation ? -11937340 : -2532278);
        line += 4;

        line = AWScreenStyle.readout(graphics, font, left, line, width,
                AWLang.translate("gui.rift_coupler.tolerance").component(),
                AWLang.distance(data.tolerance()), -1646122);

        // the gauges start past the wider of the two labels, and never before 50
        int gauge = Math.max(50, Math.max(font.width(AWLang.translate("gui.rift_navigation.charge").component()),
                font.width(AWLang.translate("gui.rift_coupler.harmony").component())) + 6);
        graphics.drawString(font, AWLang.translate("gui.rift_navigation.charge").component(),
                left, line, -8623017, false);
        AWScreenStyle.marker(graphics, left + width - 7, line + 1, data.charge() >= 1.0f);
        // The bar starts at the gauge offset and leaves 12 px on the right for the marker.
        AWScreenStyle.bar(graphics, left + gauge, line + 2, width - gauge - 12, 4, data.charge(),
                data.charge() >= 1.0f ? -11937340 : -2052022);
        line += 13;

        float harmony = own == null ? 0.0f : own.harmony();
        graphics.drawString(font, AWLang.translate("gui.rift_coupler.harmony").component(),
                left, line, -8623017, false);
        AWScreenStyle.marker(graphics, left + width - 7, line + 1, harmony >= 1.0f);
        // The harmony wave is drawn only from the MUSTER phase on; before that a waiting message
        // takes its place.
        if (data.phase() >= FleetMuster.Phase.MUSTER.ordinal()) {
            wave(graphics, left + gauge, line, width - gauge - 12, harmony,
                    harmony >= 1.0f ? -11937340 : -2052022, ticks);
        } else {
            graphics.drawString(font,
                    AWLang.translate("gui.rift_coupler.awaiting_stations").string(),
                    left + gauge, line, -8623017, false);
        }
        line += 15;

        AWScreenStyle.rule(graphics, left, line, width);
        graphics.drawString(font, AWScreenStyle.trim(font,
                        AWLang.translate(status.translationKey()).string(), width),
                left, line + 5, statusColour(status), false);
    }

    private void renderList(GuiGraphics graphics) {
        AWLayout.Rect list = LAYOUT.list();
        AWScreenStyle.panel(graphics, guiLeft, guiTop, list);
        int left = guiLeft + list.x() + 2;
        int right = guiLeft + list.right() - 2;
        int top = guiTop + list.y() + 2;

        graphics.drawString(font, AWLang.translate("gui.rift_coupler.nearby").component(),
                left, top + 2, -2505838, false);

        if (data.nearby().isEmpty()) {
            graphics.drawString(font,
                    AWLang.translate("gui.rift_coupler.none_nearby").string(),
                    left, top + 2 + 13, -8623017, false);
            return;
        }

        int rows = AWLayout.visibleRows(list) - 1;
        // Stops at whichever comes first, the last visible row or the end of the list.
        for (int i = 0; i < rows && i + scroll < data.nearby().size(); i++) {
            ClientboundCouplerPanelPacket.Nearby entry = data.nearby().get(i + scroll);
            int y = top + (i + 1) * 13;
            // The flagship asked gets its own highlight colour, which wins over the plain pick.
            boolean asked = entry.coupler().equals(data.pending());
            if (entry.coupler().equals(chosen) || asked) {
                AWScreenStyle.selectionBar(graphics, left - 2, y, 12,
                        asked ? -2052022 : -2505838);
            }
            int colour = entry.full() ? -8623017 : -1646122;
            graphics.drawString(font, AWScreenStyle.trim(font, shipName(entry.name()), 140),
                    left + 4, y + 2, colour, false);
            // A negative cap means the flagship takes any number of escorts.
            String count = entry.cap() < 0
                    ? AWLang.translate("gui.rift_coupler.escorts_unlimited", entry.escorts()).string()
                    : AWLang.translate("gui.rift_coupler.escorts_of", entry.escorts(), entry.cap()).string();
            String distance = AWLang.distance(entry.distance());
            // The distance is right-aligned, and the escort count ends 10 px to its left.
            graphics.drawString(font, distance, right - font.width(distance),
                    y + 2, -8623017, false);
            graphics.drawString(font, count,
                    right - font.width(distance) - 10 - font.width(count),
                    y + 2, entry.full() ? -2532278 : -8623017, false);
        }

        // The scrollbar sits against the list's right edge, sized from the entry count and visible
        // rows.
        AWScreenStyle.scrollbar(graphics, guiLeft + list.right(), guiTop + list.y(), list.height(),
                data.nearby().size(), rows, scroll);

        // While a request is pending, a waiting line is drawn along the bottom of the list.
        if (pending()) {
            graphics.drawString(font, AWScreenStyle.trim(font, AWLang.translate(
                            "gui.rift_coupler.waiting_on", shipName(data.destination())).string(),
                            list.width() - 4),
                    left, guiTop + list.bottom() - 11, -2052022, false);
        }
    }
}
