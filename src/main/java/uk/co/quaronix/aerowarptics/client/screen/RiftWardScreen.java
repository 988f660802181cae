/*
 * Shows a settings sidebar for one rift ward over the live world while PlotterCameraRig orbits the
 * ward's block. The constructor copies the ward's radius, on/off flag, self-test flag, mode and
 * network names into draft fields. Clicks, drags, scrolls and the Enter key edit only that draft.
 * SAVE sends it to the server in one ServerboundConfigureWardPacket and closes the screen.
 * Rendering reads the draft for the editable controls and the block entity for live readouts such
 * as charge, state and the frame tint. init() runs again on every resize or rebuildWidgets() call,
 * so per-screen state must survive it.
 */
package uk.co.quaronix.aerowarptics.client.screen;

import java.util.ArrayList;
import java.util.List;

import net.createmod.catnip.gui.AbstractSimiScreen;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.network.PacketDistributor;

import uk.co.quaronix.aerowarptics.client.PlotterCameraRig;
import uk.co.quaronix.aerowarptics.network.ServerboundConfigureWardPacket;
import uk.co.quaronix.aerowarptics.util.AWLang;
import uk.co.quaronix.aerowarptics.ward.RiftWardBlockEntity;
import uk.co.quaronix.aerowarptics.ward.WardMode;
import uk.co.quaronix.aerowarptics.ward.WardRules;
import uk.co.quaronix.aerowarptics.warpnet.NetworkRules;

/**
 * The rift ward's settings screen: a sidebar drawn over the world while the camera orbits the
 * ward. Two tabs: FIELD (charge, tank, upkeep, radius, on/off) and WHO (mode, network names,
 * self-test).
 *
 * <p>Closing is not saving: the draft lives in the screen until SAVE is pressed - one packet,
 * then the ward takes the changes.
 */
@OnlyIn(Dist.CLIENT)
public class RiftWardScreen extends AbstractSimiScreen
{
    private static final int BRASS_LIGHT = 0xFFD8B068;
    private static final int TEXT = 0xFFE6E1D6;
    private static final int FAINT = 0xFF8E86A0;
    private static final int GLYPH = 0xFFA060F0;

    /** Starting orbit angles for the camera rig. */
    private static final float CAMERA_PITCH = 1.0F;
    private static final float CAMERA_YAW = 0.6F;

    /**
     * The ward being edited; read for live values each frame, and watched in tick() so the screen
     * closes once it is removed.
     */
    private final RiftWardBlockEntity ward;
    /**
     * Rebuilt from the screen size on each init(); null before the first init(), so input and
     * render check for it.
     */
    private WardLayout.Sidebar sidebar;
    /**
     * Declaration order must match the order of sidebar.tabs(), because a tab rectangle's index
     * selects Tab.values()[i].
     */
    private enum Tab
    {
        FIELD("field"), WHO("who");
        final String key;
        Tab(String key) { this.key = key; }
    }

    /**
     * Starts on FIELD; rebuildWidgets() keeps it, so a rebuild does not reset the tab.
     */
    private Tab tab = Tab.FIELD;
    /**
     * Exists only while the WHO tab is shown with a mode that uses networks; otherwise null, and
     * addName() and keyPressed() treat null as no box.
     */
    private EditBox nameBox;

    // the draft - accumulates here, commits on SAVE
    private int radius;
    private boolean enabled;
    private boolean selfTest;
    private WardMode mode;
    private final List<String> names = new ArrayList<>();
    /**
     * Index in names of the first of the five visible name lines.
     */
    private int nameScroll;
    /**
     * Set when a left click lands on the radius row; while set, drags move the slider instead of
     * orbiting, until any mouse release.
     */
    private boolean draggingRadius;
    /**
     * Set only by a left press outside the sidebar; a press with another button there clears it.
     */
    private boolean orbiting;
    /**
     * Once the player zooms by hand, radius changes stop reframing the camera for the rest of this
     * screen.
     */
    private boolean zoomedByHand;
    /**
     * Camera distance as this screen tracks it; setRadius() needs it to turn a target distance
     * into a zoom ratio for the rig.
     */
    private float distance;
    /** Did the camera fly to this ward yet? Sidebar clicks rebuild widgets, not the vantage. */
    private boolean flown;

