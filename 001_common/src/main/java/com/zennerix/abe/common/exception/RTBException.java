/*
 * Unchecked exception that carries a ServiceErrEnum alongside the usual message and cause, so
 * handlers can branch on the error kind through getErr.
 */
package com.zennerix.abe.common.exception;

import com.zennerix.abe.common.constant.ServiceErrEnum;

/**
 *@fileName: RTBException
 *@description: RTB统一异常
 */
public class RTBException extends RuntimeException{
	private final ServiceErrEnum err;

	/**
	 * Leaves the message null; build instead fills it from the enum's text.
	 */
	public RTBException(ServiceErrEnum err) {
		this.err = err;
	}

	public RTBException(String message, ServiceErrEnum err) {
		super(message);
		this.err = err;
	}

	public RTBException(String message, Throwable cause, ServiceErrEnum err) {
		super(message, cause);
		this.err = err;
	}

	public RTBException(Throwable cause, ServiceErrEnum err) {
		super(cause);
		this.err = err;
	}

	public RTBException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace, ServiceErrEnum err) {
		super(message, cause, enableSuppression, writableStackTrace);
		this.err = err;
	}

	/**
	 * Throws NullPointerException when serviceErr is null, since getMsg is called first.
	 */
	public static RTBException build(ServiceErrEnum serviceErr) {
		return new RTBException(serviceErr.getMsg(),serviceErr);
	}

	public ServiceErrEnum getErr() {
		return err;
	}
}
