/*
 * Writes values with the ORB's output stream and reads them back through CDRInputStream. It covers
 * RMI serializable values with shared and self references and custom writeObject data, and IDL
 * values built by registered factories. It also covers boxed and string values, classes, value
 * tags with codebases, repository id lists and indirections, and codebase lookup for a dynamic
 * proxy. System exceptions and collocated cross-references round it out. bytes and in wrap a
 * writing lambda, so each test builds its stream in one place. C.reads is static and decides how
 * many custom ints readObject consumes, so each test sets it just before reading a C.
 */
package com.ibm.rmi.iiop;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.rmi.util.RepositoryId;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;
import com.sun.corba.ee.impl.encoding.*;
import com.sun.corba.ee.impl.misc.ORBUtility;
import com.sun.corba.ee.spi.ior.iiop.GIOPVersion;
import java.io.*;
import java.lang.reflect.*;
import java.util.Properties;
import java.util.function.Consumer;
import org.junit.jupiter.api.*;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.ORB;
import org.omg.CORBA.StringValueHelper;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.WStringValueHelper;
import org.omg.CORBA_2_3.portable.OutputStream;
import test.values.*;

class ValueReadTest {
    static final String WS = "IDL:omg.org/CORBA/WStringValue:1.0";
    static org.omg.CORBA_2_3.ORB orb;

    public enum E { A, B }

    /**
     * next may point back at the object itself, which the reader must resolve to the same
     * instance.
     */
    public static class P implements Serializable {
        String s = "p";
        Integer n = 9;
        P next;
        E e = E.B;
    }

    /** Custom marshaled: writes two ints and {@link #extra}, reads {@link #reads} of the ints. */
    public static class C implements Serializable {
        static int reads;
        P p = new P();
        int got;
        /**
         * Transient, so defaultWriteObject skips it; when set, writeObject appends it after the
         * two ints as custom data that readObject never reads.
         */
        transient Object extra;

        private void writeObject(ObjectOutputStream o) throws IOException {
            o.defaultWriteObject();
            o.writeInt(7);
            o.writeInt(8);
            if (extra != null) {
                o.writeObject(extra);
            }
        }

        private void readObject(ObjectInputStream o) throws IOException, ClassNotFoundException {
            o.defaultReadObject();
            // Reading more than the two ints written runs past this value's custom data, which the
            // stream refuses.
            for (int i = 0; i < reads; i++) {
                got += o.readInt();
            }
        }
    }

    public interface I {
        int f();
    }

    /**
     * Serializable, so a proxy holding it can be written as a value; every method answers 7.
     */
    public static class H implements InvocationHandler, Serializable {
        public Object invoke(Object p, Method m, Object[] a) {
            return 7;
        }
    }

    static Properties props(String orbClass) {
        Properties p = new Properties();
        p.put("org.omg.CORBA.ORBClass", orbClass);
        p.put("com.sun.corba.ee.ORBServerHost", "127.0.0.1");
        return p;
    }

    @BeforeAll
    static void init() {
        orb = (org.omg.CORBA_2_3.ORB) ORB.init(new String[0], props("com.ibm.CORBA.iiop.ORB"));
    }

    @AfterAll
    static void destroy() {
        orb.destroy();
    }

    static byte[] bytes(Consumer<OutputStream> w) {
        OutputStream out = (OutputStream) orb.create_output_stream();
        w.accept(out);
        return ((CDROutputObject) out).toByteArray();
    }

    static CDRInputStream in(Consumer<OutputStream> w) {
        byte[] b = bytes(w);
        return new CDRInputStream(orb, b, b.length);
    }

    static void assertMarshal(org.junit.jupiter.api.function.Executable read, Class cause) {
        MARSHAL m = assertThrows(MARSHAL.class, read);
        // A null cause accepts any cause; on failure, the message shows the actual one.
        assertTrue(cause == null || cause.isInstance(m.getCause()), String.valueOf(m.getCause()));
    }

    @Test
    void rmiValues() {
        P p = new P();
        p.next = p;
        CDRInputStream in = in(o -> {
            o.write_value(p);
            // The second write of the same object refers back to the first, which
            // read_value(P.class) returns as the same instance.
            o.write_value(p);
            o.write_value(new C());
            o.write_value(null);
            // A value header naming a class that does not exist, read as P.class below.
            o.write_long(0x7fffff02);
            o.write_string("RMI:test.values.Missing:0000000000000000");
        });
        // Set before reading, so readObject adds both custom ints: 7 + 8 = 15.
        C.reads = 2;
        P r = (P) in.read_value();
        assertSame(r, r.next);
        assertEquals("p9B", r.s + r.n + r.e);
        assertSame(r, in.read_value(P.class));
        C c = (C) in.read_value(C.class);
        assertEquals("p9", c.p.s + c.p.n);
        assertEquals(15, c.got);
        assertNull(in.read_value());
        assertMarshal(() -> in.read_value(P.class), ClassNotFoundException.class);
    }

