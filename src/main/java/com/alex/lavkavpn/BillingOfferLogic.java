/*
 * Holds the Play subscription rules that need no Android: offer phases become price text,
 * purchases are filtered into tokens to verify, those tokens are verified one at a time, and the
 * outcome becomes a message. It also checks billing configuration and server answers about an
 * active subscription. The static methods keep no state and answer null, 0 or false for missing or
 * contradictory input instead of throwing. Only VerificationQueue keeps state and requires an
 * order of calls. Text carries every user-visible string, so the caller controls translation and
 * formatting.
 */
package com.alex.lavkavpn;

import java.math.BigDecimal;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Pure and Android-free invariants of the Play subscription flow. */
final class BillingOfferLogic {
    /**
     * Recurrence codes for Phase.recurrence; describe returns null for any other value.
     */
    static final int INFINITE_RECURRING = 1;
    static final int FINITE_RECURRING = 2;
    static final int NON_RECURRING = 3;
    /**
     * Accepts ISO 8601 durations in years, months, weeks and days, in that order, each optional:
     * "P1M" matches, while "P1M1Y" and "PT1H" do not. A bare "P" matches with no groups, and
     * periodText then returns null because the text is empty.
     */
    private static final Pattern PERIOD = Pattern.compile(
            "^P(?:(\\d+)Y)?(?:(\\d+)M)?(?:(\\d+)W)?(?:(\\d+)D)?$");

    /**
     * t takes a fixed message and format a pattern with arguments; periodText and describe send
     * every user-visible string through them.
     */
    interface Text {
        String t(String value);
        String format(String pattern, Object... arguments);
    }

    enum PurchaseKind { PURCHASED, PENDING, OTHER }

    /**
     * cycles is the number of payments for a finite phase and must be 0 for the other recurrences;
     * describe rejects a negative amountMicros.
     */
    static final class Phase {
        final String price, period, currency;
        final long amountMicros;
        final int recurrence, cycles;

        Phase(String price, String period, String currency, long amountMicros,
                int recurrence, int cycles) {
            this.price = price;
            this.period = period;
            this.currency = currency;
            this.amountMicros = amountMicros;
            this.recurrence = recurrence;
            this.cycles = cycles;
        }
    }

    /**
     * describe returns null unless initialPayments is positive and renewalPayments is not
     * negative.
     */
    static final class Commitment {
        final int initialPayments, renewalPayments;

        Commitment(int initialPayments, int renewalPayments) {
            this.initialPayments = initialPayments;
            this.renewalPayments = renewalPayments;
        }
    }

    static final class Candidate {
        final String packageName;
        final List<String> products;
        final String token;
        final PurchaseKind kind;

        Candidate(String packageName, List<String> products, String token,
                PurchaseKind kind) {
            this.packageName = packageName;
            this.products = products;
            this.token = token;
            this.kind = kind;
        }
    }

    /**
     * pending is set when a pending purchase of the product exists, and incomplete when a
     * purchased one had no token.
     */
    static final class Batch {
        final List<String> tokens;
        final boolean pending, incomplete;

        Batch(List<String> tokens, boolean pending, boolean incomplete) {
            this.tokens = Collections.unmodifiableList(tokens);
            this.pending = pending;
            this.incomplete = incomplete;
        }
    }

    static final class Summary {
        int confirmed, unconfirmed, errors;
        boolean pending;

        /**
         * Priority order: any confirmed purchase wins, then errors, then pending, then
         * unconfirmed. For example, confirmed 1 with pending true gives the partial message, and
         * all zeros gives the none-found message.
         */
        String messageKey() {
            if (confirmed > 0)
                return !pending && unconfirmed <= 0 && errors <= 0
                        ? "Подписка Google Play подтверждена. Доступ к VPN активен."
                        : "Активная подписка найдена. Часть покупок ещё не подтверждена.";
            if (errors > 0)
                return "Покупка пока не проверена. Позже нажмите «Восстановить покупку».";
            if (pending)
                return "Покупка ожидает оплаты. Платный доступ пока не подтверждён.";
            if (unconfirmed > 0)
                return "Подтверждение подписки ещё не завершено. Повторите восстановление позже.";
            return "Подписок PPVPN в этом аккаунте Google Play не найдено.";
        }
    }

