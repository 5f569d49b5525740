/*
 * Turns a server reply holding a "group" object into a Group, which the getter returns afterwards.
 * parseJsonObject returns the same instance, so a caller can parse and read in one chain.
 */
package com.melnetix.android.studyspace.objects;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupUpdateResponse {

	private Group updatedGroupData;

	public Group getUpdatedGroupData() {
		return updatedGroupData;
	}

	public GroupUpdateResponse parseJsonObject(JSONObject object) {
		try {
			// Throws when "group" is absent, so the caught exception leaves updatedGroupData at
			// its previous value, which is null on a fresh instance.
			JSONObject grp = object.getJSONObject("group");

			updatedGroupData = new Group();
			updatedGroupData.setApprovedAt(grp.optString("approved_at"));
			updatedGroupData.setApprovedBy(grp.optInt("approved_by"));
			updatedGroupData.setCreatedAt(grp.optString("created_at"));
			updatedGroupData.setDescription(grp.optString("description"));
			updatedGroupData.setEmail(grp.optString("email"));
			updatedGroupData.setId(grp.optInt("id"));
			updatedGroupData.setMembersCount(grp.optInt("members_count"));
			updatedGroupData.setName(grp.optString("name"));
			updatedGroupData.setOrganizationId(grp.optInt("organization_id"));
			updatedGroupData.setSurveysCount(grp.optInt("surveys_count"));
			updatedGroupData.setUpdatedAt(grp.optString("updated_at"));
		} catch (JSONException e) {

			e.printStackTrace();
		}

		return this;
	}
}
