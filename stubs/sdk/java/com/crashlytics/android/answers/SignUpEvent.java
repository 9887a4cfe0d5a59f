package com.crashlytics.android.answers;

/**
 * Stand-in (stubs/) for Crashlytics Answers' SignUpEvent: the fluent setters keep nothing.
 */
public class SignUpEvent {

    public SignUpEvent() {
    }

    public SignUpEvent putMethod(String method) {
        return this;
    }

    public SignUpEvent putSuccess(boolean success) {
        return this;
    }

    public SignUpEvent putCustomAttribute(String key, String value) {
        return this;
    }
}
