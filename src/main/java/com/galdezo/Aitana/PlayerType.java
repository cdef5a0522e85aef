/*
 * Declares just the two modes, with no data or behavior of their own.
 */
package com.galdezo.Aitana;

/**
 * How podcast episodes play: streamed from their address, or downloaded first.
 */
public enum PlayerType {
    STREAM,
    DOWNLOAD
}
