/*
 * Shows the cities of one category as a scrolling list of styled cards and opens the paths screen
 * for the city the user taps. onCreate reads the category id and name from the Intent, binds an
 * empty CityAdapter to the ListView and starts a CitiesWS request; its listener swaps the fetched
 * list into the adapter, closes the screen on an empty result, or hands a non-200 status to the
 * base class. CityAdapter builds each row with a layout and background picked from its position
 * and loads city images with Glide. A separate helper clears offline map regions, saved path
 * preferences and the app's files directory.
 */
package com.valdafen.android.runtheworld;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mapbox.mapboxsdk.offline.OfflineManager;
import com.mapbox.mapboxsdk.offline.OfflineRegion;
import com.valdafen.android.runtheworld.bo.CityBO;
import com.valdafen.android.runtheworld.bo.Media;
import com.valdafen.android.runtheworld.utils.OfflineUtils;
import com.valdafen.android.runtheworld.utils.math;
import com.valdafen.android.runtheworld.ws.CitiesWS;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CitiesActivity extends RtwBaseActivity {
    /**
     * Handed to the adapter at creation, but after a successful load the adapter's own field
     * points at the service's list, so this field then no longer mirrors what the ListView shows.
     */
    private List<CityBO> cityList;
    private CityAdapter cityAdapter;
    private ListView listView1;
    private String categoryId;
    private String categoryName;
    /**
     * In dp, not pixels: converted through dipToPixels when a row is drawn open and when the
     * resize animation is built.
     */
    private int maxHeight = 400;

    /**
     * applyDimension multiplies the dp value by the screen density, e.g. 400 dp on a density of
     * 2.0 gives 800.0 px.
     */
    public static float dipToPixels(Context context, float dipValue) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cities);
        if (this.app.offline) {
            doubleConfirm = true;
        }
        // getExtras() is null when the Intent carries no extras, so the starting Intent must carry
        // a bundle or these two lines throw a NullPointerException.
        categoryId = getIntent().getExtras().getString("categoryId");
        categoryName = getIntent().getExtras().getString("categoryName");
        cityList = new ArrayList<CityBO>();
        listView1 = (ListView) findViewById(R.id.cityList);
        // The adapter starts with the empty list, so the ListView shows no rows until the service
        // answers.
        cityAdapter = new CityAdapter(context, cityList);
        listView1.setAdapter(cityAdapter);
        // The request is scoped by the logged-in user's language and the category id; the listener
        // is registered before execute() starts it.
        CitiesWS citiesWS = new CitiesWS(this.app, context, this.app.getLoginBO().language, categoryId);
        citiesWS.setOnCitiesListener(new CitiesWS.CitiesListener() {
            @Override
            public void onCityList(List<CityBO> cities, int status) {
                // On 200 the adapter's list is replaced by a non-null result. An empty or null
                // result shows a toast and closes the activity.
                if (status == 200) {
                    // A null result leaves the previous list in place, which on first load is the
                    // empty one, so the size check below still closes the screen.
                    if (cities != null)
                        cityAdapter.cityList = cities;
                    cityAdapter.notifyDataSetChanged();
                    if (cities == null || cities.size() == 0) {
                        Toast.makeText(CitiesActivity.this, "You have no offline paths saved!", Toast.LENGTH_LONG).show();
                        finish();
                    }
                } else {
                    // Any status other than 200 is handed to the base class's
                    // ConnectionErrorGoOffline with the status code.
                    ConnectionErrorGoOffline(status);
                }

            }
        });
        citiesWS.execute();

    }

    /**
     * Region deletion runs through asynchronous callbacks, while the preference reset and file
     * removal below run at once without waiting for them. offline_paths becomes an empty JSON
     * array, and offline_path_json becomes an empty document with no cities and no paths.
     */
    private void deleteAllRuns() {
        OfflineManager.getInstance(context).listOfflineRegions(new OfflineManager.ListOfflineRegionsCallback() {
            @Override
            public void onList(OfflineRegion[] offlineRegions) {
                for (OfflineRegion offlineRegion : offlineRegions) {
                    offlineRegion.delete(new OfflineRegion.OfflineRegionDeleteCallback() {
                        @Override
                        public void onDelete() {
                            Log.d("OFFLINE", "Deleted");
                        }

                        @Override
                        public void onError(String error) {
                            Log.e("OFFLINE", "Error: " + error);
                        }
                    });
                }
            }

            @Override
            public void onError(String error) {

            }
        });

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("offline_paths", "[]");
        editor.putString("offline_path_json", "{\"status\":\"OK\",\"Cities\":[], \"Paths\":[]}");
        // commit() writes synchronously, so the reset preferences are on disk before the files are
        // deleted.
        editor.commit();
        // An empty child name makes this the app's internal files directory itself, which is
        // deleted recursively.
        File root = new File(getFilesDir(), "");
        if (root.exists()) {
            OfflineUtils.deleteRecursive(root);
        }
    }

    /**
     * Renders each CityBO as a card; rows share nothing between calls because a new view and
     * Holder are made every time getView runs.
     */
    public class CityAdapter extends BaseAdapter {
        Context context;
        List<CityBO> cityList;
        private LayoutInflater inflater = null;
        int[] imageId;
        /**
         * getView draws a row at full maxHeight when its position equals either openPosition or
         * lastOpenPosition.
         */
        private int openPosition = -1;    // -1 means no row is open
        private int lastOpenPosition = -1;

        public CityAdapter(Context context, List<CityBO> cityList) {
            this.context = context;
            this.cityList = cityList;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getOpenPosition() {
            return openPosition;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return cityList.size();
        }

        /**
         * Returns the position itself rather than the CityBO, so code that needs the city reads
         * cityList directly, as the row click listener does.
         */
        @Override
        public Object getItem(int i) {
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        public class Holder {
            TextView name;
            TextView cityId;
            TextView listTitle;
            ImageView logo;
            LinearLayout llayout;
            LinearLayout llayoutbase;
            ImageView image;
            TextView slogan;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            final Holder holder = new Holder();
            // Index of the final row, which takes the "_end" layout and drawable.
            int last = getCount() - 1;
            int sheetId = R.drawable.city_sheet_end;
            int layoutId = R.layout.row_city;
            // Rows cycle through eight sheet styles; the last row uses the "_end" variant
            if (position < last) {
                // Worked example with 10 rows: position 0 gets city_sheet/row_city, positions 1 to
                // 7 get sheet2 to sheet8, position 8 (8 % 8 == 0 but not 0) gets sheet1, and
                // position 9 is last, so 9 % 8 == 1 picks city_sheet2_end/row_city2_end.
                switch (position % 8) {
                    case 0:
                        if (position == 0) {
                            sheetId = R.drawable.city_sheet;
                            layoutId = R.layout.row_city;
                        } else {
                            sheetId = R.drawable.city_sheet1;
                            layoutId = R.layout.row_city1;
                        }
                        break;
                    case 1:
                        sheetId = R.drawable.city_sheet2;
                        layoutId = R.layout.row_city2;
                        break;
                    case 2:
                        sheetId = R.drawable.city_sheet3;
                        layoutId = R.layout.row_city3;
                        break;
                    case 3:
                        sheetId = R.drawable.city_sheet4;
                        layoutId = R.layout.row_city4;
                        break;
                    case 4:
                        sheetId = R.drawable.city_sheet5;
                        layoutId = R.layout.row_city5;
                        break;
                    case 5:
                        sheetId = R.drawable.city_sheet6;
                        layoutId = R.layout.row_city6;
                        break;
                    case 6:
                        sheetId = R.drawable.city_sheet7;
                        layoutId = R.layout.row_city7;
                        break;
                    case 7:
                        sheetId = R.drawable.city_sheet8;
                        layoutId = R.layout.row_city8;
                        break;
                }
            } else {
                // A one-row list takes this branch at position 0 and gets
                // city_sheet_end/row_city_end.
                switch (position % 8) {
                    case 0:
                        if (position == 0) {
                            sheetId = R.drawable.city_sheet_end;
                            layoutId = R.layout.row_city_end;
                        } else {
                            sheetId = R.drawable.city_sheet1_end;
                            layoutId = R.layout.row_city1_end;
                        }
                        break;
                    case 1:
                        sheetId = R.drawable.city_sheet2_end;
                        layoutId = R.layout.row_city2_end;
                        break;
                    case 2:
                        sheetId = R.drawable.city_sheet3_end;
                        layoutId = R.layout.row_city3_end;
                        break;
                    case 3:
                        sheetId = R.drawable.city_sheet4_end;
                        layoutId = R.layout.row_city4_end;
                        break;
                    case 4:
                        sheetId = R.drawable.city_sheet5_end;
                        layoutId = R.layout.row_city5_end;
                        break;
                    case 5:
                        sheetId = R.drawable.city_sheet6_end;
                        layoutId = R.layout.row_city6_end;
                        break;
                    case 6:
                        sheetId = R.drawable.city_sheet7_end;
                        layoutId = R.layout.row_city7_end;
                        break;
                    case 7:
                        sheetId = R.drawable.city_sheet8_end;
                        layoutId = R.layout.row_city8_end;
                        break;
                }
            }


            // convertView is ignored and a fresh row is inflated on every call, so no recycled
            // view carries state from another position.
            View rowView = inflater.inflate(layoutId, null);
            {
                holder.cityId = (TextView) rowView.findViewById(R.id.twCityId);
                holder.name = (TextView) rowView.findViewById(R.id.twCityName);
                holder.logo = (ImageView) rowView.findViewById(R.id.cityLogo);
                holder.llayout = (LinearLayout) rowView.findViewById(R.id.llayout);
                holder.llayoutbase = (LinearLayout) rowView.findViewById(R.id.llayoutbase);
                // This is the same view as holder.llayoutbase; its background is the sheet
                // drawable chosen above.
                LinearLayout linearLayout = (LinearLayout) rowView.findViewById(R.id.llayoutbase);
                linearLayout.setBackgroundResource(sheetId);
                // The title view is looked up only on the first row, which is why the setText
                // below is guarded by the same position == 0 test.
                if (position == 0) {
                    holder.listTitle = (TextView) rowView.findViewById(R.id.twListTitle);
                }
                // Only the last row looks up the large image and slogan and has its base layout
                // forced to 500 dp tall.
                if (position == cityList.size() - 1) {
                    holder.image = (ImageView) rowView.findViewById(R.id.cityImage);
                    holder.slogan = (TextView) rowView.findViewById(R.id.slogan);
                    holder.llayoutbase.getLayoutParams().height = math.dpToPx(500, this.context);
                }
                if (position == openPosition || lastOpenPosition == position) {
                    holder.llayout.getLayoutParams().height = (int) dipToPixels(this.context, maxHeight);
                    holder.llayout.requestLayout();
                }
                if (lastOpenPosition == position && openPosition != position) {
                    lastOpenPosition = position;
                    // The arguments are view, fromWidth, fromHeight, toWidth and toHeight, so this
                    // animation shrinks the height from maxHeight in pixels down to 0; building it
                    // already sets the view's height to 0.
                    ResizeAnimation expand = new ResizeAnimation(holder.llayout, (float) 0, dipToPixels(context, maxHeight), 0, 0);
                    expand.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // Finishing the animation refreshes the list so every row is rebuilt
                            // through getView.
                            notifyDataSetChanged();
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                }
                rowView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The city id is read from the adapter's current list at the position
                        // captured when the row was built; the category id travels along so
                        // PathsActivity gets the same scope.
                        Intent it = new Intent(getApplication(), PathsActivity.class);
                        it.putExtra("cityId", cityAdapter.cityList.get(position).cityId);
                        it.putExtra("categoryId", categoryId);
                        startActivity(it);
                        // Called right after startActivity so the card open and close animations
                        // replace the default transition.
                        overridePendingTransition(R.anim.center_open_card, R.anim.center_close);
                    }
                });
            }
            holder.cityId.setText(cityList.get(position).cityId);
            holder.name.setText(cityList.get(position).name);
            if (position == 0) {
                holder.listTitle.setText(categoryName);
            }

            // images must be non-null or the loop throws. Each media whose name contains
            // "_imageLogo" starts a load into the same logo view, so a later match replaces an
            // earlier one.
            List<Media> mediaList = cityList.get(position).images;
            for (Media m : mediaList) {
                if (m.name.contains("_imageLogo")) {
                    GlideApp.with(this.context).load(app.baseUrl + m.filename).centerInside().into(holder.logo);
                }
                // Only on the last row: an "_image1" media makes the hidden image and slogan
                // visible and loads the picture center-cropped.
                if (position == cityList.size() - 1 && m.name.contains("_image1")) {
                    holder.image.setVisibility(View.VISIBLE);
                    holder.slogan.setVisibility(View.VISIBLE);
                    GlideApp.with(this.context).load(app.baseUrl + m.filename).centerCrop().into(holder.image);
                }
            }
            return rowView;
        }

        private void setPathList(Holder h) {

        }
    }

    /**
     * Animates a view's layout height linearly over 600 ms; the width values are stored, but
     * applyTransformation changes only the height.
     */
    public class ResizeAnimation extends Animation {

        private View mView;
        private float mToHeight;
        private float mFromHeight;
        private float mToWidth;
        private float mFromWidth;

        public ResizeAnimation(View v, float fromWidth, float fromHeight, float toWidth, float toHeight) {
            mToHeight = toHeight;
            mToWidth = toWidth;
            mFromHeight = fromHeight;
            mFromWidth = fromWidth;
            mView = v;

            // The height is set to 0 at once, when the animation is built rather than when it
            // starts.
            mView.getLayoutParams().height = 0;
            mView.requestLayout();

            setDuration(600);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // Linear interpolation, e.g. from 800 to 0 at interpolatedTime 0.25 gives 800 + (0 -
            // 800) * 0.25 = 600 px, cast to int before layout.
            float height = mFromHeight + (mToHeight - mFromHeight) * interpolatedTime;
            ViewGroup.LayoutParams p = mView.getLayoutParams();
            p.height = (int) height;
            mView.requestLayout();
        }
    }


    @Override
    public void onDestroy() {


        super.onDestroy();
    }
}
