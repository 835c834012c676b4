/*
 * Wraps Facebook login, link and photo sharing, and game-request invites in a singleton. Login,
 * share, and invite callbacks all register on one CallbackManager, which the host exposes through
 * getCallbackManager. The login token and user id go to AccountApi, which either binds them to the
 * current tourist account or logs in with them, depending on the flag set by login. Outcomes reach
 * the game through CallbackRegistry. If the Facebook SDK is not yet initialized, init only
 * initializes it and returns, so callbacks and dialogs exist only after a later init call.
 */
package com.q1.sdk.internal;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;
import com.q1.sdk.callback.Q1CallBackCode;
import com.q1.sdk.callback.Q1UserInfo;
import com.q1.sdk.storage.SdkPreferences;
import com.q1.sdk.internal.api.AccountApi;
import com.q1.sdk.internal.api.UiResultHandler;
import com.q1.sdk.internal.parser.LoginParser;
import com.q1.sdk.permission.FileUriHelper;
import com.q1.sdk.ui.DialogManager;
import com.q1.sdk.ui.LoadingDialog;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookLoginHelper {

	private Activity activity;
	/** login **/
	private CallbackManager callbackManager;
	private LoginManager loginManager;

	/** share **/
	ShareDialog shareDialog;
	GameRequestDialog gameRequestDialog;
	private LoadingDialog progressDialog;

	private List<String> readPermissions;
	private boolean loggingIn = false;
	/**
	 * Set on every login call, and read by bindAccount to choose between the bind path and the
	 * plain login path.
	 */
	private boolean bindingTourist = false;

	private static class InstanceHolder {
		private static final FacebookLoginHelper INSTANCE = new FacebookLoginHelper();
	}

	public static FacebookLoginHelper getInstance() {
		return InstanceHolder.INSTANCE;
	}

	public void init(Activity activity) {
		this.activity = activity;
		if (!FacebookSdk.isInitialized()) {
			// Removes every "fb" from the manifest id, for example "fb123" becomes "123".
			FacebookSdk.setApplicationId(AppConfig.getFacebookAppId().replace("fb", ""));
			FacebookSdk.sdkInitialize(activity.getApplicationContext());
			Log.d("Q1SDK", "make sure to call FacebookSdk.sdkInitialize() first");
			return;
		}
		callbackManager = CallbackManager.Factory.create();
		getLoginManager().registerCallback(callbackManager, loginCallback);
		// Used only when login finds no unexpired cached token.
		readPermissions = Arrays.asList("email", "public_profile");
		if (progressDialog == null) {
			progressDialog = new LoadingDialog(activity);
		}
		initShareDialogs();
	}

	/**
	 * Runs an async Graph "me" request for id, name, and email, and stores the email. When the
	 * email field is missing, getString throws and the exception is logged, leaving the stored
	 * email unchanged.
	 */
	private void requestUserInfo(AccessToken accessToken) {
		GraphRequest request = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {
			@Override
			public void onCompleted(JSONObject object, GraphResponse response) {
				try {
					SdkLog.logDebug(object.toString());
					SdkPreferences.setEmail(object.getString("email"));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		Bundle parameters = new Bundle();
		parameters.putString("fields", "id,name,email");
		request.setParameters(parameters);
		request.executeAsync();
	}

	FacebookCallback<LoginResult> loginCallback = new FacebookCallback<LoginResult>() {

		@Override
		public void onSuccess(LoginResult loginResult) {
			handleLoginResult(loginResult);
		}

		// Clears the loading dialog, then starts the email lookup and the account call side by
		// side. The account call does not wait for the email.
		public void handleLoginResult(LoginResult loginResult) {
			loggingIn = false;
			dismissLoading();

			AccessToken accessToken = loginResult.getAccessToken();

			final String openid = accessToken.getUserId();
			final String token = accessToken.getToken();

			requestUserInfo(accessToken);

			SdkLog.logInfo("FacebookCallback------>userId=" + openid);
			// The token is masked in the log and only its null state is shown.
			SdkLog.logInfo("FacebookCallback------>token=" + (token == null ? "null" : "***"));
			SdkLog.logInfo("FacebookCallback------>accessToken=" + accessToken.toString());
			if (loginResult.getAccessToken() != null) {
				SdkLog.logDebug("FacebookCallback----->FaceBook client login success");
				bindAccount(token, openid);
			}
		}

		@Override
		public void onCancel() {
			loggingIn = false;

			dismissLoading();
			CallbackRegistry.getInstance().onLoginError(Q1CallBackCode.Q1_LOGIN_CANCEL, "Cancel");

		}

		@Override
		public void onError(FacebookException e) {
			loggingIn = false;
			dismissLoading();
			SdkLog.logInfo("FaceBookPlatform------>error.toString()=" + e.toString());

			CallbackRegistry.getInstance().onLoginError(2002, e.getMessage() + "");
		}
	};

	private void bindAccount(String token, String openid) {
		if (bindingTourist) {
			AccountApi.bindOpenAccount(bindingTourist, false, AppConfig.getFacebookAppId(), token, "1", openid,
					new UiResultHandler() {

						@Override
						public void onSuccess(JSONObject data) {

							Toast.makeText(SdkInternal.getInstance().getActivity(),
									ResourceHelper.getStringId("q1_tourist_binded_success"), Toast.LENGTH_LONG)
									.show();
							UserInfoStore user = UserInfoStore.getInstance();
							// Builds the login result from the stored session and reports it as a
							// login. Integer.parseInt throws if the stored user id text is not
							// numeric.
							Q1UserInfo userInfo = new Q1UserInfo(user.getSessionToken(), user.getOpenInfo(),
									Integer.parseInt(user.getUserIdText()), AppConfig.getPid());
							CallbackRegistry.getInstance().onLogin(userInfo);
							DialogManager.hideLoading();

							super.onSuccess(data);
						}

						@Override
						public void onFailure(int errCode, int messageResId) {
							// Code 6 is handled by isForceGpfb, which defaults to true. When true,
							// a hint dialog is shown that carries the same credentials. When
							// false, only a toast naming Facebook is shown.
							if (errCode == 6) {
								DialogManager.hideLoading();
								if (AppConfig.isForceGpfb()) {
									DialogManager.showVisitorBindedHint(true, AppConfig.getFacebookAppId(), token, "1",
											openid);
								} else {
									try {
										String message = SdkInternal.getInstance().getContext().getResources()
												.getString(ResourceHelper.getStringId("q1_tourist_binded_toast"),
														"Facebook");
										Toast.makeText(SdkInternal.getInstance().getActivity(), message,
												Toast.LENGTH_LONG).show();
									} catch (Exception e) {
									}
								}
							} else if (errCode == 4 || errCode == 5) {
								// Codes 4 and 5 sign out of Facebook, so the next login cannot
								// reuse the cached token.
								logout();
								super.onFailure(errCode, messageResId);
							} else {
								CallbackRegistry.getInstance().onLoginErrorRes(errCode, messageResId);
								super.onFailure(errCode, messageResId);
							}

						}
					}, new LoginParser());
		} else {
			// Plain login path, where only code 6 gets special handling: the same hint dialog,
			// shown without first hiding the loading dialog.
			AccountApi.loginOpenAccount(false, AppConfig.getFacebookAppId(), token, "1", openid, new UiResultHandler() {

				@Override
				public void onSuccess(JSONObject data) {
					super.onSuccess(data);
				}

				@Override
				public void onFailure(int errCode, int messageResId) {
					if (errCode == 6) {
						DialogManager.showVisitorBindedHint(true, AppConfig.getFacebookAppId(), token, "1", openid);
					} else {
						super.onFailure(errCode, messageResId);
					}

				};
			}, new LoginParser());
		}
	}

	public void dismissLoading() {
		DialogManager.hideLoading();
	}

	/**
	 * Does nothing until the Facebook SDK is initialized. An unexpired cached token skips the
	 * login dialog and goes straight to bindAccount. Otherwise the result arrives later through
	 * loginCallback.
	 */
	public void login(Activity activity, boolean bind) {
		if (!FacebookSdk.isInitialized()) {
			return;
		}
		this.bindingTourist = bind;
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		boolean isLoggedIn = accessToken != null && !accessToken.isExpired();
		SdkLog.logInfo("isLoggedIn:" + isLoggedIn);
		if (isLoggedIn) {
			final String openid = accessToken.getUserId();
			final String token = accessToken.getToken();
			requestUserInfo(accessToken);
			bindAccount(token, openid);
		} else {
			getLoginManager().logInWithReadPermissions(activity, readPermissions);
		}
		loggingIn = true;
	}

	/**
	 * Any exception, including a null shareDialog before a full init, is reported as a share
	 * error.
	 */
	public void shareUrl(String url) {
		try {
			ShareLinkContent linkContent = new ShareLinkContent.Builder().setContentUrl(Uri.parse(url)).build();
			shareDialog.show(linkContent);
		} catch (Exception e) {
			Log.e("Q1SDK", "shareUrl2Fb Fail: " + e.getMessage());
			CallbackRegistry.getInstance().onShareFailure(Q1CallBackCode.Q1_SHARE_ERROR, e.getMessage() + "");
		}
	}

	public void sharePhoto(String filePath) {
		try {
			File bmpFile = new File(filePath);
			// The file is turned into a content Uri through FileUriHelper, using the activity
			// saved by init.
			SharePhoto photo = new SharePhoto.Builder().setImageUrl(FileUriHelper.getUri(this.activity, bmpFile)).build();
			SharePhotoContent photoContent = new SharePhotoContent.Builder().addPhoto(photo).build();

			// Only native-mode sharing is tried. If the Facebook app cannot show it, a localized
			// hint is sent as the failure message.
			if (shareDialog.canShow(photoContent, ShareDialog.Mode.NATIVE)) {
				shareDialog.show(photoContent, ShareDialog.Mode.NATIVE);
			} else {
				String errStr = activity.getString(ResourceHelper.getStringId("q1_share_hint_facebook"));
				CallbackRegistry.getInstance().onShareFailure(Q1CallBackCode.Q1_SHARE_ERROR, errStr);
			}

		} catch (Exception e) {
			CallbackRegistry.getInstance().onShareFailure(Q1CallBackCode.Q1_SHARE_ERROR, e.getMessage() + "");
		}
	}

	public void shareImage(Bitmap bitmap) {
		try {
			SharePhoto photo = new SharePhoto.Builder().setBitmap(bitmap).build();
			SharePhotoContent photoContent = new SharePhotoContent.Builder().addPhoto(photo).build();

			if (shareDialog.canShow(photoContent, ShareDialog.Mode.NATIVE)) {
				shareDialog.show(photoContent, ShareDialog.Mode.NATIVE);
			} else {
				String errStr = activity.getString(ResourceHelper.getStringId("q1_share_hint_facebook"));
				CallbackRegistry.getInstance().onShareFailure(Q1CallBackCode.Q1_SHARE_ERROR, errStr);
			}
		} catch (Exception e) {
			Log.e("Q1SDK", "shareImage2FB Fail: " + e.getMessage());
			CallbackRegistry.getInstance().onShareFailure(Q1CallBackCode.Q1_SHARE_ERROR, e.getMessage() + "");
		}
	}

	/**
	 * Needs both the current activity and the CallbackManager. The Class.forName check throws when
	 * the share library is absent, and the exception is caught and logged, so both dialogs stay
	 * null and inviteFriends does nothing.
	 */
	private void initShareDialogs() {
		Activity activity = SdkInternal.getInstance().getActivity();
		if (activity == null || callbackManager == null) {
			return;
		}
		try {
			Class.forName("com.facebook.share.widget.GameRequestDialog");

			shareDialog = new ShareDialog(activity);
			shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {

				@Override
				public void onSuccess(Sharer.Result result) {
					handleShareResult(result);
				}

				public void handleShareResult(Sharer.Result result) {
					CallbackRegistry.getInstance().onShareSuccess();
				}

				@Override
				public void onCancel() {
					CallbackRegistry.getInstance().onShareFailure(Q1CallBackCode.Q1_SHARE_CANCEL, "Cancel");
				}

				@Override
				public void onError(FacebookException error) {
					CallbackRegistry.getInstance().onShareFailure(Q1CallBackCode.Q1_SHARE_ERROR, error.getMessage() + "");
				}
			});

			// Invite results are only logged, and cancel and error are ignored, so the game gets
			// no invite callback.
			gameRequestDialog = new GameRequestDialog(SdkInternal.getInstance().getActivity());
			gameRequestDialog.registerCallback(callbackManager, new FacebookCallback<GameRequestDialog.Result>() {

				@Override
				public void onSuccess(GameRequestDialog.Result result) {
					handleInviteResult(result);
				}

				public void handleInviteResult(GameRequestDialog.Result result) {
					SdkLog.logInfo("Invite fb RequestId:" + result.getRequestId());
					List<String> recipients = result.getRequestRecipients();
					for (int i = 0; i < recipients.size(); i++) {
						SdkLog.logInfo("Invite fb id:" + recipients.get(i));
					}
				}

				@Override
				public void onCancel() {

				}

				@Override
				public void onError(FacebookException e) {

				}
			});
		} catch (Exception e) {
			Log.d("Q1SDK", "init Facebook share and invite fail");
		}

	}

	/**
	 * The friend list is fetched only for logging and does not change the request. The title
	 * argument becomes the request message, while the dialog title is fixed.
	 */
	public void inviteFriends(String title) {
		if (gameRequestDialog == null) {
			return;
		}
		loadFriends();
		GameRequestContent content = new GameRequestContent.Builder().setMessage(title).setTitle("game title").build();
		gameRequestDialog.show(content);
	}

	private void loadFriends() {
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		// 获取好友列表
		GraphRequest request = GraphRequest.newMyFriendsRequest(accessToken, new GraphRequest.GraphJSONArrayCallback() {
			@Override
			public void onCompleted(JSONArray friends, GraphResponse response) {

				if (friends == null) {
					SdkLog.logError("getFbFriends list is null //" + response.getJSONArray());
				} else {
					SdkLog.logError("getFbFriends" + friends.length() + " //" + response.getJSONArray());
				}

			}
		});
		Bundle parameters = new Bundle();
		// Asks for up to 5000 friends in a single request.
		parameters.putString("limit", "5000");
		request.setParameters(parameters);
		request.executeAsync();
	}

	/**
	 * Clears the stored email before signing out, and ignores any exception from either step.
	 */
	public void logout() {
		try {
			SdkPreferences.setEmail("");
			getLoginManager().logOut();
		} catch (Exception e) {

		}
	}

	/**
	 * Fetches the Facebook LoginManager once and reuses it on every later call.
	 */
	private LoginManager getLoginManager() {
		if (loginManager == null) {
			loginManager = LoginManager.getInstance();
		}
		return loginManager;
	}

	public CallbackManager getCallbackManager() {
		return callbackManager;
	}
}
