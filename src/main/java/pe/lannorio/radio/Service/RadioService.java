/*
 * Runs a live radio stream as a started service, driven only by intents whose actions are
 * StartPlayer, StopPlayer, QuitHome and closeSwep. StartPlayer signs a short token with
 * HMAC-SHA256, appends it to the stream URL and hands the resulting settings to the object held in
 * player, replacing that object when the settings differ. Player callbacks update the static
 * playerState (1 connecting, 2 playing, 3 stopped), rebuild the single media notification and send
 * local broadcasts to the app. Audio focus changes are not acted on directly: they are turned into
 * StartPlayer or StopPlayer intents sent back to this service, tagged so that the user's last
 * choice in playMode survives. The notification's buttons and swipe also come back here as
 * intents.
 */
package pe.lannorio.radio.Service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import b.q.d.o;

import c.d.b.b_2;
import c.d.b.l;
import c.d.c.f_2;

import java.util.Objects;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

import pe.lannorio.radio.MainActivity;
import pe.lannorio.radio.R;

/**
 * The service registers itself as its own audio focus listener, and StartPlayer assigns it to the
 * four listener fields on each new player object. So callbacks b, a, c and d all arrive here.
 */
public class RadioService extends Service implements AudioManager.OnAudioFocusChangeListener, b_2.a_2, b_2.d_2, b_2.b_3, b_2.c_2 {

