package uk.co.quaronix.aerowarptics.client.screen;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleFunction;
import java.util.function.DoubleSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Vector4f;
import org.lwjgl.glfw.GLFW;

import uk.co.quaronix.aerowarptics.client.PlotterCameraRig;
import uk.co.quaronix.aerowarptics.client.PlotterPreview;
import uk.co.quaronix.aerowarptics.client.PlotterSurveyCache;
import uk.co.quaronix.aerowarptics.client.fx.PlotterHologram;
import uk.co.quaronix.aerowarptics.network.ClientboundPlotterPanelPacket;
import uk.co.quaronix.aerowarptics.network.ServerboundPlotterPacket;
import uk.co.quaronix.aerowarptics.plotter.Firing;
import uk.co.quaronix.aerowarptics.plotter.Plot;
import uk.co.quaronix.aerowarptics.plotter.PlotCost;
import uk.co.quaronix.aerowarptics.plotter.PlotFailure;
import uk.co.quaronix.aerowarptics.plotter.PlotGeometry;
import uk.co.quaronix.aerowarptics.plotter.PlotterState;
import uk.co.quaronix.aerowarptics.probe.ProbeBearing;
import uk.co.quaronix.aerowarptics.util.AWLang;

/**
 * The rift plotter's screen. On the workbench it is one fixed window: target and exit pages down
 * the left and a hologram of the surveyed patch on the right. <strong>Enter the Field</strong>
 * turns it into a full-height sidebar with the world view behind it, where the rift, facing, dock
 * and fire settings are edited. Both read the one synced {@link ClientboundPlotterPanelPacket} and
 * both send the one {@link ServerboundPlotterPacket}.
 */
@OnlyIn(Dist.CLIENT)
public class RiftPlotterScreen extends AWWindowScreen {

    private static final PlotterLayout.Panel LAYOUT = PlotterLayout.panel();

    private static final int PATINA = 0xFF43866F;
    private static final int BRASS_LIGHT = 0xFFD8B068;
    private static final int TEXT = 0xFFE6E1D6;
    private static final int LABEL = 0xFF9A8FB0;
    private static final int GOOD = 0xFF49D9C4;
    private static final int WARN = 0xFFE0B04A;
    private static final int BAD = 0xFFD95C4A;

    private static final int GLYPH = 0xFFA060F0;

    /** How often the held state is re-fetched, in ticks. */
    private static final int REFRESH_INTERVAL = 10;

    /** Ticks a dirty draft waits before it is sent. */
    private static final int SEND_INTERVAL = 4;

    /** Ticks the footprint rise animation takes. */
    private static final int RISE_TICKS = 26;

    /** Ticks the engage sweep lasts. */
    private static final int SWEEP_TICKS = 70;

    private ClientboundPlotterPanelPacket data;

    /** The plot on screen — the optimistic copy the controls edit before it comes back in. */
    private Plot draft;

    /** The firing settings on screen — the optimistic copy the firing controls edit. */
    private Firing firingDraft;

    /**
     * Which part of the window is up: {@code false} is the dossier — target and exit pages beside
     * the 3D view — and {@code true} is the Field, the sidebar pinned full-height with the world
     * camera over the patch.
     */
    private boolean field;

    /** Which group of the side panel is showing. */
    private enum SideTab {
        /** Where the footprint sits: heading, tilt, reach and radius. */
        RIFT("rift"),
        /** Which way travelers face: face out, or a chosen yaw and pitch. */
        FACING("facing"),
        /** Docking: the dock toggle, its size, fire-on-dock and its delay. */
        DOCK("dock"),
        /** Firing: redstone, the lane and its window. */
        FIRE("fire");

        final String key;

        SideTab(String key) {
            this.key = key;
        }
    }

    private SideTab sideTab = SideTab.RIFT;

    /** The side panel's resolved geometry; {@code null} off the Field. */
    @Nullable
    private PlotterLayout.Sidebar sidebar;

    /** Whether a drag over the Field's open ground is spinning the view around its subject. */
    private boolean orbiting;

    /** Which page owns the live controls. */
    private enum Page {
        TARGET,
        EXIT,
        /** Field: the footprint — heading, tilt, reach, radius. */
        RIFT,
        /** Field: the facing — face out, yaw and pitch. */
        FACING,
        /** Field: docking — the dock, its size, fire-on-dock and its delay. */
        DOCK,
        /** Field: redstone, the lane and its window. */
        FIRE
    }

    /** The page whose controls are live for the current tab. */
    private Page page() {
        if (this.field) {
            return switch (sideTab) {
                case RIFT -> Page.RIFT;
                case FACING -> Page.FACING;
                case DOCK -> Page.DOCK;
                case FIRE -> Page.FIRE;
            };
        }
        // Off the Field, every tab other than EXIT maps to the Target page.
        return tab == Tab.EXIT ? Page.EXIT : Page.TARGET;
    }

    /** Whether the plotter is busy, and the local draft must wait. */
    private boolean busy() {
        return data.plotterState().busy();
    }

    /** Whether either coordinate box has the keyboard — then Enter means "survey", not "close". */
    private boolean typing() {
        // The box checks tolerate the Field, where both boxes are null.
        return (this.xBox != null && this.xBox.isFocused()) || (this.zBox != null && this.zBox.isFocused());
    }

    /** Unsynced session state. */
    private enum Tab {
        /** Target coordinates and the survey. */
        TARGET("target"),
        /** Where, relative to the target, the far end opens. */
        EXIT("exit"),
        /** Not a page: clicking this enters the Field. */
        ENTRY("entry");

        final String key;

        Tab(String key) {
            this.key = key;
        }
    }

    /** The plotter's survey hologram from the cache, or {@code null} until one has arrived. */
    @Nullable
    private PlotterHologram hologram() {
        return PlotterSurveyCache.table(this.data.pos());
    }

    /** How far the footprint has risen out of the table, in ticks. */
    private int riseTicks = RISE_TICKS;

    /** Whether a survey went out and has not come back yet, and for how long. */
    private boolean surveying;
    private int surveyTicks;

    /** The engage sweep, in ticks — {@code -1} once it has ended. */
    private int sweepTicks = -1;

    /** The flash when the carried count goes up — clamped high once spent. */
    private int flashTicks = 1000;

    private int lastCarried;

    /** Whether the draft has edits that have not been sent yet. */
    private boolean dirty;

    /** Ticks counted toward the next send while the draft is dirty. */
    private int sinceSent;

    /** Ticks during which synced updates do not overwrite the draft. */
    private int trustDraft;

    /**
     * The first refresh request goes out 10 ticks after opening.
     */
    private int refreshTimer = REFRESH_INTERVAL;

    private int ticksOpen;

    private Tab tab = Tab.TARGET;

    /** The coordinate boxes; {@code null} in the Field. */
    @Nullable
    private EditBox xBox;
    @Nullable
    private EditBox zBox;

    private final OrbitCamera camera = new OrbitCamera(0.6f, 0.8f, 180f);

    /** Whether the camera has been placed over a survey yet. */
    private boolean cameraPlaced;

    /** The survey cache's arrival count last seen, so a new survey is noticed. */
    private int knownArrivals = -1;

    private final List<Slider> sliders = new ArrayList<>();
    private final List<Toggle> toggles = new ArrayList<>();

    public RiftPlotterScreen(ClientboundPlotterPanelPacket data) {
        super(AWLang.translate("gui.rift_plotter.title").component());
        this.data = data;
        this.draft = data.plot();
        this.firingDraft = data.firing();
        this.lastCarried = data.carried();
        // A plotter with no plot yet opens on the tab asking for one.
        if (!data.plot().set()) {
            this.tab = Tab.TARGET;
        }
    }

    /** Whether this screen is for the table at {@code pos} — so an update can find it. */
    public boolean matches(BlockPos pos) {
        return this.data.pos().equals(pos);
    }

    /** Apply a freshly synced state. */
    public void accept(ClientboundPlotterPanelPacket packet) {
        this.data = packet;
        // Only an increase starts the flash. A drop, for example after the count resets, just
        // updates lastCarried without flashing.
        if (packet.carried() > this.lastCarried) {
            this.flashTicks = 0;
        }
        this.lastCarried = packet.carried();
        // The local draft waits while you are editing it or the server has not echoed it back yet.
        if (!this.dirty && this.trustDraft <= 0 && this.dragging == null && !this.draggingExit && !typing()) {
            this.draft = packet.plot();
            this.firingDraft = packet.firing();
            fillBoxes();
        }
    }

    /** The dock reach reported by the plotter. */
    public double dockReach() {
        return this.data.dockReach();
    }

    @Override
    protected int windowRim() {
        // The window draws its own frame off the Field, and the sidebar is the whole window on it.
        return 0;
    }

    @Override
    protected void init() {
        if (this.field) {
            initField();
            return;
        }
        // A fixed-size window.
        setWindowSize(PlotterLayout.WIDTH, PlotterLayout.HEIGHT);
        // setWindowSize comes before super.init and placeWindow after it, and clearWidgets drops
        // any widget registered during super.init. The two boxes added below are then the only
        // widgets.
        super.init();
        placeWindow(PlotterLayout.WIDTH, PlotterLayout.HEIGHT);
        clearWidgets();
        this.sidebar = null;
        AWLayout.Rect row0 = LAYOUT.rows().get(0);
        int half = (row0.width() - 6) / 2;
        this.xBox = new AWEditBox(this.font, this.guiLeft + row0.x() + 10, this.guiTop + row0.y() + 6,
                half - 10, 12, AWLang.translate("gui.rift_plotter.x").component());
        this.zBox = new AWEditBox(this.font, this.guiLeft + row0.x() + half + 16, this.guiTop + row0.y() + 6,
                half - 10, 12, AWLang.translate("gui.rift_plotter.z").component());
        for (EditBox box : new EditBox[]{this.xBox, this.zBox}) {
            box.setMaxLength(9);
            // At most a sign and 8 digits (99,999,999 at most), so parseInt in typedTarget() can
            // never overflow.
            box.setFilter(s -> s.matches("-?\\d{0,8}"));
            box.setTextColor(TEXT);
            addRenderableWidget(box);
        }
        fillBoxes();
        // showTab stores every tab except ENTRY, and ENTRY is handled before the store. So
        // this.tab is never ENTRY here, and this call never enters the Field.
        showTab(this.tab);
        buildSliders();
        // Ask for the survey when there is not already one for the plotted target.
        PlotterHologram board = hologram();
        // A survey is requested on open only for a set plot whose cached survey is missing or
        // centred elsewhere. Reopening over the same target reuses the cache.
        if (this.data.plot().set() && (board == null || board.survey().centreX() != this.data.plot().targetX()
                || board.survey().centreZ() != this.data.plot().targetZ())) {
            requestSurvey(this.draft);
        }
    }

