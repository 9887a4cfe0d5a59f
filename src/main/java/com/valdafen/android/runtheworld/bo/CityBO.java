/*
 * Holds a city with its tags, images and route count, and passes it between screens through
 * Parcelable, as PathAdapter does when opening a route. Both sides use one order: the four
 * strings, then the tag list, then routes, then the image list. Moving a field on one side only
 * would misread everything after it.
 */
package com.valdafen.android.runtheworld.bo;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class CityBO implements Parcelable {
	public String cityId, name, description, categoryId;
	public int routes;
	public List<TagBO> tags;
	public List<Media> images;
	public CityBO(String cityId, String name, String description, int routes) {
		this.cityId=cityId;
		this.name=name;
		this.description=description;
		this.routes=routes;
		// New cities start with empty, growable lists and an empty categoryId, so writeTypedList
		// gets non-null lists.
		this.tags=new ArrayList<TagBO>();
		this.images=new ArrayList<Media>();
		this.categoryId = "";
	}
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(cityId);
		dest.writeString(name);
		dest.writeString(description);
		dest.writeString(categoryId);
		// The tag list is written before routes; the reader mirrors this position.
		dest.writeTypedList(tags);
		dest.writeInt(routes);
		dest.writeTypedList(images);
	}

	public static final Parcelable.Creator<CityBO> CREATOR =
			new Parcelable.Creator<CityBO>() {
				@Override
				public CityBO createFromParcel(Parcel in) {
					return new CityBO(in);
				}

				@Override
				public CityBO[] newArray(int size) {
					return new CityBO[size];
				}
			};

	private CityBO(Parcel in) {
		cityId = in.readString();
		name = in.readString();
		description = in.readString();
		categoryId = in.readString();
		// After unparcelling, tags and images are fixed-size lists from Arrays.asList. Adding or
		// removing throws UnsupportedOperationException, though elements can be replaced.
		tags = Arrays.asList(in.createTypedArray(TagBO.CREATOR));
		routes = in.readInt();
		images = Arrays.asList(in.createTypedArray(Media.CREATOR));
		
	}

	/**
	 * A null argument gives false; otherwise cities match by cityId, which must be non-null on the
	 * argument.
	 */
	public boolean equals(CityBO city)
	{
		if (city == null) return false;
		return city.cityId.equals(this.cityId);
	}
}