    public RiftWardScreen(RiftWardBlockEntity ward)
    {
        // The draft radius is clamped to the ward's own maxRadius(), while later edits use the
        // floor of 16 from most().
        super(AWLang.translate("gui.rift_ward.title").component());
        this.ward = ward;
        this.radius = WardRules.clampRadius(ward.radius(), ward.maxRadius());
        this.enabled = ward.enabled();
        this.selfTest = ward.selfTest();
        this.mode = ward.mode();
        // Copied into this screen's own list, so removals here do not touch the ward's names
        // before SAVE.
        this.names.addAll(ward.networkNames());
    }

    /** The ward's block position. */
    public BlockPos wardPos()
    {
        // Public read access for code outside the screen, next to draftRadius().
        return this.ward.getBlockPos();
    }

    /** The radius currently being edited, not yet saved. */
    public double draftRadius()
    {
        // Returns the unsaved draft, so it can differ from the ward's stored radius until SAVE.
        return radius;
    }

    @Override
    protected void init()
    {
        // Layout uses the full screen, and guiLeft/guiTop are reset to 0 after super.init(), so
        // sidebar rectangles are in screen coordinates.
        this.setWindowSize(this.width, this.height);
        super.init();
        // Kept before clearWidgets() so a half-typed name survives a resize or tab or mode
        // rebuild, as long as the name box is rebuilt.
        final String typed = nameBox == null ? "" : nameBox.getValue();
        this.clearWidgets();
        this.guiLeft = 0;
        this.guiTop = 0;
        this.sidebar = WardLayout.sidebar(this.width, this.height);
        nameBox = null;
        if (tab == Tab.WHO && mode.usesNetworks())
        {
            final AWLayout.Rect box = sidebar.nameBox();
            nameBox = new AWEditBox(this.font, box.x(), box.y(), box.width(), box.height(),
                AWLang.translate("gui.rift_ward.network").component());
            // Caps what can be typed at 24 characters; NetworkRules.clean still runs on the value
            // in addName().
            nameBox.setMaxLength(24);
            nameBox.setValue(typed);
            this.addRenderableWidget(nameBox);
        }
        if (!flown) // one arrival - tab clicks must not pull the camera out from under
        {
            flown = true;
            // The first frame uses the draft radius to set the starting distance; setRadius()
            // later zooms by ratios from it.
            distance = WardLayout.cameraDistance(radius);
            PlotterCameraRig.start(Vec3.atCenterOf(ward.getBlockPos()), CAMERA_YAW, CAMERA_PITCH, distance);
        }
    }

    @Override
    public void removed()
    {
        // Runs on every way out, whether CLOSE, SAVE or the ward's removal, since each goes
        // through onClose().
        PlotterCameraRig.stop(); // the player takes their camera back
        super.removed();
    }

    /**
     * Empty, so the world behind stays visible instead of a dimmed menu backdrop.
     */
    @Override
    protected void renderMenuBackground(GuiGraphics graphics) {}

    @Override
    protected void renderWindowBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {}

    /** The ward was removed: the screen closes. */
    @Override
    public void tick()
    {
        super.tick();
        // Closes rather than letting an orphaned draft be saved against a missing block entity.
        if (ward.isRemoved()) onClose();
    }

    // -- draft editing ---------------------------------------------------------------------------

    private int most()
    {
        // Gives the slider a top of at least 16, its fixed bottom; for example maxRadius() 10
        // gives 16, so the slider has no range.
        return Math.max(16, ward.maxRadius());
    }

    private void setRadius(int wanted)
    {
        final int next = WardRules.clampRadius(wanted, most());
        // Skipping unchanged values avoids a zoom by 1 and keeps the camera still while dragging
        // inside one step.
        if (next == radius) return;
        radius = next;
        if (!zoomedByHand) // changing the radius reframes the whole ward
        {
            final float wantedDistance = WardLayout.cameraDistance(radius);
            // The rig zooms by a factor, so the ratio is passed; for example distance 40 and
            // target 60 give zoom(1.5), after which distance becomes 60.
            PlotterCameraRig.zoom(wantedDistance / distance);
            distance = wantedDistance;
        }
    }

