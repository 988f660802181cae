/*
 * Turns a held chart into a filled map centred on the nearest structure in the on_scar_maps tag,
 * searching up to SEARCH_RADIUS chunks from the player. All real work happens on the server. The
 * client reports success and leaves the chart as it is. If nothing is found, the player sees a
 * grey action-bar message and the use fails without spending a chart. Otherwise the map is
 * created, filled with a biome preview, marked, named and logged, a page-turn sound plays, the
 * item-used stat goes up and one chart is spent.
 */
package uk.co.quaronix.aerowarptics.fissure;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.MapItem;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.saveddata.maps.MapDecorationTypes;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

import uk.co.quaronix.aerowarptics.AeroWarptics;
import uk.co.quaronix.aerowarptics.trace.Trace;
import uk.co.quaronix.aerowarptics.util.AWLang;

/**
 * A chart that turns into a filled map pointing at the nearest uncharted rift scar.
 */
public class ScarChartItem extends Item
{

    /** Structures the scar chart can lead to. */
    public static final TagKey<Structure> ON_SCAR_MAPS = TagKey.create(Registries.STRUCTURE,
            AeroWarptics.id("on_scar_maps"));

    /** Search radius, in chunks. */
    private static final int SEARCH_RADIUS = 100;

    public ScarChartItem(Properties properties)
    {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand)
    {
        ItemStack chart = player.getItemInHand(hand);
        // Only a ServerLevel can search structures and create map data, so the client returns
        // success with the chart unchanged and leaves the real result to the server.
        if (!(level instanceof ServerLevel server))
            return InteractionResultHolder.success(chart);

        // The final true asks the search to skip structures that are already known, which is what
        // keeps an already charted scar from being returned again; null means no candidate within
        // SEARCH_RADIUS chunks.
        BlockPos scar = server.findNearestMapStructure(ON_SCAR_MAPS, player.blockPosition(),
                SEARCH_RADIUS, true);
        if (scar == null)
        {
            Trace.log("rifting", "{} opened a scar chart at {}: no uncharted scar within {} chunks",
                    player.getGameProfile().getName(), Trace.pos(player.blockPosition()), SEARCH_RADIUS);
            player.displayClientMessage(AWLang.translate("item.scar_chart.none").component().copy()
                    .withStyle(ChatFormatting.GRAY), true);
            // Returning fail before consume means a failed search never spends a chart.
            return InteractionResultHolder.fail(chart);
        }

        // A filled map centred on the scar, marked with a red X.
        ItemStack map = MapItem.create(server, scar.getX(), scar.getZ(), (byte) 2, true, true);
        // Paints the biome colours onto the map data that MapItem.create just made, so the map
        // shows terrain before anyone explores it.
        MapItem.renderBiomePreviewMap(server, map);
        // The "+" string is the key of this target decoration, and the RED_X marker sits at the
        // scar's position.
        MapItemSavedData.addTargetDecoration(map, scar, "+", MapDecorationTypes.RED_X);
        // ITEM_NAME sets the map's base name, which a custom name given later still overrides.
        map.set(DataComponents.ITEM_NAME, Component.translatable("filled_map.aerowarptics.rift_scar"));

        Trace.log("rifting", "{} opened a scar chart at {}: charted the scar at {}",
                player.getGameProfile().getName(), Trace.pos(player.blockPosition()), Trace.pos(scar));

        // A null player sends the sound to everyone nearby, the user included; a pitch of 0.8
        // plays the page turn lower than normal.
        level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.BOOK_PAGE_TURN,
                SoundSource.PLAYERS, 1.0F, 0.8F);
        player.awardStat(Stats.ITEM_USED.get(this));

        // Spend one chart; the map replaces the stack if it ran out, otherwise goes to the inventory
        // or is dropped.
        chart.consume(1, player);
        // If that was the last chart, the map simply takes its place in the hand; while charts
        // remain, the map has to go elsewhere.
        if (chart.isEmpty())
            return InteractionResultHolder.consume(map);
        // add returns false when the inventory has no room, and the map is then dropped at the
        // player.
        if (!player.getInventory().add(map))
            player.drop(map, false);
        return InteractionResultHolder.consume(chart);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip,
            TooltipFlag tooltipFlag)
    {
        // The same grey translated line is shown for every stack, whatever its state.
        tooltip.add(AWLang.translate("item.scar_chart.tooltip").component().copy()
                .withStyle(ChatFormatting.GRAY));
    }

}
