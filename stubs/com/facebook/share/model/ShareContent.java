/*
 * Stand-in for the Facebook Android SDK's com.facebook.share.model.ShareContent (not available
 * here): the common type of what ShareDialog shows (ShareLinkContent, SharePhotoContent).
 */
package com.facebook.share.model;

public abstract class ShareContent {
}
