// Stand-in for Brigadier: one completion: the text that replaces the input from a position on.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.Message;

public class Suggestion {
    private final int start;
    private final String text;
    private final Message tooltip;

    public Suggestion(int start, String text, Message tooltip) {
        this.start = start;
        this.text = text;
        this.tooltip = tooltip;
    }

    public int getStart() {
        return start;
    }

    public String getText() {
        return text;
    }

    public Message getTooltip() {
        return tooltip;
    }

    /** The input with this suggestion put in from its start position. */
    public String apply(String input) {
        return input.substring(0, Math.min(start, input.length())) + text;
    }

    @Override
    public String toString() {
        return text;
    }
}
