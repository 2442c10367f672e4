package com.ibm.CORBA.channel.giop;

import com.ibm.rmi.iiop.Message;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;

/**
 * A GIOP message and its buffers as handed to or received from the transport:
 * the buffers hold the whole message (header included) and the body starts at the body offset.
 */
public abstract class GIOPMessageContext {

    private final Message message;
    private final WsByteBuffer[] buffers;
    private final int bodyOffset;

    protected GIOPMessageContext(Message message, WsByteBuffer[] buffers, int bodyOffset) {
        this.message = message;
        this.buffers = buffers;
        this.bodyOffset = bodyOffset;
    }

    public Message getMessage() {
        return message;
    }

    public WsByteBuffer[] getBuffers() {
        return buffers;
    }

    public int getBodyOffset() {
        return bodyOffset;
    }
}
