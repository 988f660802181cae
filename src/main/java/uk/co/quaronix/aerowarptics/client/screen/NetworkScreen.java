/*
 * Shows one warp network's owner and members on the client and lets the player rename it, add or
 * remove members, and leave or disband it. The screen asks the server for the network when it
 * opens, then again every REFRESH_INTERVAL ticks. Each reply arrives through accept, which
 * replaces the cached network and row list, clamps scroll and selection, and refreshes which
 * widgets are active. Every action is only sent as a ServerboundNetworkPacket; the cached network
 * changes only when the next reply arrives. Closing commits any pending rename and returns to the
 * parent screen.
 */
package uk.co.quaronix.aerowarptics.client.screen;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.createmod.catnip.gui.AbstractSimiScreen;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

import uk.co.quaronix.aerowarptics.network.ClientboundNetworkPanelPacket;
import uk.co.quaronix.aerowarptics.network.ServerboundNetworkPacket;
import uk.co.quaronix.aerowarptics.util.AWLang;
import uk.co.quaronix.aerowarptics.warpnet.NetworkNotice;
import uk.co.quaronix.aerowarptics.warpnet.NetworkRules;
import uk.co.quaronix.aerowarptics.warpnet.WarpNetwork;

@OnlyIn(Dist.CLIENT)
public class NetworkScreen extends AbstractSimiScreen {

    /**
     * Ticks between list requests. tick counts refreshTimer down and ask resets it, so the list is
     * polled every 2 seconds at the usual 20 ticks per second, whether or not a reply came back.
     */
    private static final int REFRESH_INTERVAL = 40;
    /**
     * How long the leave/disband button stays armed after its first click, waiting for the
     * confirming second click.
     */
    private static final int CONFIRM_TICKS = 60;
    /**
     * How many ticks a notice from the server stays drawn under the list.
     */
    private static final int NOTICE_TICKS = 120;

    private static final AWLayouts.Network LAYOUT = AWLayouts.network();
    private static final int VISIBLE_ROWS = LAYOUT.visibleRows();

    /**
     * One list entry. The owner flag marks the owner row: it is placed first and the remove button
     * ignores it.
     */
    private record Row(UUID player, String name, boolean owner) {}

    private final Screen parent;
    private final UUID networkId;

    /**
     * Stays null until the first reply. Rendering, the buttons and commitName all treat null as
     * "still asking".
     */
    @Nullable private WarpNetwork network;
    private List<Row> rows = List.of();
    /**
     * Selection is kept by player UUID rather than by row index, so it follows the player when a
     * refresh re-sorts the list.
     */
    @Nullable private UUID selected;
    /**
     * Index of the first visible row, kept between 0 and rows.size() - VISIBLE_ROWS.
     */
    private int scroll;
    private int refreshTimer;
    /**
     * A positive value means the leave/disband button is armed. tick counts it down to zero, which
     * disarms the button.
     */
    private int confirmTicks;
    private NetworkNotice notice = NetworkNotice.NONE;
    private int noticeTicks;

    private EditBox nameBox;
    private EditBox addBox;
    private Button addButton;
    private Button removeButton;
    private Button leaveButton;

    public NetworkScreen(Screen parent, UUID networkId) {
        super(AWLang.translate("gui.network.title").component());
        this.parent = parent;
        this.networkId = networkId;
    }

    public Screen parent() { return parent; }

    public void accept(ClientboundNetworkPanelPacket packet) {
        // Replies about other networks are ignored. A reply that carries no network closes the
        // screen.
        if (!networkId.equals(packet.asked())) return;
        WarpNetwork sent = packet.viewing();
        if (sent == null) {
            onClose();
            return;
        }
        network = sent;
        rows = rowsOf(sent);
        // A selection whose player is no longer listed is dropped, so the remove button cannot
        // stay active for them.
        if (selected != null && rows.stream().noneMatch(row -> row.player().equals(selected))) selected = null;
        // Keeps scroll in range after the list shrinks. For example, with 3 rows and 8 visible
        // rows: min(scroll, -5) is negative, so max gives 0.
        scroll = Math.max(0, Math.min(scroll, rows.size() - VISIBLE_ROWS));
        // A reply without a notice leaves the current notice and its timer alone, so it is not cut
        // short by a refresh.
        if (packet.notice().present()) {
            notice = packet.notice();
            noticeTicks = NOTICE_TICKS;
        }
        // The name box is left alone while focused, so a refresh does not overwrite what the
        // player is typing.
        if (nameBox != null && !nameBox.isFocused()) nameBox.setValue(sent.name());
        updateWidgets();
    }

