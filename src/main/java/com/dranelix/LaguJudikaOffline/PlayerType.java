package com.dranelix.LaguJudikaOffline;

/**
 * How remote tracks are played: streamed from their URL, or downloaded first.
 */
public enum PlayerType {
    STREAM,
    DOWNLOAD
}
