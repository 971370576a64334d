/*
 * Keeps a media notification in step with the shared PlayerHub and turns intents into hub calls.
 * onCreate gets the hub, registers onHubChange and creates the channel. Each onStartCommand runs
 * its action on the hub, then calls updateNotification, which either promotes the service to
 * foreground with a fresh notification or drops foreground when the hub reports "stopped" or
 * "idle". The notification buttons are PendingIntents that start this same service with an action
 * string, so taps come back through onStartCommand.
 */
package com.lanteno.shmp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.drawable.Icon;
import android.media.session.MediaSession;
import android.os.Build;
import android.os.IBinder;

/**
 * 포그라운드 미디어 재생 서비스.
 *      - 재생 중 미디어 알림(상태바 + 잠금화면 + 미디어 컨트롤)을 띄우고,
 *        ACTION_PLAY/PAUSE/TOGGLE/NEXT/PREV/STOP 인텐트를 PlayerHub 로 위임.
 */
public class PlaybackService extends Service {

    /** 이 서비스가 인식하는 액션. */
    public static final String ACTION_START = "com.lanteno.shmp3.START";     // 기동 진입점
    public static final String ACTION_PLAY   = "com.lanteno.shmp3.PLAY";
    public static final String ACTION_PAUSE  = "com.lanteno.shmp3.PAUSE";
    public static final String ACTION_TOGGLE = "com.lanteno.shmp3.TOGGLE";
    public static final String ACTION_NEXT   = "com.lanteno.shmp3.NEXT";
    public static final String ACTION_PREV   = "com.lanteno.shmp3.PREV";
    public static final String ACTION_STOP   = "com.lanteno.shmp3.STOP";

    private static final String CHANNEL  = "shmp3_playback";
    /**
     * One id is used by startForeground and by the cancel in stopForegroundCompat, so each update
     * replaces the same notification.
     */
    private static final int    NOTI_ID  = 1001;

    private PlayerHub hub;
    /**
     * Set true only after a startForeground call returns without throwing, and it guards every
     * stopForegroundCompat call.
     */
    private boolean   foreground;

    /**
     * Registered with the hub in onCreate. This keeps the notification current after hub changes
     * that do not come through an intent, and it shuts the service down once playback stops or
     * goes idle.
     */
    private final Runnable onHubChange = () -> {
        if (isStopped(hub.playState())) {
            if (foreground) {
                foreground = false;
                stopForegroundCompat();
            }
            stopSelf();
        } else {
            updateNotification();
        }
    };

    /**
     * A null state matches neither string, so it counts as active and takes the notification path.
     */
    private static boolean isStopped(String s) {
        return PlayerHub.ST_STOPPED.equals(s) || PlayerHub.ST_IDLE.equals(s);
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public void onCreate() {
        super.onCreate();
        hub = PlayerHub.get(this);
        hub.addListener(onHubChange);
        createChannel();
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // Android passes a null intent when it restarts a START_STICKY service. A null intent or a
        // null action is treated as ACTION_START, which only refreshes the notification.
        String action = intent == null ? ACTION_START : intent.getAction();
        if (action == null) action = ACTION_START;

        switch (action) {
            case ACTION_PLAY:   hub.play();  break;
            case ACTION_PAUSE:  hub.pause(); break;
            case ACTION_TOGGLE: hub.toggle(); break;
            case ACTION_NEXT:   hub.next(false); break;
            case ACTION_PREV:   hub.prev();  break;
            case ACTION_STOP:
                // 재생 종료 — 서비스 종료
                hub.stop();
                // The listener is removed before stopSelf so later hub callbacks cannot post the
                // notification again while the service shuts down.
                hub.removeListener(onHubChange);
                if (foreground) { foreground = false; stopForegroundCompat(); }
                stopSelf();
                // START_NOT_STICKY keeps the system from recreating the service after an explicit
                // stop. Every other action returns START_STICKY.
                return START_NOT_STICKY;
            case ACTION_START:  // 그냥 기동만 — 아래에서 알림 갱신
            default: break;
        }
        // Every action except STOP ends here. For example, a TOGGLE from playing to paused
        // rebuilds the middle button with the play icon.
        updateNotification();
        return START_STICKY;
    }

    // ── 알림 채널(API 26+) ────────────────────────────────────────────────
    private void createChannel() {
        // Channels exist only from API 26. Below that, buildNotification uses the builder without
        // a channel id.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        // Failures are swallowed, and later notifications are still built against this channel id.
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            NotificationChannel ch = new NotificationChannel(CHANNEL,
                    getString(R.string.channel_name),
                    NotificationManager.IMPORTANCE_LOW);   // 소음 없는 채널 — 미디어 컨트롤 위주
            ch.setDescription(getString(R.string.channel_desc));
            ch.setShowBadge(false);
            ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            nm.createNotificationChannel(ch);
        } catch (Exception ignore) { }
    }

    // ── 알림 액션 PendingIntent 헬퍼 ──────────────────────────────────────
    private PendingIntent actionPi(String action, int reqCode) {
        Intent i = new Intent(this, PlaybackService.class).setAction(action);
        // Each caller passes its own request code (51–54), so each button gets its own
        // PendingIntent.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getService(this, reqCode, i, flags);
    }

