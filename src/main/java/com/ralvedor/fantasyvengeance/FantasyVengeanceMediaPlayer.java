/*
 * Plays one looping music track at a time plus independent sound effects, finding both by name
 * among raw resources. All methods share the current track number, its MediaPlayer and the muted
 * flag. play switches players only when the number changes, stop releases the player and resets
 * the number to 0, and pause, restart and toggleMute work on that same player, so muting keeps the
 * track's position.
 */
package com.ralvedor.fantasyvengeance;

import android.content.Context;
import android.media.MediaPlayer;

/** The game's music (a looping track, res/raw/music<n>) and sound effects (res/raw/effect<n>). */
public class FantasyVengeanceMediaPlayer {

    private final Context context;
    private MediaPlayer music;
    private int track = 0;
    private boolean muted = false;

    public FantasyVengeanceMediaPlayer(Context context) {
        this.context = context;
    }

    public void play(int music, int effect) {
        // The same number keeps the current track playing. A different number stops the old track
        // first; if 0 or a missing resource leaves no player, track stays 0, so the next call
        // tries again.
        if (music != track) {
            stop();
            this.music = create("music", music);
            if (this.music != null) {
                track = music;
                this.music.setLooping(true);
                if (!muted) {
                    this.music.start();
                }
            }
        }
        if (!muted) {
            MediaPlayer sound = create("effect", effect);
            if (sound != null) {
                sound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(MediaPlayer mp) {
                        // Each effect has its own player, which is released once it completes.
                        mp.release();
                    }
                });
                sound.start();
            }
        }
    }

    private MediaPlayer create(String kind, int n) {
        // Numbers below 1 skip the lookup, and getIdentifier answers 0 for an unknown name, so
        // both cases give null.
        int id = n > 0 ? context.getResources().getIdentifier(kind + n, "raw", context.getPackageName()) : 0;
        return id == 0 ? null : MediaPlayer.create(context, id);
    }

    /** Answers the new muted state. */
    public boolean toggleMute() {
        muted = !muted;
        if (muted) {
            pause();
        } else {
            restart();
        }
        return muted;
    }

    public void pause() {
        if (music != null && music.isPlaying()) {
            music.pause();
        }
    }

    public void restart() {
        if (music != null && !muted) {
            music.start();
        }
    }

    public void stop() {
        if (music != null) {
            music.release();
            music = null;
        }
        track = 0;
    }
}
