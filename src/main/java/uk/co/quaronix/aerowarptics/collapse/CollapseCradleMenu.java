package uk.co.quaronix.aerowarptics.collapse;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.items.IItemHandlerModifiable;
import net.neoforged.neoforge.items.SlotItemHandler;

import org.jetbrains.annotations.Nullable;

import uk.co.quaronix.aerowarptics.network.AWNetwork;
import uk.co.quaronix.aerowarptics.network.ClientboundCradlePanelPacket;
import uk.co.quaronix.aerowarptics.registry.AWMenus;

/** The cradle's menu: two input slots and an output slot above the player inventory. The input slots lock while the
 * cradle is busy, and the server sends the cradle's panel to the player at intervals. */
public class CollapseCradleMenu extends AbstractContainerMenu {
    /**
     * The panel is sent once every 5 broadcasts, not on every tick.
     */
    private static final int PANEL_INTERVAL = 5;
    /**
     * 64 is 8 blocks squared.
     */
    private static final double REACH_SQR = 64.0;
    // The cradle's slots come first, then the 36 player slots.
    private static final int CRADLE_SLOTS = 3;
    private static final int PLAYER_FIRST = CRADLE_SLOTS;
    /**
     * Exclusive end: menu indices 3 to 38 hold the 36 player slots.
     */
    private static final int PLAYER_END = PLAYER_FIRST + 36;

    private final BlockPos pos;
    private final Player player;
    private final @Nullable CollapseCradleBlockEntity cradle;

    private int panelTimer;

    /** Server side: uses the cradle's own slots. */
    public CollapseCradleMenu(int id, Inventory inventory, CollapseCradleBlockEntity cradle) {
        this(id, inventory, cradle.getBlockPos(), cradle.slots(), cradle);
    }

    /** Client side, from the position sent when the menu opened; the slots are a local stand-in. */
    public static CollapseCradleMenu client(int id, Inventory inventory, RegistryFriendlyByteBuf buffer) {
        BlockPos pos = buffer.readBlockPos();
        // May be null when the client has no block entity at that position; cradle() retries the
        // lookup later.
        CollapseCradleBlockEntity cradle = inventory.player.level().getBlockEntity(pos) instanceof CollapseCradleBlockEntity found
                ? found : null;
        return new CollapseCradleMenu(id, inventory, pos, new CollapseCradleBlockEntity.Slots(), cradle);
    }

    private CollapseCradleMenu(
            int id, Inventory inventory, BlockPos pos, IItemHandlerModifiable slots,
            @Nullable CollapseCradleBlockEntity cradle
    ) {
        super(AWMenus.COLLAPSE_CRADLE.get(), id);
        // The position passed in may be mutable, so an immutable copy is kept.
        this.pos = pos.immutable();
        this.player = inventory.player;
        this.cradle = cradle;

        // Menu indices 0 and 1 are the inputs and 2 is the output, matching CRADLE_SLOTS and the
        // index checks in CradleSlot.
        addSlot(new CradleSlot(slots, 0, 51, 52));
        addSlot(new CradleSlot(slots, 1, 51, 90));
        addSlot(new CradleSlot(slots, 2, 51, 118));

        // Main inventory slots 9 to 35 become menu indices 3 to 29. The hotbar, slots 0 to 8,
        // follows as indices 30 to 38.
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++)
                addSlot(new Slot(inventory, 9 + row * 9 + column, 8 + column * 18, 154 + row * 18));
        }
        for (int column = 0; column < 9; column++) addSlot(new Slot(inventory, column, 8 + column * 18, 212));
    }

    public BlockPos pos() {
        return pos;
    }

    /** The cradle at the menu's position, or else the one the menu was opened with. */
    public @Nullable CollapseCradleBlockEntity cradle() {
        Level level = player.level();
        return level.getBlockEntity(pos) instanceof CollapseCradleBlockEntity found ? found : cradle;
    }

    /** Whether the cradle is busy; a cradle that cannot be found counts as not busy. */
    private boolean busy() {
        CollapseCradleBlockEntity here = cradle();
        return here != null && here.busy();
    }

    @Override
    public boolean stillValid(Player player) {
        // Distance is measured to the centre of the block above the master. The limit of 64 allows
        // up to 8 blocks.
        return player.level().getBlockEntity(pos) instanceof CollapseCradleBlockEntity
                && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 1.5, pos.getZ() + 0.5) <= REACH_SQR;
    }

    @Override
    public void broadcastChanges() {
        super.broadcastChanges();
        // Sends the cradle's panel every PANEL_INTERVAL broadcasts.
        if (player instanceof ServerPlayer server && server.level() instanceof ServerLevel level
                && --panelTimer <= 0) {
            panelTimer = PANEL_INTERVAL;
            CollapseCradleBlockEntity here = cradle();
            if (here != null) AWNetwork.sendTo(server, new ClientboundCradlePanelPacket(here.panel(level)));
        }
    }

    /** Cradle slots move into the player inventory; player stacks move into the input slots, unless the cradle is
     * busy. */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack before = stack.copy();

        if (index < CRADLE_SLOTS) {
            // Reverse order fills the hotbar end first.
            if (!slot.mayPickup(player) || !moveItemStackTo(stack, PLAYER_FIRST, PLAYER_END, true)) return ItemStack.EMPTY;
        } else {
            // While the cradle is busy, nothing moves into it.
            if (busy()) return ItemStack.EMPTY;
            // The cradle picks which input slot is tried first; the other one is the fallback.
            CollapseCradleBlockEntity here = cradle();
            boolean cup = here != null && here.cupFirst(stack);
            int first = cup ? 1 : 0;
            int second = cup ? 0 : 1;
            if (!moveItemStackTo(stack, first, first + 1, false) && !moveItemStackTo(stack, second, second + 1, false))
                return ItemStack.EMPTY;
        }

        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        // Returning EMPTY when nothing moved ends the caller's repeated quick-move loop. Otherwise
        // that loop would call this again forever.
        return stack.getCount() == before.getCount() ? ItemStack.EMPTY : before;
    }

    /** The third slot only gives items out; the input slots lock while the cradle is busy. */
    private final class CradleSlot extends SlotItemHandler {
        private final int index;

        CradleSlot(IItemHandlerModifiable handler, int index, int x, int y) {
            super(handler, index, x, y);
            this.index = index;
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            // The output never accepts items. The inputs reject items while the cradle is busy.
            return index != CollapseCradleBlockEntity.OUTPUT && !busy() && super.mayPlace(stack);
        }

        @Override
        public boolean mayPickup(Player player) {
            // The output can always be taken. The inputs are held while the cradle is busy.
            return index == CollapseCradleBlockEntity.OUTPUT || !busy();
        }
    }
}
