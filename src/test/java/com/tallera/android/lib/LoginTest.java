/*
 * Exercises the login screen that MainActivity starts for a result, with the config's login
 * section pointing at the backend or at a closed port. Each test opens LoginActivity from the
 * intent the main activity recorded, fills the user name and password fields and clicks the login
 * button, then checks the result code, the dialogs shown and the symbols SymbolManager holds. The
 * permanent-login test chains logging in, restarting and logging out, because restoring and
 * removing a login only show across several starts.
 */
package com.tallera.android.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.widget.EditText;

import com.tallera.android.lib.activity.LoginActivity;
import com.tallera.android.lib.activity.MainActivity;
import com.tallera.android.lib.symbols.SymbolManager;

import java.net.ServerSocket;

import org.json.simple.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends AppTest {

	private static SymbolManager symbols() {
		return SymbolManager.getInstance();
	}

	private LoginActivity open(MainActivity main) {
		// the start's content update finishes before the login screen opens
		waitFor(this::updated);
		// LoginActivity is built from the very intent the main activity started, so it gets what a
		// device would pass it.
		return Robolectric.buildActivity(LoginActivity.class, shadowOf(main).getNextStartedActivityForResult().intent)
				.setup().get();
	}

	private static void submit(LoginActivity login, String user, String password) {
		((EditText) login.findViewById(R.id.usernameEditText)).setText(user);
		((EditText) login.findViewById(R.id.passwordEditText)).setText(password);
		login.findViewById(R.id.loginButton).performClick();
	}

	private LoginActivity logIn(MainActivity main) {
		LoginActivity login = open(main);
		submit(login, "anna", "secret");
		// Success is observed through the activity finishing, which the failure test shows does
		// not happen after a rejected attempt.
		waitFor(login::isFinishing);
		return login;
	}

	private boolean updated() {
		return context.getSharedPreferences(LoadApplicationUpdateTask.SHARED_PREFERENCES_NAME_UPDATES, Context.MODE_PRIVATE)
				.contains(LoadApplicationUpdateTask.SHARED_PREFERENCES_KEY_LAST_CHECK);
	}

	/**
	 * Scans every dialog shown so far for a visible AlertDialog with exactly this message;
	 * String.valueOf turns a missing message into "null" instead of throwing.
	 */
	private static boolean shown(String message) {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof AlertDialog && dialog.isShowing()
					&& message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void serverLoginSetsTheUsersSymbols() throws Exception {
		writePage("config.jsonn", config -> ((JSONObject) config.get("login")).put("url", backend.url("/login")));
		MainActivity main = startMain();
		LoginActivity login = logIn(main);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertEquals("Anna", symbols().getSymbol("user_name"));
		assertEquals("gold", symbols().getSymbol("user_level"));
		assertEquals("anna", symbols().getSymbol("__TALLERA_CREDENTIAL_ID"));
		// Handing the OK result back must keep the main activity running.
		shadowOf(main).receiveResult(login.getIntent(), Activity.RESULT_OK, null);
		assertFalse(main.isFinishing());
	}

	@Test
	public void failedLoginShowsTheConfigsErrorText() throws Exception {
		writePage("config.jsonn", config -> {});
		MainActivity main = startMain();
		LoginActivity login = open(main);
		submit(login, "anna", "wrong");
		waitFor(() -> shown("Wrong user name or password."));
		int port;
		// Binding port 0 picks a free port, and closing the socket when the try block ends leaves
		// nothing listening there, so the next attempt cannot connect.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		writePage("config.jsonn", config -> ((JSONObject) config.get("login")).put("url", "http://127.0.0.1:" + port + "/login"));
		submit(login, "anna", "secret");
		waitFor(() -> shown("The login server could not be reached."));
		assertFalse(login.isFinishing());
		// Neither failed attempt set any symbol.
		assertTrue(symbols().getSymbols().isEmpty());
	}

	@Test
	public void permanentLoginIsRestoredUntilLogout() throws Exception {
		writePage("config.jsonn", config -> {});
		logIn(startMain());
		symbols().removeSymbol("user_name", false);
		// With user_name removed, the second start opens no login screen and puts the user's
		// symbols back.
		assertNull(shadowOf(startMain()).getNextStartedActivityForResult());
		assertEquals("Anna", symbols().getSymbol("user_name"));
		assertEquals("true", symbols().getSymbol("logged_in"));

		// Logging out works by setting TALLERA:LOGOUT to whatever value the app stored under
		// __TALLERA_LOGOUT_SYMBOL.
		symbols().setSymbol("TALLERA:LOGOUT", symbols().getSymbol("__TALLERA_LOGOUT_SYMBOL"), true, true);
		assertNull(symbols().getSymbol("user_name"));
		assertNull(symbols().getSymbol("logged_in"));
		assertNotNull(shadowOf(startMain()).getNextStartedActivityForResult());

		// With permanent false the login holds only for the start that made it: the next start
		// asks again and the user's symbols are gone.
		writePage("config.jsonn", config -> ((JSONObject) config.get("login")).put("permanent", false));
		logIn(startMain());
		assertEquals("Anna", symbols().getSymbol("user_name"));
		assertNotNull(shadowOf(startMain()).getNextStartedActivityForResult());
		assertNull(symbols().getSymbol("user_name"));
	}
}
