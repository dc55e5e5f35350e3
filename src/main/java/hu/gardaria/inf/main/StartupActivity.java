/*
 * Launcher that reads the demo mode from SettingsReader and starts DemoMainActivity for the five
 * listed demo modes, or MainActivity for any other value.
 */
package hu.gardaria.inf.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import hu.gardaria.inf.library.SettingsReader;
import hu.gardaria.inf.main.demo.DemoMainActivity;

public class StartupActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("StartupActivity", "StartupActivity called with mode: " + SettingsReader.getDemoMode());
        Intent intent;
        int mode = SettingsReader.getDemoMode();

        if (mode == SettingsReader.DEMO_MODE_OFFLINE_DEMO || mode == SettingsReader.DEMO_MODE_OBJ_DEMO || mode == SettingsReader.DEMO_MODE_ONLINE_DEMO_NO_CAM || mode == SettingsReader.DEMO_MODE_3CAM_DEMO_NO_CAM || mode == SettingsReader.DEMO_MODE_FULL_DEMO_NO_CAM)
			intent = new Intent(this, DemoMainActivity.class);
        else
            intent = new Intent(this, MainActivity.class);
        startActivity(intent);

        // Finishing right after forwarding keeps this activity off the back stack, so Back does
        // not return to it.
        this.finish();
    }
}
