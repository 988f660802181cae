/*
 * An item whose use asks RiftStorm.call on the server to start a storm, and whose tooltip shows
 * the storm reading. If the call is refused, the result's message appears on the action bar and
 * the use fails. If it succeeds, the use plays a glass-break sound, sends sparks, fires the
 * storm-called criterion, counts the stat and consumes one glass. The tooltip turns the client's
 * stored reading ordinal back into a StormForecast.Reading.
 */
package uk.co.quaronix.aerowarptics.weather;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import uk.co.quaronix.aerowarptics.advancement.AWCriteria;
import uk.co.quaronix.aerowarptics.client.AWClientHooks;
import uk.co.quaronix.aerowarptics.registry.AWParticles;
import uk.co.quaronix.aerowarptics.util.AWLang;

/**
 * Shows the storm forecast in its tooltip; using it calls a storm and consumes one glass.
 */
public class StormglassItem extends Item {

    public StormglassItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (!(level instanceof ServerLevel serverLevel) || !(player instanceof ServerPlayer serverPlayer)) {
            // Client side: answer the use, the server decides the call.
            return InteractionResultHolder.success(stack);
        }

        StormForecast.Call result = RiftStorm.call(serverPlayer);
        // Any result other than CALLED (FORBIDDEN, RAGING, FROZEN or TOO_SOON) is shown as grey
        // text. Passing true puts it on the action bar rather than in chat, and the stack is left
        // untouched.
        if (result != StormForecast.Call.CALLED) {
            serverPlayer.displayClientMessage(AWLang.translate(result.translationKey())
                    .component().copy().withStyle(ChatFormatting.GRAY), true);
            return InteractionResultHolder.fail(stack);
        }

        serverLevel.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.GLASS_BREAK, SoundSource.PLAYERS, 1.0F, 0.8F);
        serverLevel.sendParticles(AWParticles.RIFT_SPARK.get(), player.getX(), player.getEyeY(), player.getZ(),
                40, 0.4D, 0.4D, 0.4D, 0.15D);
        AWCriteria.stormCalled(serverPlayer);

        player.awardStat(Stats.ITEM_USED.get(this));
        // Consume here rather than before the call, so a refused call costs nothing. consume(1,
        // player) does not shrink the stack for players with infinite materials.
        stack.consume(1, player);
        return InteractionResultHolder.consume(stack);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip,
                                TooltipFlag flag) {
        // An ordinal outside 0..3 reads as CLEAR, so a bad value still gives a valid tooltip line.
        StormForecast.Reading reading = StormForecast.Reading.byOrdinal(AWClientHooks.stormReading());
        // The key follows the reading's lowercase name, e.g. item.stormglass.reading.gathering.
        // Only RAGING gets the light purple style; every other reading is aqua.
        tooltip.add(AWLang.translate("item.stormglass.reading." + reading.getSerializedName())
                .component().copy().withStyle(reading == StormForecast.Reading.RAGING
                        ? ChatFormatting.LIGHT_PURPLE : ChatFormatting.AQUA));
        tooltip.add(AWLang.translate("item.stormglass.tooltip").component().copy().withStyle(ChatFormatting.GRAY));
    }
}
