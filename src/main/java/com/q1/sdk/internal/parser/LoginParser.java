package com.q1.sdk.internal.parser;

import com.q1.sdk.internal.handler.DefaultErrorHandler;

/**
 * Request handle used by the Facebook login and bind calls.
 */
public class LoginParser extends DefaultErrorHandler {
}