    private void showTab(Tab next)
    {
        if (tab == next) return;
        tab = next;
        // A click sound plays only for a real tab change, because of the early return above.
        click(1F);
        // Re-runs init(), which creates or drops the name box for the new tab; flown stops the
        // camera from flying again.
        this.rebuildWidgets();
    }

    private void addName()
    {
        if (nameBox == null) return;
        final String name = NetworkRules.clean(nameBox.getValue());
        // Leaves the box untouched when the cleaned name is empty or eight names are already held,
        // matching the disabled add button in drawWho().
        if (name.isEmpty() || names.size() >= 8) return;
        for (String already : names)
            if (NetworkRules.key(already).equals(NetworkRules.key(name)))
            {
                nameBox.setValue("");
                return;
            }
        names.add(name);
        nameBox.setValue("");
        // Passes the new size as the scroll, so clampScroll settles where the freshly added name
        // is on screen.
        nameScroll = WardLayout.clampScroll(names.size(), names.size()); // jump to the new name
        click(1.1F);
    }

    private void save()
    {
        // Runs first, so a typed name is included in the packet without a separate ADD press.
        addName(); // a name left in the box travels with the press
        PacketDistributor.sendToServer(new ServerboundConfigureWardPacket(
            ward.getBlockPos(), radius, mode, List.copyOf(names), enabled, selfTest));
    }

