/*
 * the flagship's coupler board on the client, drawn and driven from the last panel packet held in
 * data, with refresh re-deriving every button's state and label from that packet plus a few local
 * fields. mouse input enters through windowClicked, windowReleased, windowDragged and
 * windowScrolled, and only ever leaves as serverbound coupler packets: button actions, slot moves
 * from a drag, slot-here from a right click or a snap, and raised heights. a raised height is held
 * in raising and raisedTo, and is flushed when it settles in tick, when another disc is raised,
 * when a disc is grabbed, or when the screen is removed. accept then drops the local height once
 * it has been sent. forcing a fold is a press-and-hold counted in tick, drawn by renderHold, and
 * sent only when the configured hold length is reached.
 */
package uk.co.quaronix.aerowarptics.client.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

import uk.co.quaronix.aerowarptics.AWConfig;
import uk.co.quaronix.aerowarptics.drive.RiftDriveTier;
import uk.co.quaronix.aerowarptics.flotilla.CouplerRole;
import uk.co.quaronix.aerowarptics.flotilla.FlagshipStatus;
import uk.co.quaronix.aerowarptics.flotilla.FleetMuster;
import uk.co.quaronix.aerowarptics.flotilla.StationStatus;
import uk.co.quaronix.aerowarptics.network.ClientboundCouplerPanelPacket;
import uk.co.quaronix.aerowarptics.network.ServerboundCouplerPacket;
import uk.co.quaronix.aerowarptics.util.AWLang;

/** the flagship's board: a formation plot on the left where slot markers can be
 dragged and scrolled up or down, the roster of escorts and requests on the
 right, and the flotilla buttons along the bottom. a scrolled height is kept
 locally and sent to the server once scrolling has settled. */
@OnlyIn(Dist.CLIENT)
public class FleetBoardScreen extends CouplerScreen {

    /**
     * panel and widget rectangles, all relative to the window corner; every use adds guiLeft and
     * guiTop, so a moved window moves everything with it.
     */
    private static final AWLayouts.FleetBoard LAYOUT = AWLayouts.fleetBoard();
    /**
     * how long the role button stays armed as a disband after its first press; tick counts
     * roleConfirm down from here, and refresh restores the label when it reaches zero.
     */
    private static final int CONFIRM_TICKS = 60;
    /** ticks after the last scroll before the raised height is committed */
    private static final int RAISE_SETTLE_TICKS = 8;
    /** a cursor this close to your own ship snaps the mark onto it */
    private static final int DOT_SNAP = 4;
    /** motion under this many px is still a click, a moved mark a drag */
    private static final int DRAG_THRESHOLD = 2;

    /**
     * built in init and null until then, which is why refresh and the hold code test foldButton
     * before touching any of them.
     */
    private Button soundButton;
    private Button castOffButton;
    private Button foldButton;
    private Button roleButton;
    private Button autoButton;
    private Button beaconButton;
    private Button riftButton;
    private Button renameButton;

    /**
     * the escort the board acts on, set from the plot or the roster; it can outlive its escort, so
     * users look it up again with rowFor.
     */
    @Nullable private UUID selected;
    /** the slot disc grabbed for a drag, if any */
    @Nullable private UUID dragging;
    /**
     * the cursor during a drag, read by renderFormation to place the moving marker.
     */
    private double dragX;
    private double dragY;
    /**
     * the press point, compared on release to tell a click from a real drag.
     */
    private double dragFromX;
    private double dragFromY;

    /** the disc being raised and its pending height — local until sent */
    @Nullable private UUID raising;
    /**
     * the height shown and later sent in place of the packet's up value while raising is set.
     */
    private double raisedTo;
    /**
     * counts down in tick and is reset by every scroll, so a burst of scrolls sends one packet.
     */
    private int raiseSettle;
    /**
     * true once flushRaise has sent the height; the disc still shows raisedTo until the next
     * packet arrives.
     */
    private boolean raiseSent;

    /**
     * rebuilt in renderFormation every frame and drawn last in renderWindow, so it sits above the
     * roster panel.
     */
    private List<Component> formationTip = List.of();
    /**
     * the world distance from the plot's centre to its edge; the constructor replaces this
     * starting value with fitReach before anything is drawn.
     */
    private double reach = 32.0;
    /**
     * index of the first roster line shown, kept between 0 and lines minus rosterRows by
     * windowScrolled.
     */
    private int scroll;
    /**
     * whether the fold button is being held to force a fold, and for how many ticks.
     */
    private boolean holding;
    private int held;
    /**
     * ticks left in which a second role press disbands; zero or less means unarmed.
     */
    private int roleConfirm;

    public FleetBoardScreen(ClientboundCouplerPanelPacket data) {
        super(data);
        // fitted now so the plot's scale already matches the first packet.
        fitReach();
    }

    @Override
    public boolean shows(CouplerRole role) {
        return role == CouplerRole.FLAGSHIP;
    }

