// Stand-in for Minecraft: a block's colour on maps.
package net.minecraft.world.level.material;

public class MapColor {
    // Declared before the colours, so they exist while the colours are made.
    private static final MapColor[] BY_ID = new MapColor[64];
    private static int made;
    public static final MapColor NONE = new MapColor(0), STONE = new MapColor(7368816), METAL = new MapColor(10987431),
            COLOR_PURPLE = new MapColor(8339378), COLOR_MAGENTA = new MapColor(11685080), COLOR_BLACK = new MapColor(1644825),
            COLOR_GRAY = new MapColor(5000268), COLOR_LIGHT_GRAY = new MapColor(10066329), DEEPSLATE = new MapColor(6579300),
            TERRACOTTA_PURPLE = new MapColor(7688030), WATER = new MapColor(4210943), COLOR_CYAN = new MapColor(5013401),
            WOOD = new MapColor(9402184), QUARTZ = new MapColor(16776437), GOLD = new MapColor(16445005), COLOR_BLUE = new MapColor(3361970);
    public final int col;
    /** Ids are handed out in the order colours are made; NONE is 0. At most 64, as the packed id keeps 6 bits. */
    public final int id;

    public MapColor(int col) {
        this.col = col;
        this.id = made++;
        BY_ID[id] = this;
    }

    /** The colour with that id, or NONE. */
    public static MapColor byId(int id) {
        MapColor colour = id >= 0 && id < BY_ID.length ? BY_ID[id] : null;
        return colour == null ? NONE : colour;
    }

    /** The id and brightness in one byte, as maps store them. */
    public byte getPackedId(Brightness brightness) {
        return (byte) (id << 2 | brightness.id & 3);
    }

    /** The four map shades, in id order. */
    public enum Brightness {
        LOW(0, 180), NORMAL(1, 220), HIGH(2, 255), LOWEST(3, 135);

        public final int id;
        public final int modifier;

        Brightness(int id, int modifier) {
            this.id = id;
            this.modifier = modifier;
        }

        public static Brightness byId(int id) {
            return values()[id & 3];
        }
    }
}