    // The owner always comes first, followed by the members sorted by name.
    private static List<Row> rowsOf(WarpNetwork network) {
        List<Row> members = new ArrayList<>();
        for (var member : network.members().entrySet()) {
            members.add(new Row(member.getKey(), member.getValue(), false));
        }
        // Case-insensitive order. List.sort is stable, so names that compare equal keep the map's
        // iteration order.
        members.sort(Comparator.comparing(Row::name, String.CASE_INSENSITIVE_ORDER));
        List<Row> all = new ArrayList<>();
        all.add(new Row(network.owner(), network.ownerName(), true));
        all.addAll(members);
        return all;
    }

    @Override
    protected void init() {
        // The window size is set before super.init runs. The origin that results is then passed
        // through AWLayout.anchorWindow.
        setWindowSize(244, 236);
        super.init();
        guiLeft = AWLayout.anchorWindow(width, 244, guiLeft);
        guiTop = AWLayout.anchorWindow(height, 236, guiTop);
        // Drops widgets from any earlier init, so running init again does not stack duplicate
        // widgets.
        clearWidgets();

        AWLayout.Rect name = LAYOUT.name();
        nameBox = new AWEditBox(font, guiLeft + name.x(), guiTop + name.y(), name.width(), name.height(),
                AWLang.translate("gui.warp_anchor.network").component());
        // Network names are capped at 24 characters while typing.
        nameBox.setMaxLength(24);
        // Empty until the first reply arrives. After that, accept keeps the box in sync.
        nameBox.setValue(network == null ? "" : network.name());
        addRenderableWidget(nameBox);

        AWLayout.Rect add = LAYOUT.add();
        addBox = new AWEditBox(font, guiLeft + add.x(), guiTop + add.y(), add.width(), add.height(),
                AWLang.translate("gui.network.add_hint").component());
        // 16 characters, the length limit of a Minecraft player name.
        addBox.setMaxLength(16);
        addBox.setHint(AWLang.translate("gui.network.add_hint").component().copy().withStyle(ChatFormatting.DARK_GRAY));
        addRenderableWidget(addBox);

        AWLayout.Rect addRect = LAYOUT.addButton();
        addButton = AWButton.builder(AWLang.translate("gui.network.add").component(), b -> addMember())
                .bounds(guiLeft + addRect.x(), guiTop + addRect.y(), addRect.width(), addRect.height()).build();
        addRenderableWidget(addButton);

        AWLayout.Rect remove = LAYOUT.remove();
        removeButton = AWButton.builder(AWLang.translate("gui.network.remove").component(), b -> removeSelected())
                .bounds(guiLeft + remove.x(), guiTop + remove.y(), remove.width(), remove.height()).build();
        addRenderableWidget(removeButton);

        AWLayout.Rect leave = LAYOUT.leave();
        // Starts unlabelled; updateWidgets picks the leave or disband text once it knows the
        // player's role.
        leaveButton = AWButton.builder(Component.empty(), b -> leaveOrDisband())
                .bounds(guiLeft + leave.x(), guiTop + leave.y(), leave.width(), leave.height()).build();
        addRenderableWidget(leaveButton);

        updateWidgets();
        // Each init asks at once instead of waiting for the refresh timer.
        ask();
    }

    private void ask() {
        // Resetting the timer here means an explicit request also pushes back the next poll.
        refreshTimer = REFRESH_INTERVAL;
        PacketDistributor.sendToServer(ServerboundNetworkPacket.list(networkId));
    }

    private boolean manages() {
        // True for the owner or for a player with permission level 2 or higher. Otherwise false,
        // including while the network or player is still unknown.
        return network != null && minecraft != null && minecraft.player != null
                && (network.isOwnedBy(minecraft.player.getUUID()) || minecraft.player.hasPermissions(2));
    }

    private boolean owns() {
        return network != null && minecraft != null && minecraft.player != null
                && network.isOwnedBy(minecraft.player.getUUID());
    }