    @Override
    protected void init() {
        // the window size is set before super.init and the window placed after it, so guiLeft and
        // guiTop are final before button() offsets by them.
        setWindowSize(320, 236);
        super.init();
        placeWindow(320, 236);
        // drops every widget, including any rename box a previous init made, so the stale
        // reference is cleared as well.
        clearWidgets();
        renameBox = null;

        soundButton = button(LAYOUT.sound(), Component.empty(), b -> {
            // one button with two actions: during muster it stands down, otherwise it sounds
            // stations, and the click pitch tells them apart.
            boolean standdown = mustering();
            send(standdown ? ServerboundCouplerPacket.Action.STAND_DOWN
                    : ServerboundCouplerPacket.Action.SOUND_STATIONS);
            click(standdown ? 0.5F : 0.7F);
        });
        castOffButton = button(LAYOUT.castOff(),
                AWLang.translate("gui.rift_coupler.cast_off").component(), b -> {
                    if (selected != null) {
                        send(ServerboundCouplerPacket.Action.CAST_OFF, selected, false);
                        // the selection is cleared once the cast-off is sent, so a second press
                        // cannot repeat it.
                        selected = null;
                        click(0.8F);
                    }
                });
        foldButton = button(LAYOUT.fold(),
                AWLang.translate("gui.rift_coupler.fold").component(), b -> {
                    // a plain fold only; a forced fold goes through the hold path and is sent from
                    // tick.
                    if (data.foldable()) {
                        send(ServerboundCouplerPacket.Action.FOLD, ClientboundCouplerPanelPacket.NIL, false);
                        click(1.4F);
                    }
                });
        roleButton = button(LAYOUT.role(),
                AWLang.translate("gui.rift_coupler.be_escort").component(), b -> {
                    // with escorts aboard the first press only arms the button and relabels it as
                    // disband; a press within CONFIRM_TICKS sends. with no escorts it sends at
                    // once.
                    if (!data.rows().isEmpty() && roleConfirm <= 0) {
                        roleConfirm = CONFIRM_TICKS;
                        refresh();
                        return;
                    }
                    roleConfirm = 0;
                    send(ServerboundCouplerPacket.Action.SET_ROLE, ClientboundCouplerPanelPacket.NIL, false);
                    click(0.9F);
                });
        roleButton.setTooltip(Tooltip.create(
                AWLang.translate("gui.rift_coupler.be_escort_hint").component()));
        autoButton = button(LAYOUT.autoAccept(), Component.empty(), b -> {
            // each toggle sends the opposite of the packet's current flag; its label is read from
            // data in refresh, so it follows the server's state rather than the press.
            send(ServerboundCouplerPacket.Action.AUTO_ACCEPT,
                    ClientboundCouplerPanelPacket.NIL, !data.autoAccept());
            click(1.0F);
        });
        autoButton.setTooltip(Tooltip.create(
                AWLang.translate("gui.rift_coupler.auto_accept_hint").component()));
        beaconButton = button(LAYOUT.beacon(), Component.empty(), b -> {
            send(ServerboundCouplerPacket.Action.BEACON_CALLS_ALL,
                    ClientboundCouplerPanelPacket.NIL, !data.beaconCallsAll());
            click(1.0F);
        });
        beaconButton.setTooltip(Tooltip.create(
                AWLang.translate("gui.rift_coupler.beacon_hint").component()));
        riftButton = button(LAYOUT.sharedRift(), Component.empty(), b -> {
            send(ServerboundCouplerPacket.Action.SHARED_RIFT,
                    ClientboundCouplerPanelPacket.NIL, !data.sharedRift());
            click(1.0F);
        });
        riftButton.setTooltip(Tooltip.create(
                AWLang.translate("gui.rift_coupler.rift_hint").component()));
        renameButton = button(LAYOUT.rename(),
                AWLang.translate("gui.rift_coupler.rename").component(), b -> startRename(LAYOUT.info()));
        refresh();
    }

    private Button button(AWLayout.Rect rect, Component label, Button.OnPress press) {
        // bounds are the layout rect shifted to the window corner, so this must run after
        // placeWindow.
        Button button = AWButton.builder(label, press)
                .bounds(guiLeft + rect.x(), guiTop + rect.y(), rect.width(), rect.height())
                .build();
        addRenderableWidget(button);
        return button;
    }

    @Override
    protected void refresh() {
        // refresh can be reached before init has built the buttons; all of them are assigned
        // together, so foldButton stands for the rest.
        if (foldButton == null) {
            return;
        }
        // steering needs permission and a fleet that has not yet committed to a fold.
        boolean steer = data.maySteer() && !folding();
        FlagshipStatus status = data.flagshipStatus();
        // a fold can be forced only when the status allows it, there is at least one escort, and
        // the phase is still muster.
        boolean forceable = status.forceable() && !data.rows().isEmpty()
                && data.phase() == FleetMuster.Phase.MUSTER.ordinal();
        boolean mustering = mustering();

        // with no escorts stations cannot be sounded, but a muster already under way can still be
        // stood down.
        soundButton.active = steer && (mustering || !data.rows().isEmpty());
        soundButton.setMessage(mustering
                ? AWLang.translate("gui.rift_coupler.stand_down").component()
                : AWLang.translate("gui.rift_coupler.sound_stations").component());
        soundButton.setTooltip(Tooltip.create(mustering
                ? AWLang.translate("gui.rift_coupler.stand_down_hint").component()
                : AWLang.translate("gui.rift_coupler.sound_stations_hint").component()));

        // the selected escort must still be in this packet's rows, since a selection can outlive
        // the escort.
        castOffButton.active = steer && selected != null && rowFor(selected) != null;

        foldButton.active = steer && (data.foldable() || forceable);
        // while held the label is blank so the progress text from renderHold shows alone; the red
        // hold label appears only when forcing is the one way to fold.
        foldButton.setMessage(holding ? Component.empty()
                : !data.foldable() && forceable
                ? AWLang.translate("gui.rift_coupler.hold_to_fold").style(ChatFormatting.RED).component()
                : AWLang.translate("gui.rift_coupler.fold").component());

        roleButton.active = steer;
        roleButton.setMessage(roleConfirm > 0
                ? AWLang.translate("gui.rift_coupler.disband").style(ChatFormatting.RED).component()
                : AWLang.translate("gui.rift_coupler.be_escort").component());
        autoButton.active = steer;
        autoButton.setMessage(data.autoAccept()
                ? AWLang.translate("gui.rift_coupler.auto_on").component()
                : AWLang.translate("gui.rift_coupler.auto_off").component());
        beaconButton.active = steer;
        beaconButton.setMessage(data.beaconCallsAll()
                ? AWLang.translate("gui.rift_coupler.beacon_fleet").component()
                : AWLang.translate("gui.rift_coupler.beacon_ship").component());
        riftButton.active = steer;
        riftButton.setMessage(data.sharedRift()
                ? AWLang.translate("gui.rift_coupler.rift_one").component()
                : AWLang.translate("gui.rift_coupler.rift_each").component());
        // renaming ignores the fold phase but needs the player aboard.
        renameButton.active = data.maySteer() && data.aboard();
        // reach stays fixed during a drag so the plot's scale does not shift under the cursor.
        if (dragging == null) {
            fitReach();
        }
    }

