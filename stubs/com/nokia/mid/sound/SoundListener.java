/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.sound), which no package registry serves:
 * only what MusicPuzzleCanvas uses.
 */
package com.nokia.mid.sound;

/**
 * Hears a Sound change state: 0 playing, 1 stopped, 3 uninitialised.
 */
public interface SoundListener {

    void soundStateChanged(Sound sound, int state);
}
