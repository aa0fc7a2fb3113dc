/*
 * Runnable that opens BillingActivity from the account screen and then tells that activity that
 * billing was opened.
 */
package com.alex.lavkavpn;

import android.content.Intent;

final class BillingLauncher implements Runnable {
    private final AccountActivity activity;

    public BillingLauncher(AccountActivity activity) { this.activity = activity; }

    @Override public void run() {
        activity.startActivity(new Intent(activity, BillingActivity.class));
        activity.noteBillingOpened();
    }
}
