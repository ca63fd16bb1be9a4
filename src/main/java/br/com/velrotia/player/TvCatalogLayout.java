/*
 * Sorts catalogue and category names, pages them six at a time, and sizes posters and grid columns
 * for the screen. Name order compares PlayerPerformance.search keys first and falls back to exact
 * string order.
 */
package br.com.velrotia.player;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/** Stable catalogue ordering and responsive sizing for Android TV. */
final class TvCatalogLayout {
    static final int PAGE_SIZE = 6;
    static final Comparator<String> NAME_ORDER = (first, second) -> {
        int ignoringCase = PlayerPerformance.search(first).compareTo(PlayerPerformance.search(second));
        return ignoringCase != 0 ? ignoringCase : first.compareTo(second);
    };

    static List<String> names(Collection<String> values) {
        // Duplicates collapse, since the comparator returns zero only for identical strings.
        TreeSet<String> ordered = new TreeSet<>(NAME_ORDER);
        ordered.addAll(values);
        return new ArrayList<>(ordered);
    }

    static List<String> categoryNames(Map<String, Integer> counts, boolean byTitle) {
        ArrayList<String> names = new ArrayList<>(counts.keySet());
        // Count order is ascending, so smaller categories come first; the stable sort keeps
        // key-set order on ties.
        names.sort(byTitle ? NAME_ORDER : Comparator.comparingInt(counts::get));
        return names;
    }

    static int pages(int itemCount) {
        // Ceiling division floored at one page: 0 items gives 1 page, 13 gives 3.
        return Math.max(1, (itemCount + PAGE_SIZE - 1) / PAGE_SIZE);
    }

    static int page(int requested, int itemCount) {
        return Math.max(0, Math.min(requested, pages(itemCount) - 1));
    }

    static List<String> pageNames(List<String> names, int requestedPage) {
        int visiblePage = page(requestedPage, names.size());
        int start = visiblePage * PAGE_SIZE;
        // Returns a view backed by names; out-of-range pages clamp to the first or last.
        return names.subList(start, Math.min(names.size(), start + PAGE_SIZE));
    }

    static int posterWidth(int availableHeight, int availableWidth) {
        int columns = 6;
        // Example: height 600 gives 158, width 720 gives 120, so the poster is 120 wide.
        int verticalFit = (availableHeight - 125) / 3;
        int horizontalFit = availableWidth / columns;
        return Math.max(85, Math.min(146, Math.min(verticalFit, horizontalFit)));
    }

    /** Fits posters of about 125 px into the available width, using two to seven columns. */
    static int gridColumns(int availableWidth) {
        return Math.max(2, Math.min(7, availableWidth / 125));
    }

    static String year(String releaseDate) {
        String value = releaseDate == null ? "" : releaseDate.trim();
        return value.matches("^(19|20)\\d{2}.*") ? value.substring(0, 4) : "";
    }
}
