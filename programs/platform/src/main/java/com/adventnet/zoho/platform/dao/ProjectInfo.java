package com.adventnet.zoho.platform.dao;

import java.io.File;

/**
 * Plain mutable holder for project, forum-response, search and request fields. Setters store
 * exactly what they are given, null included, with no checks. Several fields start with a non-null
 * default, so their getters never return null until a caller sets null.
 */
public class ProjectInfo {

	/**
	 * In addNewForum this becomes the forum post title and projectcate becomes the forum tags.
	 */
	private String projecttitle = null;
	private String projectcate = null;
	private String projectsubcate = null;
	private String recuritmenttype = "Project";
	private String projecttype = "Fixed Billing";
	private String projectfixed = null;
	/**
	 * Defaults to the literal "-Select-", not null, as does hrsweek; code reading these must
	 * handle that string.
	 */
	private String duration = "-Select-";
	private String hrsweek = "-Select-";
	private String hrsrate = null;
	/**
	 * Starts false.
	 */
	private boolean location = false;
	/**
	 * Starts as "United States" rather than null.
	 */
	private String country = "United States";
	private String zipcode = null;
	private String city = null;
	private String projectdesc = null;
	private String projecttimespan = null;
	private String projectbudget = null;
	private File projectsupdoc = null;
	private String projectcontactemail = null;
	private String responseTitle = null;
	private String responseContent = null;
	/**
	 * Kept as a String, but updateForumPost parses it with Long.valueOf. It must hold a decimal
	 * long there, or a NumberFormatException reaches the caller.
	 */
	private String forumTopicId = null;
	/**
	 * sendResponse compares this to "Public" and "Private". A null value makes that call throw,
	 * and it then returns null.
	 */
	private String responseBy = null;
	private String forumCategory = null;
	private String projectsupdocFileName = null;
    /**
     * Stays -1 until set, as does reqForumId.
     */
    private long reqAppId =-1;
    /**
     * getSearchResults runs the advanced search when this is non-null and the tag search when it
     * is null.
     */
    private String searchKey =null;
    private String searchCategory =null;
    private String reqStatus =null;
    private String developerName = null;
    private String reqReason = null;
    private long reqForumId = -1;
    /**
     * Default page values: 5 entries starting at index 1.
     */
    private int reqLimit = 5;
    private int reqStartIndex = 1;
    private String projectOwner=null;

	/**
	 * @return the projecttitle
	 */
	public String getProjecttitle() {
		return projecttitle;
	}
	/**
	 * @param projecttitle the projecttitle to set
	 */
	public void setProjecttitle(String projecttitle) {
		this.projecttitle = projecttitle;
	}
	/**
	 * @return the projectcate
	 */
	public String getProjectcate() {
		return projectcate;
	}
	/**
	 * @param projectcate the projectcate to set
	 */
	public void setProjectcate(String projectcate) {
		this.projectcate = projectcate;
	}
	/**
	 * @return the projectsubcate
	 */
	public String getProjectsubcate() {
		return projectsubcate;
	}
	/**
	 * @param projectsubcate the projectsubcate to set
	 */
	public void setProjectsubcate(String projectsubcate) {
		this.projectsubcate = projectsubcate;
	}
	/**
	 * @return the recuritmenttype
	 */
	public String getRecuritmenttype() {
		return recuritmenttype;
	}
	/**
	 * @param recuritmenttype the recuritmenttype to set
	 */
	public void setRecuritmenttype(String recuritmenttype) {
		this.recuritmenttype = recuritmenttype;
	}
	/**
	 * @return the projecttype
	 */
	public String getProjecttype() {
		return projecttype;
	}
	/**
	 * @param projecttype the projecttype to set
	 */
	public void setProjecttype(String projecttype) {
		this.projecttype = projecttype;
	}
	/**
	 * @return the projectfixed
	 */
	public String getProjectfixed() {
		return projectfixed;
	}
	/**
	 * @param projectfixed the projectfixed to set
	 */
	public void setProjectfixed(String projectfixed) {
		this.projectfixed = projectfixed;
	}
	/**
	 * @return the duration
	 */
	public String getDuration() {
		return duration;
	}
	/**
	 * @param duration the duration to set
	 */
	public void setDuration(String duration) {
		this.duration = duration;
	}
	/**
	 * @return the hrsweek
	 */
	public String getHrsweek() {
		return hrsweek;
	}
	/**
	 * @param hrsweek the hrsweek to set
	 */
	public void setHrsweek(String hrsweek) {
		this.hrsweek = hrsweek;
	}
	/**
	 * @return the hrsrate
	 */
	public String getHrsrate() {
		return hrsrate;
	}
	/**
	 * @param hrsrate the hrsrate to set
	 */
	public void setHrsrate(String hrsrate) {
		this.hrsrate = hrsrate;
	}
	/**
	 * @return the location
	 */
	public boolean getLocation() {
		return location;
	}
	/**
	 * @param location the location to set
	 */
	public void setLocation(boolean location) {
		this.location = location;
	}
	/**
	 * @return the country
	 */
	public String getCountry() {
		return country;
	}
	/**
	 * @param country the country to set
	 */
	public void setCountry(String country) {
		this.country = country;
	}
	/**
	 * @return the zipcode
	 */
	public String getZipcode() {
		return zipcode;
	}
	/**
	 * @param zipcode the zipcode to set
	 */
	public void setZipcode(String zipcode) {
		this.zipcode = zipcode;
	}
	/**
	 * @return the city
	 */
	public String getCity() {
		return city;
	}
	/**
	 * @param city the city to set
	 */
	public void setCity(String city) {
		this.city = city;
	}
	/**
	 * @return the projectdesc
	 */
	public String getProjectdesc() {
		return projectdesc;
	}
	/**
	 * @param projectdesc the projectdesc to set
	 */
	public void setProjectdesc(String projectdesc) {
		this.projectdesc = projectdesc;
	}
	/**
	 * @return the projecttimespan
	 */
	public String getProjecttimespan() {
		return projecttimespan;
	}
	/**
	 * @param projecttimespan the projecttimespan to set
	 */
	public void setProjecttimespan(String projecttimespan) {
		this.projecttimespan = projecttimespan;
	}
	/**
	 * @return the projectbudget
	 */
	public String getProjectbudget() {
		return projectbudget;
	}
	/**
	 * @param projectbudget the projectbudget to set
	 */
	public void setProjectbudget(String projectbudget) {
		this.projectbudget = projectbudget;
	}
	/**
	 * @return the projectsupdoc
	 */
	public File getProjectsupdoc() {
		return projectsupdoc;
	}
	/**
	 * @param projectsupdoc the projectsupdoc to set
	 */
	public void setProjectsupdoc(File projectsupdoc) {
		this.projectsupdoc = projectsupdoc;
	}

