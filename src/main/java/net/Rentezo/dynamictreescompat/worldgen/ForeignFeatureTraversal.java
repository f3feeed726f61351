/*
 * Turns a supplied stream of features into a list and rejects chains longer than 4096 entries.
 */
package net.Rentezo.dynamictreescompat.worldgen;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Stream;

final class ForeignFeatureTraversal {
    private static final int MAX_FEATURES = 4096;

    private ForeignFeatureTraversal() {
    }

    /**
     * Catches failures from collect, including its over-limit error, passes them to the diagnostic
     * and returns an empty list.
     */
    static <T> List<T> collectSafely(Supplier<Stream<T>> source, Consumer<Throwable> diagnostic) {
        try {
            return collect(source);
        } catch (RuntimeException | StackOverflowError | LinkageError failure) {
            diagnostic.accept(failure);
            return List.of();
        }
    }

    static <T> List<T> collect(Supplier<Stream<T>> source) {
        try (Stream<T> stream = source.get()) {
            // Reading one item past the limit detects an overlong chain without draining it: 4097
            // items means throw. The stream is closed either way.
            List<T> chain = stream.limit(MAX_FEATURES + 1L).toList();
            if (chain.size() > MAX_FEATURES) {
                throw new IllegalStateException("Foreign feature chain exceeds " + MAX_FEATURES + " entries");
            }
            return chain;
        }
    }
}
