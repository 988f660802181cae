package uk.co.quaronix.aerowarptics.weather;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import uk.co.quaronix.aerowarptics.network.AWNetwork;
import uk.co.quaronix.aerowarptics.network.ClientboundRiftStormPacket;
import uk.co.quaronix.aerowarptics.trace.Trace;

/**
 * The rift storm's cycle, kept on the overworld: long calms, then a storm that rages a few
 * minutes over every level with an open sky. A Stormglass calls one early. Each player is told
 * whether a storm rages over them and what the glass reads, whenever that changes.
 */
@EventBusSubscriber(modid = "aerowarptics")
public class RiftStorm extends SavedData {
    private static final String FILE_ID = "aerowarptics_rift_storm";

    /** Calm between natural storms: three to seven in-game days. */
    private static final int LEAST_CALM = 72_000;
    private static final int MOST_CALM = 168_000;
    /** A storm rages three to six minutes. */
    private static final int LEAST_RAGE = 3_600;
    private static final int MOST_RAGE = 7_200;
    /** The least calm after a storm before another may be called: five minutes. */
    private static final int CALL_COOLDOWN = 6_000;

    /** What each player last heard, so a packet goes out only when it changes. */
    private static final Map<UUID, ClientboundRiftStormPacket> HEARD = new HashMap<>();

    private boolean raging;
    /** Ticks left of the storm, or of the calm before the next one; negative until first rolled. */
    private int ticksLeft = -1;
    /** Game time the last storm ended, or negative when none has. */
    private long lastEnded = -1L;

    private static SavedData.Factory<RiftStorm> factory() {
        return new SavedData.Factory<>(RiftStorm::new, RiftStorm::load, null);
    }

    private static RiftStorm get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(factory(), FILE_ID);
    }

    /** Calls a storm for the player, if nothing stands in the way; says what came of it. */
    public static StormForecast.Call call(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        ServerLevel overworld = level.getServer().overworld();
        RiftStorm storm = get(level.getServer());
        long since = storm.lastEnded < 0L ? -1L : overworld.getGameTime() - storm.lastEnded;
        // A player who may not change the world may not call a storm over it either.
        StormForecast.Call result = StormForecast.call(player.mayBuild(), openSky(level), storm.raging,
                cycling(level), since, CALL_COOLDOWN);
        if (result == StormForecast.Call.CALLED) {
            storm.begin(overworld, "called by " + player.getGameProfile().getName());
        }
        return result;
    }

    /** Whether a rift storm rages over this level: one is raging and the level has an open sky. */
    public static boolean ragingOver(ServerLevel level) {
        return openSky(level) && get(level.getServer()).raging;
    }

    /** What a Stormglass reads in this level. */
    private static StormForecast.Reading reading(ServerLevel level) {
        RiftStorm storm = get(level.getServer());
        return StormForecast.read(ragingOver(level), openSky(level), cycling(level), storm.raging ? 0 : storm.ticksLeft);
    }

    /** Storms rage only where there is weather: under skylight and no ceiling. */
    private static boolean openSky(ServerLevel level) {
        return level.dimensionType().hasSkyLight() && !level.dimensionType().hasCeiling();
    }

    /** The storm cycle runs with the weather cycle. */
    private static boolean cycling(ServerLevel level) {
        return level.getGameRules().getBoolean(GameRules.RULE_WEATHER_CYCLE);
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        ServerLevel overworld = server.overworld();
        if (overworld == null) return;
        RiftStorm storm = get(server);
        if (cycling(overworld)) storm.tick(overworld);
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            ClientboundRiftStormPacket news = new ClientboundRiftStormPacket(ragingOver(player.serverLevel()),
                    reading(player.serverLevel()).ordinal());
            if (!news.equals(HEARD.put(player.getUUID(), news))) AWNetwork.sendTo(player, news);
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        HEARD.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Static, so it would otherwise carry over into the next server started in this process.
        HEARD.clear();
    }

    private void tick(ServerLevel overworld) {
        if (ticksLeft < 0) {
            ticksLeft = roll(overworld, LEAST_CALM, MOST_CALM);
        } else if (--ticksLeft <= 0) {
            if (raging) end(overworld);
            else begin(overworld, "came in");
        }
        setDirty();
    }

    private void begin(ServerLevel overworld, String why) {
        raging = true;
        ticksLeft = roll(overworld, LEAST_RAGE, MOST_RAGE);
        setDirty();
        Trace.log("storm", "a rift storm rages ({}) for {} ticks", why, ticksLeft);
    }

    private void end(ServerLevel overworld) {
        raging = false;
        lastEnded = overworld.getGameTime();
        ticksLeft = roll(overworld, LEAST_CALM, MOST_CALM);
        setDirty();
        Trace.log("storm", "the rift storm blew out; the next in {} ticks", ticksLeft);
    }

    private static int roll(ServerLevel level, int least, int most) {
        return RiftStormRules.roll(least, most, level.getRandom().nextDouble());
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putBoolean("Raging", raging);
        tag.putInt("TicksLeft", ticksLeft);
        tag.putLong("LastEnded", lastEnded);
        return tag;
    }

    private static RiftStorm load(CompoundTag tag, HolderLookup.Provider registries) {
        RiftStorm storm = new RiftStorm();
        storm.raging = tag.getBoolean("Raging");
        storm.ticksLeft = tag.getInt("TicksLeft");
        storm.lastEnded = tag.getLong("LastEnded");
        return storm;
    }
}
