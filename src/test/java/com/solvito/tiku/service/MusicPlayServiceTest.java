/*
 * Tests the music service by broadcast under Robolectric, with ShadowMediaPlayer doing the
 * playback. Each test reads the service's private player and workThread fields by reflection and
 * picks out its broadcasts by action. Time on the main looper moves only when idled, so prepare
 * delays and completion are driven with idleFor, while progress broadcasts arrive without idling
 * and are waited for with sleep.
 */
package com.solvito.tiku.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class MusicPlayServiceTest
{
    private static final String ACTION = "com.solvito.WNKtwojian.tiku.action.";
    /**
     * Registered with a 120000 ms duration and no prepare delay.
     */
    private static final String LOCAL = "/sdcard/tiku/listening.mp3";
    /**
     * Registered with a 200000 ms duration and a 500 ms prepare delay.
     */
    private static final String REMOTE = "http://localhost/tiku/listening.mp3";

    private ServiceController<MusicPlayService> controller;

    @Before
    public void start() {
        // The shadow player takes each source's duration and prepare delay from these entries.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LOCAL), new MediaInfo(120000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(REMOTE), new MediaInfo(200000, 500));
        controller = Robolectric.buildService(MusicPlayService.class).create();
    }

    @After
    public void destroy() {
        // Null when a test has already destroyed the service itself.
        if (controller != null) {
            controller.destroy();
        }
    }

    @Test
    public void playsALocalPathToItsEnd() throws InterruptedException {
        send(play(LOCAL));
        assertEquals(State.STARTED, state());
        List<Intent> states = sent("PLAY_STATE");
        assertEquals(1, states.size());
        // Playing is reported as state 1, with the file's full length in playduration.
        assertEquals(1, states.get(0).getIntExtra("playState", 0));
        assertEquals(120000, states.get(0).getIntExtra("playduration", 0));

        // Waits up to 40 times 100 ms, about 4 s, for two progress broadcasts.
        for (int i = 0; i < 40 && sent("PLAY_UPDATE_PROGRESS").size() < 2; i++) {
            Thread.sleep(100);
        }
        assertEquals(2, sent("PLAY_UPDATE_PROGRESS").size());

        // One millisecond past the 120000 ms length completes playback, reported as state 4.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(120001));
        assertEquals(4, sent("PLAY_STATE").get(1).getIntExtra("playState", 0));
    }

    @Test
    public void emptyPathPlaysNothing() {
        send(play(""));
        // An empty path never reaches the player, so it stays IDLE and no state goes out.
        assertEquals(State.IDLE, state());
        assertTrue(sent("PLAY_STATE").isEmpty());
    }

    @Test
    public void playFromAnalysisStartsAtStartMillsAndKeepsTheGivenDuration() {
        send(play(LOCAL).putExtra("fromanaly", true).putExtra("playduration", 60000)
                .putExtra("playstartmills", 30000));
        assertEquals(30000, player().getCurrentPosition());
        // With a duration passed in, the state broadcast carries no playduration.
        assertFalse(sent("PLAY_STATE").get(0).hasExtra("playduration"));

        // The range is the given duration plus startMills.
        send(seek(89999));
        // 60000 plus 30000 gives 90000, so 89999 is the last accepted position.
        assertEquals(89999, player().getCurrentPosition());
        send(seek(90000));
        // 90000 is refused and the position stays at 89999.
        assertEquals(89999, player().getCurrentPosition());
    }

    @Test
    public void pauseThenPlayResumesWhereItWas() {
        send(play(LOCAL));
        // Plays 5 s of looper time so the position differs from the start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        send(new Intent(ACTION + "PAUSE"));
        assertEquals(State.PAUSED, state());
        int position = player().getCurrentPosition();

        // newmedia false resumes the current player rather than loading a path.
        send(new Intent(ACTION + "PLAY").putExtra("newmedia", false));
        assertEquals(State.STARTED, state());
        assertEquals(position, player().getCurrentPosition());
    }

    @Test
    public void stopStopsThePlayer() {
        send(play(LOCAL));
        send(new Intent(ACTION + "STOP"));
        assertEquals(State.STOPPED, state());
    }

    @Test
    public void seekToStaysInsideTheDurationAndResumesAfterAPause() {
        send(play(LOCAL));
        // A target equal to the 120000 ms duration is refused, as is -1, so the position stays 0.
        send(seek(120000));
        assertEquals(0, player().getCurrentPosition());
        send(seek(-1));
        assertEquals(0, player().getCurrentPosition());

        send(new Intent(ACTION + "PAUSE"));
        // A seek while paused is applied and also restarts playback.
        send(seek(60000));
        assertEquals(60000, player().getCurrentPosition());
        assertEquals(State.STARTED, state());
    }

    @Test
    public void httpAndHttpsPathsPrepareAsynchronouslyAndSeekOnlyInsideTheBuffer() {
        send(play(REMOTE));
        // Remote paths prepare asynchronously, so playback starts only after the 500 ms delay
        // passes.
        assertEquals(State.PREPARING, state());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(State.STARTED, state());
        assertEquals(200000, sent("PLAY_STATE").get(0).getIntExtra("playduration", 0));

        // Calls the listener the service registered directly, as the shadow sends no buffering
        // updates here.
        MediaPlayer.OnBufferingUpdateListener buffering =
                ReflectionHelpers.getField(player(), "mOnBufferingUpdateListener");
        buffering.onBufferingUpdate(player(), 50);
        // The buffered percent is passed on as secondaryProgress.
        assertEquals(50, sent("CURRENT_MUSIC_CHANGED").get(0).getIntExtra("secondaryProgress", 0));

        // 50 percent of 200000 is 100000, so that target lies outside the buffer and is refused,
        // while 99999 is accepted.
        send(seek(100000));
        assertTrue(player().getCurrentPosition() < 100000);
        send(seek(99999));
        assertEquals(99999, player().getCurrentPosition());

        // An https path also prepares asynchronously.
        String secure = "https://localhost/tiku/listening.mp3";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(secure), new MediaInfo(200000, 500));
        send(play(secure));
        assertEquals(State.PREPARING, state());
    }

    @Test
    public void stopServiceEndsTheLoopAndDestroyReleasesThePlayer() throws InterruptedException {
        send(play(LOCAL));
        send(new Intent(ACTION + "PLAY_STOP_SERVICE"));
        // The stop action makes the service stop itself.
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());

        MediaPlayer player = player();
        // Captured before destroy, which ends the thread.
        Thread workThread = ReflectionHelpers.getField(controller.get(), "workThread");
        controller.destroy();
        // Gives the work loop up to 3 s to notice the destroy.
        workThread.join(3000);
        assertFalse(workThread.isAlive());
        // Destroy releases the player, which leaves it in END.
        assertEquals(State.END, shadowOf(player).getState());
        // Keeps the teardown from destroying the service a second time.
        controller = null;
    }

    private static Intent play(String path) {
        return new Intent(ACTION + "PLAY").putExtra("newmediapath", path);
    }

    private static Intent seek(int progress) {
        return new Intent(ACTION + "SEEKTO").putExtra("currentProgress", progress);
    }

    private static void send(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Matches the full action, so each suffix names one kind of broadcast.
     */
    private static List<Intent> sent(String action) {
        return shadowOf(RuntimeEnvironment.getApplication())
                .getBroadcastIntents().stream()
                .filter(intent -> (ACTION + action).equals(intent.getAction()))
                .collect(Collectors.toList());
    }

    private MediaPlayer player() {
        // Reads the service's private field, so a rename there breaks these tests.
        return ReflectionHelpers.getField(controller.get(), "player");
    }

    private State state() {
        return shadowOf(player()).getState();
    }
}
