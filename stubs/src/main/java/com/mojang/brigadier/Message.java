// Stand-in for Brigadier: a text shown to the player (an error message or a tooltip).
package com.mojang.brigadier;

public interface Message {
    String getString();
}