    /**
     * compares phase ordinals, so COMMITTED and every phase after it count as folding.
     */
    private boolean folding() {
        return data.phase() >= FleetMuster.Phase.COMMITTED.ordinal();
    }

    private boolean mustering() {
        return data.phase() == FleetMuster.Phase.MUSTER.ordinal();
    }

    /** once a raise has been sent, the next packet from the server takes over
     the marker's height */
    @Override
    public void accept(ClientboundCouplerPanelPacket packet) {
        // a raise that has not been sent yet survives the packet, so a height still being scrolled
        // is not overwritten.
        if (raiseSent) {
            raising = null;
            raiseSent = false;
        }
        super.accept(packet);
    }

    /** sends a pending raise before the screen closes. */
    @Override
    public void removed() {
        flushRaise();
        super.removed();
    }

    @Nullable
    private ClientboundCouplerPanelPacket.Row rowFor(UUID coupler) {
        for (ClientboundCouplerPanelPacket.Row row : data.rows()) {
            if (row.coupler().equals(coupler)) {
                return row;
            }
        }
        return null;
    }

    /**
     * for each escort the larger of its slot and its actual position is taken, as the larger of
     * the two axis distances plus the ship's radius, then 10% margin is added. example: flagship
     * radius 8, an escort at right 20, ahead -5, radius 4, dRight 6: slot 24, actual max(26, 5) +
     * 4 = 30, so reach is 33.
     */
    private void fitReach() {
        double furthest = data.radius();
        for (ClientboundCouplerPanelPacket.Row row : data.rows()) {
            double slot = Math.max(Math.abs(row.right()), Math.abs(row.ahead())) + row.radius();
            double actual = Math.max(Math.abs(row.right() + row.dRight()),
                    Math.abs(row.ahead() + row.dAhead()));
            furthest = Math.max(furthest, Math.max(slot, actual + row.radius()));
        }
        reach = furthest * 1.1;
    }

    private FormationGrid grid() {
        // built anew from the current reach on every call, so it always matches the latest
        // fitReach.
        AWLayout.Rect panel = LAYOUT.formation();
        return new FormationGrid(guiLeft + panel.x(), guiTop + panel.y(),
                panel.width(), panel.height(), reach);
    }

    private int markerHalf(FormationGrid grid) {
        // the tolerance converted to pixels and never under 3; example: tolerance 4 at a scale of
        // 2 gives a half-width of 8, while tolerance 1 at scale 1.5 rounds to 2 and is raised to
        // 3.
        return Math.max(3, (int) Math.round(data.tolerance() * grid.scale()));
    }

    @Nullable
    private ClientboundCouplerPanelPacket.Row markerAt(FormationGrid grid, double x, double y) {
        // hit-testing uses the slot positions, not the ships' actual positions, within the
        // marker's half-width plus one pixel; a negative index from pick means no marker was hit.
        List<ClientboundCouplerPanelPacket.Row> rows = data.rows();
        double[] xs = new double[rows.size()];
        double[] ys = new double[rows.size()];
        for (int i = 0; i < rows.size(); i++) {
            xs[i] = grid.x(rows.get(i).right());
            ys[i] = grid.y(rows.get(i).ahead());
        }
        int index = FormationGrid.pick(xs, ys, x, y, markerHalf(grid) + 1);
        return index < 0 ? null : rows.get(index);
    }

    private boolean onOwnShip(FormationGrid grid, ClientboundCouplerPanelPacket.Row row, double x, double y) {
        // only a ship in contact can be snapped onto, and the cursor must lie within DOT_SNAP
        // pixels of it on both axes, a 9 by 9 pixel box.
        return row.contact()
                && Math.abs(grid.x(row.right() + row.dRight()) - x) <= DOT_SNAP
                && Math.abs(grid.y(row.ahead() + row.dAhead()) - y) <= DOT_SNAP;
    }

    private double shownUp(ClientboundCouplerPanelPacket.Row row) {
        // the pending local height wins over the packet's up value for the disc being raised.
        return row.coupler().equals(raising) ? raisedTo : row.up();
    }

    private void flushRaise() {
        // nothing is pending, or it has already gone.
        if (raising == null || raiseSent) {
            return;
        }
        ClientboundCouplerPanelPacket.Row row = rowFor(raising);
        // the escort has left the fleet, so the pending height is discarded instead of sent.
        if (row == null) {
            raising = null;
            return;
        }
        // only the height changes; right and ahead are taken from the packet's row as they stand.
        PacketDistributor.sendToServer(ServerboundCouplerPacket.moveSlot(data.couplerPos(),
                raising, row.right(), (float) raisedTo, row.ahead()));
        raiseSent = true;
    }

    @Override
    protected boolean windowClicked(double x, double y, int button) {
        // a left press on an active fold button while a plain fold is impossible starts a hold; in
        // that state an active button means the fold is forceable.
        if (button == 0 && foldButton != null && foldButton.active && !data.foldable()
                && foldButton.isMouseOver(x, y)) {
            hold(true);
            click(0.6F);
            return true;
        }
        // the handlers are tried in order and the first to claim the press wins: the formation
        // plot with the left button, then slot-here with the right button, then the roster.
        if (button == 0 && clickFormation(x, y)) {
            return true;
        }
        if (button == 1 && slotHere(x, y)) {
            return true;
        }
        if (button == 0 && clickRoster(x, y)) {
            return true;
        }
        return super.windowClicked(x, y, button);
    }

