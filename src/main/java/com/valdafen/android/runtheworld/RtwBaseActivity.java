/*
 * Gives the app's screens a shared custom toolbar with back, tutorial and profile icons, and holds
 * the end-of-run flow. When a subclass sets doubleConfirm or runActivity, back must be pressed
 * twice within two seconds. The second press may report the path completed. Once EndPathActionBar
 * has set flagEndRun while online, it opens an exit dialog whose exit button starts a chain of
 * dialogs built by setupAlert: share on Facebook, then post a comment, then rate the app, ending
 * with finish. It also offers offline mode on connection errors and closes screens that need a
 * login when none is held.
 */
package com.valdafen.android.runtheworld;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.valdafen.android.runtheworld.bo.LoginBO;
import com.valdafen.android.runtheworld.ws.MessagesSendWS;
import com.valdafen.android.runtheworld.ws.PathCompletedWS;
import com.valdafen.android.runtheworld.ws.SocialShareWS;

public class    RtwBaseActivity extends AppCompatActivity{
    /**
     * Points at this activity itself, set in onCreate; the dialogs and listeners below use it
     * wherever an Activity or Context is needed.
     */
    public Context context;
    public ApplicationRTW app;
    /**
     * Created in setupAlert and fed from onActivityResult, so the Facebook share dialog's result
     * reaches the callback registered there; null until setupAlert has run.
     */
    public CallbackManager callbackManager;
    public ActionBar actionBar;
    public ImageView actionProfile;
    public ImageView actionBack;
    public ImageView actionDownload;
    public ImageView actionLogout;
    public ImageView action_tutorial;
    public ImageView actionOffline;
    /**
     * Progress dialog shown while a web service call runs; that call's listener dismisses it.
     */
    private ProgressDialog progressView;
    /**
     * The end-of-run dialogs, rebuilt on each setupAlert call: alert2Dlg asks to share, alert3
     * asks for a comment, and the alert4 builder asks for a rating; each step leads to the next.
     */
    private AlertDialog alert2Dlg;
    private android.support.v7.app.AlertDialog.Builder alert2;

    private AlertDialog alert3Dlg;
    private android.support.v7.app.AlertDialog.Builder alert3b;
    private AlertDialog alert3;

    private AlertDialog alert4Dlg;
    private android.support.v7.app.AlertDialog.Builder alert4;

    protected static final String KEY_CODE = "CODE";
    /**
     * Error code callers pass to ConnectionErrorGoOffline to ask about saved runs rather than
     * report a lost connection; any other code gives the no-connection message.
     */
    public static int OFFLINE_BUTTON=1000;

    /**
     * doubleConfirm or runActivity turns on the double-press back handling, and flagEndRun, set by
     * EndPathActionBar, makes that handling offer the exit dialog. All three are reset to false at
     * the end of onCreate, so subclasses must set them after calling super.onCreate.
     */
    public boolean doubleConfirm;
    public boolean runActivity;
    public boolean flagEndRun;


