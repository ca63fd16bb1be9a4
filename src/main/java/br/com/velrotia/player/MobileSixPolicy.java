/*
 * Static sizing and formatting helpers: a grid column count, rail and hero dimensions clamped to
 * fixed bounds, a playback percentage and initials from a name.
 */
package br.com.velrotia.player;

import java.util.Locale;

final class MobileSixPolicy {
    static int columns(int width) {
        // Width 700 gives 676/112 = 6, and width 200 gives 1, raised to 2.
        return Math.max(2, Math.min(6, (width - 24) / 112));
    }

    static int railWidth(int width, boolean landscape) {
        int maximum = landscape
                ? Math.min(240, ((width - 40) * 2) / 3)
                : Math.min(156, (width - 44) / 3);
        int minimum = landscape ? 148 : 104;
        // On narrow widths the minimum beats the cap, e.g. portrait width 300 gives 85, raised to
        // 104.
        return Math.max(minimum, maximum);
    }

    static int heroHeight(int width, int height) {
        int byWidth = width + 36;
        int byHeight = (height * 54) / 100;
        int value = Math.min(byWidth, byHeight);
        return Math.max(220, Math.min(450, value));
    }

    static int percent(long position, long duration) {
        // Returns -1 for a zero or negative duration instead of dividing by it.
        if (duration <= 0L) return -1;
        return (int) Math.max(0.0, Math.min(100.0, position * 100.0 / duration));
    }

    static String initials(String value) {
        if (value == null || value.trim().isEmpty()) return "?";
        String[] parts = value.trim().split("\\s+");
        String first = parts[0].substring(0, 1);
        String last = parts.length > 1
                ? parts[parts.length - 1].substring(0, 1)
                : "";
        // The root locale keeps uppercasing independent of the device language.
        return (first + last).toUpperCase(Locale.ROOT);
    }
}
