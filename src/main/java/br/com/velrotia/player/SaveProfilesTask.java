/*
 * Defers a MainActivity.saveProfilesRemote call for a JSONArray of rows, with its revision, bearer
 * and slug strings and the captured generation. It forwards an onSaved callback for the target to
 * use.
 */
package br.com.velrotia.player;

import org.json.JSONArray;

/**
 * The Runnable passed in is handed on unchanged. Whether and when it runs is decided by the target,
 * not here.
 */
final class SaveProfilesTask implements Runnable {
    final MainActivity activity;
    final JSONArray rows;
    /**
     * revision and generation are both long, but the two Strings keep them apart, so only the
     * constructor call fixes which is which.
     */
    final long revision;
    final String bearer;
    final String slug;
    final long generation;
    final Runnable onSaved;

    SaveProfilesTask(MainActivity activity, JSONArray rows, long revision, String bearer, String slug, long generation, Runnable onSaved) {
        this.activity = activity;
        this.rows = rows;
        this.revision = revision;
        this.bearer = bearer;
        this.slug = slug;
        this.generation = generation;
        this.onSaved = onSaved;
    }

    @Override
    public void run() {
        // The JSONArray is passed as a reference.
        activity.saveProfilesRemote(rows, revision, bearer, slug, generation, onSaved);
    }
}
