package com.adventnet.servicedesk.servlet;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.asset.util.VendorServicesUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.io.BufferedWriter;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Element;

public class AJaxServlet extends HttpServlet {

	/**
	 * Encapsulate the Element instance in string.
	 *
	 * @param root element to serialize
	 * @return String representation of Element instance
	 * @throws Exception
	 */
	public static String getString(Element root) throws Exception  {
		// Initial capacity is only a size hint; the buffer grows as needed.
		StringWriter strWriter = new StringWriter(32000);
		BufferedWriter writer = new BufferedWriter(strWriter);
		// Output goes to a character writer, so the encoding only shapes the XML declaration and
		// character escaping. No bytes are produced here.
		String encoding = "ISO-8859-1";
		Transformer transformer=TransformerFactory.newInstance().newTransformer();
		DOMSource source=new DOMSource(root);
        StreamResult result=new StreamResult(writer);
        Properties prop=new Properties();
        prop.put(OutputKeys.INDENT,"yes");
        prop.put(OutputKeys.ENCODING,encoding);
        prop.put(OutputKeys.METHOD, "xml");
        transformer.setOutputProperties(prop);
        transformer.transform(source,result);
		return strWriter.toString();
	}

	
	private String getAllMatchingSoftware (String searchText) throws Exception {
		String productDetails = null;
		Criteria criteria = null;
		// With null or empty search text no criteria is built, and the first 10 software rows are
		// returned unfiltered.
		if (searchText != null && !searchText.equals("")){
			searchText = searchText.trim() + "*";
			criteria = new Criteria(Column.getColumn("SoftwareList", "SOFTWARENAME"), searchText, 2, false);
			// The "Managed" type id is cast without a null check here, so the software type map
			// must contain that entry.
			criteria = criteria.and(Column.getColumn("SoftwareList", "SOFTWARETYPEID"), ((Long)(CommonAssetUtil.getInstance().getSoftwareTypes().get("Managed"))), 0);
		}
		DataObject dObj = AssetUtil.getInstance().getAllSoftware(criteria);
		Iterator it = dObj.getRows("SoftwareList");
		Row row = null;
		int count=1;
		while (it.hasNext()) {
			row= (Row)it.next();
			if (row == null) continue;
			if(productDetails!=null) {
				productDetails= productDetails + "<li id='" + (Long)(row.get("SOFTWAREID")) + "'>" +
				XSSEncoder.getInstance().encodeHTML(row.get("SOFTWARENAME").toString()) +
				"</li>";
			}
			else {
				productDetails= "<ul><li id='" + (Long)(row.get("SOFTWAREID")) + "'>" +
				XSSEncoder.getInstance().encodeHTML(row.get("SOFTWARENAME").toString()) +
				"</li>";
            } 
			// count starts at 1 and the loop breaks once it passes 10, so at most 10 items are
			// listed.
			if (++count > 10) break;
		}
		if (productDetails!=null){
				productDetails=productDetails + "</ul>";
		}
		else{
				// An empty result still yields one blank item, so callers always receive a list
				// element.
				productDetails="<ul><li></li></ul>";
		}
		return productDetails;
	}

