/* Stand-in for the workflow host's API, which is not to be had here: only what the unit calls. */
package com.toolsonair.core.lib;

/**
 * Prints the host's log lines to the console.
 */
public class Logging {
    public static void info(String _message) {
        System.out.println("[INFO] " + _message);
    }

    public static void error(String _message) {
        System.out.println("[ERROR] " + _message);
    }

    public static void logException(Exception _exception) {
        error(String.valueOf(_exception));
    }
}
