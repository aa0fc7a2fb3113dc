// Stand-in for the Play Billing client library. No billing service stands behind it: it answers unpaid.
package com.android.billingclient.api;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Catalog entry built from the asked product id: a monthly plan at 199,00 RUB and a one-week free trial offer on it. */
public final class ProductDetails {
    private final String productId, title;
    private final List<SubscriptionOfferDetails> offers;

    /**
     * Fabricated from the id here, where the real class comes filled from Play: the title is the
     * id with _ and . as spaces and a capital first letter, e.g. premium_monthly gives Premium
     * monthly, and both offers share base plan monthly.
     */
    ProductDetails(String productId) {
        this.productId = productId;
        String name = productId.replace('_', ' ').replace('.', ' ').trim();
        title = name.isEmpty() ? productId : Character.toUpperCase(name.charAt(0)) + name.substring(1);
        PricingPhase monthly = new PricingPhase("199,00 ₽", 199_000_000L, "P1M", 1, 0);
        offers = Arrays.asList(
                new SubscriptionOfferDetails("monthly", productId + ":monthly",
                        Collections.singletonList(monthly)),
                new SubscriptionOfferDetails("monthly", productId + ":monthly:trial",
                        Arrays.asList(new PricingPhase("Бесплатно", 0L, "P1W", 2, 1), monthly)));
    }

    public String getProductId() { return productId; }
    public String getProductType() { return BillingClient.ProductType.SUBS; }
    public String getTitle() { return title; }
    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() { return offers; }

    public static final class SubscriptionOfferDetails {
        private final String basePlanId, offerToken;
        private final PricingPhases phases;
        SubscriptionOfferDetails(String basePlanId, String offerToken, List<PricingPhase> phases) {
            this.basePlanId = basePlanId; this.offerToken = offerToken; this.phases = new PricingPhases(phases);
        }
        public String getBasePlanId() { return basePlanId; }
        public String getOfferToken() { return offerToken; }
        public PricingPhases getPricingPhases() { return phases; }
        public InstallmentPlanDetails getInstallmentPlanDetails() { return null; }
    }

    public static final class PricingPhases {
        private final List<PricingPhase> list;
        PricingPhases(List<PricingPhase> list) { this.list = list; }
        public List<PricingPhase> getPricingPhaseList() { return list; }
    }

    /** Recurrence modes: 1 infinite, 2 finite, 3 non-recurring. */
    public static final class PricingPhase {
        private final String formattedPrice, billingPeriod;
        private final long micros;
        private final int recurrenceMode, billingCycleCount;
        PricingPhase(String formattedPrice, long micros, String billingPeriod, int recurrenceMode,
                int billingCycleCount) {
            this.formattedPrice = formattedPrice; this.micros = micros; this.billingPeriod = billingPeriod;
            this.recurrenceMode = recurrenceMode; this.billingCycleCount = billingCycleCount;
        }
        public String getFormattedPrice() { return formattedPrice; }
        public long getPriceAmountMicros() { return micros; }
        /**
         * Always RUB here, whatever the store's currency.
         */
        public String getPriceCurrencyCode() { return "RUB"; }
        public String getBillingPeriod() { return billingPeriod; }
        public int getRecurrenceMode() { return recurrenceMode; }
        public int getBillingCycleCount() { return billingCycleCount; }
    }

    /** Never produced here: the stand-in offers carry no installment plan. */
    public static final class InstallmentPlanDetails {
        private InstallmentPlanDetails() {}
        public int getInstallmentPlanCommitmentPaymentsCount() { return 0; }
        public int getSubsequentInstallmentPlanCommitmentPaymentsCount() { return 0; }
    }
}
