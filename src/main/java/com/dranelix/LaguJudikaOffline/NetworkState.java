package com.dranelix.LaguJudikaOffline;

// SKELETON: to be written (issue 6)
final class NetworkState {
    static boolean isDownloadAllowed() { return true; }
}
