// Stand-in for the push SDK's rich-media model: what to show (a URL, inline content or an in-app
// code). With none of the three there is nothing to show and build() gives null.
package com.pushwoosh.inapp.view.richmedia.model;

import android.text.TextUtils;

public class RichMedia {
    private final String url;
    private final String code;

    private RichMedia(String url, String code) {
        this.url = url;
        this.code = code;
    }

    public String getUrl() {
        return url;
    }

    public String getCode() {
        return code;
    }

    public static class Builder {
        private String url;
        private String code;
        private String content;

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder setCode(String code) {
            this.code = code;
            return this;
        }

        public Builder setContent(String content) {
            this.content = content;
            return this;
        }

        /** Not kept: RichMediaController shows a page the same way on the lock screen or not. */
        public Builder setLockScreen(boolean lockScreen) {
            return this;
        }

        /** Not kept: RichMediaController has one way of showing a page, whatever the mode. */
        public Builder setMode(String mode) {
            return this;
        }

        public RichMedia build() {
            if (TextUtils.isEmpty(url) && TextUtils.isEmpty(code) && TextUtils.isEmpty(content)) {
                return null;
            }
            return new RichMedia(url, code);
        }
    }
}