    private void click(float pitch)
    {
        // Guarded because minecraft is unset until the screen is initialised.
        if (minecraft != null)
            minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, pitch));
    }

    // -- input: the sidebar, the buttons, the orbit, the zoom ------------------------------------

    @Override
    public boolean mouseClicked(double x, double y, int button)
    {
        // Before init() there is no layout to hit-test, so the click goes to the default handling.
        if (sidebar == null) return super.mouseClicked(x, y, button);
        if (!sidebar.frame().contains(x, y)) // outside the sidebar: orbit the view
        {
            // Any button outside the sidebar is consumed, but only the left button starts an
            // orbit; focus also leaves the name box so typing stops going there.
            orbiting = (button == 0);
            if (nameBox != null) nameBox.setFocused(false);
            return true;
        }
        // Right and middle clicks inside the sidebar fall through to the default widget handling.
        if (button != 0) return super.mouseClicked(x, y, button);

        if (sidebar.close().contains(x, y))
        {
            click(0.9F);
            onClose();
            return true;
        }
        if (sidebar.save().contains(x, y))
        {
            click(1F);
            save();
            // Saving also closes; the draft is not kept for further edits.
            onClose();
            return true;
        }
        for (int i = 0; i < sidebar.tabs().size(); i++)
            if (sidebar.tabs().get(i).contains(x, y))
            {
                showTab(Tab.values()[i]);
                return true;
            }
        final List<AWLayout.Rect> rows = sidebar.rows();
        if (tab == Tab.FIELD)
        {
            // Row 3 is the radius slider: a click jumps the value to the pointer and starts a drag
            // that mouseDragged() continues.
            if (rows.get(3).contains(x, y))
            {
                draggingRadius = true;
                dragRadius(x);
                return true;
            }
            if (rows.get(4).contains(x, y))
            {
                enabled = !enabled;
                click(enabled ? 1.2F : 0.8F);
                return true;
            }
            // Any other FIELD-tab click is swallowed so it reaches neither the world nor a widget.
            return true; // the rest of the sidebar is ours; clicks do not leak through it
        }
        if (rows.get(0).contains(x, y))
        {
            mode = mode.next();
            click(1F);
            // Rebuilt because the new mode may add or drop the name box.
            this.rebuildWidgets();
            return true;
        }
        if (rows.get(5).contains(x, y))
        {
            selfTest = !selfTest;
            click(selfTest ? 1.2F : 0.8F);
            return true;
        }
        if (mode.usesNetworks())
        {
            if (sidebar.add().contains(x, y))
            {
                addName();
                return true;
            }
            // Hit-tests the five visible strike buttons; the list index is the visible slot plus
            // nameScroll.
            for (int shown = 0; shown < 5; shown++)
            {
                final int index = shown + nameScroll;
                if (index < names.size() && sidebar.strike(shown).contains(x, y))
                {
                    names.remove(index);
                    // Re-clamped after removal so the view does not start past the shortened list.
                    nameScroll = WardLayout.clampScroll(nameScroll, names.size());
                    click(0.8F);
                    return true;
                }
            }
        }
        return super.mouseClicked(x, y, button);
    }

    @Override
    public boolean mouseDragged(double x, double y, int button, double dragX, double dragY)
    {
        if (draggingRadius)
        {
            dragRadius(x);
            return true;
        }
        if (orbiting)
        {
            // Horizontal drag turns yaw the opposite way (-0.012 per pixel) and vertical drag
            // tilts pitch by 0.010 per pixel.
            PlotterCameraRig.turn((float) (-dragX * 0.012), (float) (dragY * 0.010));
            return true;
        }
        return super.mouseDragged(x, y, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double x, double y, int button)
    {
        // Clears both drag states for any button and reports the release as handled if either was
        // active.
        final boolean ours = draggingRadius || orbiting;
        draggingRadius = false;
        orbiting = false;
        return ours || super.mouseReleased(x, y, button);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY)
    {
        // A purely horizontal scroll (scrollY 0) is not used here.
        if (sidebar == null || scrollY == 0) return super.mouseScrolled(x, y, scrollX, scrollY);
        if (!sidebar.frame().contains(x, y)) // the world side: zoom the camera itself
        {
            zoomedByHand = true;
            // Each wheel notch scales the distance by 0.87 or 1.15; for example 100 becomes 87
            // when scrolling up.
            final float factor = scrollY > 0 ? 0.87F : 1.15F; // scrolling up moves in
            PlotterCameraRig.zoom(factor);
            // The tracked distance stays within 12 to 600, so later radius reframes divide by a
            // value in that range.
            distance = Math.max(12F, Math.min(600F, distance * factor));
            return true;
        }
        if (tab == Tab.FIELD && sidebar.rows().get(3).contains(x, y))
        {
            // One notch changes the radius by exactly one step whatever the wheel delta, and
            // setRadius() clamps it.
            setRadius(radius + (int) Math.signum(scrollY));
            return true;
        }
        if (tab == Tab.WHO && sidebar.names().contains(x, y))
        {
            // Scrolling up lowers the index so earlier names come into view.
            nameScroll = WardLayout.clampScroll(nameScroll - (int) Math.signum(scrollY), names.size());
            return true;
        }
        return super.mouseScrolled(x, y, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(int key, int scanCode, int modifiers)
    {
        // Both the main Enter key and the keypad Enter add the typed name while the box has focus.
        if (nameBox != null && nameBox.isFocused() && (key == 257 || key == 335)) // enter
        {
            addName();
            return true;
        }
        return super.keyPressed(key, scanCode, modifiers);
    }

    private void dragRadius(double mouseX)
    {
        final AWLayout.Rect track = WardLayout.sliderBar(sidebar.rows().get(3));
        // The pointer's position along the track becomes 0 to 1; the width is floored at 1 to
        // avoid dividing by zero.
        final double fraction = Math.max(0, Math.min(1, (mouseX - track.x()) / Math.max(1, track.width())));
        // For example a track at x 100, 200 wide, a pointer at 150 and most() 64 give fraction
        // 0.25 and radius 16 + 0.25 × 48 = 28.
        setRadius((int) Math.round(16.0 + fraction * (most() - 16)));
    }

    // -- the sidebar -----------------------------------------------------------------------------

    @Override
    protected void renderWindow(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks)
    {
        // Copied to a local and null-checked, so nothing is drawn before the layout exists.
        final WardLayout.Sidebar side = sidebar;
        if (side == null) return;
        final AWLayout.Rect frame = side.frame();
        final int x = frame.x(), w = frame.width(), h = frame.height();

        // the sidebar frame, its tint following the ward's state
        final float lit = !ward.enabled() ? 0F : ward.standing() ? 0.75F : 0.25F;
        AWRelicStyle.sidebar(graphics, x, w, h, true,
            AWAnim.blend(AWRelicStyle.UNLIT, GLYPH, lit));

        graphics.drawString(font, AWLang.translate("gui.rift_ward.title").component(),
            side.header().x(), side.header().y() + 2, BRASS_LIGHT, false);
        button(graphics, side.close(), AWLang.translate("gui.rift_ward.close").component(), true);

        for (int i = 0; i < side.tabs().size(); i++)
        {
            final AWLayout.Rect rect = side.tabs().get(i);
            final boolean on = Tab.values()[i] == tab;
            final Component label = AWLang.translate("gui.rift_ward.tab." + Tab.values()[i].key).component();
            AWRelicStyle.tab(graphics, font, rect.x(), rect.y(), rect.width(), rect.height(), label, on);
        }

        // Only the active tab's rows are drawn; both tabs share the same row rectangles.
        if (tab == Tab.FIELD) drawField(graphics, side.rows());
        else drawWho(graphics, side);

        // the status line: the ward's state and its turned count
        final AWLayout.Rect status = side.status();
        final Component state = AWLang.translate(ward.stateKey()).component();
        // Teal when standing, amber when only enabled, faint when off.
        graphics.drawString(font, state, status.x(), status.y() + 2,
            ward.standing() ? 0xFF49D9C4 : ward.enabled() ? 0xFFE0B04A : FAINT, false);
        // Trimmed to the status width so a large, grouped turned count cannot spill past the
        // sidebar.
        graphics.drawString(font, AWScreenStyle.trim(font,
                AWLang.translate("gui.rift_ward.turned", String.format("%,d", ward.turned())).string(), status.width()),
            status.x(), status.y() + 15, FAINT, false);

        button(graphics, side.save(), AWLang.translate("gui.rift_ward.save").component(), true);
    }

    /** Rows: 0 charge bar, 1 tank, 2 upkeep, 3 radius slider, 4 on/off toggle, 5 hints. */
    private void drawField(GuiGraphics graphics, List<AWLayout.Rect> rows)
    {
        // charge
        AWLayout.Rect row = rows.get(0);
        // Charge and the bar fill come from the ward, so they stay live while the screen is open.
        AWScreenStyle.readout(graphics, font, row.x(), row.y() + 1, row.width(),
            AWLang.translate("gui.rift_ward.charge").component(),
            AWLang.essence(ward.charge()), TEXT);
        AWScreenStyle.bar(graphics, row.x(), row.y() + 13, row.width(), 5,
            (float) ward.charged(), ward.standing() ? 0xFFC86CFF : 0xFF6B3A8C);

        // the tank
        row = rows.get(1);
        AWScreenStyle.readout(graphics, font, row.x(), row.y() + 6, row.width(),
            AWLang.translate("gui.rift_ward.tank").component(),
            AWLang.essence(ward.contents().getAmount(), 16000.0), TEXT);

        // upkeep at the draft radius
        row = rows.get(2);
        // Shows the draft radius's projected cost, not the ward's current rate.
        AWScreenStyle.readout(graphics, font, row.x(), row.y() + 6, row.width(),
            AWLang.translate("gui.rift_ward.upkeep").component(),
            AWLang.translate("gui.rift_ward.per_minute", String.format("%,d", Math.round(draftUpkeep()))).string(), TEXT);

        // the radius slider
        row = rows.get(3);
        graphics.drawString(font, AWLang.translate("gui.rift_ward.radius").component(),
            row.x(), row.y() + 1, FAINT, false);
        final String value = AWLang.distance(radius);
        graphics.drawString(font, value, row.right() - font.width(value), row.y() + 1, TEXT, false);
        final AWLayout.Rect track = WardLayout.sliderBar(row);
        // When most() is 16 there is no range, so the fraction is fixed at 0 instead of dividing
        // by zero; for example radius 28 with most() 64 gives 12/48 = 0.25.
        final float fraction = most() <= 16 ? 0F
            : (float) (radius - 16) / (most() - 16);
        AWScreenStyle.bar(graphics, track.x(), track.y(), track.width(), track.height(), fraction, 0xFF6B3A8C);
        // The fraction is clamped again so a radius outside the slider range still places the knob
        // on the track.
        final int knob = track.x() + Math.round(track.width() * AWAnim.clamp(fraction));
        AWScreenStyle.knob(graphics, knob, track.y() - 2, track.bottom() + 2, 0xFFC86CFF);

        // on/off
        toggle(graphics, rows.get(4), AWLang.translate(enabled ? "gui.rift_ward.on" : "gui.rift_ward.off").component(), enabled);

        // hint lines
        for (int line = 0; line < 2; line++)
            graphics.drawString(font, AWLang.translate("gui.rift_ward.hint." + line).component(),
                rows.get(5).x(), rows.get(5).y() + 1 + line * 10, FAINT, false);
    }

    /** Rows: 0 mode, 1 note, 5 self-test; names well when networked. */
    private void drawWho(GuiGraphics graphics, WardLayout.Sidebar side)
    {
        final List<AWLayout.Rect> rows = side.rows();
        // Drawn as a clickable button on row 0; a click there cycles the mode in mouseClicked().
        button(graphics, rows.get(0), AWLang.translate(mode.translationKey()).component(), true);

        final AWLayout.Rect list = side.names();
        if (mode.usesNetworks())
        {
            button(graphics, side.add(), AWLang.translate("gui.rift_ward.add").component(),
                names.size() < 8);
            AWRelicStyle.well(graphics, list.x() + 1, list.y() + 1, list.width() - 2, list.height() - 2);
            if (names.isEmpty())
                graphics.drawString(font, AWLang.translate("gui.rift_ward.none_named").component(),
                    list.x() + 4, list.y() + 5, FAINT, false);
            // Draws the same five slots that mouseClicked() hit-tests, offset by nameScroll,
            // stopping at the end of the list.
            for (int shown = 0; shown < 5; shown++)
            {
                final int index = shown + nameScroll;
                if (index >= names.size()) break;
                final AWLayout.Rect line = side.name(shown);
                final AWLayout.Rect strike = side.strike(shown);
                graphics.drawString(font,
                    AWScreenStyle.trim(font, names.get(index), line.width() - strike.width() - 6),
                    line.x() + 3, line.y() + 2, TEXT, false);
                graphics.drawString(font, "x", strike.x() + 4, strike.y() + 1, 0xFFD95C4A, false);
            }
            // The scrollbar appears only when the list is longer than the five visible lines.
            if (names.size() > 5)
                AWScreenStyle.scrollbar(graphics, list.right() - 1, list.y() + 2, 60,
                    names.size(), 5, nameScroll);
        }
        else
        {
            // this mode uses no network names
            graphics.drawString(font, AWLang.translate("gui.rift_ward.everyone").component(),
                rows.get(1).x(), rows.get(1).y() + 6, FAINT, false);
        }

        toggle(graphics, rows.get(5), AWLang.translate("gui.rift_ward.self_test").component(), selfTest);
    }

    /** The draft radius's upkeep rate: the saved rate scaled by the square of the radius ratio. */
    private double draftUpkeep()
    {
        // The saved radius is floored at 1 so a zero radius cannot divide by zero.
        final double set = Math.max(1D, ward.radius());
        // Upkeep scales with radius squared; for example 100 per minute at radius 20 becomes 100 ×
        // 1600 / 400 = 400 at draft radius 40.
        return ward.upkeepPerMinute() * ((double) radius * radius) / (set * set);
    }

    private void button(GuiGraphics graphics, AWLayout.Rect rect, Component label, boolean active)
    {
        AWRelicStyle.button(graphics, font, rect.x(), rect.y(), rect.width(), rect.height(), label, active);
    }

    /** A lamp and a label: TEXT when the toggle is on, FAINT when off. */
    private void toggle(GuiGraphics graphics, AWLayout.Rect row, Component label, boolean on)
    {
        // Centres the 10-pixel lamp in the row; a row 20 high puts it 5 pixels down.
        final int y = row.y() + (row.height() - 10) / 2;
        AWRelicStyle.lamp(graphics, row.x(), y, on);
        // The label starts 14 pixels in, past the lamp, and is trimmed to the width left.
        graphics.drawString(font,
            AWScreenStyle.trim(font, label.getString(), row.width() - 14),
            row.x() + 14, y + 1, on ? TEXT : FAINT, false);
    }

    /**
     * The game keeps running behind this screen, so the world and the ward's live values keep
     * updating.
     */
    @Override
    public boolean isPauseScreen() { return false; }
}
