/*
 * Loading starts in onCreate: GetProfileWS fills the five fields, keeps the answer in profile and
 * enables Save. save builds a new LoginBO from profile, taking the five texts from the fields, and
 * sends it with ProfileSaveWS. On success that object becomes app.loginBO, is stored through
 * OfflineUtils and the screen closes; on failure a toast shows the server's message or a fixed
 * text and the form stays open.
 */
package com.valdafen.android.runtheworld;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.valdafen.android.runtheworld.bo.LoginBO;
import com.valdafen.android.runtheworld.utils.OfflineUtils;
import com.valdafen.android.runtheworld.ws.GetProfileWS;
import com.valdafen.android.runtheworld.ws.ProfileSaveWS;

/**
 * Edits the user's profile: loads it with GetProfileWS and sends the edited copy with
 * ProfileSaveWS. A saved profile becomes the session's LoginBO.
 */
public class ProfileEditActivity extends RtwBaseActivity {

    private EditText etNickname;
    private EditText etEmail;
    private EditText etGender;
    private EditText etCity;
    private EditText etUm;
    private Button btSave;
    /**
     * Shown before each request and dismissed first in that request's listener.
     */
    private ProgressDialog progressView = null;

    /**
     * The profile as loaded; the saved LoginBO copies it and changes only the edited fields.
     */
    private LoginBO profile;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_edit);

        // The profile action is hidden on this screen.
        actionProfile.setVisibility(View.GONE);

        etNickname = (EditText) findViewById(R.id.etNickname);
        etEmail = (EditText) findViewById(R.id.etMail);
        etGender = (EditText) findViewById(R.id.etGender);
        etCity = (EditText) findViewById(R.id.etCity);
        etUm = (EditText) findViewById(R.id.etUm);
        btSave = (Button) findViewById(R.id.btSave);
        // Saving needs the loaded profile, so the button waits for it.
        btSave.setEnabled(false);
        btSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

        // The load starts as soon as the screen is created; its dialog is shown just before
        // execute.
        GetProfileWS getProfileWS = new GetProfileWS(app, context);
        getProfileWS.setOnGetProfileListener(new GetProfileWS.getProfileListener() {
            @Override
            public void onGetProfile(LoginBO loginBO, int statusCode) {
                progressView.dismiss();
                // A 200 with no profile is handled like a connection error, and Save stays
                // disabled.
                if (statusCode == 200 && loginBO != null) {
                    profile = loginBO;
                    etNickname.setText(loginBO.nickName);
                    etEmail.setText(loginBO.email);
                    etGender.setText(loginBO.gender);
                    etCity.setText(loginBO.city);
                    etUm.setText(loginBO.um);
                    btSave.setEnabled(true);
                } else {
                    ConnectionErrorGoOffline(statusCode);
                }
            }
        });
        progressView = ProgressDialog.show(this, "Loading...", "");
        getProfileWS.execute();
    }

    private void save() {
        // Arguments are matched by position to LoginBO's constructor. Identity, token, language,
        // level and the account fields are copied from profile; only nickname, e-mail, gender, um
        // and city come from the form.
        final LoginBO edited = new LoginBO(profile.userId, profile.token,
                etNickname.getText().toString(),
                etEmail.getText().toString(),
                etGender.getText().toString(),
                profile.language,
                etUm.getText().toString(),
                profile.level,
                etCity.getText().toString(),
                profile.flagTester, profile.profileStatus, profile.activeOrderId, profile.codePromotion, profile.dateTo);
        // labels is not a constructor argument, so it is set separately; without this line the
        // saved session would have no labels.
        edited.labels = profile.labels;

        ProfileSaveWS profileSaveWS = new ProfileSaveWS(app, context, edited);
        profileSaveWS.setonProfileSaveListener(new ProfileSaveWS.ProfileSaveListener() {
            @Override
            public void onProfileSave(Boolean result, String msg) {
                progressView.dismiss();
                if (result) {
                    // Only a confirmed save replaces the session; the previous app.loginBO stays
                    // when saving fails.
                    app.loginBO = edited;
                    // Stored through OfflineUtils as well as in app.loginBO.
                    OfflineUtils.saveLoginBo(edited, context);
                    Toast.makeText(context, getString(R.string.profile_saved), Toast.LENGTH_LONG).show();
                    finish();
                } else {
                    // A failed request brings no message from the server.
                    Toast.makeText(context, msg.isEmpty() ? getString(R.string.profile_save_error) : msg, Toast.LENGTH_LONG).show();
                }
            }
        });
        progressView = ProgressDialog.show(this, "Loading...", "");
        profileSaveWS.execute();
    }
}
