/*
 * Tests how CDRInputStream reads TypeCodes and anys that an ORB's own output stream wrote. The
 * constructor builds shared type codes: a long, a struct S, a recursive struct N and a union U on
 * long long. It also builds an object reference from a corbaloc string. Each test writes with
 * create_output_stream, copies the bytes into a CDRInputStream through in, and compares what it
 * reads back. JUnit makes a new instance for each test, so each test gets a fresh ORB, and destroy
 * ends it afterwards.
 */
package com.ibm.rmi.corba;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.Supplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.omg.CORBA.*;
import org.omg.CORBA.TypeCodePackage.BadKind;
import org.omg.CORBA.TypeCodePackage.Bounds;
import org.omg.CORBA.portable.OutputStream;

import com.ibm.rmi.iiop.CDRInputStream;
import com.ibm.rmi.iiop.CDRReader;
import com.sun.corba.ee.impl.encoding.CDROutputObject;

class TypeCodeImplTest {

    /**
     * A plain serializable value with i set to 4, used to check that values survive an any and an
     * indirection.
     */
    static class V implements java.io.Serializable {
        int i = 4;
    }

    private final ORB orb;
    private final TypeCode lng, st, rec, un;
    private final org.omg.CORBA.Object obj;

    TypeCodeImplTest() {
        Properties p = new Properties();
        p.put("org.omg.CORBA.ORBClass", "com.ibm.CORBA.iiop.ORB");
        orb = ORB.init(new String[0], p);
        // The tests only compare this reference through its stringified form.
        obj = orb.string_to_object("corbaloc:iiop:1.2@127.0.0.1:1050/K");
        lng = orb.get_primitive_tc(TCKind.tk_long);
        st = orb.create_struct_tc("IDL:S:1.0", "S", new StructMember[] {
            new StructMember("a", lng, null), new StructMember("s", orb.create_string_tc(8), null)});
        // create_recursive_tc refers back to N by its id, so N's only member is a sequence of N
        // itself.
        rec = orb.create_struct_tc("IDL:N:1.0", "N", new StructMember[] {new StructMember("next",
                        orb.create_sequence_tc(0, orb.create_recursive_tc("IDL:N:1.0")), null)});
        Any[] l = {orb.create_any(), orb.create_any(), orb.create_any()};
        l[0].insert_longlong(1);
        l[1].insert_longlong(-2);
        // The octet 0 label makes d the default member; a and b are chosen by the discriminators 1
        // and -2.
        l[2].insert_octet((byte) 0);
        un = orb.create_union_tc("IDL:U:1.0", "U", orb.get_primitive_tc(TCKind.tk_longlong), new UnionMember[] {
            new UnionMember("a", l[0], st, null), new UnionMember("b", l[1], lng, null),
            new UnionMember("d", l[2], orb.create_string_tc(0), null)});
    }

    @AfterEach
    void destroy() {
        orb.destroy();
    }

    /**
     * Wraps exactly the bytes the output stream produced, over their full length, so isAtEnd can
     * show whether a reader left bytes behind.
     */
    private CDRInputStream in(OutputStream out) {
        byte[] b = ((CDROutputObject) out).toByteArray();
        return new CDRInputStream(orb, b, b.length);
    }

    /**
     * Writes the longs and lets read_value decode them as tc. For example, any(st, 3, 2, 'x' <<
     * 24) gives a = 3 and s = "x": the length 2 counts the terminating null, and the last long
     * puts 'x' first.
     */
    private Any any(TypeCode tc, int... longs) {
        OutputStream o = orb.create_output_stream();
        for (int v : longs) {
            o.write_long(v);
        }
        Any a = orb.create_any();
        a.read_value(o.create_input_stream(), tc);
        return a;
    }

