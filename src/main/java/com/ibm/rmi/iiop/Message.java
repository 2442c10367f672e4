package com.ibm.rmi.iiop;

import com.ibm.CORBA.channel.giop.GIOPMessageContext;
import com.ibm.rmi.IOR;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Base of the GIOP messages: the 12-byte GIOP header (magic, version, flags, message type,
 * message size), the request id and where the body starts.
 */
public abstract class Message implements Externalizable {

    /*
     * Id of the service context that pads a GIOP 1.0 or 1.1 message header so that the body
     * starts on an 8-byte boundary. It lies outside the range the OMG reserves for its
     * standard service contexts (0 to 0xffff); receivers ignore service contexts they do not know.
     */
    public static final int ALIGNMENT_CONTEXT_ID = 0x7fffff00;

    private static final byte[] MAGIC = { 'G', 'I', 'O', 'P' };

    private byte major;
    private byte minor;
    private int type;
    private CDRWriter writer;

    protected int requestId;
    protected GIOPMessageContext msgContext;
    protected int bodyOffset;

    public Message() {
    }

    public Message(byte major, byte minor) {
        this.major = major;
        this.minor = minor;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getBodyOffset() {
        return bodyOffset;
    }

    public void setBodyOffset(int bodyOffset) {
        this.bodyOffset = bodyOffset;
    }

    /*
     * True for GIOP 1.0 and 1.1.
     */
    public boolean preGIOP12() {
        return major == 1 && minor <= 1;
    }

    /*
     * The offset rounded up to a multiple of 4.
     */
    public int alignToWordBoundary(int offset) {
        return (offset + 3) & ~3;
    }

    /*
     * Writes the GIOP header. CDRWriter writes big-endian, so the byte order flag is 0. The message
     * size is written as 0 and set when the message is flushed to its message context.
     */
    public void write(CDRWriter writer) {
        this.writer = writer;
        writer.write_octet_array(MAGIC, 0, MAGIC.length);
        writer.write_octet(major);
        writer.write_octet(minor);
        writer.write_octet((byte) 0);
        writer.write_octet((byte) type);
        writer.write_ulong(0);
    }

    /*
     * Once the message header is written, the body starts at the current write offset.
     */
    public void setHeaderWritten(boolean written) {
        if (written) bodyOffset = getWriteOffset();
    }

    public int getWriteOffset() {
        return writer.get_offset();
    }

    /*
     * Writes one more service context whose data pads the header so that the body (after the
     * request id and the reply status) starts on an 8-byte boundary, and sets the service
     * context count to count.
     */
    public void addAlignmentContext(CDRWriter writer, int count, Object placeHolder) {
        int dataStart = alignToWordBoundary(writer.get_offset()) + 8;
        byte[] padding = new byte[(8 - (dataStart & 7)) & 7];
        new com.ibm.rmi.ServiceContext(ALIGNMENT_CONTEXT_ID, padding).write(writer);
        writer.setPlaceHolderLong(placeHolder, count);
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeByte(major);
        out.writeByte(minor);
        out.writeInt(type);
        out.writeInt(requestId);
        out.writeInt(bodyOffset);
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        major = in.readByte();
        minor = in.readByte();
        type = in.readInt();
        requestId = in.readInt();
        bodyOffset = in.readInt();
    }

    /*
     * Writes the IOR as its stringified form; null stays null.
     */
    protected void writeIOR(ObjectOutput out, IOR ior) throws IOException {
        out.writeObject((ior == null) ? null : ior.stringify());
    }

    protected IOR readIOR(ObjectInput in) throws IOException, ClassNotFoundException {
        String s = (String) in.readObject();
        return (s == null) ? null : new IOR(null, s);
    }
}
