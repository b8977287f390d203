/*
 * Purchase-order display helpers, with no instance state, so every method stands alone. Two
 * methods read the ColumnAliases rows configured for PurchaseOrder_Fields and fetch those columns'
 * values for one purchase order. Small formatters turn numbers, blank values and address parts
 * into display strings. setPOSelectedProductInfo loads a PO's items with their lots and categories
 * and writes them either to servlet request attributes or to a JDynamiTe template. Both paths also
 * total the items, tax included.
 */
package com.adventnet.servicedesk.purchase.util;

import cb.jdynamite.JDynamiTe;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import org.json.JSONObject;

public class POUtil 
{
	/**
	 * Runs two queries. The first reads the ColumnAliases rows and keeps only those whose
	 * CONFIG_JSON OPERATION is ADD or SUBSTRACT, prefixing the alias with "+ " or "- ". The second
	 * selects those columns from POVendorCurrency for poId. The result maps each prefixed alias to
	 * the raw value in the first row, in alias order. It is empty when no alias qualifies or no
	 * row matches.
	 */
	public HashMap getAdditionalCost(Long poId, Criteria addCriteria) throws Exception
	{
		HashMap addCosts = new LinkedHashMap();
		SelectQuery sql = new SelectQueryImpl(Table.getTable("ColumnAliases"));
		sql.addSelectColumn(Column.getColumn("ColumnAliases","*"));
		// addCriteria, when given, is ANDed onto this TABLENAME filter, so it can only narrow the
		// alias set.
		Criteria cri = new Criteria(Column.getColumn("ColumnAliases","TABLENAME"),"PurchaseOrder_Fields",0);
		if( addCriteria != null  )
		{
			cri = cri.and(addCriteria);
		}
		sql.setCriteria(cri);
		DataObject dObj = DataAccessUtil.getInstance().get(sql);
		if( dObj.containsTable("ColumnAliases") )
		{
			HashMap addColumns = new LinkedHashMap();
			Iterator rows = dObj.getRows("ColumnAliases");
			while(rows.hasNext())
			{
				Row row = (Row) rows.next();
				String alias = row.get("ALIASNAME").toString();
				String config_json=(String)row.get("CONFIG_JSON");
				JSONObject config=new JSONObject(config_json);
				// org.json's get throws JSONException when OPERATION is absent, so one such alias
				// row aborts the whole call.
				String field_type=config.get("OPERATION").toString();// No I18n
				if(!field_type.equals("ADD") && !field_type.equals("SUBSTRACT"))// No I18n
				{
					continue;
				}
				if(field_type.equals("ADD"))// No I18n
				{
					alias="+ " + alias; // No I18n
				}
				if(field_type.equals("SUBSTRACT"))// No I18n
				{
					alias="- " + alias; // No I18n
				}
				// Keyed by COLUMNNAME, so a repeated column name replaces the alias text but keeps
				// its first position in the LinkedHashMap.
				addColumns.put(row.get("COLUMNNAME"),alias); // No I18n
			}
			// Skips the second query when no ADD/SUBSTRACT column exists, so it never selects only
			// the id column.
			if( addColumns.size() > 0 )
			{
				sql = new SelectQueryImpl(Table.getTable("POVendorCurrency"));  // No I18n
				sql.addSelectColumn(Column.getColumn("POVendorCurrency","PURCHASEORDERID")); // No I18n
				Iterator it = addColumns.keySet().iterator();
				while(it.hasNext())
				{
					sql.addSelectColumn(Column.getColumn("POVendorCurrency",it.next().toString())); // No I18n
				}
				cri = new Criteria(Column.getColumn("POVendorCurrency","PURCHASEORDERID"),poId,0); // No I18n
				sql.setCriteria(cri);
				dObj = DataAccessUtil.getInstance().get(sql);
				if(dObj.containsTable("POVendorCurrency"))  // No I18n
				{
					rows = dObj.getRows("POVendorCurrency");
					// Only the first matching row is read; any further rows for the same purchase
					// order are ignored.
					if(rows.hasNext())
					{
						Row row = (Row) rows.next();
						Iterator it1 = addColumns.keySet().iterator();
						while(it1.hasNext())
						{
							Object udfcost = it1.next();
							addCosts.put(addColumns.get(udfcost),row.get(udfcost.toString()));
						}
					}
				}
			}
		}
		return addCosts;
	}
	
