// Stand-in for Minecraft: one statistic, a kind and the value it counts.
package net.minecraft.stats;

public record Stat<T>(StatType<T> type, T value) {
}
