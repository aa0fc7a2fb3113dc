/*
 * Cleans a restored package list into a sorted set for the app picker.
 */
package com.alex.lavkavpn;

import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

/** Pure helper for selections restored across configuration changes. */
final class SplitSelection {
    static Set<String> normalize(Collection<String> saved, String ownPackage) {
        TreeSet<String> result = new TreeSet<>();
        if (saved == null) return result;
        // Drops nulls, empty names, names with surrounding whitespace and this app's package;
        // duplicates collapse.
        for (String name : saved) if (name != null && !name.isEmpty() && name.equals(name.trim()) && !name.equals(ownPackage)) result.add(name);
        return result;
    }
}
