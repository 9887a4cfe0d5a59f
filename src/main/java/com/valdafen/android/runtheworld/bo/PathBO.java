/*
 * Describes one route: its texts, length values, purchase, download and update dates, store
 * product id, map position with zoom, and an image list. The short constructor leaves the
 * descriptive texts empty while the long one fills them. Both turn the literal string "null" for
 * any of the three dates into an empty string. PathAdapter reads pathId, name, shortDescription,
 * km and distance from it.
 */
package com.valdafen.android.runtheworld.bo;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.List;

public final class PathBO {
	/**
	 * km and distance are kept as text. PathAdapter parses distance as a number and shows values
	 * under 1 in metres.
	 */
	public String pathId, name, description, shortDescription, km;
	public int poi;
	public String cityName,   bestMomentToRun, light, fountains, gettingThere, 
					remember, goFurther, hints, links, author, authorName, route, distance, buyDate, downloadDate, updateDate;
	public String storeProductId;
	public List<Media> images;
	public String cityId;
	public String pathTest;
	public LatLng position;
	public int zoom;
	public PathBO(String pathId, String name, String shortDescription, String description, String km, int poi, String distance, String buyDate, String downloadDate, String updateDate, String storeProductId,
				  double latitude, double longitude, int zoom, String cityId, String pathTest) {
		this.pathId=pathId;
		this.name=name;
		this.description=description;
		this.shortDescription=shortDescription;
		this.km=km;
		this.poi=poi;
		
		this.cityName="";
		this.bestMomentToRun="";
		this.light="";
		this.fountains="";
		this.gettingThere="";
		this.remember="";
		this.goFurther="";
		this.hints="";
		this.links="";
		this.author="";
		this.authorName="";
		this.route="";
		this.distance=distance;
		// Example: "null" becomes "", any other text is kept, and a real null stays null because
		// "null".equals(null) is false.
		this.buyDate=!"null".equals(buyDate) ? buyDate : "";
		this.downloadDate=!"null".equals(downloadDate) ? downloadDate : "";
		this.updateDate=!"null".equals(updateDate) ? updateDate : "";
		this.storeProductId = storeProductId;
		this.images=new ArrayList<Media>();

		// Latitude and longitude are combined into one LatLng here.
		this.position = new LatLng(latitude, longitude);
		this.zoom = zoom;
		this.cityId = cityId;
		this.pathTest = pathTest;
	}
	
	/**
	 * Every text is a String in a long positional list (route comes right after light), so
	 * arguments in the wrong order compile without error.
	 */
	public PathBO(String pathId, String name, String shortDescription, String description, String km, int poi, 
			String cityName, String bestMomentToRun, String light, String route, String fountains, String gettingThere,
			String remember, String goFurther, String hints, String links, String author, String authorName, String distance, String buyDate, String downloadDate, String updateDate,
				  String storeProductId, double latitude, double longitude, int zoom, String cityId, String pathTest) {
		this.pathId=pathId;
		this.name=name;
		this.description=description;
		this.shortDescription=shortDescription;
		this.km=km;
		this.poi=poi;
		
		this.cityName=cityName;
		this.bestMomentToRun=bestMomentToRun;
		this.light=light;
		this.route=route;
		this.fountains=fountains;
		this.gettingThere=gettingThere;
		this.remember=remember;
		this.goFurther=goFurther;
		this.hints=hints;
		this.links=links;
		this.author=author;
		this.authorName=authorName;
		this.distance=distance;
		this.buyDate=!"null".equals(buyDate) ? buyDate : "";
		this.downloadDate = !"null".equals(downloadDate) ? downloadDate : "";
		this.updateDate=!"null".equals(updateDate) ? updateDate : "";
		this.storeProductId = storeProductId;
		this.images=new ArrayList<Media>();
		this.position = new LatLng(latitude, longitude);
		this.zoom = zoom;
		this.cityId = cityId;
		this.pathTest = pathTest;
	}
	/**
	 * A null argument gives false; otherwise routes match by pathId, which must be non-null on the
	 * argument.
	 */
	public boolean equals(PathBO path)
	{
		if (path == null) return false;
		return path.pathId.equals(this.pathId);
	}

}
