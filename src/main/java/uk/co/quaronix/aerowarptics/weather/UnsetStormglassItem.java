/*
 * Turns an unset glass into a Stormglass after it spends enough time under an open sky during a
 * raging storm. It counts whether the glass is held in either hand or lying as a dropped item.
 * Both tick hooks act only on game times divisible by 20 and hand off to expose. Expose adds 20 to
 * the progress data component and returns a replacement stack once the configured set time is
 * reached. For example, with a set time of 100, four qualifying steps store 20, 40, 60 and 80, and
 * the fifth reaches 100 and returns a Stormglass of the same count.
 */
package uk.co.quaronix.aerowarptics.weather;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

import uk.co.quaronix.aerowarptics.AWConfig;
import uk.co.quaronix.aerowarptics.registry.AWDataComponents;
import uk.co.quaronix.aerowarptics.registry.AWItems;
import uk.co.quaronix.aerowarptics.registry.AWParticles;
import uk.co.quaronix.aerowarptics.trace.Trace;
import uk.co.quaronix.aerowarptics.util.AWLang;

/**
 * A Stormglass that still has to be set: held in hand or lying on the ground under open sky while
 * a storm rages, it gathers exposure until it turns into a Stormglass. The progress is kept on the
 * item.
 */
public class UnsetStormglassItem extends Item {

    /** Exposure is accrued in steps this many ticks wide. */
    private static final int STEP = 20;

    public UnsetStormglassItem(Properties properties) {
        super(properties);
    }

    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean active) {
        if (!(level instanceof ServerLevel serverLevel) || !(entity instanceof Player player)) {
            return;
        }
        // Each passing step credits the full 20 ticks, so exposure is measured in 20-tick units
        // rather than exact time.
        if (serverLevel.getGameTime() % STEP != 0L) {
            return;
        }

        // The identity check picks which hand holds this exact stack, so the replacement lands in
        // that hand. A glass sitting elsewhere in the inventory gathers nothing.
        InteractionHand hand = player.getMainHandItem() == stack ? InteractionHand.MAIN_HAND
                : player.getOffhandItem() == stack ? InteractionHand.OFF_HAND : null;
        if (hand == null) {
            return;
        }

        // Sky and storm are checked at the block above the player's feet.
        ItemStack set = expose(serverLevel, player.blockPosition().above(), stack, STEP);
        if (set != null) {
            player.setItemInHand(hand, set);
            Trace.log("storm", "{}'s stormglass set, held out in the storm", player.getGameProfile().getName());
        }
    }

    /** A dropped glass keeps gathering exposure. */
    @Override
    public boolean onEntityItemUpdate(ItemStack stack, ItemEntity itemEntity) {
        // Returning false in every path lets the item entity go on with its usual update. Setting
        // the glass only swaps its stack.
        if (!(itemEntity.level() instanceof ServerLevel serverLevel) || serverLevel.getGameTime() % STEP != 0L) {
            return false;
        }

        ItemStack set = expose(serverLevel, itemEntity.blockPosition().above(), stack, STEP);
        if (set != null) {
            // The same entity keeps its position and motion but now carries the Stormglass.
            itemEntity.setItem(set);
            Trace.log("storm", "a dropped stormglass set at {}", Trace.pos(itemEntity.blockPosition()));
        }

        return false;
    }

    /**
     * Adds {@code ticks} of exposure while a storm rages over an open sky, and returns the set
     * Stormglass once enough has been gathered; otherwise null.
     */
    private static ItemStack expose(ServerLevel level, BlockPos above, ItemStack stack, int ticks) {
        // When there is no storm or the sky is blocked, the stored progress is kept as it is, not
        // reset.
        if (!RiftStorm.ragingOver(level) || !level.canSeeSky(above)) {
            return null;
        }

        // A glass with no progress component counts as 0.
        int steeped = stack.getOrDefault(AWDataComponents.STORMGLASS_PROGRESS.get(), 0) + ticks;
        // Below the configured threshold the new total is stored and the glass stays unset.
        // Reaching it exactly counts as set.
        if (steeped < AWConfig.STORMGLASS_SET_TICKS.get()) {
            stack.set(AWDataComponents.STORMGLASS_PROGRESS.get(), steeped);
            return null;
        }

        level.playSound(null, above, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1.0F, 0.7F);
        level.sendParticles(AWParticles.RIFT_SPARK.get(), above.getX() + 0.5D, above.getY(), above.getZ() + 0.5D,
                16, 0.3D, 0.3D, 0.3D, 0.02D);
        // The new stack keeps the whole count, so a stack of several glasses sets together. It
        // carries no progress component.
        return new ItemStack(AWItems.STORMGLASS.get(), stack.getCount());
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip,
                                TooltipFlag flag) {
        tooltip.add(AWLang.translate("item.unset_stormglass.tooltip").component().copy().withStyle(ChatFormatting.GRAY));
        int steeped = stack.getOrDefault(AWDataComponents.STORMGLASS_PROGRESS.get(), 0);
        if (steeped > 0) {
            // Shown in steps, not ticks: progress 140 displays as 7.
            tooltip.add(AWLang.translate("item.unset_stormglass.setting", AWLang.count(steeped / STEP))
                    .component().copy().withStyle(ChatFormatting.LIGHT_PURPLE));
        }
    }
}
