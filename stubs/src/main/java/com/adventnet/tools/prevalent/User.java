// Stand-in for the maker's licence library: a licensee of a licence file.
package com.adventnet.tools.prevalent;

public class User
{
	private final String companyName;
	private final String expiryDate;

	User(String companyName, String expiryDate)
	{
		this.companyName = companyName;
		this.expiryDate = expiryDate;
	}

	public String getCompanyName()
	{
		return companyName;
	}

	public String getExpiryDate()
	{
		return expiryDate;
	}
}