    @Override
    protected boolean windowReleased(double x, double y, int button) {
        // releasing any button ends a hold, even one released off the fold button.
        if (holding) {
            hold(false);
        }
        if (dragging != null) {
            FormationGrid grid = grid();
            UUID moved = dragging;
            // the drag ends first, so every return below leaves no disc grabbed.
            dragging = null;
            ClientboundCouplerPanelPacket.Row row = rowFor(moved);
            // a gone escort, or a total movement under DRAG_THRESHOLD, counts as a click that only
            // selected. example: press at (100, 50), release at (101, 50), a movement of 1, so
            // nothing is sent.
            if (row == null || Math.abs(x - dragFromX) + Math.abs(y - dragFromY) < DRAG_THRESHOLD) {
                return true;
            }
            // dropped onto its own ship, the slot is set to where the ship is now; otherwise the
            // clamped cursor is turned back into right and ahead, and the packet's up value is
            // kept.
            if (onOwnShip(grid, row, x, y)) {
                send(ServerboundCouplerPacket.Action.SLOT_HERE, moved, false);
            } else {
                PacketDistributor.sendToServer(ServerboundCouplerPacket.moveSlot(data.couplerPos(),
                        moved, (float) grid.right(grid.clampX(x)), row.up(),
                        (float) grid.ahead(grid.clampY(y))));
            }
            click(1.1F);
            return true;
        }
        return super.windowReleased(x, y, button);
    }

    @Override
    protected boolean windowDragged(double x, double y, int button, double dx, double dy) {
        // the drag is claimed only while a disc is grabbed; anything else goes to the base screen.
        if (dragging != null) {
            dragX = x;
            dragY = y;
            return true;
        }
        return super.windowDragged(x, y, button, dx, dy);
    }

    @Override
    protected boolean windowScrolled(double x, double y, double amount) {
        AWLayout.Rect roster = LAYOUT.roster();
        if (roster.contains(x - guiLeft, y - guiTop)) {
            // one line per notch, however large amount is, and scrolling up lowers the index.
            // example: 12 lines with 9 visible rows keeps scroll from 0 to 3.
            scroll = Math.max(0, Math.min(Math.max(0, lines().size() - LAYOUT.rosterRows()),
                    scroll - (int) Math.signum(amount)));
            return true;
        }
        if (LAYOUT.formation().contains(x - guiLeft, y - guiTop)) {
            return raise(x, y, amount);
        }
        return false;
    }

    /** scrolling over the plot raises or lowers the hovered or selected disc,
     by 5 with shift held; the height stays local until it settles. */
    private boolean raise(double x, double y, double amount) {
        // a disc under the cursor is chosen over the selection, which is only the fallback.
        if (!data.maySteer() || folding() || dragging != null || amount == 0) {
            return false;
        }
        ClientboundCouplerPanelPacket.Row row = markerAt(grid(), x, y);
        if (row == null && selected != null) {
            row = rowFor(selected);
        }
        if (row == null) {
            return false;
        }
        // moving on to a different disc sends the previous one's height before it is replaced.
        if (raising != null && !raising.equals(row.coupler())) {
            flushRaise();
        }
        // steps continue from the local height while the same disc is being raised, and start from
        // the rounded packet height otherwise. example: up 3.4 with shift held, scrolled up, gives
        // 3 + 5 = 8; scrolled down without shift, it gives 2.
        double from = raising != null && raising.equals(row.coupler()) ? raisedTo : row.up();
        double step = hasShiftDown() ? 5 : 1;
        raising = row.coupler();
        raisedTo = Math.round(from) + Math.signum(amount) * step;
        raiseSettle = RAISE_SETTLE_TICKS;
        // a new height after a send counts as pending again, so tick will flush it once more.
        raiseSent = false;
        selected = row.coupler();
        refresh();
        return true;
    }

    private boolean clickFormation(double x, double y) {
        // grabbing a disc needs the same steering rights as raising one.
        if (!data.maySteer() || folding()) {
            return false;
        }
        ClientboundCouplerPanelPacket.Row row = markerAt(grid(), x, y);
        if (row == null) {
            return false;
        }
        // a pending height goes out before the drag, since the move sent on release carries the
        // packet's up value.
        flushRaise();
        dragging = row.coupler();
        selected = row.coupler();
        dragX = x;
        dragY = y;
        dragFromX = x;
        dragFromY = y;
        refresh();
        return true;
    }

    private boolean slotHere(double x, double y) {
        if (!data.maySteer() || folding() || dragging != null) {
            return false;
        }
        ClientboundCouplerPanelPacket.Row row = markerAt(grid(), x, y);
        if (row == null) {
            return false;
        }
        // the server sets this slot afresh, so a local height for the same disc is dropped rather
        // than sent.
        if (row.coupler().equals(raising)) {
            raising = null;
            raiseSent = false;
        }
        send(ServerboundCouplerPacket.Action.SLOT_HERE, row.coupler(), false);
        selected = row.coupler();
        click(1.3F);
        refresh();
        return true;
    }

