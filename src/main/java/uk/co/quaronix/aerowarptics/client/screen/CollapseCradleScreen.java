/*
 * Draws the Collapse Cradle's container screen from a client-side CradlePanel snapshot, looked up
 * by the menu's block position, and can still draw before that snapshot exists. renderBg paints
 * the casing, slot backs, altar, dial, status lines, gauges and start button, and paints the
 * corner cracks last once a collapse strains the seam. render then adds the vanilla item tooltip
 * and this screen's own hover tips. The panel's mode picks the branch throughout: 0 idle, 1
 * collapsing, 2 folding. A left click on the lit start button sends a serverbound start packet
 * carrying the position, and closing the screen calls CradlePanels.forget().
 */
package uk.co.quaronix.aerowarptics.client.screen;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

import uk.co.quaronix.aerowarptics.client.CradlePanels;
import uk.co.quaronix.aerowarptics.collapse.CollapseCradleMenu;
import uk.co.quaronix.aerowarptics.collapse.CollapseFailure;
import uk.co.quaronix.aerowarptics.collapse.CollapseRules;
import uk.co.quaronix.aerowarptics.collapse.CradlePanel;
import uk.co.quaronix.aerowarptics.collapse.CradleWorks;
import uk.co.quaronix.aerowarptics.network.ServerboundCradleStartPacket;
import uk.co.quaronix.aerowarptics.util.AWLang;

/**
 * The Collapse Cradle screen: the altar with its offerings, the dial, the status lines, the
 * essence and speed gauges, the lean gimbal and the start button.
 */
@OnlyIn(Dist.CLIENT)
public class CollapseCradleScreen extends AbstractContainerScreen<CollapseCradleMenu> {

    /**
     * Most constants are opaque ARGB; statusLines gives withColor bare RGB literals instead, and
     * dial() ORs 0xFF000000 back on when it reads a line's style colour.
     */
    private static final int PATINA_LIGHT = 0xFF70B698;
    private static final int BRONZE_LIGHT = 0xFFB4884F;
    private static final int BRASS_DARK = 0xFF7A6038;
    private static final int BRASS = 0xFFB08D57;
    private static final int BRASS_LIGHT = 0xFFD8B068;
    private static final int GLYPH = 0xA060F0;
    private static final int ESSENCE = 0xFF9B5CFF;
    private static final int TEXT = 0xFFE6E1D6;
    private static final int LABEL = 0xFF9A8FB0;
    private static final int GOOD = 0xFF49D9C4;
    private static final int WARN = 0xFFE0B04A;
    private static final int BAD = 0xFFD95C4A;

    /**
     * Sprite ids are resolved through AWSprites.id; each draw call sets the size the sprite is
     * stretched to.
     */
    private static final ResourceLocation ALTAR = AWSprites.id("relic/cradle_altar");
    private static final ResourceLocation MOUTH_OPEN = AWSprites.id("relic/cradle_mouth_open");
    private static final ResourceLocation TRAY = AWSprites.id("relic/cradle_tray");
    private static final ResourceLocation SLOT = AWSprites.id("relic/slot");
    private static final ResourceLocation SLOT_LIT = AWSprites.id("relic/slot_lit");
    private static final ResourceLocation DEPOT = AWSprites.id("relic/depot");
    private static final ResourceLocation PROGRESS = AWSprites.id("relic/progress_track");
    private static final ResourceLocation START = AWSprites.id("relic/start");
    private static final ResourceLocation START_HOVER = AWSprites.id("relic/start_hover");
    private static final ResourceLocation START_OFF = AWSprites.id("relic/start_off");

    /**
     * Every rect in the layout is relative to the panel's corner, so each use adds leftPos and
     * topPos before drawing or subtracts them before hit-testing.
     */
    private final CradleLayout.Panel layout = CradleLayout.panel();
    /**
     * Wrap width in pixels that tip() uses for every tooltip this screen draws itself.
     */
    static final int TOOLTIP_WIDTH = 180;

    public CollapseCradleScreen(CollapseCradleMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // Setting the image size before init lets the superclass centre leftPos and topPos on the
        // whole cradle panel rather than on the default container size.
        imageWidth = CradleLayout.WIDTH;
        imageHeight = CradleLayout.HEIGHT;
        inventoryLabelX = 8;
        inventoryLabelY = 143;
    }

    /** The live state, or {@code null} until one has arrived. */
    private @Nullable CradlePanel panel() {
        // Looked up again on every call, so a snapshot that arrives while the screen is open shows
        // from the next frame; each caller handles null.
        return CradlePanels.of(menu.pos());
    }

    @Override
    public void removed() {
        super.removed();
        // Runs when the screen closes, after the superclass has finished its own close handling.
        CradlePanels.forget();
    }

    /**
     * Whole game ticks plus the partial tick, so animations move smoothly between ticks; at tick
     * 100 with partial 0.5 this gives 100.5, and 0 when there is no level.
     */
    private float time() {
        return minecraft == null || minecraft.level == null ? 0.0f
                : minecraft.level.getGameTime() + minecraft.getTimer().getGameTimeDeltaPartialTick(false);
    }

