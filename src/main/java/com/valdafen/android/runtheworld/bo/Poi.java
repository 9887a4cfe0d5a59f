/*
 * Holds a map point of interest with its media and mutable state flags. A new Poi starts with
 * showed and played false, toWalk 0.0 and no attached view. Equality is by id, with null giving
 * false.
 */
package com.valdafen.android.runtheworld.bo;

import android.view.View;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.List;

public class Poi {
	public LatLng position;
	public String id, name, description;
	public List<Media> media;
	public boolean  showed, played;
	public double toWalk;
	/**
	 * A View reference that stays null until a caller assigns one.
	 */
	public View llPoi;
	public boolean visible;
	public int type;
	public int toCheck;
	public Poi(LatLng position, String name, String description, String id, boolean visible, int type, int toCheck)
	{
		this.position=position;
		this.id = id;
		this.name=name;
		this.description=description;
		this.media = new ArrayList<Media>();
		this.showed = false;
		this.played = false;
		this.toWalk = 0.0;
		llPoi = null;
		this.visible = visible;
		this.type = type;
		this.toCheck = toCheck;
	}
	
	public boolean equals(Poi poi)
	{
		if (poi == null) return false;
		return poi.id.equals(this.id);
	}
}
