/*
 * Sets the app to the online demo, launches it from StartupActivity and checks that it reaches
 * CameraActivity within the wait of 10 given to until, and that the capture button can be found
 * there.
 */
package hu.gardaria.inf;

import static org.junit.Assert.assertEquals;

import hu.gardaria.inf.library.SettingsReader;
import hu.gardaria.inf.main.StartupActivity;
import hu.gardaria.inf.start.Host;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

	@Test
	public void startReachesTheCameraScreen() throws Exception {
		// Set before the launch, so the mode is in place when StartupActivity runs.
		ReflectionHelpers.setStaticField(SettingsReader.class, "demo_mode", SettingsReader.DEMO_MODE_ONLINE_DEMO);
		Host.device(new File("target/test-storage"), "127.0.0.1", null);
		Host host = new Host(System.out);
		host.launch(StartupActivity.class);
		assertEquals("CameraActivity", host.until("CameraActivity", 10).getClass().getSimpleName());
		host.view("capture_button");
	}
}
