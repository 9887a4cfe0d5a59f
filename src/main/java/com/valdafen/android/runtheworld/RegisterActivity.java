/*
 * Sign-up screen that checks the form locally, registers the user with UserRegisterWS, then logs
 * in with the same email and password through LoginWS. After a successful login it builds
 * ProfileQuestions and shows the profile dialogs. When the profile is complete it shows a welcome
 * dialog and returns the LoginBO to the caller with result code 501. The activity acts as its own
 * RegisterActionInterface, so ProfileQuestions and DialogUtils report back through
 * onCompleteProfile, onError and onComplete. Each network step shows a new progressView before it
 * executes, and that step's callback dismisses it.
 */
package com.valdafen.android.runtheworld;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.SignUpEvent;
import com.valdafen.android.runtheworld.bo.LoginBO;
import com.valdafen.android.runtheworld.utils.DialogUtils;
import com.valdafen.android.runtheworld.ws.LoginWS;
import com.valdafen.android.runtheworld.ws.ProfileQuestions;
import com.valdafen.android.runtheworld.ws.UserRegisterWS;

public class RegisterActivity extends RtwBaseActivity implements RegisterActionInterface{

    RegisterActionInterface registerActionInterface;
    Activity activity;

    private EditText etNickname;
    private EditText etEmail;
    private EditText etPassword;
    private EditText etPasswordRetype;
    private CheckBox cbConditions;

    ImageButton btSU;


    private ProgressDialog progressView;

    private UserRegisterWS userRegisterWS;
    private String code;

    LoginBO loginUser;

    private LoginWS loginWS;
    private ProfileQuestions profileQuestions;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_register);
        activity=this;
        // This reference is what gets passed to ProfileQuestions and DialogUtils as the callback
        // target.
        registerActionInterface=this;

        actionProfile.setVisibility(View.GONE);


        etNickname = (EditText) findViewById(R.id.etNickname);
        etEmail = (EditText) findViewById(R.id.etMail);
        etPassword = (EditText) findViewById(R.id.etPassword);
        etPasswordRetype = (EditText) findViewById(R.id.etPasswordRetype);
        cbConditions= (CheckBox) findViewById(R.id.cbConditions);
        btSU= (ImageButton) findViewById(R.id.btSU);
        btSU.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Disabled at once to block repeated taps; every failed check below, and a failed
                // registration, enables it again.
                v.setEnabled(false);

                if(etEmail.getText().toString().length()<5) {
                    Toast.makeText(context,getString(R.string.email_lenght_check_error),Toast.LENGTH_LONG).show();
                    v.setEnabled(true);
                }else if(etPassword.getText().toString().length()<5) {
                    Toast.makeText(context,getString(R.string.password_lenght_check_error),Toast.LENGTH_LONG).show();
                    v.setEnabled(true);
                }else if(! etPassword.getText().toString().equals(etPasswordRetype.getText().toString())) {
                    Toast.makeText(context,getString(R.string.password_match_check_error),Toast.LENGTH_LONG).show();
                    v.setEnabled(true);
                }else if(! cbConditions.isChecked()) {
                    Toast.makeText(context,getString(R.string.conditions_check_error),Toast.LENGTH_LONG).show();
                    v.setEnabled(true);
                }else{
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    // This local code is read from the default shared preferences, with an empty
                    // default, and it is the code sent to the server; it shadows the code field
                    // that is taken from the intent.
                    String  code=prefs.getString("code", "");

                    userRegisterWS=new UserRegisterWS(app,context,code,
                            etEmail.getText().toString(),
                            etPassword.getText().toString(),
                            "it-IT",
                            etNickname.getText().toString()
                            );
                    userRegisterWS.setonUserRegisterListener(new UserRegisterWS.UserRegisterListener() {
                        @Override
                        public void onUserRegister(Boolean userRegisterResult) {

                            progressView.dismiss();
                            if(!userRegisterResult){
                                Toast.makeText(context,getString(R.string.register_error),Toast.LENGTH_LONG).show();
                                v.setEnabled(true);
                            }else{
                                // After a successful registration, log in with the same
                                // credentials.
                                onLogin();
                            }

                        }
                    });

                    // The dialog is assigned before execute, so the listener's dismiss has a
                    // dialog to close.
                    progressView= ProgressDialog.show(context, "Loading...","");
                    userRegisterWS.execute();
                }

            }
        });

        // The intent's "CODE" extra is kept only so it can be written in onSaveInstanceState.
        code=getIntent().getStringExtra("CODE");

    }

    public void login() {
        loginWS=new LoginWS(app,context,etEmail.getText().toString(),etPassword.getText().toString());
        loginWS.setOnLoginListener(new LoginWS.LoginListener() {
            @Override
            public void onLogin(LoginBO loginUser, int errorCode) {
                progressView.dismiss();
                // A 403 only re-enables the sign-up button and shows no message.
                if(errorCode==403){
                    btSU.setEnabled(true);
                }
                else if(errorCode==200){
                    RegisterActivity.this.loginUser=loginUser;
                    // The logged-in user's token and id, plus this activity as the callback, are
                    // given to ProfileQuestions.
                    profileQuestions = new ProfileQuestions(app,RegisterActivity.this.loginUser.token,RegisterActivity.this.loginUser.userId,registerActionInterface);
                    new DialogUtils().popupCompleteProfileFirst(activity,profileQuestions,registerActionInterface);

                }
                else{
                    ConnectionErrorGoOffline(errorCode);
                }
            }
        });
        progressView= ProgressDialog.show(context, "Loading...","");
        loginWS.execute();
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        outPersistentState.putString("CODE",code);
        super.onSaveInstanceState(outState, outPersistentState);
    }
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onLogin() {
        login();
    }

    @Override
    public void onError(String message) {
        // Closes the progress dialog opened in onCompleteProfile, shows the message, and reopens
        // the third profile popup with the same questions.
        progressView.dismiss();
        Toast.makeText(context,message,Toast.LENGTH_LONG).show();
        new DialogUtils().popupCompleteProfileThird(activity,profileQuestions,registerActionInterface);
    }

    @Override
    public void onComplete() {
        progressView.dismiss();
        // The sign-up event is logged only after the profile is complete, with the email as a
        // custom attribute.
        Answers.getInstance().logSignUp(new SignUpEvent()
                .putMethod("Digits")
                .putSuccess(true)
                .putCustomAttribute("email",etEmail.getText().toString()));


        // Anonymous DialogUtils whose first button returns the logged-in user to the caller with
        // result code 501 and then closes this activity.
        new DialogUtils(){
            @Override
            public void onBtn1Click(View v) {
                super.onBtn1Click(v);
                Intent resultIntent = new Intent();
                resultIntent.putExtra("LoginBO",loginUser);
                setResult(501, resultIntent);
                finish();
            }
        }.welcome(context);
    }

    @Override
    public void onCompleteProfile(ProfileQuestions profileQuestions) {
        // Keeps the questions so onError can reopen the popup with them; onComplete and onError
        // both dismiss the progress dialog shown here.
        this.profileQuestions=profileQuestions;
        progressView= ProgressDialog.show(context, "Loading...","");
        profileQuestions.execute();
    }
}
