// Stand-in for Brigadier: a list of completions for some input.
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class Suggestions {
    private static final Suggestions EMPTY = new Suggestions(List.of());

    private final List<Suggestion> list;

    public Suggestions(List<Suggestion> list) {
        this.list = List.copyOf(list);
    }

    public List<Suggestion> getList() {
        return list;
    }

    public boolean isEmpty() {
        return list.isEmpty();
    }

    public static CompletableFuture<Suggestions> empty() {
        return CompletableFuture.completedFuture(EMPTY);
    }

    /** All suggestions of several lists, each text once, sorted case-insensitively. */
    public static Suggestions merge(String command, Collection<Suggestions> input) {
        // The command argument is ignored and the first suggestion per text wins, where real
        // Brigadier first widens each suggestion to one shared range built from command.
        Map<String, Suggestion> byText = new LinkedHashMap<>();
        for (Suggestions suggestions : input) {
            for (Suggestion suggestion : suggestions.getList()) {
                byText.putIfAbsent(suggestion.getText(), suggestion);
            }
        }
        List<Suggestion> merged = new ArrayList<>(byText.values());
        merged.sort((a, b) -> a.getText().compareToIgnoreCase(b.getText()));
        return new Suggestions(merged);
    }

    @Override
    public String toString() {
        return "Suggestions" + list;
    }
}