    @Test
    void readsTypeCodeOfEveryKind() throws Exception {
        List<TypeCode> tcs = new ArrayList<>();
        // All 17 codes go through get_primitive_tc, so each must be a primitive kind; they take
        // indexes 0 to 16 in tcs.
        for (int k : new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 23, 24, 26}) {
            tcs.add(orb.get_primitive_tc(TCKind.from_int(k)));
        }
        // An empty value type that serves as the concrete base of V, so reading V also has to
        // rebuild its base.
        TypeCode base = orb.create_value_tc("IDL:V0:1.0", "V0", (short) 0, null, new ValueMember[0]);
        tcs.addAll(List.of(st, rec, orb.create_enum_tc("IDL:E:1.0", "E", new String[] {"x", "y"}),
                        orb.create_exception_tc("IDL:X:1.0", "X", new StructMember[] {new StructMember("m", st, null)}),
                        un, orb.create_array_tc(3, st), orb.create_alias_tc("IDL:A:1.0", "A", orb.create_wstring_tc(0)),
                        orb.create_fixed_tc((short) 5, (short) 2), orb.create_interface_tc("IDL:I:1.0", "I"),
                        orb.create_abstract_interface_tc("IDL:AI:1.0", "AI"), orb.create_value_box_tc("IDL:B:1.0", "B", st),
                        orb.create_value_tc("IDL:V:1.0", "V", (short) 0, base, new ValueMember[] {
                            new ValueMember("f", "", "", "", lng, null, PUBLIC_MEMBER.value),
                            new ValueMember("g", "", "", "", rec, null, PRIVATE_MEMBER.value)})));
        OutputStream out = orb.create_output_stream();
        // All type codes go back to back into one stream and are read in the same order.
        for (TypeCode tc : tcs) {
            out.write_TypeCode(tc);
        }
        CDRInputStream in = in(out);
        List<TypeCode> read = new ArrayList<>();
        for (TypeCode tc : tcs) {
            TypeCode r = in.read_TypeCode();
            // equal also compares names, while equivalent ignores names and aliases; both must
            // hold for an exact round trip.
            assertTrue(r.equal(tc) && r.equivalent(tc));
            read.add(r);
        }
        // Every written byte must be consumed, so no type code was read short or long.
        assertTrue(in.isAtEnd());

