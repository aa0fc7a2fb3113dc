/*
 * Orders the profile names to try: only "firefox" when not adaptive, otherwise the preferred known
 * profile (or "chrome") first, followed by the remaining known profiles in array order.
 */
package com.alex.lavkavpn;

final class TlsProfiles {
    private static final String[] KNOWN = {"chrome", "safari", "firefox"};

    static boolean known(String profile) {
        for (String current : KNOWN) if (current.equals(profile)) return true;
        return false;
    }

    static String[] candidates(boolean adaptive, String preferred) {
        if (!adaptive) return new String[] {"firefox"};
        // An unknown or null preferred value falls back to chrome. The known() check calls equals
        // on the constants, so a null argument does not throw.
        String first = known(preferred) ? preferred : "chrome";
        String[] result = new String[KNOWN.length];
        result[0] = first;
        int index = 1;
        for (String current : KNOWN) if (!current.equals(first)) result[index++] = current;
        return result;
    }
}
