/*
 * Tests CDRInputStream decoding against bytes from an ORB's output stream and against hand-built
 * byte sequences. It covers primitives in both byte orders, char and wide-char code sets,
 * repository ids, principals, partner versions, the latest user-defined loader and reads after
 * close. Two ORBs are shared by all tests: plain has default properties, and orb has UTF-16 as its
 * wchar default and the alternative repository id encoding on. Failures are checked through
 * marshal, which compares the MARSHAL minor code.
 */
package com.ibm.rmi.iiop;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Properties;
import java.util.function.Consumer;
import java.util.function.Supplier;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.function.Executable;
import org.omg.CORBA.*;
import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.OutputStream;

class CDRInputStreamTest {

    static final int UTF8 = 0x05010001, UCS2 = 0x00010100, UTF16 = 0x00010109;
    static ORB orb, plain;

    @BeforeAll
    static void init() {
        Properties p = new Properties();
        p.put("org.omg.CORBA.ORBClass", "com.ibm.CORBA.iiop.ORB");
        // plain gets a clone taken before the two extra properties are added, so only orb sees
        // them.
        plain = ORB.init(new String[0], (Properties) p.clone());
        p.put("com.ibm.CORBA.WCharCodeSetDefault", "0x00010109");
        p.put("com.ibm.CORBA.UseAlternativeRepIDEncoding", "true");
        orb = ORB.init(new String[0], p);
    }

    @AfterAll
    static void destroy() {
        orb.destroy();
        plain.destroy();
    }

    /* Bytes written by the served ORB's own output stream (big-endian, GIOP 1.2 layout, no byte-order octet) */
    static CDRInputStream served(Consumer<OutputStream> w) {
        OutputStream os = orb.create_output_stream();
        w.accept(os);
        byte[] b = ((com.sun.corba.ee.impl.encoding.CDROutputObject) os).toByteArray();
        // The stream is given no ORB; it holds exactly the bytes the output stream produced.
        return new CDRInputStream(null, b, b.length);
    }

