/*
 * Parses a history key of six fields separated by U+001F: "series", group, title, season, episode,
 * and a numeric id with an extension. Any deviation yields null. For example, fields series, G,
 * Show, 1, 2, 123.mp4 give season 1, episode 2, id "123" and ext "mp4". A value of -1 marks a
 * missing season or episode.
 */
package br.com.velrotia.player;

/** Chave de histórico de um episódio de série, com campos separados por U+001F. */
final class EpisodeHistory {
    final String group;
    final String title;
    final int season;
    final int episode;
    final String id;
    final String ext;

    static boolean parent(String value) { return value != null && value.matches("[0-9]{1,20}"); }

    static EpisodeHistory parse(String urn) {
        // O comprimento é validado antes da regex; chaves com "://" são rejeitadas.
        if (urn == null || urn.length() > 500 || urn.contains("://")) return null;
        // Limit -1 keeps empty trailing fields, so the count of six is exact.
        String[] p = urn.split("\u001F", -1);
        if (p.length != 6 || !"series".equals(p[0]) || p[2].isEmpty()
                || !p[5].matches("[0-9]{1,20}\\.[a-zA-Z0-9]{1,8}")) return null;
        try {
            int s = Integer.parseInt(p[3]), e = Integer.parseInt(p[4]);
            int dot = p[5].indexOf('.');
            if (s < -1 || e < -1) return null;
            return new EpisodeHistory(p[1], p[2], s, e, p[5].substring(0, dot),
                    p[5].substring(dot + 1));
        } catch (NumberFormatException ignored) { return null; }
    }
    private EpisodeHistory(String group, String title, int season, int episode, String id,
            String ext) {
        this.group = group; this.title = title; this.season = season; this.episode = episode;
        this.id = id; this.ext = ext;
    }
}
