/*
 * Tests reading and writing GIOP Reply messages through ReplyMessage. msg and reply build messages
 * byte by byte for GIOP 1.0 to 1.2 in either byte order. read consumes the 12-byte header the way
 * a transport would before handing the stream to ReplyMessage.read, and desc renders a reply as
 * one string. BODIES and WANT are indexed by reply status, pairing the body written for each
 * status with the description expected back. Further tests cover the exceptions taken from a
 * reply, Java serialization, message contexts and the service context list.
 */
package com.ibm.rmi.iiop;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.CORBA.channel.giop.GIOPMessageContext;
import com.ibm.rmi.ServiceContext;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;
import com.ibm.wsspi.buffermgmt.WsByteBufferUtils;
import java.io.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.*;
import org.junit.jupiter.api.*;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.ORB;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.WrongTransaction;
import org.omg.CosNaming.NamingContextPackage.NotFound;

class ReplyMessageTest {

    /**
     * By status: 0 has an int body, 1 a user exception id, 2 a system exception id with minor 5
     * and completion 1, 3 and 4 an IOR type id with zero profiles, and 5 a short addressing
     * disposition.
     */
    static final Object[][] BODIES = { { 42 }, { "IDL:omg.org/CORBA/WrongTransaction:1.0" },
            { "IDL:omg.org/CORBA/BAD_PARAM:1.0", 5, 1 }, { "IDL:X:1.0", 0 }, { "IDL:X:1.0", 0 }, { (short) 1 } };
    /**
     * Each entry gives the status, request id 7, the length 3 of context 5's data, then the status
     * detail; a status-4 reply is expected to report status 3 with the same IOR.
     */
    static final String[] WANT = { "0 7 3 ", "1 7 3 IDL:omg.org/CORBA/WrongTransaction:1.0", "2 7 3 BAD_PARAM5 1",
            "3 7 3 IDL:X:1.0", "3 7 3 IDL:X:1.0", "5 7 3 1true" };
    static ORB orb;

    @BeforeAll
    static void init() {
        Properties p = new Properties();
        p.put("org.omg.CORBA.ORBClass", "com.ibm.CORBA.iiop.ORB");
        orb = ORB.init(new String[0], p);
    }

    @AfterAll
    static void destroy() {
        orb.destroy();
    }

