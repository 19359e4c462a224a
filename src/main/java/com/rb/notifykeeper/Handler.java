/*
 * Holds one volatile boolean that the list screens flip as they come and go, so a write on one
 * thread is visible to reads on others.
 */
package com.rb.notifykeeper;

/**
 * Process-wide flag set by the list screens: true while a screen showing notifications is in
 * front, false when it goes away.
 */
public class Handler {
    private static volatile boolean highPriorityView;

    public static void setHighPriorityView(boolean highPriorityView) {
        Handler.highPriorityView = highPriorityView;
    }
}
