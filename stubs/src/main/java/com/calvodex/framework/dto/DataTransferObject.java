// Stand-in for the maker's data transfer object: the outcome of a business operation (status code, 200 for success, and message).
package com.calvodex.framework.dto;

public class DataTransferObject
{
	public int statusCode;

	public String message;

	public DataTransferObject(int statusCode, String message)
	{
		this.statusCode = statusCode;
		this.message = message;
	}
}
