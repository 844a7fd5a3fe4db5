package com.minevel.Utilities;

/**
 * The audio player; this part of the program only keeps a reference to it.
 */
public class AudioManager {
}
