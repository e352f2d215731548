/*
 * Mutable settings holder whose fields default to false, zero or empty strings; the config JSON
 * object is where ServiceBindCallback later reads the connection mode and per-tunnel options.
 */
package app.servers;

import org.json.JSONObject;

public final class ConnectionConfig {
    public boolean allowCredentials;
    public boolean autoStart;
    public int connectionMode;
    public boolean enabled;
    public JSONObject config = new JSONObject();
    public String password = "";
    public String serverPort = "";
    public String protocol = "";
    public String region = "";
    public String profileName = "";
    public boolean useProxy;
    public int retryCount;
    public String serverHost = "";
}
