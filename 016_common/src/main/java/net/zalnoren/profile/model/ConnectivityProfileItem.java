package net.zalnoren.profile.model;

/**
 * A profile setting that applies to one connection type only.
 */
public class ConnectivityProfileItem extends ProfileItem {

	private static final long serialVersionUID = 1L;

	private String connectType;

	public String getConnectType() {
		return connectType;
	}

	public void setConnectType(String connectType) {
		this.connectType = connectType;
	}
}
