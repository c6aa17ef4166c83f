package com.vellanex.drivingrange.client.utils;

/**
 * This class contains constants used in the application
 */
public class Constants {

	/**
	 * Classpath-relative form: no leading slash, with a trailing slash.
	 */
	public static final String RESOURCES_PATH = "com/vellanex/drivingrange/client/controller/";

}
