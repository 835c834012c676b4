/*
 * Stand-in for the Facebook Android SDK's com.facebook.share.Sharer (not available here): holds the
 * Result type that a successful share hands to its FacebookCallback.
 */
package com.facebook.share;

public interface Sharer {

    class Result {
        private final String postId;

        public Result(String postId) {
            this.postId = postId;
        }

        public String getPostId() {
            return postId;
        }
    }
}
