package com.privavik.pulse.client.common.ui.internal;

/**
 * The user name, password and optional domain entered to authenticate with a
 * remote host, and whether they should be stored.
 */
public class Credentials {

	/**
	 * Null until set; the two-argument constructor leaves the domain null.
	 */
	private String username;

	private String password;

	private String domain;

	/**
	 * False unless set, including after either constructor.
	 */
	private boolean stored;

	/**
	 * Leaves every field null and stored false.
	 */
	public Credentials() {
	}

	public Credentials(String username, String password) {
		this.username = username;
		this.password = password;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public boolean isStored() {
		return stored;
	}

	public void setStored(boolean stored) {
		this.stored = stored;
	}
}
