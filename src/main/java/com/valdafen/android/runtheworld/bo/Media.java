/*
 * Passes a media item's four strings and type between components through a Parcel: writeToParcel
 * writes them in one fixed order, and CREATOR rebuilds an item with the private Parcel
 * constructor, which reads them back in that order.
 */
package com.valdafen.android.runtheworld.bo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable media item of a city, path or POI; type 2 is an image and type 3 an audio file.
 */
public class Media implements Parcelable {
	public String name, description, id, filename;
	public int type;
	public Media(String name, String description, String id, String filename, int type)
	{
		this.name=name;
		this.description=description;
		this.id=id;
		this.filename=filename;
		this.type=type;
	}
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(description);
		dest.writeString(id);
		dest.writeString(filename);
		dest.writeInt(type);
	}

	public static final Parcelable.Creator<Media> CREATOR =
			new Parcelable.Creator<Media>() {
				@Override
				public Media createFromParcel(Parcel in) {
					return new Media(in);
				}

				@Override
				public Media[] newArray(int size) {
					return new Media[size];
				}
			};

	/**
	 * Must read in the same order writeToParcel writes. A field added to only one of the two
	 * shifts every later value.
	 */
	private Media(Parcel in) {
		name = in.readString();
		description = in.readString();
		id = in.readString();
		filename = in.readString();
		type = in.readInt();
	}
}
