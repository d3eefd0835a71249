package net.zalnoren.profile.model;

import java.io.Serializable;

/**
 * One profile setting sent by the profile server (GPS): the profile it belongs to, its key and its value.
 */
public class ProfileItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private String profileType;
	private String key;
	private String value;

	public String getProfileType() {
		return profileType;
	}

	public void setProfileType(String profileType) {
		this.profileType = profileType;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String toString() {
		return profileType + ":" + key + "=" + value;
	}
}
