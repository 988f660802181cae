// Stand-in for Blaze3D: a vertex layout, by name and its elements; and the primitive modes.
package com.mojang.blaze3d.vertex;

import java.util.List;

public record VertexFormat(String name, List<String> elements) {
    public enum Mode {
        LINES, LINE_STRIP, DEBUG_LINES, DEBUG_LINE_STRIP, TRIANGLES, TRIANGLE_STRIP, TRIANGLE_FAN, QUADS
    }

    /** Bytes a vertex takes: position 12, UV0 8, normal 4 (padded), colour and the packed UVs 4 each. */
    public int getVertexSize() {
        int size = 0;
        for (String e : elements) size += switch (e) {
            case "Position" -> 12;
            case "UV0" -> 8;
            default -> 4;
        };
        return size;
    }
}
