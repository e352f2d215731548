/*
 * Gives the OpenVPN service its profile text by calling the controller's profileSupplier at
 * request time, or an empty string when no supplier is set; it holds no resources to close.
 */
package app.servers;

import net.openvpn.openvpn.OpenVPNService;

public final class ConfigProviderAdapter implements OpenVPNService.ConfigAdapter {
    public final VpnController controller;


    public String config() {
        ValueSupplier supplier = this.controller.profileSupplier;
        return supplier != null ? (String)supplier.invoke() : "";
    }

    public void closeResources() {
    }

    public ConfigProviderAdapter(VpnController controller) {
        this.controller = controller;
    }
}