    /** The strain the seam has reached while a collapse runs, otherwise none. */
    private double strain(@Nullable CradlePanel panel) {
        // Strain is nonzero only in mode 1. A zero value turns off the corner cracks, the red
        // flashing of the state text, the hand shake and the red heading line.
        return panel == null || panel.mode() != 1 ? 0.0
                : CradleWorks.strain(panel.heading());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The superclass draws the background, slots and labels; renderTooltip then shows the
        // hovered slot's item, and tooltips() runs last so its tips sit on top.
        super.render(graphics, mouseX, mouseY, partialTick);
        renderTooltip(graphics, mouseX, mouseY);
        tooltips(graphics, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        // The panel, strain and tick are read once per frame and passed down, so every part of the
        // frame agrees on one snapshot.
        CradlePanel panel = panel();
        double strain = strain(panel);
        // Whole ticks without the partial tick, because the flash and glint timings below only
        // step once per tick.
        long gameTime = minecraft == null || minecraft.level == null ? 0L : minecraft.level.getGameTime();
        frame(graphics, panel, strain, gameTime);
        // Indices 0 to 2 are the arms, cup and tray slots, whose backs altar() draws as wells, so
        // plain backs start at index 3.
        for (int i = 3; i < menu.slots.size(); i++) {
            Slot slot = menu.slots.get(i);
            AWSprites.draw(graphics, SLOT, leftPos + slot.x - 1, topPos + slot.y - 1, 18, 18);
        }
        altar(graphics, panel);
        dial(graphics, panel, strain);
        readouts(graphics, panel);
        start(graphics, panel, mouseX, mouseY);
        // Drawn after everything else in the background, so the cracks cross the wells and
        // sprites.
        if (strain > 0) {
            cracks(graphics, strain, gameTime);
        }
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        // The title is left out here because frame() already draws it in brass; only the inventory
        // label is drawn, in screen-local coordinates.
        graphics.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, LABEL, false);
    }

    // --- the frame --------------------------------------------------------

    private void frame(GuiGraphics graphics, @Nullable CradlePanel panel, double strain, long gameTime) {
        int left = leftPos;
        int top = topPos;
        int width = imageWidth;
        int height = imageHeight;
        // The carving colour is recomputed each frame, so the slab's glow follows mode, progress
        // and strain.
        AWRelicStyle.slab(graphics, left, top, width, height, carving(panel, strain, gameTime));
        graphics.drawString(font, title, left + 14, top + 6, BRASS_LIGHT, false);
        // The state sits at the head of the slab, right-aligned opposite the title.
        Component state = state(panel);
        // No panel gives LABEL. When strain is above 0.5, gameTime / 6 alternates parity every 6
        // ticks, flashing BAD; otherwise idle is LABEL and any work is GOOD.
        int colour = panel == null ? LABEL
                : strain > 0.5 && (gameTime / 6) % 2 == 0 ? BAD
                : panel.mode() == 0 ? LABEL : GOOD;
        // The space left is the slab width less 14 px margins on both sides, the title, and an 8
        // px gap; a 60 px title on a 200 px slab leaves 104 px.
        String shown = AWScreenStyle.trim(font, state.getString(),
                width - 28 - font.width(title) - 8);
        // Right-aligned 14 px from the slab's right edge, using the trimmed text's own width.
        graphics.drawString(font, shown, left + width - 14 - font.width(shown),
                top + 6, colour, false);
        // Each panel is set into the casing as a well.
        inset(graphics, layout.altar());
        inset(graphics, layout.dial());
        inset(graphics, layout.status());
        inset(graphics, layout.readouts());
    }

    /** The colour of the carving: breathing faintly while idle, glowing with the work otherwise. */
    private int carving(@Nullable CradlePanel panel, double strain, long gameTime) {
        // Idle or unread, breath swings 0.18 ± 0.06 with a period of about 78.5 ticks (2π / 0.08).
        // Folding uses the fold glow and collapsing uses the collapse glow.
        double breath;
        if (panel == null || panel.mode() == 0) {
            breath = 0.18 + 0.06 * Math.sin(time() * 0.08);
        } else if (panel.mode() == 2) {
            breath = CradleWorks.foldGlow(panel.progress());
        } else {
            breath = CradleWorks.glow(panel.progress(), true, 1.0, 0.0);
        }
        // The flicker and the hot tint both scale with strain, so a calm cradle keeps its plain
        // glow.
        breath *= CradleWorks.flicker(strain, gameTime);
        double[] colour = CradleWorks.hot(strain);
        // Each channel is a dark base plus a scaled share. Colour {1,1,1} at breath 0.24 gives r
        // 58, g 37, b 85 after the casts truncate; the clamps keep each channel within 0 to 255.
        int r = (int) Mth.clamp(20 + 160 * colour[0] * breath, 0, 255);
        int g = (int) Mth.clamp(14 + 96 * colour[1] * breath, 0, 255);
        int b = (int) Mth.clamp(28 + 240 * colour[2] * breath, 0, 255);
        // Packed as opaque ARGB so fill calls show it at full alpha.
        return 0xFF000000 | r << 16 | g << 8 | b;
    }

    /** Carves an {@link AWLayout.Rect} into the slab as a patinated well. */
    private void inset(GuiGraphics graphics, AWLayout.Rect rect) {
        int x = leftPos + rect.x();
        int y = topPos + rect.y();
        AWRelicStyle.well(graphics, x, y, rect.width(), rect.height());
    }

