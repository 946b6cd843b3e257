/*
 * One constant; PodcastPreferences returns it for every context.
 */
package com.brameria.lagupancepondaagkenangan;

/**
 * How the screens play their tracks. Streaming through AudioService is the only way there is.
 */
public enum PlayerType {
    STREAM
}
