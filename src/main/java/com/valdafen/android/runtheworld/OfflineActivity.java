/*
 * Lists the running paths stored on the device, with no network call, by scanning each
 * subdirectory of the app's internal files directory for a JSON file named after that directory.
 * onCreate first attaches an adapter to an empty list. updatePathList then builds a fresh list of
 * PathBO objects from each file's "properties" object and hands that list to the adapter. The
 * inner adapter inflates one row per path and shows its distance in metres or kilometres. Tapping
 * a row opens RunActivity with that path's id.
 */
package com.valdafen.android.runtheworld;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.flexbox.FlexboxLayout;
import com.valdafen.android.runtheworld.bo.CityBO;
import com.valdafen.android.runtheworld.bo.PathBO;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class OfflineActivity extends AppCompatActivity{

    private ApplicationRTW app;
    private Context context;

    /**
     * Replaced, not cleared, by updatePathList; the adapter holds its own reference to a list, so
     * each new list must also be assigned to the adapter.
     */
    private List<PathBO> pathList;
    private CityBO cityBO;

    LinearLayout cityView;
    TextView name;
    TextView description;
    FlexboxLayout tagArea;
    TextView cityId;
    TextView routes;
    private ListView listView1;
    private PathAdapter pathAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offline_paths);
        context=this;
        app = (ApplicationRTW) getApplication();

        // The adapter must exist before updatePathList runs, because updatePathList writes the
        // adapter's list and notifies it; reversing these two calls would use a null pathAdapter.
        setPathList();
        updatePathList();
    }


    /**
     * Binds the list view to an adapter over an empty list, so the screen shows no rows until
     * updatePathList supplies them.
     */
    private void setPathList()
    {
        pathList=new ArrayList<PathBO>();
        listView1 = (ListView) findViewById(R.id.pathList);
        pathAdapter = new PathAdapter(context,pathList);
        listView1.setAdapter(pathAdapter);
    }

    private void updatePathList() {
            // A new list on each call, so a repeated call does not add duplicate rows.
            pathList=new ArrayList<PathBO>();

        try{

            // Each subdirectory of the internal files directory is one stored path; plain files at
            // that level are skipped.
            File file = new File(context.getFilesDir().getAbsolutePath());
            for(File f:file.listFiles()) {
                // It's a directory
                if (f.isDirectory()) {
                    String pathId=f.getName();
                    // The directory name is the path id, and the data must sit inside that
                    // directory in a file with the same name plus .json, so directory 42 needs
                    // 42/42.json; a directory without that file is skipped.
                    File selectedfile=new File(f + "/" +  f.getName()+ ".json");
                    if(selectedfile.exists()) {
                        FileInputStream isPlaces = new FileInputStream(selectedfile);
                        InputStreamReader reader = new InputStreamReader(isPlaces, "UTF-8");


                        StringBuilder buf=null;
                        // Characters are appended while the reader reports it is ready; buf stays
                        // null if nothing is read, which leaves json as an empty string.
                        while(reader.ready()) {
                            if(buf==null)
                                buf=new StringBuilder();

                            // The file is UTF-8 text, read one decoded character at a time.
                            buf.append((char)reader.read());
                        }
                        reader.close();

                        String json="";
                        if(buf!=null)
                            json=buf.toString().replace("\n","");

                        // A read or parse failure here jumps to the outer catch, which ends the
                        // scan for all remaining directories; the list then keeps only the paths
                        // added before the failure.
                        JSONObject jsonObj = new JSONObject(json);
                        JSONObject jsonProperties;
                        // When the file has no "properties" object, a default with empty strings
                        // and zero numbers is used, so every getter in the PathBO constructor
                        // below finds its key.
                        try{
                            jsonProperties = jsonObj.getJSONObject("properties");
                        }catch (Exception e){
                            e.getStackTrace();
                            jsonProperties = new JSONObject("{" +
                                    "\"title\":\"\"," +
                                    "\"short_description\":\"\"," +
                                    "\"description\":\"\"," +
                                    "\"km\":\"\"," +
                                    "\"poi\":0," +
                                    "\"cityName\":\"\"," +
                                    "\"bestMomentToRun\":\"\"," +
                                    "\"light\":\"\"," +
                                    "\"route\":\"\"," +
                                    "\"fountains\":\"\"," +
                                    "\"gettingThere\":\"\"," +
                                    "\"remember\":\"\"," +
                                    "\"goFurther\":\"\"," +
                                    "\"hints\":\"\"," +
                                    "\"links\":\"\"," +
                                    "\"author\":\"\"," +
                                    "\"authorName\":\"\"," +
                                    "\"distance\":\"\"," +
                                    "\"buyDate\":\"\"," +
                                    "\"downloadDate\":\"\"," +
                                    "\"updateDate\":\"\"," +
                                    "\"storeProductId\":\"\"," +
                                    "\"pathLat\":0," +
                                    "\"pathLng\":0," +
                                    "\"pathZoom\":0," +
                                    "\"cityId\":\"\"," +
                                    "\"pathTest\":\"\"" +
                                    "}"
                            );
                        }
                        // If "properties" is present but lacks one of these keys, or holds a value
                        // of the wrong type, the getter throws, with the same effect as a parse
                        // failure.
                        PathBO pathBO = new PathBO(pathId,
                                jsonProperties.getString("title"),
                                jsonProperties.getString("short_description"),
                                jsonProperties.getString("description"),
                                jsonProperties.getString("km"),
                                jsonProperties.getInt("poi"),
                                jsonProperties.getString("cityName"),
                                jsonProperties.getString("bestMomentToRun"),
                                jsonProperties.getString("light"),
                                jsonProperties.getString("route"),
                                jsonProperties.getString("fountains"),
                                jsonProperties.getString("gettingThere"),
                                jsonProperties.getString("remember"),
                                jsonProperties.getString("goFurther"),
                                jsonProperties.getString("hints"),
                                jsonProperties.getString("links"),
                                jsonProperties.getString("author"),
                                jsonProperties.getString("authorName"),
                                jsonProperties.getString("distance"),
                                jsonProperties.getString("buyDate"),
                                jsonProperties.getString("downloadDate"),
                                jsonProperties.getString("updateDate"),
                                jsonProperties.getString("storeProductId"),
                                jsonProperties.getDouble("pathLat"),
                                jsonProperties.getDouble("pathLng"),
                                jsonProperties.getInt("pathZoom"),
                                jsonProperties.getString("cityId"),
                                jsonProperties.getString("pathTest")
                        );

                        pathList.add(pathBO);
                    }
                }
            }
        }catch (Exception e){
            e.getStackTrace();

        }
        // The adapter still holds the list created in setPathList, so it is pointed at the new
        // list before being notified.
        pathAdapter.pathList=pathList;
        pathAdapter.notifyDataSetChanged();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    /**
     * Row adapter over pathList; the activity replaces this list field directly and then calls
     * notifyDataSetChanged.
     */
    public class PathAdapter extends BaseAdapter {
        int[] imageId;
        private LayoutInflater inflater=null;
        Context context;
        List<PathBO> pathList;

        public PathAdapter(Context context, List <PathBO> pathList) {
            super();
            this.context = context;
            this.pathList = pathList;

            inflater = ( LayoutInflater )context.
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return pathList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, boxed as an Integer, not the PathBO at that position.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final Holder holder=new Holder();
            View rowView;
            // A new row is inflated on every call and convertView is not reused, so each row gets
            // a fresh Holder.
            rowView = inflater.inflate(R.layout.row_path, null);

            holder.pathId = (TextView) rowView.findViewById(R.id.twPathId);
            holder.name = (TextView) rowView.findViewById(R.id.twPathName);
            holder.description = (TextView) rowView.findViewById(R.id.twPathDescription);
            holder.km = (TextView) rowView.findViewById(R.id.twPathKm);
            holder.distance =(TextView) rowView.findViewById(R.id.twPathDistance);
            holder.imDistance=(ImageView)rowView.findViewById(R.id.imPathDistance);
            // The click handler captures position and opens RunActivity with that row's path id as
            // the "pathId" extra.
            rowView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent i = new Intent(getApplication(), RunActivity.class);
                    i.putExtra("pathId",pathList.get(position).pathId);
                    startActivity(i);
                }
            });

            holder.pathId.setText(pathList.get(position).pathId);
            holder.name.setText(pathList.get(position).name);
            holder.description.setText(pathList.get(position).description);
            // km is shown as stored, with no unit formatting.
            holder.km.setText(""+pathList.get(position).km);
            double distance=0;
            try {
                // distance is stored as a string; if it does not parse, it stays 0 and the row
                // shows "0 mt".
                distance = Double.parseDouble(pathList.get(position).distance);

            }catch(Exception e){
            e.getStackTrace();
            }
            // Values under 1 are shown as metres and all others as kilometres, each rounded to a
            // whole number: 0.45 gives "450 mt" and 2.3 gives "2 km". Because the test uses the
            // unrounded value, 0.9996 becomes 999.6 and shows as "1000 mt".
            if(distance<1){
                holder.distance.setText(String.format("%.0f mt",(distance)*1000));
            }
            else{
                holder.distance.setText(String.format("%.0f km",distance));
            }

            // the state view is never looked up in the row layout
            if(holder.state!=null)
                holder.state.setText("Downloaded");

            return rowView;
        }

        /**
         * Holds the views of one row; a new Holder is created on every getView call.
         */
        public class Holder
        {
            TextView pathId;
            TextView name;
            TextView description;
            ImageView imState;
            TextView state;
            TextView km;
            TextView distance;
            ImageView imDistance;
        }
    }
}
