/*
 * Keeps one process-wide music player that owns a track queue, a play order, a MediaPlayer and a
 * MediaSession. Public controls post their work to a main-thread Handler, so queue, order and
 * state change on one thread in the order the calls arrive. start fills the queue and builds an
 * order; openCurrent then prepares a fresh MediaPlayer for the current position, and its prepared,
 * completion and error callbacks move the state on through doNext or stopAtEnd. State changes go
 * to registered listeners through notifyState and to the session through updateSession, while
 * audio focus and the becoming-noisy broadcast pause or duck playback. Shuffle, repeat, and the
 * last prepared folder and track persist in SharedPreferences.
 */
package com.lanteno.shmp3;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public final class PlayerHub implements AudioManager.OnAudioFocusChangeListener {

    /**
     * State names returned by playState and written to toJson; listeners read them after each
     * notification, and updateSession maps them to PlaybackState constants.
     */
    public static final String ST_IDLE="idle", ST_PREPARING="preparing", ST_PLAYING="playing",
            ST_PAUSED="paused", ST_STOPPED="stopped", ST_ERROR="error";
    /**
     * setRepeat clamps any mode into the range REPEAT_OFF..REPEAT_ONE before storing it.
     */
    public static final int REPEAT_OFF=0, REPEAT_ALL=1, REPEAT_ONE=2;

    /**
     * Shuffle and repeat are read back in the constructor; the last folder and track are written
     * each time a player finishes preparing.
     */
    private static final String PREFS="shmp3", K_SHUFFLE="shuffle", K_REPEAT="repeat",
            K_LAST_FOLDER="lastFolder", K_LAST_TRACK="lastTrack";

    /**
     * Created lazily inside the class-locked get, so concurrent first calls still build a single
     * instance.
     */
    private static PlayerHub inst;

    private final Context ctx;
    /**
     * Every public control posts here, so all mutations of the queue, order and state run on the
     * main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A copy-on-write list lets a listener add or remove listeners while notifyState is iterating.
     */
    private final List<Runnable> listeners = new CopyOnWriteArrayList<>();

    private MediaPlayer mp;
    private MediaSession session;
    private final AudioManager am;
    private AudioFocusRequest focusReq;
    private final SharedPreferences prefs;

    private final List<Track> queue = new ArrayList<>();
    private final Random rnd = new Random();
    /**
     * order[i] is the queue index played at step i; after buildOrder its length equals the queue
     * size, which is what queueSize reports.
     */
    private int[] order = new int[0];   // permutation of queue indices
    /**
     * Here -1 means no selection, and currentTrack returns null for any out-of-range value.
     */
    private int pos = -1;               // position inside order[]
    private String queueTitle = "";

    private boolean shuffle;
    private int repeat = REPEAT_ALL;

    private String state = ST_IDLE;
    private String error = "";
    /**
     * Set true only by the prepared callback and cleared whenever the player is released; play and
     * pause use it to tell a preparing player from a ready one.
     */
    private boolean prepared;
    /**
     * Read by the prepared callback when preparation ends, so play or pause calls made during
     * preparation decide whether the track starts.
     */
    private boolean pendingPlay;
    /**
     * Reset by each successful prepare and each new queue; the error handler stops skipping once
     * it reaches the order length.
     */
    private int consecutiveErrors;

    /**
     * Set only on a transient focus loss while playing, so a later focus gain resumes playback
     * just in that case.
     */
    private boolean resumeOnGain;
    /**
     * 0.2 while ducked, else 1; a newly prepared player picks it up so ducking survives a track
     * change.
     */
    private float duckLevel = 1f;
    private boolean noisyRegistered;

    public static synchronized PlayerHub get(Context c) {
        // Keeps the application context, so the singleton does not hold on to whichever Activity
        // or Service called it first.
        if (inst == null) inst = new PlayerHub(c.getApplicationContext());
        return inst;
    }

    private PlayerHub(Context context) {
        ctx = context;
        am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        shuffle = prefs.getBoolean(K_SHUFFLE, false);
        // Repeat defaults to REPEAT_ALL when nothing has been stored yet.
        repeat = prefs.getInt(K_REPEAT, REPEAT_ALL);
        createSession();
        registerNoisy();
    }

    /* ---------------- listeners ---------------- */

    public void addListener(Runnable r) {
        // Nulls and duplicates are ignored, so each runnable runs at most once per notification.
        if (r != null && !listeners.contains(r)) listeners.add(r);
    }

    public void removeListener(Runnable r) { listeners.remove(r); }

    private void notifyState() {
        // Normalises a null error to an empty string before listeners read it.
        error = error == null ? "" : error;
        for (Runnable r : listeners) {
            // A listener that throws is skipped, so the remaining listeners still run.
            try { r.run(); } catch (Exception ignored) { }
        }
    }

    /* ---------------- MediaSession ---------------- */

    private void createSession() {
        // Any failure leaves session null; every later use of session checks for null, so playback
        // still works without one.
        try {
            session = new MediaSession(ctx, "SHMP3");
            session.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS
                    | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
            Intent open = new Intent(ctx, MainActivity.class);
            open.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // FLAG_IMMUTABLE fixes the intent's mutability, which newer Android versions require;
            // FLAG_UPDATE_CURRENT refreshes an existing PendingIntent for request code 40.
            PendingIntent pi = PendingIntent.getActivity(ctx, 40, open,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            session.setSessionActivity(pi);
            // Buttons from headsets, the lock screen or notifications map onto the public methods,
            // which post their own work to the main handler.
            session.setCallback(new MediaSession.Callback() {
                @Override public void onPlay() { PlayerHub.this.play(); }
                @Override public void onPause() { PlayerHub.this.pause(); }
                @Override public void onStop() { PlayerHub.this.stop(); }
                @Override public void onSkipToNext() { PlayerHub.this.next(false); }
                @Override public void onSkipToPrevious() { PlayerHub.this.prev(); }
                @Override public void onSeekTo(long pos) { PlayerHub.this.seekTo((int) pos); }
            });
            // Starts inactive; openCurrent activates it when a track opens, and stop and stopAtEnd
            // deactivate it.
            session.setActive(false);
            updateSession();
        } catch (Exception e) {
            session = null;
        }
    }

    public MediaSession.Token sessionToken() {
        return session == null ? null : session.getSessionToken();
    }

    private void updateSession() {
        if (session == null) return;
        try {
            // ST_IDLE, and any string not listed, maps to STATE_NONE.
            int st = PlaybackState.STATE_NONE;
            if (ST_PLAYING.equals(state)) st = PlaybackState.STATE_PLAYING;
            else if (ST_PAUSED.equals(state)) st = PlaybackState.STATE_PAUSED;
            else if (ST_PREPARING.equals(state)) st = PlaybackState.STATE_BUFFERING;
            else if (ST_STOPPED.equals(state)) st = PlaybackState.STATE_STOPPED;
            else if (ST_ERROR.equals(state)) st = PlaybackState.STATE_ERROR;
            // The same set of actions is advertised in every state.
            long actions = PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE
                    | PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_STOP
                    | PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS
                    | PlaybackState.ACTION_SEEK_TO;
            // Speed is 1 only while playing, so controllers do not move the position forward while
            // paused or preparing.
            session.setPlaybackState(new PlaybackState.Builder()
                    .setActions(actions)
                    .setState(st, getPosition(), ST_PLAYING.equals(state) ? 1f : 0f)
                    .build());
            Track t = currentTrack();
            // Metadata changes only when a track exists; with no track the previous metadata
            // stays. The album slot carries the folder name.
            if (t != null) {
                session.setMetadata(new MediaMetadata.Builder()
                        .putString(MediaMetadata.METADATA_KEY_TITLE, t.title)
                        .putString(MediaMetadata.METADATA_KEY_ARTIST, t.artist)
                        .putString(MediaMetadata.METADATA_KEY_ALBUM, t.folderName)
                        .putLong(MediaMetadata.METADATA_KEY_DURATION, t.duration)
                        .build());
            }
        } catch (Exception ignored) { }
    }

    private final BroadcastReceiver noisy = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent i) {
            // The system sends this broadcast when output is about to switch to the speaker, for
            // example when headphones are unplugged.
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(i.getAction())) pause();
        }
    };

    private void registerNoisy() {
        if (noisyRegistered) return;
        try {
            IntentFilter f = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
            // RECEIVER_NOT_EXPORTED exists only from API 33; older versions use the overload
            // without flags.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) ctx.registerReceiver(noisy, f, Context.RECEIVER_NOT_EXPORTED);
            else ctx.registerReceiver(noisy, f);
            // Set only after registration succeeds, which guards against registering the receiver
            // twice.
            noisyRegistered = true;
        } catch (Exception ignored) { }
    }

    /* ---------------- queue / playback control ---------------- */

    public List<Track> queue() { return queue; }

    public Track currentTrack() {
        // Returns null when nothing is selected or when an order entry points outside the queue.
        if (pos < 0 || pos >= order.length || order.length == 0) return null;
        int idx = order[pos];
        return (idx >= 0 && idx < queue.size()) ? queue.get(idx) : null;
    }

    public int queueSize() { return order.length; }

    public int queueIndex() { return pos; }

    public void playFolder(List<Track> tracks, int startIndex, boolean shuffleOn) {
        start(tracks, "", startIndex, shuffleOn);
    }

    public void playList(List<Track> tracks, String title, int startIndex, boolean shuffleOn) {
        start(tracks, title == null ? "" : title, startIndex, shuffleOn);
    }

    /**
     * Runs on the main thread; a null or empty list is ignored and leaves the current queue
     * untouched. The tracks are copied in when the posted task runs.
     */
    private void start(List<Track> tracks, String title, int startIndex, boolean shuffleOn) {
        main.post(() -> {
            if (tracks == null || tracks.isEmpty()) return;
            boolean wasShuffle = shuffle;
            shuffle = shuffleOn;
            // Writes the preference only when the shuffle mode actually changes.
            if (wasShuffle != shuffle) prefs.edit().putBoolean(K_SHUFFLE, shuffle).apply();
            queueTitle = title;
            queue.clear();
            queue.addAll(tracks);
            consecutiveErrors = 0;
            // Clamps the start index into the list, e.g. 10 with 4 tracks becomes 3 and -2 becomes
            // 0.
            int start = Math.max(0, Math.min(startIndex, queue.size() - 1));
            buildOrder(start);
            openCurrent(true);
        });
    }

    public String queueTitle() { return queueTitle == null ? "" : queueTitle; }

    /**
     * Without shuffle the order is 0..n-1 and pos is startIdx; with shuffle startIdx moves to the
     * front and pos is 0. Example n=4, startIdx=2: plain gives [0,1,2,3] with pos 2, shuffled
     * gives [2,x,y,z] with pos 0.
     */
    private void buildOrder(int startIdx) {
        int n = queue.size();
        if (n == 0) { order = new int[0]; pos = -1; return; }
        List<Integer> idx = new ArrayList<>();
        for (int i = 0; i < n; i++) idx.add(i);
        if (shuffle) {
            // Integer.valueOf makes this remove by value, not by list index.
            idx.remove(Integer.valueOf(startIdx));
            Collections.shuffle(idx, rnd);
            idx.add(0, startIdx);      // plays the tapped track first
        }
        order = new int[n];
        for (int i = 0; i < n; i++) order[i] = idx.get(i);
        pos = 0;
        if (!shuffle) pos = Math.max(0, Math.min(startIdx, n - 1));
    }

    /** Re-shuffle so (almost) every track is heard before any repeats. */
    private void reshuffleAfterEnd() {
        // Moves the track just played to the last slot, so a new round never starts with it.
        // Example n=3, last=1: [0,2] shuffles to, say, [2,0], giving order [2,0,1]. If pos is
        // invalid, last is -1 and all n indices are shuffled.
        int n = queue.size();
        int last = (pos >= 0 && pos < order.length) ? order[pos] : -1;
        List<Integer> idx = new ArrayList<>();
        for (int i = 0; i < n; i++) if (i != last) idx.add(i);
        Collections.shuffle(idx, rnd);
        // With a single-track queue the list would be empty, so the only track is put back.
        if (idx.isEmpty()) idx.add(last);
        order = new int[n];
        for (int i = 0; i < idx.size(); i++) order[i] = idx.get(i);
        // Fills the final slot only when last was left out of the shuffle.
        if (idx.size() < n) order[n - 1] = last;
        pos = 0;
    }

    /**
     * Releases the old player before anything else, then goes idle for a null track. Otherwise it
     * marks the track as preparing, activates the session, starts the service and prepares
     * asynchronously; the callbacks set below complete the transition on the thread that created
     * the player.
     */
    private void openCurrent(boolean autoPlay) {
        final Track t = currentTrack();
        releasePlayer();
        if (t == null) {
            state = ST_IDLE;
            notifyState();
            updateSession();
            return;
        }
        state = ST_PREPARING;
        error = "";
        pendingPlay = autoPlay;
        notifyState();
        updateSession();
        try {
            if (session != null) session.setActive(true);
        } catch (Exception ignored) { }
        ensureService();
        prepared = false;
        try {
            mp = new MediaPlayer();
            mp.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
            // A partial wake lock keeps the CPU running while audio plays with the screen off; if
            // it cannot be set, playback goes ahead without it.
            try { mp.setWakeMode(ctx, android.os.PowerManager.PARTIAL_WAKE_LOCK); } catch (Exception ignored) { }
            mp.setOnPreparedListener(player -> {
                try {
                    prepared = true;
                    consecutiveErrors = 0;
                    // Applies any ducking that began before this player existed.
                    if (duckLevel < 1f) player.setVolume(duckLevel, duckLevel);
                    // Requests focus right before starting the player; without it (a call, say) the
                    // track stays paused.
                    if (pendingPlay && requestFocus()) {
                        player.start();
                        state = ST_PLAYING;
                    } else {
                        state = ST_PAUSED;
                    }
                } catch (Exception e) {
                    state = ST_ERROR;
                    error = "재생을 시작하지 못했습니다";
                }
                // The last folder and track are saved after every prepare, even when starting
                // playback failed.
                prefs.edit().putString(K_LAST_FOLDER, t.folderId)
                      .putString(K_LAST_TRACK, t.id).apply();
                notifyState();
                updateSession();
            });
            mp.setOnCompletionListener(player -> onCompleted());
            // Counts failures in a row and skips ahead while the count is below the order length,
            // so a queue where every file fails tries each file once and then stops. Example: 3
            // tracks that all fail skip after errors 1 and 2 and stop at error 3. Returning true
            // marks the error as handled, so the completion listener does not fire.
            mp.setOnErrorListener((player, what, extra) -> {
                error = "재생할 수 없는 파일입니다";
                state = ST_ERROR;
                notifyState();
                updateSession();
                consecutiveErrors++;
                if (order.length > 1 && consecutiveErrors < order.length) doNext(true);
                else stopAtEnd();
                return true;
            });
            mp.setDataSource(ctx, Uri.parse(t.uri));
            mp.prepareAsync();
        } catch (Exception e) {
            // The unopened player is released, so a later play opens the track afresh instead of
            // waiting for a prepare that never comes.
            releasePlayer();
            state = ST_ERROR;
            error = "파일을 열지 못했습니다";
            notifyState();
            updateSession();
        }
    }

    private void onCompleted() {
        // REPEAT_ONE replays the same player from 0 without reopening it; the other modes go to
        // the next track through the posted next.
        if (REPEAT_ONE == repeat) {
            try { if (mp != null) { mp.seekTo(0); mp.start(); state = ST_PLAYING; } } catch (Exception ignored) { }
            notifyState();
            updateSession();
            return;
        }
        next(true);
    }

    private void releasePlayer() {
        prepared = false;
        if (mp != null) {
            // reset comes before release; prepared is cleared above so play and pause do not treat
            // a released player as ready.
            try { mp.reset(); } catch (Exception ignored) { }
            try { mp.release(); } catch (Exception ignored) { }
            mp = null;
        }
    }

    public void play() {
        main.post(() -> {
            // Three cases: a player still preparing is told to start when ready, a ready player
            // resumes after requesting focus, and with no player the current track is opened
            // afresh.
            if (queue.isEmpty()) return;
            if (mp != null && !prepared && pos >= 0) {   // still preparing: start once prepared
                pendingPlay = true;
                state = ST_PREPARING;
                notifyState();
                return;
            }
            if (mp != null && pos >= 0) {
                try {
                    if (!requestFocus()) return;
                    mp.start();
                    state = ST_PLAYING;
                    ensureService();
                    notifyState();
                    updateSession();
                } catch (Exception e) {
                    state = ST_ERROR;
                    error = "재생하지 못했습니다";
                    notifyState();
                }
                return;
            }
            openCurrent(true);
        });
    }

    public void pause() {
        main.post(() -> {
            // A preparation that will not auto-start has nothing to cancel.
            if (!pendingPlay && ST_PREPARING.equals(state)) return;   // ignore redundant pause
            // Clears the pending start, so the prepared callback leaves the player paused.
            if (pendingPlay && !prepared && mp != null) {             // cancel pending auto-start
                pendingPlay = false;
                state = ST_PAUSED;
                notifyState();
                updateSession();
                return;
            }
            // Only a playing player is paused; other states are left alone.
            if (mp != null && ST_PLAYING.equals(state)) {
                try { mp.pause(); } catch (Exception ignored) { }
                state = ST_PAUSED;
                notifyState();
                updateSession();
            }
        });
    }

    public void toggle() {
        main.post(() -> {
            // Decides by the state when this posted task runs; pause and play then post again.
            if (ST_PLAYING.equals(state) || ST_PREPARING.equals(state)) pause();
            else play();
        });
    }

    public void next(boolean auto) { main.post(() -> doNext(auto)); }

    private void doNext(boolean auto) {
        // At the end of the order, REPEAT_ALL wraps around (reshuffling first in shuffle mode);
        // REPEAT_OFF and REPEAT_ONE stop instead. Example: order length 3 at pos 2 with repeat all
        // and no shuffle goes to pos 0.
        if (order.length == 0) return;
        int np = pos + 1;
        if (np >= order.length) {
            if (REPEAT_ALL == repeat) { // repeat the queue
                if (shuffle) reshuffleAfterEnd();
                else pos = 0;
                openCurrent(true);
            } else {
                stopAtEnd();
            }
            return;
        }
        pos = np;
        openCurrent(true);
    }

    public void prev() {
        main.post(() -> {
            if (order.length == 0) return;
            // More than 3000 ms into a track, previous restarts that track instead of moving back.
            if (getPosition() > 3000) { seekTo(0); return; }  // after 3s, restart the current track
            int np = pos - 1;
            if (np < 0) {
                // At the first position with repeat off it restarts the track; otherwise it wraps
                // to the last entry, e.g. pos 0 of 5 goes to pos 4, without reshuffling.
                if (REPEAT_OFF == repeat) { seekTo(0); return; }
                np = order.length - 1;
            }
            pos = np;
            openCurrent(true);
        });
    }

    public void seekTo(int ms) {
        main.post(() -> {
            // Does nothing without a player; negative targets are clamped to 0.
            if (mp == null) return;
            try {
                mp.seekTo(Math.max(0, ms));
                notifyState();
                updateSession();
            } catch (Exception ignored) { }
        });
    }

    /**
     * Runs the same steps as stop, but synchronously, for callers that are already on the main
     * thread (doNext and the error listener).
     */
    private void stopAtEnd() {
        releasePlayer();
        state = ST_STOPPED;
        pendingPlay = false;
        try { if (session != null) session.setActive(false); } catch (Exception ignored) { }
        abandonFocus();
        notifyState();
        updateSession();
    }

    public void stop() {
        main.post(() -> {
            releasePlayer();
            state = ST_STOPPED;
            pendingPlay = false;
            try { if (session != null) session.setActive(false); } catch (Exception ignored) { }
            abandonFocus();
            notifyState();
            updateSession();
        });
    }

    /* ---------------- modes ---------------- */

    public void setShuffle(boolean on) {
        main.post(() -> {
            if (shuffle == on) return;
            shuffle = on;
            prefs.edit().putBoolean(K_SHUFFLE, on).apply();
            // Rebuilds the order around the queue index now playing, so the track keeps its place:
            // unshuffling at queue index 3 gives the order 0..n-1 with pos 3, and shuffling puts
            // index 3 first with pos 0. The player is not reopened.
            if (!queue.isEmpty() && pos >= 0) {
                buildOrder(order[pos]);   // preserves the current track
            }
            notifyState();
        });
    }

    public void setRepeat(int mode) {
        main.post(() -> {
            // Clamps out-of-range modes, e.g. 5 becomes REPEAT_ONE and -1 becomes REPEAT_OFF,
            // before persisting.
            repeat = Math.max(REPEAT_OFF, Math.min(REPEAT_ONE, mode));
            prefs.edit().putInt(K_REPEAT, repeat).apply();
            notifyState();
        });
    }

    public boolean isShuffle() { return shuffle; }

    public int repeatMode() { return repeat; }

    public String playState() { return state; }

    public String lastError() { return error == null ? "" : error; }

    public String lastFolderId() { return prefs.getString(K_LAST_FOLDER, ""); }

    public String lastTrackId() { return prefs.getString(K_LAST_TRACK, ""); }

    public int getPosition() {
        // Returns 0 with no player or when the player cannot report a position.
        if (mp == null) return 0;
        try { return Math.max(0, mp.getCurrentPosition()); } catch (Exception e) { return 0; }
    }

    public int getDuration() {
        // Prefers the track's stored duration, falls back to the player's, and returns 0 when
        // neither is known.
        Track t = currentTrack();
        if (t != null && t.duration > 0) return (int) t.duration;
        if (mp != null) {
            try { return Math.max(0, mp.getDuration()); } catch (Exception e) { return 0; }
        }
        return 0;
    }

    /* ---------------- audio focus ---------------- */

    /**
     * False only when the system refuses focus; with no audio manager, or when the request throws,
     * playback goes ahead as before.
     */
    private boolean requestFocus() {
        if (am == null) return true;
        try {
            // On API 26+ a single AudioFocusRequest is built once and reused, so abandonFocus can
            // release the same object.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (focusReq == null) {
                    focusReq = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                            .setAudioAttributes(new AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_MEDIA)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                            .setOnAudioFocusChangeListener(this)
                            .setWillPauseWhenDucked(false)
                            .build();
                }
                return am.requestAudioFocus(focusReq) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
            } else {
                return am.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
                        == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
            }
        } catch (Exception ignored) { }
        return true;
    }

    /**
     * Also clears the resume flag and the duck level, so a later focus gain neither resumes
     * playback nor keeps a lowered volume.
     */
    private void abandonFocus() {
        if (am == null) return;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (focusReq != null) am.abandonAudioFocusRequest(focusReq);
            } else {
                am.abandonAudioFocus(this);
            }
        } catch (Exception ignored) { }
        resumeOnGain = false;
        duckLevel = 1f;
    }

    @Override public void onAudioFocusChange(int focus) {
        switch (focus) {
            // A permanent loss pauses and gives focus up; a transient loss remembers to resume
            // only if something was playing.
            case AudioManager.AUDIOFOCUS_LOSS:
                pause();       // permanent loss: pause and release focus
                abandonFocus();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                if (ST_PLAYING.equals(state)) { resumeOnGain = true; pause(); }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Ducking lowers the volume to 0.2 without pausing; the prepared callback
                // reapplies it to the next player.
                duckLevel = 0.2f;
                if (mp != null) { try { mp.setVolume(duckLevel, duckLevel); } catch (Exception ignored) { } }
                break;
            // Regaining focus restores full volume and resumes playback only when a transient loss
            // paused it.
            case AudioManager.AUDIOFOCUS_GAIN:
                duckLevel = 1f;
                if (mp != null) { try { mp.setVolume(1f, 1f); } catch (Exception ignored) { } }
                if (resumeOnGain) { resumeOnGain = false; play(); }
                break;
            default:
                break;
        }
    }

    /* ---------------- service ---------------- */

    private void ensureService() {
        // Starts PlaybackService with the START action; on API 26+ this is a foreground-service
        // start, which requires the service to call startForeground soon. Failures are ignored.
        try {
            Intent i = new Intent(ctx, PlaybackService.class);
            i.setAction(PlaybackService.ACTION_START);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(i);
            else ctx.startService(i);
        } catch (Exception ignored) { }
    }

    /* ---------------- state snapshot ---------------- */

    public JSONObject toJson() {
        // Snapshot of the player for the UI. index is the position in the play order, not the
        // queue index, and track is JSON null when nothing is selected.
        JSONObject o = new JSONObject();
        try {
            o.put("state", state);
            o.put("position", getPosition());
            o.put("duration", getDuration());
            o.put("shuffle", shuffle);
            o.put("repeat", repeat);
            o.put("index", pos);
            o.put("total", order.length);
            o.put("queueName", queueTitle());
            o.put("error", lastError());
            Track t = currentTrack();
            if (t != null) o.put("track", t.toJson());
            else o.put("track", JSONObject.NULL);
            // hasNext is true when a later entry exists or repeat is on; hasPrev is true past the
            // first entry or when repeat is on with a non-empty queue. Example: pos 0 of 3 with
            // repeat off gives hasNext true and hasPrev false.
            o.put("hasNext", pos >= 0 && (pos + 1 < order.length || repeat != REPEAT_OFF));
            o.put("hasPrev", pos > 0 || (repeat != REPEAT_OFF && order.length > 0));
        } catch (Exception ignored) { }
        return o;
    }
}
