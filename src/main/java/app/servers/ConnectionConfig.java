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
    public String country = "";
    public String name = "";
    public String description = "";
    public String key = "";
    public int iconRes;
    public boolean groupHeader;
    public boolean groupOpen;
    public boolean groupMember;
    public boolean useProxy;
    public int retryCount;
    public String serverHost = "";
}
