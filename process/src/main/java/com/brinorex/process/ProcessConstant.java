/*
 * Namespace and version strings used by the process factories' names and metadata.
 */
package com.brinorex.process;

public class ProcessConstant {
	public final static String NAMESPACE = "kopss";
	public final static String VERSION = "1.0.0";
}
