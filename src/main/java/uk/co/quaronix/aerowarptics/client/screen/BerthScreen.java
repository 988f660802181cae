/*
 * Edits a berth's settings on the client. The constructor copies the block entity's berth into
 * draft fields, the sidebar's sliders, toggles and text boxes change only those fields, and the
 * save button sends them all in one packet before closing. Cast-off and relink go out at once as
 * separate orders and also close the screen. While open, the screen owns the plotter camera: it
 * starts the camera once, aimed at the draft slip's centre, turns it on drags and zooms it on
 * scrolls over the world side, and stops it when removed. Widgets are rebuilt per tab, so text box
 * values are read back into fields before each rebuild.
 */
package uk.co.quaronix.aerowarptics.client.screen;

import java.util.List;

import net.createmod.catnip.gui.AbstractSimiScreen;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.network.PacketDistributor;

import uk.co.quaronix.aerowarptics.berth.Berth;
import uk.co.quaronix.aerowarptics.berth.BerthBlockEntity;
import uk.co.quaronix.aerowarptics.berth.BerthBox;
import uk.co.quaronix.aerowarptics.berth.BerthReserve;
import uk.co.quaronix.aerowarptics.berth.BerthRules;
import uk.co.quaronix.aerowarptics.berth.BerthState;
import uk.co.quaronix.aerowarptics.client.PlotterCameraRig;
import uk.co.quaronix.aerowarptics.network.ServerboundBerthPacket;
import uk.co.quaronix.aerowarptics.util.AWLang;

/**
 * A berth's settings: a sidebar of tabs over the world, with the plotting
 * camera watching the slip. One save action sends every change.
 */
@OnlyIn(Dist.CLIENT)
public class BerthScreen extends AbstractSimiScreen {

    /**
     * Colours are ARGB ints with full alpha; labels and plain text use these, while state colours
     * sit inline below.
     */
    private static final int BRASS_LIGHT = 0xFFD8B068;
    private static final int TEXT = 0xFFE6E1D6;
    private static final int FAINT = 0xFF8E86A0;
    private static final int GLYPH = 0xFFA060F0;

    /** Starting angles of the plotting camera. */
    private static final float CAMERA_PITCH = 0.9f;
    private static final float CAMERA_YAW = 0.6f;

    /**
     * Only read here, for limits, state, anchor and position; changes reach it through packets.
     */
    private final BerthBlockEntity block;
    /**
     * Null until the first init; the input and draw methods bail out or defer to the superclass
     * while it is.
     */
    private WardLayout.Sidebar sidebar;

    /**
     * Declaration order must match the sidebar's tab rectangles, since clicks and drawing index
     * Tab.values() by tab position; the key completes the tab label's translation key.
     */
    private enum Tab {
        SLIP("slip"), PLACE("place"), WHO("who");

        final String key;

        Tab(String key) {
            this.key = key;
        }
    }

    /** A slider on the open panel: which of the slip's numbers it sets. */
    private enum Slider { LENGTH, WIDTH, HEIGHT, YAW, EAST, UP, SOUTH, PRIORITY }

    private Tab tab = Tab.SLIP;
    private EditBox nameBox;
    private EditBox networkBox;

    /**
     * Draft copies of the berth's settings, edited in place by the controls and sent only by save;
     * closing any other way drops them.
     */
    private String name;
    private String network;
    private int offsetX;
    private int offsetY;
    private int offsetZ;
    private int slipLength;
    private int slipWidth;
    private int slipHeight;
    private int yaw;
    private int priority;
    private boolean enabled;
    private boolean sternFirst;
    private boolean tractor;
    private BerthReserve reserve;

    /**
     * Set on a press in a slider's row and cleared on any release; while set, drags move this
     * slider even after the pointer leaves its row.
     */
    private Slider dragging;
    /**
     * True while a left-button press that began outside the sidebar is held; drags then turn the
     * camera.
     */
    private boolean orbiting;
    /**
     * Keeps the camera from being restarted, since init runs again on every resize and widget
     * rebuild.
     */
    private boolean flown;
    /**
     * Camera distance as tracked here, kept between 12 and 600 on zoom; the rig itself is told by
     * ratio, not by this value.
     */
    private float distance;

