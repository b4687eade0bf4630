package com.mivorio.dev230101.app298732;

/**
 * The audio service that the soundboard screen binds (with the action START) and plays through.
 * Its actions start with its own prefix.
 */
public class SoundboardService extends AudioService {

    @Override
    String getActionPrefix() {
        // Every action sent to this service must start with this prefix, as in
        // "...soundboard.action.PLAY".
        return "com.mivorio.dev230101.app298732.soundboard.action.";
    }
}
