/*
 * Walks the user through a chain of dialogs to enter and verify a membership code, or to ask to
 * join. checkCode is the entry point: it asks whether the user has a code, sends a typed code to
 * CheckCodeAvailableWS, stores an accepted code under "code" in the default shared preferences and
 * hands it to registerContinue. The other branches end in codeRequestDialog, which posts a join
 * request through RequestJoinWS, or in registerFinish. Each request shows the shared progressView,
 * its listener dismisses it when the status code arrives, and only 200 counts as success.
 */
package com.valdafen.android.runtheworld.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Toast;

import com.valdafen.android.runtheworld.ApplicationRTW;
import com.valdafen.android.runtheworld.ws.CheckCodeAvailableWS;
import com.valdafen.android.runtheworld.ws.RequestJoinWS;

public class CheckMembership {


    private Context context;
    /**
     * Last code the server accepted; it is set just before the form prompt so registerContinue
     * receives it.
     */
    private String code;
    /**
     * One progress dialog reference reused by every request; each listener dismisses whatever
     * dialog was last stored here.
     */
    private ProgressDialog progressView;
    private ApplicationRTW app;

    public CheckMembership(ApplicationRTW app, Context context) {
        this.context = context;
        this.app = app;
    }

    /**
     * Hooks with empty bodies; a subclass can override them to leave the flow (registerFinish) or
     * go on with the accepted code (registerContinue). Nothing else in this class acts on the
     * outcome.
     */
    protected void registerFinish() {}
    protected void registerContinue(String code){}

    /**
     * Shows the join-request dialog: button 1 gives up through registerFinish, and button 2 sends
     * the text typed into the dialog's textView to RequestJoinWS.
     */
    protected void codeRequestDialog() {

        new DialogUtils() {
            @Override
            public void onBtn1Click(View vi) {
                super.onBtn1Click(vi);
                registerFinish();
            }

            @Override
            public void onBtn2Click(View vi) {
                super.onBtn2Click(vi);


                RequestJoinWS requestJoinWS = new RequestJoinWS(app, context, textView.getText().toString());
                requestJoinWS.setOnRequestListener(new RequestJoinWS.RequestListener() {
                    @Override
                    public void onCheck(int statusCode) {
                        progressView.dismiss();

                        // A 200 moves on to the sharing dialog; any other status shows a toast and
                        // reopens this same dialog, so the user can retry any number of times.
                        if( statusCode == 200 ) {
                            askIsTravelling();
                        } else {
                            Toast.makeText(context, "Error on sending request, try again", Toast.LENGTH_LONG).show();

                            codeRequestDialog();
                        }
                    }

                });

                // The progress dialog is stored before execute so that the listener, which
                // dismisses it, finds it set.
                progressView = ProgressDialog.show(context, "Loading...", "");
                requestJoinWS.execute();




            }
        }.codeRequest(context);

    }

