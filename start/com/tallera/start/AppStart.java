/*
 * Runs the whole app once and records each screen it reaches. The backend is started on a fixed
 * port, MainActivity is set up and the main looper is idled for a few seconds; if the main
 * activity started an activity for a result, a LoginActivity is built, filled from the login and
 * password system properties, submitted, and its result code handed back to the main activity.
 * Unless the main activity is then finishing, the home screen is recorded, menu item 1 switches to
 * the cart and the cart is recorded. The backend is stopped in a finally block whatever happens.
 */
package com.tallera.start;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.tallera.android.lib.R;
import com.tallera.android.lib.activity.LoginActivity;
import com.tallera.android.lib.activity.MainActivity;
import com.tallera.backend.BackendServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its users do: the backend stand-in on the port the app's config names, then
 * Robolectric (the host here, with external storage mounted) launches MainActivity. The login screen is answered with
 * -Dlogin and -Dpassword; each screen's texts are printed and saved as a PNG under target/.
 * Run: mvn test -Dtest=AppStart -Dlogin=anna -Dpassword=secret
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
public class AppStart {

	private static final int PORT = 8765;

	@Test
	public void start() throws Exception {
		// Serves the files under stubs/backend-data, resolved against the working directory.
		BackendServer backend = new BackendServer(PORT, new File("stubs/backend-data"));
		backend.start();
		try {
			// as on a device, the app's external files dir is there
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
			settle(3000);

			Intent login = shadowOf(main.get()).getNextStartedActivityForResult() != null
					? new Intent(main.get(), LoginActivity.class) : null;
			if (login != null) {
				LoginActivity loginActivity = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
				show("login", loginActivity);
				((TextView) loginActivity.findViewById(R.id.usernameEditText)).setText(System.getProperty("login", ""));
				((TextView) loginActivity.findViewById(R.id.passwordEditText)).setText(System.getProperty("password", ""));
				// Missing -Dlogin or -Dpassword leave the fields empty, and the click submits them
				// that way.
				loginActivity.findViewById(R.id.loginButton).performClick();
				settle(2000);
				shadowOf(main.get()).receiveResult(login, shadowOf(loginActivity).getResultCode(), null);
				// A main activity that is finishing after the result counts as a rejected login,
				// and the remaining screens are skipped.
				if (main.get().isFinishing()) {
					System.out.println("The login was not accepted; the app closed.");
					return;
				}
				settle(3000);
			}
			show("home", main.get());

			shadowOf(main.get()).clickMenuItem(1);
			settle(2000);
			show("cart", main.get());
		} finally {
			backend.stop();
		}
	}

	/**
	 * Idles the main looper every 50 ms until the given time has passed, then once more, so even 0
	 * runs queued work once; settle(3000) makes about 60 rounds.
	 */
	private static void settle(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		ShadowLooper.idleMainLooper();
	}

	private static void show(String name, Activity activity) throws Exception {
		View root = activity.getWindow().getDecorView();
		System.out.println("== Screen " + name + ": " + activity.getTitle());
		print(root);
		// The explicit 1080 by 2160 pixel measure and layout fix the image size independently of
		// the configured screen qualifier.
		root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2160, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 1080, 2160);
		Bitmap bitmap = Bitmap.createBitmap(1080, 2160, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The target directory must already exist relative to the working directory, since
		// FileOutputStream does not create it.
		File file = new File("target", "start-" + name + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality argument of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== Saved " + file);
	}

	private static void print(View view) {
		// A view that is not VISIBLE is skipped together with its whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// EditTexts and buttons are TextViews too, so their texts are printed; empty texts are
		// left out.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		} else if (view instanceof RatingBar) {
			System.out.println("  rating " + ((RatingBar) view).getRating());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
