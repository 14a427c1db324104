/*
 * Holds the state of one user import from an uploaded CSV across two requests: the saved file path
 * and header row first, then the parsed rows keyed by lowercased email, with duplicates, existing
 * users and failed lines kept apart for reporting. ImportUsersUtil fills it and keeps it in the
 * HTTP session, so it lives only as long as that session. Every getter returns the live
 * collection, not a copy, except getEmailIds.
 */
package com.adventnet.zoho.db.onpremise.settings.importusers;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class ImportUsersData {
	
	/**
	 * Full path of the saved upload; retrieveEmailIdsFromCSV reopens the CSV from it.
	 */
	String filename = new String(); 
	/**
	 * Cells of the CSV's first row, in column order, so a column index chosen by the user maps to
	 * its header text.
	 */
	ArrayList<String> headers = new ArrayList<String>();
	HashMap < String, ArrayList<String> > emailIdsVsLoginName = new HashMap<String, ArrayList<String>>(); // emailid -ArrayList<loginName, displayName>
	/**
	 * Replaced as a whole by the result of checkLoginNameExists; the value shape comes from that
	 * call.
	 */
	HashMap < String, ArrayList<String> > loginAlreadyExistMap = new HashMap<String, ArrayList<String>> ();
	HashMap < String, ArrayList<String> > duplicatedCSVValues = new HashMap<String, ArrayList<String>>(); // emailid -ArrayList<loginName, displayName, reason>
	HashMap < String, ArrayList<String> > alreadyExistEmails = new HashMap<String, ArrayList<String>>(); // emailid -ArrayList<loginName, displayName, reason>
	File responseFile;
	/**
	 * One entry per rejected line, as "LineN : value", where the value is empty when the row could
	 * not be read.
	 */
	ArrayList<String> failedData = new ArrayList<String>();
	ArrayList<String> notImportedEmails = new ArrayList();
	
	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public ArrayList<String> getHeaders() {
		return headers;
	}
	
	public void setHeaders(ArrayList<String> headers) {
		this.headers = headers;
	}
	
	/**
	 * The first row for an email wins, and later rows with the same key are dropped. Each repeated
	 * email is listed only once in duplicatedCSVValues, with the details of its first repeat. Keys
	 * are compared exactly, so callers lowercase them first.
	 */
	public void addUserInfo( String emailId, ArrayList<String> details ) {
		if ( ! this.emailIdsVsLoginName.containsKey( emailId ) ) {
			this.emailIdsVsLoginName.put(emailId, details);
		} else {
			if ( ! this.duplicatedCSVValues.containsKey( emailId ) ) {
				// Copies the repeat's list before appending the reason, so the caller's list is
				// left unchanged; for example ["sales","Sales"] becomes
				// ["sales","Sales","Duplicate Email Address"].
				ArrayList<String> duplicate = new ArrayList<String>(details);
				duplicate.add("Duplicate Email Address");
				this.duplicatedCSVValues.put( emailId, duplicate );
			}
		}
	}

	public HashMap < String, ArrayList<String> > getDuplicatedCSVValues() {
		return duplicatedCSVValues;
	}

	/** The file that the import's result, one line a user, is written to. */
	public File getResponseFile() {
		return responseFile;
	}

	public void setResponseFile(File responseFile) {
		this.responseFile = responseFile;
	}
	
	public void setLoginAlreadyExistMap(HashMap < String, ArrayList<String> > loginAlreadyExistMap){
		this.loginAlreadyExistMap = loginAlreadyExistMap;
	}
	
	public HashMap < String, ArrayList<String> > getLoginExistNameMap(){
		return loginAlreadyExistMap;
	}
	
	public HashMap < String, ArrayList<String> > getEmailIdsVsLoginName() {
		return emailIdsVsLoginName;
	}

	public void setEmailIdsVsLoginName(HashMap < String, ArrayList<String> > emailIdsVsLoginName) {
		this.emailIdsVsLoginName = emailIdsVsLoginName;
	}

	public ArrayList<String> getEmailIds(){
		// A fresh list, so changes to it do not touch the map; order follows HashMap iteration,
		// not CSV order.
		return new ArrayList<String> ( emailIdsVsLoginName.keySet() );
	}
	
	/**
	 * Same map as getEmailIdsVsLoginName, so changes made through either are seen by both.
	 */
	public HashMap < String, ArrayList<String> > getAllData(){
		return emailIdsVsLoginName;
	}
	
	/**
	 * Counts emails after first-wins deduplication, so repeated rows count once.
	 */
	public int getNumberOfUniqueEmailIds(){
		return emailIdsVsLoginName.size();
	}

	public HashMap < String, ArrayList<String> > getAlreadyExistEmails() {
		return alreadyExistEmails;
	}

	public void setAlreadyExistEmails(HashMap < String, ArrayList<String> > alreadyExistEmails) {
		this.alreadyExistEmails = alreadyExistEmails;
	}

	public ArrayList<String> getFailedData() {
		return failedData;
	}

	public void setFailedData(ArrayList<String> failedData) {
		this.failedData = failedData;
	}

	public ArrayList<String> getNotImportedEmails() {
		return notImportedEmails;
	}

	public void setNotImportedEmails(ArrayList<String> unImportedEmails) {
		this.notImportedEmails = unImportedEmails;
	}
	/**
	 * Throws a NullPointerException when the email is not a key; keys are lowercased, so pass a
	 * lowercased email.
	 */
	public String getLoginName(String emailId){
		return emailIdsVsLoginName.get(emailId).get(0);
	}
	public String getDisplayName(String emailId){
		String ret = null;
		// Index 1 is present because both paths in ImportUsersUtil add two elements, login name
		// then display name.
		if(emailIdsVsLoginName.get(emailId).get(1) != null){
			ret = emailIdsVsLoginName.get(emailId).get(1);
		}
		return ret;
	}
}
