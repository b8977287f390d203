// Stand-in for the query framework's QueryConstants: the comparator codes the code names.
package com.adventnet.ds.query;

/**
 * Comparator codes of Criteria. The code also passes literal codes: 3 NOT LIKE, 4 greater or
 * equal, 10 starts with, 12 contains (see Criteria).
 */
public interface QueryConstants
{
	int EQUAL = 0;

	int NOT_EQUAL = 1;

	int LIKE = 2;

	int GREATER_THAN = 5;

	int IN = 8;

	int NOT_IN = 9;
}
