package com.ibm.jtc.orb.nio;

/**
 * Marker of readers that take a whole GIOP message from the transport, so that message
 * headers such as the GIOP 1.2 request id are read by the message itself.
 */
public interface CDRInputHandler {
}
