package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FileResponse;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;

import java.util.Map;

import org.json.JSONArray;

/**
 * The media of an entity's image fields. A GET of one under its parent, such as
 * /api/v3/global_personalizations/5/images/42 (the URLs InlineImageUtil writes into HTML),
 * answers the image file itself. It is read with the parent's read rights, or with the "key"
 * token that InlineImageUtil.appendImageToken adds to the URL (InlineImageUtil.isValidToken).
 */
public class MediaHandler extends DefaultEntityHandler
{
	public MediaHandler(Entity entity)
	{
		super(entity);
	}

	@Override
	public boolean isAuthorized(AuthInfo authInfo, JSONArray definedRoles, EntityBeanObject beanObject, APIRequest apiRequest) throws Exception
	{
		if (authInfo.parentInfo != null && EntityOperation.GET.equals(apiRequest.operation))
		{
			Map<String, String[]> params = apiRequest.inputData.getParams();
			if (params != null && params.containsKey(InlineImageUtil.KEY))
			{
				try
				{
					return InlineImageUtil.getInstance().isValidToken(params.get(InlineImageUtil.KEY)[0], authInfo.parentInfo);
				}
				catch (IllegalArgumentException ex)
				{
					return false;
				}
			}
			definedRoles = apiRequest.requestPolicy.fromClient ? authInfo.parentInfo.getParentEntity().getRoles(EntityOperation.GET) : null;
		}
		return super.isAuthorized(authInfo, definedRoles, beanObject, apiRequest);
	}

	@Override
	protected APIResult doGet(APIRequest apiRequest) throws Exception
	{
		if (apiRequest.navigationInfo == null)
		{
			return super.doGet(apiRequest);
		}
		EntityBeanObject media = apiRequest.authInfo.oldBean;
		FileResponse fileResponse = new FileResponse(entity.getName());
		fileResponse.setFileName((String) media.get("name"));
		fileResponse.setFilePath(InlineImageUtil.getAbsolutePath((String) media.get("path")));
		return new APIResult(fileResponse);
	}
}
