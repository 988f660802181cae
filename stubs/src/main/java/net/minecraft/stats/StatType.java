// Stand-in for Minecraft: a kind of statistic, one stat per value (item, block, ...).
package net.minecraft.stats;

public final class StatType<T> {
    private final String name;

    public StatType(String name) { this.name = name; }

    public Stat<T> get(T value) { return new Stat<>(this, value); }

    public String getName() { return name; }
}
