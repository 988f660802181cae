// Stand-in for Minecraft: how far the frame is between two ticks; the stand-in draws on the tick.
package net.minecraft.client;

public interface DeltaTracker {
    DeltaTracker ZERO = new DeltaTracker() { };

    default float getGameTimeDeltaPartialTick(boolean ignoreFrozen) { return 0F; }
    default float getGameTimeDeltaTicks() { return 1F; }
    default float getRealtimeDeltaTicks() { return 1F; }
}