	/**
	 * Same alias lookup as getAdditionalCost, but with no OPERATION filter, and the values come
	 * from PurchaseOrder_Fields. Columns whose names contain UDF_DATE are stored as
	 * account-formatted date strings; every other value is stored raw. The alias text is
	 * unprefixed.
	 */
	public HashMap getAdditionalFields(Long poId, Criteria addCriteria,Long accountId) throws Exception
	{
		HashMap additionalFields = new LinkedHashMap();
		SelectQuery sql = new SelectQueryImpl(Table.getTable("ColumnAliases"));  // No I18N
		sql.addSelectColumn(Column.getColumn("ColumnAliases","*")); // No I18N
		Criteria cri = new Criteria(Column.getColumn("ColumnAliases","TABLENAME"),"PurchaseOrder_Fields",0);
		if( addCriteria != null  )
		{
			cri = cri.and(addCriteria);
		}
		sql.setCriteria(cri);
		DataObject dObj = DataAccessUtil.getInstance().get(sql);
		if( dObj.containsTable("ColumnAliases") ) // No I18N
		{
			HashMap addColumns = new LinkedHashMap();
			Iterator rows = dObj.getRows("ColumnAliases");  // No I18N
			while(rows.hasNext())
			{
				Row row = (Row) rows.next();
				String alias = row.get("ALIASNAME").toString();
				String field_type = row.get("FIELD_TYPE").toString();
				addColumns.put(row.get("COLUMNNAME"),alias); // No I18N
			}
			if( addColumns.size() > 0 )
			{
				sql = new SelectQueryImpl(Table.getTable("PurchaseOrder_Fields"));// No I18N
				sql.addSelectColumn(Column.getColumn("PurchaseOrder_Fields","PURCHASEORDERID"));// No I18N
				Iterator it = addColumns.keySet().iterator();
				while(it.hasNext())
				{
					sql.addSelectColumn(Column.getColumn("PurchaseOrder_Fields",it.next().toString())); // No I18N
				}
				cri = new Criteria(Column.getColumn("PurchaseOrder_Fields","PURCHASEORDERID"),poId,0);// No I18N
				sql.setCriteria(cri);
				dObj = DataAccessUtil.getInstance().get(sql);
				if(dObj.containsTable("PurchaseOrder_Fields")) // No I18N
				{
					rows = dObj.getRows("PurchaseOrder_Fields");// No I18N
					if(rows.hasNext())
					{
						Row row = (Row) rows.next();
						Iterator it1 = addColumns.keySet().iterator();
						while(it1.hasNext())
						{	
							Object udfFields = it1.next();
							// Date columns are recognised by name only; the column must hold a
							// Long, or the cast below fails.
							if(udfFields.toString().indexOf("UDF_DATE")>=0)
							{
								// "N/A" is the text getDateAsString is given as the default for
								// the date.
								additionalFields.put(addColumns.get(udfFields),ServiceDeskUtil.getDateAsString(accountId, (Long)row.get(udfFields.toString()),"N/A"));							
							}
							else
							{
								additionalFields.put(addColumns.get(udfFields),row.get(udfFields.toString()));
							}
						}
					}
				}
			}
		}
		return additionalFields;
	}
	
	/**
	 * A null value becomes 0. Locale.US fixes '.' as the decimal point, and the grouping commas
	 * are then stripped so the text can go back through Double.parseDouble. Example:
	 * format(1234.5, 2, 2) gives "1,234.50", then "1234.50".
	 */
	public String format(Double d, int maxf, int minf){
		if( d == null )
		{
			d = new Double(0);
		}
		NumberFormat nf = NumberFormat.getInstance(Locale.US);
		nf.setMaximumFractionDigits(maxf);
		nf.setMinimumFractionDigits(minf);
		return nf.format(d).replaceAll(",","");
	}
	
	/**
	 * A null or whitespace-only value becomes "-". Any other value is returned as the same object,
	 * untrimmed.
	 */
	public Object checkEmptyValue(Object data)
	{	
		if( data == null || data.toString().trim().equals("") )
		{
			data = "-";
		}
		return data;
	}
	
