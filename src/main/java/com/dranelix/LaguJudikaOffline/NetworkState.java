package com.dranelix.LaguJudikaOffline;

/**
 * Whether downloads may run now: whenever the device is connected.
 */
final class NetworkState {
    private NetworkState() {
    }

    static boolean isDownloadAllowed() {
        return NetworkChecker.isConnected();
    }
}
