package pe.lannorio.radio;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import pe.lannorio.radio.Service.RadioService;

/**
 * The app's start: the launcher activity, also opened by the player notification. It starts the
 * playback service. While z is set, the service skips its start path.
 */
public class MainActivity extends Activity {

    public static boolean z;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs on every new instance, including one opened from the notification, so StartPlayer
        // is sent again; the service ignores it while z is set.
        Intent intent = new Intent(this, RadioService.class);
        intent.setAction("StartPlayer").setPackage("pe.lannorio.radio");
        startService(intent);
    }
}
