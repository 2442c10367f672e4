/*
 * Checks how the ORB's CDR reader turns IORs into object references. It covers a stub class found
 * for the type id, a generic stub when none is found, narrowing to a requested interface with its
 * stub class cached, and the servant itself when it is connected to the reading ORB. It also
 * covers null for a nil reference and abstract interfaces holding a reference or a value. Two
 * loopback ORBs are built once before all tests and destroyed after. serve connects a Servant to
 * one of them and stringifies its IOR, and in parses that string back into a stream on which
 * read_Object is called.
 */
package com.ibm.rmi.iiop;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.CORBA.iiop.DynamicStub;
import com.ibm.jtc.orb.map.DataValueListEntry;
import com.ibm.org.omg.CORBA._ObjectStub;
import com.ibm.rmi.util.ClassInfo;
import com.sun.corba.ee.impl.encoding.CDROutputObject;
import java.lang.reflect.Field;
import java.util.HexFormat;
import java.util.Map;
import java.util.Properties;
import org.junit.jupiter.api.*;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.portable.*;
import org.omg.stub.java.rmi._Remote_Stub;
import test.objref.*;

class ObjectReferenceTest {

    /**
     * Shared by every test and destroyed in stop; the server hosts the servants, and the client
     * reads their references as a separate ORB.
     */
    static org.omg.CORBA.ORB server, client;

    /** An IDL servant of the given type id; every operation answers "hi " + its string argument. */
    static class Servant extends ObjectImpl implements InvokeHandler {
        /**
         * Returned by _ids, so it becomes the type id in the IOR, which decides the stub the
         * reader builds.
         */
        final String id;

        Servant(String id) {
            this.id = id;
        }

        public String[] _ids() {
            return new String[] { id };
        }

        /**
         * The operation name is ignored: any call reads one string argument, so a Hello stub's
         * hello(s) gets "hi " + s back.
         */
        public OutputStream _invoke(String op, InputStream in, ResponseHandler rh) {
            String s = in.read_string();
            OutputStream out = rh.createReply();
            out.write_string("hi " + s);
            return out;
        }
    }

    /**
     * Reading with this interface still yields a _HelloStub, as
     * interfaceIsNarrowedAndItsStubClassCached asserts.
     */
    interface DynHello extends Hello, DynamicStub {
    }