    private boolean clickRoster(double x, double y) {
        AWLayout.Rect roster = LAYOUT.roster();
        if (!roster.contains(x - guiLeft, y - guiTop)) {
            return false;
        }
        // rows are 13 pixels tall below a 2 pixel inset, offset by scroll. example: a press 30
        // pixels below the roster's top gives (30 - 2) / 13 = 2, the third visible line.
        int index = (int) ((y - guiTop - roster.y() - 2) / 13.0) + scroll;
        List<Line> lines = lines();
        if (index < 0 || index >= lines.size()) {
            return false;
        }
        Line line = lines.get(index);
        // an escort line selects; open-slot and heading lines fall through and are not claimed.
        if (line.row() != null) {
            selected = line.row().coupler();
            click(1.0F);
            refresh();
            return true;
        }
        if (line.request() != null && data.maySteer()) {
            // the pills are measured here exactly as renderRoster places them: refuse flush at the
            // right edge, accept 3 pixels to its left.
            int right = guiLeft + roster.right() - 2;
            int refuseWidth = AWScreenStyle.pillWidth(font,
                    AWLang.translate("gui.rift_coupler.refuse").string());
            int acceptWidth = AWScreenStyle.pillWidth(font,
                    AWLang.translate("gui.rift_coupler.accept").string());
            if (x >= right - refuseWidth) {
                send(ServerboundCouplerPacket.Action.REFUSE, line.request().coupler(), false);
                click(0.8F);
            } else if (x >= right - refuseWidth - 3 - acceptWidth) {
                send(ServerboundCouplerPacket.Action.ACCEPT, line.request().coupler(), false);
                click(1.2F);
            }
            // a press on a request line is claimed even when it misses both pills.
            return true;
        }
        return false;
    }

    private void hold(boolean on) {
        // the count restarts on every start and stop, so a released hold never resumes partway.
        holding = on;
        held = 0;
        refresh();
    }

    @Override
    public void tick() {
        super.tick();
        // the disband arming lapses and refresh turns the label back.
        if (roleConfirm > 0 && --roleConfirm == 0) {
            refresh();
        }
        // raiseSettle falls only while a height is pending, and the flush comes once it reaches
        // zero.
        if (raising != null && !raiseSent && --raiseSettle <= 0) {
            flushRaise();
        }
        if (!holding) {
            return;
        }
        // a hold is dropped when the fold button turns inactive or a plain fold becomes possible.
        if (foldButton == null || !foldButton.active || data.foldable()) {
            hold(false);
            return;
        }
        held++;
        // a drum beat every 10 ticks, rising in pitch as the hold goes on: 0.8 at 20 ticks, 1.0 at
        // 40.
        if (held % 10 == 0 && minecraft != null && minecraft.player != null) {
            minecraft.player.playSound(SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.4F, 0.6F + held / 100.0F);
        }
        // the fold is sent with its flag set to true and the hold ends first, so the send happens
        // once.
        if (held >= AWConfig.FORCE_FOLD_HOLD_TICKS.get()) {
            hold(false);
            send(ServerboundCouplerPacket.Action.FOLD, ClientboundCouplerPanelPacket.NIL, true);
            if (minecraft != null && minecraft.player != null) {
                minecraft.player.playSound(SoundEvents.ANVIL_LAND, 0.35F, 0.6F);
            }
        }
    }

    @Override
    protected void renderWindow(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        // the same 320 by 236 size that init gives the window.
        AWScreenStyle.window(graphics, guiLeft, guiTop, 320, 236);
        float ticks = ticksOpen + partialTicks;
        FlagshipStatus status = data.flagshipStatus();

        // a negative tier leaves the tier part empty; the course line has three forms: no
        // destination, a measured distance, or a negative distance for one not measured.
        String tier = data.tier() < 0 ? ""
                : AWLang.translate(RiftDriveTier.byIndex(data.tier()).translationKey()).string();
        String subject = AWLang.translate("gui.rift_coupler.flagship_subject", tier).string();
        String course;
        if (data.destination().isBlank()) {
            course = AWLang.translate("gui.astrolabe.no_course").string();
        } else if (data.distance() >= 0) {
            course = AWLang.translate("gui.rift_coupler.course", shipName(data.shipName()),
                    data.destination(), AWLang.distance(data.distance())).string();
        } else {
            course = AWLang.translate("gui.rift_coupler.course_unmeasured", shipName(data.shipName()),
                    data.destination()).string();
        }
        AWScreenStyle.header(graphics, font, guiLeft, guiTop, LAYOUT.header(),
                AWLang.translate("gui.rift_coupler.title").component(), course, subject,
                AWLang.translate(status.translationKey()).component(),
                flagshipColour(status), 0xffe6e1d6);

        renderFormation(graphics, mouseX, mouseY, ticks);
        renderRoster(graphics, mouseX, mouseY, ticks);
        renderInfo(graphics);
        renderHold(graphics);
        // the plot's tooltip is drawn after every panel, so nothing covers it.
        if (!formationTip.isEmpty()) {
            graphics.renderComponentTooltip(font, formationTip, mouseX, mouseY);
        }
    }

    /* the formation plot: each escort's slot marker, the ship's actual position
     with a tether while it is out of tolerance, and the flagship crosshair at
     the centre. positions are rounded to whole pixels. */

