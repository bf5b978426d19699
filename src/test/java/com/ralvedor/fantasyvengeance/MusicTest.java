/*
 * Tests music and effects through the play bridge, the menu key and the activity's pause and
 * resume. Robolectric's media players have no media, so a create listener gives each one 1000 ms
 * of media and records it in creation order. Index 0 is the music track and later indices are
 * effects.
 */
package com.ralvedor.fantasyvengeance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

public class MusicTest extends AppTestBase {

    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void describeTheMedia() {
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            // Every data source gets the same 1000 ms of media.
            shadow.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
            players.add(player);
        });
    }

    private State state(int player) {
        return shadowOf(players.get(player)).getState();
    }

    @Test
    public void playLoopsTheTrackAddsEffectsAndStopsOnZero() throws Exception {
        bridge("play", 1);
        MediaPlayer music = players.get(0);
        assertEquals(State.STARTED, state(0));
        assertTrue(music.isLooping());
        // With the same track number the music keeps its player and only an effect player is
        // added.
        bridge("play", 1, 1);
        assertEquals(2, players.size());
        assertEquals(State.STARTED, state(1));
        assertEquals(State.STARTED, state(0));
        // Track 0 releases the music player, which the shadow reports as END.
        bridge("play", 0);
        assertEquals(State.END, state(0));
    }

    @Test
    public void theMenuKeyMutesAndUnmutes() throws Exception {
        bridge("play", 1);
        KeyEvent menu = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU);
        activity.onKeyDown(KeyEvent.KEYCODE_MENU, menu);
        assertEquals("Muted", ShadowToast.getTextOfLatestToast());
        assertEquals(State.PAUSED, state(0));
        // While muted, play makes no effect player, so the count stays at 1.
        bridge("play", 1, 1);
        assertEquals(1, players.size());
        activity.onKeyDown(KeyEvent.KEYCODE_MENU, menu);
        assertEquals("Unmuted", ShadowToast.getTextOfLatestToast());
        assertEquals(State.STARTED, state(0));
    }

    @Test
    public void pauseAndResumePauseAndResumeTheTrack() throws Exception {
        bridge("play", 1);
        // The activity's pause and resume reach the music player, which pauses and starts again.
        controller.pause();
        assertEquals(State.PAUSED, state(0));
        controller.resume();
        assertEquals(State.STARTED, state(0));
    }
}
