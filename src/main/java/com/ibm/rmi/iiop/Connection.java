package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;
import com.ibm.wsspi.buffermgmt.WsByteBufferUtils;

/**
 * The state negotiated with the partner on one connection: code sets, partner version, stream
 * format version and the partner's CodeBase. Whoever negotiates these values gives them when
 * creating the Connection.
 */
public class Connection {

    private final org.omg.CORBA.ORB orb;
    private final int charCodeSet;
    private final int wcharCodeSet;
    private final short partnerMajor;
    private final short partnerMinor;
    private final short partnerExtended;
    private final byte streamFormatVersion;

    /* The partner's CodeBase IOR, kept as bytes until first asked for. */
    private WsByteBuffer[] codeBaseRefBytes;
    private IOR codeBaseRef;
    private FVDCodeBaseDelegate fvdCodeBase;

    public Connection(org.omg.CORBA.ORB orb, int charCodeSet, int wcharCodeSet, short partnerMajor,
                    short partnerMinor, short partnerExtended, byte streamFormatVersion) {
        this.orb = orb;
        this.charCodeSet = charCodeSet;
        this.wcharCodeSet = wcharCodeSet;
        this.partnerMajor = partnerMajor;
        this.partnerMinor = partnerMinor;
        this.partnerExtended = partnerExtended;
        this.streamFormatVersion = streamFormatVersion;
    }

    public int getCharCodeSet() {
        return charCodeSet;
    }

    public int getWCharCodeSet() {
        return wcharCodeSet;
    }

    public short getPartnerMajor() {
        return partnerMajor;
    }

    public short getPartnerMinor() {
        return partnerMinor;
    }

    public short getPartnerExtended() {
        return partnerExtended;
    }

    public byte getStreamFormatVersion() {
        return streamFormatVersion;
    }

    /**
     * Keeps the bytes of the partner's CodeBase IOR (an encapsulation); bytes already kept are
     * replaced only when replace is true.
     */
    public synchronized void setCodeBaseRefBytes(WsByteBuffer[] bytes, boolean replace) {
        if (codeBaseRefBytes == null || replace) {
            codeBaseRefBytes = bytes;
            codeBaseRef = null;
            fvdCodeBase = null;
        }
    }

    /**
     * The partner's CodeBase IOR, parsed from its bytes when first asked for; null when none
     * was given.
     */
    public synchronized IOR getCodeBaseRef() {
        if (codeBaseRef == null && codeBaseRefBytes != null) {
            byte[] bytes = WsByteBufferUtils.asByteArray(codeBaseRefBytes);
            CDRInputStream in = new CDRInputStream(orb, bytes, bytes.length);
            in.consumeEndian();
            com.ibm.rmi.IOR ior = new com.ibm.rmi.IOR((com.ibm.rmi.ORB) orb);
            ior.read(in);
            codeBaseRef = ior;
        }
        return codeBaseRef;
    }

    /**
     * The partner's CodeBase, created once.
     */
    public synchronized FVDCodeBaseDelegate getFVDCodeBase() {
        if (fvdCodeBase == null) {
            fvdCodeBase = FVDCodeBaseDelegate.createFVDCodeBaseDelegate(orb, getCodeBaseRef());
        }
        return fvdCodeBase;
    }
}
