/*
 * Runs the account screen: it shows either a sign-in form or the signed-in account's access
 * status, devices and account actions. Every server action goes through perform, which runs the
 * task on one background thread. It then re-reads the stored session and account data and rebuilds
 * the view on the UI thread. The busy_ flag lets only one action run at a time. After a billing
 * flow, drainPendingAccountRefresh schedules one refresh, but only once the screen is resumed and
 * idle.
 */
package com.alex.lavkavpn;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AccountActivity extends FeatureActivity {
    /**
     * Lets task bodies throw checked exceptions, which perform catches and turns into a status
     * message.
     */
    private interface Task { void run() throws Exception; }
    /**
     * A single thread runs queued tasks one at a time, in the order they were submitted; onDestroy
     * shuts it down.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private TextView status_;
    private LinearLayout content_;
    private boolean accountResumed_;
    private boolean accountRefreshPending_;
    private boolean billingReturnExpected_;
    private String accountLanguage_;
    private boolean busy_;
    /**
     * Zero means no device cap is shown; render sets it from the entitlement before anything else.
     */
    private int currentDeviceLimit_;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        accountLanguage_ = I18n.language();
        // Keeps this window out of screenshots and recent-apps thumbnails, since codes are typed
        // here.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        heading(I18n.t("Аккаунт"));
        status_ = statusCard();
        content_ = CyberUi.column(this);
        add(content_);
        // An empty task still goes through perform's fetch and render, so this is the first load.
        perform(() -> {});
    }

    private void perform(Task task) {
        // A call made while busy is dropped, not queued; busy_ is only read and written on the UI
        // thread.
        if (busy_) return;
        busy_ = true; enable(content_, false); status_.setText(I18n.t("Проверяю…"));
        worker.execute(() -> {
            try {
                task.run();
                // After a successful login hands off to the VPN home screen, rendering is skipped,
                // so the content stays disabled.
                if (openingVpn_) return;
                ManagedSession session = ManagedSession.get(this);
                // With no stored session, me stays null and render shows the login form.
                JSONObject me = session == null ? null : ManagedAccess.me(this, session);
                // busy_ is cleared before render and drain, so a pending refresh can start perform
                // again.
                runOnUiThread(() -> { if (isFinishing() || isDestroyed()) return; busy_ = false; render(session, me, null); drainPendingAccountRefresh(); });
            } catch (Exception ex) {
                // Server failures show their own message; any other exception becomes the generic
                // no-connection text.
                String msg = ex instanceof ManagedApi.Failure ? ex.getMessage() : I18n.t("Нет связи с сервером. Проверьте интернет и повторите.");
                runOnUiThread(() -> { if (isFinishing() || isDestroyed()) return; busy_ = false; enable(content_, true); status_.setText(msg);
                    // Controls are rebuilt only if the content is empty, as after a failed first
                    // load; otherwise the existing views are just re-enabled.
                    if (content_.getChildCount()==0) { if (ManagedSession.peek()==null) loginForm(); else { loginForm(); action(I18n.t("Повторить"), CyberArt.REFRESH, () -> perform(() -> {})); logoutButton(); } }
                    drainPendingAccountRefresh(); });
            }
        });
    }

    /**
     * Recurses so that every descendant, not only the container, is disabled while a task runs.
     */
    private static void enable(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) enable(group.getChildAt(index), enabled);
        }
    }
    private void text(String value, int color) { CyberUi.add(content_, CyberUi.text(this, value, 14, color), 12); }

    private EditText input(String hint, int id, boolean password) {
        EditText field = new EditText(this); field.setId(id); field.setHint(hint); field.setTextColor(CyberArt.TEXT); field.setHintTextColor(CyberArt.MUTED); field.setSingleLine(true);
        field.setInputType(InputType.TYPE_CLASS_TEXT | (password ? InputType.TYPE_TEXT_VARIATION_PASSWORD : InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD));
        // Autofill is off and the state is not saved, so a typed code is not offered back or
        // restored when the activity is recreated.
        field.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        field.setSaveEnabled(false); field.setPadding(dp(12), dp(12), dp(12), dp(12)); CyberUi.add(content_, field, 10); return field;
    }

    private Button action(String label, int icon, Runnable run) { Button button = CyberUi.button(this, label, icon); button.setOnClickListener(v -> run.run()); CyberUi.add(content_, button, 10); return button; }

    private void loginForm() {
        text(I18n.t("Введите код доступа PPVPN."), CyberArt.MUTED);
        EditText code = input(I18n.t("Код доступа PPVPN"), 2130837760, false);
        action(I18n.t("Войти и подключиться"), CyberArt.SHIELD, () -> {
            // Values are read before the field is cleared, so the background task keeps what was
            // typed.
            final String entered = code.getText().toString(); final String password = code.getText().toString(); code.setText("");
            // The flag is set only after login succeeds; if login throws, perform renders the
            // error instead.
            perform(() -> { ManagedSession session = ManagedAccess.login(this, entered, password); LavkaVpnService.accountChanged(); openingVpn_ = true; CodeVpn.openHome(this, session); });
        });
        TrialEntry.attach(this, content_);
    }

    private void render(ManagedSession session, org.json.JSONObject me, org.json.JSONArray unusedDevices) {
        currentDeviceLimit_ = deviceLimit(me);
        // The whole view is rebuilt from scratch on each render, so no earlier buttons survive.
        content_.removeAllViews();
        if (session == null) { status_.setText(I18n.t("Войдите в аккаунт")); loginForm(); return; }
        org.json.JSONObject entitlement = me.optJSONObject("entitlement"); boolean active = entitlement != null && entitlement.optBoolean("active");
        // expires_at is in seconds and Date takes milliseconds; for example 60 becomes 60000.
        String expires = entitlement == null ? "—" : DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new java.util.Date(entitlement.optLong("expires_at") * 1000L));
        status_.setText(session.label + "\n" + (active ? I18n.t("Доступ до: ") + expires : I18n.t("Доступ не активен"))); String plan = AccountPlanText.details(me); if (!plan.isEmpty()) text(plan, CyberArt.MUTED); WeeklyWheel.attach(this, content_, session, me);
        EditText redeem = input(I18n.t("Код доступа"), R.id.account_code, true); action(I18n.t("Активировать код"), CyberArt.SHIELD, () -> { final String code = redeem.getText().toString(); redeem.setText(""); perform(() -> ManagedAccess.redeem(this, session, code)); }).setId(R.id.account_redeem);
        // Code-based sessions show their own limit text, and the limit is zeroed so the limit line
        // below is not shown.
        if (CodeVpn.enabled(session)) { currentDeviceLimit_ = 0; text(CodeVpn.limitText(me), CyberArt.CYAN); }
        else {
        org.json.JSONArray devices = me.optJSONArray("devices"); boolean current = false; int live = 0;
        // Counts only entries with active == 1; current becomes true when one of them has this
        // session's device id.
        if (devices != null) for (int index = 0; index < devices.length(); index++) { org.json.JSONObject device = devices.optJSONObject(index); if (device != null && device.optInt("active") == 1) { live++; if (session.device.equals(device.optString("id"))) current = true; } }
        // For example, cap 3 and live 2 gives the "2 of 3" form; with cap 0 only the active count
        // is shown.
        int cap = currentDeviceLimit_; String deviceText = cap > 0 ? I18n.format("Устройства: {0} из {1}", live, cap) : I18n.format("Активных устройств: {0}", live); text(deviceText, CyberArt.CYAN);
        // The enroll button appears only when this device is not among the active devices.
        if (!current) action(I18n.t("Добавить это устройство"), CyberArt.APPS, () -> perform(() -> { LavkaVpnService.accountChanged(); ManagedAccess.enroll(this, session); })).setId(R.id.account_enroll);
        if (devices != null) for (int index = 0; index < devices.length(); index++) {
            org.json.JSONObject device = devices.optJSONObject(index); if (device == null || device.optInt("active") != 1) continue;
            final String id = device.optString("id"); final String label = device.optString("label"); String captionText = label + (session.device.equals(id) ? I18n.t(" · это устройство") : "");
            // Each active device gets a disconnect button behind a confirmation dialog; removing
            // this device's own entry notifies the VPN service first.
            action(captionText + " · " + I18n.t("Отключить"), CyberArt.POWER, () -> PlayScreens.show(new AlertDialog.Builder(this).setTitle(I18n.t("Отключить устройство?")).setMessage(label).setNegativeButton(I18n.t("Отмена"), null)
                .setPositiveButton(I18n.t("Отключить"), (dialog, which) -> perform(() -> { if (id.equals(session.device)) LavkaVpnService.accountChanged(); ManagedAccess.removeDevice(this, session, id); }))));
        } }
        if (currentDeviceLimit_ > 0) text(I18n.format("Лимит устройств для этого аккаунта: {0}.", currentDeviceLimit_), CyberArt.MUTED);
        action(I18n.t("Google Play · подписка"), CyberArt.SHIELD, new BillingLauncher(this));
        action(I18n.t("Обновить сведения"), CyberArt.REFRESH, () -> perform(() -> {}));
        action(I18n.t("Удалить аккаунт"), CyberArt.TRASH, () -> passwordDialog(true));
        logoutButton();
    }

    private void selectNode(ManagedSession session, String node) { perform(() -> ManagedAccess.selectNode(this, session, node)); }
    private void changePassword() { passwordDialog(false); }
    /**
     * Server logout errors are swallowed, so perform still re-reads the session and renders.
     */
    private void logoutButton() { action(I18n.t("Выйти из аккаунта"), CyberArt.POWER, () -> perform(() -> { ManagedSession session = ManagedSession.get(this); LavkaVpnService.accountChanged(); if (session != null) { try { ManagedAccess.logout(this, session); } catch (Exception ignored) {} } })); }

    /**
     * In delete mode only the code field is added, and new_password is left out of the request
     * body.
     */
    private void passwordDialog(boolean delete) {
        android.widget.LinearLayout layout = CyberUi.column(this); layout.setPadding(dp(20),dp(8),dp(20),dp(8));
        EditText oldField = new EditText(this), newField = new EditText(this); oldField.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD); newField.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD); oldField.setHint(I18n.t("Код доступа PPVPN")); newField.setHint(I18n.t("Новый пароль · минимум 14 символов"));
        oldField.setSaveEnabled(false); newField.setSaveEnabled(false); layout.addView(oldField); if(!delete)layout.addView(newField);
        // On success the VPN service is told, the session is cleared if it is still the current
        // one, and deleting the account also forgets the device keys for that account.
        AlertDialog dialog=new AlertDialog.Builder(this).setTitle(I18n.t(delete?"Удалить аккаунт навсегда?":"Изменить пароль")).setMessage(I18n.t(delete?"Доступ и все устройства будут отключены. Это действие нельзя отменить.":"После смены пароля войдите заново на всех устройствах.")).setView(layout).setNegativeButton(I18n.t("Отмена"),null).setPositiveButton(I18n.t(delete?"Удалить":"Сохранить"),(ignored,button)->{final String oldPassword=oldField.getText().toString();final String nextPassword=newField.getText().toString();oldField.setText("");newField.setText("");perform(()->{ManagedSession session=ManagedSession.get(this);org.json.JSONObject body=new org.json.JSONObject().put("code",oldPassword);if(!delete)body.put("new_password",nextPassword);ManagedApi.call(this,delete?"DELETE":"POST",delete?"/v1/account":"/v1/auth/password",body,session);LavkaVpnService.accountChanged();ManagedSession.clearIfCurrent(this,session);if(delete)ManagedKeys.forgetDevice(session.account);});}).create();
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE); PlayScreens.show(dialog);    }

    /**
     * Shutdown stops new tasks from being accepted; a task already running may still finish, and
     * its UI callbacks check isDestroyed before touching views.
     */
    @Override protected void onDestroy() { worker.shutdown(); super.onDestroy(); }

    /**
     * Accepts only positive whole numbers: 3 gives 3, while 3.5 gives 0 because intValue 3 differs
     * from doubleValue 3.5; a missing value, a non-number or -1 also give 0.
     */
    private static int deviceLimit(org.json.JSONObject me) {
        if (me == null) return 0;
        org.json.JSONObject entitlement = me.optJSONObject("entitlement");
        if (entitlement == null) return 0;
        Object raw = entitlement.opt("device_limit");
        if (!(raw instanceof Number)) return 0;
        Number number = (Number) raw;
        int value = number.intValue();
        return value > 0 && number.doubleValue() == value ? value : 0;
    }

    /**
     * Set on the worker thread when a login task succeeds, and read there by perform.
     */
    private boolean openingVpn_;

    /**
     * The flag is cleared before refreshing so that it runs once; with no stored session nothing
     * is fetched.
     */
    private void drainPendingAccountRefresh() {
        if (accountRefreshPending_ && accountResumed_ && !busy_ && !isFinishing() && !isDestroyed()) {
            accountRefreshPending_=false;
            if (ManagedSession.peek() != null) perform(()->{});
        }
    }

    /**
     * The next resume turns this into a pending refresh, so the account data is reloaded after
     * returning from billing.
     */
    public void noteBillingOpened(){billingReturnExpected_=true;}

    /**
     * Clearing the flag makes drain wait until the screen is visible again.
     */
    @Override protected void onPause(){accountResumed_=false;super.onPause();}

    @Override protected void onResume(){
        super.onResume();
        // Only handle the resume when the UI language is unchanged since creation.
        if(!I18n.language().equals(accountLanguage_))return;
        // On a language mismatch this line is never reached, so accountResumed_ stays false and no
        // refresh is drained.
        accountResumed_=true;
        // A billing return becomes a pending refresh, which drain starts only when no task is
        // busy.
        if(billingReturnExpected_){billingReturnExpected_=false;accountRefreshPending_=true;}
        drainPendingAccountRefresh();
    }
}
