package uk.co.quaronix.aerowarptics.client.screen;

import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

import uk.co.quaronix.aerowarptics.flotilla.CouplerRole;
import uk.co.quaronix.aerowarptics.flotilla.StationStatus;
import uk.co.quaronix.aerowarptics.network.ClientboundCouplerPanelPacket;
import uk.co.quaronix.aerowarptics.network.ServerboundCouplerPacket;
import uk.co.quaronix.aerowarptics.util.AWLang;

/// The shared body under the coupler surfaces — they show the same ship and confirm
/// through the same authority, so their bookkeeping has exactly one copy.
///
/// A panel is one immutable [#data snapshot][ClientboundCouplerPanelPacket]; pressing a
/// button sends an intent and waits for the next snapshot to say whether it took. There is
/// no optimistic local state, so the screen can never disagree with the block about what is
/// true.
@OnlyIn(Dist.CLIENT)
public abstract class CouplerScreen extends AWWindowScreen {
    /// How often, in ticks, the open panel asks the console to resend the ship's condition.
    private static final int REFRESH_INTERVAL = 10;

    /**
     * Replaced whole by each snapshot in accept and never edited in place. Widgets are rebuilt
     * from it, so it is the only source of what the panel shows.
     */
    protected ClientboundCouplerPanelPacket data;
    protected int ticksOpen;
    /**
     * Starts full, so the first resend goes out ten ticks after opening rather than on the first
     * tick.
     */
    private int refreshTimer = REFRESH_INTERVAL;
    protected EditBox renameBox;

    /// How long a confirmation or refusal stays readable before it fades from the panel.
    private static final int NOTICE_TICKS = 60;

    /// The last confirmation or refusal the console wrote back, freshly translated, and how
    /// long it has left on screen. Null once the panel has simply been idle.
    @Nullable
    private Component notice;
    /**
     * Counts down to zero in tick. The notice itself is kept after that, but renderNotice stops
     * drawing it.
     */
    private int noticeTicks;

    protected CouplerScreen(ClientboundCouplerPanelPacket data) {
        super(AWLang.translate("gui.rift_coupler.title").component());
        this.data = data;
    }

    /**
     * Lets an incoming snapshot be routed only to the screen that is open on that same coupler
     * block.
     */
    public boolean matches(BlockPos pos) {
        return data.couplerPos().equals(pos);
    }

    public abstract boolean shows(CouplerRole role);

    public void accept(ClientboundCouplerPanelPacket packet) {
        data = packet;
        // An empty notice key leaves any current notice and its remaining time alone. Only a
        // non-empty key restarts the 60-tick countdown. Translation happens here once, not every
        // frame.
        if (!packet.notice().isEmpty()) {
            notice = AWLang.translate(packet.notice(), shipName(packet.noticeArg())).component();
            noticeTicks = NOTICE_TICKS;
        }
        // Runs after data is swapped, so the rebuilt widgets read the new snapshot and not the old
        // one.
        refresh();
    }

    /// Paints the console's answer under the title and reports whether there was one, so a
    /// panel whose row was built for the condition lines can give that row back. Nothing is
    /// drawn while the ship is being edited — the notice returns the moment the edit ends.
    protected boolean renderNotice(GuiGraphics graphics, AWLayout.Rect info) {
        // An open rename editor sits over this row, so the notice is hidden while it is open.
        if (notice == null || noticeTicks <= 0 || renameBox != null) {
            return false;
        }
        graphics.drawString(font, AWScreenStyle.trim(font, notice.getString(), info.width()),
                guiLeft + info.x(), guiTop + info.y(), 0xFFD95C4A, false);
        return true;
    }

    /// Rebuilds and repositions the panel's widgets after [#accept] swapped in a new snapshot — its
    /// buttons are disabled and relabelled from it.
    protected abstract void refresh();

    protected void send(ServerboundCouplerPacket.Action action, UUID target, boolean flag) {
        PacketDistributor.sendToServer(ServerboundCouplerPacket.of(data.couplerPos(), action, target, flag));
    }

    protected void send(ServerboundCouplerPacket.Action action) {
        // NIL target and a false flag, for actions that need neither.
        send(action, ClientboundCouplerPanelPacket.NIL, false);
    }

    /// Plays a click pitched so a press reads as either a confirmation or a step back.
    protected void click(float pitch) {
        // No player means no world to play the sound in, so the click is skipped rather than
        // failing.
        if (minecraft != null && minecraft.player != null) {
            minecraft.player.playSound(SoundEvents.UI_BUTTON_CLICK.value(), 0.25F, pitch);
        }
    }

    /// Opens the inline name editor beneath `info`, or closes it if one is already open.
    /// There is only ever one editor on a screen.
    protected void startRename(AWLayout.Rect info) {
        // A second press on the rename control closes the editor without sending.
        if (renameBox != null) {
            finishRename(false);
            return;
        }
        renameBox = new AWEditBox(font, guiLeft + info.x(), guiTop + info.y() - 2, info.width(),
                info.height() + 4, AWLang.translate("gui.rift_coupler.rename").component());
        renameBox.setMaxLength(32);
        renameBox.setValue(data.shipName());
        renameBox.setHint(AWLang.translate("gui.rift_coupler.rename_hint").component());
        addRenderableWidget(renameBox);
        // Focus is set on both the screen and the box so typed keys reach the editor straight
        // away.
        setFocused(renameBox);
        renameBox.setFocused(true);
    }

    /// Closes the rename editor, sending the name first when `send` says the edit was kept.
    protected void finishRename(boolean send) {
        if (renameBox == null) {
            return;
        }
        if (send) {
            // The value is read before the box is removed and nulled below. Reordering would lose
            // the typed name.
            PacketDistributor.sendToServer(
                    ServerboundCouplerPacket.rename(data.couplerPos(), renameBox.getValue()));
            click(1.2F);
        }
        setFocused(null);
        removeWidget(renameBox);
        renameBox = null;
    }

