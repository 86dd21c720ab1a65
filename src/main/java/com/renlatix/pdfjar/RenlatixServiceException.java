/*
 * Checked exception used to wrap failed HTTP calls in the request methods, keeping the cause.
 */
package com.renlatix.pdfjar;

public class RenlatixServiceException extends Exception {
	private static final long serialVersionUID = -6879298763723247455L;

	public RenlatixServiceException() {
		super();
	}

    public RenlatixServiceException(String message) {
        super(message);
    }

    public RenlatixServiceException(Throwable cause) {
        super(cause);
    }

    public RenlatixServiceException(String message, Throwable cause) {
        super(message, cause);
    }


	/**
	 * Returning this without capturing the stack leaves these exceptions with an empty stack
	 * trace; a wrapped cause still keeps its own.
	 */
	@Override
	public Throwable fillInStackTrace() {
		return this;
	}
    
}
