/*
 * A plain data holder used for both groups and organizations: it has only fields with getters and
 * setters, with no parsing or checks. Every value is whatever the filling code set, and fields
 * that were never set keep the Java defaults of 0, false or null.
 */
package com.melnetix.android.studyspace.objects;

/**
 * One group or organization (isOrganization tells which). Filled by the group and organization
 * parsers and by GroupsTable.
 */
public class Group {
    /**
     * One class serves both kinds, so id is a group id or an organization id depending on
     * organization.
     */
    private int id;
    private String name;
    private String description;
    /**
     * Kept apart from id: it holds an organization's id and stays 0 when none was set.
     */
    private int organizationId;
    private String email;
    /**
     * membersCount, groupMembersCount and groupPresentMembersCount are separate fields; none is
     * derived from another, so each must be set on its own.
     */
    private int membersCount;
    /**
     * Times are kept as server text; Utils.convertTime or convertTimeToLong convert them when
     * needed.
     */
    private String createdAt;
    private String updatedAt;
    /**
     * surveysCount, requestsCount and groupsCount are counts as given, not computed from any list.
     */
    private int surveysCount;
    /**
     * approvedAt is text and isApproved is an int; the class does not keep the two in step.
     */
    private String approvedAt;
    private int approvedBy;
    /**
     * Kept as a string; this class never loads it.
     */
    private String picture;
    private int groupMembersCount;
    private int groupLeadersCount;
    private int groupPresentMembersCount;
    private int requestsCount;
    /**
     * isMine is a string, not a boolean, so callers compare its text; the class gives it no
     * meaning.
     */
    private String isMine;
    /**
     * An int rather than a boolean; the class attaches no meaning to its values.
     */
    private int isApproved;
    /**
     * The getter is isIamLeader, following the isX pattern used for boolean fields.
     */
    private boolean iamLeader;
    /**
     * Text only; no link or address is built from it here.
     */
    private String subdomain;
    private int groupsCount;
    private String phone;
    private String website;
    private boolean bookCreator;
    private String address1;
    private String address2;
    private String city;
    private String state;
    /**
     * Held as an int; 0 means no value was set.
     */
    private int zipcode;
    /**
     * Plain text, never checked against a country list.
     */
    private String country;
    /**
     * canJoin, bookCreator and iamLeader are flags stored as given; the class does not relate them
     * to one another.
     */
    private boolean canJoin;
    /**
     * The only way to tell an organization from a group; it defaults to false, so an object whose
     * filling code never sets it reads as a group.
     */
    private boolean organization;
    /**
     * Stored as given; nothing here builds the link from the id or the subdomain.
     */
    private String invitationLink;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getOrganizationId() {
        return organizationId;
    }

    public void setOrganizationId(int organizationId) {
        this.organizationId = organizationId;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public int getMembersCount() {
        return membersCount;
    }

    public void setMembersCount(int membersCount) {
        this.membersCount = membersCount;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public int getSurveysCount() {
        return surveysCount;
    }

    public void setSurveysCount(int surveysCount) {
        this.surveysCount = surveysCount;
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

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public int getGroupMembersCount() {
        return groupMembersCount;
    }

    public void setGroupMembersCount(int groupMembersCount) {
        this.groupMembersCount = groupMembersCount;
    }

    public int getGroupLeadersCount() {
        return groupLeadersCount;
    }

    public void setGroupLeadersCount(int groupLeadersCount) {
        this.groupLeadersCount = groupLeadersCount;
    }

    public void setGroupPresentMembersCount(int groupPresentMembersCount) {
        this.groupPresentMembersCount = groupPresentMembersCount;
    }

    public int getRequestsCount() {
        return requestsCount;
    }

    public void setRequestsCount(int requestsCount) {
        this.requestsCount = requestsCount;
    }

    public String getIsMine() {
        return isMine;
    }

    public void setIsMine(String isMine) {
        this.isMine = isMine;
    }

    public int getIsApproved() {
        return isApproved;
    }

    public void setIsApproved(int isApproved) {
        this.isApproved = isApproved;
    }

    public boolean isIamLeader() {
        return iamLeader;
    }

    public void setIamLeader(boolean iamLeader) {
        this.iamLeader = iamLeader;
    }

    public String getSubdomain() {
        return subdomain;
    }

    public void setSubdomain(String subdomain) {
        this.subdomain = subdomain;
    }

    public int getGroupsCount() {
        return groupsCount;
    }

    public void setGroupsCount(int groupsCount) {
        this.groupsCount = groupsCount;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public boolean isBookCreator() {
        return bookCreator;
    }

    public void setBookCreator(boolean bookCreator) {
        this.bookCreator = bookCreator;
    }

    public String getAddress1() {
        return address1;
    }

    public void setAddress1(String address1) {
        this.address1 = address1;
    }

    public String getAddress2() {
        return address2;
    }

    public void setAddress2(String address2) {
        this.address2 = address2;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public int getZipcode() {
        return zipcode;
    }

    public void setZipcode(int zipcode) {
        this.zipcode = zipcode;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public boolean isCanJoin() {
        return canJoin;
    }

    public void setCanJoin(boolean canJoin) {
        this.canJoin = canJoin;
    }

    public boolean isOrganization() {
        return organization;
    }

    public void setOrganization(boolean organization) {
        this.organization = organization;
    }

    public String getInvitationLink() {
        return invitationLink;
    }

    public void setInvitationLink(String invitationLink) {
        this.invitationLink = invitationLink;
    }
}