    /**
     * offer enqueues a token, next hands out the single active token and complete releases it.
     * seen rejects a token offered before, even after completion, until reset clears it.
     */
    static final class VerificationQueue {
        private String active;
        private final ArrayDeque<String> waiting = new ArrayDeque<>();
        private final LinkedHashSet<String> seen = new LinkedHashSet<>();

        boolean offer(String token) {
            if (!nonEmpty(token) || !seen.add(token)) return false;
            waiting.addLast(token);
            return true;
        }

        String next() {
            // Null while a token is active, so complete must come before the next token. It is
            // also null when nothing is waiting.
            if (active != null) return null;
            active = waiting.pollFirst();
            return active;
        }

        void complete(String token) {
            // A mismatched token throws and leaves the active token in place.
            if (active == null || !active.equals(token))
                throw new IllegalStateException(
                        "Verification completion does not match the active item");
            active = null;
        }

        boolean hasWork() { return active != null || !waiting.isEmpty(); }

        // Refuses to clear the seen set while an item is active or still waiting.
        void reset() {
            if (hasWork()) throw new IllegalStateException(
                    "Cannot reset an active verification batch");
            seen.clear();
        }
    }

    static boolean nonEmpty(String value) {
        return value != null && !value.trim().isEmpty();
    }

    /**
     * Each non-zero unit becomes one formatted piece, and the pieces are joined by spaces. "P1Y6M"
     * gives format("%d г.", 1), a space, then format("%d мес.", 6). "P0D" skips its only unit and
     * returns null, and a count beyond int range also returns null.
     */
    static String periodText(String iso8601, Text translations) {
        if (iso8601 == null || translations == null) return null;
        Matcher matcher = PERIOD.matcher(iso8601);
        if (!matcher.matches()) return null;
        final String[] names = {"%d г.", "%d мес.", "%d нед.", "%d дн."};
        StringBuilder value = new StringBuilder();
        for (int unit = 0; unit < names.length; unit++) {
            String digits = matcher.group(unit + 1);
            if (digits == null) continue;
            final int count;
            try { count = Integer.parseInt(digits); }
            catch (NumberFormatException ignored) { return null; }
            if (count == 0) continue;
            if (value.length() > 0) value.append(' ');
            value.append(translations.format(names[unit], count));
        }
        return value.length() == 0 ? null : value.toString();
    }

    /** Returns null for every partial or contradictory price/commitment input. */
    static String describe(List<Phase> phases, Commitment commitment,
            Text translations) {
        // One line per phase, prefixed "Сначала"/"Затем" when there are several, then a line on
        // the last phase's renewal, then three commitment lines if a commitment is given. Example:
        // a finite phase of 3 cycles followed by an infinite phase gives "Сначала: <price> за
        // <period> · платежей: 3" and then "Затем: <price> каждые <period> · автопродление".
        if (phases == null || phases.isEmpty() || translations == null) return null;
        if (commitment != null && (commitment.initialPayments <= 0 ||
                commitment.renewalPayments < 0)) return null;
        StringBuilder output = new StringBuilder();
        for (int index = 0; index < phases.size(); index++) {
            Phase phase = phases.get(index);
            if (phase == null || !nonEmpty(phase.price) ||
                    !nonEmpty(phase.currency) || phase.amountMicros < 0 ||
                    phase.cycles < 0) return null;
            String period = periodText(phase.period, translations);
            if (period == null) return null;
            String line;
            if (phase.recurrence == INFINITE_RECURRING) {
                // An infinite phase must be the last one and have zero cycles, since nothing can
                // follow endless renewal.
                if (index != phases.size() - 1 || phase.cycles != 0) return null;
                line = translations.format("%s каждые %s · автопродление",
                        phase.price, period);
            } else if (phase.recurrence == FINITE_RECURRING) {
                if (phase.cycles <= 0) return null;
                line = translations.format("%s за %s · платежей: %d",
                        phase.price, period, phase.cycles);
            } else if (phase.recurrence == NON_RECURRING) {
                if (phase.cycles != 0) return null;
                line = translations.format("%s за %s · один период",
                        phase.price, period);
            } else return null;
            if (index > 0) output.append('\n');
            if (phases.size() > 1)
                line = translations.format(index == 0 ? "Сначала: %s" : "Затем: %s", line);
            output.append(line);
        }
        // The last phase is known to be non-null here because the loop returned null for any null
        // phase.
        Phase last = phases.get(phases.size() - 1);
        if (last.recurrence == NON_RECURRING)
            output.append('\n').append(translations.t("Автоматического продления нет."));
        else if (last.recurrence == FINITE_RECURRING)
            output.append('\n').append(translations.t(
                    "После указанных платежей подписка заканчивается."));
        if (commitment != null) {
            output.append('\n').append(translations.format(
                    "Обязательных платежей: %d.", commitment.initialPayments));
            output.append('\n').append(commitment.renewalPayments == 0
                    ? translations.t("При продлении новый обязательный срок не устанавливается.")
                    : translations.format("При продлении — ещё %d обязательных платежей.",
                            commitment.renewalPayments));
            output.append('\n').append(translations.t(
                    "Отмена вступит в силу после обязательных платежей."));
        }
        return output.toString();
    }

