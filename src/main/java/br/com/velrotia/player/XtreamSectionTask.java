/*
 * Defers a MainActivity.loadXtreamSection call for one section on an XC server, carrying the
 * generation and run counters, the section array, a restoring flag and an identity string.
 */
package br.com.velrotia.player;

/**
 * Two booleans sit apart at positions 4 and 6. Confusing them changes behaviour without a compile
 * error.
 */
final class XtreamSectionTask implements Runnable {
    final MainActivity activity;
    final long generation;
    final long run;
    final String[] part;
    final boolean restoring;
    final String identity;
    final boolean allowExpired;
    final MainActivity.XC server;

    /**
     * The constructor stores its arguments without checks, so a null part or server is kept and
     * reaches the target as null.
     */
    XtreamSectionTask(MainActivity activity, long generation, long run, String[] part, boolean restoring, String identity, boolean allowExpired, MainActivity.XC server) {
        this.activity = activity;
        this.generation = generation;
        this.run = run;
        this.part = part;
        this.restoring = restoring;
        this.identity = identity;
        this.allowExpired = allowExpired;
        this.server = server;
    }

    @Override
    public void run() {
        // The array is passed by reference. The target sees its current contents.
        activity.loadXtreamSection(generation, run, part, restoring, identity, server);
    }
}
