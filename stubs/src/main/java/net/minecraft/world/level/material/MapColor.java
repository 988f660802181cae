// Stand-in for Minecraft: a block's colour on maps.
package net.minecraft.world.level.material;

public class MapColor {
    public static final MapColor NONE = new MapColor(0), STONE = new MapColor(7368816), METAL = new MapColor(10987431),
            COLOR_PURPLE = new MapColor(8339378), COLOR_MAGENTA = new MapColor(11685080), COLOR_BLACK = new MapColor(1644825),
            COLOR_GRAY = new MapColor(5000268), COLOR_LIGHT_GRAY = new MapColor(10066329), DEEPSLATE = new MapColor(6579300),
            TERRACOTTA_PURPLE = new MapColor(7688030), WATER = new MapColor(4210943), COLOR_CYAN = new MapColor(5013401),
            WOOD = new MapColor(9402184), QUARTZ = new MapColor(16776437), GOLD = new MapColor(16445005), COLOR_BLUE = new MapColor(3361970);
    public final int col;

    public MapColor(int col) { this.col = col; }
}
