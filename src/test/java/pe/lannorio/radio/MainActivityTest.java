/*
 * Checks the path from launch to playback: building MainActivity records the start request it
 * sends, and that captured intent is then run through a real RadioService to see the notification
 * it posts.
 */
package pe.lannorio.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pe.lannorio.radio.Service.RadioService;

/** The app's start: launching MainActivity starts RadioService, which posts its notification. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchStartsThePlayerService() {
        Application app = RuntimeEnvironment.getApplication();
        // setup() runs the activity through create, start and resume, so onCreate's startService
        // call is only recorded by the application shadow.
        Robolectric.buildActivity(MainActivity.class).setup();

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("StartPlayer", started.getAction());
        assertEquals(RadioService.class.getName(), started.getComponent().getClassName());

        // The recorded intent starts nothing by itself, so the service is built from it by hand
        // and its start command run once.
        Robolectric.buildService(RadioService.class, started).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        Notification posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(7060120);
        assertNotNull(posted);
        System.out.println("RadioService notification: " + posted.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
}
