package com.syvalio.discovery;

public enum ErrorCodes {
	OK(0),
	GENERIC_ERROR(500),
	OFFLINE(501),
	INSUFFICIENT_SPACE(507);

	public final int code;

	ErrorCodes(final int code) {
		this.code = code;
	}

	/**
	 * Every code other than 0, 501 and 507 maps to GENERIC_ERROR, whether it is 500 or unknown.
	 */
	public static ErrorCodes fromCode(final int code) {
		if (code == OK.code) {
			return OK;
		} else if (code == INSUFFICIENT_SPACE.code) {
			return INSUFFICIENT_SPACE;
		} else if (code == OFFLINE.code) {
			return OFFLINE;
		} else {
			return GENERIC_ERROR;
		}
	}
}