    /** Collects distinct purchased tokens for the product; notes pending and token-less purchases. */
    static Batch selectPurchases(String packageName, String productId,
            List<Candidate> candidates) {
        // LinkedHashSet keeps first-seen order and drops duplicate tokens. An empty package or
        // product, or a null list, gives an empty batch with both flags false.
        LinkedHashSet<String> confirmed = new LinkedHashSet<>();
        boolean pending = false, incomplete = false;
        if (nonEmpty(packageName) && nonEmpty(productId) && candidates != null)
            for (Candidate candidate : candidates) {
                if (candidate == null || !packageName.equals(candidate.packageName) ||
                        candidate.products == null || !candidate.products.contains(productId))
                    continue;
                // A pending purchase never contributes a token, and OTHER purchases are skipped
                // entirely.
                if (candidate.kind == PurchaseKind.PENDING) pending = true;
                else if (candidate.kind == PurchaseKind.PURCHASED) {
                    if (nonEmpty(candidate.token)) confirmed.add(candidate.token);
                    else incomplete = true;
                }
            }
        return new Batch(new ArrayList<>(confirmed), pending, incomplete);
    }

    static boolean validConfiguration(String expectedPackage,
            Object configuredPackage, Object billingEnabled, Object productId,
            Object digest) {
        // The package must be a String equal to the expected one, and billingEnabled must be
        // exactly Boolean.TRUE. The product must be non-empty with no surrounding whitespace, and
        // the digest exactly 64 lowercase hex characters; values of any other type give false.
        String product = stringValue(productId);
        String hash = stringValue(digest);
        return expectedPackage != null && configuredPackage instanceof String &&
                expectedPackage.equals(configuredPackage) &&
                Boolean.TRUE.equals(billingEnabled) && nonEmpty(product) &&
                product.equals(product.trim()) && hash != null &&
                hash.matches("[0-9a-f]{64}");
    }

    /** Positive exact long value of a number; 0 for non-numbers, fractions and out-of-range values. */
    static long positiveIntegralNumber(Object value) {
        // Parsing goes through toString and BigDecimal: Double 5.0 gives 5 and Long.MAX_VALUE is
        // exact. 5.5 and 1e30 throw ArithmeticException in longValueExact, NaN throws
        // NumberFormatException, and each of these returns 0, as do zero and negatives.
        if (!(value instanceof Number)) return 0;
        try {
            long parsed = new BigDecimal(value.toString()).longValueExact();
            return parsed > 0 ? parsed : 0;
        } catch (NumberFormatException ignored) {
            return 0;
        } catch (ArithmeticException ignored) {
            return 0;
        }
    }

    static boolean confirmedActive(String expectedPackage, Object productPackage,
            Object subscriptionState, Object remainingMicros, Object cancelled,
            Object accessPending, long requiredMicros) {
        // cancelled must be exactly false and accessPending exactly true. Remaining micros must be
        // strictly greater than requiredMicros, so remaining 0 with required 0 fails. Only the
        // ACTIVE, CANCELED and IN_GRACE_PERIOD states pass.
        return expectedPackage != null && productPackage instanceof String &&
                expectedPackage.equals(productPackage) &&
                subscriptionState instanceof String &&
                Boolean.FALSE.equals(cancelled) && Boolean.TRUE.equals(accessPending) &&
                positiveIntegralNumber(remainingMicros) > requiredMicros &&
                ("ACTIVE".equals(subscriptionState) || "CANCELED".equals(subscriptionState) ||
                        "IN_GRACE_PERIOD".equals(subscriptionState));
    }

    static String stringValue(Object value) {
        return value instanceof String ? (String) value : null;
    }

    private BillingOfferLogic() {}
}
