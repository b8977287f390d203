// Stand-in for the maker's web security library's filter: hands the files of a multipart request to the servlet in the request attribute MULTIPART_FORM_REQUEST.
package com.adventnet.iam.security;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * Stores the files of a multipart request in temporary files, puts them (an ArrayList of
 * UploadedFileItem) in the request attribute MULTIPART_FORM_REQUEST, and removes them after the
 * request. The servlet it is mapped in front of needs a multipart-config.
 */
public class SecurityFilter implements Filter
{
	public void init(FilterConfig config)
	{
	}

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException
	{
		List<UploadedFileItem> files = UploadedFileItem.getUploadedFiles((HttpServletRequest) request, new ArrayList<UploadedFileItem>());
		if(!files.isEmpty())
		{
			request.setAttribute("MULTIPART_FORM_REQUEST", files);
		}
		try
		{
			chain.doFilter(request, response);
		}
		finally
		{
			for(UploadedFileItem file : files)
			{
				if(file.getUploadedFile() != null)
				{
					file.getUploadedFile().delete();
				}
			}
		}
	}

	public void destroy()
	{
	}
}
