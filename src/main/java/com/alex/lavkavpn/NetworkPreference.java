/*
 * Scores a network for preference: missing, offline, unvalidated, metered or roaming networks get
 * -1, otherwise bonuses add up.
 */
package com.alex.lavkavpn;

final class NetworkPreference {
    static int score(
        boolean exists,
        boolean internet,
        boolean validated,
        boolean metered,
        boolean roaming,
        boolean primary,
        boolean wifi,
        boolean cellular,
        boolean ethernet,
        boolean seenBefore
    ) {
        if (!exists || !internet || !validated || metered || roaming) return -1;
        int score = 0;
        // For example, a seen non-primary Wi-Fi network scores 500 + 300 + 10 = 810.
        if (primary) score += 1000;
        else if (seenBefore) score += 500;
        if (wifi) score += 300;
        else if (cellular) score += 200;
        else if (ethernet) score += 100;
        if (seenBefore) score += 10;
        return score;
    }
}
