package com.veldaro.moody.http;

import java.io.IOException;

/**
 * An exception for Base64 data decoding errors.
 */
public class Base64DataException extends IOException {
	/**
	 * Carries only a message; as an IOException it can be handled by ordinary I/O catch blocks.
	 */
	public Base64DataException(String detailMessage) {
		super(detailMessage);
	}
}
