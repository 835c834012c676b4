package com.q1.sdk.ui;

import android.view.View;

/**
 * Lets a page follow its view: PageDialog registers the page on the inflated view, so the page
 * binds on attach and cancels its requests on detach.
 */
interface AttachStateListener extends View.OnAttachStateChangeListener {
}
