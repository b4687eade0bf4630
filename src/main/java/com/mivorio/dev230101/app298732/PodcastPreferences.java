package com.mivorio.dev230101.app298732;

import android.content.Context;

/**
 * The listener's playback choices.
 */
final class PodcastPreferences {

    /**
     * Holds only static methods; no instance is made.
     */
    private PodcastPreferences() {
    }

    /**
     * Tracks are always streamed; no other player type is offered.
     */
    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