    private Component state(@Nullable CradlePanel panel) {
        if (panel == null) {
            return AWLang.translate("gui.collapse_cradle.panel.reading").component();
        }
        // Mode 1 reads "held" when the panel says so; otherwise it shows progress as a percent.
        // Mode 2 shows fold progress, and any other mode value falls to idle.
        return switch (panel.mode()) {
            case 1 -> panel.held()
                    ? AWLang.translate("gui.collapse_cradle.panel.held").component()
                    : AWLang.translate("gui.collapse_cradle.panel.collapsing",
                            AWLang.percent(panel.progress())).component();
            case 2 -> AWLang.translate("gui.collapse_cradle.panel.folding",
                    AWLang.percent(panel.progress())).component();
            default -> AWLang.translate("gui.collapse_cradle.panel.idle").component();
        };
    }

    // --- the altar --------------------------------------------------------

    private void altar(GuiGraphics graphics, @Nullable CradlePanel panel) {
        AWLayout.Rect altar = layout.altar();
        int left = leftPos + altar.x();
        int top = topPos + altar.y();
        // The arch, rings, arms and tray are all centred on this column, 8 px right of the x of 51
        // that the three wells use.
        int centre = leftPos + 51 + 8;
        // The wall arch, and the mouth that opens over it while a collapse runs.
        AWSprites.draw(graphics, ALTAR, centre - 34, top + 4, 68, 86);
        // The mouth sprite only shows in mode 1, covering the top of the arch.
        boolean open = panel != null && panel.mode() == 1;
        if (open) {
            AWSprites.draw(graphics, MOUTH_OPEN, centre - 8, top + 5, 16, 4);
        }
        // The rings centre 8 px below the cup well's y of 52, so they loop around the cup.
        rings(graphics, panel, centre, topPos + 52 + 8);
        // The arms reaching up to the cup.
        int armTop = topPos + 52 + 12;
        // The two arms run from either side of the arch's lower part, 18 px out, up and inward to
        // 12 px either side of centre at the arm height.
        thick(graphics, centre - 18, top + 64, centre - 12, armTop, BRASS);
        thick(graphics, centre + 18, top + 64, centre + 12, armTop, BRASS);
        // The tray the finished artifact settles into.
        AWSprites.draw(graphics, TRAY, centre - 16, topPos + 118 + 12,
                32, 6);
        // The "made" label sits to the right of the tray, 4 px below the tray well's y.
        graphics.drawString(font, AWLang.translate("gui.collapse_cradle.panel.made").component(),
                centre + 12, topPos + 118 + 4, LABEL, false);

        // The cradle's own three wells; the cup's lights when the machine is ready.
        well(graphics, 51, 52, panel != null && panel.ready());
        well(graphics, 51, 90, false);
        well(graphics, 51, 118, false);

        // The offering latches, each with what stands in it.
        List<AWLayout.Rect> slots = layout.offerings();
        for (AWLayout.Rect slot : slots) {
            AWSprites.draw(graphics, DEPOT, leftPos + slot.x() - 1, topPos + slot.y() - 1,
                    slot.width() + 2, slot.height() + 2);
        }
        // Entry i of placed matches rect i of layout.offerings(), so an offering is drawn in the
        // latch it was sorted into.
        List<CradlePanel.Offering> placed = placed(panel);
        for (int i = 0; i < placed.size(); i++) {
            CradlePanel.Offering offering = placed.get(i);
            // Empty latches are null or hold an empty stack, and both are skipped.
            if (offering == null || offering.stack().isEmpty()) {
                continue;
            }
            AWLayout.Rect slot = slots.get(i);
            graphics.renderItem(offering.stack(), leftPos + slot.x(), topPos + slot.y());
            graphics.renderItemDecorations(font, offering.stack(), leftPos + slot.x(), topPos + slot.y());
        }
    }

    /**
     * Four latches a side, west first then east, each side ordered by row; a side with more
     * than four spills into the other side's free latches.
     */
    private List<CradlePanel.Offering> placed(@Nullable CradlePanel panel) {
        // Indices 0–3 are west latches and 4–7 east. An offering is west when x < 0, or x is 0 and
        // z < 0. Each side is sorted by z, and west is placed before east. West fills from 0, and
        // its overflow takes free east latches. East fills from 4 and spills west only once 4–7
        // are full. Offerings beyond eight are dropped. With 3 west and 6 east, west gets 0–2,
        // east gets 4–7, the sixth east offering goes to 3, and the last is dropped.
        List<CradlePanel.Offering> slots = new ArrayList<>(Collections.nCopies(8, null));
        if (panel == null) {
            // With no panel all eight entries stay null, so callers can still index up to 7.
            return slots;
        }
        List<CradlePanel.Offering> west = new ArrayList<>();
        List<CradlePanel.Offering> east = new ArrayList<>();
        for (CradlePanel.Offering offering : panel.offerings()) {
            ((offering.x() < 0 || (offering.x() == 0 && offering.z() < 0)) ? west : east).add(offering);
        }
        Comparator<CradlePanel.Offering> byRow = Comparator.comparingInt(CradlePanel.Offering::z);
        west.sort(byRow);
        east.sort(byRow);
        List<CradlePanel.Offering> order = new ArrayList<>();
        order.addAll(west);
        order.addAll(east);
        int w = 0;
        int e = 4;
        for (CradlePanel.Offering offering : order) {
            boolean westward = west.contains(offering);
            // East offerings only land in a west latch after e reaches 8, so east keeps its own
            // side first.
            if (westward && w < 4 || !westward && e >= 8 && w < 4) {
                slots.set(w++, offering);
                continue;
            }
            if (e < 8) {
                slots.set(e++, offering);
            }
        }
        return slots;
    }

