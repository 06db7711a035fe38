/*
 * Contract for values that produce their own escaped JSON bytes.
 */
package com.veldaro.moody.http;

public interface JsonValueInterface {
	abstract public byte[] getEscapedJsonValue();
}
