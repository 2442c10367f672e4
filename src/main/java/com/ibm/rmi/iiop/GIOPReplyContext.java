package com.ibm.rmi.iiop;

import com.ibm.CORBA.channel.giop.GIOPMessageContext;
import com.ibm.rmi.util.buffer.ByteBuffer;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;

/**
 * The message context of a GIOP Reply.
 */
public class GIOPReplyContext extends GIOPMessageContext {

    /*
     * The written reply: the whole message in one buffer, with the GIOP message size
     * (the length after the 12-byte header) set in its header.
     */
    public GIOPReplyContext(ReplyMessage msg, ByteBuffer writeBuffer) {
        super(msg, new WsByteBuffer[] { new WsByteBuffer(java.nio.ByteBuffer.wrap(sized(writeBuffer))) },
              writtenBodyOffset(msg, writeBuffer.getLength()));
    }

    /*
     * A received reply whose body starts at bodyOffset.
     */
    public GIOPReplyContext(ReplyMessage msg, WsByteBuffer[] readBuffers, int bodyOffset) {
        super(msg, readBuffers, bodyOffset);
    }

    private static byte[] sized(ByteBuffer buf) {
        buf.putInt(8, buf.getLength() - 12);
        return buf.getBytes();
    }

    /*
     * In GIOP 1.2 a body starts on an 8-byte boundary after the reply header.
     */
    private static int writtenBodyOffset(ReplyMessage msg, int length) {
        int offset = msg.getBodyOffset();
        return (msg.preGIOP12() || offset == length) ? offset : (offset + 7) & ~7;
    }
}