	private String getAllMatchingProducts (String searchText, Long productTypeId) throws Exception {
		final String componentDefinition = "ComponentDefinition";
		final String componentName = "COMPONENTNAME";
		final String componentId = "COMPONENTID";
		final String componentTypeId = "COMPONENTTYPEID";
		String productDetails = null;
		Criteria criteria = null;
		if (searchText != null && !searchText.equals("")){
			searchText = "*" + searchText.trim() + "*";
			criteria = new Criteria(Column.getColumn(componentDefinition, componentName), searchText, 2, false);
                        if(productTypeId != null && productTypeId > 0){
                            criteria = criteria.and(Column.getColumn(componentDefinition, componentTypeId), productTypeId, 0);
                        }
		}
		// All products are loaded and then filtered while rows are read. A null criteria returns
		// every row.
		DataObject dObj = AssetUtil.getInstance().getAllProducts();
		Iterator it = dObj.getRows(componentDefinition, criteria);
		Row row = null;
		int count=1;
		while (it.hasNext()) {
			row= (Row)it.next();
			if (row == null) continue;
			if(productDetails!=null) {
				productDetails= productDetails + "<li id='" + row.get(componentId) + "'>" +
				XSSEncoder.getInstance().encodeHTML(row.get(componentName).toString()) +
				"</li>";
			}
			else {
				productDetails= "<ul><li id='" + row.get(componentId) + "'>" +
				XSSEncoder.getInstance().encodeHTML(row.get(componentName).toString()) +
				"</li>";
            } 
			if (++count > 10) break;
		}
		if(MDHSettings.getInstance().isITHelpdesk()) {
			final String softwareList = "SoftwareList";
			final String softwareName = "SOFTWARENAME";
			final String softwareId = "SOFTWAREID";
			final String softwareTypeId = "SOFTWARETYPEID";
			// count is one more than the number of rows taken so far, so this block runs only when
			// at most 8 entries are listed. With exactly 9 products, software is not searched.
			if(count<10) {
				criteria = null;
				if (searchText != null && !searchText.equals("")){
					// searchText already holds the wildcards added above, so each later block
					// appends one more: "abc" becomes "*abc*", then "*abc**" here and "*abc***" in
					// the service block.
					searchText = searchText.trim() + "*";
					criteria = new Criteria(Column.getColumn(softwareList, softwareName), searchText, 2, false);
					// Unlike in getAllMatchingSoftware, the type filter is skipped when no
					// "Managed" type is known.
					if(CommonAssetUtil.getInstance().getSoftwareTypes()!=null && CommonAssetUtil.getInstance().getSoftwareTypes().get("Managed")!=null) {
						criteria = criteria.and(Column.getColumn(softwareList, softwareTypeId), ((Long)(CommonAssetUtil.getInstance().getSoftwareTypes().get("Managed"))), 0);
					}
				}
				dObj = AssetUtil.getInstance().getAllSoftware(criteria);
				it = dObj.getRows(softwareList);
				while (it.hasNext()) {
					row = (Row)it.next();
					if (row == null) {
						continue;
					}
					// The duplicate check searches the HTML built so far for the raw name, so a
					// name that appears anywhere in an earlier entry, even inside a longer name,
					// is skipped. Skipped rows still count towards the limit of 10.
					if(productDetails!=null && productDetails.indexOf(row.get(softwareName).toString()) < 0) {
						// Software ids are mapped to component ids so that these entries carry the
						// same kind of id as the product entries above.
						productDetails= productDetails + "<li id='" + CommonAssetUtil.getInstance().getComponentId((Long)(row.get(softwareId))) + "'>" +
							XSSEncoder.getInstance().encodeHTML(row.get(softwareName).toString()) +
							"</li>";
					}
					else if (productDetails == null) {
						productDetails= "<ul><li id='" + CommonAssetUtil.getInstance().getComponentId((Long)(row.get(softwareId))) + "'>" +
							XSSEncoder.getInstance().encodeHTML(row.get(softwareName).toString()) +
							"</li>";
					}
					if (++count > 10) {
						break;
					}
				}
			}
		}
		final String serviceInfo = "ServiceInfo";
		final String serviceName = "SERVICENAME";
		final String serviceId = "SERVICEINFOID";
		final String serviceTypeId = "VENDORSERVICESTYPEID";
		// Services fill any remaining slots under the same count rule. The product type id is
		// reused as the service type filter.
		if (count < 10) {
			criteria = null;
			if (searchText != null && !searchText.equals("")) {
				searchText = searchText.trim()+"*";
				criteria = new Criteria(Column.getColumn(serviceInfo, serviceName), searchText, 2, false);
				if (productTypeId != null && productTypeId > 0) {
					criteria = criteria.and(Column.getColumn(serviceInfo, serviceTypeId), productTypeId, 0);
				}
			}
			dObj = VendorServicesUtil.getInstance().getAllServicesInfo();
			it = dObj.getRows(serviceInfo, criteria);
			while (it.hasNext()) {
				row = (Row)it.next();
				if (row == null) {
					continue;
				}
				if (productDetails != null && productDetails.indexOf(row.get(serviceName).toString()) < 0) {
					productDetails = productDetails + "<li id='" + row.get(serviceId) + "'>" +
					XSSEncoder.getInstance().encodeHTML((String)row.get(serviceName)) +
					"</li>";
				}
				else if (productDetails == null) {
					productDetails = "<ul><li id='" + row.get(serviceId) + "'>" +
					XSSEncoder.getInstance().encodeHTML((String)row.get(serviceName)) +
					"</li>";
				}
				if (++count > 10) {
					break;
				}
			}
		}
		if (productDetails != null) {
			productDetails = productDetails + "</ul>";
		}
		else{
			// Same blank-list fallback as for software.
			productDetails = "<ul><li></li></ul>";
		}
		return productDetails;
	}
	
