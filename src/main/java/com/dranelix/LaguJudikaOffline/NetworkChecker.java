package com.dranelix.LaguJudikaOffline;

// SKELETON: to be written (issue 6)
final class NetworkChecker {
    static boolean isConnected() { return true; }
}