    /** An ORB of ours listening on loopback only. */
    static org.omg.CORBA.ORB init(String... kv) {
        Properties p = new Properties();
        p.put("org.omg.CORBA.ORBClass", "com.ibm.CORBA.iiop.ORB");
        p.put("com.sun.corba.ee.ORBServerHost", "127.0.0.1");
        p.put("org.omg.CORBA.ORBInitialHost", "localhost");
        // Arguments are taken as key, value pairs; an odd count makes kv[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < kv.length; i += 2) {
            p.put(kv[i], kv[i + 1]);
        }
        return org.omg.CORBA.ORB.init(new String[0], p);
    }

    /** A reader of the encapsulation of a stringified IOR, past its byte-order octet. */
    static CDRInputStream in(org.omg.CORBA.ORB orb, String ior) {
        // Skips the four characters of the "IOR:" prefix and turns the rest from hex into the
        // bytes of the encapsulation.
        byte[] b = HexFormat.of().parseHex(ior.substring(4));
        CDRInputStream in = new CDRInputStream(orb, b, b.length);
        in.consumeEndian();
        return in;
    }

    /** A reader of the object written as an abstract interface by the served stream (no byte-order octet). */
    static CDRInputStream written(Object o) {
        // Writing and reading both use the client ORB, so a servant connected only to the server
        // comes back as a stub.
        CDROutputObject os = (CDROutputObject) client.create_output_stream();
        os.write_abstract_interface(o);
        byte[] b = os.toByteArray();
        return new CDRInputStream(client, b, b.length);
    }

    /** Connects a servant of the type id to the ORB and returns its IOR. */
    static String serve(org.omg.CORBA.ORB orb, Servant s) {
        // Connecting first gives the servant the delegate from which object_to_string builds the
        // IOR.
        orb.connect(s);
        return orb.object_to_string(s);
    }

    /**
     * Makes a new servant on the server ORB at each call, so every IOR names a distinct object.
     */
    static String serve(String id) {
        return serve(server, new Servant(id));
    }

    @BeforeAll
    static void start() {
        server = init();
        // Only the client sets the wide-char default, so the server's stays 0 in the test below.
        client = init("com.ibm.CORBA.WCharCodeSetDefault", "0x10109");
    }

    @AfterAll
    static void stop() {
        client.destroy();
        server.destroy();
    }

    @Test
    void initGivesOneOrbOfAllThreeClasses() {
        // a com.ibm.CORBA.iiop.ORB is also a com.ibm.rmi.iiop.ORB and a com.ibm.rmi.ORB
        assertInstanceOf(com.ibm.CORBA.iiop.ORB.class, client);
        assertEquals(0x10109, ((ORB) client).getWCharDefault());
        assertEquals(0, ((ORB) server).getWCharDefault());
    }

    @Test
    void remoteReferenceGetsStubOfItsTypeElseGenericStub() throws Exception {
        // A real call over loopback: the IOR read by the client gives a _HelloStub whose hello
        // reaches the Servant on the server.
        assertEquals("hi x", ((_HelloStub) in(client, serve("IDL:test/objref/Hello:1.0")).read_Object()).hello("x"));
        // For a type id with no stub class found, an IDL id yields _ObjectStub and an RMI id
        // yields _Remote_Stub.
        assertInstanceOf(_ObjectStub.class, in(client, serve("IDL:test/objref/None:1.0")).read_Object());
        assertInstanceOf(_Remote_Stub.class, in(client, serve("RMI:test.objref.None:0000000000000000")).read_Object());
        // a given stub class that cannot be made
        assertThrows(MARSHAL.class, () -> in(client, serve("IDL:test/objref/Hello:1.0")).read_Object(ObjectImpl.class));
    }

    @Test
    void interfaceIsNarrowedAndItsStubClassCached() throws Exception {
        String ior = serve("IDL:test/objref/Hello:1.0");
        assertEquals("hi y", ((Hello) in(client, ior).read_Object(Hello.class)).hello("y"));
        assertInstanceOf(_HelloStub.class, in(client, ior).read_Object(Hello.class));
        assertInstanceOf(_HelloStub.class, in(client, ior).read_Object(DynHello.class));
        // Reads the private static map of CDRReader's nested cache class by reflection; renaming
        // that class or its map field makes this test fail on the lookup rather than on an
        // assertion.
        Field f = Class.forName(CDRReader.class.getName() + "$InterfaceClassToStubClassInfoCache").getDeclaredField("map");
        f.setAccessible(true);
        DataValueListEntry e = (DataValueListEntry) ((Map) f.get(null)).get(Hello.class);
        assertEquals(_HelloStub.class, ((ClassInfo) e.getData()).getActualClass());
        assertNull(e.getNext()); // the later reads were served from the cache
    }

    @Test
    void connectedObjectIsLocalUntilDisconnected() throws Exception {
        Servant hello = new Servant("IDL:test/objref/Hello:1.0"), none = new Servant("IDL:test/objref/None:1.0");
        // Read through the same ORB the servant is connected to, so the result is local: the stub
        // shares the servant's delegate.
        _HelloStub stub = (_HelloStub) in(server, serve(server, hello)).read_Object();
        assertSame(hello._get_delegate(), stub._get_delegate());
        assertEquals("hi z", stub.hello("z"));
        String ior = serve(server, none);
        // With no stub class for its type, a local object comes back as the servant itself; once
        // disconnected, the same IOR reads as a generic stub.
        assertSame(none, in(server, ior).read_Object());
        server.disconnect(none);
        assertInstanceOf(_ObjectStub.class, in(server, ior).read_Object());
    }

    @Test
    void nilIsNullAndAbstractInterfaceReadsReferenceOrValue() {
        assertNull(in(client, "IOR:00000000000000010000000000000000").read_Object());
        Servant hello = new Servant("IDL:test/objref/Hello:1.0");
        server.connect(hello);
        assertInstanceOf(_HelloStub.class, written(hello).read_abstract_interface());
        // A non-object written as an abstract interface comes back as a value, here the boxed
        // Integer.
        assertEquals(7, written(Integer.valueOf(7)).read_abstract_interface());
    }
}
