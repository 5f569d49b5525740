/*
 * Parses a flat array of recipient objects, without the "recipient" wrapper that
 * MessagesCollection expects, into a list that grows with each parse.
 */
package com.melnetix.android.studyspace.objects;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecipientsCollection {

	private List<Recipient> recipients = new ArrayList<Recipient>();

	public List<Recipient> getRecipients() {
		return recipients;
	}

	public RecipientsCollection parseJsonArray(JSONArray array) {
		try {
			// A JSONException on any element ends the loop, and recipients added earlier stay in
			// the list.
			for (int i = 0; i < array.length(); i++) {
				JSONObject object = array.getJSONObject(i);
				Recipient recipient = new Recipient();
				// Every field is set even when absent, so missing keys give 0 or an empty string.
				recipient.setId(object.optInt("id"));
				recipient.setCategory(object.optString("category"));
				recipient.setEmail(object.optString("email"));
				recipient.setImagePath(object.optString("image"));
				recipient.setImageIosPath(object.optString("image_ios"));
				recipient.setName(object.optString("name"));
				recipients.add(recipient);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return this;
	}
}
