/*
 * Runs Google Sign-In as a singleton. init checks Google Play services, builds a client that
 * requests an id token for the manifest client id, and then either returns a cached unexpired
 * account or starts the sign-in screen with request code 8736. The host activity must pass the
 * result for 8736 to onSignInResult. Every outcome goes to the LoginCallback given to init.
 */
package com.q1.sdk.internal;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.q1.sdk.storage.SdkPreferences;

public class GoogleLoginHelper {
	GoogleSignInClient signInClient;
	private LoginCallback callback;

	private GoogleLoginHelper() {
		
	}

	private static class InstanceHolder {
		private static final GoogleLoginHelper INSTANCE = new GoogleLoginHelper();
	}

	public static GoogleLoginHelper getInstance() {
		return InstanceHolder.INSTANCE;
	}

	public void init(Context context, LoginCallback loginCallback) {
		this.callback = loginCallback;
		int available = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
		SdkLog.logInfo("GoogleLoginHelper isGooglePlayServicesAvailable available: " + available);
		// On any status other than SUCCESS, a resolvable error shows the system dialog, but only
		// when a callback exists and the context is an Activity. Other errors show a toast. The
		// status is then sent to onSignInError and init returns, leaving signInClient unset.
		if (available != ConnectionResult.SUCCESS) {
			if (GoogleApiAvailability.getInstance().isUserResolvableError(available)) {
				if(callback != null && context instanceof Activity) {
					GoogleApiAvailability.getInstance().getErrorDialog((Activity) context, available,
							0 /* requestCode */,
							new DialogInterface.OnCancelListener() {

								@Override
								public void onCancel(DialogInterface dialogInterface) {

								}
							}
					).show();
				}
			} else {
				Toast.makeText(context, "Google Play Services is not available.", Toast.LENGTH_SHORT).show();
			}
			if(callback != null) {
				callback.onSignInError(available);
			}
			return;
		}
		String googleClientId = AppConfig.getGoogleClientId();
		SdkLog.logInfo("GoogleLoginHelper googleClientId: " + googleClientId);
		// An empty client id stops init with a toast and no callback.
		if (TextUtils.isEmpty(googleClientId)) {
			SdkLog.logInfo("GoogleLoginHelper q1_google_client_id is null");
			Toast.makeText(context, "Q1_Google_Client_Id is not available.", Toast.LENGTH_SHORT).show();
			return;
		}
		GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestIdToken(googleClientId).requestEmail()
				.build();

		signInClient = GoogleSignIn.getClient(context, gso);
		GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
		// A cached, unexpired account succeeds at once without showing any UI.
		if(account != null && !account.isExpired()){
			SdkLog.logInfo("GoogleSignInAccount:"+(account.getIdToken() == null ? "null" : "***") + " //getEmail:"+account.getEmail());
			SdkPreferences.setEmail(account.getEmail());
			callback.onSignInSuccess(account.getIdToken(), account.getEmail(), account.getId());
		} else {
			startSignIn(SdkInternal.getInstance().getActivity(), 8736);
		}
	}

	

	/**
	 * Needs init to have built signInClient first. The sign-in UI always opens on SdkInternal's
	 * current activity, and its result returns there with code 8736.
	 */
	public void startSignIn(Activity activity, int requestCode) {
		Intent signInIntent = signInClient.getSignInIntent();
		SdkInternal.getInstance().getActivity().startActivityForResult(signInIntent,8736);
	}

	/**
	 * Sign out from Google
	 *
	 */
	public void signOut() {
		SdkPreferences.setEmail("");
		// The stored email is cleared even when no client was ever built.
		if(signInClient == null) {
			return;
		}
		signInClient.signOut().addOnCompleteListener(SdkInternal.getInstance().getActivity(),
				new OnCompleteListener<Void>() {
					@Override
					public void onComplete(@NonNull Task<Void> task) {
					}
				});
	}


	/**
	 * The outcome is read from the task in the intent, not from resultCode.
	 */
	public void onSignInResult(int resultCode, Intent data) {
		SdkLog.logInfo("googleLoginResult RESULT_OK");
		Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
		handleSignInTask(task);
	}


	private void handleSignInTask(Task<GoogleSignInAccount> completedTask) {
		try {
			// getResult throws ApiException on a failed sign-in, and its status code is passed to
			// onSignInError.
			GoogleSignInAccount account = completedTask.getResult(ApiException.class);
			if (account != null) {
				SdkPreferences.setEmail(account.getEmail());
				if(callback != null) {
					callback.onSignInSuccess(account.getIdToken(), account.getEmail(), account.getId());
				}
			} else {
				callback.onNoAccount();
			}
		} catch (ApiException e) {
			String message = e.getMessage() == null ? "" : e.getMessage();
			Log.e("Q1SDK", "signInResult:failed code=" + e.getStatusCode() + " //message: "+message);
			callback.onSignInError(e.getStatusCode());
		}
	}

	/**
	 * On success it receives the id token, the email, and the Google account id.
	 */
	public interface LoginCallback{
		void onNoAccount();
		void onSignInError(int status);
		void onSignInSuccess(String token, String email, String id);
	}
}