    /* A GIOP 1.minor Reply: header, then ints and strings aligned from the message start, shorts, octets; a Long aligns to 8 */
    static byte[] msg(int minor, boolean le, Object... parts) {
        // Alignment is counted from position 0, the message start; parts that overflow the fixed
        // 256 bytes throw BufferOverflowException.
        ByteBuffer b = ByteBuffer.allocate(256).order(le ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
        // Writes the magic, version 1.minor, the byte-order flag, message type 1 and a size
        // placeholder that is patched once the length is known.
        b.put("GIOP".getBytes()).put((byte) 1).put((byte) minor).put((byte) (le ? 1 : 0)).put((byte) 1).putInt(0);
        for (Object p : parts) {
            // Octets go in raw and shorts go in unaligned; a Long writes nothing and only pads to
            // the next multiple of 8.
            if (p instanceof byte[]) b.put((byte[]) p);
            else if (p instanceof Short) b.putShort((Short) p);
            else if (p instanceof Long) b.position((b.position() + 7) & ~7);
            else {
                // A string is its length counting the trailing NUL, then its bytes: "IDL:X:1.0"
                // gives 10, then ten bytes.
                b.position((b.position() + 3) & ~3);
                if (p instanceof String) b.putInt(((String) p).length() + 1).put((p + "\0").getBytes());
                else b.putInt((Integer) p);
            }
        }
        // The size excludes the 12-byte header and is written at offset 8 in the message's byte
        // order.
        b.putInt(8, b.position() - 12);
        return Arrays.copyOf(b.array(), b.position());
    }

    /* Request id 7, the given status, one service context (id 5, octets 1 2 3), then the body */
    static byte[] reply(int minor, boolean le, int status, Object... body) {
        byte[] ctx = { 1, 2, 3 };
        // GIOP 1.0 and 1.1 put the context list before the request id and status, while 1.2 puts
        // it after and pads the body to 8. Traced, 1.0 places the data at 24..26, the id at 28,
        // the status at 32 and the body at 36; 1.2 places the data at 32..34 and the body at 40.
        List<Object> p = new ArrayList<>(minor < 2 ? List.of(1, 5, 3, ctx, 7, status) : List.of(7, status, 1, 5, 3, ctx, 8L));
        p.addAll(List.of(body));
        return msg(minor, le, p.toArray());
    }

    /* Reads the header as a transport does, then the reply */
    static ReplyMessage read(byte[] m) {
        CDRInputStream in = new CDRInputStream(orb, m, m.length);
        // Version and endianness come from header bytes 5 and 6 and must be set before any
        // multi-byte read.
        in.setGIOPVersion((byte) 1, m[5]);
        in.setEndian(m[6] == 1);
        in.read_long();
        in.read_long();
        in.read_long();
        ReplyMessage r = new ReplyMessage((byte) 1, m[5]);
        // In GIOP 1.2 the request id opens the reply header, so it is taken here, as a transport
        // would, before read() parses the rest.
        if (m[5] == 2) r.requestId = in.read_long();
        r.read(in);
        return r;
    }

    static String desc(ReplyMessage r) {
        // Only a status-2 reply is asked for its system exception; any other status leaves e null
        // and never reaches case 2.
        SystemException e = r.getReplyStatus() == 2 ? r.getSystemException() : null;
        return r.getReplyStatus() + " " + r.requestId + " " + r.getServiceContext(5).getContextData().length + " "
                + switch (r.getReplyStatus()) {
                    case 1 -> r.getExceptionId();
                    case 2 -> e.getClass().getSimpleName() + e.minor + " " + e.completed.value();
                    case 3 -> r.getIOR().getTypeId();
                    case 5 -> r.getAddressingDisposition() + "" + r.needsReAddressing();
                    default -> "";
                };
    }

    @Test
    void writeReadsBack() throws Exception {
        for (int minor = 0; minor < 3; minor++) {
            for (int n : new int[] { 3, 7 }) {
                ServiceContext[] sc = { new ServiceContext(5, new byte[n]) };
                ReplyMessage m = new ReplyMessage(sc, 9, 0, (byte) 1, (byte) minor);
                CDRWriter w = new CDRWriter();
                m.write(w);
                w.write_long(42);
                // flushToMessageContext patches the size field, which is checked next against the
                // real length.
                GIOPMessageContext c = m.flushToMessageContext(w.getByteBuffer());
                byte[] b = WsByteBufferUtils.asByteArray(c.getBuffers());
                assertEquals(b.length - 12, ByteBuffer.wrap(b).getInt(8));
                ReplyMessage r = read(b);
                assertEquals(9, r.requestId);
                assertEquals(n, r.getServiceContext(5).getContextData().length);
                // the alignment context only where the body would be misaligned
                assertEquals(minor < 2 && n == 3 ? 2 : 1, r.getServiceContextList().length);
                assertEquals(0, r.getBodyOffset() % 8);
                assertEquals(r.getBodyOffset(), c.getBodyOffset());
                // The body long written after the header sits exactly at the offset the reply
                // reports.
                assertEquals(42, ByteBuffer.wrap(b).getInt(r.getBodyOffset()));
            }
        }
    }

    @Test
    void readsEachStatusAndRejectsMalformed() {
        // GIOP 1.0 and 1.1 have statuses 0 to 3; 1.2 adds 4 and 5.
        for (int minor = 0; minor < 3; minor++)
            for (boolean le : new boolean[] { false, true })
                for (int s = 0; s < (minor < 2 ? 4 : 6); s++)
                    assertEquals(WANT[s], desc(read(reply(minor, le, s, BODIES[s]))), minor + " " + le);
        // A context count of 1000 with no contexts behind it, and next a 1.2 count of
        // Integer.MAX_VALUE.
        assertThrows(MARSHAL.class, () -> read(msg(1, false, 1000)));
        assertThrows(MARSHAL.class, () -> read(msg(2, true, 7, 0, Integer.MAX_VALUE)));
        // Completion 3 lies past the three completion values 0 to 2, and the read fails with
        // INTERNAL.
        assertThrows(INTERNAL.class, () -> read(reply(2, false, 2, "IDL:omg.org/CORBA/BAD_PARAM:1.0", 5, 3)));
    }

    @Test
    void exceptions() {
        // Length 8 at offset 4, then "oops" as four UTF-16 chars in bytes 8 to 15.
        ByteBuffer d = ByteBuffer.allocate(16).putInt(4, 8).position(8); // big-endian encapsulation of a wstring
        d.asCharBuffer().put("oops");
        ServiceContext[] sc = { new ServiceContext(14, d.array()) };
        // Status 2 with a BAD_PARAM: the exception returned keeps minor 5 and COMPLETED_MAYBE as
        // value 2, and takes the text of context 14 as its message.
        SystemException e = new ReplyMessage(sc, 7, 2, new BAD_PARAM(5, CompletionStatus.COMPLETED_MAYBE), (byte) 1, (byte) 2)
                .getSystemException();
        assertEquals("BAD_PARAM oops 5 2", e.getClass().getSimpleName() + " " + e.getMessage() + " " + e.minor + " " + e.completed.value());
        // A system exception id with no known class comes back as UNKNOWN.
        assertTrue(read(reply(1, false, 2, "IDL:test/NoSuch:1.0", 1, 0)).getSystemException() instanceof UNKNOWN);
        assertTrue(read(reply(1, false, 1, BODIES[1])).getUserException() instanceof WrongTransaction);
        // declared in an interface: the class is in NamingContextPackage
        assertTrue(read(reply(2, false, 1, "IDL:omg.org/CosNaming/NamingContext/NotFound:1.0")).getUserException() instanceof NotFound);
        ReplyMessage u = read(reply(1, false, 1, "IDL:test/NoSuch:1.0"));
        assertThrows(INTERNAL.class, u::getUserException); // UNKNOWN is no UserException
    }

    @Test
    void externalizes() throws Exception {
        // Every status 0 to 5 in GIOP 1.2 must survive Java serialization with the same
        // description and body offset.
        for (int s = 0; s < 6; s++) {
            ReplyMessage r = read(reply(2, false, s, BODIES[s]));
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bo)) {
                out.writeObject(r);
            }
            ReplyMessage c = (ReplyMessage) new ObjectInputStream(new ByteArrayInputStream(bo.toByteArray())).readObject();
            assertEquals(desc(r) + r.getBodyOffset(), desc(c) + c.getBodyOffset());
        }
    }

    @Test
    void messageContextAfterRead() throws Exception {
        for (int minor : new int[] { 0, 2 }) {
            byte[] b = reply(minor, true, 0, 42);
            WsByteBuffer[] bufs = { new WsByteBuffer(ByteBuffer.wrap(b)) };
            GIOPMessageContext c = read(b).createMessageContext(bufs);
            assertSame(bufs, c.getBuffers());
            // The offsets follow the reply layout, 36 for GIOP 1.0 and 40 for 1.2, where the body
            // is padded to 8; the message is little-endian, so the byte there is 42, the low byte
            // of the int.
            assertEquals(minor < 2 ? 36 : 40, c.getBodyOffset());
            assertEquals(42, b[c.getBodyOffset()]);
        }
    }

    @Test
    void serviceContexts() {
        ReplyMessage m = new ReplyMessage((byte) 1, (byte) 2);
        // With replace false, a context is stored only when its id is absent, and the call returns
        // whether it was stored.
        assertTrue(m.setServiceContext(new ServiceContext(1, new byte[] { 1 }), false));
        // Replacing the whole list drops the context holding 1 in favor of the one holding 2.
        m.setServiceContextList(new ServiceContext[] { new ServiceContext(1, new byte[] { 2 }) });
        assertTrue(m.setServiceContext(new ServiceContext(3, new byte[] { 3 }), false));
        assertFalse(m.setServiceContext(new ServiceContext(1, new byte[] { 4 }), false));
        assertEquals(2, m.getServiceContext(1).getContextData()[0]);
        // With replace true, the existing context of id 1 is overwritten in place, so the list
        // stays at two.
        assertTrue(m.setServiceContext(new ServiceContext(1, new byte[] { 5 }), true));
        assertEquals(5, m.getServiceContext(1).getContextData()[0]);
        assertEquals(2, m.getServiceContextList().length);
        assertNull(m.getServiceContext(2));
    }
}
