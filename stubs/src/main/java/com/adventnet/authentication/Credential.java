// Stand-in for the sign-in framework's credential: who is signed in (user id, login name, domain, roles).
package com.adventnet.authentication;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The identity of a signed-in user. It is kept in the HTTP session and put on the request
 * thread for the length of each request (see AuthUtil).
 */
public class Credential implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final Long userId;

	private final String loginName;

	private final String domainName;

	private final List<String> roles;

	public Credential(Long userId, String loginName, String domainName, List<String> roles)
	{
		this.userId = userId;
		this.loginName = loginName;
		this.domainName = domainName;
		this.roles = Collections.unmodifiableList(new ArrayList<>(roles));
	}

	public Long getUserId()
	{
		return userId;
	}

	public String getLoginName()
	{
		return loginName;
	}

	/**
	 * The domain of the account, or null for a local account.
	 */
	public String getDomainName()
	{
		return domainName;
	}

	public List<String> getRoles()
	{
		return roles;
	}

	@Override
	public String toString()
	{
		return "Credential[" + userId + ", " + loginName + (domainName == null ? "" : "@" + domainName) + ", " + roles + "]";
	}
}
