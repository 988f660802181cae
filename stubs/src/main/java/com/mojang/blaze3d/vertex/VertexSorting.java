// Stand-in for Blaze3D: how a batch's quads are ordered before drawing (nothing is drawn here).
package com.mojang.blaze3d.vertex;

public interface VertexSorting {
    VertexSorting DISTANCE_TO_ORIGIN = new VertexSorting() { };
    VertexSorting ORTHOGRAPHIC_Z = new VertexSorting() { };
}
