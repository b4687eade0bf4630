package com.mivorio.dev230101.app298732;

/**
 * How tracks reach the player: streamed from their address.
 */
public enum PlayerType {
    /**
     * The only way tracks reach the player.
     */
    STREAM
}