    /** The halo of rings looping the cup, tilting while a collapse runs. */
    private void rings(GuiGraphics graphics, @Nullable CradlePanel panel, int cx, int cy) {
        // Three rings of 72 dots, 5° apart, with radii 22, 18 and 14. Each has its own tumble
        // speed factor, and the negative one turns the other way.
        double t = time();
        boolean tumbling = panel != null && panel.mode() == 1
                && CradleWorks.tumble(panel.progress(), true) > 0.0;
        double[][] rings = {{22, 0.9}, {18, -1.3}, {14, 1.7}};
        for (int i = 0; i < rings.length; i++) {
            double radius = rings[i][0];
            // While tumbling, the vertical squash is |cos| of scaled time and is floored at 0.12
            // below. Otherwise it is fixed at 0.18, so the outer ring becomes an ellipse about 4
            // px tall.
            double tilt = tumbling ? Math.abs(Math.cos(t * 0.05 * rings[i][1])) : 0.18;
            // The outer ring is bronze and the inner two are patina.
            int colour = i == 0 ? BRONZE_LIGHT : PATINA_LIGHT;
            for (int step = 0; step < 72; step++) {
                double a = (Math.PI * 2) * step / 72.0;
                int px = cx + (int) Math.round(Math.cos(a) * radius);
                int py = cy + (int) Math.round(Math.sin(a) * radius * Math.max(0.12, tilt));
                graphics.fill(px, py, px + 1, py + 1, colour);
            }
        }
    }

    private void well(GuiGraphics graphics, int x, int y, boolean lit) {
        // CradleLayout.well gives the slot rect; the sprite is drawn 1 px larger on every side to
        // frame it.
        AWLayout.Rect rect = CradleLayout.well(x, y);
        int left = leftPos + rect.x();
        int top = topPos + rect.y();
        AWSprites.draw(graphics, lit ? SLOT_LIT : SLOT, left - 1, top - 1, rect.width() + 2, rect.height() + 2);
    }

    // --- the dial ---------------------------------------------------------

    private void dial(GuiGraphics graphics, @Nullable CradlePanel panel, double strain) {
        AWLayout.Rect dial = layout.dial();
        int pivotX = leftPos + dial.centreX();
        // The pivot sits 10 px above the dial well's bottom, so the upper half-circle arc fits
        // inside the well.
        int pivotY = topPos + dial.bottom() - 10;
        // With no panel, defaults of 0.35 and 0.7 still give the scale three bands.
        double settle = panel == null ? 0.35 : panel.settleBelow();
        double spit = panel == null ? 0.7 : panel.spitAbove();

        // The scale: green under the settle band, amber under the spit band, red past it.
        for (int step = 0; step <= 120; step++) {
            double heading = step / 120.0;
            int colour = heading < settle ? GOOD : heading < spit ? WARN : BAD;
            double a = Math.PI * (1 - heading);
            // Radii 38 to 42 make the band 5 px thick.
            for (int r = 38; r <= 42; r++) {
                int px = pivotX + (int) Math.round(Math.cos(a) * r);
                int py = pivotY - (int) Math.round(Math.sin(a) * r);
                // Each band colour keeps its RGB but gets alpha 0xC0, so the scale is slightly
                // translucent.
                graphics.fill(px, py, px + 1, py + 1, colour & 0x00FFFFFF | 0xC0000000);
            }
        }
        // Labels at either end of the arc.
        graphics.drawString(font, AWLang.translate("gui.collapse_cradle.panel.steady").component(),
                pivotX - 50, pivotY + 2, GOOD, false);
        // "Spat" is right-aligned to end 50 px right of the pivot, mirroring "steady" at 50 px
        // left.
        Component spat = AWLang.translate("gui.collapse_cradle.panel.spat").component();
        graphics.drawString(font, spat, pivotX + 50 - font.width(spat), pivotY + 2, BAD, false);

        // The instability mark on the scale, and the heading hand, shaking with strain.
        if (panel != null && panel.mode() == 1) {
            // The instability tick crosses the band from radius 36 to 44 and is clamped so it
            // stays on the arc.
            double instability = Mth.clamp(panel.instability(), 0, 1);
            double a = Math.PI * (1 - instability);
            thick(graphics, pivotX + (int) (Math.cos(a) * 36), pivotY - (int) (Math.sin(a) * 36),
                    pivotX + (int) (Math.cos(a) * 44), pivotY - (int) (Math.sin(a) * 44), TEXT);

            // Shake is at most 0.06 × strain of the full scale, and the nested sine keeps it from
            // looking regular. At strain 1 the hand can swing about 10.8° of the 180° arc.
            double shake = strain * 0.06 * Math.sin(time() * 2.7 + Math.sin(time() * 7.1));
            // Clamping after adding shake keeps the hand on the arc even at either end.
            double heading = Mth.clamp(panel.heading() + shake, 0.0, 1.0);
            double h = Math.PI * (1 - heading);
            thick(graphics, pivotX, pivotY, pivotX + (int) Math.round(Math.cos(h) * 34),
                    pivotY - (int) Math.round(Math.sin(h) * 34),
                    heading < settle ? GOOD : heading < spit ? WARN : BAD);
        } else {
            // When not collapsing, the hand lies flat toward the "steady" end, shorter than the
            // working hand.
            thick(graphics, pivotX, pivotY, pivotX - 30, pivotY, LABEL);
        }
        // The 5×5 brass hub is drawn last so it covers where the hand starts.
        graphics.fill(pivotX - 2, pivotY - 2, pivotX + 3, pivotY + 3, BRASS);

        // The progress track.
        AWLayout.Rect track = layout.progress();
        int tx = leftPos + track.x();
        int ty = topPos + track.y();
        AWSprites.draw(graphics, PROGRESS, tx, ty, track.width(), track.height());
        if (panel != null && panel.mode() != 0) {
            // The filled width is the clamped progress share, so 0.42 on a 100 px track fills 42
            // px. The fill is inset 2 px at the top and 1 px at the bottom.
            int done = Math.round(track.width() * Mth.clamp(panel.progress(), 0, 1));
            AWRelicStyle.fill(graphics, tx, ty + 2, tx + done, ty + track.height() - 1, ESSENCE);
            // A collapse marks where its beats fall.
            if (panel.mode() == 1) {
                // Beat marks at 10%, 30% and 95% only show during a collapse, not a fold.
                for (double beat : new double[]{0.1, 0.3, 0.95}) {
                    int marked = tx + (int) Math.round(track.width() * beat);
                    AWRelicStyle.fill(graphics, marked, ty + 1, marked + 1, ty + track.height(), BRASS_LIGHT);
                }
            }
        }

        // The status lines, wrapped to the well and cut off at its foot.
        AWLayout.Rect status = layout.status();
        // Text starts 3 px inside the status well.
        int tx2 = leftPos + status.x() + 3;
        int ty2 = topPos + status.y() + 3;
        List<Component> lines = statusLines(panel, strain);
        // A new line is allowed only while its top stays at least 9 px above the well's foot.
        int bottom = topPos + status.bottom() - 9;
        for (Component line : lines) {
            // The colour is taken from the line's style before wrapping, because wrapping a plain
            // literal of its text drops the style.
            int colour = line.getStyle().getColor() == null ? TEXT
                    : line.getStyle().getColor().getValue() | 0xFF000000;
            for (var wrapped : font.split(Component.literal(line.getString()),
                    status.width() - 6)) {
                if (ty2 > bottom) {
                    // This return ends dial() early, which is safe only because the status lines
                    // are the last thing it draws.
                    return;
                }
                graphics.drawString(font, wrapped, tx2, ty2, colour, false);
                // Lines are stepped 11 px apart.
                ty2 += 11;
            }
        }
    }

