package uk.co.quaronix.aerowarptics.flotilla;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Drives fold-log expiry and the registry sweep from the server tick.
 */
@EventBusSubscriber(modid = "aerowarptics")
public final class FlotillaUpkeep {

    /**
     * How long, in ticks, a coupler may be gone before it is forgotten, so a transient unload or move does not shed it while a destroyed coupler does not
     * leak.
     */
    static final long GRACE_TICKS = 200L;

    /**
     * Sweep cadence, in ticks.
     */
    private static final int SWEEP_INTERVAL = 20;

    private FlotillaUpkeep() {}

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        ServerLevel overworld = server.overworld();
        long now = overworld.getGameTime();
        // Runs once a second, so a coupler may linger up to 19 ticks past its grace.
        if (now % SWEEP_INTERVAL != 0) {
            return;
        }
        FlotillaRegistry registry = FlotillaRegistry.get(server);
        registry.folds().expire(now);

        for (FlotillaRegistry.Forgotten forgotten : registry.sweep(now, GRACE_TICKS)) {
            FleetNotices.released(overworld, forgotten.released(), forgotten.record());
            // The flagship's record may already be null if it was forgotten in the same sweep.
            if (forgotten.followed() != null) {
                FleetNotices.brokeOff(overworld, forgotten.record(),
                    registry.coupler(forgotten.followed()));
            }
        }
    }

}
