/*
 * Plays one audio source at a time with a MediaPlayer and is driven entirely by broadcasts:
 * InnerReceiver maps PLAY, PAUSE, STOP, SEEKTO and PLAY_STOP_SERVICE onto play, pause, stop,
 * seekTo or ending the service. The player's listeners broadcast state back (playState 1 when
 * prepared, 4 on completion) together with the buffering percent. A worker thread broadcasts the
 * position once a second while playing and otherwise waits on its own monitor. Each path that can
 * start playback (the prepared callback, play, and seekTo when it resumes) notifies that monitor,
 * and onDestroy clears the loop flags, then wakes and joins the thread before releasing the
 * player.
 */
package com.solvito.tiku.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class MusicPlayService extends Service
{
    private MediaPlayer player;
    /**
     * True only after pause() actually paused a playing player; play(false) then resumes with
     * start() instead of reloading currentPath.
     */
    private boolean isPause = false;
    private boolean needUpdate;
    private boolean isLooper;

    private InnerReceiver receiver;
    /**
     * Latest buffering percent from the player, reset to 0 on each load; seekTo uses it to limit
     * seeks to the buffered part.
     */
    private int currentPrecent = 0; // 缓冲百分比

    private String currentPath = "";
    private Thread workThread;
    private int totalDuration = 0;
    /**
     * Set by a PLAY broadcast with fromanaly: playback then starts at startMills and totalDuration
     * comes from the intent instead of the player.
     */
    private boolean isFromAnaly = false;
    private int startMills = 0;


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        isPause = false;
        player = new MediaPlayer();
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
            @Override
            public void onCompletion(MediaPlayer mp) {
                Intent broadcast = new Intent("com.solvito.WNKtwojian.tiku.action.PLAY_STATE");
                broadcast.putExtra("playState", 4);
                sendBroadcast(broadcast);
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener()
        {

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning false makes MediaPlayer also call the completion listener, so an error
                // is reported as playState 4.
                return false;
            }
        });

        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
        {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // For a clip with a start offset, jump there and keep the intent's duration;
                // otherwise take the duration from the player, and only in that case send it as
                // playduration.
                if (isFromAnaly) {
                    player.seekTo(startMills);
                } else {
                    totalDuration = player.getDuration();
                }

                player.start();
                // Wakes the progress thread now that isPlaying is true; the lock is workThread
                // because inside its run "this" is that same thread object, and notify needs the
                // waiter's monitor.
                synchronized (workThread) {
                    try {
                        workThread.notify();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                Intent broadcast = new Intent("com.solvito.WNKtwojian.tiku.action.PLAY_STATE");
                broadcast.putExtra("playState", 1);
                if(!isFromAnaly){
                    broadcast.putExtra("playduration", totalDuration);
                }
                sendBroadcast(broadcast);
            }
        });


        player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener()
        {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                // Kept for seekTo's buffered limit; each update is also broadcast as
                // secondaryProgress.
                currentPrecent = percent;
                Intent intent = new Intent("com.solvito.WNKtwojian.tiku.action.CURRENT_MUSIC_CHANGED");
                intent.putExtra("secondaryProgress", percent);
                sendBroadcast(intent);
            }
        });

        needUpdate = true;
        isLooper = true;
        // 播放时每秒广播一次当前进度，暂停或停止时等待唤醒
        workThread = new Thread()
        {
            @Override
            public void run() {
                while (isLooper) {
                    // Positions are milliseconds from getCurrentPosition, sent every 1000 ms while
                    // updates are allowed and the player is playing.
                    while (needUpdate && player.isPlaying()) {
                        Intent intent = new Intent("com.solvito.WNKtwojian.tiku.action.PLAY_UPDATE_PROGRESS");
                        intent.putExtra("currentProgress", player.getCurrentPosition());
                        sendBroadcast(intent);
                        try {
                            sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    // Waits only while the service lives and nothing is playing: a notify from
                    // onDestroy or from a start that came after the check above would otherwise be
                    // lost, and it would wait forever.
                    synchronized (this) {
                        try {
                            if (isLooper && !(needUpdate && player.isPlaying())) wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        };

        workThread.start();

        // 注册广播监听者，监听播放控制广播
        receiver = new InnerReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.solvito.WNKtwojian.tiku.action.PAUSE");
        filter.addAction("com.solvito.WNKtwojian.tiku.action.STOP");
        filter.addAction("com.solvito.WNKtwojian.tiku.action.PLAY");
        filter.addAction("com.solvito.WNKtwojian.tiku.action.SEEKTO");
        filter.addAction("com.solvito.WNKtwojian.tiku.action.PLAY_STOP_SERVICE");
        filter.addAction("com.solvito.WNKtwojian.tiku.action.ACTIVITY_STARTED");
        filter.addAction("com.solvito.WNKtwojian.tiku.action.ACTIVITY_STOP");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }

    }

    /**
     * When paused and firstplay is false it only resumes. Otherwise it resets and reloads
     * currentPath: an empty path returns right after the reset, leaving isPause unchanged and the
     * thread asleep. Paths containing http: or https: are prepared asynchronously and start in
     * onPrepared; any other path is prepared and started here. Load exceptions are printed, and
     * the method still clears isPause and wakes the thread. For example, PLAY with newmedia false
     * resumes while paused, but after a stop it reloads the same path.
     */
    public void play(boolean firstplay) {   // 当前状态为停止或者暂停
        if (isPause && !firstplay)
            player.start();
        else {
            try {
                player.reset();
                if (currentPath.equals("")) {
                    return;
                }
                currentPrecent = 0;
                player.setDataSource(currentPath);
                player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                if (currentPath.contains("http:") || currentPath.contains("https:")) {

                    player.prepareAsync();
                } else {
                    player.prepare();
                    player.start();

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        isPause = false;

        // Same monitor as the thread's wait, so the notify is legal and reaches it.
        synchronized (workThread) {
            try {
                workThread.notify();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void pause() {
        // Pausing a player that isn't playing changes nothing, so isPause stays false and a later
        // PLAY reloads the source.
        if (player.isPlaying()) {
            player.pause();
            isPause = true;
        }
    }

    /**
     * Clearing isPause sends the next PLAY through reset and reload, since a stopped MediaPlayer
     * must be prepared again before it can start.
     */
    public void stop() {
        player.stop();
        isPause = false;
    }

    /**
     * A seek is accepted only below both the duration cap and the buffered limit. Example:
     * totalDuration 200000 ms at 50% buffered gives a limit of 100000, so 90000 is accepted and
     * 120000 ignored. With a clip offset startMills of 30000, the cap becomes 230000 and the limit
     * 115000. Paths without "http" count the whole duration as buffered. A seek made while paused
     * also resumes playback and wakes the progress thread.
     */
    public void seekTo(int time) {
        int bufferedLimit = totalDuration * currentPrecent / 100;
        int durationCap = totalDuration;
        if (isFromAnaly) {
            bufferedLimit = (totalDuration + startMills) * currentPrecent / 100;
            durationCap = totalDuration + startMills;
        }
        if (!currentPath.contains("http")) {
            bufferedLimit = durationCap;
        }
        if (time >= 0 && time < durationCap && time < bufferedLimit) {
            player.seekTo(time);
            if (isPause) {
                player.start();
                isPause = false;
                synchronized (workThread) {
                    try {
                        workThread.notify();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The flags are cleared before the notify, so the woken thread leaves both loops instead
        // of waiting again. The player is released only after that thread has ended.
        isLooper = false;
        needUpdate = false;
        isPause = false;
        synchronized (workThread) {
            try {
                workThread.notify();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Interrupting cuts short a pending sleep(1000); the loop then sees the cleared flags and
        // exits, so join doesn't wait out a full tick.
        workThread.interrupt();
        try {
            workThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        player.release();
        unregisterReceiver(receiver);
    }

    private class InnerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.solvito.WNKtwojian.tiku.action.PLAY".equals(action)) {

                // newmedia defaults to true. A normal new source resets isFromAnaly to false, so
                // its duration then comes from onPrepared.
                boolean newMedia = intent.getBooleanExtra("newmedia", true);
                if (newMedia) {
                    player.reset();
                }
                if (newMedia) {
                    currentPath = intent.getStringExtra("newmediapath");
                    isFromAnaly = intent.getBooleanExtra("fromanaly", false);
                    if (isFromAnaly) {
                        currentPath = intent.getStringExtra("newmediapath");
                        totalDuration = intent.getIntExtra("playduration", 0);
                        startMills = intent.getIntExtra("playstartmills", 0);
                    }


                }
                play(newMedia);
            } else if ("com.solvito.WNKtwojian.tiku.action.PAUSE".equals(action)) {
                pause();
            } else if ("com.solvito.WNKtwojian.tiku.action.STOP".equals(action)) {
                stop();
            } else if ("com.solvito.WNKtwojian.tiku.action.SEEKTO".equals(action)) {
                int progress = intent.getIntExtra("currentProgress", 0);
                seekTo(progress);
            } else if ("com.solvito.WNKtwojian.tiku.action.PLAY_STOP_SERVICE".equals(action)) {
                // Stopping the progress loop first keeps it from polling the player while stopSelf
                // leads to onDestroy.
                needUpdate = false;
                stopSelf();
            }
        }
    }


}
