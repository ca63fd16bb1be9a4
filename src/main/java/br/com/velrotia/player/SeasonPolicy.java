package br.com.velrotia.player;

import java.util.Locale;

/**
 * Normalizes provider season metadata for stable ordering. Regular numbered
 * seasons come first, followed by season 0, then unknown seasons.
 */
final class SeasonPolicy {
    static int rank(int season) {
        if (season > 0) return season;
        // Season 0 ranks after every positive season, and all negative seasons tie for last.
        return season == 0 ? Integer.MAX_VALUE - 1 : Integer.MAX_VALUE;
    }

    static int compare(int first, int second) {
        return Integer.compare(rank(first), rank(second));
    }

    static String label(int season) {
        if (season == 0) return "Especiais";
        return season < 0 ? "Temporada não informada" : "Temporada " + season;
    }

    static int number(String value, int fallback) {
        try {
            // Null input throws on trim and is caught, so null, blank or unparsable values return
            // fallback.
            int season = Integer.parseInt(value.trim());
            // Negative parsed values also fall back, so only zero or positive seasons are
            // returned.
            return season >= 0 ? season : fallback;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /** Returns "mp4" when no extension is given, and null for values that are not a short alphanumeric extension. */
    static String extension(String value) {
        if (value == null || value.trim().isEmpty() || "null".equalsIgnoreCase(value.trim())) return "mp4";
        String clean = value.trim();
        // A single leading dot is dropped, so ".MKV" yields "mkv".
        if (clean.startsWith(".")) clean = clean.substring(1);
        return clean.matches("[a-zA-Z0-9]{1,8}") ? clean.toLowerCase(Locale.ROOT) : null;
    }
}
