package com.calvodex.servicedesk.approval;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

import java.util.Map;

import org.json.JSONObject;

/**
 * The approval validator's limits and checks for one module. The shared checks (current level,
 * duplicates, statuses) are the approval validator's own; the module adds none.
 */
public class MLAModuleValidator
{
	protected final String module;

	public MLAModuleValidator(String module)
	{
		this.module = module;
	}

	/**
	 * The module's levels have no stages.
	 */
	public boolean validateStageId(Long stageId) throws Exception
	{
		return true;
	}

	/**
	 * An approved level takes no more approvals.
	 */
	public boolean allowApprovalAdditionToApprovedLevel(Long moduleId) throws Exception
	{
		return false;
	}

	/**
	 * At most 20 approvals a level.
	 */
	public int getMaxAllowedApprovals()
	{
		return 20;
	}

	/**
	 * At most 20 levels an entity.
	 */
	public int getMaxAllowedApprovalLevels(Long moduleId) throws Exception
	{
		return 20;
	}

	/**
	 * Approving and rejecting need comments.
	 */
	public boolean allowEmptyComments(String operation)
	{
		return false;
	}

	public void validateApproval(Map<String, FieldDiff> diff, EntityBeanObject bean, APIRequest apiRequest) throws Exception
	{
	}

	public void validateApprovalLevel(Map<String, FieldDiff> diff, EntityBeanObject bean, APIRequest apiRequest) throws Exception
	{
	}

	public void validateApprovalActions(APIRequest apiRequest, JSONObject levelJSON) throws Exception
	{
	}

	public void validateApprovalLevelActions(APIRequest apiRequest, JSONObject levelJSON) throws Exception
	{
	}

	public void validateResetApprovalLevels(APIRequest apiRequest) throws Exception
	{
	}

	public void validateSendForRecommendation(APIRequest apiRequest, String module, Long levelId, Long moduleId) throws Exception
	{
	}
}
