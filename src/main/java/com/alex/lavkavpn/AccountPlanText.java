/*
 * Checks a server response's account_status_v1 object field by field and turns it into a
 * multi-line localized summary of trial, Google Play subscription and referral bonus state.
 * details is the only entry point. The private require helpers throw IllegalArgumentException on a
 * missing key, wrong type, unknown enum value or out-of-range number. details catches that
 * exception and returns an empty string, so a partly valid status never produces text. Dates are
 * epoch seconds, formatted in the locale of the current I18n language.
 */
package com.alex.lavkavpn;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Формирует текст тарифа и бонусов из строго валидированного account_status_v1. */
public final class AccountPlanText {
    /**
     * Upper bound, in epoch seconds, for as_of and every expiry value; each must lie in
     * 1..MAX_SECONDS.
     */
    private static final long MAX_SECONDS = 253_402_300_799L;
    /**
     * Exact, case-sensitive list of trial states; any other value rejects the whole status.
     */
    private static final Set<String> TRIAL_STATES = new HashSet<>(Arrays.asList(
            "not_issued", "active", "expired", "revoked", "blocked"));
    /**
     * Play states are only checked for membership; they never affect the produced text.
     */
    private static final Set<String> PLAY_STATES = new HashSet<>(Arrays.asList(
            "ACTIVE", "IN_GRACE_PERIOD", "CANCELED", "PENDING", "ON_HOLD", "PAUSED",
            "EXPIRED", "PENDING_PURCHASE_CANCELED", "REVOKED"));

    private AccountPlanText() {}

    public static String details(JSONObject response) {
        if (response == null) return "";
        Object raw = response.opt("account_status_v1");
        if (!(raw instanceof JSONObject)) return "";
        try {
            JSONObject status = (JSONObject) raw;
            // as_of, not the device clock, is the instant that the expiry consistency checks below
            // compare against.
            long asOf = requireNumber(requiredValue(status, "as_of"), 1, MAX_SECONDS);

            JSONObject trial = requiredObject(status, "trial");
            JSONObject subscription = requiredObject(status, "subscription");
            JSONObject referral = requiredObject(status, "referral");

            String trialState = requireEnum(requiredValue(trial, "state"), TRIAL_STATES);
            Long trialExpires = optionalDate(requiredValue(trial, "expires_at"));
            // The eligible key must be present and explicitly JSON null; any other value, even
            // false, rejects the status.
            if (requiredValue(trial, "eligible") != JSONObject.NULL) throw invalid();

            boolean subscriptionActive = requireBoolean(requiredValue(subscription, "active"));
            Long subscriptionExpires = optionalDate(requiredValue(subscription, "access_expires_at"));
            Object paidRaw = requiredValue(subscription, "paid_verified");
            // paid_verified has three states: null adds no line, while true or false each select
            // one of the two lines further down.
            Boolean paidVerified = paidRaw == JSONObject.NULL ? null : requireBoolean(paidRaw);
            Object statesRaw = requiredValue(subscription, "states");
            if (!(statesRaw instanceof JSONArray)) throw invalid();
            JSONArray states = (JSONArray) statesRaw;
            // Each entry must be a known Play state; an empty array is accepted.
            for (int i = 0; i < states.length(); i++) {
                requireEnum(states.opt(i), PLAY_STATES);
            }

            boolean referralActive = requireBoolean(requiredValue(referral, "active"));
            Long referralExpires = optionalDate(requiredValue(referral, "expires_at"));
            long earnedDays = requireNumber(requiredValue(referral, "earned_days"), 0, Integer.MAX_VALUE);
            long revokedDays = requireNumber(requiredValue(referral, "revoked_days"), 0, Integer.MAX_VALUE);
            long pending = requireNumber(requiredValue(referral, "pending_count"), 0, Integer.MAX_VALUE);
            // Only the type of legacy_rewards is checked; its value is discarded.
            requireBoolean(requiredValue(referral, "legacy_rewards"));
            long rewardDays = requireNumber(requiredValue(referral, "reward_days"), 1, Integer.MAX_VALUE);
            // The status is accepted only when this flag is true, because the closing line always
            // states that own-payment rule.
            if (!requireBoolean(requiredValue(referral, "requires_own_verified_payment"))) throw invalid();

            // Cross-field checks run before any text is built; for example, state "active" with
            // expires_at equal to as_of is rejected because the expiry must be strictly later.
            if ("not_issued".equals(trialState) && trialExpires != null) throw invalid();
            if ("active".equals(trialState) && (trialExpires == null || trialExpires <= asOf)) throw invalid();
            if (subscriptionActive && (subscriptionExpires == null || subscriptionExpires <= asOf)) throw invalid();
            if (referralActive && (referralExpires == null || referralExpires <= asOf)) throw invalid();

            List<String> lines = new ArrayList<>();
            lines.add(I18n.t("Тариф и бонусы"));
            if ("not_issued".equals(trialState)) {
                lines.add(I18n.t("Пробный доступ: не выдавался"));
            } else if ("active".equals(trialState)) {
                lines.add(I18n.format("Пробный доступ до: {0}", formatDate(trialExpires)));
            } else if ("expired".equals(trialState)) {
                lines.add(I18n.t("Пробный доступ: завершён"));
            } else if ("revoked".equals(trialState)) {
                lines.add(I18n.t("Пробный доступ: отозван"));
            } else {
                lines.add(I18n.t("Пробный доступ: недоступен"));
            }

            if (subscriptionActive) {
                lines.add(I18n.format("Доступ через Google Play до: {0}", formatDate(subscriptionExpires)));
            } else {
                lines.add(I18n.t("Доступ через Google Play неактивен"));
            }
            if (Boolean.TRUE.equals(paidVerified)) {
                lines.add(I18n.t("Ранее подтверждена оплата Google Play"));
            } else if (Boolean.FALSE.equals(paidVerified)) {
                lines.add(I18n.t("Ранее подтверждённые оплаты Google Play отозваны"));
            }

            // With earned_days 0 but revoked_days above 0, the "no bonuses yet" line is skipped
            // and the revoked-days line below reports instead.
            if (earnedDays > 0) {
                lines.add(I18n.format(
                        "История реферальных бонусов: начислено {0} дн.", earnedDays));
            } else if (revokedDays == 0) {
                lines.add(I18n.t("Реферальные бонусы: начислений пока нет"));
            }
            if (referralActive) {
                lines.add(I18n.format("Бонусный доступ до: {0}", formatDate(referralExpires)));
            } else if (referralExpires != null) {
                lines.add(I18n.t(referralExpires <= asOf
                        ? "Бонусный доступ: завершён" : "Бонусный доступ: неактивен"));
            }
            if (revokedDays > 0) {
                lines.add(I18n.format("Отозвано реферальных дней: {0}", revokedDays));
            }
            if (pending > 0) {
                lines.add(I18n.format("Бонусов ожидает начисления: {0}", pending));
            }

            lines.add(I18n.format(
                    "За оплату приглашённого — {0} дн. Каждому участнику для бонуса нужна собственная подтверждённая оплата.",
                    rewardDays));
            StringBuilder result = new StringBuilder();
            for (String line : lines) {
                // Joins the lines with '\n' and adds no trailing newline.
                if (result.length() > 0) result.append('\n');
                result.append(line);
            }
            return result.toString();
        } catch (IllegalArgumentException ignored) {
            return "";
        }
    }

