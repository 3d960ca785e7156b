package com.cyrevik.abuali_anasheeds;

/**
 * How the player gets its sound. STREAM: AudioService plays the track from its source.
 */
public enum PlayerType { STREAM }
