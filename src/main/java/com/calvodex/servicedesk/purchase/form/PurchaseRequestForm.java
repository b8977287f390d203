package com.calvodex.servicedesk.purchase.form;

import org.apache.struts.action.ActionForm;

/**
 * The form of a purchase request.
 */
public class PurchaseRequestForm extends ActionForm
{
}
