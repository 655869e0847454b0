/*
 * A soundboard variant of AudioService that supplies its own notification id, request code and
 * action strings, and leaves the playback hooks and position saving empty. onStartCommand matches
 * each incoming intent's action and routes it to an inherited playback method. If play is
 * requested while a sound is already playing, it seeks back to zero before delegating. When
 * preparation finishes, the state becomes Playing, the status text is set to the title plus the
 * playing label, and the notification is refreshed. Audio focus is requested on the music stream
 * only when it is not already held.
 */
package com.mivorio.dev614192.app669766;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService
{
    @Override
    final int getNotificationId() {
        return 1;
    }

    @Override
    final int getRequestCode() {
        return 2;
    }

    /**
     * These strings must stay identical to the literals onStartCommand compares against, because
     * that dispatch uses the literals directly rather than these getters.
     */
    @Override
    public final String getPlayAction() {
        return "com.mivorio.dev614192.app669766.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.mivorio.dev614192.app669766.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.mivorio.dev614192.app669766.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.mivorio.dev614192.app669766.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.mivorio.dev614192.app669766.soundboard.action.REWIND";
    }

    /**
     * Empty hooks: this service reacts to no playback events, and savePlaybackPosition records
     * nothing for any url or position.
     */
    @Override
    protected final void onPlaybackStopped() {}

    @Override
    protected final void onPlaybackCompleted() {}

    @Override
    protected final void onPlaybackStarted() {}

    @Override
    protected final void onPlaybackPaused() {}

    @Override
    protected final void onTrackSelected(String filepath) {}

    @Override
    protected final void savePlaybackPosition(String url, long position) {}

    @Override
    final void acquireAudioFocus() {
        // The request is skipped when focus is already held or no helper exists. focusState
        // changes only if the request succeeds, so a refused request leaves the old state and a
        // later call tries again.
        if (this.focusState != FocusState.Focused && this.focusHelper != null && this.focusHelper.request(AudioManager.STREAM_MUSIC)) {
            this.focusState = FocusState.Focused;
        }
    }

    @Override
    final void play(Intent intent) {
        // Restart the sound from the beginning if it is already playing
        if (this.state == PlaybackState.Playing && this.player != null && this.player.supports(PlaybackControl.Command.SEEK_TO)) {
            // Example: triggering a sound while state is Playing rewinds it to 0 and then lets
            // super.play proceed. A player without SEEK_TO support skips the rewind.
            this.player.seekTo(0);
        }
        super.play(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Called once the MediaPlayer has prepared. State and status text are both set before
        // updateNotification, so the notification is built from the new values.
        setState(PlaybackState.Playing);
        setStatusText(this.getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        updateNotification();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder wrapping this instance, which gives bound clients direct
        // access to the service.
        return new ServiceBinder<SoundboardService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent does nothing, and so does an unrecognised action. URL, PAUSE_IF_PLAYING
        // and PLAY_IF_PAUSED have no getter counterparts and are recognised only here.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev614192.app669766.soundboard.action.PLAY".equals(action)) {
                play(intent);
            }
            else if ("com.mivorio.dev614192.app669766.soundboard.action.PAUSE".equals(action)) {
                pause(true);
            }
            else if ("com.mivorio.dev614192.app669766.soundboard.action.SKIP".equals(action)) {
                skip();
            }
            else if ("com.mivorio.dev614192.app669766.soundboard.action.STOP".equals(action)) {
                stop();
            }
            else if ("com.mivorio.dev614192.app669766.soundboard.action.REWIND".equals(action)) {
                rewind();
            }
            else if ("com.mivorio.dev614192.app669766.soundboard.action.URL".equals(action)) {
                openUrl(intent);
            }
            else if ("com.mivorio.dev614192.app669766.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            }
            else if ("com.mivorio.dev614192.app669766.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }
        // The system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }
}
