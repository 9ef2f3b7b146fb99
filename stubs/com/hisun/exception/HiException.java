/*
 * Stands in for the host platform: the checked exception that components throw with a code and
 * its argument.
 */
package com.hisun.exception;

public class HiException extends Exception {
	public HiException(String code, String arg) {
		super(code + " " + arg);
	}
}
