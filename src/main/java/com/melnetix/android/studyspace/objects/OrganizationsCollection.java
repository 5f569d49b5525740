/*
 * Turns an array of {"organization": {...}} elements into Group objects flagged as organizations.
 * They are collected in one list that parsing and the setter only ever append to.
 */
package com.melnetix.android.studyspace.objects;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrganizationsCollection {

	private List<Group> organizationsList = new ArrayList<Group>();

	public List<Group> getOrganizationsList() {
		return organizationsList;
	}

	public void setOrganizationsList(List<Group> organizationsList) {
		// Appends rather than replaces, so calling it after a parse keeps the parsed entries.
		this.organizationsList.addAll(organizationsList);
	}

	public OrganizationsCollection parseJsonArray(JSONArray array) {
		if (array.length() > 0) {

			try {
				// A JSONException on any element, such as one lacking the "organization" wrapper,
				// ends the loop, and organizations added before it stay in the list.
				for (int i = 0; i < array.length(); i++) {
					JSONObject orgObject = array.getJSONObject(i)
							.getJSONObject("organization");

					Group org = new Group();
					// Every entry is flagged as an organization unconditionally, unlike
					// GroupsCollection, which sets the flag from the request path.
					org.setOrganization(true);
					org.setId(orgObject.optInt("id"));
					org.setName(orgObject.optString("name"));
					org.setDescription(orgObject.optString("description"));
					org.setSubdomain(orgObject.optString("subdomain"));
					org.setEmail(orgObject.optString("email"));
					org.setGroupsCount(orgObject.optInt("groups_count"));
					org.setCreatedAt(orgObject.optString("created_at"));
					org.setUpdatedAt(orgObject.optString("updated_at"));
					org.setPhone(orgObject.optString("phone"));
					org.setWebsite(orgObject.optString("website"));
					org.setApprovedAt(orgObject.optString("approved_at"));
					org.setApprovedBy(orgObject.optInt("approved_by"));
					org.setBookCreator(orgObject.optBoolean("book_creator"));
					org.setPicture(orgObject.optString("picture"));
					org.setMembersCount(orgObject.optInt("members_count"));
					org.setIsMine(orgObject.optString("is_mine"));
					organizationsList.add(org);

				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		return this;
	}
}
