/*
 * Shows one city's header, logo and list of paths, fetched from web services. onCreate finds the
 * views and attaches an adapter, then updateCity requests the city named by the launching intent.
 * When that request succeeds, the callback fills the name, header image and logo and gives the
 * city to the adapter. Only then does it request the paths near ApplicationRTW.position, whose
 * result replaces the adapter's list. Any result other than 200 from either request goes to
 * ConnectionErrorGoOffline.
 */
package com.valdafen.android.runtheworld;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.valdafen.android.runtheworld.adapters.PathAdapter;
import com.valdafen.android.runtheworld.bo.CityBO;
import com.valdafen.android.runtheworld.bo.Media;
import com.valdafen.android.runtheworld.bo.PathBO;
import com.valdafen.android.runtheworld.ws.CityWS;
import com.valdafen.android.runtheworld.ws.PathsWS;

import java.util.ArrayList;
import java.util.List;

public class PathsActivity extends RtwBaseActivity{

    private List<PathBO> pathList;
    private CityBO cityBO;

    TextView name;
    ImageView cityLogo;
    private ListView listView1;
    private PathAdapter pathAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paths);
        // The views and the adapter are set up before updateCity, because its callback writes to
        // name, listView1 and pathAdapter.
        setCity();
        setPathList();
        updateCity();

    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The custom transition is applied after super.onBackPressed starts closing the activity.
        overridePendingTransition(R.anim.center_open,
                R.anim.center_close_card
        );
    }
    private void setCity() {
        name = (TextView) findViewById(R.id.cityname);
        cityLogo = (ImageView) findViewById(R.id.cityLogo);
    }

    private void updateCity () {
        // The launching intent must carry extras with a "cityId" key, and the language comes from
        // the stored login.
        CityWS cityWS = new CityWS(app,context,app.getLoginBO().language,getIntent().getExtras().getString("cityId"));
        cityWS.setOnCityListener(new CityWS.CityListener() {
            @Override
            public void onCityList(CityBO city, int errorCode) {
                if(errorCode == 200) {
                    cityBO = city;
                    // categoryId is taken from the launching intent, not from the city response.
                    cityBO.categoryId=getIntent().getExtras().getString("categoryId");
                    name.setText(city.name);
                    ViewGroup header = (ViewGroup) getLayoutInflater().inflate(R.layout.list_header_image, listView1, false);

                    ImageView cityImage = (ImageView) header.findViewById(R.id.cityImage);
                    TextView copyright = (TextView) header.findViewById(R.id.image_main_copyright);

                    // A new header is added each time this callback succeeds.
                    listView1.addHeaderView(header);

                    for (Media image : cityBO.images) {
                        if (image.name.contains("_image1")) {

                            GlideApp.with(context)
                                    .load(app.baseUrl+image.filename)
                                    .centerCrop()
                                    .into(cityImage);

                            if (image.description.contentEquals("null")) {
                                copyright.setVisibility(View.GONE);
                            } else {
                                copyright.setText(image.description);
                                copyright.setVisibility(View.VISIBLE);
                            }

                        } else if (image.name.contains("_imageLogo")) {

                            GlideApp.with(context)
                                    .load(app.baseUrl+image.filename)
                                    .centerInside()
                                    .into(cityLogo);
                        }


                    }
                    // The path request starts only after the city has loaded, because PathsWS is
                    // given cityBO, which stays null until this callback sets it.
                    pathAdapter.setCity(cityBO);
                    updatePathList();

                }
                else{
                    ConnectionErrorGoOffline(errorCode);
                }
            }
        });
        cityWS.execute();
    }

    private void setPathList()
    {
        pathList=new ArrayList<PathBO>();
        listView1 = (ListView) findViewById(R.id.pathList);
        // cityBO is still null at this point; the city callback supplies it later through setCity.
        pathAdapter = new PathAdapter(context,pathList,cityBO);
        listView1.setAdapter(pathAdapter);
    }

    private void updatePathList() {
        // The position is read once, when the request is built.
        final LatLng position=ApplicationRTW.position;
        PathsWS pathsWS=new PathsWS(app,context,app.getLoginBO().language,cityBO,position);
        pathsWS.setOnPathsListener(new PathsWS.PathsListener() {
            @Override
            public void onPathList(List<PathBO> pathList, int errorCode) {
                if(errorCode==200) {
                    // update adapter list
                    pathAdapter.pathList = pathList;
                    pathAdapter.notifyDataSetChanged();
                }else{
                    ConnectionErrorGoOffline(errorCode);
                }
            }
        });
        pathsWS.execute();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