    public BerthScreen(BerthBlockEntity block) {
        super(AWLang.translate("gui.berth.title").component());
        this.block = block;
        Berth b = block.berth();
        this.name = b.name();
        this.network = block.networkName();
        this.offsetX = b.offsetX();
        this.offsetY = b.offsetY();
        this.offsetZ = b.offsetZ();
        // Length, width and height are clipped to the block's current limits so the sliders start
        // inside their range; offsets, yaw and priority are taken as stored.
        this.slipLength = Math.min(b.length(), block.maxLength());
        this.slipWidth = Math.min(b.width(), block.maxWidth());
        this.slipHeight = Math.min(b.height(), block.maxHeight());
        this.yaw = b.yaw();
        this.priority = b.priority();
        this.enabled = b.enabled();
        this.sternFirst = b.sternFirst();
        this.tractor = b.tractor();
        this.reserve = b.reserve();
    }

    /** The slip as the panel currently draws it, without anything having been saved. */
    public BerthBox draftBox() {
        // Built from the draft fields: centred on the block's middle horizontally (the half block
        // on x and z), from the block's bottom vertically, each shifted by its offset.
        return new BerthBox(block.getBlockPos().getX() + 0.5 + offsetX,
                block.getBlockPos().getY() + offsetY,
                block.getBlockPos().getZ() + 0.5 + offsetZ,
                slipLength, slipWidth, slipHeight, yaw);
    }

    /** Whether the ship is to back in, as the panel has it. */
    public boolean draftSternFirst() {
        return sternFirst;
    }

    /** Whether the slip is on, as the panel has it. */
    public boolean draftEnabled() {
        return enabled;
    }

    @Override
    protected void init() {
        // Sidebar rectangles are in whole-screen coordinates, so the window spans the screen and
        // its origin is pinned to 0,0.
        setWindowSize(this.width, this.height);
        super.init();
        // Text typed into the old boxes is copied to the fields before clearWidgets discards them,
        // so switching tabs or resizing keeps the edits.
        if (nameBox != null) name = nameBox.getValue();
        if (networkBox != null) network = networkBox.getValue();
        clearWidgets();
        guiLeft = 0;
        guiTop = 0;
        sidebar = BerthLayout.sidebar(this.width, this.height);

        // Null marks a box as absent, which save and the click handlers check.
        nameBox = null;
        networkBox = null;

        // Only the WHO tab has text boxes: the network box on row 1, only when reserved by
        // network, and the name box on row 3, under its label on row 2.
        if (tab == Tab.WHO) {
            if (reserve == BerthReserve.NETWORK) {
                AWLayout.Rect box = BerthLayout.textBox(sidebar.rows().get(1));
                networkBox = new AWEditBox(font, box.x(), box.y(), box.width(), box.height(),
                        AWLang.translate("gui.berth.network").component());
                // The max lengths cap what the boxes accept; save still passes the name through
                // BerthRules.name.
                networkBox.setMaxLength(24);
                networkBox.setValue(network);
                addRenderableWidget(networkBox);
            }
            AWLayout.Rect box = BerthLayout.textBox(sidebar.rows().get(3));
            nameBox = new AWEditBox(font, box.x(), box.y(), box.width(), box.height(),
                    AWLang.translate("gui.berth.name").component());
            nameBox.setMaxLength(32);
            nameBox.setValue(name);
            addRenderableWidget(nameBox);
        }

        // Aims at the draft slip's centre, halfway up its height. For example, a 40 by 10 slip
        // gives max(64, 20) × 1.3 + 8 = 91.2 blocks.
        if (!flown) {
            flown = true;
            distance = BerthLayout.cameraDistance(slipLength, slipWidth);
            BerthBox reach = draftBox();
            PlotterCameraRig.start(new Vec3(reach.centreX(), reach.floorY() + reach.height() * 0.5,
                    reach.centreZ()), CAMERA_YAW, CAMERA_PITCH, distance);
        }
    }

