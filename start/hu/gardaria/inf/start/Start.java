package hu.gardaria.inf.start;

import hu.gardaria.inf.library.SettingsReader;
import hu.gardaria.inf.main.StartupActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's start under Robolectric, its host. Run with
 * mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false [-Dstart.setting=value ...].
 * Settings: start.storage (the device's external storage, default target/storage), start.ip (its
 * Wi-Fi address, default 127.0.0.1), start.picture (the JPEG the camera takes), start.demoMode
 * (sets SettingsReader.demo_mode; unset keeps the shipped value), start.actions (the user's
 * actions, see Host.act), start.seconds (how long the device keeps going after them, default 10),
 * start.png (where the last screen goes, default target/start.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		String picture = System.getProperty("start.picture");
		Host.device(new File(System.getProperty("start.storage", "target/storage")),
				System.getProperty("start.ip", "127.0.0.1"), picture == null ? null : new File(picture));
		String demoMode = System.getProperty("start.demoMode");
		if (demoMode != null) {
			ReflectionHelpers.setStaticField(SettingsReader.class, "demo_mode", Integer.parseInt(demoMode));
		}
		double seconds = Double.parseDouble(System.getProperty("start.seconds", "10"));
		Host host = new Host(System.out);
		host.launch(StartupActivity.class);
		host.act(System.getProperty("start.actions", ""), 600);
		host.run(seconds);
		host.screenshot(new File(System.getProperty("start.png", "target/start.png")));
	}
}
