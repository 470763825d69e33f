// The host: what Android does around the app, under Robolectric (the backend replacement, the device
// stand-ins, launching MainActivity, the user's waits and the screen's texts), shared by the start and the tests.
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import backend.Backend;

import com.weldetra.activity.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import device.Device;

public class Host {
	private static Backend backend;

	/** Starts the backend replacement on a free port, once, and points the app's settings at it. */
	public static Backend backend() {
		if (backend == null) {
			backend = Backend.start(0);
			pointAt(backend);
		}
		return backend;
	}

	/** A backend with the seed's state again, on the same port, so that the app's settings still point at it. */
	public static Backend freshBackend() {
		String base = backend().baseUrl();
		backend.stop();
		backend = Backend.start(Integer.parseInt(base.substring(base.lastIndexOf(':') + 1)));
		pointAt(backend);
		return backend;
	}

	/** The app's settings (read when its classes load, or when a call is made), pointed at this backend. */
	private static void pointAt(Backend backend) {
		System.setProperty("weldetra.api", backend.baseUrl() + "/api/");
		System.setProperty("weldetra.media", backend.baseUrl() + "/media");
		System.setProperty("weldetra.graph", backend.baseUrl() + "/graph/");
		System.setProperty("twitter4j.oauth.requestTokenURL", backend.baseUrl() + "/oauth/request_token");
		System.setProperty("twitter4j.oauth.authorizationURL", backend.baseUrl() + "/oauth/authorize");
		System.setProperty("twitter4j.oauth.accessTokenURL", backend.baseUrl() + "/oauth/access_token");
		System.setProperty("twitter4j.oauth.authenticationURL", backend.baseUrl() + "/oauth/authenticate");
		System.setProperty("twitter4j.restBaseURL", backend.baseUrl() + "/1.1/");
	}

	/** Launches the app as Android does: the application is already created; the device is set up, then MainActivity. */
	public static MainActivity launch() {
		Device.install(RuntimeEnvironment.getApplication());
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Lets the main looper run, as the user waits, until the condition holds (10 s at most). */
	public static boolean waitFor(BooleanSupplier condition) {
		return waitFor(condition, 10000);
	}

	public static boolean waitFor(BooleanSupplier condition, long millis) {
		long deadline = System.currentTimeMillis() + millis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return true;
			if (System.currentTimeMillis() > deadline) return false;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	/** The texts of the visible TextViews under a view, in screen order. */
	public static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		collect(view, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), texts);
	}

	public static List<String> texts(Activity activity) {
		return texts(activity.getWindow().getDecorView());
	}

	/** Draws the activity's window into a PNG file. */
	public static void screenshot(Activity activity, File file) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(bitmap));
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