    private void updateWidgets() {
        // Runs before init from accept; the widgets do not exist yet, so there is nothing to
        // update.
        if (leaveButton == null) return;
        boolean manages = manages();
        nameBox.setEditable(manages);
        addBox.setEditable(manages);
        addButton.active = manages;

        Row chosen = selectedRow();
        // Removal needs management rights and a selected row that is not the owner.
        removeButton.active = manages && chosen != null && !chosen.owner();

        // Owners, and managers who are not part of the network, disband instead of leaving.
        boolean ends = owns() || (manages && network != null
                && minecraft != null && minecraft.player != null
                && !network.has(minecraft.player.getUUID()));
        // Enabled for anyone once the network is loaded, even when every other control is locked.
        leaveButton.active = network != null;
        leaveButton.setMessage(AWLang.translate(confirmTicks > 0
                ? ends ? "gui.network.confirm_disband" : "gui.network.confirm_leave"
                : ends ? "gui.network.disband" : "gui.network.leave").component());
    }

    @Nullable
    private Row selectedRow() {
        // Returns null when nothing is selected, because equals(null) is false for every row.
        for (Row row : rows) if (row.player().equals(selected)) return row;
        return null;
    }

    private void addMember() {
        // Surrounding spaces are trimmed. An empty box sends nothing. The box is cleared right
        // away, without waiting for the server.
        String name = addBox.getValue().trim();
        if (name.isEmpty()) return;
        PacketDistributor.sendToServer(ServerboundNetworkPacket.add(networkId, name));
        addBox.setValue("");
        playClick(1.2f);
    }

    private void removeSelected() {
        Row chosen = selectedRow();
        // Checked again here because the Enter key path does not look at whether the button is
        // active.
        if (chosen == null || chosen.owner()) return;
        PacketDistributor.sendToServer(ServerboundNetworkPacket.remove(networkId, chosen.player()));
        playClick(0.8f);
    }

    private void leaveOrDisband() {
        if (network == null) return;
        // The first click only arms the button; a second click within the window confirms.
        if (confirmTicks <= 0) {
            confirmTicks = CONFIRM_TICKS;
            updateWidgets();
            playClick(0.7f);
            return;
        }
        // Disarms the button before sending, so a third click starts the two-click cycle again.
        confirmTicks = 0;
        boolean member = minecraft != null && minecraft.player != null
                && network.has(minecraft.player.getUUID());
        // The owner, or a player who is not a member, sends disband; any other member sends leave.
        // This matches the label choice in updateWidgets.
        PacketDistributor.sendToServer(owns() || !member
                ? ServerboundNetworkPacket.disband(networkId)
                : ServerboundNetworkPacket.leave(networkId));
        updateWidgets();
        playClick(0.6f);
    }

    private void commitName() {
        if (network == null || !manages() || nameBox == null) return;
        // The box is compared with the current name after NetworkRules.clean, so an unchanged name
        // sends nothing; the raw text is what gets sent.
        if (!NetworkRules.clean(nameBox.getValue()).equals(network.name())) {
            PacketDistributor.sendToServer(ServerboundNetworkPacket.rename(networkId, nameBox.getValue()));
        }
    }

