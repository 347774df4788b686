/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.sound), which no package registry serves:
 * only what MusicPuzzleCanvas uses. It makes no sound: a tune lasts its real playing time, worked
 * out from its tone data, and then stops.
 */
package com.nokia.mid.sound;

public class Sound {

    private static final int PLAYING = 0;
    private static final int STOPPED = 1;

    /**
     * Beats per minute for each 5-bit tempo value of the tone data.
     */
    private static final int[] TEMPO = {
        25, 28, 31, 35, 40, 45, 50, 56, 63, 70, 80, 90, 100, 112, 125, 140,
        160, 180, 200, 225, 250, 285, 320, 360, 400, 450, 500, 565, 635, 715, 800, 900
    };

    /**
     * Length factor for each duration specifier: none, dotted, double dotted, 2/3.
     */
    private static final double[] SPECIFIER = {1, 1.5, 1.75, 2.0 / 3};

    /**
     * Playing time of the tune once, in ms.
     */
    private final long length;
    private int state = STOPPED;
    /**
     * Counts the calls of play, so that the end of an earlier play is not taken for this one's.
     */
    private int plays;
    private SoundListener listener;

    /**
     * Format 1 is tone data in the Smart Messaging ringing-tone format.
     */
    public Sound(byte[] data, int format) {
        // The format argument is ignored and the data is always read as tone data, whereas the
        // Nokia Sound rejects a format it does not support.
        length = toneLength(data);
    }

    public synchronized void play(int loop) {
        final int play = ++plays;
        // A loop of 0 stops almost at once here, whereas the Nokia Sound repeats the tune until
        // stopped; data whose length reads as 0 also stops at once.
        final long end = length * loop;
        state = PLAYING;
        Thread player = new Thread() {
            public void run() {
                try {
                    Thread.sleep(end);
                } catch (InterruptedException e) {
                }
                finish(play);
            }
        };
        player.setDaemon(true);
        player.start();
    }

    public void stop() {
        int play;
        synchronized (this) {
            play = plays;
        }
        finish(play);
    }

    public synchronized int getState() {
        return state;
    }

    public void setGain(int gain) {
        // no audio output
    }

    public synchronized void setSoundListener(SoundListener soundListener) {
        listener = soundListener;
    }

    /**
     * Stops the given play if it is still the one playing, and tells the listener outside the
     * lock.
     */
    private void finish(int play) {
        SoundListener heard;
        synchronized (this) {
            if (state != PLAYING || play != plays) {
                return;
            }
            state = STOPPED;
            heard = listener;
        }
        if (heard != null) {
            heard.soundStateChanged(this, STOPPED);
        }
    }

    /**
     * Reads the command part; the sound command carries the song.
     */
    private static long toneLength(byte[] data) {
        int[] at = {0};
        for (int commands = bits(data, at, 8); commands > 0; commands--) {
            if (bits(data, at, 7) == 0x1d) {
                return songLength(data, at);
            }
            at[0] = (at[0] + 7) & ~7; // filler up to the next octet
        }
        return 0;
    }

    /**
     * Adds up the notes of every pattern at the tempo in force; a quarter note lasts one beat.
     */
    private static long songLength(byte[] data, int[] at) {
        if (bits(data, at, 3) == 1) { // basic song type: skip the title's 8-bit characters
            int title = 8 * bits(data, at, 4); // read before at[0] is added to
            at[0] += title;
        }
        double ms = 0;
        int bpm = 63;
        for (int patterns = bits(data, at, 8); patterns > 0; patterns--) {
            bits(data, at, 5); // pattern header id and pattern id
            int loop = bits(data, at, 4);
            double pattern = 0;
            for (int instructions = bits(data, at, 8); instructions > 0; instructions--) {
                switch (bits(data, at, 3)) {
                case 1: // note: value, duration (whole to 1/32), duration specifier
                    bits(data, at, 4);
                    double note = 240000.0 / bpm / (1 << bits(data, at, 3));
                    pattern += note * SPECIFIER[bits(data, at, 2)];
                    break;
                case 2: // scale
                case 3: // style
                    bits(data, at, 2);
                    break;
                case 4: // tempo
                    bpm = TEMPO[bits(data, at, 5)];
                    break;
                case 5: // volume
                    bits(data, at, 4);
                    break;
                }
            }
            ms += pattern * (loop + 1);
        }
        return Math.round(ms);
    }

    /**
     * Reads count bits, high bit first, from bit position at[0]; bits past the end read as 0.
     */
    private static int bits(byte[] data, int[] at, int count) {
        int value = 0;
        for (int i = 0; i < count; i++, at[0]++) {
            int octet = at[0] >> 3;
            int bit = octet < data.length ? (data[octet] >> (7 - (at[0] & 7))) & 1 : 0;
            value = value << 1 | bit;
        }
        return value;
    }
}
