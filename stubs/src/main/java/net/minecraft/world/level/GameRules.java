// Stand-in for Minecraft: the world's game rules (the boolean rules the mod reads).
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.server.MinecraftServer;

public class GameRules {
    public static final Key<BooleanValue> RULE_WEATHER_CYCLE = new Key<>("doWeatherCycle", true);

    private final Map<Key<BooleanValue>, BooleanValue> values = new HashMap<>();

    public BooleanValue getRule(Key<BooleanValue> key) {
        return values.computeIfAbsent(key, k -> new BooleanValue(k.initial()));
    }

    public boolean getBoolean(Key<BooleanValue> key) { return getRule(key).get(); }

    public record Key<T>(String id, boolean initial) {
    }

    public static class BooleanValue {
        private boolean value;

        BooleanValue(boolean value) { this.value = value; }

        public boolean get() { return value; }
        /**
         * The server is ignored, so no change listener runs as it does in Minecraft.
         */
        public void set(boolean value, MinecraftServer server) { this.value = value; }
    }
}
