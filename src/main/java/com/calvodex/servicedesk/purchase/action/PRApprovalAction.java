/*
 * Serves purchase request approval links. A GET with operation=get checks the caller and forwards
 * to a print view JSP along with the request details. A POST with operation approve or reject runs
 * the same checks and then updates the purchase request status with mail notification. Both paths
 * first redirect to a login servlet when no user is logged in and the RequiresLogin setting is on.
 * showApprovalPage resolves the request id, approver and level from an encrypted guid, an approval
 * id lookup or plain parameters, matches the logged-in user to the approver, and stores the
 * results as request attributes for the JSP and updateStatus. A failure is written as JSON when
 * from=HOME and as a small HTML page otherwise.
 */
package com.calvodex.servicedesk.purchase.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.purchase.util.POUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.purchase.core.PurchaseFactory;
import com.calvodex.servicedesk.purchase.form.PurchaseApprovalForm;
import com.calvodex.servicedesk.purchase.repository.PurchaseRepository;
import com.calvodex.servicedesk.purchase.repository.PurchaseRequestRepository;
import com.calvodex.servicedesk.security.SecurityUtil;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public final class PRApprovalAction
    extends HttpServlet
{

    private static Logger logger = Logger.getLogger(PRApprovalAction.class.getName());

    public PRApprovalAction() throws Exception
    {
    }

    public void doPost(HttpServletRequest req, HttpServletResponse res)
    {
        String notApproveMsg = "";
        // from is normalized to either "HOME" or "", so the later from.equals calls never see
        // null.
        String from = req.getParameter("from");
        if(from == null || !(from.equals("HOME")))
        {
            from = "";
        }
        // Never reassigned, so the JSON success response always carries an empty successmessage.
        String successMsg = "";
        
        
        try{
                    
            // A user id of -1 means no logged-in user; with RequiresLogin on, the full URL and
            // query string are saved in the session as redirectUrl before the redirect.
            if(ServiceDeskUtil.getInstance().getUserId() == -1L && Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("RequiresLogin", "ApprovalAction")))
            {
            	String urlToRedirect = req.getRequestURL().append("?").append(req.getQueryString()).toString();
                req.getSession().setAttribute("redirectUrl", urlToRedirect);
                res.sendRedirect("/servlet/ApprovalAuthServlet");
                return;
            }
        }
        catch(Exception ex){
        	// Any exception in the login check is only logged, and processing continues as if no
        	// redirect were needed.
        	logger.log(Level.INFO,
                    "Exception occurs while redirecting non login approval url to Authenticated servlet ## {0}", ex);
        }
        PrintWriter writer = null;
        PrintWriter prOutAsJson = null;
        JSONObject approvalRes = new JSONObject();
        try
        {
            if (CommonAssetUtil.getInstance().isRemoteServer()) {
                RequestDispatcher rd = req.getRequestDispatcher("/jsp/AuthError.jsp");
                rd.forward(req, res);
            }
            SDResourceBundle bnd = new SDResourceBundle(req);
            // Default failure text, replaced by the specific message when showApprovalPage rejects
            // the caller.
            notApproveMsg = bnd.getString("sdp.purchase.request.approve.errmsg");
            res.setCharacterEncoding("UTF-8");
            res.setContentType("text/html");
            writer = res.getWriter();
            String operation = req.getParameter("operation");
            String comments = req.getParameter("description");
            Boolean isMandatecomment = POUtil.getInstance().isPurchaseApprovalCommentMandatory();
            // Any other operation value, including none, updates nothing but still reaches the
            // success output below.
            if("approve".equals(operation))
            {
                // showApprovalPage returns null when all checks pass and a localized message
                // otherwise; throwing it routes that message to the failure output.
                String pageMsg = showApprovalPage(req, bnd, res);
                if(pageMsg != null) {
                    notApproveMsg = pageMsg;
                    throw new Exception(notApproveMsg);
                }
                // Approval needs a comment only when the purchase setting makes it mandatory,
                // while rejection below always needs a non-blank comment; a missing description
                // parameter makes trim throw, which ends in the catch with the generic message.
                if(isMandatecomment && comments.trim().length() == 0){
                	throw new Exception(notApproveMsg);
                }
                updateStatus(req, bnd, "Approved");
            } else
            if("reject".equals(operation))
            {
                String pageMsg = showApprovalPage(req, bnd, res);
                if(pageMsg != null) {
                    notApproveMsg = pageMsg;
                    throw new Exception(notApproveMsg);
                }
                if(comments.trim().length() == 0){
                	throw new Exception(notApproveMsg);
                }
                updateStatus(req, bnd, "Rejected");
            }
            // Callers from HOME get a JSON attachment named response.json; everyone else gets the
            // HTML thank-you page.
            if(from.equals("HOME")) {
                res.setContentType("application/json");
                res.setHeader("Content-disposition", "attachment; filename=response.json");
                prOutAsJson = res.getWriter();
                approvalRes.put("successmessage", successMsg);
                prOutAsJson.print(approvalRes);
                prOutAsJson.close();
            }
            else if(writer != null) {
                writer.println(getResponseMessage(bnd.getString("sdp.purchase.requests.approval.nonLogin.thankingmessage")));
                writer.close();
            }
        }
        catch(Exception e)
        {
        	e.printStackTrace();
            // Failure output mirrors the success path, using the failuremessage key. If the
            // failure came before getWriter succeeded, writer is null and a non-HOME caller gets
            // no body.
            if(from.equals("HOME")) {
                try {
                    res.setContentType("application/json");
                    res.setHeader("Content-disposition", "attachment; filename=response.json");
                    prOutAsJson = res.getWriter();
                    approvalRes.put("failuremessage", notApproveMsg);
                    prOutAsJson.print(approvalRes);
                    prOutAsJson.close();
                }
                catch(Exception ex) {
                    ex.printStackTrace();
                }
            }
            else if(writer != null) 
            {
                try {
                    writer.println(getResponseMessage(notApproveMsg));
                }
                catch(Exception ex)
                {
                    //ignored
                }
                writer.close();
            }
        }
    }

    /**
     * Handles operation=get only, after the same login redirect check as doPost and a check that
     * the current helpdesk is usable.
     */
    public void doGet(HttpServletRequest req, HttpServletResponse res)
    {
        res.setCharacterEncoding("UTF-8");
        res.setContentType("text/html");
        PrintWriter pout = null;
        try
        {
        	if(ServiceDeskUtil.getInstance().getUserId() == -1L && Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("RequiresLogin", "ApprovalAction")))
            {
            	String urlToRedirect = req.getRequestURL().append("?").append(req.getQueryString()).toString();
                req.getSession().setAttribute("redirectUrl", urlToRedirect);
                res.sendRedirect("/servlet/ApprovalAuthServlet");
                return;
            }       	
        	
        }
        catch(Exception ex){
        	logger.log(Level.INFO,
                    "Exception occurs while redirecting non login approval url to Authenticated servlet ## {0}", ex);
        }
        
        try
        {
            pout = res.getWriter();
            // A retired or license-expired helpdesk throws on purpose so the catch below writes a
            // fixed restriction page and returns.
            if (MDHSettings.getInstance().isRetiredOrLicenseExpiredHelpdesk(MDHThreadLocal.getHelpdesk())) {
                throw new Exception("Restricted access helpdesk exception");
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            StringBuffer buf = new StringBuffer();
            String msg = "You are trying to access the restricted helpdesk";
            try
            {
                buf.append("<html>");
                buf.append("<script type=\"text/javascript\" src=\"/scripts/IncludeSDPScripts.js?6\"></script>");
                buf.append("<script>var fromIframe='false';includeSDPScripts('', true, '5500','en');</script>");
                // This page uses fixed script and style versions; only the icon URL carries the
                // current build number.
                buf.append("<link rel=\"SHORTCUT ICON\" href=\"/images/favicon.ico?"+ SDDataManager.getInstance().getBuildNumber() + "\"/>");
                buf.append("<script>includeSDPStyle('', '/style/style.css', '5500');</script>");
                buf.append("<div>");
                buf.append("<table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" height=\"85px\">");
                buf.append("<tr><td>&nbsp;</td></tr>");
                buf.append("<tr>");
                buf.append("<td class=\"leftsideimage\">&nbsp;</td>");
                buf.append("<td class=\"centersideimage\" align=\"center\"><span class=\"thankyou\">" + msg + "</span></td>");
                buf.append("<td class=\"rightsideimage\">&nbsp;</td>");
                buf.append("</tr>");
                buf.append("</table>");
                buf.append("</div>");
                buf.append("</html>");
            }
            catch(Exception exp) 
            {
                logger.log(Level.INFO, "Exception occured while constructing the error message");
                exp.printStackTrace();
            }
            // The early return happens only when a writer was obtained; otherwise execution falls
            // through to the normal handling below.
            if(pout != null) 
            {
                pout.println(buf.toString());
                pout.close();
                return;
            }
        }
        String operation = req.getParameter("operation");
        String notApproveMsg = "";
        PrintWriter writer = null;
        PrintWriter prOutAsJson = null;
        JSONObject approvalRes = new JSONObject();
        String from = req.getParameter("from");
        if(from == null || !(from.equals("HOME")))
        {
            from = "";
        }
        try
        {
            SDResourceBundle bnd = new SDResourceBundle(req);
            notApproveMsg = bnd.getString("sdp.purchase.request.approve.errmsg");
            writer = res.getWriter();
            // Only "get" produces output; any other operation ends without writing a response.
            if("get".equals(operation))
            {
                // The result overwrites the default message: null means the checks passed, and the
                // JSP then reads the attributes showApprovalPage set (jsonObject, MAILIDS,
                // requestId and others). If showApprovalPage throws instead, the default message
                // stays.
                notApproveMsg = showApprovalPage(req, bnd, res);
                if(notApproveMsg != null) {
                    throw new Exception(notApproveMsg);
                }
                RequestDispatcher rd = req.getRequestDispatcher("/purchase/prprintview.jsp");
                rd.forward(req, res);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            if(from.equals("HOME")) {
                try {
                    res.setContentType("application/json");
                    prOutAsJson = res.getWriter();
                    approvalRes.put("failuremessage", notApproveMsg);
                    prOutAsJson.print(approvalRes);
                    prOutAsJson.close();
                }
                catch(Exception ex) {
                    ex.printStackTrace();
                }
            }
            else if(writer != null)
            {
                try {
                    writer.println(getResponseMessage(notApproveMsg));
                }
                catch(Exception ex)
                {
                    //ignored
                }
                writer.close();
            }
        }
    }

    /**
     * Wraps a message in a fixed HTML page, inserting the text as given inside the thankyou span,
     * with the build number added to the script, icon and style references. An exception while
     * building is caught here, so whatever had been appended is returned.
     */
    private String getResponseMessage(String message) throws Exception
    {        
        StringBuffer buffer = new StringBuffer();
        try
        {
            buffer.append("<html>");
            buffer.append("<script type=\"text/javascript\" src=\"/scripts/IncludeSDPScripts.js?6\"></script>");
            buffer.append("<script>var fromIframe='false';includeSDPScripts('', true, '" + SDDataManager.getInstance().getBuildNumber() + "','en');</script>");
            buffer.append("<link rel=\"SHORTCUT ICON\" href=\"/images/favicon.ico?"+ SDDataManager.getInstance().getBuildNumber() + "\"/>");
            buffer.append("<script>includeSDPStyle('', '/style/style.css', '" + SDDataManager.getInstance().getBuildNumber() + "');</script>");
            buffer.append("<div>");
            buffer.append("<table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" height=\"85px\">");
            buffer.append("<tr><td>&nbsp;</td></tr>");
            buffer.append("<tr>");
            buffer.append("<td class=\"leftsideimage\">&nbsp;</td>");
            buffer.append("<td class=\"centersideimage\" align=\"center\"><span class=\"thankyou\">" + message + "</span></td>");
            buffer.append("<td class=\"rightsideimage\">&nbsp;</td>");
            buffer.append("</tr>");
            buffer.append("</table>");
            buffer.append("</div>");
            buffer.append("</html>");
        }
        catch(Exception exp) 
        {
            exp.printStackTrace();
        }
        return buffer.toString();
    }

    /**
     * Applies an approval or rejection from the plain requestId, approverId and approvalLevel
     * parameters; a missing or non-numeric value throws NumberFormatException, which the caller
     * reports as a failure.
     */
    private void updateStatus(HttpServletRequest req, SDResourceBundle bnd, String status)
        throws Exception
    {
        Long requestId = Long.valueOf(req.getParameter("requestId"));
        Long approverId = Long.valueOf(req.getParameter("approverId"));
        Long approvalLevel = Long.valueOf(req.getParameter("approvalLevel"));
        String oboApprIdStr = req.getParameter("oboApprId");
        Long oboApprId = null;
        // The literal string "null" counts as an absent on-behalf-of approver, the same as a
        // missing parameter.
        if(oboApprIdStr != null && !("null".equals(oboApprIdStr)))
        {
            oboApprId = Long.parseLong(oboApprIdStr);
        }
        req.setAttribute("requestId", requestId);
        req.setAttribute("approverId", approverId);
        req.setAttribute("approvalLevel", approvalLevel);
        req.setAttribute("oboApprId", oboApprId);
        PurchaseApprovalForm formObj = new PurchaseApprovalForm();
        formObj.setRequestId(requestId);
        formObj.setApproverId(approverId);
        // When an on-behalf-of approver is given, the form's approval id is cleared.
        if(oboApprId != null) {
            formObj.setApprovalId(null);
        }
        formObj.setApprovalLevel(approvalLevel);
        formObj.setDescription(req.getParameter("description"));
        formObj.setMailIds(req.getParameter("mailIds"));
        // "Approved" picks the approved-by subject, and any other status uses the rejected-by
        // subject; both fill in the request id and the approver's user name.
        if("Approved".equals(status))
        {
            formObj.setSubject(bnd.getString("sdp.purchase.request.changestatus.approvedby.subject", new String[] {
                requestId.toString(), ServiceDeskUtil.getInstance().getUserName(approverId)
            }));
        } else
        {
            formObj.setSubject(bnd.getString("sdp.purchase.request.changestatus.rejectedby.subject", new String[] {
                requestId.toString(), ServiceDeskUtil.getInstance().getUserName(approverId)
            }));
        }
        formObj.setEnableMailNotify(true);
        // Mail notification is enabled on the form, so the status change goes through
        // PurchaseFactory together with the subject, comments and mail ids above.
        new PurchaseFactory("PurchaseRequest").updatePRStatus(formObj, status);
    }

    /**
     * Resolves which request, approver and level the link refers to and checks the caller. It
     * returns null on success, after storing the resolved ids, the request JSON and MAILIDS as
     * request attributes, or a localized error string to show instead.
     */
    private String showApprovalPage(HttpServletRequest req, SDResourceBundle bnd, HttpServletResponse res)
        throws Exception
    {
        Long requestId = null;
        Long approverId = null;
        Long approvalLevel = null;
        Long oboApproverId = null;
        String guid = req.getParameter("guid");
        // The thread's skip-validation flag is set before any lookups below.
        MDHThreadLocal.setUserSkipValidation(true);
        // The sources are tried in priority order: encrypted guid, then approval_id with id, then
        // plain parameters.
        if(guid != null && !("null".equals(guid)))
        {
            // The decrypted map must contain requestId, apprId and level; a missing key throws
            // NullPointerException from toString, and an oboApprId of "null" counts as absent.
            Map params = SecurityUtil.getInstance().decryptParamValues(guid);
            requestId = Long.parseLong(params.get("requestId").toString());
            approverId = Long.parseLong(params.get("apprId").toString());
            approvalLevel = Long.parseLong(params.get("level").toString());
            String oboApprover = (String)params.get("oboApprId");
            if(oboApprover != null && !(oboApprover.equals("null")))
            {
                oboApproverId = Long.valueOf(oboApprover);
            }
        } else
        if(req.getParameter("approval_id") != null && !("null".equals(req.getParameter("approval_id"))))
        {
            String approval_id = req.getParameter("approval_id");
            String prId = req.getParameter("id");
            // In this branch the id parameter is the purchase request id, and the approver and
            // level are read from stored approval data rather than trusted from the URL.
            HashMap prApprovalData = getPRApprovalData(Long.valueOf(prId), Long.valueOf(approval_id));
            requestId = Long.parseLong(prId.toString());
            approverId = Long.parseLong(prApprovalData.get("approverId").toString());
            approvalLevel = Long.parseLong(prApprovalData.get("approvalLevel").toString());
            String oboApprover = (String)prApprovalData.get("oboApprId");
            if(oboApprover != null && !(oboApprover.equals("null")))
            {
                oboApproverId = Long.valueOf(oboApprover);
            }
            ServiceDeskUtil.getInstance().getLoggedInUserID(req);
            String from = req.getParameter("FROM");
            // The FROM parameter becomes the "from" attribute; in this file that is the only place
            // it is set, and the validation check below reads it.
            if(from != null && !"null".equals(from) && !"".equals(from)) {
                req.setAttribute("from", from);
            }
        }
        else
        {
            requestId = Long.valueOf(req.getParameter("requestId"));
            approverId = Long.valueOf(req.getParameter("approverId"));
            approvalLevel = Long.valueOf(req.getParameter("approvalLevel"));
        }
        req.setAttribute("requestId", requestId);
        req.setAttribute("approverId", approverId);
        req.setAttribute("approvalLevel", approvalLevel);
        req.setAttribute("oboApprId", oboApproverId);
        // A user id of -1 becomes null so the checks below can test for "not logged in".
        Long loggedInUserId = ServiceDeskUtil.getInstance().getUserId() == -1L ? null : ServiceDeskUtil.getInstance().getUserId();
        String key = req.getParameter("KEY");
        Boolean isApprovalLoginEnabled = Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("RequiresLogin", "ApprovalAction"));
        // With a KEY, the caller passes if not logged in while login is optional, or if logged in
        // as the approver or as the approver stored for that key. Example: user 12, approverId 7,
        // key approver 12 passes; user 12, approverId 7, key approver 9 gets the not-logged-in
        // message.
        if(key != null && !"null".equals(key))
        {
            req.setAttribute("KEY", key);
            req.setAttribute("guid", key);
            Long keyUser = getUserFromKey(key);
            if(loggedInUserId == null && isApprovalLoginEnabled)
            {
                return bnd.getString("sdp.auth.approver.notloggedin");
            }
            if(loggedInUserId != null && !loggedInUserId.equals(approverId) && !loggedInUserId.equals(keyUser))
            {
                return bnd.getString("sdp.auth.approver.notloggedin");
            }

        } else
        {
            // Without a KEY, a mismatched or missing login is rejected only when RequiresLogin is
            // on; with it off, anyone passes this step.
            if(loggedInUserId != null && !loggedInUserId.equals(approverId) && isApprovalLoginEnabled)
            {
            		logger.log(Level.INFO," Approver and loggedInUser are mismatched : ApproverId {0}   UserID {1}",new Object[]{approverId,loggedInUserId});
                return bnd.getString("sdp.auth.invalid.approver.loggedin");
            }
            if(loggedInUserId == null && isApprovalLoginEnabled)
            {
                return bnd.getString("sdp.auth.approver.notloggedin");
            }
        }
        PurchaseRequestRepository repository = new PurchaseRequestRepository();
        JSONObject jsonObj = repository.getPurchaseRequestDetails(requestId, true, true, true, false, "purchaserequests", null, true);
        // The status name is read from purchaserequests.request_status.name in the returned
        // details.
        String statusName = jsonObj.getJSONObject("purchaserequests").getJSONObject("request_status").getString("name");
        String errorMessage = (String)repository.validatePRApproval(requestId, approvalLevel, approverId, statusName, bnd).get("errormessage");
        // A validation error is returned only when "from" is approvalsList and the request is
        // neither Approved nor Rejected; in every other case the error is ignored and the page is
        // built anyway.
        if(errorMessage != null && "approvalsList".equals(req.getAttribute("from")) && !(statusName.equals("Approved")) && !(statusName.equals("Rejected"))) {
            return errorMessage;
        }
        jsonObj.put("isprintview", Boolean.TRUE);
        POUtil.getInstance();
        ArrayList approverlist = POUtil.getAllApproversIDArrayListOfPurchaseRequest(requestId);
        // Attachments are viewable when the approver appears in the list of all approver IDs for
        // this request.
        Boolean canViewAttachForRequesters = approverlist.contains(approverId);
        jsonObj.put("canViewAttachForApprovers", canViewAttachForRequesters);
        req.setAttribute("jsonObject", jsonObj);
        // Must run after the checks so MAILIDS is set only for a page that will be shown.
        updateEMailIds(req, requestId, approvalLevel);
        return null;
    }

    /**
     * Builds the comma-separated MAILIDS attribute from the un-approved approvers at this level,
     * then adds the owner and the technician. An address is added only if it does not already
     * appear as a substring of the joined string. Example: approvers a@x,b@x, owner a@x and
     * technician t@x give "a@x,b@x,t@x".
     */
    private void updateEMailIds(HttpServletRequest req, Long requestId, Long approvalLevel) throws Exception
    {
        String approverNotifyto = null;
        List approverMailIds = (new PurchaseRepository()).getUnApprovedApproverMailIds(requestId, approvalLevel);
        if(approverMailIds != null && approverMailIds.size() > 0)
        {
            int size = approverMailIds.size();
            for(int i = 0; i < size; i++) {
                if(approverNotifyto == null)
                {
                    approverNotifyto = approverMailIds.get(i).toString();
                } else
                {
                    approverNotifyto = approverNotifyto + "," + approverMailIds.get(i).toString();
                }
            }
        }
        String ownerMailId = (new PurchaseRequestRepository()).getPROwnerMailID(requestId);
        if(approverNotifyto != null && ownerMailId != null && approverNotifyto.indexOf(ownerMailId) < 0) {
            approverNotifyto = approverNotifyto + "," + ownerMailId;
        }
        else if(approverNotifyto == null)
        {
            approverNotifyto = ownerMailId;
        }
        String technincianMailId = (new PurchaseRepository()).getPRTechnicianMailId(requestId);
        if(approverNotifyto != null && technincianMailId != null && approverNotifyto.indexOf(technincianMailId) < 0) {
            approverNotifyto = approverNotifyto + "," + technincianMailId;
        }
        else if(approverNotifyto == null)
        {
            approverNotifyto = technincianMailId;
        }
        // If every source was null, the attribute is an empty string rather than null.
        approverNotifyto = approverNotifyto == null ? "" : approverNotifyto;
        req.setAttribute("MAILIDS", approverNotifyto);
    }

    /**
     * Looks up the approver, on-behalf-of approver and level number for one approval of a purchase
     * request. A missing row leaves its values null, and the caller's toString on a null
     * approverId then throws.
     */
    private HashMap getPRApprovalData(Long prId, Long approvalId)
        throws Exception
    {
        HashMap<String, String> hm = new HashMap<>();
        DataObject poData = (new PurchaseRepository()).getPRApprovalInfo(prId);
        Long levelInfoId = null;
        String approverId = null;
        String approvalLevel = null;
        Criteria cri = null;
        if(poData.containsTable("ApprovalDetails"))
        {
            cri = new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), approvalId, 0);
            Row approvalRow = poData.getRow("ApprovalDetails", cri);
            if(approvalRow != null)
            {
                approverId = ((Long)approvalRow.get("APPROVERID")).toString();
                // String.valueOf turns a null column into the text "null", which the caller treats
                // as absent.
                hm.put("oboApprId", String.valueOf((Object)approvalRow.get("OBO_APPROVERID")));
                levelInfoId = (Long)approvalRow.get("approval_level_id");
            }
        }
        if(poData.containsTable("ApprovalLevel"))
        {
            // Uses the level id from the approval row; if no approval row matched, the lookup runs
            // with a null id.
            cri = new Criteria(Column.getColumn("ApprovalLevel", "id"), levelInfoId, 0);
            Row levelRow = poData.getRow("ApprovalLevel", cri);
            if(levelRow != null) {
                approvalLevel = ((Integer)levelRow.get("level")).toString();
            }
        }
        hm.put("approverId", approverId);
        hm.put("approvalLevel", approvalLevel);
        return hm;
    }

    /**
     * Returns the APPROVERID of the first ApprovalDetails row whose APPROVAL_KEY equals the given
     * key.
     */
    private Long getUserFromKey(String approvalKey)
        throws Exception
    {
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ApprovalDetails"));
        sql.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVALID"));
        sql.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVERID"));
        sql.setCriteria(new Criteria(Column.getColumn("ApprovalDetails", "APPROVAL_KEY"), approvalKey, 0));
        DataObject dObj = DataAccessUtil.getInstance().get(sql);
        return (Long)dObj.getFirstRow("ApprovalDetails").get("APPROVERID");
    }
}
