/*
 * Holds one developer's profile as plain mutable fields, each read and written through its own
 * getter and setter with no checks, conversion or derived values, so whatever a caller sets is
 * returned unchanged.
 */
package com.adventnet.zoho.platform.dao;

import java.util.Date;
import java.util.List;

public class DeveloperInfo {

	/**
	 * Every flag starts false, so a new instance reports a non-developer with hidden email and
	 * chat off until the setters say otherwise.
	 */
	private boolean isDeveloper = false;

	private String displayName = null;

	private String aboutMe = null;

	private String emailId = null;

	private boolean isEmailVisible = false;

	private boolean isChatEnabled = false;

	private String companyName = null;

	private String wikiUrl = null;

	private String websiteUrl = null;

	private String phoneNo = null;

	private String timeZone = null;

	/**
	 * Boxed, so an unset value stays null, and unboxing it into a primitive long would throw
	 * NullPointerException; userid below uses -1 instead.
	 */
	private Long zuid = null;

	private long userid = -1;

	private String ownername = null;

	/**
	 * Like userid and category, -1 marks a value not yet set, which a caller must tell apart from
	 * a real zero count.
	 */
	private long appscount = -1;

	private long installscount = -1;

	/**
	 * Stored and returned as the same Date object, so changing the returned Date also changes this
	 * profile.
	 */
	private Date developersince = null;

	private long category = -1;

	/**
	 * Raw List with no element type, so reading an item needs a cast that is checked only at run
	 * time.
	 */
	private List professionalServices = null;

	private List masterSkillsets = null;

	private String country = null;

	public String getOwnername() {
		return ownername;
	}

	public void setOwnername(String ownername) {
		this.ownername = ownername;
	}

	public Long getZUID() {
		return zuid;
	}

	public void setZUID(Long zuid) {
		this.zuid = zuid;
	}

	public long getUserID() {
		return userid;
	}

	public void setUserID(long userid) {
		this.userid = userid;
	}

	public boolean isDeveloper() {
		return isDeveloper;
	}

	public void setIsDeveloper(boolean isDeveloper) {
		this.isDeveloper = isDeveloper;
	}

	public long getAppscount() {
		return appscount;
	}

	public void setAppscount(long appscount) {
		this.appscount = appscount;
	}

	public long getInstallscount() {
		return installscount;
	}

	public void setInstallscount(long installscount) {
		this.installscount = installscount;
	}

	public Date getDevelopersince() {
		return developersince;
	}

	public void setDevelopersince(Date developersince) {
		this.developersince = developersince;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getAboutMe() {
		return aboutMe;
	}

	public void setAboutMe(String aboutMe) {
		this.aboutMe = aboutMe;
	}

	public String getEmailId() {
		return emailId;
	}

	public void setEmailId(String emailId) {
		this.emailId = emailId;
	}

	public boolean isEmailVisible() {
		return isEmailVisible;
	}

	public void setIsEmailVisible(boolean isEmailVisible) {
		this.isEmailVisible = isEmailVisible;
	}

	public boolean isChatEnabled() {
		return isChatEnabled;
	}

	public void setIsChatEnabled(boolean isChatEnabled) {
		this.isChatEnabled = isChatEnabled;
	}

	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public String getWikiUrl() {
		return wikiUrl;
	}

	public void setWikiUrl(String wikiUrl) {
		this.wikiUrl = wikiUrl;
	}

	public String getWebsiteUrl() {
		return websiteUrl;
	}

	public void setWebsiteUrl(String websiteUrl) {
		this.websiteUrl = websiteUrl;
	}

	public String getPhoneNo() {
		return phoneNo;
	}

	public void setPhoneNo(String phoneNo) {
		this.phoneNo = phoneNo;
	}

	public String getTimeZone() {
		return timeZone;
	}

	public void setTimeZone(String timeZone) {
		this.timeZone = timeZone;
	}

	public long getCategory() {
		return category;
	}

	public void setCategory(long category) {
		this.category = category;
	}

	/**
	 * Returns the stored list itself, not a copy, so edits made through it show up here; it is
	 * null until a list is set.
	 */
	public List getProfessionalServices() {
		return professionalServices;
	}

	public void setProfessionalServices(List professionalServices) {
		this.professionalServices = professionalServices;
	}

	public List getMasterSkillsets() {
		return masterSkillsets;
	}

	/**
	 * Keeps the caller's list reference, so later changes the caller makes to that list are seen
	 * here too.
	 */
	public void setMasterSkillsets(List masterSkillsets) {
		this.masterSkillsets = masterSkillsets;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

}