	/**
	 * Joins DOOR_NO, STREET, LANDMARK, CITY and STATE with sep, and joins POSTALCODE with " - ",
	 * skipping null or empty entries. Values must be Strings, or the casts fail. Example with sep
	 * ", ": DOOR_NO "12", CITY "Pune", POSTALCODE "411001" gives "12, Pune - 411001".
	 */
	public String getOrgAddress(Hashtable hash, String sep)
	{
		String address = "";
		Object temp = hash.get("DOOR_NO");
		if( temp != null && !((String)temp).equals("")  )
		{
			address = (String)temp;
		}
		
		temp = hash.get("STREET");
		if( temp != null && !((String)temp).equals("") )
		{
			// The test trims, but the emptiness check above does not, so a whitespace-only earlier
			// part is replaced by this one rather than joined to it.
			if( address.trim().equals("") )
			{
				address = (String)temp;
			}
			else
			{
				address = address + sep + (String)temp;
			}
		}
		
		temp = hash.get("LANDMARK");
		if( temp != null && !((String)temp).equals("") )
		{
			if( address.trim().equals("") )
			{
				address = (String)temp;
			}
			else
			{
				address = address + sep + (String)temp;
			}
		}

		temp = hash.get("CITY");
		if( temp != null && !((String)temp).equals("") )
		{
			if( address.trim().equals("") )
			{
				address = (String)temp;
			}
			else
			{
				address = address + sep + (String)temp;
			}
		}

		temp = hash.get("POSTALCODE");
		if( temp != null && !((String)temp).equals("") )
		{
			if( address.trim().equals("") )
			{
				address = (String)temp;
			}
			else
			{
				address = address + " - " + (String)temp;
			}
		}

		temp = hash.get("STATE");
		if( temp != null && !((String)temp).equals("") )
		{
			if( address.trim().equals("") )
			{
				address = temp + sep;
			}
			else
			{
				address = address + sep + temp;
			}
		}
		
		temp = hash.get("COUNTRY");
		if( temp != null && !((String)temp).equals("") )
		{
			address = address + sep + (String)temp;
		}
		
		// An address with every part empty is shown as "-".
		if( address.trim().equals("") )
		{
			address = "-";
		}
		return address;		
	}