    /**
     * No panel gives a single "reading" line. Mode 1 names the phase that CollapseRules picks from
     * progress, then the heading, which turns red above strain 0.3, and adds a red unstable line
     * above 0.5. Mode 2 names the fold's product. Idle shows the next task (2 fold, 1 collapse,
     * else nothing), then the last outcome in amber, or failing that the last failure in red.
     */
    private List<Component> statusLines(@Nullable CradlePanel panel, double strain) {
        List<Component> lines = new ArrayList<>();
        if (panel == null) {
            lines.add(AWLang.translate("gui.collapse_cradle.panel.reading").component());
            return lines;
        }
        if (panel.mode() == 1) {
            // The name of the phase the collapse is in.
            lines.add(AWLang.translate("gui.collapse_cradle.panel.phase."
                    + CollapseRules.phase(panel.progress()).name().toLowerCase(Locale.ROOT))
                    .component());
            lines.add(AWLang.translate("gui.collapse_cradle.panel.heading",
                    AWLang.percent(panel.heading())).component().copy()
                    .withColor(strain > 0.3 ? 0xD95C4A : 0xE6E1D6));
            if (strain > 0.5) {
                lines.add(AWLang.translate("gui.collapse_cradle.panel.unstable").component().copy()
                        .withColor(0xD95C4A));
            }
        } else if (panel.mode() == 2) {
            lines.add(AWLang.translate("gui.collapse_cradle.panel.folding_what").component());
            lines.add(makes(panel.result()));
        } else {
            lines.add(AWLang.translate(panel.next() == 2
                    ? "gui.collapse_cradle.panel.next_fold"
                    : panel.next() == 1
                            ? "gui.collapse_cradle.panel.next_collapse"
                            : "gui.collapse_cradle.panel.nothing").component());
            if (!panel.lastOutcome().isEmpty()) {
                lines.add(AWLang.translate("gui.collapse_cradle.outcome." + panel.lastOutcome())
                        .component().copy().withColor(0xE0B04A));
            } else if (panel.lastFailureValue().isFailure()) {
                lines.add(AWLang.translate(panel.lastFailureValue().translationKey()).component().copy()
                        .withColor(0xD95C4A));
            }
        }
        return lines;
    }

    /**
     * An empty result gives the "nothing made" line; otherwise the count and the item's hover name
     * fill the "makes" line.
     */
    private Component makes(ItemStack result) {
        if (result.isEmpty()) {
            return AWLang.translate("gui.collapse_cradle.panel.nothing_made").component();
        }
        return AWLang.translate("gui.collapse_cradle.panel.makes", AWLang.count(result.getCount()),
                result.getHoverName()).component();
    }