    @Override
    public boolean keyPressed(int key, int scanCode, int modifiers) {
        // The rename editor takes its keys before the screen key binding
        // or Esc sees them.
        if (renameBox != null) {
            if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
                finishRename(true);
                return true;
            }
            if (key == GLFW.GLFW_KEY_ESCAPE) {
                // Only the editor closes; Esc is not a panel key here,
                // so the panel stays open.
                finishRename(false);
                return true;
            }
            // Keys the editor did not handle are still swallowed while it can take input. Letters
            // typed into a name therefore never reach the screen's own bindings.
            return renameBox.keyPressed(key, scanCode, modifiers) || renameBox.canConsumeInput()
                    || super.keyPressed(key, scanCode, modifiers);
        }
        return super.keyPressed(key, scanCode, modifiers);
    }

    @Override
    public void tick() {
        super.tick();
        ticksOpen++;
        if (noticeTicks > 0) {
            noticeTicks--;
        }
        // Pre-decrement: with an interval of 10, requests go out on open-ticks 10, 20, 30 and so
        // on.
        if (--refreshTimer <= 0) {
            refreshTimer = REFRESH_INTERVAL;

            // The open request doubles as the resend request. The reply comes back through accept.
            PacketDistributor.sendToServer(ServerboundCouplerPacket.open(data.couplerPos()));
        }
    }

    /// The panel draws at [#fitScale][AWWindowScreen#fitScale], so the pointer has to be taken
    /// back out of that scale before any widget hears about it — the rename editor, the body,
    /// all of it. Done here once rather than in every subclass.
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        return windowClicked(unscaleX(mouseX), unscaleY(mouseY), button);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        return windowReleased(unscaleX(mouseX), unscaleY(mouseY), button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Drag deltas are distances, so they are only divided by the scale, with no offset
        // removed.
        return windowDragged(unscaleX(mouseX), unscaleY(mouseY), button, dragX / fitScale, dragY / fitScale);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Only vertical scroll is passed on; scrollX is dropped.
        return windowScrolled(unscaleX(mouseX), unscaleY(mouseY), scrollY);
    }

    /// The panel's own handling, in panel-space. Subclasses override these rather than the
    /// `mouse*` methods, which exist only to undo the scale.
    protected boolean windowClicked(double x, double y, int button) {
        return super.mouseClicked(x, y, button);
    }

    protected boolean windowReleased(double x, double y, int button) {
        return super.mouseReleased(x, y, button);
    }

    protected boolean windowDragged(double x, double y, int button, double dx, double dy) {
        return super.mouseDragged(x, y, button, dx, dy);
    }

    protected boolean windowScrolled(double x, double y, double amount) {
        return false;
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running behind the panel, so refreshed snapshots keep arriving.
        return false;
    }

    /// A ship answers as its name, or as the translated unnamed-ship label when there is not one.
    protected static String shipName(String raw) {
        // Null, empty and whitespace-only names all fall back to the label.
        return raw == null || raw.isBlank() ? AWLang.translate("gui.rift_navigation.unnamed_ship").string() : raw;
    }

    /// A wavy one-pixel trace. Phase advances by ticks, so partial ticks keep it flowing
    /// instead of stepping, and a low harmony makes the line fray and jump.
    protected static void wave(GuiGraphics graphics, int x, int y, int width, float harmony, int colour,
            float ticks) {
        // Harmony of 1 gives rough 0: a pure sine. Harmony of 0 adds jitter of up to 2.5 pixels.
        final float rough = 1.0F - AWAnim.clamp(harmony);
        // Offsets are clamped to ±3 below, so the trace stays within the seven rows y to y + 6.
        final int middle = y + 3;

        // Sentinel for the first column, which has no previous row to join to.
        int previous = Integer.MIN_VALUE;

        for (int column = 0; column < width; column++) {
            double phase = column * 0.9 + ticks * 0.35;
            double clean = Math.sin(phase) * 2.2;
            // A hash of column and time. It takes the fractional part of a large multiple of a
            // sine. ticks / 2 is floored, so the jitter changes every two ticks instead of
            // flowing.
            double jitter = Math.sin(column * 12.9898 + Math.floor(ticks / 2.0) * 78.233) * 43758.5453;
            jitter = jitter - Math.floor(jitter);
            // Fractional part in [0, 1) mapped to [-1, 1).
            jitter = jitter * 2.0 - 1.0;
            // Worst case is 2.2 + 2.5 = 4.7, which rounds to 5 and is then clamped to 3.
            int offset = (int) Math.round(clean + jitter * 2.5 * rough);
            int row = middle + Math.max(-3, Math.min(3, offset));
            // Fills the vertical run between the last row and this one, so a jump still draws a
            // connected line. fill is end-exclusive, hence to + 1.
            int from = previous == Integer.MIN_VALUE ? row : Math.min(previous, row);
            int to = previous == Integer.MIN_VALUE ? row : Math.max(previous, row);
            graphics.fill(x + column, from, x + column + 1, to + 1, colour);
            previous = row;
        }
    }

    /// The one colour the rest of a panel borrows to describe how confirmed a ship is, so a
    /// readout, a picture rim and a rule on the other side of the panel agree on what it
    /// means.
    protected static int statusColour(StationStatus status) {
        return switch (status) {
            case READY -> 0xFF49D9C4;
            case HARMONISING, SURVEYING, UNCHARGED -> 0xFFE0B04A;
            // Every other status gets the red that renderNotice also uses.
            default -> 0xFFD95C4A;
        };
    }
}
