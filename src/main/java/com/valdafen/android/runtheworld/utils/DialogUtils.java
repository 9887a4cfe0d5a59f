/*
 * Builds and shows modal dialogs from layout resources, each made non-cancelable so that only its
 * own buttons can close it. Button clicks are routed to the onBtn1Click to onBtn4Click hooks,
 * which by default only dismiss the current dialog, so a subclass or anonymous override supplies
 * the real action. Every show method overwrites the shared dialog field, and the code-entry
 * dialogs also publish their input field in textView (askExtension adds loadingLayout), so hooks
 * read those fields after the matching show call. Three profile pages chain through next and
 * previous buttons and share one ProfileQuestions object that spinner and text listeners update.
 * The last page passes that object to RegisterActionInterface.onCompleteProfile.
 */
package com.valdafen.android.runtheworld.utils;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.valdafen.android.runtheworld.R;
import com.valdafen.android.runtheworld.RegisterActionInterface;
import com.valdafen.android.runtheworld.ws.ProfileQuestions;

/**
 * Each instance remembers only the dialog it showed last. Calling two show methods on one instance
 * leaves the first dialog on screen but no longer referenced by the fields, so the hooks then act
 * on the second dialog.
 */
public class DialogUtils {
    /**
     * Most recently created dialog. Click listeners read this field when the click happens, not
     * when they are created, so they always dismiss whatever dialog was assigned last, even one
     * shown after their own.
     */
    public Dialog dialog;
    /**
     * Code or promo-code input of the last code-entry dialog, set only by askBoostCode,
     * askExtension, askCode, askAnotherCode and codeRequest. The other show methods leave the
     * previous value here, so read it only after one of those five.
     */
    public TextView textView;
    /**
     * Loading overlay found in the pop_ask_extension layout. Only askExtension assigns it, so it
     * stays null until that method has run on this instance.
     */
    public RelativeLayout loadingLayout;

    /**
     * Same as calling the public no-argument constructor; no state is prepared beyond the null
     * fields.
     */
    public static DialogUtils newInstance() {
        return new DialogUtils();
    }

    public DialogUtils() {

    }

