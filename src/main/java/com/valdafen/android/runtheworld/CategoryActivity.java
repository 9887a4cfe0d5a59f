/*
 * Home screen listing categories plus a nearest-city panel, built on the base activity's app,
 * context and action buttons. onCreate wires the views and an empty adapter, then starts two
 * web-service tasks: one whose result replaces the adapter's list, one that fills the nearest-city
 * panel, with any non-200 code sent to ConnectionErrorGoOffline. onResume shows the offline button
 * only when the saved offline data holds at least one path. Tapping a category opens
 * CitiesActivity; tapping the city panel opens PathsActivity.
 */
package com.valdafen.android.runtheworld;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valdafen.android.runtheworld.bo.CategoryBO;
import com.valdafen.android.runtheworld.bo.CityBO;
import com.valdafen.android.runtheworld.bo.Media;
import com.valdafen.android.runtheworld.ws.CategoriesWS;
import com.valdafen.android.runtheworld.ws.CityNearestWS;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryActivity extends RtwBaseActivity {

    private ListView listView1;
    private List<CategoryBO> categoryList;

    private LinearLayout cityNearest;
    TextView cityId, name, description, image_main_copyright;
    ImageView cityImage;

    private CategoryAdapter categoryAdapter;

    @Override
    public void onResume() {
        super.onResume();

        // Reads the offline JSON stored under OFFLINE_PATHS_JSON; when nothing is stored, the
        // default has an empty Paths array, so the button is hidden.
        SharedPreferences sharedPref = PreferenceManager
                .getDefaultSharedPreferences(context.getApplicationContext());

        try {
            String strJson = sharedPref.getString(app.OFFLINE_PATHS_JSON, "{\"status\":\"OK\",\"Cities\":[], \"Paths\":[]}");
            JSONObject offlineJson = new JSONObject(strJson);
            JSONArray array = offlineJson.getJSONArray("Paths");
            // Example: a stored value with two paths shows the button; an empty array, a missing
            // Paths key or unparsable text hides it.
            if (array.length() > 0) {
                actionOffline.setVisibility(View.VISIBLE);
            } else {
                actionOffline.setVisibility(View.GONE);
            }
        } catch(JSONException e) {
            actionOffline.setVisibility(View.GONE);
        }
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        doubleConfirm = true;
		setContentView(R.layout.activity_categories);
        image_main_copyright = (TextView) findViewById(R.id.image_main_copyright);

        actionBack.setVisibility(View.GONE);

        actionOffline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Passes the OFFLINE_BUTTON code rather than an HTTP status, through the same
                // handler used for failed requests.
                ConnectionErrorGoOffline(OFFLINE_BUTTON);
            }
        });

        categoryList = new ArrayList<CategoryBO>();

		listView1 = (ListView) findViewById(R.id.categoryList);

        // The adapter starts with an empty list so the view can render before the categories
        // request returns.
        categoryAdapter = new CategoryAdapter(context, categoryList);
        listView1.setAdapter(categoryAdapter);

        cityNearest = (LinearLayout) findViewById(R.id.cityNearest);
        // Hidden until the nearest-city request answers.
        cityNearest.setVisibility(View.GONE);
        cityNearest.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // cityId is assigned below, before any click can happen; its text stays empty
                // until a city arrives, and an empty id opens nothing.
                String s = cityId.getText().toString();
                if (!s.isEmpty()) {
                    Intent intent = new Intent(getApplication(), PathsActivity.class);
                    intent.putExtra("cityId", s);
                    startActivity(intent);
                }
            }
        });

        cityId = (TextView) findViewById(R.id.twCityId);
        name = (TextView) findViewById(R.id.twCityName);
        description = (TextView) findViewById(R.id.twCityDescription);
        cityImage = (ImageView) findViewById(R.id.cityImage);


        // Both requests use the language of the current login, read through getLoginBO so the
        // stored offline login is used when none is in memory.
        CategoriesWS serviceTask1 = new CategoriesWS(app, context, app.getLoginBO().language, "C");
        serviceTask1.setOnCategoriesListener(new CategoriesWS.CategoriesListener() {

            @Override
            public void onCategoryList(List<CategoryBO> list, int code) {

                // On 200 the adapter's list is replaced by the returned one rather than copied
                // into the initial list, then the view is refreshed; the activity's categoryList
                // keeps the old empty list.
                if (code == 200) {
                    categoryAdapter.categoryList = list;
                    categoryAdapter.notifyDataSetChanged();
                }
                else {
                    ConnectionErrorGoOffline(code);
                }
            }
        });

        serviceTask1.execute();

        // Uses the static position from the application object, which onCreate there resets to
        // null.
        CityNearestWS serviceTask = new CityNearestWS(app, context,  app.getLoginBO().language, app.position);
        serviceTask.setOnCityListener(new CityNearestWS.CityListener() {

            @Override
            public void onCityList(CityBO cityBO, int code) {


                if (code == 200) {

                    cityId.setText(cityBO.cityId);
                    name.setText(cityBO.name);
                    description.setText(cityBO.description);

                    for (Media m: cityBO.images) {
                        // Only images whose name contains _image1 are used; if several match, each
                        // targets the same ImageView, so the last request wins.
                        if (m.name.contains("_image1")) {

                            // filename is appended straight to baseUrl with no separator added; a
                            // failed load shows a bundled drawable instead.
                            GlideApp.with(context).load(app.baseUrl + m.filename)
                                    .error(R.drawable.rtw_ios_1024_notransp)
                                    .centerCrop()
                                    .into(cityImage);
                            if (m.description.contentEquals("null")) {
                                image_main_copyright.setVisibility(View.GONE);
                            } else {
                                image_main_copyright.setText(m.description);
                                image_main_copyright.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
                else {
                    ConnectionErrorGoOffline(code);
                }

                // Reached on both success and error, so after an error the panel appears with
                // empty fields and its click does nothing.
                cityNearest.setVisibility(View.VISIBLE);

            }
        });

        serviceTask.execute();
	}

    /**
     * Renders categories as rows; the request callback swaps categoryList, so getCount still
     * guards against null.
     */
    public class CategoryAdapter extends BaseAdapter {

        private LayoutInflater inflater = null;
        Context context;
        List<CategoryBO> categoryList;

        int[] imageId;

        public CategoryAdapter(Context context, List<CategoryBO> categoryList) {
            this.context = context;
            this.categoryList = categoryList;
            if (this.categoryList == null)
                this.categoryList = new ArrayList<>();
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            if (categoryList == null) {
                return 0;
            }
            return categoryList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position, not the CategoryBO.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public class Holder {
            TextView categoryId;
            TextView name;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new row is inflated on each call; convertView is not reused.
            Holder holder = new Holder();
            View rowView;

            rowView = inflater.inflate(R.layout.row_category_el, null);
            holder.categoryId = (TextView) rowView.findViewById(R.id.twCategoryId);
            holder.name = (TextView) rowView.findViewById(R.id.twCategoryName);

            rowView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    Intent intent = new Intent(getApplication(), CitiesActivity.class);
                    // Reads through the activity's categoryAdapter field, which is this adapter,
                    // so it sees the list current at click time.
                    intent.putExtra("categoryId", categoryAdapter.categoryList.get(position).categoryId);
                    intent.putExtra("categoryName", categoryAdapter.categoryList.get(position).name);

                    startActivity(intent);

                }
            });

            holder.categoryId.setText(categoryList.get(position).categoryId);
            holder.name.setText(categoryList.get(position).name);

            return rowView;
        }

    }
    public  void onDestroy() {

        super.onDestroy();
    }
}
