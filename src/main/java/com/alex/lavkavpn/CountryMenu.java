/*
 * Builds a hidden panel filled by GermanEntry.offer and adds nothing when offer added no views.
 * Otherwise it appends a toggle button that shows or hides the panel below it.
 */
package com.alex.lavkavpn;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

final class CountryMenu {
    static void alternatives(ServersActivity activity, LinearLayout body) {
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        GermanEntry.offer(activity, panel);
        if (panel.getChildCount() == 0) return;

        panel.setVisibility(View.GONE);
        Button toggle = CyberUi.button(activity, I18n.t("Другие входы"), CyberArt.BACK);
        toggle.setOnClickListener(view -> panel.setVisibility(
            panel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));
        CyberUi.add(body, toggle, 10);
        body.addView(panel);
    }
}
