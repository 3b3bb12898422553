/*
 * Drives RadioService through its start, stop, focus, quit and notification intents and checks the
 * player's stream settings, the notification, the local broadcasts and the service's static
 * fields. Each test starts from a created service with those fields reset and a receiver recording
 * the listed broadcast actions in arrival order. Intents go in through send, which runs the start
 * command and then drains the main looper so queued player reports are delivered before checks.
 * Requests the service makes itself, by startService or a notification's PendingIntent, are
 * captured and fed back through send.
 */
package pe.lannorio.radio.Service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.util.Base64;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import pe.lannorio.radio.MainActivity;
import pe.lannorio.radio.R;

/** The service's jobs, run through RadioService, the stand-in player and LocalBroadcastManager. */
@RunWith(RobolectricTestRunner.class)
public class RadioServiceTest {

    /**
     * Matches the token's encoding: URL-safe alphabet, no trailing padding and no line breaks;
     * used to decode the header and payload and to encode the recomputed signature.
     */
    private static final int B64 = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private ServiceController<RadioService> controller;
    private RadioService service;

    @Before
    public void setUp() {
        // These fields are static, so values left by an earlier test in the same process would
        // carry over; playMode starts at 1, the value a focus stop leaves, not the 2 a user stop
        // sets.
        RadioService.playMode = 1;
        RadioService.playerState = 0;
        RadioService.foregroundStarted = false;
        RadioService.quitting = false;
        MainActivity.z = false;
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"player.loading", "player.play", "player.stop", "player.close", "player.validateNumplay"}) {
            filter.addAction(action);
        }
        // Only actions added to the filter are recorded, so the exact-list assertions ignore any
        // other broadcast.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
        // Only create() runs here; no start command reaches the service until a test calls send or
        // onStartCommand.
        controller = Robolectric.buildService(RadioService.class).create();
        service = controller.get();
    }

    private void send(Intent intent) {
        controller.withIntent(intent).startCommand(0, 1);
        // The player posts its state reports to the main looper, so without this idle they, and
        // whatever the service does on them, would not have run before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void send(String action) {
        // Sets the same package that MainActivity puts on its start intent.
        send(new Intent(action).setPackage("pe.lannorio.radio"));
    }

    private Notification notification() {
        // Null when nothing is posted under this id, including after onDestroy removes the
        // notification.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(7060120);
    }

    private static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private Intent nextStartedService() {
        // Pops the oldest startService request the app made, or null; the service answers focus
        // changes with such requests instead of acting at once.
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void startPlaysTheSignedStreamInTheForeground() throws Exception {
        send("StartPlayer");

        String url = service.player.k().getString("stream_url");
        String base = "https://playerservices.streamtheworld.com/api/livestream-redirect/CRP_OASAAC_TOKEN.aac?csegid=30011&dist=30011&tdtok=";
        assertTrue(url.startsWith(base));
        // A JWT: header, payload and signature, each base64url text, joined by dots.
        String[] jwt = url.substring(base.length()).split("\\.");
        // Compared as exact text, so key order and spacing in the header matter.
        assertEquals("{\"typ\":\"JWT\",\"alg\":\"HS256\",\"kid\":\"" + app.getString(R.string.secretKeyId) + "\"}",
                new String(Base64.decode(jwt[0], B64), StandardCharsets.UTF_8));
        JSONObject payload = new JSONObject(new String(Base64.decode(jwt[1], B64), StandardCharsets.UTF_8));
        assertEquals("TdSdk", payload.getString("iss"));
        assertEquals("td", payload.getString("aud"));
        assertTrue(payload.getBoolean("td-reg"));
        assertEquals(app.getString(R.string.userId), payload.getString("sub"));
        // iat is in seconds; a delta of 2 allows for the time between the start command and this
        // check.
        assertEquals(System.currentTimeMillis() / 1000.0, payload.getInt("iat"), 2);
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(app.getString(R.string.secretKey).getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        // Recomputes HMAC-SHA256 over the header and payload text as sent, keyed with the string
        // resource's UTF-8 bytes, and expects the signature part to match.
        assertEquals(Base64.encodeToString(mac.doFinal((jwt[0] + "." + jwt[1]).getBytes(StandardCharsets.UTF_8)), B64), jwt[2]);

        Notification foreground = shadowOf(service).getLastForegroundNotification();
        assertEquals("Rock & Pop", text(foreground));
        assertEquals("Detener", foreground.actions[0].title);
        assertEquals(Arrays.asList("player.loading", "player.play"), broadcasts);
        // The service itself is the focus listener, which is why the focus test can call
        // onAudioFocusChange on it directly.
        assertSame(service, shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener);
    }

    @Test
    public void stopByTheUserOffersEscuchar() {
        send("StartPlayer");
        send("StopPlayer");

        // A user stop sets playMode to 2, unlike the focus stop checked later, which leaves it at
        // 1.
        assertEquals(Integer.valueOf(2), RadioService.playMode);
        assertTrue(broadcasts.contains("player.stop"));
        assertEquals("Escuchar", notification().actions[0].title);
    }

    @Test
    public void escucharFromTheNotificationPlaysAgain() {
        send("StartPlayer");
        send("StopPlayer");
        broadcasts.clear();

        // getSavedIntent gives the intent wrapped in the action's PendingIntent, so this delivers
        // what tapping the button would.
        send(shadowOf(notification().actions[0].actionIntent).getSavedIntent());

        // validateNumplay arrives only on this path, ahead of the usual loading and play pair.
        assertEquals(Arrays.asList("player.validateNumplay", "player.loading", "player.play"), broadcasts);
        assertEquals(2, RadioService.playerState);
    }

    @Test
    public void audioFocusStopsAndResumesPlayback() {
        send("StartPlayer");

        // A gain while playing restarts nothing.
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertNull(nextStartedService());

        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        Intent loss = nextStartedService();
        assertEquals("StopPlayer", loss.getAction());
        assertEquals("focus", loss.getStringExtra("SetAudioManager"));
        // The focus change alone only requests the stop; playback stops when that request is
        // delivered here.
        send(loss);
        assertEquals(Integer.valueOf(1), RadioService.playMode);
        assertEquals(3, RadioService.playerState);

        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertNull(nextStartedService());

        // Focus returning after a focus stop plays again.
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        Intent gain = nextStartedService();
        assertEquals("StartPlayer", gain.getAction());
        assertEquals("focus", gain.getStringExtra("SetAudioManager"));
        send(gain);
        assertEquals(2, RadioService.playerState);

        // After the user's stop it does not.
        send("StopPlayer");
        // With the user's stop in place, the same gain that restarted playback above now requests
        // nothing.
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertNull(nextStartedService());
    }

    @Test
    public void quitReleasesAndStopsTheService() {
        send("StartPlayer");
        broadcasts.clear();

        send("QuitHome");
        assertNull(service.player);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(broadcasts.isEmpty());

        // stopSelf is only recorded by Robolectric, so onDestroy is run by hand to check that the
        // notification is removed and audio focus abandoned.
        controller.destroy();
        assertNull(notification());
        assertSame(service, shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAbandonedAudioFocusListener());
    }

    @Test
    public void swipingTheNotificationAwayBroadcastsClose() {
        send("StartPlayer");

        // deleteIntent is the intent the system fires when the notification is swiped away.
        send(shadowOf(notification().deleteIntent).getSavedIntent());

        assertTrue(broadcasts.contains("player.close"));
    }

    @Test
    public void noNetworkShowsConnecting() {
        // With no active network the player's play call fails with its no-network error instead of
        // connecting.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        send("StartPlayer");

        // 217 is the player's no-network error code; no play broadcast follows the loading one.
        assertEquals(217, service.player.e());
        assertEquals("Conectando...", text(notification()));
        assertEquals(Arrays.asList("player.loading"), broadcasts);
    }

    @Test
    public void notificationOpensTheApp() throws Exception {
        send("StartPlayer");

        // Robolectric's PendingIntent.send starts the wrapped activity intent and records it, so
        // it can be read back below.
        notification().contentIntent.send();

        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("openNotification", opened.getStringExtra("notificationOpen"));
    }

    @Test
    public void startAndStopBranches() throws Exception {
        // A start while MainActivity.z is set does nothing.
        MainActivity.z = true;
        send("StartPlayer");
        assertNull(service.player);
        assertNull(notification());
        MainActivity.z = false;

        // A stop with no player changes no state and broadcasts nothing.
        send("StopPlayer");
        assertEquals(0, RadioService.playerState);
        assertTrue(broadcasts.isEmpty());

        // Reports from a player that a later start replaced are ignored.
        service.onStartCommand(new Intent("StartPlayer"), 0, 1);
        Object replaced = service.player;
        // The token, and so the stream settings, change with the second.
        long second = System.currentTimeMillis() / 1000;
        while (System.currentTimeMillis() / 1000 == second) Thread.sleep(5);
        // send idles the looper, so the queued reports of both players run now; a single loading
        // and play pair shows only one player's reports led to broadcasts.
        send("StartPlayer");
        assertFalse(replaced == service.player);
        assertEquals(Arrays.asList("player.loading", "player.play"), broadcasts);
    }
}
