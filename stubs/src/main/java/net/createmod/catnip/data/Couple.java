// Stand-in for Catnip: a pair of two things of one type.
package net.createmod.catnip.data;

public class Couple<T> {
    private T first;
    private T second;

    protected Couple(T first, T second) {
        this.first = first;
        this.second = second;
    }

    public static <T> Couple<T> create(T first, T second) { return new Couple<>(first, second); }

    public T getFirst() { return first; }
    public T getSecond() { return second; }
    public T get(boolean first) { return first ? this.first : second; }
    public void set(boolean first, T value) { if (first) this.first = value; else second = value; }
    public Couple<T> swap() { return new Couple<>(second, first); }

    @Override public boolean equals(Object o) {
        return o instanceof Couple<?> c && java.util.Objects.equals(first, c.first) && java.util.Objects.equals(second, c.second);
    }

    @Override public int hashCode() { return java.util.Objects.hash(first, second); }

    @Override public String toString() { return "(" + first + ", " + second + ")"; }
}