    // ── 포그라운드 승격/갱신 ──────────────────────────────────────────────
    private void updateNotification() {
        // The state is checked first so a stopped or idle hub never promotes the service back to
        // foreground.
        if (isStopped(hub.playState())) {
            // 멈춘 상태면 포그라운드 해제하고 알림 제거
            if (foreground) {
                foreground = false;
                stopForegroundCompat();
            }
            return;
        }
        Notification n = buildNotification();
        if (n == null) return;
        try {
            // From API 29 the mediaPlayback type is passed explicitly. If that call throws, the
            // catch retries the plain overload, and if that also fails the foreground flag keeps
            // its old value.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // API 29+: 시작 시 FGS 타입 명시 가능. mediaPlayback 타입으로 승격.
                startForeground(NOTI_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } else {
                startForeground(NOTI_ID, n);
            }
            foreground = true;
        } catch (Exception e) {
            // 시작 타입 지정이 거부되면 폴백 — 일반 startForeground
            try { startForeground(NOTI_ID, n); foreground = true; } catch (Exception ignore) {}
        }
    }

    private Notification buildNotification() {
        Track t = hub.currentTrack();
        boolean playing = PlayerHub.ST_PLAYING.equals(hub.playState());

        // With no track the title is "SH MP3". An empty title falls back to the file name. An
        // artist "A" in folder "Rock" gives the subtitle "A · Rock", and an empty folder gives
        // "A".
        String title = t == null ? "SH MP3" :
                (t.title.isEmpty() ? t.fileName : t.title);
        String sub   = t == null ? "재생 준비 중" :
                (t.artist + (t.folderName.isEmpty() ? "" : " · " + t.folderName));
        // The preparing state overrides the subtitle even when a track is present.
        if (PlayerHub.ST_PREPARING.equals(hub.playState())) sub = "재생 준비 중";

        // 알림 본문 탭 → 메인 액티비티 (이미 떠있으면 재사용)
        Intent openInt = new Intent(this, MainActivity.class);
        // SINGLE_TOP reuses the activity when it is already on top of its task instead of stacking
        // a new copy.
        openInt.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        int piFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent openPi = PendingIntent.getActivity(this, 50, openInt, piFlags);

        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            b = new Notification.Builder(this, CHANNEL);
        } else {
            b = new Notification.Builder(this);
        }
        b.setSmallIcon(R.drawable.ic_stat_music)
         .setContentTitle(title)
         .setContentText(sub)
         .setContentIntent(openPi)
         .setDeleteIntent(actionPi(ACTION_STOP, 51))
         .setOngoing(playing)                       // 재생 중에만 스와이프 불가
         .setOnlyAlertOnce(true)
         .setShowWhen(false)
         .setCategory(Notification.CATEGORY_TRANSPORT)
         .setVisibility(Notification.VISIBILITY_PUBLIC);

        // 액션 버튼 — 이전 / 재생·일시정지 / 다음.
        Notification.Action.Builder aPrev = buildAction(R.drawable.ic_prev, "이전 곡", ACTION_PREV, 52);
        // The middle button always sends TOGGLE, and only its icon and label follow the current
        // state.
        Notification.Action.Builder aPlay = buildAction(
                playing ? R.drawable.ic_pause : R.drawable.ic_play,
                playing ? "일시정지" : "재생", ACTION_TOGGLE, 53);
        Notification.Action.Builder aNext = buildAction(R.drawable.ic_next, "다음 곡", ACTION_NEXT, 54);
        b.addAction(aPrev.build());
        b.addAction(aPlay.build());
        b.addAction(aNext.build());

        // 미디어 스타일 — 컴팩트뷰에서 함께 노출할 액션 인덱스는 0,1,2 (이전·재생/일시정지·다음 = 모두)
        MediaSession.Token token = hub.sessionToken();
        // MediaStyle is applied only when the hub supplies a session token. Indexes 0, 1 and 2
        // follow the addAction order (prev, play, next), so reordering those actions means
        // updating the indexes too.
        if (token != null) {
            b.setStyle(new Notification.MediaStyle()
                    .setMediaSession(token)
                    .setShowActionsInCompactView(0, 1, 2));
        }

        // From API 31 this asks for the foreground notification to be shown at once, and any
        // failure is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try { b.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE); } catch (Exception ignore) {}
        }
        return b.build();
    }

    private Notification.Action.Builder buildAction(int iconRes, String label, String acName, int reqCode) {
        return new Notification.Action.Builder(
                Icon.createWithResource(this, iconRes), label, actionPi(acName, reqCode));
    }

    /**
     * Each step has its own try, so a failing stopForeground does not skip the explicit cancel of
     * NOTI_ID.
     */
    private void stopForegroundCompat() {
        try {
            stopForeground(STOP_FOREGROUND_REMOVE);
        } catch (Exception ignore) {}
        try {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTI_ID);
        } catch (Exception ignore) {}
    }

    @Override public void onDestroy() {
        // Unregisters so the hub stops invoking onHubChange on a destroyed service. On the STOP
        // path this is the second removal.
        hub.removeListener(onHubChange);
        super.onDestroy();
    }
}
