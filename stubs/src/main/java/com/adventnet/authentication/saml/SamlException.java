// Stand-in for the sign-in framework's SAML failure: a message and the error code the sign-in page is given (session SAML_errorCode).
package com.adventnet.authentication.saml;

/**
 * A SAML sign-in that failed, with the code kept in the session attribute SAML_errorCode.
 */
public class SamlException extends Exception
{
	private static final long serialVersionUID = 1L;

	private final int errorCode;

	public SamlException(String message, int errorCode)
	{
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode()
	{
		return errorCode;
	}
}