    @Test
    void idlValues() {
        // The SV and CV factories must be registered before their values are read; each fills a
        // new instance from the stream.
        orb.register_value_factory("IDL:test/values/SV:1.0", i -> i.read_value(new SV()));
        orb.register_value_factory("IDL:test/values/CV:1.0", i -> i.read_value(new CV()));
        SV sv = new SV();
        sv.n = 3;
        CV cv = new CV();
        cv.s = "c";
        VB vb = new VB();
        vb.value = 4;
        CDRInputStream in = in(o -> {
            o.write_value(new org.omg.CosNaming.NameComponent("a", "b"));
            o.write_value(sv);
            o.write_value(cv);
            o.write_value(vb);
            o.write_value("s", new StringValueHelper());
            // Written with StringValueHelper but read back with WStringValueHelper.
            o.write_value("t", new StringValueHelper());
            o.write_value("w");
            o.write_value(P.class);
            // A value with no type information whose body is the long 5; read_value with the SV
            // repository id supplies the type.
            o.write_long(0x7fffff00);
            o.write_long(5);
            // Read with a null class, so the type comes from the stream; the trailing 6 shows that
            // exactly this value was consumed.
            o.write_value(new SV());
            o.write_long(6);
        });
        assertEquals("b", ((org.omg.CosNaming.NameComponent) in.read_value()).kind);
        assertEquals(3, ((SV) in.read_value()).n);
        assertEquals("c", ((CV) in.read_value()).s);
        assertEquals(4, ((VB) in.read_value()).value);
        assertEquals("s", in.read_value());
        assertEquals("t", in.read_value(new WStringValueHelper()));
        assertEquals("w", in.read_value());
        assertEquals(P.class, in.read_value());
        assertEquals(5, ((SV) in.read_value("IDL:test/values/SV:1.0")).n);
        assertEquals(0, ((SV) in.read_value((Class) null)).n);
        assertEquals(6, in.read_long());
    }

    @Test
    void valueTags() {
        CDRInputStream in = in(o -> {
            o.write_long(0x7fffff03); // codebase and one repository id
            o.write_string("cb");
            o.write_string(WS);
            o.write_wstring("a");
            o.write_long(0x7fffff07); // codebase and a list of repository ids
            // -1 marks an indirection whose offset follows, counted from the offset's own
            // position: -64 at 68 reaches 4, and -68 at 80 reaches 12.
            o.write_long(-1);
            o.write_long(-64); // to the codebase at 4
            o.write_long(2);
            o.write_long(-1);
            o.write_long(-68); // to the id at 12
            o.write_string("IDL:x:1.0");
            o.write_wstring("b");
            o.write_long(0x7fffff06); // list of repository ids
            o.write_long(-1);
            // -44 counts back from 116 to the list at 72, so this value reuses both repository ids
            // of the one before.
            o.write_long(-44); // to the list at 72
            o.write_wstring("c");
            o.write_long(0x7fffff00); // no type information
            o.write_long(0x7fffff04); // undefined type information
        });
        // Each of the three lists the wide string value id first, so each reads as its string.
        assertEquals("abc", "" + in.read_value() + in.read_value() + in.read_value());
        // No type information with no expected class leaves no class to load; the undefined tag
        // fails with a MARSHAL of any cause.
        assertMarshal(in::read_value, ClassNotFoundException.class);
        assertMarshal(in::read_value, null);
    }

    @Test
    void customValueSkipsUnreadAndRefusesReadingPast() {
        com.sun.corba.ee.spi.orb.ORB so = (com.sun.corba.ee.spi.orb.ORB) orb;
        // A writer built directly for GIOP 1.2, whose char and wide char converters are fixed to
        // ISO 8859-1 and UTF-16 by the overrides.
        CDROutputObject o = new CDROutputObject(so, GIOPVersion.V1_2,
                        BufferManagerFactory.newBufferManagerWrite(GIOPVersion.V1_2, (byte) 0, so), (byte) 2, false) {
            protected CodeSetConversion.CTBConverter createCharCTBConverter() {
                return CodeSetConversion.impl().getCTBConverter(OSFCodeSetRegistry.ISO_8859_1);
            }

            protected CodeSetConversion.CTBConverter createWCharCTBConverter() {
                return CodeSetConversion.impl().getCTBConverter(OSFCodeSetRegistry.UTF_16);
            }
        };
        P fresh = new P();
        fresh.e = E.A; // not written before, so the body of fresh starts with a value
        C unread = new C();
        // writeObject now appends fresh after the two ints; reading one int leaves 8 and fresh
        // unread, and the reader must skip them to reach the next value.
        unread.extra = fresh;
        java.util.List l = java.util.Arrays.asList("a", 5, "b", null, "a");
        o.write_value(unread);
        o.write_value(5);
        o.write_value(new java.util.ArrayList(l)); // an object after primitive data
        o.write_value(new C());
        byte[] b = o.toByteArray();
        CDRInputStream in = new CDRInputStream(orb, b, b.length);
        // The reader's char and wide char code sets are set by hand, as this stream comes from a
        // writer built outside the ORB.
        in.setCodeSets(0x00010001, 0x00010109);
        C.reads = 1;
        assertEquals(7, ((C) in.read_value()).got);
        assertEquals(5, in.read_value());
        assertEquals(l, in.read_value());
        // Three reads against two ints written, so readObject runs past the custom data and the
        // stream throws a MARSHAL wrapping a MARSHAL.
        C.reads = 3;
        assertMarshal(in::read_value, MARSHAL.class);
    }

