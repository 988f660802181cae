// Stand-in for Ponder: the colours a scene's text and outlines take.
package net.createmod.ponder.api;

public enum PonderPalette {
    WHITE, BLACK, RED, GREEN, BLUE, SLOW, MEDIUM, FAST, INPUT, OUTPUT
}
