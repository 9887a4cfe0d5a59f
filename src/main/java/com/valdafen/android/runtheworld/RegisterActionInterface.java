/*
 * Callbacks the registration flow uses to start login, report an error, finish, or run the profile
 * questions.
 */
package com.valdafen.android.runtheworld;

import com.valdafen.android.runtheworld.ws.ProfileQuestions;

public interface RegisterActionInterface {


    public void onLogin ();

    public void onError (String error);

    public void onComplete ();

    public void onCompleteProfile(ProfileQuestions profileQuestions);
}
