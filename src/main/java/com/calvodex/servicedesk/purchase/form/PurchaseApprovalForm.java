package com.calvodex.servicedesk.purchase.form;

/**
 * An approval action on a purchase request: the request, the approval level and approver (or
 * the approval itself), the comment, and the mail that tells of it (recipients, subject, whether
 * it is sent).
 */
public class PurchaseApprovalForm
{
	private Long requestId;

	private Long approverId;

	private Long approvalLevel;

	private Long approvalId;

	private String description;

	private String mailIds;

	private String subject;

	private boolean enableMailNotify;

	private String approvalActionMode;

	public Long getRequestId()
	{
		return requestId;
	}

	public void setRequestId(Long requestId)
	{
		this.requestId = requestId;
	}

	public Long getApproverId()
	{
		return approverId;
	}

	public void setApproverId(Long approverId)
	{
		this.approverId = approverId;
	}

	public Long getApprovalLevel()
	{
		return approvalLevel;
	}

	public void setApprovalLevel(Long approvalLevel)
	{
		this.approvalLevel = approvalLevel;
	}

	public Long getApprovalId()
	{
		return approvalId;
	}

	public void setApprovalId(Long approvalId)
	{
		this.approvalId = approvalId;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getMailIds()
	{
		return mailIds;
	}

	public void setMailIds(String mailIds)
	{
		this.mailIds = mailIds;
	}

	public String getSubject()
	{
		return subject;
	}

	public void setSubject(String subject)
	{
		this.subject = subject;
	}

	public Boolean isEnableMailNotify()
	{
		return enableMailNotify;
	}

	public void setEnableMailNotify(boolean enableMailNotify)
	{
		this.enableMailNotify = enableMailNotify;
	}

	/**
	 * How the approval is taken (for example from a mail link), handed to the approval
	 * operation; null when not said.
	 */
	public String getApprovalActionMode()
	{
		return approvalActionMode;
	}
}
