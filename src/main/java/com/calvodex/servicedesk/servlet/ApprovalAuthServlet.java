package com.calvodex.servicedesk.servlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringEscapeUtils;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.servicedesk.utils.AuthenticationUtil;

/**
 * The sign-in page of approvers (when GlobalConfig RequiresLogin of ApprovalAction is true, an
 * approval link leads here first): GET shows the form; POST signs the user in with login name
 * and password (a local account) and goes back to the approval link kept in the session
 * (redirectUrl), or shows the form again with the error.
 */
public class ApprovalAuthServlet extends HttpServlet
{
	private static Logger logger = Logger.getLogger(ApprovalAuthServlet.class.getName());

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		writeForm(response, null);
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		String loginName = request.getParameter("username");
		try
		{
			if(loginName != null && AuthUtil.validatePassword(loginName, null, request.getParameter("password")))
			{
				Long userId = AuthUtil.getUserId(loginName, null);
				AuthUtil.signIn(request, new Credential(userId, loginName, null, AuthenticationUtil.getRoles(userId)));
				Object redirectUrl = request.getSession().getAttribute("redirectUrl");
				request.getSession().removeAttribute("redirectUrl");
				response.sendRedirect(redirectUrl == null ? request.getContextPath() + "/" : redirectUrl.toString());
				return;
			}
		}
		catch(Exception ex)
		{
			logger.log(Level.SEVERE, "Sign-in of approver " + loginName + " failed", ex);
		}
		response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
		writeForm(response, "Invalid username or password");
	}

	private void writeForm(HttpServletResponse response, String error) throws IOException
	{
		response.setContentType("text/html");
		response.setCharacterEncoding("UTF-8");
		PrintWriter out = response.getWriter();
		out.println("<html><head><title>Sign in to approve</title></head><body><h3>Sign in to approve</h3>");
		if(error != null)
		{
			out.println("<p id=\"error\">" + StringEscapeUtils.escapeHtml4(error) + "</p>");
		}
		out.println("<form method=\"post\">Login name <input type=\"text\" name=\"username\"><br>Password <input type=\"password\" name=\"password\"><br><button type=\"submit\">Sign in</button></form></body></html>");
	}
}