    /**
     * Sets the shared fields and replaces the action bar content with the custom toolbar layout,
     * wiring its back, tutorial and profile icons.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = this;

        this.app = (ApplicationRTW) getApplication();
        this.actionBar = getSupportActionBar();
        //for inflate
        inflater =getLayoutInflater();


        // Any exception here is swallowed, so a screen without a support action bar or without
        // these toolbar views still opens, and the action fields not yet assigned stay null.
        try {

            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(R.layout.toolbar_layout);
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#ffffff")));

            // Zeroing the padding and content insets of the hosting Toolbar lets the custom layout
            // span the full bar width.
            Toolbar parent =(Toolbar)actionBar.getCustomView().getParent();
            parent.setPadding(0,0,0,0);
            parent.setContentInsetsAbsolute(0,0);
            //hide app name
            actionBar.setDisplayShowTitleEnabled(false);
            actionBack = (ImageView) findViewById(R.id.action_back);
            actionProfile = (ImageView) findViewById(R.id.action_profile);
            actionDownload = (ImageView) findViewById(R.id.action_download);
            actionLogout = (ImageView) findViewById(R.id.action_logout);
            action_tutorial = (ImageView) findViewById(R.id.action_tutorial);
            actionOffline = (ImageView) findViewById(R.id.action_offline);


            actionBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });
            // Opens the tutorial with isFromProfile set, which makes TutorialActivity skip its
            // show-once check and keep its close button available.
            action_tutorial.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, TutorialActivity.class);
                    intent.putExtra("isFromProfile", true);
                    startActivity(intent);
                }
            });
            actionProfile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, ProfileEditActivity.class);
                    startActivity(intent);

                }
            });


            // Profile editing is hidden in offline mode.
            if(app.offline){
                actionProfile.setVisibility(View.GONE);

            }
        }catch (Exception ignored){

        }
        doubleConfirm=false;
        runActivity=false;
        flagEndRun=false;

    }

    /**
     * Switches the toolbar into end-of-run mode. It marks flagEndRun, shows the finish icon in the
     * profile slot and makes that icon start the share, comment and rate chain instead of opening
     * the profile editor. Exceptions are swallowed as in onCreate.
     */
    public void EndPathActionBar(){
        actionBar = getSupportActionBar();

        flagEndRun=true;

        try {

            actionBack = (ImageView) findViewById(R.id.action_back);
            actionProfile = (ImageView) findViewById(R.id.action_profile);


            actionProfile.setImageDrawable(getDrawable((R.drawable.finish)));


            actionBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    onBackPressed();
                }
            });
            actionProfile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // setupAlert must run first, since it creates alert2Dlg; calling it on every
                    // tap gives fresh dialogs each time.
                    setupAlert();
                    alert2Dlg.show();

                }
            });

        }catch (Exception ignored){

        }

    }

    /**
     * Builds the end-of-run dialogs back to front so each can refer to the next: the rate builder
     * first, then the comment dialog that leads to it, then the share dialog that leads to the
     * comment dialog. Cancelling or answering any of them moves forward, and every way out of the
     * rate step ends in finish. Nothing is shown here; the caller shows alert2Dlg.
     */
    private void setupAlert() {
        alert4 = new android.support.v7.app.AlertDialog.Builder(RtwBaseActivity.this, R.style.alert);
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.alert_rate, null);
        ImageButton btn1 = (ImageButton) view.findViewById(R.id.btn1);
        Button btn2 = (Button) view.findViewById(R.id.btn2);
        alert4.setView(view);
        alert4.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tries the Play Store app's market URI first and falls back to the web page when
                // no activity handles it; either way the activity then finishes.
                final Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
                final Intent rateAppIntent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(rateAppIntent);
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName())));
                }
                finish();
            }
        });

        alert3b = new android.support.v7.app.AlertDialog.Builder(RtwBaseActivity.this, R.style.alert);
        inflater = getLayoutInflater();
        view = inflater.inflate(R.layout.alert_post_comment, null);

        final EditText edMessage=(EditText)view.findViewById(R.id.etMessage);
        alert3b.setView(view);
        alert3b.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                // alert4 is a builder, so each show call creates and shows a new rate dialog.
                alert4.show();
            }
        });
        alert3 = alert3b.create();


        Button btn2b = (Button) view.findViewById(R.id.btn2);
        btn2b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends the typed text for the current path. Either result dismisses the progress
                // dialog; only a true result clears the field, closes this dialog and moves on to
                // rating, while a false one leaves this dialog open to send again or skip.
                MessagesSendWS ws = new MessagesSendWS(app, RtwBaseActivity.this, app.getPathId(), edMessage.getText().toString());
                ws.setOnMessagesListener(new MessagesSendWS.MessagesListener () {
                    @Override
                    public void onMessageSend(boolean check) {
                        progressView.dismiss();
                        if(check) {
                            edMessage.setText("");
                            alert3.dismiss();
                            alert4.show();
                        }
                    }
                });
                // Shown before execute, so the listener's dismiss has a dialog to close.
                progressView = ProgressDialog.show(RtwBaseActivity.this.context, "Loading...", "");
                ws.execute();
            }
        });
        Button btn1b = (Button) view.findViewById(R.id.btn1);
        btn1b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Skip: go straight to the rate dialog without sending anything.
                alert4.show();
                alert3.dismiss();
            }
        });

        alert2 = new android.support.v7.app.AlertDialog.Builder(RtwBaseActivity.this, R.style.alert);
        inflater = getLayoutInflater();
        view = inflater.inflate(R.layout.alert_share_fb, null);
        TextView twTitle= (TextView) view.findViewById(R.id.twTitle);
        Button btn1c = (Button) view.findViewById(R.id.btn1);
        Button btn2c = (Button) view.findViewById(R.id.btn2);
        // Backing out of the share prompt counts as declining and moves on to the comment dialog.
        alert2.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {

                alert3.show();
                alert2Dlg.dismiss();
            }
        });
        alert2.setView(view);
        alert2Dlg=alert2.create();
        //no Button Click Event
        btn2c.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alert3.show();
                alert2Dlg.dismiss();
            }
        });
        //share on facebook event(Yes btn click)
        callbackManager = CallbackManager.Factory.create();

        // A new CallbackManager on each setupAlert call replaces the one onActivityResult forwards
        // to, so only the latest share dialog's callback receives results.
        btn1c.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The cast holds because context is this activity.
                ShareDialog shareDialog = new ShareDialog((Activity) context);
                shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
                    @Override
                    public void onSuccess(Sharer.Result result) {
                        // After a successful share the server is told through SocialShareWS, whose
                        // result value is ignored; the comment dialog follows in every outcome,
                        // including cancel and error.
                        SocialShareWS ws = new SocialShareWS(app, context);
                        ws.setOnWsListener(new SocialShareWS.WsListener() {
                            @Override
                            public void onCheck(int success) {
                                progressView.dismiss();
                                alert3.show();
                            }
                        });
                        ws.execute();
                        progressView = ProgressDialog.show(context, "Loading...", "");
                    }

                    @Override
                    public void onCancel() {

                        alert3.show();
                    }

                    @Override
                    public void onError(FacebookException e) {

                        alert3.show();
                    }
                });

                // The shared link is the current path's page, baseUrl + "/route/P/" + path id; for
                // example, id 42 gives baseUrl/route/P/42.
                ShareLinkContent linkContent = new ShareLinkContent.Builder()
                        .setContentUrl(Uri.parse(app.baseUrl + "/route/P/" + app.getPathId()))
                        .build();
                shareDialog.show(linkContent);
                // The share prompt closes at once, and the comment dialog appears only from the
                // share callback.
                alert2Dlg.dismiss();
            }
        });
    }


    /**
     * Set in onCreate from getLayoutInflater; onBackPressed inflates the exit dialog from it.
     */
    LayoutInflater inflater;
    /**
     * Forwards results to Facebook's callback manager so the share callbacks in setupAlert fire;
     * before setupAlert runs there is none, and results go only to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The home arrow goes through onBackPressed, so it gets the same double-press and end-of-run
     * handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                onBackPressed();
                return true;

            default:
                return  super.onOptionsItemSelected(item);

        }
    }

    /**
     * Time of the previous back press in milliseconds; because it starts at 0, the first press
     * never falls inside the window.
     */
    private long back_pressed;

    /**
     * With doubleConfirm and runActivity both off, back simply closes the screen. Otherwise a
     * press only records its time and shows a toast, and a second press within 2000 ms acts. For
     * example, presses at t and t+1500 act, while with presses at t and t+2500 the second press
     * just restarts the window.
     */
    @Override
    public void onBackPressed() {
        if(doubleConfirm || runActivity){
            if (back_pressed + 2000 > System.currentTimeMillis()){
                //////////////PATHCOMPLETED
                if (app.tracks != null && app.tracks.size() > 1 && app.tracks.get(1).walked / 1.609344 > 3.0) {

                    PathCompletedWS ws = new PathCompletedWS(app, context, app.getPathId());
                    ws.setOnWsListener(new PathCompletedWS.WsListener() {
                        @Override
                        public void onCheck(int success) {
                            // Same exit dialog as the else branch, but shown only after the
                            // service answers, whatever its success value. Outside end-of-run mode
                            // or when offline, it clears offline mode and finishes.
                            if (flagEndRun && !app.offline) {
                                setupAlert();
                                // Exit dialog: exit opens the share chain that setupAlert just
                                // built, continue only closes this dialog so the run goes on, and
                                // cancelling it finishes the activity.
                                android.support.v7.app.AlertDialog.Builder imageDialog = new android.support.v7.app.AlertDialog.Builder(RtwBaseActivity.this, R.style.alert);
                                View layout = inflater.inflate(R.layout.alert_exit_run, null);
                                TextView twTitle= (TextView) layout.findViewById(R.id.twTitle);
                                Button btn1 = (Button) layout.findViewById(R.id.btn1);
                                Button btn2 = (Button) layout.findViewById(R.id.btn2);


                                imageDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    public void onCancel(DialogInterface dialog) {
                                        finish();
                                    }
                                });

                                imageDialog.setView(layout);
                                final AlertDialog dialog = imageDialog.create();

                                //exit
                                btn1.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {

                                        alert2Dlg.show();
                                        dialog.dismiss();
                                    }
                                });


                                //continue

                                btn2.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {


                                        dialog.dismiss();
                                    }
                                });

                                dialog.show();
                            } else {
                                app.offline = false;
                                finish();
                            }
                        }
                    });
                    ws.execute();
                }
                else{
                    // Runs that are short or lack a second track skip the completion report and
                    // show the exit dialog directly.
                    if (flagEndRun && !app.offline) {
                        setupAlert();
                        android.support.v7.app.AlertDialog.Builder imageDialog = new android.support.v7.app.AlertDialog.Builder(RtwBaseActivity.this, R.style.alert);
                        View layout = inflater.inflate(R.layout.alert_exit_run, null);
                        TextView twTitle= (TextView) layout.findViewById(R.id.twTitle);
                        Button btn1 = (Button) layout.findViewById(R.id.btn1);//exit
                        Button btn2 = (Button) layout.findViewById(R.id.btn2);//continue


                        imageDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                finish();
                            }
                        });

                        imageDialog.setView(layout);
                        final AlertDialog dialog = imageDialog.create();

                        //exit
                        btn1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {


                                alert2Dlg.show();
                                dialog.dismiss();
                            }
                        });


                        //continue

                        btn2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {


                                dialog.dismiss();
                            }
                        });

                        dialog.show();
                    } else {
                        // Offline mode is cleared on the way out, and here the superclass back
                        // handling closes the screen.
                        app.offline = false;
                        super.onBackPressed();
                    }

                }
            }
            else {
                // First press, or one after the window ran out: starts a new two-second window.
                Toast.makeText(getBaseContext(), "Press once again to exit",
                        Toast.LENGTH_SHORT).show();
                back_pressed = System.currentTimeMillis();
            }
        }
        else{

            super.onBackPressed();
            finish();
        }
    }

    /**
     * Asks whether to switch to offline mode, unless the activity is already finishing. Yes sets
     * offline mode and opens the offline city list; No clears offline mode and acts like the
     * toolbar back icon.
     */
    public void ConnectionErrorGoOffline(int ErrorCode){

        if(!isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("RUN THE WORLD");

            if(ErrorCode==OFFLINE_BUTTON)builder.setMessage("Access saved runs?");
            else  builder.setMessage("There is no connection.\nDo you want to run offline?");

            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    //run offline
                    app.offline=true;
                    // An empty LoginBO keeps the loginBO check in onResume from closing the
                    // offline screens.
                    if (app.loginBO == null) {
                        app.loginBO = new LoginBO("","");
                    }

                    Intent intent = new Intent(getApplication(), CitiesActivity.class);
                    intent.putExtra("categoryId", 0);
                    intent.putExtra("categoryName", "Offline");
                    startActivity(intent);
                }
            });
            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Fires the back icon's listener, which runs onBackPressed with its usual
                    // checks; actionBack must have been found in onCreate.
                    actionBack.callOnClick();
                    app.offline=false;
                }
            });

            builder.show();
        }
    }


    /**
     * Closes any screen that is not one of the listed login, entry, web view, registration or
     * tutorial screens when no login is held.
     */
    @Override
    public void onResume() {
        super.onResume();
         if(!((context instanceof LoginActivity) || (context instanceof MainActivity) ||
                 (context instanceof WebViewActivity) || (context instanceof LoginFormActivity) || (context instanceof SplashActivity) || (context instanceof RegisterActivity) || (context instanceof TutorialActivity) || (context instanceof LoginActivity))&&(app.loginBO == null)){
            finish();
        }
    }

}