    public NotificationManager notificationManager;
    public Notification.Builder notificationBuilder;
    public Intent notificationIntent;
    public Intent stopIntent;
    public String action;
    /**
     * 1 lets a focus gain restart the stream. 2 is set only when StopPlayer arrives without the
     * SetAudioManager extra, so a stop from the notification or app blocks later automatic
     * resumes. Being static, it outlives a single service instance within the process.
     */
    public static Integer playMode = 1;
    /**
     * Static, so it remembers across service instances whether startForeground has already been
     * called for PLAYER_NOTIFICATION.
     */
    public static boolean foregroundStarted;
    public String audioFocusSource, playNotificationFlag;
    public AudioManager audioManager;
    public l player;
    public static int playerState;
    /**
     * One ID is shared by startForeground, notify and cancel, so every state rebuild replaces the
     * same notification rather than adding another.
     */
    private static final int PLAYER_NOTIFICATION = 7060120;
    public o sessionManager;
    /**
     * Set by QuitHome so that focus callbacks are ignored and stopPlayback sends no stop broadcast
     * while shutting down. onDestroy clears it so a later start in the same process is not
     * blocked.
     */
    public static boolean quitting = false;

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Each branch sends an intent to this same service with SetAudioManager set to "focus".
        // onStartCommand therefore leaves playMode alone and skips requesting focus again. For
        // example, a call ending after a user stop (playMode 2) produces no restart.
        int sdkInt = Build.VERSION.SDK_INT;
        if(!quitting) {
            Intent focusIntent;
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    // Resumes only when playback is stopped and the user has not stopped it
                    // (playMode 1).
                    if(playerState == 3){
                        if(playMode.equals(1)) {
                            focusIntent = new Intent(RadioService.this, RadioService.class);
                            focusIntent.setAction("StartPlayer");
                            focusIntent.putExtra("SetAudioManager", "focus").setPackage("pe.lannorio.radio");
                            if (sdkInt >= Build.VERSION_CODES.O) {
                                startForegroundService(focusIntent);
                            } else {
                                startService(focusIntent);
                            }
                        }
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    // Already stopped (playerState 3), so there is nothing to stop. Returning here
                    // avoids a redundant StopPlayer round trip.
                    if(playerState == 3) return;
                    focusIntent = new Intent(RadioService.this, RadioService.class);
                    focusIntent.setAction("StopPlayer");
                    focusIntent.putExtra("SetAudioManager", "focus").setPackage("pe.lannorio.radio");
                    if (sdkInt >= Build.VERSION_CODES.O) {
                        startForegroundService(focusIntent);
                    } else {
                        startService(focusIntent);
                    }
                break;
                // A temporary loss is handled exactly like a permanent loss: playback stops, and
                // resuming depends on the later AUDIOFOCUS_GAIN branch.
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    if(playerState == 3) return;
                    focusIntent = new Intent(RadioService.this, RadioService.class);
                    focusIntent.setAction("StopPlayer");
                    focusIntent.putExtra("SetAudioManager", "focus").setPackage("pe.lannorio.radio");
                    if (sdkInt >= Build.VERSION_CODES.O) {
                        startForegroundService(focusIntent);
                    } else {
                        startService(focusIntent);
                    }
                    break;
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported. Clients control the service only through start intents.
        return null;
    }

    @Override
    public void onCreate() {
        // Must run before any callback, because showNotification and onDestroy use
        // notificationManager without a null check of their own.
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        sessionManager = o.d(getApplicationContext());
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A system restart can deliver a null intent. That start is ignored and nothing is played.
        if(intent != null) {
            action = intent.getAction();
            // Missing extras become an empty string, so the isEmpty calls later on do not face a
            // null for an absent key.
            audioFocusSource = intent.hasExtra("SetAudioManager") ? intent.getStringExtra("SetAudioManager") : "";
            // The key is spelled exactly as showNotification writes it into notificationIntent.
            // Both must change together.
            playNotificationFlag = intent.hasExtra("playNotidicarionFlg") ? intent.getStringExtra("playNotidicarionFlg") : "";

            switch (action) {
                case "StartPlayer":
                    if(!MainActivity.z) {
                        // A start without the focus tag comes from the user or the app, so it
                        // re-enables automatic resume after an earlier user stop.
                        if (audioFocusSource == "" || audioFocusSource == null) playMode = 1;

                        if (playMode.equals(1)) {
                            // The base URL ends with the query key for the token, so the finished
                            // token is concatenated directly with no separator.
                            String streamUrl = "https://playerservices.streamtheworld.com/api/livestream-redirect/CRP_OASAAC_TOKEN.aac?csegid=30011&dist=30011&tdtok=";
                            // All three values come from string resources. An empty secretKeyId
                            // drops the kid header field, and an empty userId drops the sub claim.
                            String secretKey = getString(R.string.secretKey);
                            String secretKeyId = getString(R.string.secretKeyId);
                            String userId = getString(R.string.userId);

                            // Build an HS256-signed JWT for the stream's tdtok parameter
                            String jwtHeader = (!TextUtils.isEmpty(secretKeyId)
                                    ? "{\"typ\":\"JWT\",\"alg\":\"HS256\",\"kid\":\"" + secretKeyId + "\""
                                    : "{\"typ\":\"JWT\",\"alg\":\"HS256\"") + "}";
                            JSONObject jwtPayload = new JSONObject();
                            try {
                                jwtPayload.put("iss", "TdSdk");
                                jwtPayload.put("aud", "td");
                                // Issued-at is whole seconds since the epoch. Integer division
                                // truncates, so two starts within the same second produce the same
                                // payload.
                                jwtPayload.put("iat", (int) (System.currentTimeMillis() / 1000L));
                                jwtPayload.put("td-reg", true);
                                if (!TextUtils.isEmpty(userId)) {
                                    jwtPayload.put("sub", userId);
                                }
                            } catch (JSONException e) {
                                // A JSON failure is only logged. The token is still built from
                                // whatever the payload holds at that point.
                                c.d.c.a_2.b(c.d.c.b_2.a, e);
                            }
                            String payloadJson = jwtPayload.toString();
                            f_2.a(c.d.c.b_2.a, "Message: " + jwtHeader + "." + payloadJson);
                            // URL-safe alphabet, no padding and no line breaks. For example, a
                            // 3-byte input gives 4 characters, and a 1-byte input gives 2
                            // characters instead of 2 plus "==".
                            int base64Flags = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;
                            String encodedHeader = Base64.encodeToString(jwtHeader.getBytes(), base64Flags);
                            String encodedPayload = Base64.encodeToString(payloadJson.getBytes(), base64Flags);
                            Objects.requireNonNull(encodedHeader, "encodedJwtHeader");
                            Objects.requireNonNull(encodedPayload, "encodedJwtPayload");
                            Objects.requireNonNull(secretKey, "secretKey");
                            // The MAC covers the encoded header and payload joined by a dot, not
                            // the raw JSON. Changing the encoding flags therefore changes the
                            // signature as well.
                            String signingInput = encodedHeader + "." + encodedPayload;
                            byte[] signature;
                            try {
                                SecretKeySpec keySpec = new SecretKeySpec(secretKey.getBytes(), "HmacSHA256");
                                Mac mac = Mac.getInstance(keySpec.getAlgorithm());
                                mac.init(keySpec);
                                // HMAC-SHA256 yields 32 bytes. Encoded with the flags above, that
                                // is 43 characters, because 256 bits divided by 6 rounds up to 43.
                                signature = mac.doFinal(signingInput.getBytes());
                            } catch (Exception e) {
                                c.d.c.a_2.b(c.d.c.b_2.a, e);
                                signature = null;
                            }
                            // The final token has three dot-separated parts: encoded header,
                            // encoded payload and encoded signature.
                            String JwtToken = encodedHeader + "." + encodedPayload + "." + Base64.encodeToString(signature, base64Flags);
                            streamUrl += JwtToken;

                            // The title is set to the full signed URL and the artwork URI to null.
                            Bundle mediaItemMetadata = new Bundle();
                            mediaItemMetadata.putString("android.media.metadata.ARTWORK_URI", null);
                            mediaItemMetadata.putString("android.media.metadata.TITLE", streamUrl);

                            // These keys and values make up the bundle given to the player
                            // constructor and compared against player.k() below. Any change here
                            // therefore also decides whether a new player is built.
                            Bundle playerSettings = new Bundle();
                            playerSettings.putString("stream_url", streamUrl);
                            playerSettings.putString("mime_type", "audio/aac");
                            playerSettings.putString("transport", "flv");
                            playerSettings.putBundle("mediaItemMetadata", mediaItemMetadata);


                            Log.d("Service_Radio", "startPlayer");
                            // A new player is built only when the stream settings differ from
                            // what the current player holds. A new token changes the URL each
                            // second, so this usually happens. The old player is released first.
                            if (!c.b.b.d.a_2.d(playerSettings, player == null ? null : player.k())) {
                                if (player != null) {
                                    player.I();
                                    player = null;
                                }

                                Log.d("Service_Radio", "createPlayer");
                                try {
                                    player = new l(this, playerSettings);
                                    player.O(l.f());
                                    // Assigning this service to all four fields routes state,
                                    // metadata and info callbacks here. b still ignores any source
                                    // other than the current player.
                                    player.f = this;
                                    player.g = this;
                                    player.h = this;
                                    player.i_2 = this;
                                } catch (Exception e) {
                                    Log.d("Service_Radio", e.toString());
                                }
                            }

                            // Marked as playing before H() runs, so focus changes during
                            // connection still count it as active.
                            playerState = 2;
                            try {
                                player.H();
                            } catch (Exception ex) {
                                Log.d("Service_Radio", ex.toString());
                            }

                            // Focus is requested only for starts without the focus tag. A restart
                            // triggered by a focus gain already holds focus and must not ask
                            // again.
                            if (audioFocusSource.isEmpty()) {
                                audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                                audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                            }

                            // Only the notification's play button sets this flag. The broadcast
                            // tells the app that playback was restarted from the notification.
                            if (playNotificationFlag != "" && playNotificationFlag != null) {
                                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("player.validateNumplay"));
                            }
                        }
                    }
                    break;
                case "StopPlayer":
                    // A user stop sets playMode 2. A stop caused by focus loss carries the tag and
                    // leaves playMode at 1, so a later focus gain can resume.
                    if(       audioFocusSource == "" || audioFocusSource == null) playMode = 2;
                    stopPlayback();
                    break;
                // Order matters here. quitting is raised first so stopPlayback skips its broadcast
                // and focus callbacks are ignored. Then the player is dropped and the foreground
                // state is left with the notification kept. stopSelf finally leads to onDestroy,
                // which cancels the notification.
                case "QuitHome":
                    //Cerrar la app
                    quitting = true;
                    stopPlayback();
                    if (player != null) {
                        player.I();
                        player = null;
                    }

                    if (foregroundStarted) {
                        foregroundStarted = false;
                        stopForeground(false);
                    }
                    stopSelf();
                    break;
                case "closeSwep":
                    //Cerrar la app
                    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("player.close"));
                    break;
                default:
                    break;
            }
        }
        // The result comes from the base Service. The service stays started until QuitHome calls
        // stopSelf.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Does nothing if no player exists. playerState is set to 3 before M() is called, so focus
     * callbacks arriving meanwhile already see the stream as stopped.
     */
    public void stopPlayback() {
        if (player != null) {
            playerState = 3;
            player.M();

            //Mandar a la aplicacion
            if(!quitting)
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("player.stop"));

        }
    }

    @Override
    public void b(b_2 source, int state) {
        if (player != source) return;
        switch (state) {
            case 201:
                Log.d("Service_Radio", "PLAYER.STATE_CONNECTING");
                playerState = 1;
                showNotification();
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("player.loading"));

                break;
            case 203:
                Log.d("Service_Radio", "PLAYER.STATE_PLAYING");
                playerState = 2;
                showNotification();
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("player.play"));

                break;
            case 202:
                Log.d("Service_Radio", "PLAYER.STATE_ERROR");
                // 217: no network
                if (player.e() == 217) {
                    Log.d("Service_Radio", "ERROR_NO_NETWORK");
                    playerState = 1;
                    showNotification();
                    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("player.loading"));
                }
                break;
            case 205:
                Log.d("Service_Radio", "PLAYER.STATE_STOPPED");
                // A stop reported by the player updates the notification to show the play button,
                // even when stopPlayback has already set state 3.
                playerState = 3;
                showNotification();
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("player.stop"));
                break;
            case 206:
                Log.d("Service_Radio", "PLAYER.STATE_PAUSED");
                break;
            case 204:
                Log.d("Service_Radio", "PLAYER.STATE_RELEASED");
                break;
            case 200:
                Log.d("Service_Radio", "PLAYER.STATE_COMPLETED");
                break;
        }

    }

    @Override
    public void a(b_2 source, Bundle metadata) {
    }

    @Override
    public void c(b_2 source, Bundle metadata) {
    }

    @Override
    public void d(b_2 source, int type, int extra) {
        switch (type) {
            case 272:
                Log.d("Service_Radio", "INFO_DURATION_CHANGED");
                break;
            case 270:
                Log.d("Service_Radio", "INFO_ALTERNATE_MOUNT");
                break;
            case 275:
                Log.d("Service_Radio", "INFO_BUFFERING_START");
                break;
            case 276:
                Log.d("Service_Radio", "INFO_BUFFERING_COMPLETED");
                break;
        }
    }

    /**
     * Rebuilds the whole notification from playerState each time it is called. A new builder is
     * created, so actions never pile up across updates. In state 2, the first call on API 23 or
     * later promotes the service to the foreground, and later calls just re-post under
     * PLAYER_NOTIFICATION.
     */
    public final void showNotification() {
        stopIntent = new Intent(RadioService.this.getApplicationContext(), RadioService.class);
        stopIntent.setAction("StopPlayer").setPackage("pe.lannorio.radio");
        notificationIntent = new Intent(RadioService.this.getApplicationContext(), RadioService.class);
        notificationIntent.setAction("StartPlayer").setPackage("pe.lannorio.radio");
        notificationIntent.putExtra("playNotidicarionFlg", "true").setPackage("pe.lannorio.radio");

        try {
            Intent openAppIntent = new Intent(RadioService.this.getApplicationContext(), MainActivity.class);
            openAppIntent.setPackage("pe.lannorio.radio").putExtra("notificationOpen", "openNotification");
            openAppIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The play and stop service intents both use request code 1 but have different
            // actions, so they stay distinct PendingIntents. The activity intent is also separate
            // because it is created with getActivity.
            final PendingIntent openAppPendingIntent = PendingIntent.getActivity(this.getApplicationContext(), 1, openAppIntent, 0);

            Intent closeIntent = new Intent(RadioService.this.getApplicationContext(), RadioService.class);
            closeIntent.setAction("closeSwep").setPackage("pe.lannorio.radio");
            // The delete intent is attached only in states 2 and 3. While connecting, swiping the
            // notification sends nothing back.
            final PendingIntent deleteIntent = PendingIntent.getService(RadioService.this.getApplicationContext(), 1, closeIntent, 0);

            PendingIntent stopPendingIntent;
            PendingIntent playPendingIntent;
            String NOTIFICATION_CHANNEL_ID = "ChannelApp-7060120";

            int sdkInt = Build.VERSION.SDK_INT;
            if (sdkInt >= Build.VERSION_CODES.O) {
                // Creating a channel with an existing ID leaves that channel in place, so calling
                // this on every update is harmless.
                NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Sample Station", NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(notificationChannel);
            }


            switch (playerState) {
                case 1:
                    //NOTIFICATION CONFIG
                    notificationBuilder = new Notification.Builder(RadioService.this)
                            .setGroup("a")
                            .setSmallIcon(R.mipmap.ic_launcher_round)
                            .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.logo))
                            .setContentTitle("Sample Station")
                            .setContentText("Conectando...")
                            .setContentIntent(openAppPendingIntent)
                            .setVisibility(Notification.VISIBILITY_PUBLIC);
                    // Re-posting the same notification for each state change does not make a sound
                    // or vibrate again.
                    notificationBuilder.setOnlyAlertOnce(true);
                    break;

                case 2:
                case 3:
                    notificationBuilder = new Notification.Builder(RadioService.this)
                            .setGroup("a")
                            .setSmallIcon(R.mipmap.ic_launcher_round)
                            .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.logo))
                            .setContentTitle("Sample Station")
                            .setContentText("Rock & Pop")
                            .setContentIntent(openAppPendingIntent)
                            .setDeleteIntent(deleteIntent)
                            .setVisibility(Notification.VISIBILITY_PUBLIC);
                    notificationBuilder.setOnlyAlertOnce(true);
                    break;
            }

            // From API 26 on, a notification must name a channel or it is not shown, so the ID
            // must match the channel created above.
            if (sdkInt >= Build.VERSION_CODES.O) notificationBuilder.setChannelId(NOTIFICATION_CHANNEL_ID);

            // FLAG_UPDATE_CURRENT keeps a single PendingIntent per action and refreshes its
            // extras, such as the playNotidicarionFlg flag, on each rebuild.
            if (sdkInt >= Build.VERSION_CODES.O)
                playPendingIntent = PendingIntent.getForegroundService(this.getApplicationContext(), 1, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            else
                playPendingIntent = PendingIntent.getService(this.getApplicationContext(), 1, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            if (sdkInt >= Build.VERSION_CODES.O)
                stopPendingIntent = PendingIntent.getForegroundService(this.getApplicationContext(), 1, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            else
                stopPendingIntent = PendingIntent.getService(this.getApplicationContext(), 1, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // Compact view index 0 refers to the only action added below, so that one button shows
            // in the collapsed notification.
            if (sdkInt > Build.VERSION_CODES.LOLLIPOP) {
                Notification.MediaStyle style = new Notification.MediaStyle();
                notificationBuilder.setStyle(style.setShowActionsInCompactView(0));
            }

            switch (playerState) {
                case 2:
                    // The stop action sends StopPlayer without the focus tag, so pressing it also
                    // sets playMode to 2.
                    notificationBuilder.addAction(R.drawable.ic_stop_notification, "Detener", stopPendingIntent);
                    if (foregroundStarted) {
                        notificationManager.notify(PLAYER_NOTIFICATION, notificationBuilder.build());
                    } else {
                        if (foregroundStarted) return;
                        if (sdkInt >= Build.VERSION_CODES.M) {
                            stopForeground(false);
                            startForeground(PLAYER_NOTIFICATION, notificationBuilder.build());
                            foregroundStarted = true;
                        } else {
                            notificationManager.notify(PLAYER_NOTIFICATION, notificationBuilder.build());
                        }
                    }
                    break;

                case 3:
                    // While stopped, the action sends StartPlayer with the notification flag,
                    // which restarts the stream and triggers the player.validateNumplay broadcast.
                    notificationBuilder.addAction(R.drawable.ic_play_notification, "Escuchar", playPendingIntent);
                    notificationManager.notify(PLAYER_NOTIFICATION, notificationBuilder.build());
                    break;

                case 1:
                    notificationBuilder.addAction(R.drawable.ic_stop_notification, "Escuchar", playPendingIntent);
                    notificationManager.notify(PLAYER_NOTIFICATION, notificationBuilder.build());
                    break;
            }
        } catch (Exception e) {
            e.toString();
        }
    }

    @Override
    public void onDestroy() {
        try {
            // quitting is cleared first so a new start in the same process is not blocked.
            // audioManager is only set by a start without the focus tag, and if it was never set
            // the resulting exception is caught and logged here.
            quitting = false;
            notificationManager.cancel(PLAYER_NOTIFICATION);
            audioManager.abandonAudioFocus(this);
        } catch (Exception e) {
            Log.d("Service_Radio", e.toString());
        }
        super.onDestroy();
    }
}
