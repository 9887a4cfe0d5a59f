package com.facebook;

import android.content.Intent;

/**
 * Stand-in (stubs/) for the Facebook SDK's CallbackManager. The stand-in login button and share dialog report
 * their results themselves, so no activity result is ever theirs: onActivityResult answers false.
 */
public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {

        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
