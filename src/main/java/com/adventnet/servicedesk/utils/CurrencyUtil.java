package com.adventnet.servicedesk.utils;

import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

/**
 * The currencies amounts are kept in (CurrencyDefinition: name, code, symbol), those in use
 * (FrequentCurrency: symbol and exchange rate to the base currency, the base currency itself) and
 * the currency of each vendor (VendorCurrency).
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

	// The currencies in use, the base currency and the vendors' currencies (AJaxServlet)

	/**
	 * The base currency: {"baseCurrencyCode", "baseCurrencyName", "baseCurrencySymbol"}, or null
	 * when none is set.
	 */
	public JSONObject getBaseCurrencyJson() throws Exception
	{
		JSONObject currency = getCurrencyJson(new Criteria(Column.getColumn("FrequentCurrency", "ISBASECURRENCY"), Boolean.TRUE, 0));
		return currency == null ? null : new JSONObject().put("baseCurrencyCode", currency.get("currencyCode")).put("baseCurrencyName", currency.get("currencyName")).put("baseCurrencySymbol", currency.get("currencySymbol"));
	}

	/**
	 * The exchange rate to the base currency of the currency in use of this code (the base
	 * currency's is 1), or null.
	 */
	public Double getAssociatedExchangeRate(String currencyCode) throws Exception
	{
		JSONObject currency = getCurrencyJson(new Criteria(Column.getColumn("CurrencyDefinition", "CURRENCYCODE"), currencyCode, 0));
		return currency == null ? null : currency.getDouble("exchangeRate");
	}

	/**
	 * The currency the vendor deals in, the base currency for a vendor without one of its own:
	 * {"currencyId", "currencyName", "currencyCode", "currencySymbol", "exchangeRate"}, or null.
	 */
	public JSONObject getVendorCurrencyInfo(Long vendorId) throws Exception
	{
		Object currencyId = DBUtilities.getInstance().getResultObject("VendorCurrency", new Criteria(Column.getColumn("VendorCurrency", "VENDORID"), vendorId, 0), "CURRENCYID");
		return getCurrencyJson(currencyId == null ? new Criteria(Column.getColumn("FrequentCurrency", "ISBASECURRENCY"), Boolean.TRUE, 0) : new Criteria(Column.getColumn("CurrencyDefinition", "CURRENCYID"), currencyId, 0));
	}

	/**
	 * Takes the currency into use with its symbol and exchange rate to the base currency, or
	 * changes them when it is in use.
	 */
	public void addNewFrequentCurrency(Long currencyId, String symbol, Double exchangeRate) throws Exception
	{
		DataObject dataObject = DataAccessUtil.getInstance().get("FrequentCurrency", new Criteria(Column.getColumn("FrequentCurrency", "CURRENCYID"), currencyId, 0));
		Row row = dataObject.getFirstRow("FrequentCurrency");
		if(row == null)
		{
			row = new Row("FrequentCurrency");
			row.set("CURRENCYID", currencyId);
			dataObject.addRow(row);
		}
		row.set("CURRENCYSYMBOL", symbol);
		row.set("EXCHANGERATE", exchangeRate);
		dataObject.updateRow(row);
		DataAccessUtil.getInstance().update(dataObject);
	}

	/**
	 * The first currency the criteria (on CurrencyDefinition and FrequentCurrency) match, its
	 * symbol and exchange rate as in use (the definition's symbol and 1 when it is not in use).
	 */
	private JSONObject getCurrencyJson(Criteria criteria) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("CurrencyDefinition"));
		query.addJoin(new Join("CurrencyDefinition", "FrequentCurrency", new String[]{"CURRENCYID"}, new String[]{"CURRENCYID"}, Join.LEFT_JOIN));
		query.addSelectColumn(Column.getColumn("CurrencyDefinition", "*"));
		query.addSelectColumn(Column.getColumn("FrequentCurrency", "*"));
		query.setCriteria(criteria);
		DataObject dataObject = DataAccessUtil.getInstance().get(query);
		Row currency = dataObject.getFirstRow("CurrencyDefinition");
		if(currency == null)
		{
			return null;
		}
		Row inUse = dataObject.getFirstRow("FrequentCurrency");
		String symbol = inUse == null || inUse.get("CURRENCYSYMBOL") == null ? (String) currency.get("CURRENCYSYMBOL") : (String) inUse.get("CURRENCYSYMBOL");
		return new JSONObject().put("currencyId", currency.get("CURRENCYID")).put("currencyName", currency.get("CURRENCYNAME")).put("currencyCode", currency.get("CURRENCYCODE"))
				.put("currencySymbol", symbol).put("exchangeRate", inUse == null ? 1.0 : inUse.get("EXCHANGERATE"));
	}
}