    // --- the three readouts -----------------------------------------------

    private void readouts(GuiGraphics graphics, @Nullable CradlePanel panel) {
        AWLayout.Rect fuel = layout.essence();
        AWLayout.Rect speed = layout.speed();
        AWLayout.Rect lean = layout.lean();

        // The cup's level against the capacity the cradle runs by.
        int fuelX = leftPos + fuel.x();
        int fuelY = topPos + fuel.y();
        graphics.drawString(font, AWLang.translate("gui.collapse_cradle.panel.essence_short").component(),
                fuelX - 2, fuelY - 11, LABEL, false);
        // Fill is essence over capacity, with capacity floored at 1 so a zero capacity cannot
        // divide by zero. Essence 500 of 2000 with 1000 needed gives fill 0.25 and a mark at 0.5;
        // a need of zero or below passes −1 and hides the mark.
        gauge(graphics, fuel, panel == null ? 0 : (double) panel.essence() / Math.max(1, panel.capacity()),
                ESSENCE, panel == null || panel.essenceNeeded() <= 0 ? -1
                        : (double) panel.essenceNeeded() / Math.max(1, panel.capacity()), -1);

        // The wheel's speed, with the minimum and optimal speeds marked.
        int speedX = leftPos + speed.x();
        int speedY = topPos + speed.y();
        graphics.drawString(font, AWLang.translate("gui.collapse_cradle.panel.speed_short").component(),
                speedX - 2, speedY - 11, LABEL, false);
        // The speed scale is at least 256 and only grows when the optimal speed is higher; optimal
        // 128 with speed 64 fills a quarter.
        double peak = panel == null ? 256.0 : Math.max(256.0,
                panel.optimalSpeed());
        // The absolute value is taken, so turning either way reads the same.
        double turning = panel == null ? 0 : Math.abs(panel.speed());
        // Below the minimum speed, or with no panel, the gauge is BAD; between minimum and optimal
        // it is WARN; at or above optimal it is GOOD. The rpm figure uses the same colour.
        int gaugeColour = panel == null || turning < panel.minimumSpeed() ? BAD
                : turning < panel.optimalSpeed() ? WARN : GOOD;
        gauge(graphics, speed, turning / peak, gaugeColour,
                panel == null ? -1 : panel.minimumSpeed() / peak,
                panel == null ? -1 : panel.optimalSpeed() / peak);

        // The lean gimbal: a ring, and a dot for how far the rig leans, green while level.
        int lx = leftPos + lean.centreX();
        int ly = topPos + lean.centreY();
        int gimbalRadius = 14;
        // A ring of 48 dots at radius 14 around the lean well's centre, with a 3×3 hub.
        for (int step = 0; step < 48; step++) {
            double a = Math.PI * 2 * step / 48.0;
            int px = lx + (int) Math.round(Math.cos(a) * gimbalRadius);
            int py = ly + (int) Math.round(Math.sin(a) * gimbalRadius);
            graphics.fill(px, py, px + 1, py + 1, PATINA_LIGHT);
        }
        graphics.fill(lx - 1, ly - 1, lx + 2, ly + 2, BRASS_DARK);
        // The lean dot is drawn only when at least one stabiliser is present.
        if (panel != null && panel.stabilisers() > 0) {
            int scale = gimbalRadius - 2;
            // Lean is clamped to ±1 and scaled by 12 px. The dot counts as steady within 1 px on
            // both axes, so a lean of 0.1 rounds to 1 px and stays GOOD, while 0.13 rounds to 2 px
            // and shows WARN.
            int dx = Math.round(Mth.clamp(panel.leanX(), -1, 1) * scale);
            int dz = Math.round(Mth.clamp(panel.leanZ(), -1, 1) * scale);
            boolean steady = Math.abs(dx) <= 1 && Math.abs(dz) <= 1;
            graphics.fill(lx + dx - 2, ly + dz - 2, lx + dx + 3, ly + dz + 3, steady ? GOOD : WARN);
        }

        // And what the three of them add up to, in words.
        AWLayout.Rect figures = layout.figures();
        int fx = leftPos + figures.x();
        int fy = topPos + figures.y();
        Component count = panel == null || panel.stabilisers() == 0
                ? AWLang.translate("gui.collapse_cradle.panel.no_stabilisers").component()
                : AWLang.translate("gui.collapse_cradle.panel.stabilisers", panel.stabilisers()).component();
        // Figure lines sit 12 px apart; the essence and rpm lines are drawn only once a panel
        // exists.
        drawSmall(graphics, count, fx, fy, LABEL);
        if (panel != null) {
            drawSmall(graphics, Component.literal(AWLang.count(panel.essence()) + " mB"),
                    fx, fy + 12, ESSENCE);
            drawSmall(graphics, Component.literal(AWLang.count(Math.abs(panel.speed())) + " rpm"),
                    fx, fy + 24, gaugeColour);
        }
    }

