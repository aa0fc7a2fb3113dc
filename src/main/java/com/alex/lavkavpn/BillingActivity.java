/*
 * Runs a subscription screen that buys through Google Play and treats a purchase as active only
 * after the app's server confirms it. onCreate builds the views and gets a session. loadConfig
 * then fetches the billing config on a worker thread, connect opens the BillingClient, and
 * connected starts the product-details and existing-purchases queries. showOffers turns the
 * product details into radio buttons, and purchase launches the billing flow. Purchases from
 * onPurchasesUpdated or queryPurchases pass through process into a queue that verifyNext sends to
 * the server one token at a time. Each async stage has a busy flag, a version counter and a
 * timeout, and views and state are changed on the main thread.
 */
package com.alex.lavkavpn;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** Google Play Billing screen for the PPVPN subscription offers.
    Purchases are only counted as active once the PPVPN server confirms them. */
public final class BillingActivity extends Activity
        implements PurchasesUpdatedListener {
    private static final int WHITE = 0xFFF0F5FA, GREEN = 0xFFB4F46E;
    private static final int MUTED = 0xFF98A4B0, BACK = 0xFF101920;
    /**
     * Shared by the config, connection, product and purchase timeouts and by the launch watchdog,
     * so each gets 30 seconds.
     */
    private static final long REQUEST_TIMEOUT_MS = 30000L;
    /**
     * One thread, so the config fetch and the server verifications run one after another, never in
     * parallel.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Used only for delayed timeout checks; onDestroy cancels all of them through this handler.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private TextView status, catalogNotice, productTitle; private Button buy, restore, reload;
    private ManagedSession session; private BillingClient billing;
    private boolean configured, connecting, productLoading, purchasesLoading;
    private boolean verifying, hasConnected, launching, resumed, pausedForPurchase;
    /**
     * Set once in onDestroy; click handlers, ui() actions and every timeout check it first, so
     * nothing touches views or starts requests after destruction.
     */
    private volatile boolean disposed;
    private boolean configLoading; private String productId, accountBinding;
    /**
     * Each request increments its counter and captures the value. A timeout that wins also
     * increments it, so the late callback no longer matches and is dropped. Example: config
     * request 3 times out, configVersion becomes 4, and the response compares 3 with 4 and
     * returns.
     */
    private int configVersion, connectionVersion, productVersion, purchasesVersion, launchVersion;
    /**
     * selected must be one of the objects in offers; purchase rejects a choice that a reload has
     * since replaced.
     */
    private RadioGroup offerGroup; private OfferChoice selected; private final ArrayList<OfferChoice> offers = new ArrayList<>();
    /**
     * Holds purchase tokens waiting for server verification; process fills it and verifyNext
     * drains it one token at a time.
     */
    private final BillingOfferLogic.VerificationQueue verificationQueue = new BillingOfferLogic.VerificationQueue();
    /**
     * Counts one round of verification (confirmed, errors, unconfirmed, pending); process starts a
     * fresh one only when the queue has no work.
     */
    private BillingOfferLogic.Summary summary = new BillingOfferLogic.Summary();
    /**
     * Lets BillingOfferLogic build offer labels with this activity's translation and formatting.
     */
    private final BillingOfferLogic.Text labels = new BillingOfferLogic.Text() {
        public String t(String key) { return BillingActivity.this.translate(key); }
        public String format(String key, Object... values) { return BillingActivity.this.formatText(key, values); }
    };

    private String translate(String key) { return I18n.t(key); }

    /**
     * Formats the translated template with the locale of the current app language. If formatting
     * throws, it formats the untranslated key with Locale.ROOT instead, so a bad translation still
     * yields text.
     */
    private String formatText(String key, Object... values) {
        try { return String.format(Locale.forLanguageTag(I18n.language()), I18n.t(key), values); }
        catch (RuntimeException e) { return String.format(Locale.ROOT, key, values); }
    }

    /**
     * Converts dp to pixels, truncating toward zero; for example 20 dp at density 2.75 gives 55
     * px.
     */
    private int dp(int value) { return (int) (value * getResources().getDisplayMetrics().density); }

    /**
     * Appends a padded label to root and returns it so status texts can be updated later.
     */
    private TextView text(LinearLayout root, String value, int size, int color) {
        TextView view = new TextView(this); view.setText(value); view.setTextSize(size);
        view.setTextColor(color); view.setPadding(0, dp(8), 0, dp(8)); root.addView(view);
        return view;
    }

    /**
     * Translates the label and wires the click so it is ignored once the activity is disposed.
     */
    private Button button(LinearLayout root, String label, final Runnable action) {
        Button button = new Button(this); button.setText(translate(label)); button.setAllCaps(false);
        button.setTextColor(BACK); button.setBackgroundTintList(ColorStateList.valueOf(GREEN));
        root.addView(button); button.setOnClickListener(new View.OnClickListener() { public void onClick(View view) {
            if (!disposed) action.run();
        } });
        return button;
    }

    /**
     * Posts to the main thread and re-checks disposed when it runs, because worker and billing
     * callbacks can arrive after destruction.
     */
    private void ui(final Runnable action) { runOnUiThread(new Runnable() {
        public void run() { if (!disposed) action.run(); }
    }); }
    /**
     * True while any request or the purchase launch is outstanding; renderActions disables actions
     * then, and retry and restore refuse to start.
     */
    private boolean busy() {
        return configLoading || connecting || productLoading || purchasesLoading
                || launching || verifying;
    }

    /**
     * Buy needs an idle, configured, ready client and a selected offer. Restore needs at least one
     * past successful connection. Reload needs only a session. Returns early if called before the
     * buttons exist.
     */
    private void renderActions() {
        if (disposed || buy == null) return;
        boolean active = !busy(), setup = configured && billing != null;
        buy.setEnabled(active && setup && billing.isReady() && selected != null);
        restore.setEnabled(active && setup && hasConnected);
        reload.setEnabled(active && session != null);
        for (int i = 0; i < offerGroup.getChildCount(); i++)
            offerGroup.getChildAt(i).setEnabled(active && setup && billing.isReady());
    }

    /**
     * clearCheck fires the checked-change listener with no id, which also nulls selected and
     * re-renders the actions.
     */
    private void clearOffers() {
        selected = null; offers.clear(); offerGroup.clearCheck();
        offerGroup.removeAllViews(); productTitle.setText("");
    }

    /**
     * Builds the layout in code, then loads config only when a session exists. Without one it
     * stays idle on the sign-in message with every action disabled.
     */
    @Override public void onCreate(Bundle state) {
        super.onCreate(state); getWindow().setStatusBarColor(BACK); getWindow().setNavigationBarColor(BACK);
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true); scroll.setBackgroundColor(BACK);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(20), dp(20), dp(20), dp(20)); scroll.addView(root); setContentView(scroll);
        text(root, "PPVPN   /   GOOGLE PLAY", 24, GREEN);
        text(root, translate("Подписка на VPN"), 20, WHITE);
        text(root, translate("Оплата проводится в Google Play. Доступ подтверждает сервер PPVPN."), 14, MUTED);
        status = text(root, translate("Проверяю аккаунт…"), 16, WHITE);
        catalogNotice = text(root, "", 14, MUTED); productTitle = text(root, "", 17, GREEN);
        offerGroup = new RadioGroup(this); offerGroup.setOrientation(RadioGroup.VERTICAL);
        root.addView(offerGroup);
        offerGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checked) {
                // For a cleared group the id is -1, findViewById returns null, and the selection
                // becomes null.
                Object tag = group.findViewById(checked) == null ? null : group.findViewById(checked).getTag();
                selected = tag instanceof OfferChoice ? (OfferChoice) tag : null; renderActions();
            }
        });
        buy = button(root, "Оформить выбранную подписку", new Runnable() {
            public void run() { purchase(); }
        });
        restore = button(root, "Восстановить покупку", new Runnable() {
            public void run() { if (!busy()) queryPurchases(true); }
        });
        reload = button(root, "Обновить предложения", new Runnable() {
            public void run() { retry(); }
        });
        button(root, "Управление подпиской в Google Play", new Runnable() {
            public void run() {
                try { startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/account/subscriptions"))); }
                catch (Exception e) { status.setText(translate("Не удалось открыть Google Play.")); }
            }
        });
        button(root, "Назад", new Runnable() { public void run() { finish(); } });
        // renderActions runs before any request, so all buttons start disabled until config and
        // connection succeed.
        session = ManagedSession.get(this); renderActions();
        if (session == null) status.setText(translate("Сначала войдите по коду в аккаунт PPVPN."));
        else loadConfig();
    }

    /**
     * Resumes from the earliest stage that has not succeeded: config, then offers if Google Play
     * ever connected, otherwise a new connection.
     */
    private void retry() {
        if (disposed || busy() || session == null) return;
        if (!configured) loadConfig();
        else if (billing != null && hasConnected) queryProduct();
        else connect();
    }

    /**
     * Clears product id, account binding and offers before the request, so a failed reload never
     * leaves stale config usable for a purchase.
     */
    private void loadConfig() {
        if (disposed || configLoading || session == null) return;
        configured = false; productId = null; accountBinding = null; clearOffers();
        catalogNotice.setText(""); configLoading = true;
        status.setText(translate("Проверяю аккаунт…")); renderActions();
        // The timeout compares version and configLoading, so it does nothing once the response has
        // arrived or a newer load has started.
        final int version = ++configVersion;
        main.postDelayed(new Runnable() { public void run() {
            if (disposed || !configLoading || version != configVersion) return;
            configVersion++; configLoading = false;
            status.setText(translate("Запрос занял слишком много времени. Повторите попытку."));
            renderActions();
        } }, REQUEST_TIMEOUT_MS);
        // The network call runs on the worker thread, and its result is applied only through ui().
        worker.execute(new Runnable() { public void run() {
            try {
                final JSONObject config = ManagedApi.call(BillingActivity.this, "GET",
                    "/v1/billing/google/config", null, session);
                ui(new Runnable() { public void run() {
                    // The checks run in order: missing config, package name mismatch, an explicit
                    // configured=false (which gets its own message), then full validation of all
                    // fields.
                    if (version != configVersion) return; configLoading = false;
                    if (config == null) status.setText(translate("Не удалось получить настройки подписки. Повторите попытку."));
                    else if (!(config.opt("package_name") instanceof String)
                            || !getPackageName().equals(config.opt("package_name")))
                        status.setText(translate("Пакет приложения не совпадает с настройками оплаты."));
                    else if (Boolean.FALSE.equals(config.opt("configured")))
                        status.setText(translate("Оплата через Google Play пока не включена."));
                    else if (!BillingOfferLogic.validConfiguration(getPackageName(),
                            config.opt("package_name"), config.opt("configured"),
                            config.opt("product_id"), config.opt("obfuscated_account_id")))
                        status.setText(translate("Не удалось получить настройки подписки. Повторите попытку."));
                    else {
                        accountBinding = BillingOfferLogic.stringValue(config.opt("obfuscated_account_id"));
                        productId = BillingOfferLogic.stringValue(config.opt("product_id"));
                        configured = true;
                        connect();
                    }
                    renderActions();
                } });
            } catch (Exception e) {
                ui(new Runnable() { public void run() {
                    if (version != configVersion) return; configLoading = false;
                    status.setText(translate("Ошибка связи с сервером подписок. Проверьте интернет и вход."));
                    renderActions();
                } });
            }
        } });
    }

    /**
     * Reuses a client that is already ready by going straight to connected; otherwise it starts,
     * or restarts, the connection with a timeout.
     */
    private void connect() {
        if (disposed || !configured || connecting) return;
        if (billing != null && billing.isReady()) { connected(); return; }
        connecting = true; status.setText(translate("Подключаюсь к Google Play…")); renderActions();
        final int version = ++connectionVersion;
        main.postDelayed(new Runnable() { public void run() {
            if (disposed || !connecting || version != connectionVersion) return;
            connectionVersion++; connecting = false;
            status.setText(translate("Запрос занял слишком много времени. Повторите попытку."));
            renderActions();
        } }, REQUEST_TIMEOUT_MS);
        try {
            // The client is built only once, with this activity as the purchase listener, pending
            // one-time purchases enabled and automatic service reconnection.
            if (billing == null) billing = BillingClient.newBuilder(this).setListener(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder()
                    .enableOneTimeProducts().build()).enableAutoServiceReconnection().build();
            billing.startConnection(new BillingClientStateListener() {
                public void onBillingSetupFinished(final BillingResult result) { ui(new Runnable() {
                    public void run() {
                        if (version != connectionVersion) return; connecting = false;
                        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) connected();
                        else {
                            status.setText(formatText("Google Play недоступен. Код: %d",
                                    result.getResponseCode()));
                            renderActions();
                        }
                    }
                }); }
                // hasConnected stays true, so restore remains usable. The message is suppressed
                // during verification or a launch so their status is not overwritten.
                public void onBillingServiceDisconnected() { ui(new Runnable() {
                    public void run() {
                        if (version != connectionVersion) return;
                        if (!verifying && !launching) status.setText(
                                translate("Связь с Google Play прервана. Повторите загрузку."));
                        renderActions();
                    }
                }); }
            });
        } catch (RuntimeException e) {
            // Increments the version so that any callback arriving after the failure is ignored.
            connecting = false; connectionVersion++;
            status.setText(formatText("Google Play недоступен. Код: %d",
                    BillingClient.BillingResponseCode.ERROR)); renderActions();
        }
    }

    /**
     * Starts the offer query and a silent purchase query together; each has its own flag, version
     * and timeout.
     */
    private void connected() {
        hasConnected = true; connecting = false;
        status.setText(translate("Выберите предложение или восстановите подписку."));
        queryProduct(); queryPurchases(false);
    }

    /**
     * Skipped during a launch so the ProductDetails being purchased are not replaced mid-flow;
     * otherwise it clears the offers first so none stays selectable while loading.
     */
    private void queryProduct() {
        if (disposed || !configured || billing == null || productLoading || launching) return;
        clearOffers(); productLoading = true;
        catalogNotice.setText(translate("Загружаю предложения Google Play…")); renderActions();
        final int version = ++productVersion;
        main.postDelayed(new Runnable() { public void run() {
            if (disposed || !productLoading || version != productVersion) return;
            productVersion++; productLoading = false;
            catalogNotice.setText(translate("Запрос занял слишком много времени. Повторите попытку."));
            renderActions();
        } }, REQUEST_TIMEOUT_MS);
        try {
        QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
                .setProductId(productId).setProductType(BillingClient.ProductType.SUBS).build();
        billing.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder()
            .setProductList(Collections.singletonList(product)).build(),
            new ProductDetailsResponseListener() {
                public void onProductDetailsResponse(final BillingResult result,
                        final QueryProductDetailsResult details) { ui(new Runnable() {
                    public void run() {
                        if (version != productVersion) return; productLoading = false;
                        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || details == null)
                            catalogNotice.setText(translate("Предложения пока недоступны. Повторите загрузку."));
                        else {
                            // Reading ProductDetails can throw; the catch clears the partly built
                            // list so no half-shown offers remain selectable.
                            try { showOffers(details.getProductDetailsList()); }
                            catch (RuntimeException e) {
                                clearOffers();
                                catalogNotice.setText(translate(
                                        "Не удалось получить полные условия предложений. Повторите загрузку."));
                            }
                        }
                        renderActions();
                    }
                }); }
            });
        } catch (RuntimeException e) {
            productVersion++; productLoading = false;
            catalogNotice.setText(translate("Предложения пока недоступны. Повторите загрузку."));
            renderActions();
        }
    }

    /**
     * Keeps only products matching the configured id and the subscription type, taking the first
     * title seen. An offer missing its token, base plan id or pricing phases, or one that describe
     * returns null for, counts as skipped. A repeated token is dropped without counting. Example:
     * three offers, one without a base plan and one repeating a token, gives one radio button,
     * skipped 1 and the partial-display notice.
     */
    private void showOffers(List<ProductDetails> products) {
        clearOffers(); LinkedHashSet<String> tokens = new LinkedHashSet<>();
        int skipped = 0; String title = "";
        if (products != null) for (ProductDetails product : products) {
            if (product == null || !productId.equals(product.getProductId())
                    || !BillingClient.ProductType.SUBS.equals(product.getProductType())) continue;
            if (title.isEmpty()) title = product.getTitle();
            List<ProductDetails.SubscriptionOfferDetails> details = product.getSubscriptionOfferDetails();
            if (details == null) continue;
            for (ProductDetails.SubscriptionOfferDetails offer : details) {
                if (offer == null || !BillingOfferLogic.nonEmpty(offer.getOfferToken())
                        || !BillingOfferLogic.nonEmpty(offer.getBasePlanId())
                        || offer.getPricingPhases() == null) { skipped++; continue; }
                ArrayList<BillingOfferLogic.Phase> phases = new ArrayList<>();
                List<ProductDetails.PricingPhase> pricingPhases = offer.getPricingPhases().getPricingPhaseList();
                // A null phase is kept as a null entry, so describe sees the list as it came.
                if (pricingPhases != null) for (ProductDetails.PricingPhase phase : pricingPhases)
                    phases.add(phase == null ? null : new BillingOfferLogic.Phase(
                            phase.getFormattedPrice(), phase.getBillingPeriod(),
                            phase.getPriceCurrencyCode(), phase.getPriceAmountMicros(),
                            phase.getRecurrenceMode(), phase.getBillingCycleCount()));
                ProductDetails.InstallmentPlanDetails installment = offer.getInstallmentPlanDetails();
                // A commitment is built only for installment offers; otherwise null is passed to
                // describe.
                BillingOfferLogic.Commitment commitment = installment == null ? null
                        : new BillingOfferLogic.Commitment(
                                installment.getInstallmentPlanCommitmentPaymentsCount(),
                                installment.getSubsequentInstallmentPlanCommitmentPaymentsCount());
                String label = BillingOfferLogic.describe(phases, commitment, labels);
                if (label == null) { skipped++; continue; }
                // LinkedHashSet keeps the first occurrence of each token and the order in which
                // offers arrived.
                if (tokens.add(offer.getOfferToken()))
                    offers.add(new OfferChoice(product, offer.getOfferToken(), label));
            }
        }
        // With nothing shown, the notice says the terms were incomplete if anything was skipped,
        // and otherwise that no offers are available.
        if (offers.isEmpty()) {
            catalogNotice.setText(translate(skipped > 0
                    ? "Не удалось получить полные условия предложений. Повторите загрузку."
                    : "Предложения пока недоступны. Повторите загрузку."));
            return;
        }
        productTitle.setText(title);
        for (OfferChoice offer : offers) {
            RadioButton radio = new RadioButton(this); radio.setId(View.generateViewId());
            radio.setTag(offer); radio.setText(offer.label); radio.setTextSize(15);
            radio.setTextColor(WHITE); radio.setButtonTintList(ColorStateList.valueOf(GREEN));
            radio.setPadding(dp(4), dp(12), dp(4), dp(12)); radio.setMinHeight(dp(48));
            offerGroup.addView(radio);
        }
        // No offer is preselected, so the user must pick one before buy is enabled.
        selected = null; offerGroup.clearCheck();
        catalogNotice.setText(translate(skipped > 0
                ? "Некоторые предложения не удалось отобразить. Доступные варианты показаны ниже."
                : "Выберите подходящее предложение."));
    }

    /**
     * Launches only while resumed with window focus. Before the launch it re-checks the choice
     * against the current offers, the configured product and the account binding, since offers may
     * have reloaded since it was picked.
     */
    private void purchase() {
        if (disposed || busy() || !resumed || !hasWindowFocus()) return;
        final OfferChoice choice = selected;
        if (choice == null) { status.setText(translate("Выберите предложение перед оплатой.")); return; }
        if (!configured || billing == null || !billing.isReady() || accountBinding == null
                || !offers.contains(choice) || !productId.equals(choice.product.getProductId())
                || !BillingClient.ProductType.SUBS.equals(choice.product.getProductType())
                || !BillingOfferLogic.nonEmpty(choice.token)) {
            status.setText(translate("Обновите предложения и выберите вариант заново.")); renderActions(); return;
        }
        // pausedForPurchase is reset here so an onPause during this flow can mark that the billing
        // UI took over.
        launching = true; pausedForPurchase = false; final int version = ++launchVersion;
        status.setText(translate("Открываю Google Play…")); renderActions();
        try {
            BillingFlowParams.ProductDetailsParams item = BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(choice.product).setOfferToken(choice.token).build();
            BillingResult result = billing.launchBillingFlow(this, BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(Collections.singletonList(item))
                    .setObfuscatedAccountId(accountBinding).build());
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                // launching is cleared before queryPurchases because that method refuses to run
                // while a launch is flagged. An already-owned item turns into a visible restore
                // query.
                launching = false; launchVersion++; renderActions();
                if (result.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED)
                    queryPurchases(true);
                else status.setText(formatText("Покупка не началась. Код Google Play: %d",
                        result.getResponseCode()));
            } else recoverSilentLaunch(version);
        } catch (RuntimeException e) {
            launching = false; launchVersion++;
            status.setText(formatText("Покупка не началась. Код Google Play: %d",
                    BillingClient.BillingResponseCode.ERROR));
            renderActions();
        }
    }

    /**
     * After each 30 seconds it checks whether the launch is still unresolved. If the activity is
     * paused, unfocused or was paused during the flow, it waits another period. If it kept the
     * foreground throughout, it ends the launch and reloads offers and purchases. Example: the
     * user is still paying at 30 s, so pausedForPurchase is true and the check repeats at 60 s.
     */
    private void recoverSilentLaunch(final int version) {
        main.postDelayed(new Runnable() { public void run() {
            if (disposed || !launching || version != launchVersion) return;
            if (!resumed || !hasWindowFocus() || pausedForPurchase) {
                recoverSilentLaunch(version); return;
            }
            launching = false; launchVersion++; clearOffers();
            status.setText(translate("Запрос занял слишком много времени. Повторите попытку."));
            queryProduct(); queryPurchases(false); renderActions();
        } }, REQUEST_TIMEOUT_MS);
    }

    /**
     * showEmpty makes the query visible (restore button, already-owned result); otherwise it runs
     * silently. It refuses to run during verification or a launch.
     */
    private void queryPurchases(final boolean showEmpty) {
        if (disposed || !configured || billing == null || purchasesLoading || verifying || launching) return;
        purchasesLoading = true; if (showEmpty) status.setText(translate("Проверяю покупки Google Play…"));
        renderActions(); final int version = ++purchasesVersion;
        main.postDelayed(new Runnable() { public void run() {
            if (disposed || !purchasesLoading || version != purchasesVersion) return;
            purchasesVersion++; purchasesLoading = false;
            // Even with showEmpty, the timeout message is withheld while verification owns the
            // status line.
            if (showEmpty && !verifying) status.setText(
                    translate("Запрос занял слишком много времени. Повторите попытку."));
            renderActions();
        } }, REQUEST_TIMEOUT_MS);
        try {
        billing.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.SUBS).build(), new PurchasesResponseListener() {
                public void onQueryPurchasesResponse(final BillingResult result,
                        final List<Purchase> purchases) { ui(new Runnable() {
                    public void run() {
                        if (version != purchasesVersion) return; purchasesLoading = false;
                        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK)
                            process(purchases, showEmpty);
                        else if (showEmpty && !verifying)
                            status.setText(translate("Не удалось получить покупки. Повторите восстановление."));
                        renderActions();
                    }
                }); }
            });
        } catch (RuntimeException e) {
            purchasesVersion++; purchasesLoading = false;
            if (showEmpty) status.setText(translate("Не удалось получить покупки. Повторите восстановление."));
            renderActions();
        }
    }

    /**
     * The billing library's purchase callback. It always ends the launch and increments
     * launchVersion so the watchdog stops. OK purchases go to process with progress shown,
     * already-owned starts a restore query, and other codes show cancel or the code unless
     * verification is running.
     */
    public void onPurchasesUpdated(final BillingResult result, final List<Purchase> purchases) {
        ui(new Runnable() { public void run() {
            launching = false; pausedForPurchase = false; launchVersion++;
            int code = result.getResponseCode();
            if (code == BillingClient.BillingResponseCode.OK) process(purchases, true);
            else if (code == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED)
                queryPurchases(true);
            else if (!verifying) status.setText(code == BillingClient.BillingResponseCode.USER_CANCELED
                    ? translate("Оплата отменена.")
                    : formatText("Оплата не завершена. Код: %d", code));
            renderActions();
        } });
    }

    /**
     * Maps each purchase state to PURCHASED, PENDING or OTHER and lets selectPurchases pick the
     * tokens for this package and product. With no verification outstanding it starts a new round;
     * otherwise it merges into the running one. It shows the summary only when nothing is queued
     * and progress was asked for or the batch was pending or incomplete.
     */
    private void process(List<Purchase> purchases, boolean showProgress) {
        if (!configured || disposed) return;
        ArrayList<BillingOfferLogic.Candidate> candidates = new ArrayList<>();
        if (purchases != null) for (Purchase purchase : purchases) {
            if (purchase == null) continue;
            BillingOfferLogic.PurchaseKind kind = purchase.getPurchaseState()
                    == Purchase.PurchaseState.PURCHASED ? BillingOfferLogic.PurchaseKind.PURCHASED
                    : purchase.getPurchaseState() == Purchase.PurchaseState.PENDING
                        ? BillingOfferLogic.PurchaseKind.PENDING : BillingOfferLogic.PurchaseKind.OTHER;
            candidates.add(new BillingOfferLogic.Candidate(purchase.getPackageName(),
                    purchase.getProducts(), purchase.getPurchaseToken(), kind));
        }
        BillingOfferLogic.Batch batch = BillingOfferLogic.selectPurchases(
            getPackageName(), productId, candidates);
        if (!verificationQueue.hasWork()) { verificationQueue.reset(); summary = new BillingOfferLogic.Summary(); }
        summary.pending |= batch.pending;
        if (batch.incomplete) summary.unconfirmed++;
        for (String token : batch.tokens) verificationQueue.offer(token);
        // If a verification is already running, verifyNext returns at once, and the running call
        // continues the chain when it finishes.
        if (verificationQueue.hasWork()) verifyNext();
        else if (showProgress || batch.pending || batch.incomplete)
            status.setText(translate(summary.messageKey()));
    }

    /**
     * Sends one token to the server's verify endpoint on the worker thread. confirmedActive
     * decides from the returned product, state, expiry, ack flag, entitlement and the current
     * time. Any exception while calling or reading the response counts as an error; a readable but
     * unconfirmed answer counts as unconfirmed.
     */
    private void verifyNext() {
        if (disposed || verifying) return;
        final String token = verificationQueue.next();
        if (token == null) {
            status.setText(translate(summary.messageKey()));
            renderActions(); return;
        }
        verifying = true;
        status.setText(translate("Проверяю покупку на сервере PPVPN…"));
        renderActions();
        worker.execute(new Runnable() { public void run() {
            boolean confirmed = false, error = false;
            try {
                JSONObject body = new JSONObject(); body.put("purchase_token", token);
                JSONObject response = ManagedApi.call(BillingActivity.this, "POST",
                    "/v1/billing/google/verify", body, session);
                JSONObject reported = response.optJSONObject("entitlement");
                confirmed = BillingOfferLogic.confirmedActive(productId,
                    response.opt("product_id"), response.opt("state"),
                    response.opt("expires_at"), response.opt("needs_ack"),
                    reported == null ? null : reported.opt("active"),
                    System.currentTimeMillis() / 1000L);
            } catch (Exception e) { error = true; }
            final boolean result = confirmed;
            final boolean failed = error;
            ui(new Runnable() { public void run() {
                // The token is completed before the next is taken, and the chain ends by showing
                // the round's summary message.
                verificationQueue.complete(token); verifying = false;
                if (result) summary.confirmed++; else if (failed) summary.errors++;
                else summary.unconfirmed++;
                if (verificationQueue.hasWork()) verifyNext();
                else { status.setText(translate(summary.messageKey())); renderActions(); }
            } });
        } });
    }

    /**
     * Marks a launch as having lost the foreground, which tells both the watchdog and onResume
     * that the billing UI was shown.
     */
    @Override protected void onPause() {
        resumed = false; if (launching) pausedForPurchase = true; super.onPause();
    }

    /**
     * Does nothing until a first connection has succeeded and no config load or connection is
     * running. Returning from the billing UI ends a launch that onPurchasesUpdated has not ended,
     * then offers and purchases are refreshed. A launch that never paused is left to the watchdog.
     */
    @Override protected void onResume() {
        super.onResume(); resumed = true;
        if (disposed || !configured || billing == null || !hasConnected || connecting || configLoading) return;
        if (launching && pausedForPurchase) {
            launching = false; pausedForPurchase = false; launchVersion++;
        }
        if (!launching) { queryProduct(); queryPurchases(false); }
    }

    /**
     * disposed is set first so queued ui() actions drop. Pending timeouts are cancelled and the
     * billing connection closed. Shutdown lets a running worker task finish, but its ui() result
     * is ignored.
     */
    @Override protected void onDestroy() {
        disposed = true; main.removeCallbacksAndMessages(null);
        if (billing != null) billing.endConnection();
        worker.shutdown(); super.onDestroy();
    }

    /**
     * Pairs the ProductDetails with one offer token and its label. Without an equals override,
     * purchase's offers.contains check matches only this exact instance.
     */
    private static final class OfferChoice {
        final ProductDetails product; final String token, label;
        OfferChoice(ProductDetails product, String token, String label) {
            this.product = product; this.token = token; this.label = label;
        }
    }
}