    /** The Field: the window spans the whole screen at scale 1. */
    private void initField() {
        setWindowSize(width, height);
        super.init();
        clearWidgets();
        // The Field pins the canvas to the screen at scale 1, so canvas and GUI coordinates
        // coincide. fieldClicked relies on this when it uses the raw mouse position.
        this.guiLeft = 0;
        this.guiTop = 0;
        this.fitScale = 1f;
        // There are no boxes to type into: the field is dragged, not keyed.
        this.xBox = null;
        this.zBox = null;
        this.sidebar = PlotterLayout.sidebar(this.width, this.height);
        buildSliders();
    }

    /** Slide into the Field: lean over the rift and show the preview. */
    private void enterField() {
        this.field = true;
        this.dragging = null;
        this.pressedInView = false;
        final Vec3 rift = PlotGeometry.input(this.data.pos(), this.draft).centre();
        final Vec3 toLens = PlotGeometry.lens(this.data.pos()).subtract(rift);
        // Settle just off the lens's side, looking back across the rift.
        final float yaw = (float) Math.atan2(toLens.x, toLens.z) + 0.55f;
        // Example: a lens 10 away with radius 3 gives max(14, 13 + 7.5) = 20.5. The camera never
        // starts closer than 14.
        final float radius = (float) Math.max(14, toLens.length() * 1.3 + this.draft.radius() * 2.5);
        PlotterCameraRig.start(rift, yaw, 0.42f, radius);
        PlotterPreview.show(this.data.pos(), this.draft, this.firingDraft);
        click(1.1f);
        // rebuildWidgets runs init() again, which now takes the Field branch because field is
        // already true.
        rebuildWidgets();
    }

    /** Leave the Field: the world camera stops and you are back at the workbench. */
    private void leaveField() {
        this.field = false;
        this.orbiting = false;
        this.dragging = null;
        PlotterCameraRig.stop();
        PlotterPreview.hide();
        // Coming back from the Field lands on the Exit page.
        this.tab = Tab.EXIT;
        click(0.9f);
        rebuildWidgets();
    }

    @Override
    public void removed() {
        // Closing the screen must not leave the camera rig or the preview running.
        PlotterCameraRig.stop();
        // removed() runs however the screen closes, so this is the one place the rig and preview
        // are always stopped.
        PlotterPreview.hide();
        super.removed();
    }

    @Override
    protected void renderMenuBackground(GuiGraphics graphics) {
        // The Field is the world seen directly: no dimming over it.
        if (!this.field) super.renderMenuBackground(graphics);
    }

    @Override
    protected void renderWindowBackground(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        // …nor a window background: the sidebar floats on the world.
        if (!this.field) super.renderWindowBackground(graphics, mouseX, mouseY, delta);
    }

    private void fillBoxes() {
        // Synced updates leave a box alone while it has the keyboard, so digits being typed are
        // not replaced. After a ground click, fillBoxesAnyway() overrides this.
        if (this.xBox == null || this.zBox == null || typing()) return;
        this.xBox.setValue(this.draft.set() ? Integer.toString(this.draft.targetX()) : "");
        this.zBox.setValue(this.draft.set() ? Integer.toString(this.draft.targetZ()) : "");
    }

    private void showTab(Tab next) {
        // The entry tab is not a page but the way into the Field.
        if (next == Tab.ENTRY) {
            enterField();
            return;
        }
        this.tab = next;
        if (this.xBox == null || this.zBox == null) return;
        this.xBox.visible = next == Tab.TARGET;
        this.zBox.visible = next == Tab.TARGET;
        if (next != Tab.TARGET) {
            // Dropping focus off the Target page makes typing() false, so Enter and Escape fall
            // back to the screen's handling.
            this.xBox.setFocused(false);
            this.zBox.setFocused(false);
        }
    }

    private void buildSliders() {
        this.sliders.clear();
        this.toggles.clear();
        if (this.field && this.sidebar != null) {
            buildSidebar(this.sidebar.rows());
            return;
        }
        List<AWLayout.Rect> rows = LAYOUT.rows();
        // The exit distance reaches as far as the survey does, within 16 to 256 m.
        double reach = Math.max(16, this.data.surveyRadius() - 4);
        this.sliders.add(new Slider(Page.EXIT, rows.get(0), "gui.rift_plotter.distance", 0,
                Math.min(256, reach), 1,
                () -> this.draft.distance(), v -> edit(this.draft.withExit(v, this.draft.bearing(), this.draft.height())),
                v -> Math.round(v) + " m", () -> true));
        this.sliders.add(new Slider(Page.EXIT, rows.get(1), "gui.rift_plotter.bearing", 0, 359, 1,
                () -> this.draft.bearing(), v -> edit(this.draft.withExit(this.draft.distance(), v, this.draft.height())),
                v -> Math.round(v) + "° " + compass(v), () -> true));
        this.sliders.add(new Slider(Page.EXIT, rows.get(2), "gui.rift_plotter.height", 0, 256, 1,
                () -> this.draft.height(), v -> edit(this.draft.withExit(this.draft.distance(), this.draft.bearing(), v)),
                v ->Math.round(v) + " m", () -> true));
        this.sliders.add(new Slider(Page.EXIT, rows.get(4), "gui.rift_plotter.aim_yaw", -90, 90, 1,
                () -> this.draft.aimYaw(), v -> edit(this.draft.withAim(false, v, this.draft.aimPitch())),
                v -> signed(v) + "°", () -> !this.draft.aimed()));
        this.sliders.add(new Slider(Page.EXIT, rows.get(5), "gui.rift_plotter.aim_pitch", -85, 85, 1,
                () -> this.draft.aimPitch(), v -> edit(this.draft.withAim(false, this.draft.aimYaw(), v)),
                v -> v > 0.5 ? AWLang.translate("gui.rift_plotter.dive", Math.round(v)).string()
                        : v < -0.5 ? AWLang.translate("gui.rift_plotter.climb", Math.round(-v)).string()
                        : AWLang.translate("gui.rift_plotter.level").string(),
                () -> !this.draft.aimed()));
        this.sliders.add(new Slider(Page.EXIT, rows.get(6), "gui.rift_plotter.exit_speed", -1,
                Math.max(1, this.data.maxExitSpeed()), 1,
                () -> this.firingDraft.exitSpeed(), v -> editFiring(this.firingDraft.withExitSpeed(v < 0 ? -1 : v)),
                v -> v < 0 ? AWLang.translate("gui.rift_plotter.keep_speed").string()
                        : v < 0.5 ? AWLang.translate("gui.rift_plotter.at_rest").string() : Math.round(v) + " m/s",
                () -> true, true));
    }

    /** The Field's control set, fitted to the sidebar's rows, grouped by side tab. */
    private void buildSidebar(List<AWLayout.Rect> rows) {
        // Footprint — the pose and size of the rift.
        this.sliders.add(new Slider(Page.RIFT, rows.get(0), "gui.rift_plotter.heading", 0, 359, 1,
                // Shown as a compass bearing; the stored yaw is 180° from it.
                () -> compassOfYaw(this.draft.inputYaw()),
                v -> edit(this.draft.withInput(yawOfCompass(v), this.draft.inputPitch(),
                        this.draft.inputReach(), this.draft.radius())),
                v -> Math.round(v) + "° " + compass(v), () -> true));
        // The stored pitch is negated so that up reads positive.
        this.sliders.add(new Slider(Page.RIFT, rows.get(1), "gui.rift_plotter.tilt", -90, 90, 1,
                () -> -this.draft.inputPitch(),
                v -> edit(this.draft.withInput(this.draft.inputYaw(), -v,
                        this.draft.inputReach(), this.draft.radius())),
                v -> v > 80 ? AWLang.translate("gui.rift_plotter.skyward").string()
                        : v < -80 ? AWLang.translate("gui.rift_plotter.groundward").string()
                            : signed(v) + "°",
                () -> true));
        this.sliders.add(new Slider(Page.RIFT, rows.get(2), "gui.rift_plotter.reach", 4, 48, 1,
                () -> this.draft.inputReach(),
                v -> edit(this.draft.withInput(this.draft.inputYaw(), this.draft.inputPitch(),
                        v, this.draft.radius())),
                v -> Math.round(v) + " m", () -> true));
        this.sliders.add(new Slider(Page.RIFT, rows.get(3), "gui.rift_plotter.radius", 1.5,
                Math.max(2, this.data.maxRadius()), 0.5,
                () -> this.draft.radius(),
                v -> edit(this.draft.withInput(this.draft.inputYaw(), this.draft.inputPitch(),
                        this.draft.inputReach(), v)),
                v -> String.format("%.1f m", v), () -> true));

        // Facing — face out, or a chosen yaw and pitch.
        this.toggles.add(new Toggle(Page.FACING, rows.get(0), "gui.rift_plotter.face_out",
                () -> !this.draft.inputTurned(),
                on -> edit(on ? this.draft.withFacing(false, this.draft.faceYaw(), this.draft.facePitch())
                        : this.draft.withFacing(true, this.draft.inputYaw(), this.draft.inputPitch())),
                () -> !busy()));
        this.sliders.add(new Slider(Page.FACING, rows.get(1), "gui.rift_plotter.face_yaw", 0, 359, 1,
                // Shown as a compass bearing, like the heading.
                () -> compassOfYaw(this.draft.facingYaw()),
                v -> edit(this.draft.withFacing(true, yawOfCompass(v), this.draft.facingPitch())),
                v -> Math.round(v) + "° " + compass(v), () -> this.draft.inputTurned()));
        // Up is stored as negative pitch; show up as positive.
        this.sliders.add(new Slider(Page.FACING, rows.get(2), "gui.rift_plotter.face_pitch", -90, 90, 1,
                () -> -this.draft.facingPitch(),
                v -> edit(this.draft.withFacing(true, this.draft.facingYaw(), -v)),
                v -> v > 0.5 ? AWLang.translate("gui.rift_plotter.climb", Math.round(v)).string()
                        : v < -0.5 ? AWLang.translate("gui.rift_plotter.dive", Math.round(-v)).string()
                        : AWLang.translate("gui.rift_plotter.level").string(), () -> this.draft.inputTurned()));

        // Docking.
        this.toggles.add(new Toggle(Page.DOCK, rows.get(0), "gui.rift_plotter.dock",
                () -> this.firingDraft.dock(), on -> editFiring(this.firingDraft.withDock(on)),
                () -> true));
        this.sliders.add(new Slider(Page.DOCK, rows.get(1), "gui.rift_plotter.dock_radius", 1,
                Math.max(3, this.data.maxDockRadius()), 1,
                // Below 2 the radius is automatic; the label shows the radius it works out to.
                () -> this.firingDraft.autoDockRadius() ? 1 : this.firingDraft.dockRadius(),
                v -> editFiring(this.firingDraft.withDockSize(v < 2 ? -1 : v, this.firingDraft.dockDepth())),
                v -> v < 2
                ? AWLang.translate("gui.rift_plotter.dock_auto", Math.round(this.firingDraft.dockRadius(this.draft.radius()))).string()
                : Math.round(v) + " m", () -> this.firingDraft.dock(), true));
        this.sliders.add(new Slider(Page.DOCK, rows.get(2), "gui.rift_plotter.dock_depth", 3,
                Math.max(5, this.data.maxDockDepth()), 1,
                // Below 4 the depth is automatic.
                () -> this.firingDraft.autoDockDepth() ? 3 : this.firingDraft.dockDepth(),
                v -> editFiring(this.firingDraft.withDockSize(this.firingDraft.dockRadius(),
                        v < 4 ? -1 : v)),
                v -> v < 4 ? AWLang.translate("gui.rift_plotter.dock_auto", Math.round(this.firingDraft.dockDepth(this.data.dockReach()))).string() : Math.round(v) + " m",
                () -> this.firingDraft.dock(), true));
        this.toggles.add(new Toggle(Page.DOCK, rows.get(3), "gui.rift_plotter.fire_on_dock",
                () -> this.firingDraft.fireOnDock(),
                on -> editFiring(this.firingDraft.withFireOnDock(on)),
                () -> this.firingDraft.dock()));
        this.sliders.add(new Slider(Page.DOCK, rows.get(4), "gui.rift_plotter.dock_delay", 0, 30, 1,
                () -> this.firingDraft.dockDelay(),
                v -> editFiring(this.firingDraft.withDockDelay((int) Math.round(v))),
                v -> Math.round(v) + " s",
                () -> this.firingDraft.dock() && this.firingDraft.fireOnDock(), true));

        // Fire mode — redstone, the lane and its window.
        this.toggles.add(new Toggle(Page.FIRE, rows.get(0), "gui.rift_plotter.fire_on_redstone",
                () -> this.firingDraft.fireOnRedstone(),
                on -> editFiring(this.firingDraft.withFireOnRedstone(on)), () -> true));
        this.toggles.add(new Toggle(Page.FIRE, rows.get(1), "gui.rift_plotter.lane",
                () -> this.firingDraft.lane(),
                on -> editFiring(this.firingDraft.withLane(on)), () -> true));
        this.sliders.add(new Slider(Page.FIRE, rows.get(2), "gui.rift_plotter.window", 1,
                Math.max(2, this.data.maxWindow()), 1,
                () -> this.firingDraft.window(),
                v -> editFiring(this.firingDraft.withWindow((int) Math.round(v))),
                v -> Math.round(v) + " s", () -> !this.firingDraft.lane(), true));
    }

