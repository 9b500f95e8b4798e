package com.brinorex.gxt.enumeration;

/**
 * Case policy for the names an operation writes: kept as given, upper-cased or lower-cased.
 */
public enum NamePolicy {
	NORMAL, UPPERCASE, LOWERCASE
}
