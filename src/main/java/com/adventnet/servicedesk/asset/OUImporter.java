package com.adventnet.servicedesk.asset;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapName;

import com.adventnet.servicedesk.setup.util.ADUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.security.XSSEncoder;

/**
 * Reads the organizational units of a domain from its domain controller (LDAP) and renders
 * them as a tree of check boxes (nested lists) from which users or computers are imported.
 * The tree of each domain and object type is kept until a refresh asks for it again.
 */
public class OUImporter
{
	private static Logger logger = Logger.getLogger(OUImporter.class.getName());

	private static Map<String, String> ouTrees = new ConcurrentHashMap<>();

	private final String domainName;

	private final String serverName;

	private final String userName;

	private final String password;

	private final String objectType;

	private final boolean isRefresh;

	public OUImporter(String domainName, String serverName, String userName, String password, String objectType, boolean isRefresh)
	{
		this.domainName = domainName;
		this.serverName = serverName;
		this.userName = userName;
		this.password = password;
		this.objectType = objectType;
		this.isRefresh = isRefresh;
	}

	/**
	 * The HTML of the OU tree: one check box (name objectType + "OU", value the OU's DN) per OU,
	 * under the OU it lies in; a message when the domain controller cannot be read.
	 */
	public String startOUImport()
	{
		String key = domainName + "/" + objectType;
		String tree = isRefresh ? null : ouTrees.get(key);
		if(tree == null)
		{
			try
			{
				tree = readOUTree();
				ouTrees.put(key, tree);
			}
			catch(NamingException ex)
			{
				logger.log(Level.INFO, "The OUs of " + domainName + " cannot be read from " + serverName, ex);
				return "<div class=\"errorMsg\">" + XSSEncoder.getInstance().encodeHTML(new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.ad.ouimport.failure", new Object[] {serverName})) + "</div>";
			}
		}
		return tree;
	}

	private String readOUTree() throws NamingException
	{
		DirContext context = ADUtil.getInstance().connect(domainName, serverName, userName, password);
		try
		{
			// the domain's naming context: defaultNamingContext of an AD root DSE, else the first naming context
			Attributes rootDSE = context.getAttributes("", new String[] {"defaultNamingContext", "namingContexts"});
			Attribute base = rootDSE.get("defaultNamingContext") != null ? rootDSE.get("defaultNamingContext") : rootDSE.get("namingContexts");
			LdapName baseName = new LdapName(base.get().toString());
			SearchControls controls = new SearchControls();
			controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
			controls.setReturningAttributes(new String[] {"ou"});
			Map<LdapName, List<LdapName>> children = new HashMap<>();
			Map<LdapName, String> names = new TreeMap<>();
			NamingEnumeration<SearchResult> results = context.search(baseName, "(objectClass=organizationalUnit)", controls);
			while(results.hasMore())
			{
				SearchResult result = results.next();
				LdapName dn = new LdapName(result.getNameInNamespace());
				names.put(dn, dn.getRdn(dn.size() - 1).getValue().toString());
				children.computeIfAbsent((LdapName) dn.getPrefix(dn.size() - 1), parent -> new ArrayList<>()).add(dn);
			}
			StringBuilder html = new StringBuilder();
			appendOUs(html, baseName, children, names);
			return html.toString();
		}
		finally
		{
			context.close();
		}
	}

	private void appendOUs(StringBuilder html, LdapName parent, Map<LdapName, List<LdapName>> children, Map<LdapName, String> names)
	{
		List<LdapName> ous = children.get(parent);
		if(ous == null)
		{
			return;
		}
		ous.sort((a, b) -> names.get(a).compareToIgnoreCase(names.get(b)));
		XSSEncoder encoder = XSSEncoder.getInstance();
		html.append("<ul>");
		for(LdapName ou : ous)
		{
			html.append("<li><input type=\"checkbox\" name=\"").append(encoder.encodeHTML(objectType)).append("OU\" value=\"").append(encoder.encodeHTML(ou.toString())).append("\">").append(encoder.encodeHTML(names.get(ou)));
			appendOUs(html, ou, children, names);
			html.append("</li>");
		}
		html.append("</ul>");
	}
}
