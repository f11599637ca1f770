/*
 * Walks a throwable's chain of causes to find the first cause of a given class, or the deepest
 * cause.
 */
package com.ca.gateway.rest.api;

/**
 * Helpers for walking exception causes.
 */
public class ExceptionUtils {
    public static boolean causedBy(Throwable t, Class<? extends Throwable> type) {
        return getCauseIfCausedBy(t, type) != null;
    }

    public static <T extends Throwable> T getCauseIfCausedBy(Throwable t, Class<T> type) {
        // The throwable passed in is checked first, so it can match itself. A cause that points to
        // itself ends the walk instead of looping.
        for (Throwable c = t; c != null; c = c.getCause() == c ? null : c.getCause()) {
            if (type.isInstance(c)) {
                return type.cast(c);
            }
        }
        return null;
    }

    public static Throwable unnestToRoot(Throwable t) {
        Throwable root = t;
        // Stops at the last cause that differs from its holder. A null t throws
        // NullPointerException here, while getCauseIfCausedBy returns null for it.
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        return root;
    }
}
