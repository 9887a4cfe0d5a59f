/*
 * Carries a category's id, name and description and lets it travel in Intents and Bundles through
 * Parcelable. writeToParcel and the private Parcel constructor must keep the same order,
 * categoryId, name, description, because a Parcel is read back by position. Equality is by
 * categoryId.
 */
package com.valdafen.android.runtheworld.bo;

import android.os.Parcel;
import android.os.Parcelable;

public final class CategoryBO implements Parcelable {
	public String categoryId, name, description;

	public CategoryBO(String categoryId, String name, String description) {
		this.categoryId=categoryId;
		this.name=name;
		this.description=description;
	}
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(categoryId);
		dest.writeString(name);
		dest.writeString(description);
	}

	public static final Parcelable.Creator<CategoryBO> CREATOR =
			new Parcelable.Creator<CategoryBO>() {
				@Override
				public CategoryBO createFromParcel(Parcel in) {
					return new CategoryBO(in);
				}

				@Override
				public CategoryBO[] newArray(int size) {
					return new CategoryBO[size];
				}
			};

	private CategoryBO(Parcel in) {
		categoryId = in.readString();
		name = in.readString();
		description = in.readString();
	}
	/**
	 * Takes a CategoryBO parameter, so it applies only where the static type is CategoryBO; calls
	 * through Object use Object.equals. A null argument gives false, and the argument's categoryId
	 * must be non-null.
	 */
	public boolean equals(CategoryBO category)
	{
		if (category == null) return false;
		return category.categoryId.equals(this.categoryId);
	}

}
