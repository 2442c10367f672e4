package com.ibm.rmi;

import com.ibm.rmi.iiop.CDRWriter;

import java.io.Serializable;

import org.omg.CORBA.portable.InputStream;

/**
 * A service context as it travels in a GIOP message header: the context id (ulong) followed by
 * its data as a sequence of octets.
 */
public class ServiceContext implements com.ibm.CORBA.iiop.ServiceContext, Serializable {

    private int id;
    private byte[] data;

    public ServiceContext() {
    }

    public ServiceContext(int id, byte[] data) {
        this.id = id;
        this.data = data;
    }

    public void read(InputStream in) {
        id = in.read_ulong();
        data = new byte[in.read_ulong()];
        in.read_octet_array(data, 0, data.length);
    }

    public void write(CDRWriter out) {
        out.write_ulong(id);
        out.write_ulong(data.length);
        out.write_octet_array(data, 0, data.length);
    }

    public int getId() {
        return id;
    }

    public byte[] getContextData() {
        return data;
    }
}
