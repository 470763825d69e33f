// The start: launches the app under Robolectric as Android does (SwitchApplication, then MainActivity) against the
// backend replacement, prints the first screen's visible texts and saves it to target/start.png.
// Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false  (-Demail=... -Dpassword=... starts logged in)
package start;

import com.weldetra.SwitchApplication;
import com.weldetra.activity.MainActivity;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

	@BeforeClass
	public static void backend() {
		System.out.println("Backend replacement at " + Host.backend().baseUrl());
	}

	@Test
	public void start() throws Exception {
		String email = System.getProperty("email");
		if (email != null)
			SwitchApplication.setAuth(email, System.getProperty("password"), Integer.getInteger("id", 0));
		MainActivity activity = Host.launch();
		Host.waitFor(() -> false, 2000);
		System.out.println("Screen texts:");
		for (String text : Host.texts(activity))
			System.out.println("  " + text);
		File png = new File("target/start.png");
		Host.screenshot(activity, png);
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}
}
