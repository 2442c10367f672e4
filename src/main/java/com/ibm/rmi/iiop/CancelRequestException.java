package com.ibm.rmi.iiop;

/**
 * Raised when the request being read has been cancelled; passed on unchanged by the streams.
 */
public class CancelRequestException extends RuntimeException {

    private static final long serialVersionUID = 1L;
}
