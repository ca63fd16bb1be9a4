/*
 * Groups items by a category name taken from each item, in one pass at construction, counting them
 * and keeping the smallest source rank seen per category. From those ranks it builds two read-only
 * orderings of the category names. One is by smallest rank. The other is alphabetical by the key
 * PlayerPerformance.search returns, with natural order breaking ties. names picks one ordering,
 * and rows returns a category's items in the order they arrived.
 */
package br.com.velrotia.player;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.ToIntFunction;

final class MobileCategoryIndex<T> {
    final int total;
    final Map<String, Integer> counts = new LinkedHashMap<>();
    final Map<String, Integer> ranks = new LinkedHashMap<>();
    final Map<String, List<T>> groups = new LinkedHashMap<>();
    final List<String> provider;
    final List<String> alphabetical;

    MobileCategoryIndex(Collection<T> items,
                        Function<T, String> name,
                        ToIntFunction<T> sourceRank) {
        int value = 0;
        for (T item : items) {
            String category = name.apply(item);
            counts.put(category, counts.getOrDefault(category, 0) + 1);
            int itemRank = sourceRank.applyAsInt(item);
            // Keeps the lowest rank per category, e.g. ranks 5 then 2 for one category leave 2.
            ranks.merge(category, itemRank, Math::min);
            List<T> rows = groups.get(category);
            if (rows == null) {
                rows = new ArrayList<>();
                groups.put(category, rows);
            }
            rows.add(item);
            value++;
        }
        total = value;
        ArrayList<String> bySource = new ArrayList<>(ranks.keySet());
        // List.sort is stable and keySet follows insertion order, so categories with equal ranks
        // stay in first-seen order.
        bySource.sort(Comparator.comparingInt(ranks::get));
        provider = Collections.unmodifiableList(bySource);
        // Computes each sort key once up front instead of inside the comparator on every
        // comparison.
        HashMap<String, String> folded = new HashMap<>();
        for (String category : ranks.keySet()) {
            folded.put(category, PlayerPerformance.search(category));
        }
        ArrayList<String> byName = new ArrayList<>(ranks.keySet());
        byName.sort(Comparator
                .comparing((String category) -> folded.get(category))
                .thenComparing(Comparator.naturalOrder()));
        alphabetical = Collections.unmodifiableList(byName);
    }

    List<String> names(boolean alpha) {
        return alpha ? alphabetical : provider;
    }

    List<T> rows(String category) {
        List<T> value = groups.get(category);
        // Unknown categories yield an empty immutable list rather than null.
        return value == null ? Collections.emptyList() : value;
    }
}
