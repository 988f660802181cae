/*
 * Places, tunes and queries rift bond blocks, all on the server side. When placed, the block
 * entity is tuned to the bond UUID stored on the item's BOND data component, or to a fresh random
 * one if the item has none. Using a rift bond item on a placed block copies that block's bond onto
 * the stack, so the next placement from that stack joins the same bond. A bare-handed click
 * reports whether the block is aboard an airship and, if so, how many other ships
 * RiftBonds.bondedTo finds on the same bond. On the client each handler only returns a sided
 * success.
 */
package uk.co.quaronix.aerowarptics.bond;

import com.mojang.serialization.MapCodec;
import com.simibubi.create.foundation.block.IBE;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

import uk.co.quaronix.aerowarptics.airship.Airship;
import uk.co.quaronix.aerowarptics.registry.AWBlockEntities;
import uk.co.quaronix.aerowarptics.registry.AWDataComponents;
import uk.co.quaronix.aerowarptics.registry.AWItems;
import uk.co.quaronix.aerowarptics.util.AWLang;

/**
 * Holds a bond. When placed it takes the bond carried by the item, or a new one.
 * <p>
 * Right-clicked bare-handed it reports whether it is aboard a ship, and how many
 * other ships it is bonded to.
 */
public class RiftBondBlock extends Block implements IBE<RiftBondBlockEntity> {
    public static final MapCodec<RiftBondBlock> CODEC = simpleCodec(RiftBondBlock::new);

    public RiftBondBlock(final BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return RiftBondBlock.CODEC;
    }

    @Override
    public void setPlacedBy(final Level level, final BlockPos pos, final BlockState state,
                            @Nullable final LivingEntity placer, final ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);

        // Nothing is tuned on the client. If the block entity is missing, the bond stays null
        // until a later click assigns one through tunedOrNew.
        if (level.isClientSide || !(level.getBlockEntity(pos) instanceof final RiftBondBlockEntity bond)) {
            return;
        }

        // Take the bond the item was tuned to, or start a new one
        final UUID tuned = stack.get(AWDataComponents.BOND.get());
        bond.tune(tuned != null ? tuned : UUID.randomUUID());
    }

    @Override
    protected ItemInteractionResult useItemOn(final ItemStack stack, final BlockState state, final Level level,
                                              final BlockPos pos, final Player player, final InteractionHand hand,
                                              final BlockHitResult hit) {
        // Other items, and sneaking with the bond item, fall through to the default block
        // interaction instead of retuning the stack.
        if (!stack.is(AWItems.RIFT_BOND.get()) || player.isShiftKeyDown()) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }

        // Tune the item: the next placement joins this block's bond
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof final RiftBondBlockEntity bond) {
            // tunedOrNew gives an untuned block a bond first, so the stack never receives null and
            // the block and the item end up sharing one UUID.
            stack.set(AWDataComponents.BOND.get(), tunedOrNew(bond));
            AWLang.translate("gui.rift_bond.tuned").sendStatus(player);
        }
        // The client gets SUCCESS so the hand swings; the server gets CONSUME.
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected InteractionResult useWithoutItem(final BlockState state, final Level level, final BlockPos pos,
                                               final Player player, final BlockHitResult hit) {
        // Only reports when both hands are empty
        if (!player.getMainHandItem().isEmpty() || !player.getOffhandItem().isEmpty()) {
            return InteractionResult.PASS;
        }

        if (!level.isClientSide && level.getBlockEntity(pos) instanceof final RiftBondBlockEntity bond) {
            // A bare-handed click is enough to give an untuned block its own bond before anything
            // is reported.
            tunedOrNew(bond);

            // Being off a ship gets its own message; on a ship, bondedTo always has a level and a
            // bond to work with.
            if (Airship.containing(bond) == null) {
                AWLang.translate("gui.rift_bond.not_aboard").sendStatus(player);
            } else {
                // This counts distinct other ships within reach, not blocks. For example, three
                // bonded blocks on one other ship give 1.
                final int others = RiftBonds.bondedTo(bond).size();
                // The count is passed as the translation argument, and zero chooses the "alone"
                // message.
                AWLang.translate(others == 0 ? "gui.rift_bond.alone" : "gui.rift_bond.holding", others).sendStatus(player);
            }
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    /** The block's bond, tuning it to a new one first if it has none */
    private static UUID tunedOrNew(final RiftBondBlockEntity bond) {
        if (bond.bond() == null) {
            bond.tune(UUID.randomUUID());
        }
        return bond.bond();
    }

    @Override
    public Class<RiftBondBlockEntity> getBlockEntityClass() {
        return RiftBondBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends RiftBondBlockEntity> getBlockEntityType() {
        return AWBlockEntities.RIFT_BOND.get();
    }
}
