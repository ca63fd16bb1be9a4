/*
 * Defers a MainActivity.fetchGuide call for one Item and XC context, passing the dialog and
 * TextView meant for the result and the generation captured at construction.
 */
package br.com.velrotia.player;

import android.app.AlertDialog;
import android.widget.TextView;

/**
 * Holding the dialog and the TextView keeps both reachable for as long as this runnable is
 * referenced.
 */
final class FetchGuideTask implements Runnable {
    final MainActivity activity;
    final MainActivity.XC context;
    final MainActivity.Item item;
    final long generation;
    /**
     * Android views may be changed only on the thread that created their hierarchy, so work that
     * runs elsewhere has to post updates to box or text back to that thread.
     */
    final AlertDialog box;
    final TextView text;

    FetchGuideTask(MainActivity activity, MainActivity.XC context, MainActivity.Item item, long generation, AlertDialog box, TextView text) {
        this.activity = activity;
        this.context = context;
        this.item = item;
        this.generation = generation;
        this.box = box;
        this.text = text;
    }

    @Override
    public void run() {
        activity.fetchGuide(context, item, generation, box, text);
    }
}
