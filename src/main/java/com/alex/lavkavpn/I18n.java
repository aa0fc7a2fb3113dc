/*
 * Translates Russian UI strings into the installed language at runtime. install replaces the word
 * table and language tag together; t returns Russian text unchanged, otherwise tries an exact
 * table lookup, then the PATTERNS templates for Cyrillic text, then line-by-line translation.
 * format applies t and then fills numbered placeholders. resolve maps any language tag to one of
 * the supported locale tags.
 */
package com.alex.lavkavpn;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Translates Russian UI strings through a runtime word table, including templated messages. */
final class I18n {
    /**
     * install publishes an unmodifiable copy, and t reads the field once, so a concurrent install
     * cannot mix two tables within one call.
     */
    private static volatile Map<String, String> words = Collections.emptyMap();
    private static volatile String language = "ru";

    static synchronized void install(String tag, Map<String, String> values) {
        words = Collections.unmodifiableMap(new HashMap<>(values));
        language = tag;
    }

    static String language() { return language; }

    /**
     * PATTERNS and TEMPLATES are parallel arrays: a match on pattern p looks up TEMPLATES[p] in
     * the table, so both must keep the same order and length.
     */
    private static final Pattern[] PATTERNS = {
        Pattern.compile("([0-9]+) мс"),
        Pattern.compile("Приложений без VPN: ([0-9]+)"),
        Pattern.compile("Автоматическое восстановление · попытка ([0-9]+)"),
        Pattern.compile("Загрузка: ([0-9]+)%"),
        Pattern.compile("Доступна версия (.+) · (.+) МБ"),
        Pattern.compile("Установлена актуальная версия (.+)"),
        Pattern.compile("Версия (.+) проверена и готова к установке\\. Настройки сохранятся\\."),
        Pattern.compile("([0-9]+/[0-9]+) · (.+)"),
        Pattern.compile("HTTPS не подтверждён: (.+)"),
        Pattern.compile("TCP-замер не завершён: (.+)")
    };
    private static final String[] TEMPLATES = {
        "{0} мс",
        "Приложений без VPN: {0}",
        "Автоматическое восстановление · попытка {0}",
        "Загрузка: {0}%",
        "Доступна версия {0} · {1} МБ",
        "Установлена актуальная версия {0}",
        "Версия {0} проверена и готова к установке. Настройки сохранятся.",
        "{0} · {1}",
        "HTTPS не подтверждён: {0}",
        "TCP-замер не завершён: {0}"
    };

    static String t(String source) {
        if (source == null || source.isEmpty() || "ru".equals(language)) return source;
        Map<String, String> table = words;
        String translated = table.get(source);
        if (translated != null) return translated;
        // Only text with a character in the Cyrillic block U+0400 to U+04FF is worth pattern
        // matching; anything else is returned as is.
        boolean cyrillic = false;
        for (int i = 0; i < source.length(); i++) if (source.charAt(i) >= '\u0400'
                && source.charAt(i) <= '\u04ff') { cyrillic = true; break; }
        if (!cyrillic) return source;
        // Example: "250 мс" matches the first pattern and captures "250"; with "{0} ms" in the
        // table, t("250") returns "250" unchanged (no entry, no Cyrillic), giving "250 ms".
        for (int p = 0; p < PATTERNS.length; p++) {
            Matcher matcher = PATTERNS[p].matcher(source);
            if (!matcher.matches()) continue;
            String template = table.get(TEMPLATES[p]);
            // The first matching pattern decides: if its template is missing, the source is
            // returned without trying later patterns or line splitting.
            if (template == null) return source;
            for (int i = 1; i <= matcher.groupCount(); i++) template = template
                    .replace("{" + (i - 1) + "}", t(matcher.group(i)));
            return template;
        }
        if (source.indexOf('\n') >= 0) {
            // The -1 limit keeps trailing empty lines, so "a\n" still ends with a newline; each
            // part has no newline, so recursion stops there.
            String[] lines = source.split("\n", -1);
            StringBuilder out = new StringBuilder();
            for (int i = 0; i < lines.length; i++) { if (i > 0) out.append('\n');
                out.append(t(lines[i])); }
            return out.toString();
        }
        return source;
    }

    /**
     * Placeholders are filled after translation and the values themselves are not translated; a
     * translated "{0} of {1}" with 3 and 5 gives "3 of 5".
     */
    static String format(String source, Object... values) {
        String result = t(source);
        for (int i = 0; i < values.length; i++) result = result
                .replace("{" + i + "}", String.valueOf(values[i]));
        return result;
    }

    /**
     * Only the base language counts, so "en-US" gives "en-GB" and "pt-BR" gives "pt-PT"; any other
     * language gives "ru".
     */
    static String resolve(String tag) {
        String base = Locale.forLanguageTag(tag).getLanguage();
        if ("en".equals(base)) return "en-GB";
        if ("es".equals(base)) return "es-ES";
        if ("de".equals(base)) return "de-DE";
        if ("fr".equals(base)) return "fr-FR";
        if ("it".equals(base)) return "it-IT";
        if ("pt".equals(base)) return "pt-PT";
        return "ru";
    }
}
