/*
 * Holds four guid lists that say which users and groups may read or write an object. An ACL is
 * built from model objects, from ffUrls or guids, or from a map with the keys readUsers,
 * readGroups, writeUsers and writeGroups. toMap writes the same four keys back, so its output can
 * be fed to the map constructor. Only fromListsOfFfUrls checks, through validate, that every guid
 * names an existing user or group in the main app data service.
 */
package com.zenlafen.noserver.models;

import com.zenlafen.core.common.service.ServiceException;
import com.zenlafen.noserver.pub.api.FFSSException;
import com.zenlafen.noserver.service.MainAppDataService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Container for Access Controls Lists
 */
public class FFACL {

	private List<String> readUsers, writeUsers, readGroups, writeGroups;

	public FFACL() {
		super();
	}

	/**
	 * Takes the guids from the objects themselves and, unlike fromListsOfFfUrls, does not check
	 * that they exist.
	 */
	public static FFACL fromListsOfObjects(List<FFUser> readUsers, List<FFUserGroup> readGroups, List<FFUser> writeUsers, List<FFUserGroup> writeGroups) {
		FFACL acl = new FFACL();
		acl.readUsers = FFModel.getGuidList(readUsers);
		acl.readGroups = FFModel.getGuidList(readGroups);
		acl.writeUsers = FFModel.getGuidList(writeUsers);
		acl.writeGroups = FFModel.getGuidList(writeGroups);

		return acl;
	}


	/**
	 * Each url is cut down to its guid before validation, so an unknown user or group fails the
	 * call with IllegalArgumentException before any ACL is returned.
	 */
	public static FFACL fromListsOfFfUrls(List<String> readUsers, List<String> readGroups, List<String> writeUsers, List<String> writeGroups) throws FFSSException {
		FFACL acl = new FFACL();
		acl.readUsers = getGuids(readUsers);
		acl.readGroups = getGuids(readGroups);
		acl.writeUsers = getGuids(writeUsers);
		acl.writeGroups = getGuids(writeGroups);

		acl.validate();
		return acl;
	}

	public FFACL(Map map) {
		// All four keys must be present, because a missing one reaches getGuids as null and fails
		// on urls.size(); no existence check is made here.
		this.readUsers = getGuids((List<String>) map.get("readUsers"));
		this.readGroups = getGuids((List<String>) map.get("readGroups"));
		this.writeUsers = getGuids((List<String>) map.get("writeUsers"));
		this.writeGroups = getGuids((List<String>) map.get("writeGroups"));
	}

	/*
		Every user and group listed must exist; an unknown guid fails with an IllegalArgumentException.
	 */
	public void validate() throws RuntimeException {
		validateGuids(readUsers, "/FFUser");
		validateGuids(writeUsers, "/FFUser");
		validateGuids(readGroups, "/FFUserGroup");
		validateGuids(writeGroups, "/FFUserGroup");
	}

	/**
	 * Looks up the guids one at a time and stops at the first missing one. A ServiceException is
	 * rethrown as FFSSException, which must be unchecked because this method declares only
	 * RuntimeException.
	 */
	private void validateGuids(List<String> guids, String collectionName) throws RuntimeException {
		try {
			MainAppDataService mads = MainAppDataService.getInstance();
			for (String guid : guids) {
				if (!mads.existsInstance(collectionName, guid)) {
					throw new IllegalArgumentException("No object with guid " + guid + " found in collection " + collectionName);
				}
			}
		} catch (ServiceException e) {
			throw new FFSSException(e.getMessage(), e);
		}
	}

	// Reduces each ffUrl to its last path segment, the guid
	private static List<String> getGuids(List<String> urls) {
		// Example: "/FFUser/abc" splits into "", "FFUser", "abc" and keeps "abc"; a plain "abc" is
		// kept as is. List order is preserved.
		List<String> retVal = new ArrayList<String>(urls.size());
		for (String url : urls) {
			if (url.contains("/")) {
				String[] split = url.split("/");
				retVal.add(split[split.length -1]);
			} else retVal.add(url);
		}

		return retVal;
	}

	public Map toMap() {
		HashMap map = new HashMap();

		// The map holds this ACL's own lists, not copies, so changing a list taken from the map
		// also changes this ACL.
		map.put("readUsers", readUsers);
		map.put("readGroups", readGroups);
		map.put("writeUsers", writeUsers);
		map.put("writeGroups", writeGroups);

		return map;
	}

	public String toString() {
		return "FFACL{" +
				"readUsers=" + readUsers +
				", writeUsers=" + writeUsers +
				", readGroups=" + readGroups +
				", writeGroups=" + writeGroups +
				'}';
	}

	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		FFACL ffacl = (FFACL) o;

		// Lists compare element by element in order, so the same guids in a different order make
		// two ACLs unequal.
		if (readGroups != null ? !readGroups.equals(ffacl.readGroups) : ffacl.readGroups != null) return false;
		if (readUsers != null ? !readUsers.equals(ffacl.readUsers) : ffacl.readUsers != null) return false;
		if (writeGroups != null ? !writeGroups.equals(ffacl.writeGroups) : ffacl.writeGroups != null) return false;
		if (writeUsers != null ? !writeUsers.equals(ffacl.writeUsers) : ffacl.writeUsers != null) return false;

		return true;
	}

	public int hashCode() {
		int result = readUsers != null ? readUsers.hashCode() : 0;
		result = 31 * result + (writeUsers != null ? writeUsers.hashCode() : 0);
		result = 31 * result + (readGroups != null ? readGroups.hashCode() : 0);
		result = 31 * result + (writeGroups != null ? writeGroups.hashCode() : 0);
		return result;
	}

	public List<String> getReadUsers() {
		return readUsers;
	}

	public void setReadUsers(List<String> readUsers) {
		this.readUsers = readUsers;
	}

	public List<String> getWriteUsers() {
		return writeUsers;
	}

	public void setWriteUsers(List<String> writeUsers) {
		this.writeUsers = writeUsers;
	}

	public List<String> getReadGroups() {
		return readGroups;
	}

	public void setReadGroups(List<String> readGroups) {
		this.readGroups = readGroups;
	}

	public List<String> getWriteGroups() {
		return writeGroups;
	}

	public void setWriteGroups(List<String> writeGroups) {
		this.writeGroups = writeGroups;
	}
}
