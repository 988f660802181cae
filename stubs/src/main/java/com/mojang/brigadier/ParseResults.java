// Stand-in for Brigadier: the outcome of parsing a command line, ready to execute or to complete.
package com.mojang.brigadier;

import java.util.Collections;
import java.util.Map;

import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

public class ParseResults<S> {
    private final CommandContextBuilder<S> context;
    private final ImmutableStringReader reader;
    private final Map<CommandNode<S>, CommandSyntaxException> exceptions;

    public ParseResults(CommandContextBuilder<S> context, ImmutableStringReader reader,
            Map<CommandNode<S>, CommandSyntaxException> exceptions) {
        this.context = context;
        this.reader = reader;
        this.exceptions = exceptions;
    }

    public CommandContextBuilder<S> getContext() {
        return context;
    }

    /** Positioned where parsing stopped; anything left to read was not understood. */
    public ImmutableStringReader getReader() {
        return reader;
    }

    /** Why each child tried at the stopping point failed. */
    public Map<CommandNode<S>, CommandSyntaxException> getExceptions() {
        return Collections.unmodifiableMap(exceptions);
    }
}