    private void playClick(float pitch) {
        if (minecraft != null && minecraft.player != null) {
            minecraft.player.playSound(SoundEvents.UI_BUTTON_CLICK.value(), 0.25f, pitch);
        }
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Enter adds a member from the add box or renames from the name box. Other keys, and Enter
        // elsewhere, get the default handling.
        if ((keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER)) {
            if (addBox != null && addBox.isFocused()) { addMember(); return true; }
            if (nameBox != null && nameBox.isFocused()) { commitName(); return true; }
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Clicks on list rows are handled before any widget. A click on an empty slot below the
        // last row falls through to super.
        int index = rowAt(mouseX, mouseY);
        if (index >= 0 && index < rows.size()) {
            selected = rows.get(index).player();
            updateWidgets();
            playClick(1.1f);
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Scrolls one row per wheel step whatever its size. For example, scroll 2 with scrollY 1.0
        // becomes 1, moving toward the top.
        int maximum = Math.max(0, rows.size() - VISIBLE_ROWS);
        scroll = Math.max(0, Math.min(maximum, scroll - (int) Math.signum(scrollY)));
        return true;
    }

    /**
     * Converts to window-relative coordinates and uses 13-pixel rows. It returns an absolute index
     * that includes scroll, or -1 outside the visible rows. For example, 30 px below the list top
     * with scroll 4 gives row 2, so index 6. The index can be past the end of rows, so callers
     * check it.
     */
    private int rowAt(double mouseX, double mouseY) {
        AWLayout.Rect list = LAYOUT.list();
        double x = mouseX - guiLeft;
        double y = mouseY - guiTop;
        if (!list.contains(x, y)) return -1;
        int relative = (int) ((y - list.y()) / 13.0);
        return relative < 0 || relative >= VISIBLE_ROWS ? -1 : scroll + relative;
    }

    @Override
    public void tick() {
        super.tick();
        // The decrement happens only while armed. The label is refreshed just as the count reaches
        // zero, putting back the unarmed text.
        if (confirmTicks > 0 && --confirmTicks == 0) updateWidgets();
        if (noticeTicks > 0) noticeTicks--;
        // When the timer runs out, ask is called and resets it.
        if (--refreshTimer <= 0) ask();
    }

    @Override
    public void onClose() {
        // A rename still being typed is sent on close, including when the screen is closed with
        // Escape.
        commitName();
        if (minecraft != null) minecraft.setScreen(parent);
    }

    @Override
    protected void renderWindow(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        AWScreenStyle.window(graphics, guiLeft, guiTop, 244, 236);
        // Owner text and network name stay blank until the first reply; the count line shows an
        // "asking" message instead.
        String owner = network == null ? "" : AWLang.translate("gui.warp_anchor.owner", network.ownerName()).string();
        Component count = network == null
                ? AWLang.translate("gui.network.asking").component()
                : AWLang.translate("gui.network.member_count", network.size()).component();
        AWScreenStyle.header(graphics, font, guiLeft, guiTop, LAYOUT.header(),
                AWLang.translate("gui.network.title").component(), owner,
                network == null ? "" : network.name(), count,
                -8623017, -8623017);

        renderList(graphics, mouseX, mouseY);
        renderInfo(graphics);
    }

    private void renderList(GuiGraphics graphics, int mouseX, int mouseY) {
        AWLayout.Rect list = LAYOUT.list();
        AWScreenStyle.panel(graphics, guiLeft, guiTop, list);
        int left = guiLeft + list.x();
        int top = guiTop + list.y();
        int hovered = rowAt(mouseX, mouseY);

        for (int row = 0; row < VISIBLE_ROWS; row++) {
            int index = scroll + row;
            // Stops early when there are fewer rows than visible slots.
            if (index >= rows.size()) break;
            Row member = rows.get(index);
            int y = top + row * 13;
            boolean chosen = member.player().equals(selected);
            // A selected row gets a fill plus a side bar. The hover fill is used only for rows
            // that are not selected.
            if (chosen) {
                AWScreenStyle.row(graphics, left - 2, y, left + list.width() - 2, y + 13,
                        860477892);
                AWScreenStyle.selectionBar(graphics, left - 2, y, 13, -11937340);
            } else if (index == hovered) {
                AWScreenStyle.row(graphics, left - 2, y, left + list.width() - 2, y + 13,
                        587202559);
            }
            String tag = member.owner() ? AWLang.translate("gui.network.owner_tag").string() : "";
            // Width left for the name after the owner tag and 18 px of margins; AWScreenStyle.trim
            // fits the name into it.
            int room = list.width() - font.width(tag) - 18;
            // Players without a known name fall back to the start of their UUID.
            String name = member.name().isBlank() ? member.player().toString().substring(0, 8) : member.name();
            graphics.drawString(font, AWScreenStyle.trim(font, name, room), left + 6, y + 3,
                    -1646122, false);
            if (!tag.isEmpty()) {
                graphics.drawString(font, tag, left + list.width() - font.width(tag) - 8, y + 3,
                        -8623017, false);
            }
        }
        // The scrollbar is sized from the row count and the current scroll.
        AWScreenStyle.scrollbar(graphics, left + list.width() - 2, top, VISIBLE_ROWS * 13,
                rows.size(), VISIBLE_ROWS, scroll);
    }

    private void renderInfo(GuiGraphics graphics) {
        // A notice is drawn only while its timer runs and it carries content.
        if (noticeTicks <= 0 || !notice.present()) return;
        AWLayout.Rect info = LAYOUT.info();
        String said = AWLang.translate(notice.key(), notice.arg()).string();
        graphics.drawString(font, AWScreenStyle.trim(font, said, info.width()), guiLeft + info.x(),
                guiTop + info.y() + 1, notice.refused() ? -2532278 : -11937340, false);
    }

    /**
     * The game keeps running while this screen is open.
     */
    @Override public boolean isPauseScreen() { return false; }
}
