/*
 * Shows a login screen built from the app's login configuration, then checks the entered login and
 * password, or a single code, against credentials in that configuration or by posting JSON to a
 * configured URL. A background task turns either path into a LoginResult. On success it writes the
 * result's symbols, a logout symbol listing their keys, and the credential id into the symbol
 * manager, then finishes with RESULT_OK. The static check decides at startup whether the screen is
 * needed, and for a permanent client-side login it re-applies the stored credential's symbols
 * instead.
 */
package com.tallera.android.lib.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.ixmevik.miscandroid.MiscMethods;
import com.tallera.android.lib.R;
import com.tallera.android.lib.activity.actionbar.AbstractActionBarHelper;
import com.tallera.android.lib.application.AppConfig;
import com.tallera.android.lib.application.AppCredentials;
import com.tallera.android.lib.application.AppLogin;
import com.tallera.android.lib.strings.StringManager;
import com.tallera.android.lib.symbols.SymbolManager;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.ByteArrayEntity;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.params.BasicHttpParams;
import cz.msebera.android.httpclient.params.HttpConnectionParams;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class LoginActivity extends Activity {
	
	private TextView titleView;
	private TextView introView;
	/**
	 * The two edit fields are read by LoginTask's constructor, so their text at the moment the
	 * button is pressed is what gets checked.
	 */
	private EditText loginEdit;
	private EditText passwordEdit;
	private View loginLayout;
	private View passwordLayout;
	private TextView loginButton;
	private TextView cancelButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The result is set to cancelled first, so any exit other than a successful login reports
		// RESULT_CANCELED.
		super.onCreate(savedInstanceState);
		
		// Set result
		setResult(RESULT_CANCELED);
		
		// Generate content view
		setContentView(R.layout.activity_login_tallera);
		
		// Save views
		titleView = (TextView) findViewById(R.id.titleView);
		introView = (TextView) findViewById(R.id.introView);
		loginEdit = (EditText) findViewById(R.id.usernameEditText);
		passwordEdit = (EditText) findViewById(R.id.passwordEditText);
		loginLayout = findViewById(R.id.loginLayout);
		passwordLayout = findViewById(R.id.passwordLayout);
		loginButton = (TextView) findViewById(R.id.loginButton);
		cancelButton = (TextView) findViewById(R.id.cancelButton);
		
		// Load string manager instance
		StringManager sm = StringManager.getInstance();
		
		// Load config
		AppLogin loginConfig = AppConfig.getInstance().getLogin();
		
		// Set text views
		titleView.setText(sm.getString(loginConfig.getTextTitle()));
		// With no intro text configured, the intro view is hidden rather than left empty.
		if(loginConfig.getTextIntro() != null) {
			introView.setText(sm.getString(loginConfig.getTextIntro()));
		}
		else {
			introView.setVisibility(View.GONE);
		}
		loginButton.setText(sm.getString(loginConfig.getTextButton()));
		// The cancel button appears only when the configuration allows cancelling; otherwise the
		// only way forward is a successful login.
		if(loginConfig.isCancellable()) {
			cancelButton.setText(sm.getString(loginConfig.getTextCancel()));
		}
		else {
			cancelButton.setVisibility(View.GONE);
		}
		
		// Set login hint
		loginEdit.setHint(sm.getString(loginConfig.getTextLogin()));
		
		// Set current login
		String currentLogin = SymbolManager.getInstance().getSymbol("__TALLERA_CREDENTIAL_ID");
		// Prefills the login field with the credential id stored after the last successful login;
		// for CODE logins that id is the code, and the field stays hidden.
		if(currentLogin != null) {
			loginEdit.setText(currentLogin);
		}
		
		// Set password hint
		switch(loginConfig.getType()) {
		// CODE logins hide the login row and restyle the password row as a single block, so the
		// password field carries the code.
		case CODE:
			loginLayout.setVisibility(View.GONE);
			passwordLayout.setBackgroundResource(R.drawable.component_background_single);
			passwordEdit.setHint(sm.getString(loginConfig.getTextCode()));
			break;
		default:
			passwordEdit.setHint(sm.getString(loginConfig.getTextPassword()));
			break;
		}
		
		// Load actionbar helper
		AbstractActionBarHelper actionBarHelper = new AbstractActionBarHelper(findViewById(R.id.layout)) {
			@Override
			public void onConfigurationChanged(Configuration newConfig) {}
			@Override
			public void initButtons() {}
		};
		// Both overrides of the anonymous helper are empty, so this call runs no code of its own
		// here.
		actionBarHelper.initButtons();
		
		// Set listeners
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Each press starts a new LoginTask, which takes its own copy of the field texts.
				MiscMethods.startTask(new LoginTask());
			}
		});
		
		// Set focus to login/password if empty, show keyboard
		EditText focusedEdit = null;
		// Focus goes to the first empty visible field: the login field if it is shown and empty,
		// otherwise the password field if empty. When both hold text, nothing is focused and the
		// keyboard is not forced open.
		if(loginEdit.getText().length() == 0 && loginLayout.getVisibility() == View.VISIBLE) {
			focusedEdit = loginEdit;
		}
		else if(passwordEdit.getText().length() == 0) {
			focusedEdit = passwordEdit;
		}
		if(focusedEdit != null) {
			focusedEdit.requestFocus();
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		}
	}
	

	/**
	 * The constructor captures input on the UI thread, doInBackground checks it, and onPostExecute
	 * applies the outcome. The result is Object because doInBackground returns either a
	 * LoginResult or the Throwable it caught.
	 */
	private class LoginTask extends AsyncTask<Object, Object, Object> {
		
		private ProgressDialog loginDialog;
		
		private AppLogin loginConfig;
		private String login;
		private String password;
		
		private LoginTask() {
			loginConfig = AppConfig.getInstance().getLogin();
			login = loginEdit.getText().toString();
			password = passwordEdit.getText().toString();
		}


		@Override
		protected void onPreExecute() {
			
			// Load string manager instance
			StringManager sm = StringManager.getInstance();

			// Open login dialog
			loginDialog = new ProgressDialog(LoginActivity.this);
			// The dialog cannot be cancelled, so the screen stays blocked until onPostExecute
			// dismisses it.
			loginDialog.setTitle(sm.getString(loginConfig.getTextButton()));
			loginDialog.setIndeterminate(true);
			loginDialog.setCancelable(false);
			loginDialog.show();

			super.onPreExecute();
		}

		@Override
		protected Object doInBackground(Object... params) {
			try {
				// No url, perform client login
				if(loginConfig.getUrl() == null) {
					
					// Search and set credential
					AppCredentials matchedCredential = null;
					// The first match wins. CODE logins compare only the code with the password
					// field; other types need both login and password to match.
					for(AppCredentials credential : loginConfig.getCredentials()) {
						if(loginConfig.getType() == AppLogin.LoginType.CODE) {
							if(password.equals(credential.getCode())) {
								matchedCredential = credential;
								break;
							}
						}
						else {
							if(login.equals(credential.getLogin()) && password.equals(credential.getPassword())) {
								matchedCredential = credential;
								break;
							}
						}
					}
					
					// Build json object
					JSONObject json = new JSONObject();
					// The local outcome is packed into the same JSON shape a server returns, so
					// one LoginResult constructor serves both paths.
					json.put(LoginResult.JSON_KEY_RESULT, (matchedCredential != null));
					
					// Build set symbols
					Map<String, String> setSymbols = new HashMap<String, String>();
					// Shared symbols go in first and the matched credential's symbols second, so a
					// credential's value replaces a shared one with the same key.
					setSymbols.putAll(loginConfig.getSetSymbols());
					if(matchedCredential != null) {
						setSymbols.putAll(matchedCredential.getSetSymbols());
					}
					json.put(LoginResult.JSON_KEY_SET_SYMBOLS, setSymbols);
					
					// Return result
					return new LoginResult(json);
				}
				else { // Url configured, perform server login
					
					// Build request json
					JSONObject json = new JSONObject();
					// The request body carries only the code for CODE logins, and login plus
					// password otherwise.
					if(loginConfig.getType() == AppLogin.LoginType.CODE) {
						json.put("code", password);
					}
					else {
						json.put("login", login);
						json.put("password", password);
					}
					
					// Create http parameters
					BasicHttpParams httpParams = new BasicHttpParams();
					// Connecting and waiting for data each time out after 30000 ms, i.e. 30
					// seconds; the resulting exception lands in the catch block.
					HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
					HttpConnectionParams.setSoTimeout(httpParams, 30000);
					
					// Create http client
					HttpClient client = new DefaultHttpClient(httpParams);
					
					// Create http post
					HttpPost post = new HttpPost(loginConfig.getUrl());
					ByteArrayEntity entity = new ByteArrayEntity(json.toJSONString().getBytes("UTF-8"));
			        entity.setContentEncoding("UTF-8");
			        entity.setContentType("application/json");
			        post.setEntity(entity);
					
					// Execute
			        HttpResponse response = client.execute(post);
					
			        // Get json response
			        String responseJsonString = IOUtils.toString(response.getEntity().getContent());
					
			        // Build json object
					json = (JSONObject) new JSONParser().parse(responseJsonString);
			        
					// Create and return login result
			        return new LoginResult(json);
				}
			}
			catch(Throwable t) {
				// Any failure, including network errors, a non-object response or failed casts in
				// LoginResult, is returned instead of thrown. onPostExecute then shows the
				// connection error text.
				t.printStackTrace();
				return t;
			}
		}
		
		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			
			// Remove dialog
			loginDialog.dismiss();
			
			// Load string manager instance
			StringManager sm = StringManager.getInstance();
			
			// Throwable raised
			if(result instanceof Throwable) {
				
				// Create and show error dialog
				AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
	            // A caught Throwable means the attempt itself failed, so the activity stays open
	            // for another try.
	            builder.setTitle(sm.getString("dialog_error"));
	            builder.setMessage(sm.getString(loginConfig.getTextConnectionError()));
	            builder.setPositiveButton(sm.getString("dialog_ok"), null);
	            builder.show();
			}
			else if(result instanceof LoginResult) {
				LoginResult loginResult = (LoginResult) result;
				if(loginResult.getResult()) {
					
					// Load symbol manager instance
					SymbolManager manager = SymbolManager.getInstance();
					
					// Set symbols
					String logoutSymbol = SymbolManager.LogoutType.CLEAR.name() + ";";
					// Builds the logout symbol as CLEAR; followed by each key and a comma. For
					// example, keys a and b give CLEAR;a,b, in HashMap iteration order.
					for(String key : loginResult.getSetSymbols().keySet()) {
						logoutSymbol = logoutSymbol + key + ",";
						manager.setSymbol(key, loginResult.getSetSymbols().get(key), loginConfig.isPermanent(), false);
					}
					
					// Set logout symbol
					manager.setSymbol("__TALLERA_LOGOUT_SYMBOL", logoutSymbol, loginConfig.isPermanent(), false);
					
					// Set credential id
					if(loginConfig.getType() == AppLogin.LoginType.CODE) {
						// The credential id is stored with true as the third argument, while the
						// other symbols use the configuration's permanent flag. It is the value
						// prefilled on the next launch and matched by checkLoginNecessary.
						manager.setSymbol("__TALLERA_CREDENTIAL_ID", password, true, false);
						
						setResult(RESULT_OK);
						finish();
					}
					else {
						manager.setSymbol("__TALLERA_CREDENTIAL_ID", login, true, false);
						
						setResult(RESULT_OK);
						finish();
					}
				}
				else {
					// Create and show error dialog
					AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
		            builder.setTitle(sm.getString("dialog_error"));
		            // A well-formed answer with result false means wrong credentials, and it uses
		            // its own error text.
		            builder.setMessage(sm.getString(loginConfig.getTextError()));
		            builder.setPositiveButton(sm.getString("dialog_ok"), null);
		            builder.show();
				}
			}
		}
	}
	
	/**
	 * Wraps a JSON object holding a boolean outcome and a map of symbol names to values.
	 */
	private class LoginResult {
		
		public static final String JSON_KEY_RESULT = "result";
		public static final String JSON_KEY_SET_SYMBOLS = "set_symbols";
		
		private boolean result = false;
		private Map<String, String> setSymbols = new HashMap<String, String>();
		
		public LoginResult(JSONObject json) {
			// Both values are cast without checks, so a missing or non-boolean result throws here,
			// inside doInBackground's try.
			result = (Boolean) json.get(JSON_KEY_RESULT);
			setSymbols = (Map<String, String>) json.get(JSON_KEY_SET_SYMBOLS);
		}
		
		public boolean getResult() {
			return result;
		}
		
		public Map<String, String> getSetSymbols() {
			return setSymbols;
		}
	}
	
	/**
	 * Returns true when the login screen must be shown. Returns false when no login is configured,
	 * or when a permanent login is already stored.
	 */
	public static boolean checkLoginNecessary() {
		boolean loginNecessary = false;
		
		AppLogin loginConfig = AppConfig.getInstance().getLogin();
		SymbolManager sm = SymbolManager.getInstance();
		
		if(loginConfig != null) {
			
			// Get logout symbol
			String logoutSymbol = sm.getSymbol("__TALLERA_LOGOUT_SYMBOL");
			
			// Loads the current logout status
			boolean logged = (logoutSymbol != null);
			
			// Check if permanent login
			if(!loginConfig.isPermanent() || !logged) {
				if(logged) {
					SymbolManager.getInstance().setSymbol("TALLERA:LOGOUT", logoutSymbol, loginConfig.isPermanent(), false);
				}
				
				loginNecessary = true;
			}
			else {
				// Only client-side login can be restored locally
				if(loginConfig.getUrl() == null) {
					// Login here is permanent and a logout symbol exists; it is copied to
					// TALLERA:LOGOUT before being rebuilt. With a URL configured, this block is
					// skipped and false is returned with no symbols changed.
					if(logged) {
						SymbolManager.getInstance().setSymbol("TALLERA:LOGOUT", logoutSymbol, loginConfig.isPermanent(), false);
					}
					
					// Last matching credential wins
					String lastCredentialId = sm.getSymbol("__TALLERA_CREDENTIAL_ID");
					// Unlike LoginTask, the loop does not break, so when several credentials share
					// the stored id, the last one is used.
					AppCredentials selectedCredential = null;
					for(AppCredentials credential : loginConfig.getCredentials()) {
						if(loginConfig.getType() == AppLogin.LoginType.CODE) {
							if(lastCredentialId.equals(credential.getCode())) {
								selectedCredential = credential;
							}
						}
						else {
							if(lastCredentialId.equals(credential.getLogin())) {
								selectedCredential = credential;
							}
						}
					}
					
					if(selectedCredential != null) {
						// Rebuilds the logout symbol in the same format as onPostExecute, shared
						// keys first and credential keys after. A key present in both appears
						// twice, and the credential's value is set last.
						String newLogoutSymbol = SymbolManager.LogoutType.CLEAR.name() + ";";
						for(String key : loginConfig.getSetSymbols().keySet()) {
							newLogoutSymbol = newLogoutSymbol + key + ",";
							sm.setSymbol(key, loginConfig.getSetSymbols().get(key), loginConfig.isPermanent(), false);
						}
						for(String key : selectedCredential.getSetSymbols().keySet()) {
							newLogoutSymbol = newLogoutSymbol + key + ",";
							sm.setSymbol(key, selectedCredential.getSetSymbols().get(key), loginConfig.isPermanent(), false);
						}

						// Set logout symbol
						sm.setSymbol("__TALLERA_LOGOUT_SYMBOL", newLogoutSymbol, loginConfig.isPermanent(), false);
					}
					else {
						// The stored id matches no configured credential any more, so it is
						// removed and login is required.
						sm.removeSymbol("__TALLERA_CREDENTIAL_ID", false);
						
						loginNecessary = true;
					}
				}
			}
		}
		
		return loginNecessary;
	}
}
