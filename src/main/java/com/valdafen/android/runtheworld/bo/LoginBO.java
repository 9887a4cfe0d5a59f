/*
 * Holds the signed-in user's session and profile values and passes them between components through
 * Parcelable. The two-argument constructor fills defaults, and the full one takes every profile
 * value; neither sets labels, which stays null until assigned. Both parcel sides share one field
 * order, with flagTester stored as an int and labels as JSON text. isPromotionActive decides from
 * codePromotion and dateTo whether a promotion is still running.
 */
package com.valdafen.android.runtheworld.bo;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class LoginBO implements Parcelable {
	public String userId, token, nickName, email, gender,city, language, um, profileStatus, activeOrderId, codePromotion, dateTo;
	public int level;
	public boolean flagTester;
	public JSONObject labels;
	/**
	 * Defaults: nickname "Anonimo", gender "M", language "en-GB", level 1, and all other strings
	 * empty, so every String written by writeToParcel is non-null.
	 */
	public LoginBO(String userId, String token)
	{
		this.userId = userId;
		this.token = token;
		this.nickName = "Anonimo";
		this.email = "";
		this.gender = "M";
		this.language="en-GB";
		this.um="";
		this.level= 1;
		this.city="";
		this.city="";
		this.flagTester = false;
		this.labels = null;
		this.profileStatus = "";
		this.activeOrderId = "";
		this.codePromotion = "";
		this.dateTo="";

		
	
	}
	public LoginBO(String userId, String token, String nickName, String email, String gender, String mLanguage, String mUm, int level, String city, boolean mFlagTester, String mProfileStatus, String activeOrderId, String mCodePromotion, String mDateTo)
	{
		this.userId = userId;
		this.token = token;
		this.nickName = nickName;
		this.email = email;
		this.gender = gender;
		this.language=mLanguage;
		this.um=mUm;
		this.level= level;
		this.city=city;
		this.flagTester = mFlagTester;
		this.labels = null;
		this.profileStatus = mProfileStatus;
		this.activeOrderId = activeOrderId;
		this.codePromotion = mCodePromotion;
		this.dateTo = mDateTo;
	
	}
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(userId);
		dest.writeString(token);
		dest.writeString(nickName);
		dest.writeString(email);
		dest.writeString(gender);
		dest.writeString(language);
		dest.writeString(um);
		dest.writeInt(level);
		dest.writeString(city);
		// Stored as 1 or 0; the reader treats only 1 as true.
		dest.writeInt(flagTester ? 1 : 0);
		// A null labels is written as a null string; on read, parsing it fails and the catch
		// restores null.
		dest.writeString(labels != null ? labels.toString() : null);
		// toString() requires profileStatus and activeOrderId to be non-null whenever the object
		// is parcelled.
		dest.writeString(profileStatus.toString());
        dest.writeString(activeOrderId.toString());
        dest.writeString(codePromotion);
        dest.writeString(dateTo);
	}

	public static final Parcelable.Creator<LoginBO> CREATOR =
			new Parcelable.Creator<LoginBO>() {
				@Override
				public LoginBO createFromParcel(Parcel in) {
					return new LoginBO(in);
				}

				@Override
				public LoginBO[] newArray(int size) {
					return new LoginBO[size];
				}
			};

	private LoginBO(Parcel in) {
		userId = in.readString();
        token = in.readString();
        nickName = in.readString();
        email = in.readString();
        gender = in.readString();
        language = in.readString();
        um = in.readString();
        level = in.readInt();
        city = in.readString();
        flagTester = (in.readInt() == 1 ? true : false);
        // Any failure to build the JSON, whether from null or malformed text, leaves labels null
        // instead of breaking unparcelling.
        try
        {
            labels = new JSONObject(in.readString());
        }
        catch (Exception ex)
        {
            labels = null;
        }

        profileStatus = in.readString();
        activeOrderId = in.readString();
        codePromotion = in.readString();
        dateTo = in.readString();

	}


    /**
     * True only when codePromotion is non-empty and dateTo parses as dd/MM/yyyy to a moment after
     * now. The parsed value is the start of that day, so the promotion ends as that day begins. A
     * null codePromotion or an unparseable dateTo throws, and the catch returns false.
     */
    public boolean isPromotionActive() {
	    try {
            if (codePromotion.isEmpty()) return false;
            SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy", Locale.ITALY);
            Date dDate = formatter.parse(dateTo);
            Date todayDate = new Date();
            return dDate.after(todayDate);
        }
        catch (Exception ex)
        {
            return false;
        }
    }
}
