package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;

/**
 * The currencies amounts are kept in (CurrencyDefinition: name, code, symbol).
 */
public class CurrencyUtil
{
	/**
	 * The CurrencyDefinition row of the currency, or null.
	 */
	public Row getCurrencyDetails(Long currencyId) throws Exception
	{
		return DataAccessUtil.getInstance().get("CurrencyDefinition", new Criteria(Column.getColumn("CurrencyDefinition", "CURRENCYID"), currencyId, 0)).getFirstRow("CurrencyDefinition");
	}

	/**
	 * The symbol of the currency ("$"), or null.
	 */
	public String getSymbolForCurrency(Long currencyId) throws Exception
	{
		Row row = getCurrencyDetails(currencyId);
		return row == null ? null : (String) row.get("CURRENCYSYMBOL");
	}
}
