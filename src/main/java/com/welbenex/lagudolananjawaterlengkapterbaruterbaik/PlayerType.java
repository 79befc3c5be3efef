package com.welbenex.lagudolananjawaterlengkapterbaruterbaik;

/** Where playback comes from; its ordinal is the PLAYER_TYPE extra (0 = STREAM). */
public enum PlayerType {
    STREAM
}
