package com.calvodex.servicedesk.utils;

/**
 * User fields that imports (SAML claims, directory imports) fill, by the name of the v3 "user"
 * field each goes to.
 */
public enum UserDefaultField
{
	LOGIN_NAME("login_name"),
	DOMAIN("domain"),
	ACCOUNT("account"),
	EMAIL("email_id");

	private final String fieldName;

	UserDefaultField(String fieldName)
	{
		this.fieldName = fieldName;
	}

	public String fieldName()
	{
		return fieldName;
	}

	public static boolean isDomainOrLoginName(String fieldName)
	{
		return DOMAIN.fieldName.equals(fieldName) || LOGIN_NAME.fieldName.equals(fieldName);
	}

	public static boolean isEmail(String fieldName)
	{
		return EMAIL.fieldName.equals(fieldName);
	}
}