    private static Object requiredValue(JSONObject object, String key) {
        // An explicit JSON null comes back as JSONObject.NULL rather than failing, so callers can
        // tell a null value apart from an absent key.
        if (!object.has(key)) throw invalid();
        Object value = object.opt(key);
        if (value == null) throw invalid();
        return value;
    }

    private static JSONObject requiredObject(JSONObject object, String key) {
        Object value = requiredValue(object, key);
        if (!(value instanceof JSONObject)) throw invalid();
        return (JSONObject) value;
    }

    private static boolean requireBoolean(Object value) {
        if (!(value instanceof Boolean)) throw invalid();
        return (Boolean) value;
    }

    private static String requireEnum(Object value, Set<String> allowed) {
        if (!(value instanceof String) || !allowed.contains(value)) throw invalid();
        return (String) value;
    }

    /**
     * Rejects fractional values: 1.5 gives longValue 1 and doubleValue 1.5, which differ, so it
     * throws.
     */
    private static long requireNumber(Object value, long minimum, long maximum) {
        if (!(value instanceof Number)) throw invalid();
        Number number = (Number) value;
        long integer = number.longValue();
        double numeric = number.doubleValue();
        if (Double.isNaN(numeric) || Double.isInfinite(numeric)
                || numeric != (double) integer
                || integer < minimum || integer > maximum) {
            throw invalid();
        }
        return integer;
    }

    private static Long optionalDate(Object value) {
        // JSON null means no date; any other value must be a whole number in the same range as
        // as_of.
        return value == JSONObject.NULL ? null : requireNumber(value, 1, MAX_SECONDS);
    }

    private static String formatDate(long seconds) {
        String language = I18n.language();
        // A null or empty language falls back to the device's default locale.
        Locale locale = language == null || language.isEmpty()
                ? Locale.getDefault() : Locale.forLanguageTag(language);
        return DateFormat.getDateTimeInstance(
                        DateFormat.MEDIUM, DateFormat.SHORT, locale)
                .format(new Date(seconds * 1000L));
    }

    private static IllegalArgumentException invalid() {
        // Returns the exception instead of throwing it, so each check reads "throw invalid()" and
        // all of them share one message.
        return new IllegalArgumentException("Unsupported account_status_v1");
    }
}
