/*
 * Activity that opens MainActivity as a launcher-style entry and then finishes, so it does not
 * stay on the back stack.
 */
package com.alex.lavkavpn;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/** Forwards to the main launcher activity and closes itself. */
public final class DesignEntry extends Activity {
    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // NEW_TASK with RESET_TASK_IF_NEEDED brings up the task the way a launcher tap would.
        startActivity(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(this, "com.alex.lavkavpn.MainActivity")
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED));
        finish();
    }
}