    private void renderFormation(GuiGraphics graphics, int mouseX, int mouseY, float ticks) {
        AWLayout.Rect panel = LAYOUT.formation();
        AWScreenStyle.panel(graphics, guiLeft, guiTop, panel);
        FormationGrid grid = grid();
        // the plot's centre is the flagship's home position, which every slot is measured from.
        int cx = (int) Math.round(grid.centreX());
        int cy = (int) Math.round(grid.centreY());
        int left = guiLeft + panel.x();
        int top = guiTop + panel.y();
        // faint axis lines through the centre, inset 2 pixels from the panel's sides.
        graphics.fill(left + 2, cy, left + panel.width() - 2, cy + 1, 0x337c6c57);
        graphics.fill(cx, top + 2, cx + 1, top + panel.height() - 2, 0x337c6c57);
        int half = markerHalf(grid);
        boolean steer = data.maySteer() && !folding();
        // nothing is hovered while dragging or while the cursor is outside the grid.
        ClientboundCouplerPanelPacket.Row hovered = dragging == null && grid.contains(mouseX, mouseY)
                ? markerAt(grid, mouseX, mouseY) : null;

        for (ClientboundCouplerPanelPacket.Row row : data.rows()) {
            boolean moving = row.coupler().equals(dragging);
            // a marker dragged onto its own ship snaps to the ship's position.
            boolean dropping = moving && onOwnShip(grid, row, dragX, dragY);
            int colour = statusColour(row.statusValue());
            int ax = (int) Math.round(grid.x(row.right() + row.dRight()));
            int ay = (int) Math.round(grid.y(row.ahead() + row.dAhead()));
            // the marker sits on the ship when snapping, at the clamped cursor while dragged, and
            // at its slot otherwise.
            int sx = (int) Math.round(dropping ? ax : moving ? grid.clampX(dragX) : grid.x(row.right()));
            int sy = (int) Math.round(dropping ? ay : moving ? grid.clampY(dragY) : grid.y(row.ahead()));
            if (row.contact()) {
                if (!moving && row.drift() > data.tolerance()) {
                    // slot to ship: a dashed tether from the ideal spot.
                    FleetBoardScreen.line(graphics, sx, sy, ax, ay, AWAnim.fade(colour, 0.5F));
                }
                // a 3 by 3 pixel dot at the ship's actual position, forced opaque whatever alpha
                // the tether colour carries.
                graphics.fill(ax - 1, ay - 1, ax + 2, ay + 2, 0xff000000 | row.tether());
                // an arrow above or below the ship when its height is out of tolerance.
                if (row.dUp() > data.tolerance()) {
                    graphics.fill(ax - 1, ay - 3, ax + 2, ay - 2, colour);
                    graphics.fill(ax, ay - 4, ax + 1, ay - 3, colour);
                } else if (row.dUp() < -data.tolerance()) {
                    graphics.fill(ax - 1, ay + 2, ax + 2, ay + 3, colour);
                    graphics.fill(ax, ay + 3, ax + 1, ay + 4, colour);
                }
            }
            // the highlight covers the selected, the hovered and the snapping marker.
            boolean picked = row.coupler().equals(selected) || row == hovered || dropping;
            FleetBoardScreen.outline(graphics, sx - half, sy - half, sx + half + 1, sy + half + 1,
                    picked ? 0xffd9c392 : colour);
            // numbered by position in rows, starting at 1, the same order the roster lists escorts
            // in.
            String number = Integer.toString(data.rows().indexOf(row) + 1);
            graphics.drawString(font, number, sx + half + 2, sy - 4, colour, false);
            // the height label shows while raising, on hover, or on the selected disc when
            // steering is possible.
            if (row.coupler().equals(raising) || row == hovered
                    || (steer && row.coupler().equals(selected))) {
                String height = FleetBoardScreen.signed(shownUp(row));
                graphics.drawString(font, height, sx - font.width(height) / 2, sy + half + 2,
                        row.coupler().equals(raising) ? 0xffd9c392 : 0xff7c6c57, false);
            }
        }

        // home position of your own ship: the bearing crosshair.
        formationTip = hovered == null ? List.of() : slotTip(hovered, steer);
        // the crosshair is drawn after the markers so it stays visible over a slot at the centre.
        int accent = 0xffc86cff;
        graphics.fill(cx - 1, cy - 4, cx + 2, cy + 5, accent);
        graphics.fill(cx - 4, cy - 1, cx + 5, cy + 2, accent);
        graphics.fill(cx - 2, cy - 2, cx + 3, cy + 3, accent);
        graphics.fill(cx, cy - 7, cx + 1, cy - 4, 0xffd9c392);

        // the scale label reads the grid's reach, the distance from the centre to the plot's edge.
        String scale = AWLang.distance(grid.reach());
        graphics.drawString(font, scale, left + panel.width() - font.width(scale) - 2,
                top + panel.height() - 10, 0xff7c6c57, false);
        // the top-left hint says there are no escorts, or explains dragging when steering is
        // possible.
        if (data.rows().isEmpty()) {
            String idle = AWLang.translate("gui.rift_coupler.no_escorts").string();
            graphics.drawString(font, AWScreenStyle.trim(font, idle, panel.width() - 4),
                    left + 2, top + 2, 0xff7c6c57, false);
        } else if (steer) {
            graphics.drawString(font, AWScreenStyle.trim(font,
                            AWLang.translate("gui.rift_coupler.drag_hint").string(), panel.width() - 4),
                    left + 2, top + 2, 0xff7c6c57, false);
        }
    }

    private static String signed(double up) {
        // rounding happens before the sign is chosen, so -0.4 shows with no sign and 2.6 shows as
        // + followed by the distance for 3.
        long rounded = Math.round(up);
        return (rounded > 0 ? "+" : rounded < 0 ? "-" : "") + AWLang.distance(Math.abs(rounded));
    }

    private List<Component> slotTip(ClientboundCouplerPanelPacket.Row row, boolean steer) {
        // name, then the slot's height, then any vertical drift, then the control hints when
        // steering is possible.
        List<Component> lines = new ArrayList<>();
        lines.add(Component.literal(shipName(row.name())));
        double up = shownUp(row);
        String metres = AWLang.distance(Math.abs(Math.round(up)));
        // level when the height rounds to zero, so both 0.3 and -0.3 show as level.
        lines.add((Math.round(up) == 0 ? AWLang.translate("gui.rift_coupler.slot_level")
                : up > 0 ? AWLang.translate("gui.rift_coupler.slot_above", metres)
                : AWLang.translate("gui.rift_coupler.slot_below", metres))
                .style(ChatFormatting.GRAY).component());
        Component vertical = verticalDrift(row);
        if (vertical != null) {
            lines.add(vertical);
        }
        if (steer) {
            lines.add(AWLang.translate("gui.rift_coupler.slot_drag").style(ChatFormatting.DARK_GRAY).component());
            lines.add(AWLang.translate("gui.rift_coupler.slot_scroll").style(ChatFormatting.DARK_GRAY).component());
            lines.add(AWLang.translate("gui.rift_coupler.slot_here").style(ChatFormatting.DARK_GRAY).component());
        }
        return lines;
    }

