package com.q1.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.q1.sdk.Q1PlatformSDK;
import com.q1.sdk.callback.IQ1SdkLoginCallback;
import com.q1.sdk.callback.IQ1SdkPayCallback;
import com.q1.sdk.callback.Q1UserInfo;

/**
 * The README's example: a game's Activity that uses the SDK. It starts the SDK in debug mode,
 * opens the SDK's login, forwards activity results to it, reports its role once a user is logged
 * in, and starts a payment from its "Buy" button. What the SDK's callbacks receive is shown on
 * the screen, one line each. The game's settings (Q1_APPID, Q1_APPKEY, Q1_DEBUG, Q1_LOGIN_TYPE,
 * Q1_PAY_TYPE) are meta-data of the game's application, not code.
 */
public class ExampleGameActivity extends Activity {

    private static final int SERVER_ID = 1;
    private static final int ROLE_ID = 501;
    private static final String ROLE_NAME = "Knight";
    private static final int ROLE_LEVEL = 12;

    TextView status;
    Button buyButton;
    private int userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        status = new TextView(this);
        buyButton = new Button(this);
        buyButton.setText("Buy 60 gems");
        // Buy stays off until onLogin, because pay sends userId, which is still 0 before a login.
        buyButton.setEnabled(false);
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buy();
            }
        });
        screen.addView(status);
        screen.addView(buyButton);
        setContentView(screen);

        // Debug mode: the SDK talks to its debug backend hosts and uses the Q1_DEBUG key.
        Q1PlatformSDK.setDebug(true);
        // When init fails, no login is opened and Buy never turns on.
        if (!Q1PlatformSDK.init(this)) {
            return;
        }
        Q1PlatformSDK.login(new IQ1SdkLoginCallback() {
            @Override
            public void onLogin(Q1UserInfo userInfo) {
                // Written in the login callback and read by buy(), so a later login replaces the
                // user who pays.
                userId = userInfo.getUserId();
                show("onLogin: user id " + userId + ", session " + userInfo.getSession());
                // The role this user plays on the game's server; pay flows read it back.
                Q1PlatformSDK.userEvent(SERVER_ID, ROLE_ID, ROLE_NAME, ROLE_LEVEL, String.valueOf(userId), "login", "");
                buyButton.setEnabled(true);
            }

            @Override
            public void onError(int code, String message) {
                show("login onError: code " + code + ", message \"" + message + "\"");
            }
        });
    }

    /**
     * Fixed order data for the example; only the user id comes from the login.
     */
    private void buy() {
        // Server id, user id, amount, item, the game server's order number and its signature, currency.
        Q1PlatformSDK.pay(SERVER_ID, String.valueOf(userId), 60, "gems_60", "game-order-1", "game-order-sign", "USD",
                new IQ1SdkPayCallback() {
                    @Override
                    public void onResponse(int code, String message) {
                        show("pay onResponse: code " + code + ", " + message);
                    }

                    @Override
                    public void onErrorResponse(int code, String message) {
                        show("pay onErrorResponse: code " + code + ", " + message);
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The SDK's web recharge screen is started for a result from this activity, and its result
        // reaches the SDK only through this call.
        Q1PlatformSDK.onActivityResult(requestCode, resultCode, data);
    }

    private void show(String line) {
        Log.i("ExampleGame", line);
        // The text only grows; the run test searches it for "onLogin" and "login onError".
        status.append(line + "\n");
    }
}
