// Stand-in for Minecraft: a list with no null entries.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Collections;

public class NonNullList<E> extends ArrayList<E> {
    public static <E> NonNullList<E> create() { return new NonNullList<>(); }

    public static <E> NonNullList<E> withSize(int size, E fill) {
        NonNullList<E> l = new NonNullList<>();
        l.addAll(Collections.nCopies(size, fill));
        return l;
    }
}