        // Indexes follow tcs: the 17 primitives come first, so 17 is S, 18 is N and 23 is the
        // alias A of an unbounded wstring.
        TypeCode s = read.get(17), n = read.get(18), a = read.get(23), w = orb.create_wstring_tc(0);
        // The recursive member resolves to the very object read for N: N, then next's sequence,
        // then its content type, is N again.
        assertSame(n, n.member_type(0).content_type().member_type(0).content_type());
        assertFalse(s.equal(n) || s.equivalent(n));
        // equivalent sees through the alias to the wstring; equal does not.
        assertTrue(a.equivalent(w) && !a.equal(w));
        TypeCode c = s.get_compact_typecode();
        // The compact form drops names, so it stays equivalent to st but is no longer equal, and
        // its member names are empty.
        assertTrue(c.equivalent(st) && !c.equal(st) && c.member_name(0).isEmpty());
        // length does not apply to a struct, id does not apply to a primitive kind, and S has only
        // members 0 and 1.
        assertThrows(BadKind.class, () -> s.length());
        assertThrows(BadKind.class, () -> read.get(3).id());
        assertThrows(Bounds.class, () -> s.member_name(2));
        /* a little-endian local_interface encapsulation in a big-endian stream */
        byte[] li = {0, 0, 0, 33, 0, 0, 0, 17, 1, 0, 0, 0, 2, 0, 0, 0, 'L', 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 7};
        in = new CDRInputStream(orb, li, li.length);
        // The type code's id and the long after the encapsulation must both read correctly, so the
        // stream's own byte order comes back after the encapsulation.
        assertTrue(in.read_TypeCode().id().equals("L") && in.read_long() == 7);
        // Each malformed byte sequence must make read_TypeCode throw MARSHAL instead of returning.
        for (byte[] b : new byte[][] {{0, 0, 0, 99}, {-1, -1, -1, -1, 0, 0, 0, 0}}) {
            assertThrows(MARSHAL.class, () -> new CDRInputStream(orb, b, b.length).read_TypeCode());
        }
    }

    @Test
    void readsAnys() {
        // any(un, -1, -2, 9) writes the long long discriminator as two longs, high word -1 and low
        // word -2, giving -2. That selects member b, a long holding 9. The sequence any holds a
        // length of 2 and then the elements 1 and 2.
        Any[] as = {orb.create_any(), orb.create_any(), any(st, 3, 2, 'x' << 24), any(orb.create_sequence_tc(0, lng), 2, 1, 2),
            any(un, -1, -2, 9), orb.create_any(), orb.create_any()};
        as[0].insert_long(-5);
        as[1].insert_string("hello");
        as[5].insert_Object(obj);
        as[6].insert_Value(new V());
        OutputStream out = orb.create_output_stream();
        for (Any a : as) {
            out.write_any(a);
        }
        CDRInputStream in = in(out);
        Any[] r = new Any[as.length];
        for (int i = 0; i < as.length; i++) {
            r[i] = in.read_any();
        }
        assertEquals(-5, r[0].extract_long());
        assertEquals("hello", r[1].extract_string());
        // The built anys are compared with equal, which checks both the type code and the value.
        assertTrue(r[2].equal(as[2]) && r[3].equal(as[3]) && r[4].equal(as[4]));
        // Object references are compared through their stringified IORs.
        assertEquals(orb.object_to_string(obj), orb.object_to_string(r[5].extract_Object()));
        assertEquals(4, ((V) r[6].extract_Value()).i);
    }

    @Test
    void readsAnyContentOfObjectKinds() {
        // The CORBA_2_3 output stream is needed for write_abstract_interface.
        var out = (org.omg.CORBA_2_3.portable.OutputStream) orb.create_output_stream();
        Any[] as = {orb.create_any(), orb.create_any(), orb.create_any(), orb.create_any()};
        as[0].insert_Value("box");
        as[1].insert_Object(obj);
        as[2].insert_long(1);
        as[3].insert_Value(new V());
        // Each pass writes the same data: a boxed string, an object, a long, an abstract interface
        // and a V value.
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < 3; i++) {
                out.write_any(as[i]);
            }
            // A type code followed by its value is how an any is encoded; here that encoding is
            // built by hand for an abstract interface holding obj.
            out.write_TypeCode(orb.create_abstract_interface_tc("IDL:AI:1.0", "AI"));
            out.write_abstract_interface(obj);
            out.write_any(as[3]);
        }
        CDRInputStream in = in(out);
        String ior = orb.object_to_string(obj);
        java.lang.Object[] v = new java.lang.Object[2];
        for (int pass = 0; pass < 2; pass++) {
            // The first pass reads with readAnyOpt and the second with fast_readAnyOpt, over
            // identical data.
            Supplier<java.lang.Object> rd = pass == 0 ? in::readAnyOpt : in::fast_readAnyOpt;
            assertEquals("box", rd.get());
            assertEquals(ior, orb.object_to_string((org.omg.CORBA.Object) rd.get()));
            // The any holding a long must be refused with MARSHAL, and read_long then consumes
            // that long so the next read starts at the abstract interface.
            assertThrows(MARSHAL.class, rd::get);
            in.read_long();
            assertEquals(ior, orb.object_to_string((org.omg.CORBA.Object) rd.get()));
            v[pass] = rd.get();
        }
        /* the value written again is an indirection to the first */
        assertTrue(((V) v[0]).i == 4 && v[1] == v[0]);
        // With the stream marked collocated, fast_readAnyOpt returns a COLLOCATED_REF_VALUE that
        // carries the pointer 5 instead of a decoded object.
        byte[] b = {-1, -1, -1, -16, 0, 0, 0, 5};
        in = new CDRInputStream(orb, b, b.length);
        // The collocated flag must be set before the read.
        in.setIsCollocated(true);
        assertEquals(5, ((CDRReader.COLLOCATED_REF_VALUE) in.fast_readAnyOpt()).getCrossRefPointer());
    }
}
