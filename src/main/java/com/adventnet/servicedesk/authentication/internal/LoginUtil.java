package com.adventnet.servicedesk.authentication.internal;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

/**
 * Sign-in settings and the sessions of signed-in users. As a session listener (web.xml) it drops
 * a session from the users' sessions when the session ends.
 */
public class LoginUtil implements HttpSessionListener
{
	private static Logger logger = Logger.getLogger(LoginUtil.class.getName());

	/** Session attribute: the id of the user the session is signed in for. */
	public static final String LOGGED_USER_ATTRIBUTE = "LoggedUserId";

	private static final Map<Long, Set<HttpSession>> USER_SESSIONS = new ConcurrentHashMap<>();

	/**
	 * Whether the sign-in page encrypts passwords with the server's public key (GlobalConfig
	 * PASSWORD_ENCRYPTION of LoginSettings).
	 */
	public Boolean isPasswordEncryptEnabled() throws Exception
	{
		return "true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("PASSWORD_ENCRYPTION", "LoginSettings"));
	}

	/**
	 * Whether the user may not sign in on this request because of another session: concurrent
	 * sign-ins are disabled (GlobalConfig DISABLE_CONCURRENT_LOGIN of SECURITY_SETTINGS) and
	 * the user is signed in on a session other than the request's.
	 *
	 * @param isNewLogin true for a session that is being signed in
	 */
	public boolean isUserAlreadyLogin(HttpServletRequest request, Long userId, boolean isNewLogin) throws Exception
	{
		if(!"true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("DISABLE_CONCURRENT_LOGIN", "SECURITY_SETTINGS")))
		{
			return false;
		}
		HttpSession current = request.getSession(false);
		Set<HttpSession> sessions = USER_SESSIONS.get(userId);
		return sessions != null && sessions.stream().anyMatch(session -> session != current);
	}

	/**
	 * Counts the request's session among the sessions of the user.
	 *
	 * @param isNewLogin true for a session that has just been signed in
	 */
	public void AddUserToConcurrentLoginCheckMap(HttpServletRequest request, Long userId, boolean isNewLogin)
	{
		HttpSession session = request.getSession();
		session.setAttribute(LOGGED_USER_ATTRIBUTE, userId);
		USER_SESSIONS.computeIfAbsent(userId, id -> ConcurrentHashMap.newKeySet()).add(session);
	}

	/**
	 * Ends the sessions of the user: all of them, or (attributeName given) those whose attribute
	 * has this value.
	 */
	public void endSessions(Long userId, String attributeName, Object value)
	{
		Set<HttpSession> sessions = USER_SESSIONS.get(userId);
		if(sessions == null)
		{
			return;
		}
		for(HttpSession session : new ArrayList<>(sessions))
		{
			try
			{
				if(attributeName == null || value.equals(session.getAttribute(attributeName)))
				{
					session.invalidate();
					logger.info("Session of user " + userId + " ended");
				}
			}
			catch(IllegalStateException ex)
			{
				sessions.remove(session);
			}
		}
	}

	@Override
	public void sessionCreated(HttpSessionEvent event)
	{
	}

	@Override
	public void sessionDestroyed(HttpSessionEvent event)
	{
		for(Set<HttpSession> sessions : USER_SESSIONS.values())
		{
			sessions.remove(event.getSession());
		}
	}
}
