/*
 * Collects checks in insertion order and runs them against one context. The exception from the
 * first failing check is thrown, and the checks after it are skipped.
 */
package com.adventnet.zoho.db.onpremise.ha.action.manager;

import java.util.LinkedList;
import java.util.function.Predicate;
import java.util.function.Supplier;

public class PredicateChain<T> {
    private final LinkedList<PredicateCheck<T>> checks = new LinkedList<>();

    private static class PredicateCheck<T> {
        final Predicate<T> predicate;
        final Supplier<Exception> exceptionSupplier;

        PredicateCheck(Predicate<T> predicate, Supplier<Exception> exceptionSupplier) {
            this.predicate = predicate;
            this.exceptionSupplier = exceptionSupplier;
        }
    }

    public PredicateChain<T> check(Predicate<T> predicate, Supplier<Exception> exceptionSupplier) {
        checks.addLast(new PredicateCheck<>(predicate, exceptionSupplier));
        return this;
    }

    /**
     * An empty chain passes. Each supplier runs only when its predicate fails, and a supplier
     * returning null makes the throw raise NullPointerException.
     */
    public void execute(T context) throws Exception {
        for (PredicateCheck<T> check : checks) {
            if (!check.predicate.test(context)) {
                throw check.exceptionSupplier.get();
            }
        }
    }

    public static <T> PredicateChain<T> create() {
        return new PredicateChain<>();
    }
}