    @Nullable
    private Component verticalDrift(ClientboundCouplerPanelPacket.Row row) {
        // null when out of contact or within tolerance, so callers add the line only if there is a
        // drift to report.
        if (!row.contact() || Math.abs(row.dUp()) <= data.tolerance()) {
            return null;
        }
        String metres = AWLang.distance(Math.abs(Math.round(row.dUp())));
        return (row.dUp() > 0 ? AWLang.translate("gui.rift_coupler.ship_above", metres)
                : AWLang.translate("gui.rift_coupler.ship_below", metres)).style(ChatFormatting.RED).component();
    }

    /* the roster — each escort, then open slots, then pending requests under
     a heading. */

    private record Line(@Nullable ClientboundCouplerPanelPacket.Row row,
                        @Nullable ClientboundCouplerPanelPacket.Request request, boolean open, boolean heading) {}

    private List<Line> lines() {
        List<Line> lines = new ArrayList<>();
        for (ClientboundCouplerPanelPacket.Row row : data.rows()) {
            lines.add(new Line(row, null, false, false));
        }
        // a negative cap shows a single open line; otherwise the free places, never below zero,
        // and never more than 8. example: cap 5 with 3 escorts gives 2 open lines.
        int open = data.cap() < 0 ? 1 : Math.max(0, data.cap() - data.rows().size());
        for (int i = 0; i < Math.min(open, 8); i++) {
            lines.add(new Line(null, null, true, false));
        }
        if (!data.requests().isEmpty()) {
            lines.add(new Line(null, null, false, true));
            for (ClientboundCouplerPanelPacket.Request request : data.requests()) {
                lines.add(new Line(null, request, false, false));
            }
        }
        return lines;
    }

    private void renderRoster(GuiGraphics graphics, int mouseX, int mouseY, float ticks) {
        AWLayout.Rect panel = LAYOUT.roster();
        AWScreenStyle.panel(graphics, guiLeft, guiTop, panel);
        // columns: a status dot, a 72 pixel name, a 40 pixel charge bar starting 86 pixels in, and
        // a 22 pixel harmony wave after a 6 pixel gap.
        int left = guiLeft + panel.x() + 2;
        int right = guiLeft + panel.right() - 2;
        int nameRoom = 72;
        int chargeX = left + 10 + nameRoom + 4;
        int chargeWidth = 40;
        int waveX = chargeX + chargeWidth + 6;

        List<Line> lines = lines();
        int visible = LAYOUT.rosterRows();
        List<Component> hover = List.of();
        // only the rosterRows lines from scroll onward are drawn, and the loop stops early at the
        // end of the list.
        for (int i = 0; i < visible && i + scroll < lines.size(); i++) {
            Line line = lines.get(i + scroll);
            int y = guiTop + panel.y() + 2 + i * 13;
            if (line.row() != null) {
                ClientboundCouplerPanelPacket.Row row = line.row();
                StationStatus status = row.statusValue();
                statusColour(status);
                if (row.coupler().equals(selected)) {
                    AWScreenStyle.selectionBar(graphics, left - 2, y, 12, 0xffd9c392);
                }
                // in station means in contact and within tolerance; any other escort gets a dark
                // centre punched in its dot.
                boolean inStation = row.contact() && row.drift() <= data.tolerance();
                graphics.fill(left + 1, y + 3, left + 6, y + 8, AWAnim.fade(0xff000000 | row.tether(), 1.0F));
                if (!inStation) {
                    graphics.fill(left + 2, y + 4, left + 5, y + 7, 0xff1a1612);
                }
                graphics.drawString(font, AWScreenStyle.trim(font, shipName(row.name()), nameRoom),
                        left + 10, y + 2, 0xffe6e1d6, false);
                // the status column shows out of contact, or the drift while adrift, or the charge
                // bar with harmony drawn as a wave from muster onward and a flat line before it.
                if (!row.contact()) {
                    graphics.drawString(font, AWLang.translate("flotilla.status.out_of_contact").string(),
                            chargeX, y + 2, 0xffd95c4a, false);
                } else if (!inStation) {
                    graphics.drawString(font, AWScreenStyle.trim(font,
                            AWLang.translate("gui.rift_coupler.adrift", AWLang.distance(row.drift())).string(),
                            chargeWidth + 40), chargeX, y + 2, 0xffd95c4a, false);
                } else {
                    AWScreenStyle.bar(graphics, chargeX, y + 4, chargeWidth, 4, row.charge(),
                            row.charge() >= 1.0F ? 0xff49d9c4 : 0xffe0b04a);
                    if (data.phase() >= FleetMuster.Phase.MUSTER.ordinal()) {
                        wave(graphics, waveX, y + 1, 22, row.harmony(),
                                row.harmony() >= 1.0F ? 0xff49d9c4 : 0xffe0b04a, ticks);
                    } else {
                        graphics.fill(waveX, y + 5, waveX + 22, y + 6, 0xff7c6c57);
                    }
                }
                AWScreenStyle.marker(graphics, right - 7, y + 3, status.ready());
                // hovering anywhere across an escort row builds its tooltip, and only the last
                // hovered row is kept.
                if (mouseY >= y && mouseY < y + 13 && mouseX >= left && mouseX <= right) {
                    List<Component> tip = new ArrayList<>();
                    tip.add(AWLang.translate(status.translationKey()).style(ChatFormatting.WHITE).component());
                    Component vertical = verticalDrift(row);
                    if (vertical != null) {
                        tip.add(vertical);
                    }
                    hover = tip;
                }
            } else if (line.open()) {
                graphics.drawString(font, AWLang.translate("gui.rift_coupler.open_slot").string(),
                        left + 10, y + 2, 0xff7c6c57, false);
            } else if (line.heading()) {
                graphics.drawString(font, AWLang.translate("gui.rift_coupler.waiting").string(),
                        left, y + 2, 0xffd9c392, false);
            } else if (line.request() != null) {
                ClientboundCouplerPanelPacket.Request request = line.request();
                graphics.drawString(font, AWScreenStyle.trim(font, shipName(request.name()), nameRoom),
                        left + 10, y + 2, 0xffe0b04a, false);
                if (data.maySteer()) {
                    String refuse = AWLang.translate("gui.rift_coupler.refuse").string();
                    String accept = AWLang.translate("gui.rift_coupler.accept").string();
                    // these offsets must match clickRoster's, or presses will land on the wrong
                    // pill.
                    int refuseX = right - AWScreenStyle.pillWidth(font, refuse);
                    int acceptX = refuseX - 3 - AWScreenStyle.pillWidth(font, accept);
                    AWScreenStyle.pill(graphics, font, acceptX, y, accept, 0xff49d9c4);
                    AWScreenStyle.pill(graphics, font, refuseX, y, refuse, 0xffd95c4a);
                }
            }
        }
        AWScreenStyle.scrollbar(graphics, guiLeft + panel.right(), guiTop + panel.y(), panel.height(),
                lines.size(), visible, scroll);
        if (!hover.isEmpty()) {
            graphics.renderComponentTooltip(font, hover, mouseX, mouseY);
        }
    }

