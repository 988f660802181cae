// Stand-in for Sable: a read-only box of whole blocks, inclusive at both ends.
package dev.ryanhcode.sable.companion.math;

public interface BoundingBox3ic {
    int minX();
    int minY();
    int minZ();
    int maxX();
    int maxY();
    int maxZ();
}
