/*
 * Defers a call to MainActivity.acceptSection for one loaded section, carrying the generation and
 * run counters, a name array, the items and an error string.
 */
package br.com.velrotia.player;

import java.util.ArrayList;

/**
 * The String array and the list are held by reference, not copied, so later writes to them reach
 * the target.
 */
final class AcceptSectionTask implements Runnable {
    final MainActivity activity;
    final long generation;
    final long run;
    /**
     * Only element 0 is read, and only when run() executes, so the section name is whatever
     * part[0] holds then. An empty array throws ArrayIndexOutOfBoundsException at that point.
     */
    final String[] part;
    final ArrayList<MainActivity.Item> items;
    final String error;

    AcceptSectionTask(MainActivity activity, long generation, long run, String[] part, ArrayList<MainActivity.Item> items, String error) {
        this.activity = activity;
        this.generation = generation;
        this.run = run;
        this.part = part;
        this.items = items;
        this.error = error;
    }

    @Override
    public void run() {
        // The argument order follows the field order.
        activity.acceptSection(generation, run, part[0], items, error);
    }
}
