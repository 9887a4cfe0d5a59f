/*
 * Lists PathBO routes in a ListView, one row_path row per entry. Tapping a row opens
 * PathDetailActivity with that route's id and the current city. Each getView call inflates a fresh
 * row and fills a new Holder. pathList is public and is read on every call, and setCity replaces
 * the CityBO sent by later taps, so callers can change either between renders. The distance text
 * is parsed as a number and shown in metres below 1 and in kilometres from 1 up.
 */
package com.valdafen.android.runtheworld.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdafen.android.runtheworld.PathDetailActivity;
import com.valdafen.android.runtheworld.R;
import com.valdafen.android.runtheworld.bo.CityBO;
import com.valdafen.android.runtheworld.bo.PathBO;

import java.util.List;

public class PathAdapter extends BaseAdapter {
	int[] imageId;
	Context context;
	public List<PathBO> pathList;
	/**
	 * The city attached to every detail Intent; it is replaced through setCity.
	 */
	private CityBO cityBO;
	private LayoutInflater inflater=null;
	  public PathAdapter(Context context, List <PathBO> pathList, CityBO cityBO) {
	        this.context = context;
	        this.pathList = pathList;
	        this.cityBO = cityBO;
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
	public class Holder
    {
		public TextView pathId;
		public TextView name;
		public TextView description;
		public TextView km;
		public TextView distance;
		public ImageView imDistance;
    }
	/**
	 * Affects only taps made after the call, since each click listener reads cityBO when it fires.
	 */
	public void setCity(CityBO cityBO)
	{
		 this.cityBO = cityBO;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	/**
	 * Builds one row: it inflates the layout, finds its views, wires the click and fills the texts
	 * from pathList.get(position).
	 */
	public  View getView(final int position, View convertView, ViewGroup parent) {
   
            Holder holder=new Holder();
            View rowView;
           rowView = inflater.inflate(R.layout.row_path, null);
            
            holder.pathId=(TextView) rowView.findViewById(R.id.twPathId);
            holder.name=(TextView) rowView.findViewById(R.id.twPathName);
            holder.description=(TextView) rowView.findViewById(R.id.twPathDescription);
            holder.km=(TextView) rowView.findViewById(R.id.twPathKm);
            holder.distance=(TextView) rowView.findViewById(R.id.twPathDistance);
            holder.imDistance=(ImageView) rowView.findViewById(R.id.imPathDistance);
        
          
            // The listener captures the final position, so each row opens the route it was built
            // for, as long as pathList has not changed since.
            rowView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					 Intent intent = new Intent(context.getApplicationContext(), PathDetailActivity.class);       
					 // The Intent carries the route id under "pathId" and the parcelable city
					 // under "CityBO".
					 intent.putExtra("pathId", pathList.get(position).pathId);
					 intent.putExtra("CityBO", cityBO);
					 context.startActivity(intent);
					
				}
			});
            
            holder.pathId.setText(pathList.get(position).pathId);
            holder.name.setText(pathList.get(position).name);
            holder.description.setText(pathList.get(position).shortDescription);
            // km is already a String; concatenating "" turns a null km into the text "null"
            // instead of passing null to setText.
            holder.km.setText(pathList.get(position).km + "");
            try
            {
                // Example: "0.45" is below 1, so it becomes 450 and shows "450 mt". "3.7" shows "4
                // km", because %.0f rounds to a whole number.
                double distance = Double.parseDouble(pathList.get(position).distance);
                if (distance < 1)
                {
                    distance = distance * 1000;
                    holder.distance.setText(String.format("%.0f mt", distance));
                }
                else
                {
                    holder.distance.setText(String.format("%.0f km", distance));
                }

            }
            catch (Exception ex)
            {
                // Any failure, such as a null or non-numeric distance making parseDouble throw,
                // shows "- km".
                holder.distance.setText("- km");
            }
            return rowView;
    }

}
