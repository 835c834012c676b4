package com.q1.sdk.internal;

/**
 * Same as DismissLoadingHandler; used by the set-password pages.
 */
public class DismissLoadingHandlerAlt extends DismissLoadingHandler {
}
