package com.crashlytics.android.answers;

/**
 * Stand-in (stubs/) for Crashlytics Answers: events are accepted and dropped.
 */
public class Answers {

    private static final Answers INSTANCE = new Answers();

    private Answers() {
    }

    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logSignUp(SignUpEvent event) {
    }
}
