/*
 * Small pure rules for the player: normalizing search text, the retry and buffer choices for live
 * reconnects, and which saved position to resume from.
 */
package br.com.velrotia.player;

import java.text.Normalizer;
import java.util.Locale;
import java.util.regex.Pattern;

final class PlayerPerformance {
    private static final Pattern MARKS = Pattern.compile("\\p{M}+");
    static String search(String source) {
        // Decomposes accented letters and strips the marks, so "Ação" becomes "acao".
        return MARKS.matcher(Normalizer.normalize(source == null ? "" : source, Normalizer.Form.NFD))
                .replaceAll("").toLowerCase(Locale.ROOT).trim();
    }

    static boolean canRetry(boolean live, int reconnects, boolean visible, boolean allowed) {
        return live && reconnects < 1 && visible && allowed;
    }

    static int reconnectBuffer(int configured, int reconnects) {
        // After a first reconnect the buffer is at least 5000.
        return reconnects > 0 ? Math.max(configured, 5000) : configured;
    }

    static long resume(long saved, boolean series, long duration) {
        // -1 means start from the beginning; 60,000 ms saved in a 600,000 ms episode resumes, but
        // a position within 8 seconds of the end does not.
        return series && saved > 5000 && duration > 8000 && saved < duration - 8000 ? saved : -1;
    }
}
