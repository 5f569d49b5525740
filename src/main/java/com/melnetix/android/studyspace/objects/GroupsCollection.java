/*
 * Builds two lists of Group from a groups listing reply: entries under "groups" and, when the key
 * is present, entries under "unapproved_groups". parseJson records whether the request path was
 * the organizations listing, and parseObjects stamps that flag on every Group it creates, so the
 * flag must be set before parsing starts. Both lists only grow, because parsing and the setters
 * append and never clear.
 */
package com.melnetix.android.studyspace.objects;

import com.melnetix.android.studyspace.api.studyspace.StudySpaceApiConstants;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupsCollection implements StudySpaceApiConstants{

	private ArrayList<Group> groups = new ArrayList<Group>();
	private ArrayList<Group> unApprovedGroups = new ArrayList<Group>();
	private boolean isOrganization;

	public ArrayList<Group> getGroups() {
		return groups;
	}

	public ArrayList<Group> getUnApprovedGroups() {
		return unApprovedGroups;
	}

	public void setGroups(List<Group> groupsList) {
		groups.addAll(groupsList);
	}

	public void setUnApprovedGroups(List<Group> groupsList) {
		unApprovedGroups.addAll(groupsList);
	}

	public GroupsCollection parseJson(JSONObject object, String method){
		
		// Exact string match: "/organizations.json" sets true, and any other path, including one
		// with a query string, sets false.
		isOrganization = method.equals("/organizations.json");
		
		try {
			// A missing "groups" key throws here, which skips the unapproved list as well.
			JSONArray array = object.getJSONArray("groups");
			if(array.length()>0){
				this.parseObjects(array, groups, "group");
			}
			
			if (object.has("unapproved_groups")) {
				JSONArray unapprovedGroups = object.getJSONArray("unapproved_groups");
				if (unapprovedGroups.length() > 0) {
					this.parseObjects(unapprovedGroups, unApprovedGroups, "unapproved_group");
				}				
			}			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return this;
	}

	private void parseObjects(JSONArray array, ArrayList<Group> groupsList, String objectName) throws JSONException{
		// Each element wraps its data under objectName, for example {"group": {...}}. A
		// JSONException on any element ends the loop, and groups already added stay in the list.
		for(int i=0;i<array.length();i++){
			JSONObject grp = array.getJSONObject(i).getJSONObject(objectName);
			Group group = new Group();
			
			group.setOrganization(isOrganization);
			group.setId(grp.optInt("id"));
			group.setName(grp.optString("name"));
			group.setDescription(grp.optString("description"));
			group.setOrganizationId(grp.optInt("organization_id"));
			group.setEmail(grp.optString("email"));
			group.setMembersCount(grp.optInt("members_count"));
			group.setCreatedAt(grp.optString("created_at"));
			group.setUpdatedAt(grp.optString("updated_at"));
			group.setSurveysCount(grp.optInt("surveys_count"));
			group.setApprovedAt(grp.optString("approved_at"));
			group.setApprovedBy(grp.optInt("approved_by"));
			group.setPicture(grp.optString("picture"));
			group.setGroupMembersCount(grp.optInt("group_members_count"));
			group.setRequestsCount(grp.optInt("requests_count"));
			group.setIsMine(grp.optString("is_mine"));
			// 1 = approved, 2 = not approved
			group.setIsApproved(grp.optString("is_approved").equals("yes") ? 1 : 2);
			group.setGroupLeadersCount(grp.optInt("group_leaders_count"));
			
			groupsList.add(group);							
		}
	}
}
