// Stand-in for Ponder: a handle on an element a scene made, for later instructions.
package net.createmod.ponder.api.element;

public class ElementLink<T> {
    private final String name;

    public ElementLink(String name) { this.name = name; }

    @Override public String toString() { return name; }
}
