/*
 * Carries one membership record as plain fields with getters and setters; nothing is parsed,
 * checked or derived, and fields never set keep 0, false or null.
 */
package com.melnetix.android.studyspace.objects;

/**
 * A member of a group, or an admin of an organization.
 */
public class GroupUser {
    /**
     * Separate from userId; the class does not relate the two.
     */
    private int id;
    /**
     * groupId and organizationId are both kept; the class does not require only one of them to be
     * non-zero.
     */
    private int groupId;
    private int userId;
    private int organizationId;
    /**
     * leader, unApproved and newMember are separate flags; setting one does not change another.
     */
    private boolean leader;
    /**
     * approvedAt is server text; Utils.convertTime formats it for display.
     */
    private String approvedAt;
    private int approvedBy;
    private String userName;
    private String email;
    /**
     * Stored as text only; no image is loaded here.
     */
    private String linkToAvatar;
    /**
     * unApproved is not derived from approvedAt or approvedBy; each one is set on its own.
     */
    private boolean unApproved;
    private boolean newMember;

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

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public int getOrganizationId() {
        return organizationId;
    }

    public void setOrganizationId(int organizationId) {
        this.organizationId = organizationId;
    }

    public boolean isLeader() {
        return leader;
    }

    public void setLeader(boolean leader) {
        this.leader = leader;
    }

    public String getApprovedAt() {
        return approvedAt;
    }

    public void setApprovedAt(String approvedAt) {
        this.approvedAt = approvedAt;
    }

    public int getApprovedBy() {
        return approvedBy;
    }

    public void setApprovedBy(int approvedBy) {
        this.approvedBy = approvedBy;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getLinkToAvatar() {
        return linkToAvatar;
    }

    public void setLinkToAvatar(String linkToAvatar) {
        this.linkToAvatar = linkToAvatar;
    }

    public boolean isUnApproved() {
        return unApproved;
    }

    public void setUnApproved(boolean unApproved) {
        this.unApproved = unApproved;
    }

    public boolean isNewMember() {
        return newMember;
    }

    public void setNewMember(boolean newMember) {
        this.newMember = newMember;
    }
}
