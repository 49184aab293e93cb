/*
 * Stand-in for Google Play services (sign-in and game servers are not rebuilt here): a Google+
 * person, derived from a Google account of the device: an id, the display name from the account
 * name, given and family name where that name has two parts, and the app's own icon as image.
 */
package com.google.android.gms.plus.model.people;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;

import java.util.Locale;

public class Person {

	/** getObjectType() of a person (not a page). */
	private static final int OBJECT_TYPE_PERSON = 0;
	/** getGender() when the gender is not known, which is always so for an account. */
	private static final int GENDER_OTHER = 2;

	public static class Name {

		private final String mGivenName;
		private final String mFamilyName;

		private Name(String givenName, String familyName) {
			mGivenName = givenName;
			mFamilyName = familyName;
		}

		public String getGivenName() {
			return mGivenName;
		}

		public String getFamilyName() {
			return mFamilyName;
		}
	}

	public static class Image {

		private final String mUrl;

		private Image(String url) {
			mUrl = url;
		}

		public boolean hasUrl() {
			return mUrl != null;
		}

		public String getUrl() {
			return mUrl;
		}
	}

	private final String mId;
	private final String mDisplayName;
	private final Name mName;
	private final Image mImage;
	private final String mLanguage;

	public Person(String id, String displayName, Name name, Image image, String language) {
		mId = id;
		mDisplayName = displayName;
		mName = name;
		mImage = image;
		mLanguage = language;
	}

	/** The person of a device account ("jane.doe@example.com" shows as "jane.doe"). */
	public static Person of(Context context, Account account) {
		String displayName = account.name.split("@")[0];
		String[] parts = displayName.trim().split("\\s+");
		Name name = parts.length == 2 ? new Name(parts[0], parts[1]) : null;
		String icon = ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + context.getApplicationInfo().icon;
		String id = Long.toString(account.name.hashCode() & 0xffffffffL);
		return new Person(id, displayName, name, new Image(icon), Locale.getDefault().getLanguage());
	}

	public String getId() {
		return mId;
	}

	public String getDisplayName() {
		return mDisplayName;
	}

	public int getGender() {
		return GENDER_OTHER;
	}

	/** An account has no profile page. */
	public String getUrl() {
		return null;
	}

	public int getObjectType() {
		return OBJECT_TYPE_PERSON;
	}

	public int getCircledByCount() {
		return 0;
	}

	public boolean isPlusUser() {
		return true;
	}

	public boolean isVerified() {
		return false;
	}

	public String getLanguage() {
		return mLanguage;
	}

	public boolean hasImage() {
		return mImage != null;
	}

	public Image getImage() {
		return mImage;
	}

	public boolean hasName() {
		return mName != null;
	}

	public Name getName() {
		return mName;
	}

	@Override
	public String toString() {
		return "Person{Id=" + mId + ", DisplayName=" + mDisplayName + "}";
	}
}