	/**
	 * @return the projectcontactemail
	 */
	public String getProjectcontactemail() {
		return projectcontactemail;
	}
	/**
	 * @param projectcontactemail the projectcontactemail to set
	 */
	public void setProjectcontactemail(String projectcontactemail) {
		this.projectcontactemail = projectcontactemail;
	}
	/**
	 * @return the responseTitle
	 */
	public String getResponseTitle() {
		return responseTitle;
	}
	/**
	 * @param responseTitle the responseTitle to set
	 */
	public void setResponseTitle(String responseTitle) {
		this.responseTitle = responseTitle;
	}
	/**
	 * @return the responseContent
	 */
	public String getResponseContent() {
		return responseContent;
	}
	/**
	 * @param responseContent the responseContent to set
	 */
	public void setResponseContent(String responseContent) {
		this.responseContent = responseContent;
	}
	/**
	 * @return the forumTopicId
	 */
	public String getForumTopicId() {
		return forumTopicId;
	}
	/**
	 * @param forumTopicId the forumTopicId to set
	 */
	public void setForumTopicId(String forumTopicId) {
		this.forumTopicId = forumTopicId;
	}
	/**
	 * @return the responseBy
	 */
	public String getResponseBy() {
		return responseBy;
	}
	/**
	 * @param responseBy the responseBy to set
	 */
	public void setResponseBy(String responseBy) {
		this.responseBy = responseBy;
	}

	public String getForumCategory() {
		return forumCategory;
	}

	public void setForumCategory(String forumCategory) {
		this.forumCategory = forumCategory;
	}
	/**
	 * @return the projectsupdocFileName
	 */
	public String getProjectsupdocFileName() {
		return projectsupdocFileName;
	}
	/**
	 * @param projectsupdocFileName the projectsupdocFileName to set
	 */
	public void setProjectsupdocFileName(String projectsupdocFileName) {
		this.projectsupdocFileName = projectsupdocFileName;
	}

    public long getReqAppId() {
        return reqAppId;
    }

    public void setReqAppId(long reqAppId) {
        this.reqAppId = reqAppId;
    }

    public String getSearchKey() {
        return searchKey;
    }

    public void setSearchKey(String searchKey) {
        this.searchKey = searchKey;
    }

    public String getSearchCategory() {
        return searchCategory;
    }

    public void setSearchCategory(String searchCategory) {
        this.searchCategory = searchCategory;
    }

    public String getReqStatus() {
        return reqStatus;
    }

    public void setReqStatus(String reqStatus) {
        this.reqStatus = reqStatus;
    }

    public String getDeveloperName() {
        return developerName;
    }

    public void setDeveloperName(String developerName) {
        this.developerName = developerName;
    }

    public String getReqReason() {
        return reqReason;
    }

    public void setReqReason(String reqReason) {
        this.reqReason = reqReason;
    }

    public long getReqForumId() {
        return reqForumId;
    }

    public void setReqForumId(long reqForumId) {
        this.reqForumId = reqForumId;
    }

    public int getReqLimit() {
        return reqLimit;
    }

    public void setReqLimit(int reqLimit) {
        this.reqLimit = reqLimit;
    }

    public int getReqStartIndex() {
        return reqStartIndex;
    }

    public void setReqStartIndex(int reqStartIndex) {
        this.reqStartIndex = reqStartIndex;
    }
}
