/*
 * The side tunnels' shared state (UDP, V2Ray): the current state and the listeners told of each
 * change.
 */
package com.pelrovik.boltnetvpn;

import java.util.concurrent.CopyOnWriteArrayList;

public class UDPTunnelStatus {
    public enum TunnelState { CONNECTING, CONNECTED, DISCONNECTED, AUTHENTICATION_FAILED }

    public interface TunnelStateListener {
        void onStateChanged(TunnelState state);

        void onByteTransferred(long read, long write);
    }

    private static final CopyOnWriteArrayList<TunnelStateListener> listeners = new CopyOnWriteArrayList<>();
    private static volatile TunnelState state = TunnelState.DISCONNECTED;

    public static void updateState(TunnelState newState) {
        state = newState;
        for (TunnelStateListener listener : listeners) listener.onStateChanged(newState);
    }

    public static boolean isConnected() {
        return state == TunnelState.CONNECTED;
    }

    public static void addTunnelStateListener(TunnelStateListener listener) {
        listeners.addIfAbsent(listener);
    }

    public static void rmvTunnelStateListener(TunnelStateListener listener) {
        listeners.remove(listener);
    }
}
