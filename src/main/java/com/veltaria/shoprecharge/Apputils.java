/*
 * Static fields shared process-wide; both request strings start empty, not null.
 */
package com.veltaria.shoprecharge;

public class Apputils {
	public static int pagepos;
	public static String RECHARGE_REQUEST_MOBILENO = "";
	public static String RECHARGE_REQUEST_PIN = "";
}
