// Stand-in for Brigadier's CommandDispatcher: a tree of literal and argument nodes that parses and runs commands.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S, ?>> roots = new CopyOnWriteArrayList<>();

    public void register(LiteralArgumentBuilder<S> command) {
        // Registering a name twice adds a second root that the first shadows; Brigadier merges
        // same-named literals into one node.
        roots.add(command);
    }

    /** Whether a root command of this name is registered. */
    public boolean knows(String name) {
        return roots.stream().anyMatch(r -> r instanceof LiteralArgumentBuilder<?> l && l.getLiteral().equals(name));
    }

    /** Walks the tree token by token; a node whose requirement fails is not there for this source. */
    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> args = new HashMap<>();
        List<ArgumentBuilder<S, ?>> level = roots;
        ArgumentBuilder<S, ?> node = null;
        for (String token : input.trim().split(" +")) {
            ArgumentBuilder<S, ?> next = null;
            CommandSyntaxException error = null;
            for (ArgumentBuilder<S, ?> child : level) {
                if (!child.getRequirement().test(source)) continue;
                try {
                    if (child.accepts(token, args)) {
                        next = child;
                        break;
                    }
                } catch (CommandSyntaxException e) {
                    error = e;
                }
            }
            if (next == null) throw error != null ? error : unknown(input);
            node = next;
            level = next.getArguments();
        }
        if (node == null || node.getCommand() == null) throw unknown(input);
        return node.getCommand().run(new CommandContext<>(source, args));
    }

    private static CommandSyntaxException unknown(String input) {
        return new CommandSyntaxException("Unknown or incomplete command: " + input.trim());
    }
}
