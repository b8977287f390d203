// Stand-in for the maker's licence library: lists the licensees of a licence file (its "users" key, comma-separated).
package com.adventnet.tools.prevalent;

import java.io.IOException;
import java.util.Vector;

public class CMDClass
{
	public Vector getUserList(String path) throws IOException
	{
		Vector users = new Vector();
		for(String user : InputFileParser.load(path).getProperty("users", "").split(","))
		{
			if(!user.trim().isEmpty())
			{
				users.add(user.trim());
			}
		}
		return users;
	}
}
