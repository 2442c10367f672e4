package test.objref;

/** The IDL interface Hello. */
public interface Hello extends org.omg.CORBA.Object {
    String hello(String s) throws Exception;
}
