/*
 * Sends MainActivity's connection report (a connect that reached the internet) to the app's API,
 * off the UI thread.
 */
package app.worker;

import app.servers.ApiClient;

import com.pelrovik.vpn.MainActivity;

import org.json.JSONObject;

public final class ConnectionReportSender implements Runnable {
    public final MainActivity activity;
    public final JSONObject report;

    public ConnectionReportSender(MainActivity activity, JSONObject report) {
        this.activity = activity;
        this.report = report;
    }

    @Override
    public void run() {
        ApiClient.post(this.report, "/api/conn-report");
    }
}
