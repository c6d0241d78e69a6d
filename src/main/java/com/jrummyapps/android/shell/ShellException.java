package com.jrummyapps.android.shell;

/**
 * Thrown when a shell command can't be run.
 */
public class ShellException extends Exception {
}
