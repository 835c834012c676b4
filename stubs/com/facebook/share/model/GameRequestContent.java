/*
 * Stand-in for the Facebook Android SDK's com.facebook.share.model.GameRequestContent (not
 * available here): the message and title of a game request (invite), built with its Builder; the
 * getters let a test read them back.
 */
package com.facebook.share.model;

public final class GameRequestContent {

    private final String message;
    private final String title;

    private GameRequestContent(Builder builder) {
        this.message = builder.message;
        this.title = builder.title;
    }

    public String getMessage() {
        return message;
    }

    public String getTitle() {
        return title;
    }

    public static final class Builder {
        private String message;
        private String title;

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public GameRequestContent build() {
            return new GameRequestContent(this);
        }
    }
}
