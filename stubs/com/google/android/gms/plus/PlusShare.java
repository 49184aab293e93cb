/*
 * Stand-in for Google+ sharing (the Google+ app is not rebuilt here): the share intent carries the
 * post's values as extras, and a post opened from Google+ hands the game its content deep link id
 * under the same extra ("deep_link_id").
 */
package com.google.android.gms.plus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.plus.model.people.Person;

import java.util.ArrayList;
import java.util.List;

/**
 * Builder fills one ACTION_SEND text/plain intent in place, so a repeated setter call overwrites
 * its earlier extra, and getIntent returns that same intent rather than a copy.
 */
public class PlusShare {

	private static final String EXTRA_DEEP_LINK_ID = "deep_link_id";
	private static final String EXTRA_CONTENT_URL = "content_url";
	private static final String EXTRA_CALL_TO_ACTION_LABEL = "call_to_action_label";
	private static final String EXTRA_CALL_TO_ACTION_URL = "call_to_action_url";
	private static final String EXTRA_CALL_TO_ACTION_DEEP_LINK_ID = "call_to_action_deep_link_id";
	private static final String EXTRA_SENDER_ID = "sender_id";
	private static final String EXTRA_RECIPIENT_IDS = "recipient_ids";

	public static Person createPerson(String id, String displayName) {
		return new Person(id, displayName, null, null, null);
	}

	public static String getDeepLinkId(Intent intent) {
		return intent.getStringExtra(EXTRA_DEEP_LINK_ID);
	}

	public static class Builder {

		private final Intent mIntent = new Intent(Intent.ACTION_SEND).setType("text/plain");

		public Builder(Activity activity) {
		}

		public Builder addCallToAction(String label, Uri url, String deepLinkId) {
			mIntent.putExtra(EXTRA_CALL_TO_ACTION_LABEL, label)
				.putExtra(EXTRA_CALL_TO_ACTION_URL, url.toString())
				.putExtra(EXTRA_CALL_TO_ACTION_DEEP_LINK_ID, deepLinkId);
			return this;
		}

		public Builder setContentDeepLinkId(String deepLinkId) {
			mIntent.putExtra(EXTRA_DEEP_LINK_ID, deepLinkId);
			return this;
		}

		public Builder setContentUrl(Uri url) {
			mIntent.putExtra(EXTRA_CONTENT_URL, url.toString());
			return this;
		}

		public Builder setRecipients(Person sender, List<Person> recipients) {
			ArrayList<String> ids = new ArrayList<String>();
			for (Person person : recipients) {
				ids.add(person.getId());
			}
			if (sender != null) {
				mIntent.putExtra(EXTRA_SENDER_ID, sender.getId());
			}
			mIntent.putStringArrayListExtra(EXTRA_RECIPIENT_IDS, ids);
			return this;
		}

		public Builder setText(CharSequence text) {
			mIntent.putExtra(Intent.EXTRA_TEXT, text);
			return this;
		}

		public Intent getIntent() {
			return mIntent;
		}
	}
}
