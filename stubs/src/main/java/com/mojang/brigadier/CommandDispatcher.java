// Replacement for Brigadier's CommandDispatcher: holds the command tree, parses and runs a command line, and completes one.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public final class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, null, s -> true, null);

    /** Adds a top-level command; registering the same name again merges the two trees. */
    public void register(LiteralArgumentBuilder<S> command) {
        root.addChild(command.build());
    }

    /**
     * Parses {@code input} (no leading slash) against the tree and runs the command of the node
     * where the input ends. Words are separated by single spaces; a literal matches a whole word
     * and is tried before its argument siblings; nodes whose requirement fails for {@code source}
     * are not there. Throws when no path through the tree takes the whole line to a node with a
     * command; the error is the one found furthest into the line (cursor 0: unknown command).
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        Failure failure = new Failure();
        Match<S> match = parse(root, input, 0, source, new LinkedHashMap<>(), failure);
        if (match == null) throw new CommandSyntaxException(failure.message, input, failure.cursor);
        return match.node().getCommand().run(new CommandContext<>(source, input, match.arguments()));
    }

    private Match<S> parse(CommandNode<S> node, String input, int pos, S source,
                           Map<String, Object> arguments, Failure failure) {
        if (pos == input.length()) {
            if (node != root && node.getCommand() != null) return new Match<>(node, arguments);
            failure.note(pos, "Unknown or incomplete command");
            return null;
        }
        if (node != root) {
            if (input.charAt(pos) != ' ') {
                failure.note(pos, "Expected whitespace to end one argument, but found trailing data");
                return null;
            }
            pos++;
        }
        int end = input.indexOf(' ', pos);
        String word = input.substring(pos, end < 0 ? input.length() : end);
        CommandNode<S> literal = visibleLiteral(node, word, source);
        // A child's redirect is never followed here, while Brigadier continues parsing at the
        // redirect target.
        if (literal != null) return parse(literal, input, pos + word.length(), source, arguments, failure);

        for (CommandNode<S> child : node.getChildren()) {
            if (child.isLiteral() || !child.canUse(source)) continue;
            StringReader reader = new StringReader(input, pos);
            Object value;
            try {
                value = child.getType().parse(reader);
            } catch (CommandSyntaxException e) {
                failure.note(e.getCursor(), e.getRawMessage());
                continue;
            }
            Map<String, Object> next = new LinkedHashMap<>(arguments);
            next.put(child.getName(), value);
            Match<S> match = parse(child, input, reader.getCursor(), source, next, failure);
            if (match != null) return match;
        }
        failure.note(pos, node == root ? "Unknown command '" + word + "'" : "Incorrect argument for command");
        return null;
    }

    /**
     * Completions for the last word of {@code input} (for a greedy argument, for the rest of the
     * line): literal names that start with it, and what the arguments' suggestion providers offer.
     */
    public CompletableFuture<Suggestions> getCompletionSuggestions(String input, S source) {
        List<Suggestions> found = new ArrayList<>();
        complete(root, input, 0, source, new LinkedHashMap<>(), found);
        int start = input.length();
        if (!found.isEmpty()) start = found.stream().mapToInt(Suggestions::getStart).max().getAsInt();
        List<String> texts = new ArrayList<>();
        for (Suggestions s : found) {
            // Suggestions starting anywhere else are dropped here. Brigadier instead widens them
            // all to one shared range.
            if (s.getStart() != start) continue;
            // Kept in the order found, unsorted, unlike Brigadier, which sorts the merged
            // suggestions.
            for (String t : s.getList()) if (!texts.contains(t)) texts.add(t);
        }
        return CompletableFuture.completedFuture(new Suggestions(start, texts));
    }

    private void complete(CommandNode<S> node, String input, int pos, S source,
                          Map<String, Object> arguments, List<Suggestions> found) {
        if (node != root) {
            if (pos >= input.length() || input.charAt(pos) != ' ') return;
            pos++;
        }
        String rest = input.substring(pos);
        int space = rest.indexOf(' ');
        if (space >= 0) {
            CommandNode<S> literal = visibleLiteral(node, rest.substring(0, space), source);
            if (literal != null) {
                complete(literal, input, pos + space, source, arguments, found);
                return;
            }
        }
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(source)) continue;
            if (child.isLiteral()) {
                if (space < 0 && child.getName().startsWith(rest)) found.add(new Suggestions(pos, List.of(child.getName())));
                continue;
            }
            if ((space < 0 || child.getType().isGreedy()) && child.getSuggestions() != null) {
                try {
                    found.add(child.getSuggestions()
                            .getSuggestions(new CommandContext<>(source, input, arguments), new SuggestionsBuilder(input, pos))
                            .join());
                } catch (CommandSyntaxException ignored) {
                    // A provider that cannot read the line offers nothing.
                }
            }
            if (space >= 0) {
                StringReader reader = new StringReader(input, pos);
                try {
                    Object value = child.getType().parse(reader);
                    Map<String, Object> next = new LinkedHashMap<>(arguments);
                    next.put(child.getName(), value);
                    complete(child, input, reader.getCursor(), source, next, found);
                } catch (CommandSyntaxException ignored) {
                    // This argument does not fit the typed text, so nothing below it applies.
                }
            }
        }
    }

    private CommandNode<S> visibleLiteral(CommandNode<S> node, String word, S source) {
        for (CommandNode<S> child : node.getChildren()) {
            if (child.isLiteral() && child.getName().equals(word) && child.canUse(source)) return child;
        }
        return null;
    }

    private record Match<S>(CommandNode<S> node, Map<String, Object> arguments) {}

    /** The error found furthest into the line. */
    private static final class Failure {
        int cursor = -1;
        String message = "Unknown command";

        void note(int at, String why) {
            if (at > cursor) {
                cursor = at;
                message = why;
            }
        }
    }
}
