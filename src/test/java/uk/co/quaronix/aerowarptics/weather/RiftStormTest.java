/*
 * Calls rift storms by using a Stormglass directly, and reads the player's console lines and the
 * client hook that mirrors the storm. Every test first waits out any storm and the settling time
 * after it, since a new call is refused during both. The last test drops unset glass into a called
 * storm to see it set.
 */
package uk.co.quaronix.aerowarptics.weather;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.Console;
import host.Game;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import uk.co.quaronix.aerowarptics.client.AWClientHooks;
import uk.co.quaronix.aerowarptics.registry.AWItems;

/** Calling rift storms with a Stormglass, and setting an unset glass in one. */
class RiftStormTest {
    private final Game game = Game.start();
    private final ServerLevel level = game.server.overworld();

    /** Lets any storm blow out and the sky settle, so a new one may be called. */
    private void calm() {
        // Up to 20,000 ticks are allowed for a storm to end, then 6,000 more pass so the settling
        // refusal no longer applies.
        for (int i = 0; i < 20_000 && RiftStorm.ragingOver(level); i++) game.tick();
        game.tick(6_000);
    }

    /** The player uses the stack in hand; what the player was told. */
    private List<String> use(ItemStack held) {
        game.player.setItemInHand(InteractionHand.MAIN_HAND, held);
        Console.drain();
        // Item.use is called straight on the item, and the console is drained first so only this
        // use's lines come back.
        held.getItem().use(level, game.player, InteractionHand.MAIN_HAND);
        return Console.drain();
    }

    @Test
    void aStormglassCallsAStormAndIsRefusedWhileOneRagesOrTheSkySettles() {
        calm();
        ItemStack glass = new ItemStack(AWItems.STORMGLASS.get(), 3);
        assertEquals(List.of("[sound] minecraft:glass.break at 0.5 64.0 0.5"), use(glass));
        assertEquals(2, glass.getCount(), "a called storm takes one glass");
        assertTrue(RiftStorm.ragingOver(level));
        // One tick carries the storm to the client before the hook is read.
        game.tick();
        assertTrue(AWClientHooks.riftStorm(), "the client hears the storm");

        assertEquals(List.of("[actionbar] A rift storm already rages"), use(glass));
        for (int i = 0; i < 20_000 && RiftStorm.ragingOver(level); i++) game.tick();
        game.tick();
        assertFalse(AWClientHooks.riftStorm(), "the client hears it blow out");
        // The storm has ended but the settling time has not passed, so this use is refused too.
        assertEquals(List.of("[actionbar] The sky is still settling from the last storm"), use(glass));
        assertEquals(2, glass.getCount(), "a refused call keeps the glass");
    }

    @Test
    void noStormAnswersAPlayerWhoMayNotBuildOrWhileTheWeatherIsFrozen() {
        calm();
        ItemStack glass = new ItemStack(AWItems.STORMGLASS.get());
        game.player.getAbilities().mayBuild = false;
        try {
            assertEquals(List.of("[actionbar] No storm will answer here"), use(glass));
        } finally {
            game.player.getAbilities().mayBuild = true;
        }
        GameRules.BooleanValue cycle = level.getGameRules().getRule(GameRules.RULE_WEATHER_CYCLE);
        // The weather-cycle rule is turned off and restored in finally, as mayBuild is above, so
        // later tests see normal weather.
        cycle.set(false, game.server);
        try {
            assertEquals(List.of("[actionbar] The weather is frozen"), use(glass));
        } finally {
            cycle.set(true, game.server);
        }
        assertFalse(RiftStorm.ragingOver(level));
    }

    @Test
    void anUnsetGlassLeftOutInARagingStormSets() {
        calm();
        assertEquals(StormForecast.Call.CALLED, RiftStorm.call(game.player));
        // The glass lies on the ground far from the player; 1180 ticks leave it unset, and 20
        // more, 1200 in all or a minute at 20 ticks a second, set both items.
        ItemEntity dropped = new ItemEntity(level, -4200.5, 64, 4200.5, new ItemStack(AWItems.UNSET_STORMGLASS.get(), 2));
        level.addFreshEntity(dropped);
        game.tick(1_180);
        assertEquals(AWItems.UNSET_STORMGLASS.get(), dropped.getItem().getItem(), "not yet a minute out");
        game.tick(20);
        assertEquals(AWItems.STORMGLASS.get(), dropped.getItem().getItem());
        assertEquals(2, dropped.getItem().getCount());
        dropped.discard();
    }
}
