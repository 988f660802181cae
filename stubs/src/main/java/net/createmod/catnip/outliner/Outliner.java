// Stand-in for Catnip: outlines shown in the world, by slot; a new outline in a slot replaces the old one.
package net.createmod.catnip.outliner;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.phys.AABB;

public class Outliner {
    private static final Outliner INSTANCE = new Outliner();

    private final Map<Object, Outline> outlines = new LinkedHashMap<>();

    public static Outliner getInstance() { return INSTANCE; }

    public Outline showAABB(Object slot, AABB box) {
        Outline outline = new Outline(box);
        outlines.put(slot, outline);
        return outline;
    }

    /** The outlines shown now, by slot. */
    public Map<Object, Outline> outlines() { return outlines; }

    public static final class Outline {
        private final AABB box;
        private int colour = 0xFFFFFF;
        private float lineWidth = 1 / 32f;

        Outline(AABB box) { this.box = box; }

        public Outline colored(int colour) { this.colour = colour; return this; }
        public Outline lineWidth(float width) { this.lineWidth = width; return this; }

        public AABB box() { return box; }
        public int colour() { return colour; }
        public float width() { return lineWidth; }
    }
}
