/*
 * Sorts a map's entries by value into a new insertion-ordered map. The source map is not modified.
 */
package com.rb.notifykeeper.libs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MapUtil {

    /**
     * Returns a copy of map whose iteration order follows the values, ascending or descending.
     * Equal values keep the source map's order.
     */
    public static <K, V extends Comparable<? super V>> Map<K, V> sortByValue(Map<K, V> map, final boolean ascending) {
        List<Map.Entry<K, V>> entries = new ArrayList<>(map.entrySet());
        // Descending swaps the operands rather than negating the result. For example, {a=3, b=1,
        // c=2} gives b, c, a ascending and a, c, b descending.
        Collections.sort(entries, (a, b) -> ascending ? a.getValue().compareTo(b.getValue()) : b.getValue().compareTo(a.getValue()));
        Map<K, V> result = new LinkedHashMap<>();
        for (Map.Entry<K, V> entry : entries) result.put(entry.getKey(), entry.getValue());
        return result;
    }
}