    @Test
    void codeBaseAndProxyValue() {
        // A second ORB of another class supplies the codebase that the readers are pointed at.
        com.sun.corba.ee.spi.orb.ORB orb2 = (com.sun.corba.ee.spi.orb.ORB) ORB.init(new String[0],
                        props("com.sun.corba.ee.impl.orb.ORBImpl"));
        try {
            org.omg.CORBA.Object cb = ORBUtility.makeObjectReference(orb2.getFVDCodeBaseIOR());
            Object px = Proxy.newProxyInstance(I.class.getClassLoader(), new Class[] { I.class }, new H());
            String rid = RepositoryId.createForAnyType(px.getClass());
            String[] ifs = { RepositoryId.createForAnyType(I.class) };
            // A false octet followed by the codebase reference; the same bytes are handed to the
            // connection and to a stream below.
            byte[] ior = bytes(o -> {
                o.write_boolean(false);
                o.write_Object(cb);
            });
            WsByteBuffer[] wb = { new WsByteBuffer(java.nio.ByteBuffer.wrap(ior)) };
            Connection conn = new Connection(orb, 0x10001, 0x10109, (short) 0, (short) 0, (short) 0, (byte) 1);
            conn.setCodeBaseRefBytes(wb, false);
            CDRInputStream local = new CDRInputStream(orb, new byte[0], 0);
            CDRInputStream fromBytes = new CDRInputStream(orb, new byte[0], 0);
            fromBytes.setCodeBaseRefBytes(wb);
            // A stream given no codebase, one given the reference bytes and one built on the
            // connection each return meta whose only supported interface is I.
            for (CDRInputStream in : new CDRInputStream[] { local, fromBytes,
                            new CDRInputStream(orb, new byte[0], 0, conn) }) {
                assertArrayEquals(ifs, in.getFVDCodeBase().meta(rid).supported_interfaces);
            }
            CDRInputStream in = in(o -> {
                o.write_long(0x7fffff02);
                o.write_string(rid);
                o.write_abstract_interface(new H());
            });
            in.setCodeBaseRef(new com.ibm.rmi.IOR((com.ibm.rmi.ORB) orb, orb2.object_to_string(cb)));
            assertEquals(7, ((I) in.read_value()).f());
            // the served ORB's own descriptors of a proxy and an enum constant, then an indirection to it
            CDRInputStream descs = in(o -> {
                o.write_value((Serializable) px);
                o.write_value(E.A);
                o.write_value(E.A);
            });
            assertEquals(7, ((I) descs.read_value()).f());
            assertSame(E.A, descs.read_value());
            // Both reads resolve to the enum constant itself, not a new instance.
            assertSame(E.A, descs.read_value());
        } finally {
            // orb2 is destroyed even when an assertion fails.
            orb2.destroy();
        }
    }

    @Test
    void exceptions() {
        CDRInputStream in = in(o -> {
            o.write_string("IDL:omg.org/CORBA/BAD_PARAM:1.0");
            o.write_long(5);
            o.write_long(1);
        });
        // Peeking leaves the id in the stream, so readSystemException reads it again, with minor 5
        // and completion 1, which maps to COMPLETED_NO.
        assertEquals("IDL:omg.org/CORBA/BAD_PARAM:1.0", in.peekUserExceptionId());
        SystemException e = in.readSystemException();
        assertTrue(e instanceof BAD_PARAM);
        assertEquals(5, e.minor);
        assertEquals(CompletionStatus.COMPLETED_NO, e.completed);
    }

    @Test
    void collocatedCrossReference() {
        CDRInputStream in = in(o -> {
            o.write_long(-16);
            o.write_long(40);
        });
        // With collocation on, the reader returns these two longs as a cross-reference holding the
        // pointer 40 instead of following it.
        in.setIsCollocated(true);
        assertEquals(40, ((CDRReader.COLLOCATED_REF_VALUE) in.read_value()).getCrossRefPointer());
    }
}