    /** A patinated gauge that fills from the bottom, with the marks it has to reach drawn across it. */
    private void gauge(GuiGraphics graphics, AWLayout.Rect rect, double fill, int colour, double mark, double optimum) {
        int x = leftPos + rect.x();
        int y = topPos + rect.y();
        AWRelicStyle.well(graphics, x, y, rect.width(), rect.height());
        int height = (int) Math.round(rect.height() * Mth.clamp(fill, 0, 1));
        AWRelicStyle.fill(graphics, x + 1, y + rect.height() - height, x + rect.width() - 1, y + rect.height(), colour);
        for (double point : new double[]{mark, optimum}) {
            if (point < 0) {
                continue;
            }
            int line = y + rect.height() - (int) Math.round(rect.height() * Mth.clamp(point, 0, 1));
            AWRelicStyle.fill(graphics, x - 3, line, x + rect.width() + 3, line + 1, BRASS_LIGHT);
        }
    }

    /**
     * Text is clipped to the room left between x and the figures area's right edge, once x is
     * turned back into panel-local terms.
     */
    private void drawSmall(GuiGraphics graphics, Component text, int x, int y, int colour) {
        graphics.drawString(font, font.plainSubstrByWidth(text.getString(),
                layout.figures().right() - (x - leftPos)), x, y, colour, false);
    }

    // --- the start button -------------------------------------------------

    private void start(GuiGraphics graphics, @Nullable CradlePanel panel, int mouseX, int mouseY) {
        AWLayout.Rect start = layout.start();
        int x = leftPos + start.x();
        int y = topPos + start.y();
        // The button lights only when the panel reports ready, and the hover sprite is only used
        // on a lit button.
        boolean lit = panel != null && panel.ready();
        boolean over = lit && start.contains(mouseX - leftPos, mouseY - topPos);
        AWSprites.draw(graphics, lit ? (over ? START_HOVER : START) : START_OFF,
                x, y, start.width(), start.height());
        Component label = startLabel(panel);
        // The label is centred across the button: dark text on the lit sprite, pale text on the
        // unlit one.
        graphics.drawString(font, label, x + (start.width() - font.width(label)) / 2,
                y + 8, lit ? 0xFF2A1C0C : 0xFFC8B8A0, false);

        // What starting will make, and the essence it costs, next to the button.
        AWLayout.Rect preview = layout.preview();
        int px = leftPos + preview.x();
        int py = topPos + preview.y();
        // Without a panel the preview is left empty.
        if (panel == null) {
            return;
        }
        ItemStack result = panel.result();
        if (!result.isEmpty()) {
            graphics.renderItem(result, px, py + 2);
            graphics.renderItemDecorations(font, result, px, py + 2);
            // The name is clipped to leave 22 px for the 16 px item icon to its left.
            graphics.drawString(font, font.plainSubstrByWidth(result.getHoverName().getString(),
                    preview.width() - 22), px + 20, py + 2, TEXT, false);
            if (panel.essenceNeeded() > 0) {
                graphics.drawString(font, AWScreenStyle.trim(font,
                        AWLang.translate("gui.collapse_cradle.panel.cost",
                                AWLang.count(panel.essenceNeeded())).string(),
                        preview.width() - 20), px + 20, py + 12, ESSENCE, false);
            }
        }
        // Both hints below only show while idle and share the line at py + 24. A failure takes
        // priority and shows at most two wrapped lines, 10 px apart.
        CollapseFailure why = panel.failureValue();
        if (panel.mode() == 0 && why.isFailure()) {
            List<FormattedCharSequence> lines = font.split(
                    AWLang.translate(why.translationKey()).component(), preview.width());
            int line = py + 24;
            for (int i = 0; i < Math.min(2, lines.size()); i++) {
                graphics.drawString(font, lines.get(i), px, line, BAD, false);
                line += 10;
            }
        } else if (panel.mode() == 0 && panel.minimumSpeed() > 0) {
            // While idle, name the speeds the work needs.
            graphics.drawString(font, AWScreenStyle.trim(font,
                    AWLang.translate("gui.collapse_cradle.panel.needs_speed",
                            AWLang.count(panel.minimumSpeed()),
                            AWLang.count(panel.optimalSpeed())).string(), preview.width()),
                    px, py + 24, LABEL, false);
        }
    }

