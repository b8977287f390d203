// Stand-in for the sign-in framework's security filter: puts the credential of the session's signed-in user on the request thread, and answers the request's role checks from its roles.
package com.adventnet.authentication.filter;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpSession;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;

/**
 * For every request: the Credential kept in the HTTP session (if any) is the thread's
 * credential while the request runs, and is taken off the thread afterwards; the request's
 * isUserInRole answers from its roles.
 */
public class CredentialFilter implements Filter
{
	@Override
	public void init(FilterConfig config)
	{
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException
	{
		HttpSession session = ((HttpServletRequest) request).getSession(false);
		Object credential = session == null ? null : session.getAttribute(AuthUtil.CREDENTIAL_ATTRIBUTE);
		Credential user = credential instanceof Credential ? (Credential) credential : null;
		AuthUtil.setUserCredential(user);
		try
		{
			chain.doFilter(user == null ? request : new HttpServletRequestWrapper((HttpServletRequest) request) {
				@Override
				public boolean isUserInRole(String role)
				{
					return user.getRoles().contains(role);
				}
			}, response);
		}
		finally
		{
			AuthUtil.flushCredentials();
		}
	}

	@Override
	public void destroy()
	{
	}
}