    /* the info strip: wake size and essence, unless a notice or the rename box
     takes its place. */

    private void renderInfo(GuiGraphics graphics) {
        // a notice or an open rename box replaces the strip entirely.
        if (renameBox != null || renderNotice(graphics, LAYOUT.info())) {
            return;
        }
        AWLayout.Rect info = LAYOUT.info();
        int left = guiLeft + info.x();
        int y = guiTop + info.y() + 1;

        FlagshipStatus status = data.flagshipStatus();
        // NO_ESSENCE counts as clear for the marker; the essence figure turns red on its own
        // below.
        boolean clear = status == FlagshipStatus.READY || status == FlagshipStatus.NO_ESSENCE;
        AWScreenStyle.marker(graphics, left, y, clear);
        String wake = AWLang.translate("gui.rift_coupler.wake", Math.round(data.width()),
                Math.round(data.height()), Math.round(data.length())).string();
        graphics.drawString(font, wake, left + 10, y - 1, clear ? 0xffe6e1d6 : 0xff7c6c57, false);

        String essence = AWLang.translate("gui.rift_coupler.essence_line",
                AWLang.essence(data.essence(), data.capacity())).string();
        // the essence text turns red below the amount needed, whatever the status.
        boolean enough = data.essence() >= data.essenceNeeded();
        graphics.drawString(font, essence, guiLeft + info.right() - font.width(essence), y - 1,
                enough ? 0xffe6e1d6 : 0xffd95c4a, false);
    }

    private void renderHold(GuiGraphics graphics) {
        if (!holding || foldButton == null) {
            return;
        }
        AWLayout.Rect fold = LAYOUT.fold();
        int x = guiLeft + fold.x();
        int y = guiTop + fold.y();
        // the configured hold length is raised to at least 1 before dividing, and the result is
        // clamped. example: 30 ticks held of 60 fills half the button.
        float progress = AWAnim.clamp((float) held / Math.max(1, AWConfig.FORCE_FOLD_HOLD_TICKS.get()));
        AWScreenStyle.row(graphics, x + 1, y + 1, x + 1 + Math.round((fold.width() - 2) * progress),
                y + fold.height() - 1, 0x88d95c4a);
        // escorts not yet ready are counted as the ones the forced fold leaves behind.
        int behind = 0;
        for (ClientboundCouplerPanelPacket.Row row : data.rows()) {
            if (!row.statusValue().ready()) {
                behind++;
            }
        }
        String label = AWLang.translate("gui.rift_coupler.leaving", behind).string();
        graphics.drawCenteredString(font, AWScreenStyle.trim(font, label, fold.width() - 4),
                x + fold.width() / 2, y + 5, 0xffffffff);
    }

    /* header colour for the flagship status. */

    private static int flagshipColour(FlagshipStatus status) {
        return switch (status) {
            // teal when ready, purple while folding, amber for conditions still being worked
            // through, red for everything else.
            case READY -> 0xff49d9c4;
            case FOLDING -> 0xffc86cff;
            case SURVEYING, NOT_SOUNDED, UNCHARGED -> 0xffe0b04a;
            default -> 0xffd95c4a;
        };
    }

    /** a one-pixel rectangle outline, for the slot markers. */
    private static void outline(GuiGraphics graphics, int x0, int y0, int x1, int y1, int colour) {
        // x1 and y1 are exclusive, so callers pass half + 1 to get a box 2 * half + 1 pixels
        // across.
        graphics.fill(x0, y0, x1, y0 + 1, colour);
        graphics.fill(x0, y1 - 1, x1, y1, colour);
        graphics.fill(x0, y0, x0 + 1, y1, colour);
        graphics.fill(x1 - 1, y0, x1, y1, colour);
    }

    /** a dashed one-pixel line — the slot-to-ship tether. */
    private static void line(GuiGraphics graphics, int x0, int y0, int x1, int y1, int colour) {
        // steps along the longer axis and draws every second pixel, which makes the dashes; equal
        // end points draw a single pixel. example: (0, 0) to (6, 3) draws (0, 0), (2, 1), (4, 2)
        // and (6, 3).
        int steps = Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0));
        for (int i = 0; i <= steps; i += 2) {
            float t = steps == 0 ? 0 : i / (float) steps;
            int x = Math.round(x0 + (x1 - x0) * t);
            int y = Math.round(y0 + (y1 - y0) * t);
            graphics.fill(x, y, x + 1, y + 1, colour);
        }
    }
}
