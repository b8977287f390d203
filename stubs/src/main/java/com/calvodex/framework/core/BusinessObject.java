// Stand-in for the maker's business-object marker interface, implemented by the product's factories.
package com.calvodex.framework.core;

public interface BusinessObject
{
}
