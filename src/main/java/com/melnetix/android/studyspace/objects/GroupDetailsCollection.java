/*
 * Turns a group-details JSON object into a Group record plus three lists of GroupUser: leaders,
 * approved members and unapproved members. parseJsonObject fills this instance in place and
 * returns it. It compares each leader with the stored current user id to mark whether the current
 * user leads the group. A JSONException at any point ends parsing there and keeps whatever was
 * already filled in.
 */
package com.melnetix.android.studyspace.objects;

import com.melnetix.android.studyspace.helpers.PreferenceHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupDetailsCollection {

    private Group info;

    /**
     * Start as empty lists, so the getters return non-null lists unless a setter is given null.
     * Parsing appends to these lists and never clears them.
     */
    private List<GroupUser> admins = new ArrayList<>();
    private List<GroupUser> members = new ArrayList<>();
    private List<GroupUser> unapprovedMembers = new ArrayList<>();

    /**
     * @return the info
     */
    public Group getInfo() {
        return info;
    }

    /**
     * @param info the info to set
     */
    public void setInfo(Group info) {
        this.info = info;
    }

    /**
     * @return the admins
     */
    public List<GroupUser> getAdmins() {
        return admins;
    }

    /**
     * @param admins the admins to set
     */
    public void setAdmins(List<GroupUser> admins) {
        this.admins = admins;
    }

    /**
     * @return the members
     */
    public List<GroupUser> getMembers() {
        return members;
    }

    /**
     * @param members the members to set
     */
    public void setMembers(List<GroupUser> members) {
        this.members = members;
    }

    public List<GroupUser> getUnapprovedMembers() {
        return unapprovedMembers;
    }

    public void setUnapprovedMembers(List<GroupUser> unapprovedMembers) {
        this.unapprovedMembers = unapprovedMembers;
    }


    /**
     * Calling this twice on one instance duplicates every user in the lists. The current user id
     * is read before any JSON access. If "group" is missing, info and the lists stay as they were.
     */
    public GroupDetailsCollection parseJsonObject(JSONObject jsonObject) {
        int currentUserId = Integer.valueOf(PreferenceHelper.getUserId());
        JSONObject grp;
        JSONArray jsonMembers;
        JSONArray unapprovedMem;
        try {
            grp = jsonObject.getJSONObject("group");
            info = new Group();
            info.setId(grp.optInt("id"));
            info.setName(grp.optString("name"));
            info.setDescription(grp.optString("description"));
            info.setOrganizationId(grp.optInt("organization_id"));
            info.setEmail(grp.optString("email"));
            info.setMembersCount(grp.optInt("members_count"));
            info.setCreatedAt(grp.optString("created_at"));
            info.setUpdatedAt(grp.optString("updated_at"));
            info.setSurveysCount(grp.optInt("surveys_count"));
            info.setZipcode(grp.optInt("zipcode"));
            info.setApprovedAt(grp.optString("approved_at"));
            info.setApprovedBy(grp.optInt("approved_by"));
            info.setCanJoin(grp.optBoolean("can_join"));
            info.setRequestsCount(grp.optInt("requests_count"));
            info.setPicture(grp.optString("picture"));
            info.setGroupMembersCount(grp.optInt("group_members_count"));
            info.setInvitationLink(grp.optString("invitation_link"));
            // A missing "group_members" key leaves the lists empty. An entry without a
            // "group_member" object throws and stops the loop, which also skips the leader count
            // and the unapproved members.
            if (grp.has("group_members")) {
                jsonMembers = grp.getJSONArray("group_members");
                if (jsonMembers.length() > 0) {
                    for (int i = 0; i < jsonMembers.length(); i++) {
                        JSONObject m = jsonMembers.getJSONObject(i).getJSONObject("group_member");
                        GroupUser groupUser = new GroupUser();
                        groupUser.setId(m.optInt("id"));
                        groupUser.setGroupId(m.optInt("group_id"));
                        groupUser.setUserId(m.optInt("user_id"));
                        groupUser.setLeader(m.optBoolean("leader"));
                        groupUser.setApprovedAt(m.optString("approved_at"));
                        groupUser.setApprovedBy(m.optInt("approved_by"));
                        groupUser.setUserName(m.optString("user_name"));
                        groupUser.setEmail(m.optString("email"));
                        groupUser.setLinkToAvatar(m.optString("link_to_avatar"));

                        // Leaders go into both admins and members. Example: three entries with one
                        // leader give one admin and three members, and the leader count becomes 1.
                        if (groupUser.isLeader()) {
                            admins.add(groupUser);
                            if (groupUser.getUserId() == currentUserId) {
                                info.setIamLeader(true);
                            }
                        }
                        members.add(groupUser);
                    }
                }
            }
            // Set after the member loop so it counts every leader just added, plus any admins
            // already in the list.
            info.setGroupLeadersCount(admins.size());
            if (grp.has("unapproved_members")) {
                unapprovedMem = grp.getJSONArray("unapproved_members");
                if (unapprovedMem.length() > 0) {
                    parseUnapproved(unapprovedMem);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * Each entry must wrap its fields in an "unapproved_member" object. Users here are flagged
     * unapproved and never go into admins or set the current user's leader flag, even when their
     * leader field is true.
     */
    private void parseUnapproved(JSONArray unapprovedMem) throws JSONException {
        int count = unapprovedMem.length();
        for (int i = 0; i < count; i++) {
            GroupUser user = new GroupUser();
            user.setUnApproved(true);
            JSONObject u = unapprovedMem.getJSONObject(i).getJSONObject("unapproved_member");
            user.setId(u.optInt("id"));
            user.setGroupId(u.optInt("group_id"));
            user.setUserId(u.optInt("user_id"));
            user.setLeader(u.optBoolean("leader"));
            user.setApprovedAt(u.optString("approved_at"));
            user.setApprovedBy(u.optInt("approved_by"));
            user.setUserName(u.optString("user_name"));
            user.setEmail(u.optString("email"));
            user.setLinkToAvatar(u.optString("link_to_avatar"));
            user.setUnApproved(true);
            unapprovedMembers.add(user);
        }
    }
}