    /**
     * Null or any working mode shows "at work"; otherwise the label follows the next task the
     * panel names.
     */
    private Component startLabel(@Nullable CradlePanel panel) {
        if (panel == null || panel.mode() != 0) {
            return AWLang.translate("gui.collapse_cradle.panel.at_work").component();
        }
        return AWLang.translate(switch (panel.next()) {
            case 1 -> "gui.collapse_cradle.panel.begin_collapse";
            case 2 -> "gui.collapse_cradle.panel.begin_fold";
            default -> "gui.collapse_cradle.panel.nothing";
        }).component();
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        CradlePanel panel = panel();
        // Only a left click, with a ready panel, inside the start rect counts. The rect is
        // hit-tested in panel-local terms, just as start() decides the button is lit.
        if (button == 0 && panel != null && panel.ready()
                && layout.start().contains(mouseX - leftPos, mouseY - topPos)) {
            PacketDistributor.sendToServer(
                    new ServerboundCradleStartPacket(menu.pos()));
            // The click sound plays locally right after the packet is sent.
            if (minecraft != null) {
                minecraft.getSoundManager().play(SimpleSoundInstance
                        .forUI(SoundEvents.UI_BUTTON_CLICK, 0.8f));
            }
            // Returning true consumes the click, so the superclass does not also handle it as a
            // slot click.
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    // --- strain -----------------------------------------------------------

    /** Hairline cracks running out from the corners of the casing, longer as the seam fails. */
    private void cracks(GuiGraphics graphics, double strain, long gameTime) {
        int width = imageWidth;
        int height = imageHeight;
        // Each corner holds a start point 4 px inside the casing, plus the x and y directions that
        // point its crack inward.
        int[][] corners = {
                {leftPos + 4, topPos + 4, 1, 1},
                {leftPos + width - 5, topPos + 4, -1, 1},
                {leftPos + 4, topPos + height - 5, 1, -1},
                {leftPos + width - 5, topPos + height - 5, -1, -1}
        };
        // Length grows with strain, from 10 steps at zero to 80 at strain 1; strain 0.5 gives 45.
        int length = (int) Math.round(10 + strain * 70);
        for (int c = 0; c < corners.length; c++) {
            int cx = corners[c][0];
            int cy = corners[c][1];
            for (int step = 0; step < length; step++) {
                // Each crack wanders, so two at the same strain do not mirror one another.
                double wander = Math.sin(step * 0.7 + c * 2.1);
                cx += corners[c][2];
                // Each step moves 1 px inward horizontally. It also moves vertically on every
                // third step and where the wander passes 0.6, so it can move 2 px on one step.
                cy += (step % 3 == 0 ? corners[c][3] : 0) + (wander > 0.6 ? corners[c][3] : 0);
                graphics.fill(cx, cy, cx + 1, cy + 1, 0xFF0A0610);
                // Every fifth step may glint red. The glint shows when (gameTime + step) % 7 is
                // below 4 × strain, so at strain 0.5 it shows on 2 of every 7 ticks.
                if (step % 5 == 0 && (gameTime + step) % 7 < 4 * strain) {
                    graphics.fill(cx, cy + 1, cx + 1, cy + 2, BAD);
                }
            }
        }
    }

    private static void thick(GuiGraphics graphics, int x0, int y0, int x1, int y1, int colour) {
        // Steps along the longer axis and places a 2×2 square at each. Integer division truncates,
        // so from (0,0) to (6,3) the first step stays at y 0. Equal endpoints give one square.
        int steps = Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0));
        for (int i = 0; i <= steps; i++) {
            int x = x0 + (steps == 0 ? 0 : (x1 - x0) * i / steps);
            int y = y0 + (steps == 0 ? 0 : (y1 - y0) * i / steps);
            graphics.fill(x, y, x + 2, y + 2, colour);
        }
    }

    // --- tooltips ---------------------------------------------------------

    private void tip(GuiGraphics graphics, Component text, int mouseX, int mouseY) {
        // Text is wrapped to TOOLTIP_WIDTH before drawing, so long translations become several
        // lines.
        graphics.renderTooltip(font, font.split(text, TOOLTIP_WIDTH), mouseX, mouseY);
    }

    private void tooltips(GuiGraphics graphics, int mouseX, int mouseY) {
        CradlePanel panel = panel();
        int localX = mouseX - leftPos;
        int localY = mouseY - topPos;
        // At most one branch runs per frame, in this order: the essence, speed and lean gauges
        // (these need a panel), then the dial (no panel needed), then an empty cradle slot.
        if (panel != null && layout.essence().contains(localX, localY)) {
            tip(graphics, AWLang.translate("gui.collapse_cradle.panel.essence_tip",
                    AWLang.count(panel.essence()), AWLang.count(panel.capacity()),
                    AWLang.count(panel.essenceNeeded())).component(), mouseX, mouseY);
        } else if (panel != null && layout.speed().contains(localX, localY)) {
            tip(graphics, AWLang.translate("gui.collapse_cradle.panel.speed_tip",
                    AWLang.count(Math.abs(panel.speed())), AWLang.count(panel.minimumSpeed()),
                    AWLang.count(panel.optimalSpeed())).component(), mouseX, mouseY);
        } else if (panel != null && layout.lean().contains(localX, localY)) {
            tip(graphics, AWLang.translate("gui.collapse_cradle.panel.lean_tip").component(), mouseX, mouseY);
        } else if (layout.dial().contains(localX, localY)) {
            tip(graphics, AWLang.translate("gui.collapse_cradle.panel.dial_tip").component(), mouseX, mouseY);
        } else if (hoveredSlot != null && !hoveredSlot.hasItem() && hoveredSlot.index < 3) {
            String key = hoveredSlot.index == 0 ? "arms"
                    : hoveredSlot.index == 1 ? "cup" : "tray";
            tip(graphics, AWLang.translate("gui.collapse_cradle.panel." + key + "_tip").component(), mouseX, mouseY);
        } else {
            // An offering latch shows the tooltip of what stands in it; these items are drawn
            // by the screen rather than held in slots.
            List<AWLayout.Rect> slots = layout.offerings();
            // placed is rebuilt with the same rules altar() uses, so each latch rect points to the
            // same offering drawn in it.
            List<CradlePanel.Offering> placed = placed(panel);
            for (int i = 0; i < slots.size(); i++) {
                if (slots.get(i).contains(localX, localY) && placed.get(i) != null
                        && !placed.get(i).stack().isEmpty()) {
                    graphics.renderTooltip(font, placed.get(i).stack(), mouseX, mouseY);
                }
            }
        }
    }
}
