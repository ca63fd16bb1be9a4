/*
 * Pure helpers that convert between playback time and a 0 to 1000 seek-bar scale, and format times
 * as m:ss or h:mm:ss.
 */
package br.com.velrotia.player;

import java.util.Locale;

final class OfflinePlaybackUi {
    static long clampTime(long time, long duration) {
        return Math.max(0, Math.min(time, Math.max(0, duration)));
    }

    static int progress(long time, long duration) {
        // 30,000 ms of 120,000 ms gives 250; a duration of zero or less gives 0 instead of
        // dividing.
        return duration <= 0 ? 0 : (int) Math.round(clampTime(time, duration) * 1000d / duration);
    }

    static long position(int progress, long duration) {
        return duration <= 0 ? 0 : Math.round(Math.max(0, Math.min(1000, progress)) * duration / 1000d);
    }

    static String clock(long milliseconds) {
        long value = Math.max(0, milliseconds) / 1000;
        return value >= 3600
                ? String.format(Locale.ROOT, "%d:%02d:%02d", value / 3600, value / 60 % 60, value % 60)
                : String.format(Locale.ROOT, "%d:%02d", value / 60, value % 60);
    }
}