    @Override
    public void removed() {
        // The camera belongs to this screen; it ends with it.
        PlotterCameraRig.stop();
        super.removed();
    }

    /** No darkening, because the world is the point of this screen. */
    @Override
    protected void renderMenuBackground(GuiGraphics graphics) {
    }

    /** No panel-behind-the-panel. */
    @Override
    protected void renderWindowBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
    }

    @Override
    public void tick() {
        super.tick();
        // Closes once the block is gone or has no berth, so the screen stops working on a berth
        // that no longer exists.
        if (block.isRemoved() || block.berth() == null) {
            onClose();
        }
    }

    private void showTab(Tab next) {
        // The open tab is ignored, so clicking it makes no sound and keeps the widgets; a real
        // switch rebuilds them, because text boxes exist only on WHO.
        if (tab == next) return;
        tab = next;
        click(1.0f);
        rebuildWidgets();
    }

    private void save() {
        // The boxes may hold edits not yet copied to the fields, so they are read first; a null
        // network is sent as an empty string.
        if (nameBox != null) name = nameBox.getValue();
        if (networkBox != null) network = networkBox.getValue();
        PacketDistributor.sendToServer(new ServerboundBerthPacket(block.getBlockPos(),
                ServerboundBerthPacket.Action.SAVE, BerthRules.name(name),
                offsetX, offsetY, offsetZ, slipLength, slipWidth, slipHeight, yaw, priority,
                enabled, sternFirst, tractor, reserve, network == null ? "" : network));
    }

    /**
     * Orders carry only the position and the action, not the draft, so unsaved edits are dropped
     * when an order closes the screen.
     */
    private void order(ServerboundBerthPacket.Action action) {
        PacketDistributor.sendToServer(ServerboundBerthPacket.order(block.getBlockPos(), action));
    }

    private void click(float pitch) {
        // The click sound is skipped while minecraft is still null, before the screen is
        // initialised.
        if (minecraft != null) {
            minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, pitch));
        }
    }

    // -- sliders ----------------------------------------------------------

    /** Which slider a row carries on the current tab, if any. */
    private Slider sliderAt(int row) {
        // Rows 0 to 3 carry sliders on SLIP and PLACE; rows 4 and 5, and every WHO row, return
        // null and go to clickedRow.
        if (tab == Tab.SLIP) {
            return switch (row) {
                case 0 -> Slider.LENGTH;
                case 1 -> Slider.WIDTH;
                case 2 -> Slider.HEIGHT;
                case 3 -> Slider.YAW;
                default -> null;
            };
        }
        if (tab == Tab.PLACE) {
            return switch (row) {
                case 0 -> Slider.EAST;
                case 1 -> Slider.UP;
                case 2 -> Slider.SOUTH;
                case 3 -> Slider.PRIORITY;
                default -> null;
            };
        }
        return null;
    }

    /** The row a slider is drawn on. */
    private int rowOf(Slider slider) {
        // Inverse of sliderAt: each slider maps back to the row index it is found on.
        return switch (slider) {
            case LENGTH, EAST -> 0;
            case WIDTH, UP -> 1;
            case HEIGHT, SOUTH -> 2;
            case YAW, PRIORITY -> 3;
        };
    }

    private int min(Slider slider) {
        return switch (slider) {
            // Lower bounds: sizes 3, facing 0, each offset -96, priority 1.
            case LENGTH, WIDTH, HEIGHT -> 3;
            case YAW -> 0;
            case EAST, UP, SOUTH -> -96;
            case PRIORITY -> 1;
        };
    }

    private int max(Slider slider) {
        return switch (slider) {
            // Upper bounds follow the block's limits at call time, floored at 3 so min never
            // exceeds max.
            case LENGTH -> Math.max(3, block.maxLength());
            case WIDTH -> Math.max(3, block.maxWidth());
            case HEIGHT -> Math.max(3, block.maxHeight());
            // The last five-degree stop below a full turn.
            case YAW -> 355;
            case EAST, UP, SOUTH -> 96;
            case PRIORITY -> 99;
        };
    }

    private int step(Slider slider) {
        // Facing moves in five-degree stops; every other slider moves by one.
        return slider == Slider.YAW ? 5 : 1;
    }

    private int value(Slider slider) {
        return switch (slider) {
            case LENGTH -> slipLength;
            case WIDTH -> slipWidth;
            case HEIGHT -> slipHeight;
            case YAW -> yaw;
            case EAST -> offsetX;
            case UP -> offsetY;
            case SOUTH -> offsetZ;
            case PRIORITY -> priority;
        };
    }

    private void set(Slider slider, int wanted) {
        // Drag and scroll both write through here, so their values are clamped to min..max; facing
        // is also passed through BerthRules.yaw after clamping.
        int held = Math.max(min(slider), Math.min(max(slider), wanted));
        switch (slider) {
            case LENGTH -> slipLength = held;
            case WIDTH -> slipWidth = held;
            case HEIGHT -> slipHeight = held;
            case YAW -> yaw = BerthRules.yaw(held);
            case EAST -> offsetX = held;
            case UP -> offsetY = held;
            case SOUTH -> offsetZ = held;
            case PRIORITY -> priority = held;
        }
    }

    private String shown(Slider slider) {
        return switch (slider) {
            // Facing is shown in degrees and priority as a bare number; sizes and offsets are
            // formatted as distances.
            case YAW -> AWLang.translate("gui.berth.degrees", yaw).string();
            case PRIORITY -> Integer.toString(priority);
            default -> AWLang.distance(value(slider));
        };
    }

    // -- input ------------------------------------------------------------

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Before the first init there are no rectangles to test against.
        if (sidebar == null) return super.mouseClicked(mx, my, button);

        // A press outside the sidebar is always consumed; only the left button starts orbiting,
        // and both text boxes lose focus so keys stop typing into them.
        if (!sidebar.frame().contains(mx, my)) {
            // The world side is where you look around: dragging turns the plotter camera.
            orbiting = button == 0;
            if (nameBox != null) nameBox.setFocused(false);
            if (networkBox != null) networkBox.setFocused(false);
            return true;
        }
        // Other buttons inside the sidebar pass to the superclass, where the edit boxes can handle
        // them.
        if (button != 0) return super.mouseClicked(mx, my, button);

        if (sidebar.close().contains(mx, my)) {
            click(0.9f);
            onClose();
            return true;
        }
        // Save sends the draft and then closes; close alone discards the draft.
        if (sidebar.save().contains(mx, my)) {
            click(1.0f);
            save();
            onClose();
            return true;
        }
        List<AWLayout.Rect> tabs = sidebar.tabs();
        // Tab i selects the i-th Tab constant, which relies on the sidebar's tab count matching
        // the enum.
        for (int i = 0; i < tabs.size(); i++) {
            if (tabs.get(i).contains(mx, my)) {
                showTab(Tab.values()[i]);
                return true;
            }
        }
        List<AWLayout.Rect> rows = sidebar.rows();
        for (int row = 0; row < rows.size(); row++) {
            if (!rows.get(row).contains(mx, my)) continue;
            Slider slider = sliderAt(row);
            // A press on a slider row starts a drag and applies the value at the press point at
            // once, so a click without movement still sets the slider.
            if (slider != null) {
                dragging = slider;
                drag(mx);
                return true;
            }
            // Rows that are neither slider nor action fall through to the superclass, which
            // reaches the text boxes on WHO.
            if (clickedRow(row)) return true;
        }
        return super.mouseClicked(mx, my, button);
    }

    /** A click on a non-slider row: toggles, the cast-off, the reservation. */
    private boolean clickedRow(int row) {
        if (tab == Tab.SLIP && row == 4) {
            sternFirst = !sternFirst;
            click(1.0f);
            return true;
        }
        if (tab == Tab.SLIP && row == 5) {
            enabled = !enabled;
            click(enabled ? 1.2f : 0.8f);
            return true;
        }
        if (tab == Tab.PLACE && row == 4) {
            tractor = !tractor;
            click(tractor ? 1.2f : 0.8f);
            return true;
        }
        if (tab == Tab.PLACE && row == 5) {
            // Cast-off is sent only when the berth's state holds; otherwise the press is still
            // consumed, without sound.
            if (block.berth() != null && block.berth().state().holds()) {
                click(1.0f);
                order(ServerboundBerthPacket.Action.CAST_OFF);
                onClose();
            }
            return true;
        }
        if (tab == Tab.WHO && row == 0) {
            // Cycling the reservation rebuilds widgets, because the network box is present only
            // for NETWORK.
            reserve = reserve.next();
            click(1.0f);
            rebuildWidgets();
            return true;
        }
        if (tab == Tab.WHO && row == 5) {
            // Relink sends its order and closes without saving the draft.
            click(1.0f);
            order(ServerboundBerthPacket.Action.RELINK);
            onClose();
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dragX, double dragY) {
        // A slider drag takes precedence over orbiting; one press sets at most one of the two.
        if (dragging != null) {
            drag(mx);
            return true;
        }
        if (orbiting) {
            // Horizontal motion turns the yaw and vertical motion tilts the pitch; a 50-pixel drag
            // to the right turns by -0.6.
            PlotterCameraRig.turn((float) (-dragX * 0.012), (float) (dragY * 0.010));
            return true;
        }
        return super.mouseDragged(mx, my, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        // Any release ends both drag modes; the release counts as handled only if one of them was
        // active.
        boolean ours = dragging != null || orbiting;
        dragging = null;
        orbiting = false;
        return ours || super.mouseReleased(mx, my, button);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double deltaX, double deltaY) {
        // A purely horizontal scroll is passed on.
        if (sidebar == null || deltaY == 0) return super.mouseScrolled(mx, my, deltaX, deltaY);
        if (!sidebar.frame().contains(mx, my)) {
            // Scrolling up multiplies by 0.87 (closer) and scrolling down by 1.15; from 100, one
            // notch up gives 87. The local copy is then clamped to 12..600.
            float shrink = deltaY > 0 ? 0.87f : 1.15f;
            PlotterCameraRig.zoom(shrink);
            distance = Math.max(12, Math.min(600, distance * shrink));
            return true;
        }
        List<AWLayout.Rect> rows = sidebar.rows();
        for (int row = 0; row < rows.size(); row++) {
            if (!rows.get(row).contains(mx, my)) continue;
            Slider slider = sliderAt(row);
            // A scroll moves the slider one step in its direction, five degrees for facing; set
            // clamps the result, so scrolling past an end changes nothing.
            if (slider != null) {
                set(slider, value(slider) + (int) Math.signum(deltaY) * step(slider));
                return true;
            }
        }
        return super.mouseScrolled(mx, my, deltaX, deltaY);
    }

    private void drag(double mx) {
        // Uses the dragging slider's own row, not the row under the pointer; sliderValue maps x
        // along the track and snaps to the step. On a track at x 10, 100 wide, facing at x 60
        // gives t 0.5, 177.5 rounded to 178, then the nearest five, 180.
        Slider slider = dragging;
        if (slider == null) return;
        set(slider, BerthLayout.sliderValue(sidebar.rows().get(rowOf(slider)), mx,
                min(slider), max(slider), step(slider)));
    }

    // -- drawing ----------------------------------------------------------

    @Override
    protected void renderWindow(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        WardLayout.Sidebar side = sidebar;
        Berth b = block.berth();
        // Nothing is drawn without a sidebar or a berth; when the berth is missing, tick closes
        // the screen.
        if (side == null || b == null) return;
        AWLayout.Rect frame = side.frame();

        // The sidebar lamp blends from unlit toward the state's colour, by 0.8 when the saved
        // berth is enabled, whatever the draft toggle shows.
        AWRelicStyle.sidebar(graphics, frame.x(), frame.width(), frame.height(), false,
                AWAnim.blend(AWRelicStyle.UNLIT, lamp(b.state()), b.enabled() ? 0.8f : 0));
        graphics.drawString(font, AWScreenStyle.trim(font, AWLang.translate("gui.berth.title").string(),
                side.header().width()), side.header().x(), side.header().y() + 2, BRASS_LIGHT, false);
        button(graphics, side.close(), AWLang.translate("gui.berth.close").component(), true);

        for (int i = 0; i < side.tabs().size(); i++) {
            AWLayout.Rect tabRect = side.tabs().get(i);
            // The open tab is highlighted, using the same index mapping as the click handler.
            boolean on = Tab.values()[i] == tab;
            Component label = AWLang.translate("gui.berth.tab." + Tab.values()[i].key).component();
            AWRelicStyle.tab(graphics, font, tabRect.x(), tabRect.y(), tabRect.width(),
                    tabRect.height(), label, on);
        }

        List<AWLayout.Rect> rows = side.rows();
        switch (tab) {
            case SLIP -> {
                slider(graphics, rows, Slider.LENGTH, "gui.berth.length");
                slider(graphics, rows, Slider.WIDTH, "gui.berth.width");
                slider(graphics, rows, Slider.HEIGHT, "gui.berth.height");
                slider(graphics, rows, Slider.YAW, "gui.berth.facing");
                button(graphics, rows.get(4), AWLang.translate(sternFirst
                        ? "gui.berth.stern_first" : "gui.berth.bow_first").component(), true);
                toggle(graphics, rows.get(5), AWLang.translate(enabled
                        ? "gui.berth.on" : "gui.berth.off").component(), enabled);
            }
            case PLACE -> {
                slider(graphics, rows, Slider.EAST, "gui.berth.east");
                slider(graphics, rows, Slider.UP, "gui.berth.up");
                slider(graphics, rows, Slider.SOUTH, "gui.berth.south");
                slider(graphics, rows, Slider.PRIORITY, "gui.berth.priority");
                toggle(graphics, rows.get(4), AWLang.translate("gui.berth.tractor").component(), tractor);
                button(graphics, rows.get(5), AWLang.translate("gui.berth.cast_off").component(),
                        b.state().holds());
            }
            case WHO -> {
                button(graphics, rows.get(0), AWLang.translate("gui.berth.reserve." + reserve.id()).component(), true);
                // Row 1 shows the reservation's description only when the network box is not
                // occupying it.
                if (reserve != BerthReserve.NETWORK) {
                    graphics.drawString(font, AWScreenStyle.trim(font,
                                    AWLang.translate("gui.berth.reserve." + reserve.id() + ".about").string(), rows.get(1).width()),
                            rows.get(1).x(), rows.get(1).y() + 6, FAINT, false);
                }
                graphics.drawString(font, AWLang.translate("gui.berth.name").component(),
                        rows.get(2).x(), rows.get(2).y() + 10, FAINT, false);
                // An empty anchor name is shown as the no-anchor text.
                AWScreenStyle.readout(graphics, font, rows.get(4).x(), rows.get(4).y() + 6,
                        rows.get(4).width(), AWLang.translate("gui.berth.anchor").component(),
                        block.anchorName().isEmpty() ? AWLang.translate("gui.berth.no_anchor").string() : block.anchorName(), TEXT);
                button(graphics, rows.get(5), AWLang.translate("gui.berth.relink").component(), true);
            }
        }

        // Status colour is teal when moored, faint when empty, and amber while reserved or
        // drawing.
        AWLayout.Rect status = side.status();
        graphics.drawString(font, AWScreenStyle.trim(font, statusLine(b), status.width()),
                status.x(), status.y() + 2, b.state() == BerthState.MOORED ? 0xFF49D9C4
                        : b.state() == BerthState.EMPTY ? FAINT : 0xFFE0B04A, false);
        // The second status line shows each draft dimension less four, floored at zero; a 20 by 7
        // by 3 slip shows 16, 3 and 0.
        graphics.drawString(font, AWScreenStyle.trim(font, AWLang.translate("gui.berth.takes",
                        Math.max(0, slipLength - 4), Math.max(0, slipWidth - 4),
                        Math.max(0, slipHeight - 4)).string(), status.width()),
                status.x(), status.y() + 15, FAINT, false);

        button(graphics, side.save(), AWLang.translate("gui.berth.save").component(), true);
    }

    private String statusLine(Berth b) {
        // A blank ship name falls back to a generic one, and an empty berth reads differently
        // after a cast-off.
        String ship = b.shipName().isBlank() ? AWLang.translate("gui.berth.a_ship").string() : b.shipName();
        return switch (b.state()) {
            case EMPTY -> AWLang.translate(b.castOff() ? "gui.berth.state.cast_off" : "gui.berth.state.empty", ship).string();
            case RESERVED -> AWLang.translate("gui.berth.state.reserved", ship).string();
            case DRAWING -> AWLang.translate("gui.berth.state.drawing", ship).string();
            case MOORED -> AWLang.translate("gui.berth.state.moored", ship).string();
        };
    }

    private static int lamp(BerthState state) {
        // EMPTY maps to the unlit colour, so the blended sidebar lamp stays dark in that state.
        return switch (state) {
            case EMPTY -> AWRelicStyle.UNLIT;
            case RESERVED -> 0xFFF0A83C;
            case DRAWING -> 0xFF5C3E9A;
            case MOORED -> GLYPH;
        };
    }

    private void slider(GuiGraphics graphics, List<AWLayout.Rect> rows, Slider slider, String key) {
        AWLayout.Rect row = rows.get(rowOf(slider));
        graphics.drawString(font, AWLang.translate(key).component(), row.x(), row.y() + 1, FAINT, false);
        String value = shown(slider);
        // The value is right-aligned by measuring its rendered width.
        graphics.drawString(font, value, row.right() - font.width(value), row.y() + 1, TEXT, false);
        AWLayout.Rect track = WardLayout.sliderBar(row);
        float fraction = BerthLayout.sliderFraction(value(slider), min(slider), max(slider));
        AWScreenStyle.bar(graphics, track.x(), track.y(), track.width(), track.height(),
                fraction, 0xFF6B3A8C);
        // The knob sits at the fraction along the track; facing 180 of 0..355 gives about 0.507,
        // or 51 pixels in on a 100-pixel track.
        int knob = track.x() + Math.round(track.width() * AWAnim.clamp(fraction));
        AWScreenStyle.knob(graphics, knob, track.y() - 2, track.bottom() + 2, 0xFFC86CFF);
    }

    private void button(GuiGraphics graphics, AWLayout.Rect rect, Component label, boolean active) {
        AWRelicStyle.button(graphics, font, rect.x(), rect.y(), rect.width(), rect.height(), label, active);
    }

    private void toggle(GuiGraphics graphics, AWLayout.Rect row, Component label, boolean on) {
        // The lamp and label are centred vertically for a 10-pixel height; the label starts 14
        // pixels in and is trimmed to the width left.
        int y = row.y() + (row.height() - 10) / 2;
        AWRelicStyle.lamp(graphics, row.x(), y, on);
        graphics.drawString(font, AWScreenStyle.trim(font, label.getString(), row.width() - 14),
                row.x() + 14, y + 1, on ? TEXT : FAINT, false);
    }

    @Override
    public boolean isPauseScreen() {
        // Keeps the game running behind the screen, so the watched world keeps updating in
        // single-player.
        return false;
    }
}
