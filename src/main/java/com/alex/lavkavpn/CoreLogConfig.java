/*
 * Sets root's log object so warnings go to errorLog's absolute path, while a null errorLog turns
 * error logging off; access and DNS logs always stay off.
 */
package com.alex.lavkavpn;

import java.io.File;

import org.json.JSONObject;

final class CoreLogConfig {
    static void apply(JSONObject root, File errorLog) throws Exception {
        root.put("log", new JSONObject()
            .put("loglevel", errorLog == null ? "none" : "warning")
            .put("access", "none")
            .put("dnsLog", false)
            .put("error", errorLog == null ? "none" : errorLog.getAbsolutePath()));
    }
}
