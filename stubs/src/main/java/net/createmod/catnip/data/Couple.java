// Stand-in for Catnip: a pair of two things of one type.
package net.createmod.catnip.data;

public class Couple<T> {
    private final T first;
    private final T second;

    protected Couple(T first, T second) {
        this.first = first;
        this.second = second;
    }

    public static <T> Couple<T> create(T first, T second) { return new Couple<>(first, second); }

    public T getFirst() { return first; }
    public T getSecond() { return second; }

    @Override public boolean equals(Object o) {
        return o instanceof Couple<?> c && java.util.Objects.equals(first, c.first) && java.util.Objects.equals(second, c.second);
    }

    @Override public int hashCode() { return java.util.Objects.hash(first, second); }

    @Override public String toString() { return "(" + first + ", " + second + ")"; }
}
