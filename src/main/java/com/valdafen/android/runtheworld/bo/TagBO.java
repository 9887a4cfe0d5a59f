/*
 * Carries a tag's id, name and description and parcels them in that order. CityBO relies on this
 * when it writes its tag list and reads it back through CREATOR. Equality is by id, with null
 * giving false.
 */
package com.valdafen.android.runtheworld.bo;

import android.os.Parcel;
import android.os.Parcelable;

public  class TagBO  implements Parcelable {
	public String id, name, description;
	public TagBO(String id, String name,String description)
	{
		this.id=id;
		this.name=name;
		this.description=description;
	}
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(name);
		dest.writeString(description);
	}

	public static final Parcelable.Creator<TagBO> CREATOR =
			new Parcelable.Creator<TagBO>() {
				@Override
				public TagBO createFromParcel(Parcel in) {
					return new TagBO(in);
				}

				@Override
				public TagBO[] newArray(int size) {
					return new TagBO[size];
				}
			};

	private TagBO(Parcel in) {
		id = in.readString();
		name = in.readString();
		description = in.readString();
	}
	public boolean equals(TagBO tag)
	{
		if (tag == null) return false;
		return tag.id.equals(this.id);
	}
}