    /**
     * Runs after a join request succeeds. Button 1 ends through registerFinish, and buttons 2 to 4
     * each start an external activity (an e-mail composer with a preset subject, then two web
     * pages) without calling either hook.
     */
    private void askIsTravelling(){

        new DialogUtils() {
            @Override
            public void onBtn1Click(View v) {
                super.onBtn1Click(v);
                registerFinish();
            }

            @Override
            public void onBtn2Click(View vi) {

                // ACTION_SENDTO with a mailto URI narrows the handlers to e-mail apps.
                Intent I = new Intent(Intent.ACTION_SENDTO);

                I.setData(Uri.parse("mailto:hello@mail.example?subject=Join Request"));
                context.startActivity(I);
            }

            @Override
            public void onBtn3Click(View vi) {

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.instagram.com/ExampleApp"));
                context.startActivity(intent);
            }

            @Override
            public void onBtn4Click(View vi) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/ExampleApp"));
                context.startActivity(intent);
            }
        }.sharing(context);
    }

    /**
     * Button 1 of the first dialog opens the code prompt, button 2 jumps to the join request, and
     * button 3 ends through registerFinish.
     */
    public void checkCode(){
        // Final so the nested anonymous listeners below can write the accepted code to it.
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        new DialogUtils() {
            @Override
            public void onBtn3Click(View vi) {
                super.onBtn3Click(vi);

                registerFinish();
            }

            @Override
            public void onBtn1Click(View v) {
                super.onBtn1Click(v);

                new DialogUtils() {
                    @Override
                    public void onBtn3Click(View v) {
                        super.onBtn3Click(v);
                        codeRequestDialog();
                    }

                    @Override
                    public void onBtn1Click(View v) {
                        super.onBtn1Click(v);
                        registerFinish();

                    }

                    @Override
                    public void onBtn2Click(View vi) {
                        super.onBtn2Click(vi);

                        // Read once and kept final, so the value saved and passed on is exactly
                        // the one that was checked, even if the text field changes afterwards.
                        final String codeRet = textView.getText().toString();

                        final CheckCodeAvailableWS ws = new CheckCodeAvailableWS(app, context, codeRet);
                        ws.setOnCheckListener(new CheckCodeAvailableWS.CheckListener() {
                            @Override
                            public void onCheck(int statusCode) {

                                progressView.dismiss();
                                if( statusCode == 200) {
                                    // commit writes synchronously, so the code is stored before
                                    // the form prompt appears.
                                    SharedPreferences.Editor editor = preferences.edit();
                                    editor.putString("code", codeRet);
                                    editor.commit();

                                    code = codeRet;
                                    new DialogUtils() {

                                        @Override
                                        public void onBtn1Click(View v) {
                                            super.onBtn1Click(v);

                                            // registerContinue runs only from this button of the
                                            // form prompt, with the code stored in the field a
                                            // moment earlier.
                                            registerContinue(code);
                                        }
                                    }.askToCompleteForm(context);

                                } else {

                                    // Second chance after a rejected code: button 1 ends, button 2
                                    // checks a newly typed code the same way, and button 3
                                    // switches to the join request.
                                    new DialogUtils() {
                                        @Override
                                        public void onBtn1Click(View v) {
                                            super.onBtn1Click(v);
                                            registerFinish();

                                        }

                                        @Override
                                        public void onBtn2Click(View vi) {
                                            super.onBtn2Click(vi);

                                            // This local shadows the field code, which is why the
                                            // field is reached through CheckMembership.this below.
                                            final String code = textView.getText().toString();

                                            final CheckCodeAvailableWS ws = new CheckCodeAvailableWS(app, context, code);
                                            ws.setOnCheckListener(new CheckCodeAvailableWS.CheckListener() {
                                                @Override
                                                public void onCheck(int statusCode) {

                                                    progressView.dismiss();
                                                    if( statusCode == 200) {
                                                        SharedPreferences.Editor editor = preferences.edit();
                                                        editor.putString("code", code);
                                                        editor.commit();

                                                        CheckMembership.this.code = code;
                                                        new DialogUtils() {

                                                            @Override
                                                            public void onBtn1Click(View v) {
                                                                super.onBtn1Click(v);

                                                                registerContinue(CheckMembership.this.code);
                                                            }
                                                        }.askToCompleteForm(context);

                                                    } else {
                                                        // After a second rejection the user is told so and,
                                                        // on OK, sent to the join request instead of a third
                                                        // code prompt.
                                                        new DialogUtils() {

                                                            @Override
                                                            public void onBtn1Click(View v) {
                                                                super.onBtn1Click(v);
                                                                codeRequestDialog();
                                                            }
                                                        }.dialogNotify(context, "Code not available", "But if you area sure it is correct, shoot us an email at hello@mail.example", "OK");
                                                    }
                                                }
                                            });


                                            progressView = ProgressDialog.show(context, "Loading...", "");
                                            ws.execute();
                                        }

                                        @Override
                                        public void onBtn3Click(View v) {
                                            super.onBtn3Click(v);
                                            codeRequestDialog();
                                        }
                                    }.askAnotherCode(context);
                                }

                            }
                        });


                        ws.execute();
                        progressView = ProgressDialog.show(context, "Loading...", "");
                    }
                }.askCode(context);


            }

            @Override
            public void onBtn2Click(View v) {
                super.onBtn2Click(v);
                codeRequestDialog();
            }
        }.askCodeAvailable(context);
    }

}
