/*
 * Shows the eight tutorial images in a swipeable pager with a dot indicator, and decides whether
 * to show them at all from the TUTORIAL flag in the prefs file. Launched normally, it skips
 * straight to MainActivity once the user has opted out. Opened with isFromProfile from the
 * toolbar, it always shows. On the last page the user can tick a box to hide it in future and then
 * leave, which stores the flag and goes to MainActivity, or back to the caller on a profile visit.
 */
package com.valdafen.android.runtheworld;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.valdafen.android.runtheworld.adapters.TutorialAdapter;

import java.util.ArrayList;

import me.relex.circleindicator.CircleIndicator;

public class TutorialActivity extends RtwBaseActivity {

    SharedPreferences prefs;
    /**
     * Slides in display order; their count sets the last page index, which is 7 here.
     */
    private static final Integer[] Tutorial = {R.drawable.tutorial_rtw_01,R.drawable.tutorial_rtw_02,R.drawable.tutorial_rtw_03,R.drawable.tutorial_rtw_04,
            R.drawable.tutorial_rtw_05,R.drawable.tutorial_rtw_06,R.drawable.tutorial_rtw_07,R.drawable.tutorial_rtw_08
    };
    private ArrayList<Integer> TutorialArray = new ArrayList<>();
    private ViewPager mPager;
    private static int currentPage = 0;
    private boolean isFromProfile;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tutorial_activity);
        Intent extras = getIntent();
        // An intent without extras counts as a normal launch.
        isFromProfile = (extras.getExtras() == null) ? false : extras.getExtras().getBoolean("isFromProfile", false);
        prefs = getSharedPreferences("prefs", MODE_PRIVATE);

        // TUTORIAL defaults to true, so a first launch shows the tutorial; only a stored false
        // skips it, and never on a profile visit.
        if (!prefs.getBoolean("TUTORIAL", true) && !isFromProfile) {
            Intent newIntent = new Intent(this, MainActivity.class);
            startActivity(newIntent);
            finish();
        } else {
            init();

        }

    }
    private void init() {
       // The toolbar set up by the superclass is hidden so the slides fill the screen.
       getSupportActionBar().hide();
        for(int i=0; i < Tutorial.length; i++)
            TutorialArray.add(Tutorial[i]);


        final ImageView btnSalta = (ImageView) findViewById(R.id.btClose);
        final CheckBox chkMostrare = (CheckBox) findViewById(R.id.chkMostrare);
        // The box means "do not show again", the inverse of the stored flag, so it starts ticked
        // once the user has opted out.
        chkMostrare.setChecked(!prefs.getBoolean("TUTORIAL",true));
        final ImageView frameButton = (ImageView) findViewById(R.id.frameButton);



        mPager = (ViewPager) findViewById(R.id.pager);
        TutorialAdapter slidingImage = new TutorialAdapter(TutorialActivity.this,TutorialArray);
        mPager.setAdapter(slidingImage);

        //Show chkBoxandButton in last slide.
            mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Controls appear only on the last page, position size - 1; on a profile visit the
                // close button is re-shown on every page change.
                if( position == TutorialArray.size() - 1){
                    btnSalta.setVisibility(View.VISIBLE);
                    btnSalta.setEnabled(true);
                    chkMostrare.setVisibility(View.VISIBLE);
                    chkMostrare.setEnabled(true);
                    frameButton.setVisibility(View.VISIBLE);
                    frameButton.setEnabled(true);
                }
                else {
                    btnSalta.setVisibility(View.INVISIBLE);
                    btnSalta.setEnabled(false);
                    chkMostrare.setVisibility(View.INVISIBLE);
                    chkMostrare.setEnabled(false);
                    frameButton.setVisibility(View.INVISIBLE);
                    frameButton.setEnabled(false);
                }
                if(isFromProfile){
                    btnSalta.setVisibility(View.VISIBLE);
                    btnSalta.setEnabled(true);
                }

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

            @Override
            public void onPageScrollStateChanged(int state) {  }
        });

        //Attach circle indicator to the pager
        CircleIndicator indicator = (CircleIndicator) findViewById(R.id.indicator);

        indicator.setViewPager(mPager);
        //Close and Hide tutorial controls are hidden until the last slide
        btnSalta.setVisibility(View.INVISIBLE);
        frameButton.setVisibility(View.INVISIBLE);
        chkMostrare.setVisibility(View.INVISIBLE);


        frameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A ticked box stores false and an unticked one stores true, so each exit rewrites
                // the flag from the box.
                if(chkMostrare.isChecked()) {
                    prefs.edit().putBoolean("TUTORIAL",false).apply();
                } else {
                    prefs.edit().putBoolean("TUTORIAL",true).apply();
                }
                Intent newIntent = new Intent(TutorialActivity.this, MainActivity.class);
                startActivity(newIntent);
                finish();

            }
        });
        btnSalta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // On a profile visit, finishing returns to the screen that opened the tutorial
                // instead of starting MainActivity.
                if(isFromProfile){
                    if(chkMostrare.isChecked()) {
                        prefs.edit().putBoolean("TUTORIAL",false).apply();
                    } else {
                        prefs.edit().putBoolean("TUTORIAL",true).apply();
                    }
                    finish();
                }else {

                    if(chkMostrare.isChecked()) {
                        prefs.edit().putBoolean("TUTORIAL",false).apply();
                    } else {
                        prefs.edit().putBoolean("TUTORIAL",true).apply();
                    }
                    Intent newIntent = new Intent(TutorialActivity.this, MainActivity.class);
                    startActivity(newIntent);
                    finish();
                }
            }
        });



    }

}
