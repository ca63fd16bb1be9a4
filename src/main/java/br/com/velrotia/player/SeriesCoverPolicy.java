/*
 * Holds stateless rules for series covers: splitting a stream URL into base, user and password,
 * picking a thumbnail shared by most episodes, checking poster paths and image sizes, and matching
 * titles. Title matching chains normalizedTitle into searchTitle and titleYear, which
 * matchesExternal compares.
 */
package br.com.velrotia.player;

import java.net.URI;
import java.net.URLDecoder;
import java.text.Normalizer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Pure rules for choosing and validating series covers. */
final class SeriesCoverPolicy {
    /**
     * Group 1 is the path before /series/, groups 2 and 3 the raw user and password, and the path
     * must end in a numeric id with an optional extension.
     */
    static final Pattern STREAM = Pattern.compile("(?i)^(.*)/series/([^/]+)/([^/]+)/(\\d{1,20})(?:\\.[a-z0-9]{1,8})?/?$");
    static final Pattern EPISODE_ART = Pattern.compile("(?i)(?:^|[/_\\-. ])(?:episode|episodio|episódio|s\\d{1,3}e\\d{1,4}|t\\d{1,3}e\\d{1,4}|still)(?:[/_\\-. ]|\\d|$)");

    static String[] endpoint(String url) {
        try {
            URI u = new URI(url);
            if (!"http".equalsIgnoreCase(u.getScheme()) && !"https".equalsIgnoreCase(u.getScheme())) return null;
            if (u.getHost() == null || u.getUserInfo() != null) return null;
            Matcher m = STREAM.matcher(u.getRawPath());
            if (!m.matches()) return null;
            // Plus signs become %2B first so URLDecoder keeps them instead of turning them into
            // spaces.
            String user = URLDecoder.decode(m.group(2).replace("+", "%2B"), "UTF-8");
            String pass = URLDecoder.decode(m.group(3).replace("+", "%2B"), "UTF-8");
            // Credentials must be non-empty single path segments.
            if (user.isEmpty() || pass.isEmpty() || user.contains("/") || pass.contains("/")) return null;
            // Yields {base, user, pass}; base is the scheme, the raw host and port, and the path
            // prefix.
            return new String[]{u.getScheme() + "://" + u.getRawAuthority() + m.group(1), user, pass};
        } catch (Exception ignored) { return null; }
    }

    static String shared(List<String> images, List<String> episodeKeys) {
        Map<String, Set<String>> coverEpisodes = new HashMap<>();
        Set<String> episodes = new HashSet<>();
        // Extra entries in the longer list are ignored.
        int count = Math.min(images.size(), episodeKeys.size());
        for (int i = 0; i < count; i++) {
            String image = images.get(i), key = episodeKeys.get(i);
            if (image == null || image.trim().isEmpty() || key == null || key.isEmpty()) continue;
            image = image.trim();
            episodes.add(key);
            // Episode-like art still counts toward the episode total but can never be the shared
            // cover.
            if (EPISODE_ART.matcher(image).find()) continue;
            Set<String> covered = coverEpisodes.get(image);
            if (covered == null) coverEpisodes.put(image, covered = new HashSet<>());
            covered.add(key);
        }
        // Example: a best cover on 3 of 4 episodes gives 12 >= 12 and is returned; 2 of 4 gives 8
        // < 12, so null.
        String best = null;
        int bestCount = 0;
        for (Map.Entry<String, Set<String>> entry : coverEpisodes.entrySet()) {
            if (entry.getValue().size() > bestCount) { best = entry.getKey(); bestCount = entry.getValue().size(); }
        }
        // A thumbnail counts as shared only when it covers at least two distinct episodes
        // and at least three quarters of all observed episodes.
        return bestCount >= 2 && bestCount * 4 >= episodes.size() * 3 ? best : null;
    }

    /** TMDb poster paths. */
    static boolean tmdbPath(String path) {
        // Extensions must be lowercase, since matches is case-sensitive.
        return path != null && path.matches("/[A-Za-z0-9_-]{16,64}\\.(?:jpg|jpeg|png|webp)");
    }

    /**
     * Strips accents via NFD, lowercases, drops a leading series label and language or quality
     * tags, then collapses punctuation and spaces; null gives empty.
     */
    static String normalizedTitle(String title) {
        if (title == null) return "";
        return Normalizer.normalize(title, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT)
                .replaceAll("^(?:series?|seriados?)\\s*[|:-]\\s*", "")
                .replaceAll("\\s*\\[(?:l|d|dub|leg|legendado|dublado|dual|hd|fhd|4k)\\]\\s*", " ")
                .replaceAll("\\s*\\((?:dub|leg|legendado|dublado|dual|hd|fhd|4k)\\)\\s*", " ")
                .replaceAll("[\\p{Punct}\\s]+", " ").trim();
    }

    static String searchTitle(String title) {
        String normalized = normalizedTitle(title);
        // Drops a trailing 19xx or 20xx year: "Dark (2017)" normalizes to "dark 2017" and searches
        // as "dark".
        return normalized.replaceAll("\\s+(?:19|20)\\d{2}$", "").trim();
    }

    static String titleYear(String title) {
        Matcher matcher = Pattern.compile("(?:^|\\s)((?:19|20)\\d{2})$").matcher(normalizedTitle(title));
        return matcher.find() ? matcher.group(1) : "";
    }

    static boolean matchesExternal(String requestedTitle, String requestedYear, String candidateName, String premiered) {
        String wanted = searchTitle(requestedTitle);
        if (wanted.length() < 2 || !wanted.equals(searchTitle(candidateName))) return false;
        // An explicit 19xx or 20xx year wins over one taken from the requested title.
        String expectedYear = requestedYear != null && requestedYear.matches("(?:19|20)\\d{2}")
                ? requestedYear : titleYear(requestedTitle);
        // No expected year accepts any premiere; otherwise premiered must start with the year and
        // a hyphen, as 2017-12-01.
        return expectedYear.isEmpty() || (premiered != null && premiered.startsWith(expectedYear + "-"));
    }

    /** Requires known dimensions; inferred metadata is only allowed for clearly portrait images. */
    static boolean allowed(int width, int height, boolean inferredMetadata) {
        // Example: an inferred 300 x 330 image passes since 330 > 324; 300 x 320 fails.
        return width > 0 && height > 0 && (!inferredMetadata || height > width * 1.08f);
    }
}