    /**
     * Single-button dialog whose btn_1 calls onBtn1Click, so the default behaviour is simply to
     * close it.
     */
    public void welcome(final Context context) {
        dialog = new Dialog(context, R.style.dialog);
        // Back press and outside touches cannot close the dialog, so the button hook is the only
        // way out; an override of onBtn1Click that does not dismiss leaves it open.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.pop_welcome);
        Button btn1 = (Button) dialog.findViewById(R.id.btn_1);
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBtn1Click(view);
            }
        });
        dialog.show();
    }

    /**
     * Here btn_1 is an ImageView, so the layout must declare that id with an ImageView type or the
     * cast fails. btn_2 is the submit action, and et_code is published in textView so an
     * overridden onBtn2Click can read the entered code.
     */
    public void askBoostCode(final Context context) {
        dialog = new Dialog(context, R.style.dialog);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.pop_ask_boost_code);
        ImageView btn1 = (ImageView) dialog.findViewById(R.id.btn_1);
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBtn1Click(view);
            }
        });
        Button btn2 = (Button) dialog.findViewById(R.id.btn_2);
        // Assigned before show so the field is ready before any click can reach the hooks.
        textView = (TextView) dialog.findViewById(R.id.et_code);
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBtn2Click(view);
            }
        });
        dialog.show();
    }

    /**
     * Three hook buttons plus a close icon. The icon dismisses directly and never reaches a hook,
     * so overrides are not told when it is used. The promo field and loading overlay are published
     * for the hooks to use while a request runs.
     */
    public void askExtension(final Context context) {
        dialog = new Dialog(context, R.style.dialog);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.pop_ask_extension);
        Button btn1 = (Button) dialog.findViewById(R.id.btn_1);
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBtn1Click(view);
            }
        });
        Button btn2 = (Button) dialog.findViewById(R.id.btn_2);
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBtn2Click(view);
            }
        });
        Button btn3 = (Button) dialog.findViewById(R.id.btn_3);
        btn3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBtn3Click(view);
            }
        });
        textView = (TextView) dialog.findViewById(R.id.etPromoCode);
        loadingLayout = (RelativeLayout) dialog.findViewById(R.id.loading);
        ImageView btClose = (ImageView)dialog.findViewById(R.id.btClose);
        btClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the field rather than a local, so if another dialog was shown from this
                // instance meanwhile, that newer dialog is the one closed.
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Two-choice dialog with no published fields; textView and loadingLayout keep whatever earlier
     * calls stored.
     */
    public void askTravelling(final Context context) {
        dialog = new Dialog(context, R.style.dialog);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.pop_ask_travelling);
        Button btn1 = (Button) dialog.findViewById(R.id.btn_1);
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBtn1Click(view);
            }
        });
        Button btn2 = (Button) dialog.findViewById(R.id.btn_2);
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBtn2Click(view);
            }
        });
        dialog.show();
    }

    /**
     * Like askBoostCode, with a third button routed to onBtn3Click; textView points at et_code.
     */
    public void askCode(final Context context) {
        dialog = new Dialog(context, R.style.dialog);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.pop_ask_code);
        ImageView btn1 = (ImageView) dialog.findViewById(R.id.btn_1);
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBtn1Click(view);
            }
        });
        Button btn2 = (Button) dialog.findViewById(R.id.btn_2);
        textView = (TextView) dialog.findViewById(R.id.et_code);
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBtn2Click(view);
            }
        });
        Button btn3 = (Button) dialog.findViewById(R.id.btn_3);
        btn3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBtn3Click(view);
            }
        });
        dialog.show();
    }

    /**
     * All three choices are plain hooks with no input field, so textView is not updated here.
     * btn_3 is an ImageView while btn_1 and btn_2 are Buttons.
     */
    public void askCodeAvailable(final Context context) {
        dialog = new Dialog(context, R.style.dialog);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.pop_ask_code_available);
        Button btn1 = (Button) dialog.findViewById(R.id.btn_1);
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBtn1Click(view);
            }
        });
        Button btn2 = (Button) dialog.findViewById(R.id.btn_2);
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBtn2Click(view);
            }
        });
        ImageView btn3 = (ImageView) dialog.findViewById(R.id.btn_3);
        btn3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBtn3Click(view);
            }
        });
        dialog.show();
    }

    /**
     * Three-button code prompt; et_code is assigned to textView after the listeners are set but
     * before show, so hooks still find it.
     */
    public void askAnotherCode(final Context context) {
        dialog = new Dialog(context, R.style.dialog);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.pop_ask_code_another);
        ImageView btn1 = (ImageView) dialog.findViewById(R.id.btn_1);
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBtn1Click(view);
            }
        });
        Button btn2 = (Button) dialog.findViewById(R.id.btn_2);
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBtn2Click(view);
            }
        });
        Button btn3 = (Button) dialog.findViewById(R.id.btn_3);
        btn3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBtn3Click(view);
            }
        });
        textView = (TextView) dialog.findViewById(R.id.et_code);
        dialog.show();
    }

    /**
     * Two-button code request, with btn_1 as an ImageView and et_code published for onBtn2Click.
     */
    public void codeRequest(final Context context) {
        dialog = new Dialog(context, R.style.dialog);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.pop_code_request);
        ImageView btn1 = (ImageView) dialog.findViewById(R.id.btn_1);
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBtn1Click(view);
            }
        });
        Button btn2 = (Button) dialog.findViewById(R.id.btn_2);
        textView = (TextView) dialog.findViewById(R.id.et_code);
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBtn2Click(view);
            }
        });
        dialog.show();
    }

    /**
     * One-button prompt closed through onBtn1Click.
     */
    public void askToCompleteForm(final Context context) {
        dialog = new Dialog(context, R.style.dialog);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.pop_complete_form);
        Button btn1 = (Button) dialog.findViewById(R.id.btn_1);
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBtn1Click(view);
            }
        });
        dialog.show();
    }

    /**
     * The layout is read for btn_1, btn_3 and btn_4 only, so onBtn2Click is never reached from
     * this dialog. All three are ImageViews.
     */
    public void sharing(final Context context) {
        dialog = new Dialog(context, R.style.dialog);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.pop_sharing);
        ImageView btn1 = (ImageView) dialog.findViewById(R.id.btn_1);
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBtn1Click(view);
            }
        });
        ImageView btn3 = (ImageView) dialog.findViewById(R.id.btn_3);
        btn3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBtn3Click(view);
            }
        });
        ImageView btn4 = (ImageView) dialog.findViewById(R.id.btn_4);
        btn4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBtn4Click(view);
            }
        });
        dialog.show();
    }

    /**
     * Adds a btn_2 that is a TextView, not a Button; the cast must match the layout type or
     * findViewById's result will throw a ClassCastException here.
     */
    public void sharingTravel(final Context context) {
        dialog = new Dialog(context, R.style.dialog);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.pop_sharing_travel);
        ImageView btn1 = (ImageView) dialog.findViewById(R.id.btn_1);
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBtn1Click(view);
            }
        });
        TextView btn2 = (TextView) dialog.findViewById(R.id.btn_2);
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBtn2Click(view);
            }
        });
        ImageView btn3 = (ImageView) dialog.findViewById(R.id.btn_3);
        btn3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBtn3Click(view);
            }
        });
        ImageView btn4 = (ImageView) dialog.findViewById(R.id.btn_4);
        btn4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBtn4Click(view);
            }
        });
        dialog.show();
    }

    /**
     * Confirmation dialog whose title, message and both button labels come from the arguments;
     * btn_1 calls onBtn1Click and btn_2 calls onBtn2Click, so overrides decide which answer means
     * yes.
     */
    public void dialogConfirm(final Context context, String tittle, String message, String btn1Text, String btn2Text) {
        dialog = new Dialog(context, R.style.dialog);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.pop_confirm);
        TextView tv_title = (TextView) dialog.findViewById(R.id.title);
        tv_title.setText(tittle);
        TextView tv_message = (TextView) dialog.findViewById(R.id.message);
        tv_message.setText(message);
        Button btn1 = (Button) dialog.findViewById(R.id.btn_1);
        btn1.setText(btn1Text);
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBtn1Click(view);
            }
        });
        Button btn2 = (Button) dialog.findViewById(R.id.btn_2);
        btn2.setText(btn2Text);
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBtn2Click(view);
            }
        });
        dialog.show();
    }

    /**
     * One-button notice whose button has the id btn_ok yet still calls onBtn1Click, so the same
     * hook serves welcome-style and notify-style dialogs.
     */
    public void dialogNotify(final Context context, String tittle, String message, String btn1Text) {
        dialog = new Dialog(context, R.style.dialog);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.pop_notify);
        TextView tv_title = (TextView) dialog.findViewById(R.id.title);
        tv_title.setText(tittle);
        TextView tv_message = (TextView) dialog.findViewById(R.id.message);
        tv_message.setText(message);
        Button btn1 = (Button) dialog.findViewById(R.id.btn_ok);
        btn1.setText(btn1Text);
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBtn1Click(view);
            }
        });
        dialog.show();
    }

    /**
     * First profile page. Next is enabled only when both spinners hold an index above 0, because
     * index 0 of each options array is treated as the unanswered placeholder. Both answers are
     * stored straight into profileQuestions, which the later pages and the previous buttons share.
     */
    public void popupCompleteProfileFirst(final Context context, final ProfileQuestions profileQuestions, final RegisterActionInterface responseInterface) {
        dialog = new Dialog(context, R.style.dialog);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.popup_complete_profile_question_first);
        final Button btn_next = (Button) dialog.findViewById(R.id.btn_next);

        // Sets the initial state from existing answers, so coming back from the second page shows
        // next already enabled.
        if ((profileQuestions.getOften() > 0)
                && (profileQuestions.getTravel_for() > 0)) {
            btn_next.setEnabled(true);
        } else
            btn_next.setEnabled(false);

        btn_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The check is repeated at click time rather than trusting the enabled state
                // alone; next only advances when both answers are present.
                if ((profileQuestions.getOften() > 0)
                        && (profileQuestions.getTravel_for() > 0)) {
                    // The current page is dismissed before the next one is built, since the next
                    // page overwrites the dialog field and would otherwise leave this page open
                    // with no reference to it.
                    dialog.dismiss();
                    popupCompleteProfileSecond(context, profileQuestions, responseInterface);
                }
            }
        });

        Spinner spnOftenTravel = (Spinner) dialog.findViewById(R.id.spnOftenTravel);
        String[] oftenTravel = context.getResources().getStringArray(R.array.popup_complete_profile_first_how_often_do_you_travel_options);
        // In the dropdown, position 0 becomes a zero-height, GONE TextView, so the placeholder
        // cannot be picked while the closed spinner can still show it. Passing null instead of
        // convertView makes super inflate a fresh row, so the hidden placeholder view is never
        // recycled into a visible entry.
        ArrayAdapter oftenTravelAdapter = new ArrayAdapter(context, android.R.layout.simple_spinner_item, oftenTravel){
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View mView;
                if(position == 0){
                    final TextView tv = new TextView(getContext());
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                    mView = tv;
                    // Hide scroll bar, this does not prevent scrolling
                    parent.setVerticalScrollBarEnabled(false);
                    return mView;
                }
                else
                {
                    mView = super.getDropDownView(position, null, parent);
                    // Hide scroll bar, this does not prevent scrolling
                    parent.setVerticalScrollBarEnabled(false);
                    return mView;
                }
            }
        };
        spnOftenTravel.setAdapter(oftenTravelAdapter);
        spnOftenTravel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                // The spinner index itself is stored, so the saved value is a position in the
                // options array and 0 means not answered.
                profileQuestions.setOften(i);
                if ((profileQuestions.getOften() > 0)
                        && (profileQuestions.getTravel_for() > 0)) {
                    btn_next.setEnabled(true);
                } else
                    btn_next.setEnabled(false);
            }

            // Nothing changes in the answers here; the button state is just recomputed from what
            // is already stored.
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                if ((profileQuestions.getOften() > 0)
                        && (profileQuestions.getTravel_for() > 0)) {
                    btn_next.setEnabled(true);
                } else
                    btn_next.setEnabled(false);
            }
        });

        // Restores a previous answer. Without this, the spinner would start on the placeholder and
        // its listener could report index 0, clearing the stored value.
        if(profileQuestions.getOften()>0)
            spnOftenTravel.setSelection(profileQuestions.getOften());

        // Second question, built the same way as the first: placeholder at index 0, index stored
        // directly, and the saved answer restored only when above 0.
        Spinner spnMostlyTravelFor = (Spinner) dialog.findViewById(R.id.spnMostlyTravelFor);
        String[] travelFor = context.getResources().getStringArray(R.array.popup_complete_profile_first_do_you_mostly_travel_for_options);
        ArrayAdapter travelForAdapter = new ArrayAdapter(context, android.R.layout.simple_spinner_item, travelFor){
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View mView;
                if(position == 0){
                    final TextView tv = new TextView(getContext());
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                    mView = tv;
                    // Hide scroll bar, this does not prevent scrolling
                    parent.setVerticalScrollBarEnabled(false);
                    return mView;
                }
                else
                {
                    mView = super.getDropDownView(position, null, parent);
                    // Hide scroll bar, this does not prevent scrolling
                    parent.setVerticalScrollBarEnabled(false);
                    return mView;
                }
            }
        };
        spnMostlyTravelFor.setAdapter(travelForAdapter);
        spnMostlyTravelFor.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                // For example, choosing the third entry stores 2. Next is enabled only if often is
                // also above 0.
                profileQuestions.setTravel_for(i);

                if ((profileQuestions.getOften() > 0)
                        && (profileQuestions.getTravel_for() > 0)) {
                    btn_next.setEnabled(true);
                } else
                    btn_next.setEnabled(false);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                if ((profileQuestions.getOften() > 0)
                        && (profileQuestions.getTravel_for() > 0)) {
                    btn_next.setEnabled(true);
                } else
                    btn_next.setEnabled(false);
            }
        });

        if(profileQuestions.getTravel_for()>0)
            spnMostlyTravelFor.setSelection(profileQuestions.getTravel_for());

        dialog.show();
    }

    /**
     * Second profile page. Next requires travel_to above 0 and a non-empty city, then opens the
     * third page. Previous returns to the first page with the answers kept in the shared object.
     */
    public void popupCompleteProfileSecond(final Context context, final ProfileQuestions profileQuestions, final RegisterActionInterface responseInterface) {
        dialog = new Dialog(context, R.style.dialog);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.popup_complete_profile_question_second);

        final Button btn_next = (Button) dialog.findViewById(R.id.btn_next);

        if (profileQuestions.getTravel_to() > 0 && !TextUtils.isEmpty(profileQuestions.getCity())) {
            btn_next.setEnabled(true);
        } else
            btn_next.setEnabled(false);

        // Re-checks both conditions at click time, then dismisses before building the third page,
        // which replaces the dialog field.
        btn_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if ((profileQuestions.getTravel_to() > 0)
                        && !TextUtils.isEmpty(profileQuestions.getCity())) {
                    dialog.dismiss();
                    popupCompleteProfileThird(context, profileQuestions, responseInterface);
                }
            }
        });

        // Going back does not validate anything; the first page rebuilds itself from the values
        // already stored in profileQuestions.
        Button btn_previous = (Button) dialog.findViewById(R.id.btn_previous);
        btn_previous.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                popupCompleteProfileFirst(context, profileQuestions, responseInterface);
            }
        });

        // Every edit is copied into profileQuestions at once, so clearing the field stores an
        // empty string and disables next.
        EditText et_city = (EditText) dialog.findViewById(R.id.et_city);
        et_city.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                profileQuestions.setCity(charSequence.toString());
                if ((profileQuestions.getTravel_to() > 0)
                        && !TextUtils.isEmpty(profileQuestions.getCity())) {
                    btn_next.setEnabled(true);
                } else
                    btn_next.setEnabled(false);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        // The watcher is attached first, so this setText also fires it and writes the same city
        // back while updating the button. An empty saved city is skipped and the field stays
        // blank.
        if (!TextUtils.isEmpty(profileQuestions.getCity()))
            et_city.setText(profileQuestions.getCity());

        // Destination question, using the same pattern of hidden placeholder, stored index and
        // restore when above 0.
        Spinner spnMostlyTravelTo = (Spinner) dialog.findViewById(R.id.spnMostlyTravelTo);
        final String[] travelTo = context.getResources().getStringArray(R.array.popup_complete_profile_second_do_you_mostly_travel_to_options);
        ArrayAdapter travelToAdapter = new ArrayAdapter(context, android.R.layout.simple_spinner_item, travelTo){
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View mView;
                if(position == 0){
                    final TextView tv = new TextView(getContext());
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                    mView = tv;
                    // Hide scroll bar, this does not prevent scrolling
                    parent.setVerticalScrollBarEnabled(false);
                    return mView;
                }
                else
                {
                    mView = super.getDropDownView(position, null, parent);
                    // Hide scroll bar, this does not prevent scrolling
                    parent.setVerticalScrollBarEnabled(false);
                    return mView;
                }
            }
        };
        spnMostlyTravelTo.setAdapter(travelToAdapter);
        spnMostlyTravelTo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                // Stores the index and re-evaluates together with the current city text; either
                // one missing keeps next disabled.
                profileQuestions.setTravel_to(i);

                if ((profileQuestions.getTravel_to() > 0)
                        && !TextUtils.isEmpty(profileQuestions.getCity())) {
                    btn_next.setEnabled(true);
                } else
                    btn_next.setEnabled(false);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                if ((profileQuestions.getTravel_to() > 0)
                        && !TextUtils.isEmpty(profileQuestions.getCity())) {
                    btn_next.setEnabled(true);
                } else
                    btn_next.setEnabled(false);
            }
        });

        // Only a real answer is restored; a stored 0 leaves the placeholder showing.
        if(profileQuestions.getTravel_to()>0)
            spnMostlyTravelTo.setSelection(profileQuestions.getTravel_to());

        dialog.show();
    }

    /**
     * Third profile page. Next requires age above 0, a non-empty gender and average above 0; it
     * dismisses the page and hands the filled object to responseInterface.onCompleteProfile, which
     * is the only place the flow reports a result.
     */
    public void popupCompleteProfileThird(final Context context, final ProfileQuestions profileQuestions, final RegisterActionInterface responseInterface) {
        dialog = new Dialog(context, R.style.dialog);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.popup_complete_profile_question_third);

        final Button btn_next = (Button) dialog.findViewById(R.id.btn_next);

        if ((profileQuestions.getAge() > 0)
                && !TextUtils.isEmpty(profileQuestions.getGender())
                && profileQuestions.getAverage()> 0) {
            btn_next.setEnabled(true);
        } else
            btn_next.setEnabled(false);

        btn_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if ((profileQuestions.getAge() > 0)
                        && !TextUtils.isEmpty(profileQuestions.getGender())
                        && profileQuestions.getAverage() > 0) {
                    dialog.dismiss();
                    responseInterface.onCompleteProfile(profileQuestions);
                }
            }
        });

        // Returns to the second page, which restores its city and destination from the shared
        // object.
        Button btn_previous = (Button) dialog.findViewById(R.id.btn_previous);
        btn_previous.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                popupCompleteProfileSecond(context, profileQuestions, responseInterface);
            }
        });

        final Spinner spnMaleFemale = (Spinner) dialog.findViewById(R.id.spnMaleFemale);
        String[] strMaleFemale = context.getResources().getStringArray(R.array.popup_complete_profile_third_male_female_options);
        // Unlike the first two pages, this adapter and the later ones also set the platform
        // dropdown item layout for the visible rows, while position 0 is still hidden.
        final ArrayAdapter maleFemaleAdapter = new ArrayAdapter(context, android.R.layout.simple_spinner_item, strMaleFemale){
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View mView;
                if(position == 0){
                    final TextView tv = new TextView(getContext());
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                    mView = tv;
                    // Hide scroll bar, this does not prevent scrolling
                    parent.setVerticalScrollBarEnabled(false);
                    return mView;
                }
                else
                {
                    mView = super.getDropDownView(position, null, parent);
                    // Hide scroll bar, this does not prevent scrolling
                    parent.setVerticalScrollBarEnabled(false);
                    return mView;
                }
            }
        };
        maleFemaleAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnMaleFemale.setAdapter(maleFemaleAdapter);
        spnMaleFemale.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Gender is stored as the displayed string, not as an index. Picking position 0
                // stores the placeholder text, and TextUtils.isEmpty counts that as an answer only
                // if that string is non-empty.
                String gender = maleFemaleAdapter.getItem(i).toString();
                profileQuestions.setGender(gender);
                if ((profileQuestions.getAge() > 0)
                        && !TextUtils.isEmpty(profileQuestions.getGender())
                        && profileQuestions.getAverage() > 0) {
                    btn_next.setEnabled(true);
                } else
                    btn_next.setEnabled(false);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                if ((profileQuestions.getAge() > 0)
                        && !TextUtils.isEmpty(profileQuestions.getGender())
                        && profileQuestions.getAverage() > 0) {
                    btn_next.setEnabled(true);
                } else
                    btn_next.setEnabled(false);
            }
        });

        // Restores the selection by comparing the saved text with entries 1 and 2, which requires
        // the array to have at least three entries. Any other saved string leaves the spinner on
        // position 0.
        if(!TextUtils.isEmpty(profileQuestions.getGender())) {
            if(profileQuestions.getGender().equals(strMaleFemale[1]))
                spnMaleFemale.setSelection(1);
            else if(profileQuestions.getGender().equals(strMaleFemale[2]))
                spnMaleFemale.setSelection(2);
        }

        // Average-time question; the options array is read inline and the index is stored as the
        // answer.
        Spinner spnAverage = (Spinner) dialog.findViewById(R.id.spnAverageTime);
        ArrayAdapter averageAdapter = new ArrayAdapter(context, android.R.layout.simple_spinner_item, context.getResources().getStringArray(R.array.popup_complete_profile_third_whats_your_average_time_options)){
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View mView;
                if(position == 0){
                    final TextView tv = new TextView(getContext());
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                    mView = tv;
                    // Hide scroll bar, this does not prevent scrolling
                    parent.setVerticalScrollBarEnabled(false);
                    return mView;
                }
                else
                {
                    mView = super.getDropDownView(position, null, parent);
                    // Hide scroll bar, this does not prevent scrolling
                    parent.setVerticalScrollBarEnabled(false);
                    return mView;
                }
            }
        };
        averageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnAverage.setAdapter(averageAdapter);
        spnAverage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int i, long id) {
                // Stores the index, so 0 (the placeholder) keeps next disabled through the average
                // check.
                profileQuestions.setAverage(i);
                if ((profileQuestions.getAge() > 0)
                        && !TextUtils.isEmpty(profileQuestions.getGender())
                        && profileQuestions.getAverage() > 0) {
                    btn_next.setEnabled(true);
                } else
                    btn_next.setEnabled(false);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                if ((profileQuestions.getAge() > 0)
                        && !TextUtils.isEmpty(profileQuestions.getGender())
                        && profileQuestions.getAverage() > 0) {
                    btn_next.setEnabled(true);
                } else
                    btn_next.setEnabled(false);
            }
        });
        if(profileQuestions.getAverage()>0)
            spnAverage.setSelection(profileQuestions.getAverage());

        // Age spinner whose entries are generated here rather than read from resources.
        Spinner spnYears = (Spinner) dialog.findViewById(R.id.spnYears);

        ArrayAdapter yearsAdapter;
        // The array has 100 - 17 = 83 slots. Slot 0 is blank and slot i holds 17 + i, so slot 1 is
        // "18" and slot 82 is "99", giving ages 18 to 99.
        final String[] yearsArray = new String[100 - 17];
        yearsArray[0] = "";
        for (int i = 1; i < yearsArray.length; i++) {
            yearsArray[i] = "" + (17 + i);
        }

        yearsAdapter = new ArrayAdapter(context, android.R.layout.simple_spinner_item, yearsArray){
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View mView;
                if(position == 0){
                    final TextView tv = new TextView(getContext());
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                    mView = tv;
                    // Hide scroll bar, this does not prevent scrolling
                    parent.setVerticalScrollBarEnabled(false);
                    return mView;
                }
                else
                {
                    mView = super.getDropDownView(position, null, parent);
                    // Hide scroll bar, this does not prevent scrolling
                    parent.setVerticalScrollBarEnabled(false);
                    return mView;
                }
            }
        };
        yearsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnYears.setAdapter(yearsAdapter);

        spnYears.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                // The blank slot is skipped because Integer.parseInt("") would throw
                // NumberFormatException. Picking the placeholder leaves the stored age and the
                // button state as they were.
                if(i != 0){

                    // Converts the text back to a number; for example, slot 13 gives "30", which
                    // is stored as age 30.
                    profileQuestions.setAge(Integer.parseInt(yearsArray[i]));
                    if ((profileQuestions.getAge() > 0)
                            && !TextUtils.isEmpty(profileQuestions.getGender())
                            && profileQuestions.getAverage() > 0) {
                        btn_next.setEnabled(true);
                    } else
                        btn_next.setEnabled(false);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                if ((profileQuestions.getAge() > 0)
                        && !TextUtils.isEmpty(profileQuestions.getGender())
                        && profileQuestions.getAverage() > 0) {
                    btn_next.setEnabled(true);
                } else
                    btn_next.setEnabled(false);
            }
        });
        // The second test makes the first redundant; only ages of 18 and up are restored. The slot
        // is age - 17, so age 30 selects slot 13 ("30"); ages 18 to 99 map onto slots 1 to 82.
        if(profileQuestions.getAge()>0 && profileQuestions.getAge()>17)
        {
            spnYears.setSelection(profileQuestions.getAge()- 17);
        }
        dialog.show();
    }

    /**
     * Default hook shared by every btn_1 and btn_ok listener above. It dismisses the dialog held
     * in the field; an override that does not dismiss leaves the non-cancelable dialog on screen.
     */
    public void onBtn1Click(View view) {
        dialog.dismiss();
    }

    /**
     * Default for the btn_2 listeners, including the submit buttons of the code prompts, which
     * read textView before closing.
     */
    public void onBtn2Click(View view) {
        dialog.dismiss();
    }

    /**
     * Default for the btn_3 listeners; it only dismisses.
     */
    public void onBtn3Click(View view) {
        dialog.dismiss();
    }

    /**
     * Reached only from the two sharing dialogs, the only ones that wire btn_4.
     */
    public void onBtn4Click(View view) {
        dialog.dismiss();
    }

}
