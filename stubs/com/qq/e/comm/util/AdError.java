// Stand-in for the GDT ad SDK (an ad service, not rebuilt).
package com.qq.e.comm.util;

public class AdError {
	private final int code;
	private final String msg;

	public AdError(int code0, String msg0) { code = code0; msg = msg0; }

	public int getErrorCode() { return code; }

	public String getErrorMsg() { return msg; }
}
