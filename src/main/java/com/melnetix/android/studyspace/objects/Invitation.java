/*
 * Holds one group invitation and builds it from JSON with the static parseJsonObject, which reads
 * flat keys and maps absent values to defaults.
 */
package com.melnetix.android.studyspace.objects;

import org.json.JSONObject;

public class Invitation {

	private int id;
	private int groupId;
	private int organizationId;
	private String ticket;
	private int leader;
	
	public static Invitation parseJsonObject(JSONObject jsonObject){
		Invitation invitation = new Invitation();
		// Missing numeric keys read as 0 and missing strings as empty, so an absent id or group_id
		// cannot be told apart from 0.
		invitation.setId(jsonObject.optInt("id"));
		invitation.setGroupId(jsonObject.optInt("group_id"));
		invitation.setTicket(jsonObject.optString("ticket"));
		invitation.setLeader(jsonObject.optInt("leader"));
		
		// -1 marks a missing organization
		if ("null".equals(jsonObject.optString("organization_id")) || "".equals(jsonObject.optString("organization_id")))
		{
			// Both JSON null (read as the text "null") and an absent key (read as "") land here. A
			// value such as 12 goes to the else branch and is stored as 12.
			invitation.setOrganizationId(-1);
		}
		else
		{
			invitation.setOrganizationId(jsonObject.optInt("organization_id"));
		}
		return invitation;
	}
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getGroupId() {
		return groupId;
	}
	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}
	public int getOrganizationId() {
		return organizationId;
	}
	public void setOrganizationId(int organizationId) {
		this.organizationId = organizationId;
	}
	public String getTicket() {
		return ticket;
	}
	public void setTicket(String ticket) {
		this.ticket = ticket;
	}
	public int getLeader() {
		return leader;
	}
	public void setLeader(int leader) {
		this.leader = leader;
	}
	
	
}
