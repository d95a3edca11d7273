package com.taboola.android.integration_verifier.routing.handlers.outputs;

/**
 * Handed to ConsoleOutputHandler; no line reads or writes it yet.
 */
public final class ConsoleOutputStore {
}
