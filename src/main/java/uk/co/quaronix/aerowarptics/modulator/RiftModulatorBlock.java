/*
 * A block whose state (an essence tank, a colour, an accent and a theme) lives in its block
 * entity, with the work split between item use and empty-hand use. useItemOn applies dyes itself
 * and hands any other item to NeoForge's fluid helper on the tank, while useWithoutItem steps the
 * theme on. Both change state only on the server and report the outcome to the player as a status
 * message. A static event listener forces block use for a dye aimed at a modulator, which is what
 * lets a sneaking player reach the accent branch at all.
 */
package uk.co.quaronix.aerowarptics.modulator;

import com.mojang.serialization.MapCodec;
import com.simibubi.create.foundation.block.IBE;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.fluids.FluidUtil;

import uk.co.quaronix.aerowarptics.registry.AWBlockEntities;
import uk.co.quaronix.aerowarptics.util.AWLang;

/**
 * The Rift Modulator. A bucket fills or empties its essence; a dye sets its colour, or its accent
 * while sneaking; an empty hand turns its theme on to the next one.
 */
@EventBusSubscriber(modid = "aerowarptics")
public class RiftModulatorBlock extends Block implements IBE<RiftModulatorBlockEntity> {
    public static final MapCodec<RiftModulatorBlock> CODEC = simpleCodec(RiftModulatorBlock::new);

    public RiftModulatorBlock(final BlockBehaviour.Properties properties) {
        super(properties);
    }

    /** The game skips a block's use for a sneaking player with an item; a dye still reaches the modulator, as its accent. */
    @SubscribeEvent
    public static void onRightClickBlock(final PlayerInteractEvent.RightClickBlock event) {
        // Only the held item and the target block are checked, not sneaking, so a non-sneaking dye
        // click is forced too; it would have reached the block anyway.
        if (event.getItemStack().getItem() instanceof DyeItem
                && event.getLevel().getBlockState(event.getPos()).getBlock() instanceof RiftModulatorBlock) {
            event.setUseBlock(TriState.TRUE);
        }
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected ItemInteractionResult useItemOn(final ItemStack stack, final BlockState state, final Level level,
                                              final BlockPos pos, final Player player, final InteractionHand hand,
                                              final BlockHitResult hit) {
        // An empty hand or a missing block entity passes on to the default interaction, which is
        // how an empty hand reaches useWithoutItem and cycles the theme.
        if (stack.isEmpty() || !(level.getBlockEntity(pos) instanceof final RiftModulatorBlockEntity modulator)) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        if (level.isClientSide) {
            // The client reports success without acting, so it swings the arm and stops; the
            // server does the dye or fluid work, and the block entity syncs the result back.
            return ItemInteractionResult.SUCCESS;
        }
        if (stack.getItem() instanceof final DyeItem dye) {
            boolean accent = player.isShiftKeyDown();
            // Masking with 0xFFFFFF drops the alpha byte of the dye's texture colour, leaving the
            // 0xRRGGBB value the block entity stores.
            modulator.dye(dye.getDyeColor().getTextureDiffuseColor() & 0xFFFFFF, accent);
            // One dye is taken from the stack; consume leaves the stack alone for a player with
            // infinite materials.
            stack.consume(1, player);
            AWLang.translate(accent ? "gui.rift_modulator.accent" : "gui.rift_modulator.colour",
                    Component.translatable("color.minecraft." + dye.getDyeColor().getName())).sendStatus(player);
            return ItemInteractionResult.SUCCESS;
        }
        // Filling or emptying a container counts as success. Any other item skips the default
        // block interaction, so it neither cycles the theme nor reaches useWithoutItem.
        return FluidUtil.interactWithFluidHandler(player, hand, modulator.tank())
                ? ItemInteractionResult.SUCCESS : ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
    }

    @Override
    protected InteractionResult useWithoutItem(final BlockState state, final Level level, final BlockPos pos,
                                               final Player player, final BlockHitResult hit) {
        if (!(level.getBlockEntity(pos) instanceof final RiftModulatorBlockEntity modulator)) {
            return InteractionResult.PASS;
        }
        if (!level.isClientSide) {
            // Each click advances one theme, wrapping from the last back to the first, and the new
            // theme's translated name goes to the player's status line.
            RiftModulatorTheme theme = modulator.cycleTheme();
            AWLang.translate("gui.rift_modulator.theme",
                    AWLang.component("gui.rift_modulator.theme." + theme.getSerializedName())).sendStatus(player);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected void onRemove(final BlockState state, final Level level, final BlockPos pos, final BlockState newState,
                            final boolean movedByPiston) {
        // Create's helper removes the block entity when the block is replaced by a different one.
        IBE.onRemove(state, level, pos, newState);
    }

    @Override
    public Class<RiftModulatorBlockEntity> getBlockEntityClass() {
        return RiftModulatorBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends RiftModulatorBlockEntity> getBlockEntityType() {
        return AWBlockEntities.RIFT_MODULATOR.get();
    }
}
