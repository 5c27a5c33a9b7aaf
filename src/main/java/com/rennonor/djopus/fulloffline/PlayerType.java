package com.rennonor.djopus.fulloffline;

/** How the audio is played: STREAM plays each track through the media player from its source. */
public enum PlayerType {
    STREAM
}
