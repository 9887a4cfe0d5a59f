/*
 * Represents a user message with its author, a pathId and three moderation flags, and parcels it
 * for passing between components. The flags are Boolean objects that writeToParcel unboxes to 1 or
 * 0, so each must be non-null when the message is written; the reader rebuilds them as true or
 * false. Both sides use the order id, text, userId, userName, userBanned, banned, approved,
 * pathId.
 */
package com.valdafen.android.runtheworld.bo;

import android.os.Parcel;
import android.os.Parcelable;

public final class MessageBO implements Parcelable  {
	public String id, text, userId, userName, pathId;
	public Boolean userBanned;
	public Boolean banned;
	public Boolean approved;
	/**
	 * Note the parameter order: userName comes before userId. Both are Strings, so swapped
	 * arguments compile without error.
	 */
	public MessageBO(String id, String text, String userName, String userId, Boolean userBanned, Boolean banned, Boolean approved, String pathId) {
		this.id=id;
		this.text=text;
		this.userName=userName;
		this.userBanned = userBanned;
		this.banned =banned;
		this.approved=approved;
		this.pathId=pathId;
		this.userId=userId;
	}
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(text);
		dest.writeString(userId);
		dest.writeString(userName);
        dest.writeInt(userBanned ? 1 : 0);
        dest.writeInt(banned ? 1 : 0);
        dest.writeInt(approved ? 1 : 0);
        dest.writeString(pathId);
	}

	public static final Parcelable.Creator<MessageBO> CREATOR =
			new Parcelable.Creator<MessageBO>() {
				@Override
				public MessageBO createFromParcel(Parcel in) {
					return new MessageBO(in);
				}

				@Override
				public MessageBO[] newArray(int size) {
					return new MessageBO[size];
				}
			};

	private MessageBO(Parcel in) {
		id = in.readString();
        text = in.readString();
        userId = in.readString();
        userName = in.readString();
		userBanned = (in.readInt() == 1 ? true : false);
		banned = (in.readInt() == 1 ? true : false);
		approved = (in.readInt() == 1 ? true : false);
		pathId = in.readString();

	}
	/**
	 * A null argument gives false; otherwise messages match by id, which must be non-null on the
	 * argument.
	 */
	public boolean equals(MessageBO message)
	{
		if (message == null) return false;
		return message.id.equals(this.id);
	}

}
