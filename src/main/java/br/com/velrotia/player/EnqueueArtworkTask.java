/*
 * Defers one MainActivity.enqueueArtwork call for an artwork URL and its waiter, with the
 * generation and retry count fixed at construction.
 */
package br.com.velrotia.player;

/**
 * Same fields as RetryWaiterTask and RetryArtworkTask. Only the target differs.
 */
final class EnqueueArtworkTask implements Runnable {
    final MainActivity activity;
    final String url;
    final MainActivity.ArtWaiter waiter;
    final long generation;
    /**
     * retry is final, so a task stands for one attempt number, and a different count needs a new
     * task.
     */
    final int retry;

    EnqueueArtworkTask(MainActivity activity, String url, MainActivity.ArtWaiter waiter, long generation, int retry) {
        this.activity = activity;
        this.url = url;
        this.waiter = waiter;
        this.generation = generation;
        this.retry = retry;
    }

    @Override
    public void run() {
        activity.enqueueArtwork(url, waiter, generation, retry);
    }
}