	/**
	 * Loads the items of poId in ascending SERIALNO order, with join type 1 to PurchaseLot and
	 * PurchaseCategory; the code treats lot and category rows as optional. The work then depends
	 * on the runtime type of response: a request gets attributes, a JDynamiTe gets template
	 * variables. Any other type, or a PO with no items, gets nothing.
	 */
	public void setPOSelectedProductInfo(Long poId,Object response, String vendorId) throws Exception
	{		
		SelectQuery sql = new SelectQueryImpl(Table.getTable("PurchaseOrderItem"));
		Criteria c = new Criteria(Column.getColumn("PurchaseOrderItem","PURCHASEORDERID"),poId,0);
		sql.setCriteria(c);
		String column11[] = {"PURCHASEORDERITEMID"};
		Join join1 = new Join("PurchaseOrderItem", "PurchaseLot", column11, column11, 1);
		sql.addJoin(join1);
		
		String column12[] = {"CATEGORYID"};
		Join join2 = new Join("PurchaseOrderItem", "PurchaseCategory", column12, column12, 1);
		sql.addJoin(join2);		
		
		sql.addSelectColumn(Column.getColumn("PurchaseOrderItem","*"));
		sql.addSelectColumn(Column.getColumn("PurchaseLot","*"));
		sql.addSelectColumn(Column.getColumn("PurchaseCategory","*"));
		sql.addSortColumn(new SortColumn(Column.getColumn("PurchaseOrderItem", "SERIALNO"),true));
		DataObject poitemDO = DataAccessUtil.getInstance().get(sql);
		// Becomes "true" once any item has a PurchaseLot row, meaning some quantity has already
		// been received.
		String isAlreadyPartial = "false";
		if( poitemDO.containsTable("PurchaseOrderItem") )
		{
			Iterator rows = poitemDO.getRows("PurchaseOrderItem");
			String tmp_ids = null;
			
			if( response instanceof HttpServletRequest )
			{
				HttpServletRequest req = (HttpServletRequest)response;
				// Keyed by ITEMNAME, so an item sharing a name with an earlier one replaces that
				// entry. Its amount is still added to subTotal.
				HashMap selected_product = new LinkedHashMap();
				double subTotal=0;
				while(rows.hasNext())
				{
					Row row = (Row)rows.next();
					ItemList list = new ItemList();
					list.ID = row.get("ITEMNAME").toString();
					list.serviceinfoid = row.get("SERVICEINFOID") != null ? row.get("SERVICEINFOID").toString() : "";
					list.componentid = row.get("COMPONENTID") != null ? row.get("COMPONENTID").toString() : "";
					list.componenttype = row.get("COMPONENTTYPEID") != null ? AssetUtil.getInstance().getComponentTypeByName((Long)row.get("COMPONENTTYPEID")) : "";
					list.componenttypeid = row.get("COMPONENTTYPEID") != null ? row.get("COMPONENTTYPEID").toString() : "";
					// Each description line is HTML-encoded and lines are joined with <br>; a null
					// description shows "-".
					list.description = row.get("DESCRIPTION")!=null?encodeLines(row.get("DESCRIPTION").toString()):"-";
					list.partno = row.get("PARTNO")!=null?row.get("PARTNO").toString():"-";
					// PRICE and TAXRATE become strings with exactly two decimals and no commas
					// (null becomes "0.00"), so they can be parsed again for the subtotal.
					list.PRICE=new POUtil().format((Double)row.get("PRICE"),2,2).toString();
					list.taxrate=new POUtil().format((Double)row.get("TAXRATE"),2,2).toString();
					// A zero quantity is shown as an empty string rather than "0.0".
					list.QUANTITYORDERED=((Double)row.get("QUANTITYORDERED")).doubleValue()!=0?row.get("QUANTITYORDERED").toString():""; // No I18N
					// Category and lot are looked up in the DataObject already fetched, not by new
					// queries.
					Row purCategory = poitemDO.getRow("PurchaseCategory",new Criteria(Column.getColumn("PurchaseCategory","CATEGORYID"),row.get("CATEGORYID"),0)); // No I18N
					if(purCategory != null )
					{
						list.category = purCategory.get("CATEGORYNAME").toString(); // No I18N
					}
					Row purLot = poitemDO.getRow("PurchaseLot",new Criteria(Column.getColumn("PurchaseLot","PURCHASEORDERITEMID"),row.get("PURCHASEORDERITEMID"),0));
					if( purLot != null )
					{
						list.quantityreceived = purLot.get("QUANTITYRECEIVED").toString(); // No I18N
						isAlreadyPartial = "true"; // No I18N
					}
					else
					{
						list.quantityreceived = "0"; // No I18N
					}
					selected_product.put(list.ID,list);
					
					/*Calculating Sub Total*/	
					Double quantityForCalculation = (Double) row.get("QUANTITYORDERED");
					// For the subtotal, a zero quantity counts as 1. Example: quantity 0, PRICE
					// "10.00", tax "5.00" gives 10 + 0.5 = 10.5.
					if(quantityForCalculation == 0) {
						quantityForCalculation = 1.0;
					}
					// Uses the price rounded to two decimals above, not the stored double.
					double itemTotal = quantityForCalculation * Double.valueOf(list.PRICE);
					subTotal += itemTotal+( (itemTotal * Double.parseDouble(list.taxrate))/100);
					
				}
				req.setAttribute("isAlreadyPartial",isAlreadyPartial); // No I18N
				req.setAttribute("subTotal",new Double(subTotal)); // No I18N
				req.setAttribute("selected_vendorItems",selected_product); // No I18N
			}
			else if( response instanceof JDynamiTe )
			{
				JDynamiTe dynamiTe =(JDynamiTe)response;
				int i=1;
				double subTotal=0;
				double productPrice=0;
				double productRate=0;
				double itemTotal=0;
				Double productOrdered = 0d;
				// Starts as HIDE and turns to VIEW once any item has a lot. It is never reset, so
				// it stays VIEW for the rest of the loop.
				dynamiTe.setVariable("RECEIVEDITEM","HIDE");
				Boolean itemReceived=false;
				// True if the query returned any lot row at all for this purchase order.
				if(poitemDO.containsTable("PurchaseLot"))  // No I18N
				{
					itemReceived=true;
				}								
				while(rows.hasNext())
				{
					Double productReceived = 0d;
					Row row = (Row)rows.next();
					Row purLot = poitemDO.getRow("PurchaseLot",new Criteria(Column.getColumn("PurchaseLot","PURCHASEORDERITEMID"),row.get("PURCHASEORDERITEMID"),0)); // No I18N
					dynamiTe.setVariable("INDEX",new Integer(i++).toString());					
					dynamiTe.setVariable("NAME",XSSEncoder.getInstance().encodeHTML((String) row.get("ITEMNAME")));
					dynamiTe.setVariable("DESCRIPTION",row.get("DESCRIPTION")!=null?XSSEncoder.getInstance().encodeHTML(row.get("DESCRIPTION").toString()):"_" );
					dynamiTe.setVariable("PARTNO",XSSEncoder.getInstance().encodeHTML((String) row.get("PARTNO")));
					productPrice=Double.parseDouble(row.get("PRICE").toString());
					productOrdered=Double.parseDouble(row.get("QUANTITYORDERED").toString());
					// Unlike the request branch, a zero quantity here gives an item total of 0.
					// Example: quantity 3, price 10, tax 5 gives 30, and the line total 31.5 is
					// shown as "31.50".
					itemTotal=productOrdered*productPrice;
					dynamiTe.setVariable("PRICE",new POUtil().format(new Double(productPrice),2,2));
					// The regex removes the fraction only when it is all zeros: "3.00" becomes
					// "3", while "2.50" stays "2.50".
					dynamiTe.setVariable("QUANTITYORDERED",String.valueOf(format(productOrdered,2,2)).replaceAll("\\.0*$", "")); // No I18N
					if( purLot != null )
					{
						productReceived = purLot.getDouble("QUANTITYRECEIVED");
						dynamiTe.setVariable("RECEIVEDITEM","VIEW");
					}
					if(!itemReceived)
					{
						// With no lots anywhere, the received-quantity cell is wrapped in HTML
						// comment markers so the template hides it.
						dynamiTe.setVariable("HIDE_QUANTITYRECEIVEDVALUE_START","<!--");
						dynamiTe.setVariable("HIDE_QUANTITYRECEIVEDVALUE_END","-->");
					}			
					dynamiTe.setVariable("QUANTITYRECEIVED",String.valueOf(format(productReceived,2,2)).replaceAll("\\.0*$", "")); // No I18N
					productRate=Double.parseDouble(row.get("TAXRATE").toString());
					dynamiTe.setVariable("TOTALPRODUCTPRICE",new POUtil().format(new Double(itemTotal+( (itemTotal*productRate)/100)),2,2));
					dynamiTe.setVariable("TAXRATE",new POUtil().format(new Double(productRate),2,2));
					// Appends one PRODUCT_DETAILS block filled with the variables as they are now,
					// so every per-item variable must be set before this call.
					dynamiTe.parseDynElem("PRODUCT_DETAILS");
					subTotal+=itemTotal+( (itemTotal*productRate)/100);
				}
				// TMPSUBTOTAL is the raw, unrounded double text; SUBTOTAL is the two-decimal
				// display form.
				dynamiTe.setVariable("TMPSUBTOTAL",Double.toString(subTotal));
				dynamiTe.setVariable("SUBTOTAL",new POUtil().format(new Double(subTotal),2,2));				
			}
		}
	}

	private String encodeLines(String text) throws Exception
	{
		// The limit -1 keeps trailing empty lines. Example: "a\n\nb\n" gives ["a", "", "b", ""],
		// which becomes "a<br><br>b<br>".
		String[] lines = text.split("\n", -1);
		StringBuilder sb = new StringBuilder();
		for( int i = 0; i < lines.length; i++ )
		{
			if( i > 0 )
			{
				// The <br> tags go between lines and are not encoded; only the line text passes
				// through encodeHTML.
				sb.append("<br>");
			}
			if( lines[i].length() > 0 )
			{
				sb.append(XSSEncoder.getInstance().encodeHTML(lines[i]));
			}
		}
		return sb.toString();
	}
}