    /**
     * Narrows each int to a byte, so 255 becomes -1; the Connection c, when given, supplies the
     * code sets and partner version.
     */
    static CDRInputStream in(ORB o, Connection c, int... v) {
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i++) b[i] = (byte) v[i];
        return new CDRInputStream(o, b, b.length, c);
    }

    static Connection conn(ORB o, int tcsC, int tcsW, int major, int minor) {
        // The fixed 7 and 2 are the values that getPartnerExtended and getStreamFormatVersion
        // report in versions().
        return new Connection(o, tcsC, tcsW, (short) major, (short) minor, (short) 7, (byte) 2);
    }

    /**
     * Runs e, requires it to throw MARSHAL, and checks that exception's minor code.
     */
    static void marshal(int minor, Executable e) {
        assertEquals(minor, assertThrows(MARSHAL.class, e).minor);
    }

    @Test
    void primitivesBothByteOrders() {
        CDRInputStream s = served(o -> {
            o.write_boolean(true);
            o.write_short((short) -2);
            o.write_long(0x01020304);
            o.write_longlong(-5L);
            o.write_double(1.5);
            o.write_ulong(2);
            o.write_float_array(new float[] { 1f, 2f }, 0, 2);
        });
        assertTrue(s.read_boolean());
        assertEquals(-2, s.read_short());
        assertEquals(0x01020304, s.read_long());
        assertEquals(-5L, s.read_longlong());
        assertEquals(1.5, s.read_double());
        FloatSeqHolder h = new FloatSeqHolder(new float[2]);
        // read_ulong returns the count 2 written before the array and uses it as the length to
        // read.
        s.read_float_array(h, 0, s.read_ulong());
        assertArrayEquals(new float[] { 1f, 2f }, h.value);
        // long double is not supported and throws NO_IMPLEMENT.
        assertThrows(NO_IMPLEMENT.class, s::read_longdouble);
        // Every written byte has been read, so reading one more fails with this minor code.
        marshal(1330446344, s::read_octet);

        // consumeEndian reads the leading 1, which marks little-endian. The next byte is padding,
        // so the short 0x1234 starts aligned.
        CDRInputStream le = in(null, null, 1, 0, 0x34, 0x12, 4, 3, 2, 1, 8, 7, 6, 5, 2, 0, 0, 0, 1, 0, 0, 0, 9);
        le.consumeEndian();
        assertEquals(0x1234, le.read_short());
        // Two longs are read, 0x01020304 and then 0x05060708; the second one becomes the high
        // half.
        assertEquals(0x0506070801020304L, le.read_longlong_from_long());
        int[] a = new int[3];
        // Fills a[1] and a[2] with 2 and 1, leaving a[0] untouched.
        le.read_long_array(a, 1, 2);
        assertArrayEquals(new int[] { 0, 2, 1 }, a);
        // Only the byte 9 is left, so a two-octet read fails.
        marshal(1330446344, () -> le.read_octet_array(new byte[2], 0, 2));
    }

    @Test
    void stringsAndRepositoryIds() {
        CDRInputStream s = served(o -> {
            o.write_string("h\u00e9");
            o.write_char('\u00fc');
        });
        assertEquals("h\u00e9", s.read_string());
        assertEquals('\u00fc', s.read_char());

        // "\u00e4" and 'A' in UTF-8, given by setCodeSets and by a Connection
        int[] utf8 = { 0, 0, 0, 3, 0xc3, 0xa4, 0, 'A' };
        s = in(null, null, utf8);
        // setCodeSets takes the char code set first and the wide one second.
        s.setCodeSets(UTF8, UCS2);
        assertEquals("\u00e4", s.read_string());
        // Here the Connection supplies the same code sets instead of a setCodeSets call.
        s = in(plain, conn(plain, UTF8, UCS2, 1, 5), utf8);
        assertEquals("\u00e4", s.read_string());
        assertEquals('A', s.read_char());

        // repository ids: ISO 8859-1, or with the Interop setting on the char code set, escaped
        int[] id = { 0, 0, 0, 8, 'X', ':', 0xc3, 0xa9, 0xe2, 0x82, 0xac, 0 };
        // With plain, each byte becomes one char as ISO 8859-1, so the UTF-8 bytes come back as
        // five separate characters after "X:".
        assertEquals("X:\u00c3\u00a9\u00e2\u0082\u00ac", in(plain, conn(plain, UTF8, UCS2, 1, 5), id).read_repositoryId());
        // With orb, the same bytes decode as UTF-8 to two characters; the one above 0xff is
        // written as \U20AC by RepositoryId.escape.
        assertEquals("X:\u00e9\\U20AC", in(orb, conn(orb, UTF8, UCS2, 1, 5), id).read_repositoryId());
        // This byte sequence must be refused as a repository id, with this minor code.
        marshal(1229125795, () -> in(null, null, 255, 255, 255, 255, 255, 255, 255, 248).read_repositoryId());

        CDRInputStream bad = in(null, null, utf8), bad2 = in(null, null, utf8);
        // An unknown char code set id makes read_string throw CODESET_INCOMPATIBLE.
        bad.setCodeSets(0x7777, UCS2);
        assertThrows(CODESET_INCOMPATIBLE.class, bad::read_string);
        // Using the UCS2 id as the char code set makes read_string fail with INTERNAL instead.
        bad2.setCodeSets(UCS2, UCS2);
        assertEquals(1229125043, assertThrows(INTERNAL.class, bad2::read_string).minor);
    }

    @Test
    void wideCharsAndStrings() {
        // GIOP 1.2, big-endian, the served ORB's wchar code set (UTF-16 without a byte-order mark)
        CDRInputStream s = served(o -> {
            o.write_wchar('\u20ac');
            o.write_wstring("hi");
        });
        // Only the wide code set is used here; UTF16 decodes the wchar and wstring that orb wrote.
        s.setCodeSets(0x00010001, UTF16);
        assertEquals('\u20ac', s.read_wchar());
        assertEquals("hi", s.read_wstring());

        // GIOP 1.2, little-endian, UTF-16 with byte-order marks of either order
        s = in(null, null, 1, 4, 0xff, 0xfe, 'A', 0, 0, 0, 6, 0, 0, 0, 0xfe, 0xff, 0, 'h', 0, 'i');
        s.consumeEndian();
        s.setCodeSets(0x00010001, UTF16);
        assertEquals('A', s.read_wchar());
        assertEquals("hi", s.read_wstring());

        // GIOP 1.1, little-endian, UCS-2 (the default without a connection)
        s = in(null, null, 1, 0, 'A', 0, 3, 0, 0, 0, 'h', 0, 'i', 0, 0, 0);
        s.consumeEndian();
        s.setGIOPVersion((byte) 1, (byte) 1);
        assertEquals('A', s.read_wchar());
        assertEquals("hi", s.read_wstring());

        CDRInputStream v10 = in(null, null, 0, 'A');
        // GIOPVersion.allowReceivingWideCharacters is false for 1.0, so wide reads fail; as a
        // server stream the wstring fails with a different minor code.
        v10.setGIOPVersion((byte) 1, (byte) 0);
        marshal(1229125870, v10::read_wchar);
        v10.setConnectionType(CDRReader.CON_TYPE_SERVER);
        marshal(1330446341, v10::read_wstring);
        // In the default GIOP version, a wchar with this octet count of 4 must be refused.
        marshal(1229125824, () -> in(null, null, 4, 0, 'A', 0, 'B').read_wchar());

        // wchar code set 0 on the connection: the ORB's default, else UCS-2 for an old partner
        assertEquals(UTF16, in(orb, conn(orb, 0, 0, 1, 5)).getTcsW());
        // Partner 1.0 is older than 1.1, the threshold in noWCharCodeset, so UCS-2 is assumed.
        assertEquals(UCS2, in(plain, conn(plain, 0, 0, 1, 0)).getTcsW());
        // A 1.5 partner, no code set on the connection and no default in plain leave tcsW at 0,
        // and read_wchar throws BAD_PARAM.
        CDRInputStream none = in(plain, conn(plain, 0, 0, 1, 5));
        assertEquals(0, none.getTcsW());
        assertThrows(BAD_PARAM.class, none::read_wchar);
    }

    @Test
    void principal() {
        // A principal is an octet sequence with a length in front.
        assertArrayEquals(new byte[] { 7, 8 }, in(null, null, 0, 0, 0, 2, 7, 8).read_Principal().name());
        // A length of all ones is refused, and so is a length of 3 when only two bytes follow.
        marshal(1229125858, () -> in(null, null, 255, 255, 255, 255).read_Principal());
        marshal(1330446344, () -> in(null, null, 0, 0, 0, 3, 7, 8).read_Principal());
    }

    @Test
    void versions() {
        CDRInputStream s = in(null, null);
        // Without a connection the partner is 0.0, which counts as unknown, so PartnerVersionUtil
        // applies the standard rules and all three values stay off.
        assertFalse(s.getOldSUID());
        assertFalse(s.useOldNestingDepths());
        assertEquals(0, s.getStreamFormatVersion());

        // Partner 1.2 reaches the NEW_SUID threshold of 1.2 but is below the NEW_NESTING_DEPTHS
        // threshold of 1.3, so only useOldNestingDepths is true.
        s = in(plain, conn(plain, 0, 0, 1, 2));
        assertEquals(1, s.getPartnerMajor());
        assertEquals(2, s.getPartnerMinor());
        assertEquals(7, s.getPartnerExtended());
        assertEquals(2, s.getStreamFormatVersion());
        assertFalse(s.getOldSUID());
        assertTrue(s.useOldNestingDepths());

        s = in(null, null);
        // A partner version of 1.1 with extended version 3 is below both thresholds, so both old
        // behaviours are on.
        s.setGIOPVersions((byte) 1, (byte) 1, (short) 1, (short) 1, (short) 3);
        assertEquals(3, s.getPartnerExtended());
        assertTrue(s.getOldSUID());
        assertTrue(s.useOldNestingDepths());
    }

    /**
     * Loaded through a separate loader in the test below, so that loader declares the frame that
     * calls latestUserDefinedLoader.
     */
    public static class Caller implements Supplier<ClassLoader> {
        public ClassLoader get() {
            return CDRReader.latestUserDefinedLoader();
        }
    }

    @Test
    void latestUserDefinedLoader() throws Exception {
        ClassLoader l = new ClassLoader(getClass().getClassLoader()) {
        };
        // After one push, peek returns l, the first pop returns null, the second pop returns l,
        // and then nothing is left.
        CDRReader.pushLUDCL(l, true);
        assertSame(l, CDRReader.peekLUDCL());
        assertNull(CDRReader.popLUDCL());
        assertSame(l, CDRReader.popLUDCL());
        assertNull(CDRReader.peekLUDCLNoIncrement());

        // sep defines Caller itself from its class file instead of delegating, so the nearest
        // frame on the stack with a user-defined loader belongs to sep.
        ClassLoader sep = new ClassLoader(getClass().getClassLoader()) {
            protected Class<?> loadClass(String n, boolean r) throws ClassNotFoundException {
                // Every other class, Supplier included, comes from the parent, so the cast to
                // Supplier on the test side still works.
                if (!n.endsWith("$Caller")) return super.loadClass(n, r);
                try {
                    byte[] b = getResourceAsStream(n.replace('.', '/') + ".class").readAllBytes();
                    return defineClass(n, b, 0, b.length);
                } catch (java.io.IOException e) {
                    throw new ClassNotFoundException(n, e);
                }
            }
        };
        Class<?> c = sep.loadClass(Caller.class.getName());
        assertSame(sep, ((Supplier<?>) c.getConstructor().newInstance()).get());
    }

    @Test
    void close() throws Exception {
        CDRInputStream s = served(o -> o.write_long(1));
        // After close even a long that was written cannot be read; it fails with the same minor
        // code as reading past the end.
        s.close();
        marshal(1330446344, s::read_long);
    }
}