	protected String getAllMatchingUsers(String searchText,HttpServletRequest req) throws Exception  {
		String userDetails = null;
		Criteria c = null;
		if (searchText != null && !searchText.equals("")){
			searchText = searchText.trim() + "*";
			c = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), searchText, 2, false);
		}
		DataObject dObj = AssetUtil.getInstance().getUsersList(ServiceDeskUtil.getInstance().getLoggedInUserID(req),null,null);
		Iterator it = dObj.getRows("AaaUser", c);
		Row row = null;
		int count=1;
		while (it.hasNext()) {
			row= (Row)it.next();
			if (row == null) continue;
            Long userId = (Long)row.get("USER_ID");
            String usrName = (String)row.get("FIRST_NAME");
            // Encode before adding icons, for the same reason as in getMatchingUsers.
            usrName = XSSEncoder.getInstance().encodeHTML(usrName);
            if(ServiceDeskUtil.getInstance().isMSPLicense()){
            	usrName = UserAdminUtil.getInstance().getAccMgrNameWithIcon(usrName, userId);
            }
            // The VIP flag comes from the SDUser row in the same result, and the icon is added
            // only when that row exists.
            Row vipRow = dObj.getRow("SDUser", new Criteria(Column.getColumn("SDUser", "USERID"), userId, 0));
            if(vipRow != null) {
            	usrName = UserAdminUtil.getInstance().getRequesterNameWithVIPIcon(usrName, (Boolean)vipRow.get("ISVIPUSER"));
            }
			if(userDetails != null){
				userDetails = userDetails + "<li id='" + userId + "'>" +
                usrName +
                "</li>";
			}
			else{
				userDetails = "<ul><li id='" + userId + "'>" +
	                          usrName +
                              "</li>";
			}
			if (++count > 10) break;
		}
		if(userDetails !=null){
			userDetails = userDetails + "</ul>";
		}
		else{
			userDetails = "<ul><li></li></ul>";
		}
		return userDetails;
	}

	protected String getMatchingUsers(String searchText,boolean isForTech, boolean oboUserSearch) throws Exception {
		// Defaults module to null.
		return getMatchingUsers(searchText, isForTech, oboUserSearch, null);
	}
	
	/**
	 * Defaults applyRestrictions to false, so no field is hidden.
	 */
	protected String getMatchingUsers(String searchText,boolean isForTech, boolean oboUserSearch, String module) throws Exception {
		return getMatchingUsers(searchText, isForTech, oboUserSearch, module,false);
	}
	
	protected String getMatchingUsers(String searchText,boolean isForTech, boolean oboUserSearch, String module, Boolean applyRestrictions) throws Exception {
		String userDetails = null;
		DataObject reqDO = null;
		SelectQuery sq = null;
		if(!oboUserSearch)
			sq = getMatchingUsersSQL(searchText,isForTech,module);
		else
			sq = getMatchingOBOUsersSQL(searchText, false);
		// The query itself is limited to 10 rows, which matches the loop's own limit of 10
		// entries.
		sq.setRange(new Range(0, 10));
		if(isForTech){
			Join joinUser = new Join("SDUser", "PortalUsers", 
									  new String[] { "USERID" },
									  new String[] { "USERID" }, 1);
			sq.addJoin(joinUser);
			Join joinTech = new Join("PortalUsers", "PortalTechnicians", 
									  new String[] { "ID" },
									  new String[] { "ID" }, 2);
			sq.addJoin(joinTech);
			// The technician criteria are ANDed onto the criteria the builder already set, so the
			// query from either SQL builder must carry a non-null criteria.
			Criteria c1 = sq.getCriteria();
			Criteria cri = new Criteria(Column.getColumn("PortalTechnicians", "ID"),null,1);
			cri = cri.and(new Criteria(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", 0));
			c1 = c1.and(cri);
			sq.setCriteria(c1);
			sq.addSelectColumn(Column.getColumn("PortalTechnicians", "ID"));
			sq.addSelectColumn(Column.getColumn("PortalUsers", "ID"));
			sq.addSelectColumn(Column.getColumn("SDUser", "USERID"));
		}
		sq.addSelectColumn(Column.getColumn("SDUser", "USERID"));
		sq.addSelectColumn(Column.getColumn("SDUser", "ISVIPUSER"));
		reqDO =  DataAccessUtil.getInstance().get(sq);
		Iterator it = reqDO.getRows("AaaUser");
		Row row = null;
		Row r1 = null;
		Row r2 = null ;
		Row r3 = null ;
		Row r4 = null ;
		Row r5 = null;
		Set<String> allowedKeys = UserAPIUtil.getInstance().getAllowedAPIKeys();
		
		int count=1;
		while (it.hasNext()) {
			row= (Row)it.next();
			if (row == null) continue;
			String mail = "";
			String dept = "";
	        Long userId = (Long)row.get("USER_ID");
            String usrName = (String)row.get("FIRST_NAME");
             
			r1 = reqDO.getRow("AaaUserContactInfo",
					new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"), (Long)row.get("USER_ID"), 0));
			// With applyRestrictions set, email and department stay empty unless their keys are
			// among the allowed API keys. applyRestrictions is unboxed here, so it must not be
			// null.
			if(r1!= null && r1.get("CONTACTINFO_ID")!=null && !(applyRestrictions && !allowedKeys.contains("email_id"))){
				r2 =  reqDO.getRow("AaaContactInfo",
						new Criteria(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"), (Long)r1.get("CONTACTINFO_ID"), 0));
				if (r2!= null){
					mail = (String)r2.get("EMAILID");
				}
			}
			 
			r3 = reqDO.getRow("UserDepartment", 
				new Criteria(Column.getColumn("UserDepartment", "USERID"), (Long)row.get("USER_ID"), 0));
			if (r3!= null && r3.get("DEPTID")!=null && !(applyRestrictions && !allowedKeys.contains("department"))){
				r4 =  reqDO.getRow("DepartmentDefinition",
						new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), (Long)r3.get("DEPTID"), 0));
				if (r4!= null){
					dept = (String)r4.get("DEPTNAME");
				}
			}
			 
			if(mail==null){mail="";}
			if(dept==null){dept="";}
			// The name is encoded before the account-manager and VIP icons are added, so the icon
			// markup itself is not escaped. Reversing the order would show the icon markup as
			// text.
			usrName = XSSEncoder.getInstance().encodeHTML(usrName);
			r5 = reqDO.getRow("SDUser", new Criteria(Column.getColumn("SDUser","USERID"), (Long)row.get("USER_ID"), 0));
			if(ServiceDeskUtil.getInstance().isMSPLicense()){
            	usrName = UserAdminUtil.getInstance().getAccMgrNameWithIcon(usrName, (Long)row.get("USER_ID"));
            }
			// r5 is read without a null check unless the VIP flag is hidden, so every returned
			// user needs an SDUser row with a non-null ISVIPUSER.
			Boolean is_vipuser = applyRestrictions && !allowedKeys.contains("is_vipuser") ? false : ((Boolean)r5.get("ISVIPUSER")).booleanValue();
            usrName = UserAdminUtil.getInstance().getRequesterNameWithVIPIcon(usrName, is_vipuser);
			dept = XSSEncoder.getInstance().encodeHTML(dept);
			mail = XSSEncoder.getInstance().encodeHTML(mail);
			userDetails = getModifiedUserDetails(userDetails, usrName, mail, dept, userId);
			if (++count > 10){break;}
		}
		if(userDetails !=null){
			userDetails = userDetails + "</ul>";
		}
		else{
			userDetails = "<ul><li></li></ul>";
		}
		return userDetails;
	}

	private String getMatchingReportingToUsers(String searchText) throws Exception  {
		String userDetails = null;
		DataObject reqDO = null;
		// isForTech is passed as true to the SQL builder, but no technician joins are added in
		// this method.
		SelectQuery sq = getReportingTOSQL(searchText,true);
		sq.setRange(new Range(0, 10));
		reqDO =  DataAccessUtil.getInstance().get(sq);
		Iterator it = reqDO.getRows("AaaUser");
		Row row = null;
		Row r1 = null ;
		Row r2 = null ;
		Row r3 = null ;
		Row r4 = null ;
		int count=1;
		while (it.hasNext()) {
			row= (Row)it.next();
			if (row == null) {
				continue;
			}
			String mail = "";
			String dept = "";
			Long userId = (Long)row.get("USER_ID");
			String usrName = (String)row.get("FIRST_NAME");
			r1 = reqDO.getRow("AaaUserContactInfo",
					new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"), userId, 0));
			if(r1!= null && r1.get("CONTACTINFO_ID")!=null){
				r2 =  reqDO.getRow("AaaContactInfo",
						new Criteria(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"), (Long)r1.get("CONTACTINFO_ID"), 0));
				if (r2!= null){
					mail = (String)r2.get("EMAILID");
				}
			}
			r3 = reqDO.getRow("UserDepartment", 
				new Criteria(Column.getColumn("UserDepartment", "USERID"), (Long)row.get("USER_ID"), 0));
			if (r3!= null && r3.get("DEPTID")!=null){
				r4 =  reqDO.getRow("DepartmentDefinition",
						new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), (Long)r3.get("DEPTID"), 0));
				if (r4!= null){
					dept = (String)r4.get("DEPTNAME");
				}
			}
			if(mail==null){mail="";}
			if(dept==null){dept="";}
			if(userDetails != null){
				// The user id travels in a hidden element inside the item rather than as the
				// item's id attribute.
				userDetails = userDetails + "<li>" +XSSEncoder.getInstance().encodeHTML(usrName) + "<span class=\"informal\">" + XSSEncoder.getInstance().encodeHTML(mail) + "</span><span class=\"informal\">" + XSSEncoder.getInstance().encodeHTML(dept) + "</span>"+"<span class=\"informal\"><b class='hide'>"+userId+"</b></span>"+"</li>";
			}
			else{
				userDetails = "<ul><li>" +XSSEncoder.getInstance().encodeHTML(usrName) + "<span class=\"informal\">" + XSSEncoder.getInstance().encodeHTML(mail) + "</span><span class=\"informal\">" + XSSEncoder.getInstance().encodeHTML(dept) + "</span>"+"<span class=\"informal\"><b class='hide'>"+userId+"</b></span>"+"</li>";
			}
			if (++count > 10) {
				break;
			}
		}
		if (userDetails != null) {
			userDetails = userDetails + "</ul>";
		}
		else {
			userDetails = "<ul><li></li></ul>";
		}
		return userDetails;
	}
    
                
	/**
	 * Reporting-to lookups reuse the general user search query.
	 */
	protected SelectQuery getReportingTOSQL(String searchText,boolean isForTech) throws Exception {
		return getMatchingUsersSQL(searchText,isForTech);
	}

	protected SelectQuery getMatchingUsersSQL(String searchText) throws Exception{
		return getMatchingUsersSQL(searchText, false);
	}

	protected SelectQuery getMatchingUsersSQL(String searchText,boolean isForTech) throws Exception{
		return getMatchingUsersSQL(searchText, isForTech, null);
	}
}
