package br.com.velrotia.player;

import java.util.Locale;

/** Utilidades para rotular um registro de episódio mantendo o contexto da série. */
final class ContinueSeriesLabel {
    /** Prefere o nome da série; recorre ao título do episódio quando ele falta. */
    static String title(String series, String episode) {
        // A blank series name is ignored. Only a null episode gets the generic label; an empty one
        // is returned as is.
        return series != null && !series.trim().isEmpty() ? series.trim()
                : episode == null ? "Episódio" : episode;
    }

    /** Formata temporada e episódio com dois dígitos quando ambos existem. */
    static String subtitle(int season, int episode, String fallback) {
        // A negative value means missing. For example, 3 and 7 give "T03 · E07".
        if (season >= 0 && episode >= 0) {
            return String.format(Locale.ROOT, "T%02d · E%02d", season, episode);
        }
        if (episode >= 0) return "Episódio " + episode;
        if (season >= 0) return "Temporada " + season;
        return fallback == null || fallback.trim().isEmpty() ? "Episódio" : fallback;
    }
}