    /** Replace the local draft and flag it for sending. Ignored while the plotter is busy. */
    private void edit(Plot next) {
        // While busy, the edit is dropped entirely and the draft is not marked dirty. Firing edits
        // go through editFiring and still apply.
        if (busy()) return;
        // Clamp the radius to the plotter's limit so the hologram never draws a size it cannot plot.
        this.draft = next.clamped(Math.max(1.5, this.data.maxRadius()));
        this.dirty = true;
    }

    /** The firing settings' counterpart of {@link #edit}; it applies even while busy. */
    private void editFiring(Firing next) {
        // The window is held at no less than 1 second, matching the window slider's minimum.
        this.firingDraft = next.clamped(Math.max(1, this.data.maxWindow()), this.data.maxExitSpeed(),
                this.data.maxDockRadius(), this.data.maxDockDepth());
        this.dirty = true;
    }

    /** Send the whole draft with {@code action}, then hold it for a moment while the echo comes back. */
    private void send(ServerboundPlotterPacket.Action action) {
        PacketDistributor.sendToServer(new ServerboundPlotterPacket(this.data.pos(), action, this.draft, this.firingDraft));
        this.dirty = false;
        this.sinceSent = 0;
        // 14 ticks is longer than REFRESH_INTERVAL (10), so a refresh reply already on its way
        // when this is sent is ignored instead of reverting the draft.
        this.trustDraft = 14;
    }

    /** Aim the survey at {@code plot}'s coordinates and ask for it. The draft adopts {@code plot}. */
    private void requestSurvey(Plot plot) {
        // The survey packet carries the whole draft and firing settings, so this also counts as a
        // send, and dirty is cleared.
        this.draft = plot;
        PacketDistributor.sendToServer(
                new ServerboundPlotterPacket(this.data.pos(), ServerboundPlotterPacket.Action.SURVEY, plot, this.firingDraft));
        this.dirty = false;
        // Cover the echo's round trip, so an older state does not walk the draft back.
        this.trustDraft = 14;
        // Cleared when a survey arrives, or after a timeout in tick().
        this.surveying = true;
        this.surveyTicks = 0;
    }

