/*
 * Maps a route name and connection flags to the country title and phase label, in Russian or
 * English. country accepts route name strings, folding DE_NL into Germany and NL_RESERVE into the
 * Netherlands. phase needs every connection condition plus a known country to report CONFIRMED.
 */
package com.alex.lavkavpn;

final class CountryStatus {
    enum Country {
        GERMANY("🇩🇪", "Германия", "Germany"),
        NETHERLANDS("🇳🇱", "Нидерланды", "Netherlands"),
        /**
         * Returned for null or unrecognised route names, and it keeps phase from reaching
         * CONFIRMED.
         */
        UNKNOWN("🌐", "Выберите страну", "Choose a country");

        final String flag;
        final String ru;
        final String en;

        Country(String flag, String ru, String en) {
            this.flag = flag;
            this.ru = ru;
            this.en = en;
        }

        String title(boolean russian) {
            return flag + "  " + (russian ? ru : en);
        }
    }

    enum Phase {
        OFF("Не подключено", "Not connected"),
        CONNECTING("Подключение…", "Connecting…"),
        CONFIRMED("✓ Подключено", "✓ Connected");

        final String ru;
        final String en;

        Phase(String ru, String en) {
            this.ru = ru;
            this.en = en;
        }

        String label(boolean russian) {
            return russian ? ru : en;
        }
    }

    private CountryStatus() {
    }

    static Country country(String route) {
        if ("DE".equals(route) || CountryRoute.DE_NL.name().equals(route)) {
            return Country.GERMANY;
        }
        if ("NL".equals(route) || CountryRoute.NL_RESERVE.name().equals(route)) {
            return Country.NETHERLANDS;
        }
        return Country.UNKNOWN;
    }

    static Phase phase(Country country, boolean proxyRouteConfigured, boolean tunnelIdentityReady,
                       boolean disconnecting, boolean shutdownInProgress, boolean droppedUnexpectedly, boolean connectionStarted) {
        // Example: route configured but tunnel identity not ready gives CONNECTING. All flags true
        // with an UNKNOWN country also gives CONNECTING, since proxyRouteConfigured alone selects
        // that branch.
        boolean connected = proxyRouteConfigured && tunnelIdentityReady && !disconnecting && !shutdownInProgress;
        if (connected && connectionStarted && country != Country.UNKNOWN) return Phase.CONFIRMED;
        if (proxyRouteConfigured || disconnecting || shutdownInProgress || droppedUnexpectedly) {
            return Phase.CONNECTING;
        }
        return Phase.OFF;
    }
}
