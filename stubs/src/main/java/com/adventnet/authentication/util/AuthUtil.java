// Stand-in for the sign-in framework's AuthUtil: finds accounts and checks hashed passwords in the AAA tables, and keeps the signed-in credential on the request thread and in the HTTP session.
package com.adventnet.authentication.util;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.spec.KeySpec;
import java.util.Base64;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import com.adventnet.authentication.Credential;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

/**
 * Accounts: an AaaLogin row (NAME, DOMAINNAME; "-" or null for a local account) of an AaaUser,
 * its AaaAccount, and the AaaPassword joined through AaaAccPassword. A password is stored as
 * base64 PBKDF2 (the AaaPassword.ALGORITHM, 10000 iterations, 256 bits) of the password with
 * the salt in SALT (base64), as the v3 user entity writes it.
 */
public class AuthUtil
{
	private static Logger logger = Logger.getLogger(AuthUtil.class.getName());

	/** Session attribute holding the Credential of the signed-in user. */
	public static final String CREDENTIAL_ATTRIBUTE = "com.adventnet.authentication.Credential";

	public static final String PASSWORD_ALGORITHM = "PBKDF2WithHmacSHA256";

	private static final int PASSWORD_ITERATIONS = 10000;

	private static final ThreadLocal<Credential> CREDENTIAL = new ThreadLocal<>();

	/**
	 * The credential of the user signed in on this thread, or null.
	 */
	public static Credential getUserCredential()
	{
		return CREDENTIAL.get();
	}

	public static void setUserCredential(Credential credential)
	{
		CREDENTIAL.set(credential);
	}

	public static void flushCredentials()
	{
		CREDENTIAL.remove();
	}

	/**
	 * Signs the user in on this request: a new session id (the old one may be known to others),
	 * the credential in the session (and the user's id as its attribute "userID") and on the
	 * thread.
	 */
	public static void signIn(HttpServletRequest request, Credential credential)
	{
		request.getSession(true);
		request.changeSessionId();
		HttpSession session = request.getSession();
		session.setAttribute(CREDENTIAL_ATTRIBUTE, credential);
		session.setAttribute("userID", credential.getUserId());
		setUserCredential(credential);
	}

	/**
	 * The USER_ID of the account with this login name (case ignored) in this domain, or null.
	 * A null, empty or "-" domain means a local account.
	 */
	public static Long getUserId(String loginName, String domainName) throws Exception
	{
		if(loginName == null)
		{
			return null;
		}
		DataObject dobj = DataAccess.get("AaaLogin", getLoginCriteria(loginName, domainName));
		return dobj.containsTable("AaaLogin") ? (Long) dobj.getFirstRow("AaaLogin").get("USER_ID") : null;
	}

	/**
	 * Whether the password is the stored password of the account. An account without a stored
	 * password never matches.
	 */
	public static boolean validatePassword(String loginName, String domainName, String password) throws Exception
	{
		if(loginName == null || password == null || password.isEmpty())
		{
			return false;
		}
		SelectQuery query = new SelectQueryImpl(Table.getTable("AaaLogin"));
		query.addJoin(new Join("AaaLogin", "AaaAccount", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, 2));
		query.addJoin(new Join("AaaAccount", "AaaAccPassword", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, 2));
		query.addJoin(new Join("AaaAccPassword", "AaaPassword", new String[]{"PASSWORD_ID"}, new String[]{"PASSWORD_ID"}, 2));
		query.addSelectColumn(Column.getColumn("AaaPassword", "*"));
		query.setCriteria(getLoginCriteria(loginName, domainName));
		DataObject dobj = DataAccess.get(query);
		Row latest = null;
		Iterator<Row> rows = dobj.getRows("AaaPassword");
		while(rows.hasNext())
		{
			Row row = rows.next();
			if(latest == null || toLong(row.get("CREATEDTIME")) > toLong(latest.get("CREATEDTIME")))
			{
				latest = row;
			}
		}
		if(latest == null || latest.get("PASSWORD") == null || latest.get("SALT") == null)
		{
			return false;
		}
		try
		{
			String algorithm = latest.get("ALGORITHM") == null ? PASSWORD_ALGORITHM : latest.get("ALGORITHM").toString();
			String hash = hashPassword(password, Base64.getDecoder().decode(latest.get("SALT").toString()), algorithm);
			return MessageDigest.isEqual(Base64.getDecoder().decode(hash), Base64.getDecoder().decode(latest.get("PASSWORD").toString()));
		}
		catch(Exception ex)
		{
			logger.log(Level.WARNING, "Stored password of " + loginName + " cannot be checked", ex);
			return false;
		}
	}

	/**
	 * Base64 of the password's hash as AaaPassword keeps it: the algorithm (PBKDF2) over the
	 * password and salt, PASSWORD_ITERATIONS iterations, 256 bits.
	 */
	public static String hashPassword(String password, byte[] salt, String algorithm)
	{
		try
		{
			KeySpec spec = new PBEKeySpec(password.toCharArray(), salt, PASSWORD_ITERATIONS, 256);
			return Base64.getEncoder().encodeToString(SecretKeyFactory.getInstance(algorithm).generateSecret(spec).getEncoded());
		}
		catch(GeneralSecurityException ex)
		{
			throw new IllegalStateException(ex);
		}
	}

	/**
	 * A value encrypted for storage (the framework's crypto).
	 */
	public static String encryptString(String text) throws Exception
	{
		return com.zoho.framework.utils.crypto.CryptoUtil.encrypt(text);
	}

	public static String decryptString(String text) throws Exception
	{
		return com.zoho.framework.utils.crypto.CryptoUtil.decrypt(text);
	}

	static Criteria getLoginCriteria(String loginName, String domainName)
	{
		Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, 0, false);
		if(domainName == null || domainName.trim().isEmpty() || "-".equals(domainName))
		{
			return criteria.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), "-", 0).or(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), null, 0)));
		}
		return criteria.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, 0, false));
	}

	private static long toLong(Object value)
	{
		return value instanceof Number ? ((Number) value).longValue() : 0L;
	}
}
