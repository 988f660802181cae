// Stand-in for Ponder: a part of the scene's world that moves on its own.
package net.createmod.ponder.api.element;

public interface WorldSectionElement {
}
