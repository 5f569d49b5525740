/*
 * Parses one organization's detail reply into a Group for the organization plus lists of its
 * groups and users. parseJsonObject fills organizationInfo first and then calls parseUsers and
 * parseGroups, which both copy its id into each entry, so that order must hold. The current user's
 * id, captured at construction, lets parseUsers mark the organization as led by that user. The two
 * lists are appended to, so parsing twice on one instance accumulates duplicates.
 */
package com.melnetix.android.studyspace.objects;

import com.melnetix.android.studyspace.helpers.PreferenceHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrganizationDetailsCollection {

	/**
	 * Replaced on every parse that finds "organization", while the two lists below keep growing.
	 */
	private Group organizationInfo;
	private List<Group> groupsInsideOrganization = new ArrayList<Group>();
	private List<GroupUser> usersInsideOrganization = new ArrayList<GroupUser>();
	/**
	 * Read once in the constructor, so a later change of the stored user id is not seen by this
	 * instance.
	 */
	private int currentUserId;
	public Group getOrganizationInfo() {
		return organizationInfo;
	}
	public void setOrganizationInfo(Group organizationInfo) {
		this.organizationInfo = organizationInfo;
	}
	public List<Group> getGroupsInsideOrganization() {
		return groupsInsideOrganization;
	}
	public void setGroupsInsideOrganization(List<Group> groupsInsideOrganization) {
		this.groupsInsideOrganization = groupsInsideOrganization;
	}
	public List<GroupUser> getUsersInsideOrganization() {
		return usersInsideOrganization;
	}
	public void setUsersInsideOrganization(
			List<GroupUser> usersInsideOrganization) {
		this.usersInsideOrganization = usersInsideOrganization;
	}
	
public OrganizationDetailsCollection() {
	// The preference store must hold a user id at construction time, because every users parse
	// compares against this value.
	currentUserId = Integer.valueOf(PreferenceHelper.getUserId());
}

	public OrganizationDetailsCollection parseJsonObject(JSONObject object){
		try{
			// A missing "organization" key throws here and leaves organizationInfo and both lists
			// unchanged.
			JSONObject orgObject = object.getJSONObject("organization");
			organizationInfo = new Group();
			organizationInfo.setId(orgObject.optInt("id"));
			organizationInfo.setName(orgObject.optString("name"));
			organizationInfo.setDescription(orgObject.optString("description"));
			organizationInfo.setSubdomain(orgObject.optString("subdomain"));
			organizationInfo.setEmail(orgObject.optString("email"));
			organizationInfo.setGroupsCount(orgObject.optInt("groups_count"));
			organizationInfo.setCreatedAt(orgObject.optString("created_at"));
			organizationInfo.setUpdatedAt(orgObject.optString("updated_at"));
			organizationInfo.setPhone(orgObject.optString("phone"));
			organizationInfo.setWebsite(orgObject.optString("website"));
			organizationInfo.setApprovedAt(orgObject.optString("approved_at"));
			organizationInfo.setApprovedBy(orgObject.optInt("approved_by"));
			organizationInfo.setBookCreator(orgObject.optBoolean("book_creator"));
			organizationInfo.setAddress1(orgObject.optString("address1"));
			organizationInfo.setAddress2(orgObject.optString("address2"));
			organizationInfo.setCity(orgObject.optString("city"));
			organizationInfo.setState(orgObject.optString("state"));
			// Read as a number, so a non-numeric zipcode becomes 0.
			organizationInfo.setZipcode(orgObject.optInt("zipcode"));
			organizationInfo.setCountry(orgObject.optString("country"));
			organizationInfo.setPicture(orgObject.optString("picture"));
			
			
			// Users are parsed before groups. An error inside parseUsers skips the groups too,
			// though organizationInfo is already set.
			if(orgObject.has("users")){
				JSONArray users = orgObject.getJSONArray("users");
				parseUsers(users);
			}
			
			if(orgObject.has("groups")){
				JSONArray groups = orgObject.getJSONArray("groups");
				parseGroups(groups);
			}
			
		}catch (JSONException e) {
			e.printStackTrace();
		}
		return this;
	}

	public OrganizationDetailsCollection parseArray(JSONArray array){
		try {
			// Only the first element is used. An empty array throws, and the instance comes back
			// unchanged.
			return parseJsonObject(array.getJSONObject(0));
				
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return this;
	}
	
	private void parseGroups(JSONArray groups) throws JSONException{
		int count = groups.length();
		if(count >0){
			for (int i = 0; i < count; i++) {
				// Each element wraps its data under "group". A failure ends the loop, and groups
				// added earlier stay in the list.
				JSONObject grp = groups.getJSONObject(i).getJSONObject("group");
				
				Group group = new Group();
				// Only summary fields are copied, so description, email and dates stay unset for
				// these groups.
				group.setId(grp.optInt("id"));
				group.setName(grp.optString("name"));
				group.setMembersCount(grp.optInt("members_count"));
				group.setPicture(grp.optString("picture"));
				group.setGroupMembersCount(grp.optInt("group_members_count"));
				group.setRequestsCount(grp.optInt("requests_count"));
				group.setOrganizationId(organizationInfo.getId());
				groupsInsideOrganization.add(group);
				
			}
		}
	}
	
	private void parseUsers(JSONArray users) throws JSONException{
		int count= users.length();
		if(count>0){
			for(int i=0;i<count;i++){
				JSONObject usr = users.getJSONObject(i).getJSONObject("user");
				
				GroupUser grpUser = new GroupUser();
				grpUser.setUserId(usr.optInt("id"));
				grpUser.setUserName(usr.optString("user_name"));
				grpUser.setLinkToAvatar(usr.optString("link_to_avatar"));
				grpUser.setEmail(usr.optString("email"));
				// The id copied here is the one just set on organizationInfo, so it is 0 when the
				// reply has no id.
				grpUser.setOrganizationId(organizationInfo.getId());
				// the current user listed among the organization's users is its leader
				if(grpUser.getUserId()==currentUserId){
					organizationInfo.setIamLeader(true);
				}
				usersInsideOrganization.add(grpUser);
			}
		}
	}
}
