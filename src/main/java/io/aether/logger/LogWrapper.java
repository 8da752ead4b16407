package io.aether.logger;

/**
 * Marks a task or callback wrapped to run inside a captured log context.
 */
public interface LogWrapper {
}
