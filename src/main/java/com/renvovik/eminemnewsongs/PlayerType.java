package com.renvovik.eminemnewsongs;

/**
 * How the player gets a podcast episode: STREAM plays it from its URL.
 */
public enum PlayerType {
    /**
     * The only constant, so a switch over PlayerType only ever sees STREAM.
     */
    STREAM
}
