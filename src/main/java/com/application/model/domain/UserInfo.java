package com.application.model.domain;

/**
 * The signed-in Facebook user: the name and the address of the picture.
 */
public class UserInfo {
	private String name;
	/**
	 * Both fields stay null until they are set.
	 */
	private String logo;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLogo() {
		return logo;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}
}