    /** The typed coordinates as a draft, or {@code null} while they are only half-typed. */
    @Nullable
    private Plot typedTarget() {
        if (this.xBox == null || this.zBox == null) return null;
        try {
            int x = Integer.parseInt(this.xBox.getValue());
            int z = Integer.parseInt(this.zBox.getValue());
            // The height is carried over from the draft; only X and Z come from the boxes. A lone
            // "-" or an empty box fails to parse and returns null.
            return this.draft.withTarget(x, this.draft.targetY(), z);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Survey around the coordinates typed into the boxes. */
    private void survey() {
        Plot typed = typedTarget();
        if (typed == null || busy()) {
            click(0.6f);
            return;
        }
        if (this.xBox != null) this.xBox.setFocused(false);
        if (this.zBox != null) this.zBox.setFocused(false);
        requestSurvey(typed);
        click(1.1f);
    }

    /** Engage from idle, stand down from anything else. */
    private void engage() {
        if (busy()) {
            send(ServerboundPlotterPacket.Action.STAND_DOWN);
            click(0.8f);
            return;
        }
        send(ServerboundPlotterPacket.Action.ENGAGE);
        click(1.3f);
        // On the dossier, fly the view to the far end looking back at the target, and run the sweep.
        PlotterHologram hologram = hologram();
        // The flight and sweep run only on the dossier, and only with a hologram and a set plot to
        // aim at.
        if (!this.field && hologram != null && this.draft.set()) {
            int y = hologram.groundAt(this.draft.targetX(), this.draft.targetZ(), this.draft.targetY());
            Vec3 target = hologram.toModel(PlotGeometry.target(this.draft.withTargetY(y)));
            Vec3 exit = hologram.toModel(PlotGeometry.exitCentre(
                    PlotGeometry.target(this.draft.withTargetY(y)), this.draft));
            Vec3 back = exit.subtract(target);
            // At least 1, so dividing by it never divides by zero. The clamp below keeps rounding
            // from pushing asin's argument past ±1.
            double distance = Math.max(1, back.length());
            float hereYaw = (float) Math.atan2(back.x, back.z);
            float herePitch = (float) Math.asin(Mth.clamp(back.y / distance, -1, 1));
            // 0.12 radians tilts the view slightly above the line from exit to target, and never
            // below MIN_PITCH. The distance adds at least 18, or 4 radii for larger rifts.
            this.camera.flyTo(hereYaw, Math.max(OrbitCamera.MIN_PITCH, herePitch + 0.12f),
                    (float) (distance + Math.max(18, this.draft.radius() * 4)), (float) target.x, (float) target.y, (float) target.z);
            this.sweepTicks = 0;
        }
    }

    /** Fly the view back over the whole patch, centred on the target. */
    private void overview(PlotterHologram hologram) {
        int y = hologram.groundAt(this.draft.targetX(), this.draft.targetZ(), this.draft.targetY());
        Vec3 target = hologram.toModel(PlotGeometry.target(this.draft.withTargetY(y)));
        // The overview keeps the current yaw and resets only the pitch and the distance (2.3
        // survey radii).
        this.camera.flyTo(this.camera.yaw(1f), 0.78f, hologram.radius() * 2.3f,
                (float) target.x, (float) target.y, (float) target.z);
    }

    private void click(float pitch) {
        if (this.minecraft != null && this.minecraft.player != null) {
            this.minecraft.player
                    .playSound(SoundEvents.UI_BUTTON_CLICK.value(), 0.25f, pitch);
        }
    }

    @Override
    public void tick() {
        super.tick();
        this.ticksOpen++;
        this.camera.tick();
        if (this.riseTicks < RISE_TICKS) this.riseTicks++;
        if (this.flashTicks < 1000) this.flashTicks++;
        if (this.trustDraft > 0) this.trustDraft--;
        // Give up on a survey that never arrives.
        if (this.surveying && ++this.surveyTicks > 600) this.surveying = false;
        final int arrivals = PlotterSurveyCache.arrivals();
        PlotterHologram hologram = hologram();
        // knownArrivals starts at -1, so the first tick always counts as an arrival. A survey
        // already in the cache when the screen opens still plays the rise and places the camera.
        if (arrivals != this.knownArrivals) {
            this.knownArrivals = arrivals;
            if (hologram != null) {
                this.surveying = false;
                this.riseTicks = 0;
                // Place the camera once, the first time a survey arrives.
                if (!this.cameraPlaced) {
                    this.cameraPlaced = true;
                    this.camera.flyTo(0.6f, 0.9f, hologram.radius() * 2.6f, 0f, 0f, 0f);
                }
                overview(hologram);
            }
        }
        // -1 means no sweep. The counter only advances from 0, so the sweep ends after SWEEP_TICKS
        // (70) ticks and returns to -1.
        if (this.sweepTicks >= 0 && ++this.sweepTicks > SWEEP_TICKS) {
            this.sweepTicks = -1;
            // Fly back to the overview once the sweep ends.
            if (hologram != null) overview(hologram);
        }
        if (this.field) {
            // Keep the camera aimed at the rift and the preview current.
            PlotterCameraRig.aim(PlotGeometry.input(this.data.pos(), this.draft).centre());
            PlotterPreview.show(this.data.pos(), this.draft, this.firingDraft);
        }
        // sinceSent only counts while the draft is dirty, because the && short-circuits. An edit
        // waits SEND_INTERVAL (4) ticks so a burst of scroll notches goes out as one SET. During a
        // drag nothing is sent here; the release sends it.
        if (this.dirty && ++this.sinceSent >= SEND_INTERVAL && this.dragging == null && !this.draggingExit)
            send(ServerboundPlotterPacket.Action.SET);
        if (--this.refreshTimer <= 0) {
            this.refreshTimer = REFRESH_INTERVAL;
            PacketDistributor.sendToServer(ServerboundPlotterPacket.refresh(this.data.pos()));
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public boolean keyPressed(int key, int scanCode, int modifiers) {
        if (typing()) {
            // Enter means "survey".
            if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
                survey();
                return true;
            }
            // Escape only leaves the boxes, it does not close the screen.
            if (key == GLFW.GLFW_KEY_ESCAPE) {
                this.xBox.setFocused(false);
                this.zBox.setFocused(false);
                return true;
            }
            // Other keys go to the focused box, which keeps any key it can consume.
            final EditBox focused = this.xBox.isFocused() ? this.xBox : this.zBox;
            // The focused box may act on the key. Otherwise it still keeps any key it could
            // consume as text, so a typed letter does not reach screen shortcuts. Only keys it
            // cannot consume fall through. typing() has already shown both boxes are non-null.
            return focused.keyPressed(key, scanCode, modifiers) || focused.canConsumeInput() || super.keyPressed(key, scanCode, modifiers);
        }
        return super.keyPressed(key, scanCode, modifiers);
    }

    // ---- Dragging --------------------------------------------------------------------------
    //
    // Canvas coords from here on. A drag is one of three things: a slider, turning the view,
    // or — on the exit page with the press landing on the exit handle — the exit itself.

    /** Which slider a press started on. */
    @Nullable
    private Slider dragging;
    /** Whether the current press started in the 3D view. */
    private boolean pressedInView;
    /** Whether the current press is dragging the exit handle. */
    private boolean draggingExit;
    /** Where the current press started. */
    private double pressX;
    private double pressY;
    /** Whether a press that started in the view has moved, turning a click into a drag. */
    private boolean movedSincePress;
    /** The ground under the cursor, if any. */
    @Nullable
    private HologramPick.Hit hover;

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (this.field) return fieldClicked(mouseX, mouseY, button);
        final double x = unscaleX(mouseX);
        final double y = unscaleY(mouseY);
        final double lx = x - this.guiLeft;
        final double ly = y - this.guiTop;
        // Clicks on the coordinate boxes go to the boxes.
        if (this.tab == Tab.TARGET && this.xBox != null && this.zBox != null
                && (this.xBox.isMouseOver(x, y) || this.zBox.isMouseOver(x, y))) {
            // The boxes get the unscaled canvas coordinates, the same space they were placed in.
            return super.mouseClicked(x, y, button);
        }
        // Any click elsewhere takes the keyboard off the boxes, so typing() stops holding back
        // synced updates.
        if (this.xBox != null && this.zBox != null) {
            this.xBox.setFocused(false);
            this.zBox.setFocused(false);
            setFocused(null);
        }
        List<AWLayout.Rect> buttons = LAYOUT.tabButtons();
        for (int i = 0; i < buttons.size(); i++) {
            if (buttons.get(i).contains(lx, ly)) {
                // Button i opens Tab.values()[i], so the layout's tab buttons must follow the
                // enum's order. The third button is ENTRY and enters the Field.
                showTab(Tab.values()[i]);
                click(1f);
                return true;
            }
        }
        if (LAYOUT.engage().contains(lx, ly)) {
            engage();
            return true;
        }
        if (this.tab == Tab.TARGET && surveyButton().contains(lx, ly)) {
            survey();
            return true;
        }
        if (this.tab == Tab.EXIT && aimToggle().contains(lx, ly) && !busy()) {
            edit(this.draft.withAim(!this.draft.aimed(), this.draft.aimYaw(), this.draft.aimPitch()));
            click(this.draft.aimed() ? 1.2f : 0.9f);
            return true;
        }
        // Sliders are tried before the view, and the first live slider under the press takes the
        // drag.
        for (Slider slider : this.sliders) {
            if (slider.page == page() && slider.live() && slider.hit().contains(lx, ly)) {
                this.dragging = slider;
                slider.drag(lx);
                return true;
            }
        }
        if (LAYOUT.view().contains(lx, ly)) {
            this.pressedInView = true;
            this.pressX = x;
            this.pressY = y;
            this.movedSincePress = false;
            // The exit drag starts only with the left button, on the Exit page, while idle, and
            // within reach of the handle. Any other press in the view turns the camera once it
            // moves.
            this.draggingExit = button == 0 && this.tab == Tab.EXIT && !busy() && nearExitHandle(x, y);
            return true;
        }
        return super.mouseClicked(x, y, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        final double x = unscaleX(mouseX);
        final double y = unscaleY(mouseY);
        if (this.dragging != null) {
            this.dragging.drag(x - this.guiLeft);
            return true;
        }
        if (this.field && this.orbiting) {
            PlotterCameraRig.turn((float) (-dragX * 0.012), (float) (dragY * 0.01));
            return true;
        }
        if (this.pressedInView) {
            // More than a few pixels of travel turns the click into a drag.
            if (Math.abs(x - this.pressX) > 3.0 || Math.abs(y - this.pressY) > 3.0) {
                this.movedSincePress = true;
            }
            if (this.draggingExit) {
                HologramPick.Hit hit = pick(x, y);
                if (hit != null) exitOver(hit);
            } else if (this.movedSincePress) {
                // dragX and dragY are not unscaled like x and y, so they are divided by fitScale
                // here.
                this.camera.turn((float) (-dragX / this.fitScale * 0.012), (float) (dragY / this.fitScale * 0.01));
            }
            return true;
        }
        return super.mouseDragged(x, y, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        final double x = unscaleX(mouseX);
        final double y = unscaleY(mouseY);
        if (this.dragging != null) {
            this.dragging = null;
            // Releasing a slider sends at once instead of waiting out SEND_INTERVAL.
            send(ServerboundPlotterPacket.Action.SET);
            click(0.9f);
            return true;
        }
        if (this.orbiting) {
            this.orbiting = false;
            return true;
        }
        if (this.pressedInView) {
            this.pressedInView = false;
            if (this.draggingExit) {
                this.draggingExit = false;
                send(ServerboundPlotterPacket.Action.SET);
                return true;
            }
            // A click that did not move picks the ground: the target on the Target page, the exit on Exit.
            if (!this.movedSincePress && button == 0 && !busy()) {
                HologramPick.Hit hit = pick(x, y);
                PlotterHologram hologram = hologram();
                if (hit != null && hologram != null) {
                    if (this.tab == Tab.TARGET) {
                        edit(this.draft.withTarget(hologram.worldX(hit.x()), hologram.worldY(hit.x(), hit.z()),
                                hologram.worldZ(hit.z())));
                        // The boxes may still hold the old digits, so they are written even if one
                        // is focused.
                        fillBoxesAnyway();
                        click(1.2f);
                    } else if (this.tab == Tab.EXIT) {
                        exitOver(hit);
                        click(1.2f);
                    }
                }
            }
            return true;
        }
        return super.mouseReleased(x, y, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        final double x = unscaleX(mouseX) - this.guiLeft;
        final double y = unscaleY(mouseY) - this.guiTop;
        // Outside the sidebar, the wheel zooms the world camera. 0.87 and 1.15 are near inverses
        // (product about 1.0005), so one notch in and one out nearly cancel.
        if (this.field && this.sidebar != null && !this.sidebar.frame().contains(x, y) && scrollY != 0) {
            PlotterCameraRig.zoom(scrollY > 0 ? 0.87f : 1.15f);
            return true;
        }
        if (LAYOUT.view().contains(x, y) && scrollY != 0) {
            // Shift-scroll on the Exit page raises or lowers the exit; otherwise the wheel zooms.
            if (hasShiftDown() && this.tab == Tab.EXIT && !busy()) {
                // Each wheel notch moves the exit by 2 m, whatever the scroll amount.
                edit(this.draft.withExit(this.draft.distance(), this.draft.bearing(),
                        this.draft.height() + Math.signum(scrollY) * 2.0));
            } else {
                this.camera.zoom(scrollY > 0 ? 0.87f : 1.15f);
            }
            return true;
        }
        for (Slider slider : this.sliders) {
            // Scrolling works over the whole row, not just the track's hit area.
            if (slider.page == page() && slider.live() && slider.row.contains(x, y) && scrollY != 0) {
                slider.nudge(Math.signum(scrollY));
                return true;
            }
        }
        // The original mouse coordinates go to super, not the canvas ones.
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public void mouseMoved(double mouseX, double mouseY) {
        super.mouseMoved(mouseX, mouseY);
        // The ground under the cursor is only picked on the dossier; in the Field the hover
        // reading stays empty.
        this.hover = this.field ? null : pick(unscaleX(mouseX), unscaleY(mouseY));
    }

    /** Clicks in the Field: the sidebar's controls, or an orbit over open ground. */
    private boolean fieldClicked(double x, double y, int button) {
        if (this.sidebar == null) return false;
        if (this.sidebar.back().contains(x, y)) {
            leaveField();
            return true;
        }
        for (int i = 0; i < this.sidebar.tabs().size(); i++) {
            if (this.sidebar.tabs().get(i).contains(x, y)) {
                // Side tab i follows SideTab's order, so the sidebar's tabs must be laid out in
                // the enum's order.
                this.sideTab = SideTab.values()[i];
                click(1f);
                return true;
            }
        }
        if (this.sidebar.engage().contains(x, y)) {
            engage();
            return true;
        }
        for (Toggle toggle : this.toggles) {
            // The toggles come before the sliders, and on pages that share a row index (FACING row
            // 0, DOCK rows 0 and 3, FIRE rows 0 and 1) each row holds only one control.
            if (toggle.page == page() && toggle.enabled() && toggle.row.contains(x, y)) {
                toggle.flip();
                click(toggle.get() ? 1.2f : 0.9f);
                return true;
            }
        }
        for (Slider slider : this.sliders) {
            if (slider.page == page() && slider.live() && slider.hit().contains(x, y)) {
                this.dragging = slider;
                slider.drag(x);
                return true;
            }
        }
        // A press outside the sidebar's frame that hit no control starts an orbit, which lasts
        // until release.
        if (!this.sidebar.frame().contains(x, y)) {
            this.orbiting = true;
            return true;
        }
        return super.mouseClicked(x, y, button);
    }

    /** Write the draft's target into the boxes even while one of them is focused. */
    private void fillBoxesAnyway() {
        if (this.xBox != null && this.zBox != null) {
            this.xBox.setValue(Integer.toString(this.draft.targetX()));
            this.zBox.setValue(Integer.toString(this.draft.targetZ()));
        }
    }

    /** Move the exit to the picked point: distance and bearing from the target, height unchanged. */
    private void exitOver(HologramPick.Hit hit) {
        PlotterHologram hologram = hologram();
        if (hologram == null) return;
        int y = hologram.groundAt(this.draft.targetX(), this.draft.targetZ(), this.draft.targetY());
        Vec3 target = hologram.toModel(PlotGeometry.target(this.draft.withTargetY(y)));
        double dx = hit.px() - target.x;
        double dz = hit.pz() - target.z;
        // The picked distance is capped at 256, the same ceiling as the distance slider's range.
        double distance = Math.min(256, Math.hypot(dx, dz));
        // With north as -z, atan2(dx, -dz) gives 0° north and 90° east. A hit 10 east of the
        // target with dz 0 reads 90°.
        double bearing = Plot.wrapBearing(Math.toDegrees(Math.atan2(dx, -dz)));
        edit(this.draft.withExit(distance, bearing, this.draft.height()));
    }

    /** The 3D view's projection, its far plane sized to the survey. */
    private Matrix4f projection() {
        final AWLayout.Rect view = LAYOUT.view();
        PlotterHologram hologram = hologram();
        // The far plane grows with the survey. A radius of 64 gives 64 × 12 + 600 = 1368; with no
        // survey it is 1024.
        float far = hologram == null ? 1024f : hologram.radius() * 12f + 600f;
        return OrbitCamera.projection((float) view.width() / view.height(), far);
    }

    /** The hologram ground under a canvas point, or {@code null} outside the view or without a survey. */
    @Nullable
    private HologramPick.Hit pick(double x, double y) {
        PlotterHologram hologram = hologram();
        final AWLayout.Rect view = LAYOUT.view();
        double lx = x - this.guiLeft - view.x();
        double ly = y - this.guiTop - view.y();
        if (hologram == null || lx < 0 || ly < 0 || lx >= view.width() || ly >= view.height()) return null;
        // Canvas to normalised device coordinates: the view's left edge maps to -1 and its right
        // edge to +1.
        float ndcX = (float) (lx / view.width() * 2 - 1);
        // Screen y grows downward and NDC y grows upward, so this is flipped: the top of the view
        // is +1.
        float ndcY = (float) (1 - ly / view.height() * 2);
        double[] ray = OrbitCamera.ray(this.camera.view(1f), projection(), ndcX, ndcY);
        return HologramPick.pick(new double[]{ray[0], ray[1], ray[2]}, new double[]{ray[3], ray[4], ray[5]},
                hologram.size(), hologram::top);
    }

    /** Where a model-space point lands on the canvas, or {@code null} behind the camera. */
    @Nullable
    private float[] onScreen(Vec3 model, float partialTick) {
        final AWLayout.Rect view = LAYOUT.view();
        Vector4f clip = new Vector4f((float) model.x, (float) model.y, (float) model.z, 1f)
                .mul(new Matrix4f(projection()).mul(this.camera.view(partialTick)));
        // A w at or near zero means the point is behind or at the camera, and dividing by it would
        // throw the point off-screen or flip it.
        if (clip.w <= 0.01f) return null;
        float nx = clip.x / clip.w;
        float ny = clip.y / clip.w;
        // This is the inverse of the mapping in pick(): NDC -1..1 back to the view's canvas rect,
        // with y flipped again.
        return new float[]{this.guiLeft + view.x() + (nx + 1f) * 0.5f * view.width(),
                this.guiTop + view.y() + (1f - ny) * 0.5f * view.height()};
    }

    /** Whether a canvas point is within reach of the exit, or of the ground under it. */
    private boolean nearExitHandle(double x, double y) {
        PlotterHologram hologram = hologram();
        if (hologram == null || !this.draft.set()) return false;
        int targetY = hologram.groundAt(this.draft.targetX(), this.draft.targetZ(), this.draft.targetY());
        Vec3 exit = hologram.toModel(PlotGeometry.exitCentre(
                PlotGeometry.target(this.draft.withTargetY(targetY)), this.draft));
        double ground = hologram.groundUnder(exit.x, exit.z);
        // The handle can be grabbed at the exit itself or at the ground straight below it, since
        // either may be the one visible on screen.
        for (Vec3 handle : List.of(exit, new Vec3(exit.x, ground, exit.z))) {
            float[] at = onScreen(handle, 1f);
            // The grab radius is 10 canvas units around either projected point.
            if (at != null && Math.hypot(at[0] - x, at[1] - y) < 10) return true;
        }
        return false;
    }

    // ---- Rendering -------------------------------------------------------------------------

    @Override
    protected void renderWindow(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The Field draws only its sidebar over the world.
        if (this.field) {
            drawSidebar(graphics);
            return;
        }
        frame(graphics);
        view(graphics, partialTick);
        tabs(graphics);
        if (this.tab == Tab.EXIT) exitTab(graphics);
        else targetTab(graphics);
        // Sliders for the current page are drawn even when not live, so they can show greyed.
        for (Slider slider : this.sliders) if (slider.page == page()) slider.draw(graphics);
        footer(graphics, mouseX, mouseY);
    }

    /** Ticks since the screen opened, with the partial tick. */
    private float time(float partialTick) {
        return this.ticksOpen + partialTick;
    }

    private void frame(GuiGraphics graphics) {
        final int x = this.guiLeft;
        final int y = this.guiTop;
        final int w = PlotterLayout.WIDTH;
        final int h = PlotterLayout.HEIGHT;
        // The frame glows dimly at rest and pulses while the plotter is busy.
        final int lit = AWAnim.blend(AWRelicStyle.UNLIT, GLYPH,
                busy() ? 0.6f + 0.4f * AWAnim.pulse(this.ticksOpen, 20) : 0.25f);
        AWRelicStyle.slab(graphics, x, y, w, h, lit);
        final AWLayout.Rect header = LAYOUT.header();
        graphics.drawString(this.font, this.title, x + header.x() + 4, y + header.y() + 2, BRASS_LIGHT, false);
        // The state word, right-aligned in the header and coloured by state.
        final Component state = AWLang.translate(this.data.plotterState().translationKey()).component();
        final int stateColour = switch (this.data.plotterState()) {
            case OPEN -> AWAnim.blend(GLYPH, TEXT, AWAnim.pulse(this.ticksOpen, 10));
            case CHARGING, REACHING -> WARN;
            case CLOSING -> LABEL;
            // An idle, disabled plotter shows its state word in BAD.
            case IDLE -> this.data.enabled() ? LABEL : BAD;
        };
        // The state word gets the header's width minus the title and 16 units of padding, and is
        // trimmed to fit.
        final String stateText = AWScreenStyle.trim(this.font, state.getString(), header.width() - 16 - this.font.width(this.title));
        graphics.drawString(this.font, stateText, x + header.right() - 4 - this.font.width(stateText),
                y + header.y() + 2, stateColour, false);
    }

    /** The sunken well for a panel-relative rect. */
    private void inset(GuiGraphics graphics, AWLayout.Rect rect) {
        final int x = this.guiLeft + rect.x();
        final int y = this.guiTop + rect.y();
        AWRelicStyle.well(graphics, x, y, rect.width(), rect.height());
    }

    private void view(GuiGraphics graphics, float partialTick) {
        final AWLayout.Rect view = LAYOUT.view();
        inset(graphics, view);
        final int x = this.guiLeft + view.x();
        final int y = this.guiTop + view.y();
        // A faint grid over the well, behind the hologram.
        final int gridStep = 12;
        for (int gx = 0; gx < view.width(); gx += gridStep)
            graphics.fill(x + gx, y, x + gx + 1, y + view.height(), 0x1870B698);
        for (int gy = 0; gy < view.height(); gy += gridStep)
            graphics.fill(x, y + gy, x + view.width(), y + gy + 1, 0x1870B698);
        final PlotterHologram hologram = hologram();
        if (hologram == null) {
            final String key = this.surveying ? "gui.rift_plotter.surveying"
                    : this.draft.set() ? "gui.rift_plotter.no_survey"
                    : "gui.rift_plotter.no_target";
            final Component empty = AWLang.translate(key).component();
            final int emptyColour = this.surveying
                    ? AWAnim.blend(LABEL, GOOD, AWAnim.pulse(this.ticksOpen, 16)) : LABEL;
            List<FormattedCharSequence> lines = this.font.split(empty, view.width() - 20);
            // Each line is 10 units tall, so lines × 5 is half the block's height, which centres
            // the text vertically.
            int textY = y + view.height() / 2 - lines.size() * 5;
            for (FormattedCharSequence line : lines) {
                graphics.drawString(this.font, line, x + (view.width() - this.font.width(line)) / 2,
                        textY, emptyColour, false);
                textY += 10;
            }
            if (this.surveying) scan(graphics, view, partialTick);
            return;
        }
        draw3d(graphics, hologram, partialTick);
        // N/S/E/W marks around the base plate, projected through the same matrices as the hologram.
        compassLetters(graphics, hologram, partialTick);
        if (this.surveying) scan(graphics, view, partialTick);
        // A bright line following the rise down the view.
        if (this.riseTicks < RISE_TICKS) {
            // The line moves from the view's top toward its bottom as the rise eases out. The
            // min() calls keep the one-pixel line inside the view on the last frame.
            final int rise = y + Math.round(view.height() * AWAnim.easeOut((this.riseTicks + partialTick) / RISE_TICKS));
            graphics.fill(x, Math.min(y + view.height() - 1, rise), x + view.width(),
                    Math.min(y + view.height(), rise + 1), 0xC070B698);
        }
        // The world position under the cursor, while the plotter is idle.
        if (this.hover != null && !busy()) {
            final String reading = hologram.worldX(this.hover.x()) + ", "
                    + hologram.worldY(this.hover.x(), this.hover.z()) + ", "
                    + hologram.worldZ(this.hover.z());
            graphics.drawString(this.font, reading, x + 4, y + view.height() - 11, 0xC0E6E1D6, false);
        }
        // After engaging: a fading flash and the "plotted" label.
        if (this.sweepTicks >= 0) {
            // The red flash fades over the first 20 ticks of the sweep. At tick 10, flash is 0.5
            // and the fill's alpha factor is 0.125.
            final float flash = 1f - Math.min(1f, this.sweepTicks / 20f);
            if (flash > 0f)
                graphics.fill(x, y, x + view.width(), y + view.height(), AWAnim.fade(0xFFE0305A, flash * 0.25f));
            final Component plotted = AWLang.translate("gui.rift_plotter.plotted").component();
            // The label stays full until 20 ticks before SWEEP_TICKS, then fades. At tick 60 of 70
            // it is at half strength.
            final float fade = Math.min(1f, (SWEEP_TICKS - this.sweepTicks) / 20f);
            graphics.drawString(this.font, plotted, x + (view.width() - this.font.width(plotted)) / 2,
                    y + 6, AWAnim.fade(BRASS_LIGHT, fade), false);
        }
        // A flash when the carried count goes up.
        if (this.flashTicks < 12) {
            // The flash lasts 12 ticks. Its alpha factor is 0.3 at tick 0 and 0.15 at tick 6.
            graphics.fill(x, y, x + view.width(), y + view.height(),
                    AWAnim.fade(0xFFFFD0E0, ((12 - this.flashTicks) / 12f) * 0.3f));
        }
    }

    /** The survey's light: a soft band of green sweeping the well while it works. */
    private void scan(GuiGraphics graphics, AWLayout.Rect view, float partialTick) {
        final int x = this.guiLeft + view.x();
        final int y = this.guiTop + view.y();
        int sweep = Math.round(AWAnim.sweep(time(partialTick), 40) * view.width());
        for (int i = 0; i < 16; i++) {
            // floorMod wraps the 16-column trail around the view's left edge when the sweep is
            // near it.
            int bx = x + Math.floorMod(sweep - i, view.width());
            graphics.fill(bx, y, bx + 1, y + view.height(), AWAnim.fade(GOOD, 0.35f * (1f - i / 16f)));
        }
    }

    /**
     * Draw the hologram into the view's rect with its own viewport, projection and depth, and put
     * the render state back afterwards for the rest of the window.
     */
    private void draw3d(GuiGraphics graphics, PlotterHologram hologram, float partialTick) {
        // Push out the GUI's batched quads while the full-window viewport is still in place.
        // Anything still queued would otherwise be drawn later with the view's viewport and
        // projection.
        graphics.flush();
        final AWLayout.Rect view = LAYOUT.view();
        // The viewport speaks physical pixels: scale from GUI units by the gui scale and the
        // window fit, and flip y to GL's bottom-up origin.
        final Window window = net.minecraft.client.Minecraft.getInstance().getWindow();
        // Converts GUI units to the framebuffer's physical pixels. For example, with gui scale 2,
        // fitScale 1, and the view's left edge at 100 and width 200, px is 200 and pw is 400.
        final double k = window.getGuiScale() * this.fitScale;
        final int px = (int) Math.round((this.guiLeft + view.x()) * k);
        final int pw = (int) Math.round(view.width() * k);
        final int ph = (int) Math.round(view.height() * k);
        // GL counts y from the bottom, so the view's bottom edge is subtracted from the window
        // height. With a 1080-pixel window and the bottom edge at 300 × 2, py is 480.
        final int py = window.getHeight() - (int) Math.round((this.guiTop + view.y() + view.height()) * k);
        // This returns before any render state is touched, so a zero-sized view leaves nothing to
        // restore.
        if (pw <= 0 || ph <= 0) return;
        final Matrix4f projection = projection();
        final Matrix4f view3d = this.camera.view(partialTick);
        float rise = AWAnim.easeOut(Math.min(1f, (this.riseTicks + partialTick) / RISE_TICKS));
        RenderSystem.viewport(px, py, pw, ph);
        RenderSystem.enableScissor(px, py, pw, ph);
        // 256 is the OpenGL depth-buffer bit. The scissor is already set to the view, so only the
        // view's depth is wiped and the hologram tests against itself alone, not against anything
        // the GUI drew before.
        RenderSystem.clear(256, Minecraft.ON_OSX);
        RenderSystem.backupProjectionMatrix();
        RenderSystem.setProjectionMatrix(projection, VertexSorting.DISTANCE_TO_ORIGIN);
        final Matrix4fStack model = RenderSystem.getModelViewStack();
        model.pushMatrix();
        // Start from an identity model view; the camera matrix is passed to the hologram itself.
        model.identity();
        RenderSystem.applyModelViewMatrix();
        RenderSystem.enableDepthTest();
        RenderSystem.disableCull();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // The finally block undoes every change above (depth, cull, model view, projection, depth
        // contents, scissor, viewport) even if the hologram throws. Each push or backup here must
        // keep its matching restore there.
        try {
            hologram.draw(view3d, projection, 1f, 1f, 1f, 1f, rise);
            if (this.draft.set()) {
                int y = hologram.groundAt(this.draft.targetX(), this.draft.targetZ(), this.draft.targetY());
                // The marks' brightness follows the plotter's state; the sweep holds it full.
                double emission = switch (this.data.plotterState()) {
                    // Emission per state: OPEN pulses between 0.2 and 1.0, CHARGING follows the
                    // charge progress, REACHING is full, and anything else glows faintly between
                    // 0.1 and 0.4.
                    case OPEN -> 0.6 + 0.4 * Math.sin(time(partialTick) * 0.4);
                    case CHARGING -> PlotCost.progress(this.data.charge(), this.data.cost());
                    case REACHING -> 1.0;
                    default -> 0.25 + 0.15 * Math.sin(time(partialTick) * 0.15);
                };
                if (this.sweepTicks >= 0) emission = 1.0;
                // The marks draw over the terrain.
                RenderSystem.disableDepthTest();
                // The flag tells the hologram whether the Exit page is showing, alongside the exit
                // distance.
                hologram.marks(view3d, this.draft, y, emission, 0xE0305A, this.tab == Tab.EXIT, this.draft.distance());
            }
        } finally {
            RenderSystem.enableDepthTest();
            RenderSystem.enableCull();
            model.popMatrix();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.restoreProjectionMatrix();
            // The second depth clear runs while the scissor is still on, so it again touches only
            // the view. Without it, the hologram's depth would stay in the buffer and hide GUI
            // drawn later over the same rect.
            RenderSystem.clear(256, Minecraft.ON_OSX);
            RenderSystem.disableScissor();
            RenderSystem.viewport(0, 0, window.getWidth(), window.getHeight());
        }
    }

    /**
     * N/S/E/W letters projected just past the base plate's four edges (N is −z), drawn only when
     * they land inside the view.
     */
    private void compassLetters(GuiGraphics graphics, PlotterHologram hologram, float partialTick) {
        double radius = hologram.radius();
        double edge = radius + 4;
        // The 0.5 offsets centre each letter on the middle of the plate's edge. The letters sit 4
        // units past the plate's radius.
        Object[][] cardinals = {
            {"N", new Vec3(0.5, 0, -edge)},
            {"E", new Vec3(edge, 0, 0.5)},
            {"S", new Vec3(0.5, 0, edge)},
            {"W", new Vec3(-edge, 0, 0.5)}};
        final AWLayout.Rect view = LAYOUT.view();
        for (Object[] entry : cardinals) {
            float[] screen = onScreen((Vec3) entry[1], partialTick);
            if (screen == null) continue;
            String letter = (String) entry[0];
            int lx = Math.round(screen[0]) - this.font.width(letter) / 2;
            int ly = Math.round(screen[1]) - 4;
            // Letters too close to the view's edges are skipped. 6 and 8 leave room for the
            // glyph's width and height.
            if (lx <= this.guiLeft + view.x() || lx >= this.guiLeft + view.right() - 6
                    || ly <= this.guiTop + view.y() || ly >= this.guiTop + view.bottom() - 8) continue;
            graphics.drawString(this.font, letter, lx, ly, letter.equals("N") ? BAD : LABEL, true);
        }
    }

    private void tabs(GuiGraphics graphics) {
        List<AWLayout.Rect> buttons = LAYOUT.tabButtons();
        for (int i = 0; i < buttons.size(); i++) {
            final AWLayout.Rect r = buttons.get(i);
            final Tab which = Tab.values()[i];
            final boolean selected = which == this.tab;
            final int bx = this.guiLeft + r.x();
            final int by = this.guiTop + r.y();
            final Component label = AWLang.translate("gui.rift_plotter.tab." + which.key).component();
            AWRelicStyle.tab(graphics, this.font, bx, by, r.width(), r.height(), label, selected);
        }
    }

    /** The Target page's survey button, on the row under the X/Z boxes. */
    private AWLayout.Rect surveyButton() {
        final AWLayout.Rect row = LAYOUT.rows().get(1);
        return new AWLayout.Rect(row.x(), row.y() + 2, 56, 16);
    }

    /** The Exit page's aimed toggle, on row 3 between the exit and aim sliders. */
    private AWLayout.Rect aimToggle() {
        final AWLayout.Rect row = LAYOUT.rows().get(3);
        return new AWLayout.Rect(row.x(), row.y() + 3, row.width(), 14);
    }

    /** Target page: the X/Z labels, the survey button and coverage, the target readouts and a hint. */
    private void targetTab(GuiGraphics graphics) {
        final AWLayout.Rect row0 = LAYOUT.rows().get(0);
        graphics.drawString(this.font, "X", this.guiLeft + row0.x(), this.guiTop + row0.y() + 8, LABEL, false);
        final int half = (row0.width() - 6) / 2;
        graphics.drawString(this.font, "Z", this.guiLeft + row0.x() + half + 6, this.guiTop + row0.y() + 8, LABEL, false);

        final AWLayout.Rect survey = surveyButton();
        // The survey button is lit only once both boxes parse and the plotter is idle, the same
        // conditions survey() checks.
        final boolean ready = typedTarget() != null && !busy();
        final Component word = AWLang.translate(this.surveying
                ?"gui.rift_plotter.surveying_short" : "gui.rift_plotter.survey").component();
        brassButton(graphics, survey, word, ready);
        final PlotterHologram board = hologram();
        if (board != null) {
            // How much of the surveyed patch has been covered.
            final String read = AWLang.translate("gui.rift_plotter.coverage",
                    Math.round(board.survey().coverage() * 100) + "%").string();
            graphics.drawString(this.font,
                    AWScreenStyle.trim(this.font, read,
                            LAYOUT.rows().get(1).right() - survey.right() - 6),
                    this.guiLeft + survey.right() + 6,
                    this.guiTop + survey.y() + 4, LABEL, false);
        }

        int textY = this.guiTop + LAYOUT.rows().get(2).y() + 4;
        if (this.draft.set()) {
            // Without a survey the stored height is shown; with one, the hologram's ground height
            // at the target is used.
            int y = board == null ? this.draft.targetY() : board.groundAt(this.draft.targetX(), this.draft.targetZ(), this.draft.targetY());
            textY = readout(graphics, textY, "gui.rift_plotter.ground", "y " + y, TEXT);

            final Vec3 lens = PlotGeometry.lens(this.data.pos());
            final Vec3 target = PlotGeometry.target(this.draft.withTargetY(y));
            final double dx = target.x - lens.x;
            final double dz = target.z - lens.z;
            // Same bearing convention as exitOver(), measured here from the lens rather than from
            // the target.
            final double bearing = Plot.wrapBearing(Math.toDegrees(Math.atan2(dx, -dz)));
            textY = readout(graphics, textY, "gui.rift_plotter.away",
                    AWLang.distance(Math.hypot(dx, dz)) + " " + compass(bearing), TEXT);
        }

        hint(graphics, textY + 4,
                this.tab == Tab.TARGET ? "gui.rift_plotter.hint.target" : "");
    }

    /** Exit page: the aimed checkbox; the sliders draw themselves. */
    private void exitTab(GuiGraphics graphics) {
        final AWLayout.Rect toggle = aimToggle();
        final int tx = this.guiLeft + toggle.x();
        final int ty = this.guiTop + toggle.y();
        AWRelicStyle.check(graphics, tx, ty + 2, 9, this.draft.aimed(), true);
        graphics.drawString(this.font,
                AWScreenStyle.trim(this.font,
                        AWLang.translate("gui.rift_plotter.aimed").string(),
                        toggle.width() - 13),
                tx + 13, ty + 3, this.draft.aimed() ? TEXT : LABEL, false);
    }

    /**
     * The Field's sidebar: title, back button, side tabs, the current tab's controls, the cost and
     * dock status, the engage button, and a hint centred over the world beside it.
     */
    private void drawSidebar(GuiGraphics graphics) {
        final PlotterLayout.Sidebar side = this.sidebar;
        if (side == null) return;
        final AWLayout.Rect frame = side.frame();
        final int x = frame.x();
        final int w = frame.width();
        final int h = frame.height();
        // The same glow as the dossier frame.
        final int lit = AWAnim.blend(AWRelicStyle.UNLIT, GLYPH,
                busy() ? 0.6f + 0.4f * AWAnim.pulse(this.ticksOpen, 20) : 0.25f);
        AWRelicStyle.sidebar(graphics, x, w, h, true, lit);
        graphics.drawString(this.font, AWLang.translate("gui.rift_plotter.entry_title").component(),
                side.header().x(), side.header().y() + 2, BRASS_LIGHT, false);
        // The only way back to the workbench, so it reads as a button.
        brassButton(graphics, side.back(), AWLang.translate("gui.rift_plotter.back").component(), true);
        for (int i = 0; i < side.tabs().size(); i++) {
            final AWLayout.Rect r = side.tabs().get(i);
            final SideTab which = SideTab.values()[i];
            final boolean selected = which == this.sideTab;
            final Component label = AWLang.translate("gui.rift_plotter.side." + which.key).component();
            AWRelicStyle.tab(graphics, this.font, r.x(), r.y(), r.width(), r.height(), label, selected);
        }
        for (Slider slider : this.sliders) if (slider.page == page()) slider.draw(graphics);
        for (Toggle toggle : this.toggles) if (toggle.page == page()) toggle.draw(graphics);

        // Read-only facts on the Rift page: the size that fits through, and what it carries.
        if (this.sideTab == SideTab.RIFT) {
            final AWLayout.Rect fits = side.rows().get(4);
            int fy = fits.y() + 2;
            fy = AWScreenStyle.readout(graphics, this.font, fits.x(), fy, fits.width(),
                    AWLang.translate("gui.rift_plotter.fits").component(),
                    AWLang.translate("gui.rift_plotter.fits_value",
                            Math.round(this.draft.radius() * Math.sqrt(2) * 10) / 10.0).string(),
                    TEXT);
            AWScreenStyle.readout(graphics, this.font, fits.x(), fy, fits.width(),
                    AWLang.translate("gui.rift_plotter.carries").component(),
                    AWLang.translate(this.data.carriesEntities()
                            ? "gui.rift_plotter.carries_all" : "gui.rift_plotter.carries_vehicles")
                            .string(), TEXT);
        }

        // The price: a lane shows its upkeep beside the opening cost.
        final AWLayout.Rect ledger = side.status();
        final String price = this.firingDraft.lane()
                ? AWLang.translate("gui.rift_plotter.side.lane_cost", AWLang.count(previewPrice()),
                        AWLang.count(this.data.upkeep())).string()
                : AWLang.translate("gui.rift_plotter.side.cost", AWLang.count(previewPrice())).string();
        graphics.drawString(this.font, AWScreenStyle.trim(this.font, price, ledger.width()),
                ledger.x(), ledger.y(), TEXT, false);
        // The dock's state: empty, holding, or lined up.
        final String dock = !this.firingDraft.dock() ? ""
                : AWLang.translate(!this.data.dockHolding() ? "gui.rift_plotter.dock_empty"
                    : this.data.dockLinedUp() ? "gui.rift_plotter.dock_lined_up"
                        : "gui.rift_plotter.dock_holding").string();
        graphics.drawString(this.font, AWScreenStyle.trim(this.font, dock, ledger.width()),
                ledger.x(), ledger.y() + 10, this.data.dockLinedUp() ? GOOD : LABEL, false);
        graphics.drawString(this.font,
                AWScreenStyle.trim(this.font, sideStatus().getString(), ledger.width()),
                ledger.x(), ledger.y() + 20, statusColour(), false);

        // Engage is highlighted while busy (it then means stand down), while edits are unsent (the
        // failure shown may be stale), or when the preview reports no failure.
        final boolean canFire = busy() || this.dirty || !this.data.previewFailure().isFailure();
        brassButton(graphics, side.engage(),
                AWLang.translate(busy() ? "gui.rift_plotter.stand_down" : "gui.rift_plotter.engage").component(),
                canFire);

        // The hint, centred over the world to the left of the sidebar.
        final List<FormattedCharSequence> hint = this.font.split(
                AWLang.translate("gui.rift_plotter.hint.field").component(), Math.max(60, x - 16));
        // The hint block is laid out from the bottom up, 6 units above the screen's bottom edge.
        int hy = h - 6 - hint.size() * 10;
        for (FormattedCharSequence line : hint) {
            // Centred in the world area left of the sidebar, but never closer than 4 units to the
            // left edge.
            graphics.drawString(this.font, line, Math.max(4, (x - this.font.width(line)) / 2), hy,
                    0xC0E6E1D6, true);
            hy += 10;
        }
    }

    /** The price of the plot as drawn this frame. */
    private long previewPrice() {
        PlotterHologram hologram = hologram();
        int y = hologram == null ? this.draft.targetY()
                : hologram.groundAt(this.draft.targetX(), this.draft.targetZ(), this.draft.targetY());
        // The price is computed from the plot set on the ground, the same grounded plot the footer
        // reads.
        Plot grounded = this.draft.withTargetY(y);
        double reach = PlotGeometry.lens(this.data.pos())
                .distanceTo(PlotGeometry.exitCentre(PlotGeometry.target(grounded), grounded));
        return PlotCost.essence(reach, this.draft.radius(),
                this.data.baseCost(), this.data.perKm(), this.data.perRadius());
    }

    /** Draw one label/value row in the left column; returns the next row's y. */
    private int readout(GuiGraphics graphics, int y, String key, String value, int colour) {
        final AWLayout.Rect row0 = LAYOUT.rows().get(0);
        return AWScreenStyle.readout(graphics, this.font, this.guiLeft + row0.x(), y, row0.width(),
                AWLang.translate(key).component(), value, colour);
    }

    /** Draw a hint paragraph when present, stopping before it runs past the view's bottom. */
    private void hint(GuiGraphics graphics, int y, String key) {
        if (key.isEmpty()) return;
        final AWLayout.Rect row0 = LAYOUT.rows().get(0);
        for (FormattedCharSequence line : this.font.split(AWLang.translate(key).component(), row0.width())) {
            // Lines stop 9 units above the view's bottom, so the hint never runs past it.
            if (y > this.guiTop + LAYOUT.view().bottom() - 9) break;
            graphics.drawString(this.font, line, this.guiLeft + row0.x(), y, 0xFF6E6680, false);
            y += 9;
        }
    }

    /** Draw a button in the window's style. */
    private void brassButton(GuiGraphics graphics, AWLayout.Rect rect, Component label, boolean highlight) {
        final int x = this.guiLeft + rect.x();
        final int y = this.guiTop + rect.y();
        AWRelicStyle.button(graphics, this.font, x, y, rect.width(), rect.height(), label, highlight);
    }

    /** The bottom strip: far-end reading, essence tank, status line and engage button. */
    private void footer(GuiGraphics graphics, int mouseX, int mouseY) {
        final AWLayout.Rect ro = LAYOUT.readouts();
        final int left = this.guiLeft + ro.x();
        final int top = this.guiTop + ro.y();
        PlotterHologram hologram = hologram();
        final int y = hologram == null ? this.draft.targetY()
                : hologram.groundAt(this.draft.targetX(), this.draft.targetZ(), this.draft.targetY());
        final Plot grounded = this.draft.withTargetY(y);
        final Vec3 lens = PlotGeometry.lens(this.data.pos());
        final Vec3 end = PlotGeometry.exitCentre(PlotGeometry.target(grounded), grounded);
        final double reach = lens.distanceTo(end);
        final long cost = PlotCost.essence(reach, this.draft.radius(), this.data.baseCost(), this.data.perKm(), this.data.perRadius());
        final double bearing = Plot.wrapBearing(Math.toDegrees(Math.atan2(end.x - lens.x, -(end.z - lens.z))));
        final String distance = this.draft.set()
                ? AWLang.translate("gui.rift_plotter.far_end", AWLang.distance(reach),
                        compass(bearing), String.format("%,d", cost)).string()
                : AWLang.translate("gui.rift_plotter.no_target_short").string();
        graphics.drawString(this.font, AWScreenStyle.trim(this.font, distance, footerWidth()),
                left, top + 2, TEXT, false);

        final int barY = top + 13;
        final int w = footerWidth();
        // A capacity of zero or less reads as an empty tank instead of dividing by zero.
        final float level = this.data.capacity() <= 0 ? 0f
                : (float) this.data.essence() / this.data.capacity();
        AWRelicStyle.well(graphics, left + 1, barY + 1, w - 2, 3);
        AWRelicStyle.fill(graphics, left, barY, left + Math.round(w * level), barY + 5, 0xFF6B3AA8);
        // While charging, the charge progress runs over the tank bar.
        if (this.data.plotterState() == PlotterState.CHARGING) {
            final float progress = PlotCost.progress(this.data.charge(), this.data.cost());
            final int fill = AWAnim.blend(WARN, BRASS_LIGHT, AWAnim.pulse(this.ticksOpen, 8));
            AWRelicStyle.fill(graphics, left, barY + 1, left + Math.round(w * progress), barY + 4, fill);
        }

        final String tank = AWLang.translate("gui.rift_plotter.tank",
                String.format("%,d", this.data.essence()),
                String.format("%,d", this.data.capacity()),
                String.format("%,d", this.data.charge())).string();
        graphics.drawString(this.font, AWScreenStyle.trim(this.font, tank, w), left, barY + 7, LABEL, false);

        final Component status = status();
        final int colour = statusColour();
        graphics.drawString(this.font, AWScreenStyle.trim(this.font, status.getString(), w), left, barY + 17, colour, false);

        final AWLayout.Rect engage = LAYOUT.engage();
        final boolean canFire = busy() || this.dirty || !this.data.previewFailure().isFailure();
        final Component word = AWLang.translate(busy() ? "gui.rift_plotter.stand_down" : "gui.rift_plotter.engage").component();
        brassButton(graphics, engage, word, canFire);
        // The pulsing ledge appears only when engage would actually start a plot.
        if (!busy() && canFire) {
            final int ex = this.guiLeft + engage.x();
            final int ey = this.guiTop + engage.y();
            final int ledge = AWAnim.fade(0xFFE0305A, 0.4f + 0.4f * AWAnim.pulse(this.ticksOpen, 18));
            AWRelicStyle.fill(graphics, ex - 1, ey - 1, ex + engage.width() + 1, ey, ledge);
            AWRelicStyle.fill(graphics, ex - 1, ey + engage.height(), ex + engage.width() + 1,
                    ey + engage.height() + 1, ledge);
        }
    }

    /** The width of the footer's readout column. */
    private static int footerWidth() {
        return LAYOUT.readouts().width();
    }

    /**
     * The live state: what the plotter reports. While idle, unsent edits come first, then the
     * reason an engage would fail now, and the last recorded failure only when nothing else is wrong.
     */
    private Component status() {
        return switch (this.data.plotterState()) {
            case OPEN -> this.data.laneOpen()
                    ? AWLang.translate("gui.rift_plotter.lane_open", this.data.carried()).component()
                    : AWLang.translate("gui.rift_plotter.open",
                        Math.max(0,(this.data.openTicks() - this.data.stateTicks()) / 20), this.data.carried()).component();
            case CHARGING -> AWLang.translate("gui.rift_plotter.charging",
                    Math.round(PlotCost.progress(this.data.charge(), this.data.cost())*100)+ "%",
                        String.format("%,d", this.data.charge()), String.format("%,d", this.data.cost())).component();
            case REACHING -> AWLang.translate("gui.rift_plotter.reaching").component();
            case CLOSING -> AWLang.translate("gui.rift_plotter.closing").component();
            case IDLE -> {
                // Unsent edits come first.
                if (this.dirty) yield AWLang.translate("gui.rift_plotter.sending").component();
                final PlotFailure preview = this.data.previewFailure();
                if (preview.isFailure()) yield AWLang.translate(preview.translationKey()).component();
                final PlotFailure last = this.data.lastFailure();
                yield last.isFailure()
                        ? AWLang.translate("gui.rift_plotter.last",
                        AWLang.translate(last.translationKey()).component()).component()
                            : AWLang.translate("gui.rift_plotter.ready").component();
            }
        };
    }

    /** The sidebar's shorter status: its own charging line and the bare last failure, else {@link #status}. */
    private Component sideStatus() {
        final PlotterState state = this.data.plotterState();
        if (state == PlotterState.CHARGING)
            return AWLang.translate("gui.rift_plotter.side.charging",
                Math.round(PlotCost.progress(this.data.charge(), this.data.cost()) * 100) + "%").component();
        // The sidebar shows a recorded failure on its own, without the "last" wrapper, in the same
        // case where status() would fall back to it.
        if (state == PlotterState.IDLE && !this.dirty && !this.data.previewFailure().isFailure()
                && this.data.lastFailure().isFailure())
            return AWLang.translate(this.data.lastFailure().translationKey()).component();
        return status();
    }

    /** The status line's colour tracks the same reads {@link #status} prefers. */
    private int statusColour() {
        return switch (this.data.plotterState()) {
            case OPEN -> GOOD;
            case CHARGING, REACHING -> WARN;
            case CLOSING    -> LABEL;
            // This follows status()'s order: unsent edits, then a preview failure, then the last
            // failure, else ready.
            case IDLE -> this.dirty ? LABEL : this.data.previewFailure().isFailure() ? BAD
                        : this.data.lastFailure().isFailure() ? WARN : GOOD;
        };
    }

    /** Compass word for a bearing in degrees (0° = −z = north). */
    private static String compass(double degrees) {
        // Each 45° sector snaps to its nearest compass point; 100° divides to 2.22 and takes index
        // 2.
        final ProbeBearing nearest = ProbeBearing.byIndex((int) Math.round(Plot.wrapBearing(degrees) / 45.0));
        return nearest.abbreviation();
    }

    /** Yaw to compass bearing; the two are 180° apart. */
    private static double compassOfYaw(double yaw) {
        // A yaw of 0 reads as bearing 180. Adding 180 and wrapping converts in one direction.
        return Plot.wrapBearing(yaw + 180);
    }

    private static double yawOfCompass(double bearing) {
        // The reverse conversion, wrapped into Minecraft's yaw range. Bearing 90 becomes yaw -90.
        return Mth.wrapDegrees(bearing - 180);
    }

    private static String signed(double degrees) {
        long round = Math.round(degrees);
        // Zero and values that round to zero print as "0" with no sign; negatives keep their own
        // minus.
        return round > 0 ? "+" + round : Long.toString(round);
    }

    /**
     * A labelled value slider. Dragging or scrolling hands the new value to its setter, which goes
     * through {@link #edit} or {@link #editFiring}; the draft is then sent once it has been dirty
     * for {@link #SEND_INTERVAL} ticks and no drag is in progress.
     */
    private final class Slider {
        final Page page;
        final AWLayout.Rect row;
        final String key;
        final double min;
        final double max;
        final double step;
        final DoubleSupplier get;
        final DoubleConsumer set;
        final DoubleFunction<String> format;
        /** Whether the slider applies to the draft as it stands. */
        final BooleanSupplier enabled;
        /** Whether the slider stays live while the plotter is busy. */
        final boolean whileBusy;

        Slider(Page page, AWLayout.Rect row, String key, double min, double max, double step,
                DoubleSupplier get, DoubleConsumer set, DoubleFunction<String> format, BooleanSupplier enabled) {
            this(page, row, key, min, max, step, get, set, format, enabled, false);
        }

        Slider(Page page, AWLayout.Rect row, String key, double min, double max, double step,
                DoubleSupplier get, DoubleConsumer set, DoubleFunction<String> format, BooleanSupplier enabled,
                boolean whileBusy) {
            this.whileBusy = whileBusy;
            this.page = page;
            this.row = row;
            this.key = key;
            this.min = min;
            this.max = max;
            this.step = step;
            this.get = get;
            this.set = set;
            this.format = format;
            this.enabled = enabled;
        }

        boolean enabled() {
            return this.enabled.getAsBoolean();
        }

        /** Live for input and drawing: enabled, and not locked by a busy plotter unless {@link #whileBusy}. */
        boolean live() {
            // Disabled and busy-locked sliders are still drawn (greyed); live() only decides
            // whether they take input.
            return enabled() && (this.whileBusy || !RiftPlotterScreen.this.busy());
        }

        AWLayout.Rect track() {
            return new AWLayout.Rect(this.row.x() + 2, this.row.y() + 12, this.row.width() - 4, 5);
        }

        AWLayout.Rect hit() {
            final AWLayout.Rect t = track();
            // The hit area extends 2 units past each side of the track, 4 above and 3 below, so
            // the thin 5-unit track is easy to catch.
            return new AWLayout.Rect(t.x() - 2, t.y() - 4, t.width() + 4, t.height() + 7);
        }

        void drag(double localX) {
            final AWLayout.Rect t = track();
            // Math.max(1, …) keeps a zero-width track from dividing by zero; the clamp pins drags
            // past either end to the end.
            double fraction = Mth.clamp((localX - t.x()) / Math.max(1, t.width()), 0, 1);
            double value = this.min + fraction * (this.max - this.min);
            // The step grid counts from zero, not from min. This matches every range here because
            // each min is a whole multiple of its step.
            double snapped = Math.round(value / this.step) * this.step;
            // Snap to the step, but let the end of the track reach max even when max is off-step.
            if (this.max - value < Math.abs(value - snapped)) {
                snapped = this.max;
            }
            this.set.accept(Mth.clamp(snapped, this.min, this.max));
        }

        /** One step per wheel notch, clamped to the range. */
        void nudge(double notches) {
            // Nudging starts from the displayed value, so it works in the slider's own units. A
            // heading steps one compass degree. An automatic dock radius reads as 1 and one notch
            // up makes it a fixed 2.
            this.set.accept(Mth.clamp(this.get.getAsDouble() + notches * this.step, this.min, this.max));
        }

        void draw(GuiGraphics graphics) {
            final boolean enabled = live();
            final int baseX = RiftPlotterScreen.this.guiLeft + this.row.x();
            final int baseY = RiftPlotterScreen.this.guiTop + this.row.y();
            final double value = this.get.getAsDouble();

            final String shown = this.format.apply(value);
            // The value never truncates; the label takes whatever width is left beside it.
            final String caption = AWScreenStyle.trim(RiftPlotterScreen.this.font, AWLang.translate(this.key).string(),
                    this.row.width() - RiftPlotterScreen.this.font.width(shown) - 6);
            graphics.drawString(RiftPlotterScreen.this.font, caption, baseX, baseY + 1, enabled ? LABEL : 0xFF5A5268, false);
            graphics.drawString(RiftPlotterScreen.this.font, shown, baseX + this.row.width() - RiftPlotterScreen.this.font.width(shown), baseY + 1, enabled ? TEXT : 0xFF6E6680, false);

            final AWLayout.Rect t = track();
            final int tx = RiftPlotterScreen.this.guiLeft + t.x();
            final int ty = RiftPlotterScreen.this.guiTop + t.y();
            // The floor of 1e-6 keeps a range where max equals min from dividing by zero.
            final float fraction = (float) Mth.clamp((value - this.min) / Math.max(1e-6, this.max - this.min), 0, 1);
            AWRelicStyle.slider(graphics, tx, ty, t.width(), t.height(), fraction, enabled ? PATINA : 0xFF2E3A36, enabled);
        }
    }

    /** A labelled checkbox bound to a boolean setting. */
    private final class Toggle {
        final Page page;
        final AWLayout.Rect row;
        final String key;
        final BooleanSupplier get;
        final Consumer<Boolean> set;
        final BooleanSupplier enabled;

        Toggle(Page page, AWLayout.Rect row, String key, BooleanSupplier get, Consumer<Boolean> set,
                BooleanSupplier enabled) {
            this.page = page;
            this.row = row;
            this.key = key;
            this.get = get;
            this.set = set;
            this.enabled = enabled;
        }

        boolean get() {
            return this.get.getAsBoolean();
        }

        boolean enabled() {
            return this.enabled.getAsBoolean();
        }

        void flip() {
            this.set.accept(!get());
        }

        void draw(GuiGraphics graphics) {
            final boolean enabled = enabled();
            final int baseX = RiftPlotterScreen.this.guiLeft + this.row.x();
            // The row's content sits 4 units down, and the label 1 unit further, to line up with
            // the 10-unit box.
            final int baseY = RiftPlotterScreen.this.guiTop + this.row.y() + 4;
            AWRelicStyle.check(graphics, baseX, baseY, 10, get(), enabled);
            graphics.drawString(RiftPlotterScreen.this.font, AWScreenStyle.trim(RiftPlotterScreen.this.font, AWLang.translate(this.key).string(), this.row.width() - 14),
                    baseX + 14, baseY + 1, enabled ? (get() ? TEXT : LABEL) : 0xFF5A5268, false);
        }
    }

}
