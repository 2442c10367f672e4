package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.DynamicStub;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.PartnerVersion;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.CORBA.ras.Trc;
import com.ibm.jtc.orb.map.DataValueListEntry;
import com.ibm.jtc.orb.map.Value;
import com.ibm.jtc.orb.map.WeakDataValueListEntry;
import com.ibm.jtc.orb.nio.Aligner;
import com.ibm.org.omg.CORBA.ValueDefPackage.FullValueDescription;
import com.ibm.org.omg.CORBA._ObjectStub;
import com.ibm.org.omg.SendingContext.CodeBase;
import com.ibm.rmi.Profile;
import com.ibm.rmi.SubcontractRegistry;
import com.ibm.rmi.corba.PrincipalImpl;
import com.ibm.rmi.corba.TypeCodeImpl;
import com.ibm.rmi.io.FastIndirectionException;
import com.ibm.rmi.io.ValueHandlerImpl;
import com.ibm.rmi.io.ValueHandlerPool;
import com.ibm.rmi.util.ClassInfo;
import com.ibm.rmi.util.GIOPVersion;
import com.ibm.rmi.util.Interop;
import com.ibm.rmi.util.JVMVersionCheck;
import com.ibm.rmi.util.LoaderRetriever;
import com.ibm.rmi.util.LoaderRetrieverFactory;
import com.ibm.rmi.util.PartnerVersionUtil;
import com.ibm.rmi.util.RepositoryId;
import com.ibm.rmi.util.Store;
import com.ibm.rmi.util.TreeStore;
import com.ibm.rmi.util.Utility;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;
import com.ibm.wsspi.buffermgmt.WsByteBufferUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.rmi.Remote;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.WeakHashMap;

import javax.rmi.CORBA.Tie;
import javax.rmi.PortableRemoteObject;

import org.omg.CORBA.Any;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.DataInputStream;
import org.omg.CORBA.DynamicImplementation;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.NO_MEMORY;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.BoxedValueHelper;
import org.omg.CORBA.portable.CustomValue;
import org.omg.CORBA.portable.Delegate;
import org.omg.CORBA.portable.IDLEntity;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.StreamableValue;
import org.omg.CORBA.portable.ValueBase;
import org.omg.CORBA.portable.ValueInputStream;
import org.omg.PortableServer.Servant;
import org.omg.stub.java.rmi._Remote_Stub;

public abstract class CDRReader extends com.ibm.CORBA.iiop.CDRInputStream implements DataInputStream, ValueInputStream, PartnerVersion {

    private static final String CLASS = CDRReader.class.getName(); // used for trace

    /*
     * The ORB instance
     */
    protected org.omg.CORBA.ORB orb;

    /*
     * Target code sets.
     * 
     * These are used to cache the current values so we don't need to call the connection
     * to get code set information each time it's needed.
     * 
     */
    protected int tcsChar = -1;
    protected int tcsWChar = -1;

    /*
     * Converters.
     */
    protected TcsToCharConverter tcsCConverter = null;
    protected TcsToCharConverter tcsWConverter = null;

    /*
     * Endian 
     * 
     * true if little endian 
     * false if big endian
     */
    public boolean littleEndian;

    public static final byte[] EMPTY_BYTE_ARRAY = new byte[0];

    private static final String kReadMethod = "read";

    // Block length used when no chunk is open.
    protected static final int maxBlockLength = 0x7fffff00;

    protected long blockLength = CDRReader.maxBlockLength;

    public static final Serializable PENDING_READ = new PendingReadMarker();

    private Map valueCache = new HashMap();

    // Attempts to get stubs that don't exist are expensive. Keep a cache to avoid expense.
    private static Set missStubCache = Collections.synchronizedSet(new HashSet());

    // indirection stores for type codes, repository ids and codebases
    Store typeStore = new TreeStore();
    private Store repositoryIdStore = new TreeStore();
    private Store codebaseStore = new TreeStore();

    /*
     * Maps the serialized fields info of collocated objects to the objects read from the
     * stream, used to create deep copies of collocated objects.
     */
    private IdentityHashMap deepCopyMap = new IdentityHashMap();

    private HashMap serializedFieldsInfo = new HashMap();

    /*
     * Code base information.
     * 
     * This consists of the codeBase IOR (or its bytes) and the FVD code base delegate object,
     * which is created when needed.
     */
    private IOR codeBaseServerIOR = null;
    private WsByteBuffer[] codeBaseServerIORBytes = null;
    private FVDCodeBaseDelegate cbDelegate = null;

    private int end_flag = 0;
    private int valueIndirection = 0;
    private int stringIndirection = 0;
    private boolean isChunked = false;
    private boolean prevIsChunked = false; // Previous "isChunked" for nested chunks
    private boolean customStreamEnd = false;
    private int customStreamLevel = 0;
    private Stack customStreamStack = null; // Allow nested custom streams

    private int oldSUID = -1;

    private ValueHandlerImpl valueHandler = null;

    /*
     * Definition of constants used for the connectionType field.
     * 
     * Used to determine the minor code of the marshal exception based on whether I/O was being
     * done on a client connection or a server connection.
     */
    public static final byte CON_TYPE_UNSPECIFIED = 0; // Used when not on a connection at all.
    public static final byte CON_TYPE_CLIENT = 1;
    public static final byte CON_TYPE_SERVER = 2;

    private byte connectionType = CON_TYPE_UNSPECIFIED;

    /*
     * GIOP version 
     */
    protected byte GIOPMajor = 1;
    protected byte GIOPMinor = 2;
    protected boolean preGIOP12_CDR = false;

    protected short partnerMajor = (short) -1;
    protected short partnerMinor = (short) -1;
    protected short partnerExtended = (short) -1;
    protected byte streamFormatVersion = (byte) 0;

    protected boolean fragmentable = false;

    private CodeBase runTimeCodeBase = null;
    private String repositoryIDString = null;
    private Class valueClass = null;
    private ClassLoader streamClassLoader = null;
    private ClassNotFoundException classNotFound = null;

    // The collocated flag indicates whether the data input stream is a result of collocated call and
    // used to resolve the local cross references
    private boolean isCollocated;

    static public class COLLOCATED_REF_VALUE implements Serializable {
        int crossRefPointer;

        public int getCrossRefPointer() {
            return crossRefPointer;
        }
    }

    private boolean isJ9VM = JVMVersionCheck.isIBMJ9VM;

    public abstract int get_offset();

    public abstract int getSize();

    public abstract boolean isAtEnd();

    public abstract Interop getInterop();

    public abstract void toAlign(Aligner aligner, int n);

    public abstract void skip(int n);

    public abstract int getBufferStart();

    public abstract int getBufferIndex();

    public abstract void closeBuffer();

    public abstract Connection getConnection();

    public abstract byte fast_read_byte();

    public abstract void setEndian(boolean littleEndian);

    protected abstract int getCurrentRemaining();

    protected abstract int checkSize(int nLen);

    /*
     * Get int for character code set
     */
    public int getCharCodeSet() {
        return tcsChar;
    }

    /*
     * Get int for wide character code set
     */
    public int getWCharCodeSet() {
        return tcsWChar;
    }

    /*
     * Sets both character code sets. Otherwise the values are taken from the connection
     * when the getTcsC and getTcsW methods are first called.
     */
    public void setCodeSets(int tcsChar, int tcsWChar) {
        this.tcsChar = tcsChar;
        this.tcsWChar = tcsWChar;
        // make sure that the converters picks up the new values
        tcsCConverter = null;
        tcsWConverter = null;
    }

    /*
     * Gets TCS to use for char from the connection if present, else ISO 8859-1
     */
    public int getTcsC() {
        if (tcsChar != -1) {
            return tcsChar;
        }

        // Check the connection for the TCS used on IORs from this server.
        Connection conn = getConnection();

        if (conn != null) {
            tcsChar = conn.getCharCodeSet();
        } else {
            // default to ISO 8859-1 when no connection
            tcsChar = 0x00010001;
        }

        return tcsChar;
    }

    /*
     * Gets TCS to use for wide char from the connection if present, else a default
     */
    public int getTcsW() {
        if (tcsWChar != -1) {
            return tcsWChar;
        }

        // Check the connection for the TCS used on IORs from this server.
        Connection conn = getConnection();

        if (conn != null) {
            tcsWChar = conn.getWCharCodeSet();

            // if it isn't available from IORs, use default set by user
            if (tcsWChar == 0x0) {
                if (((ORB) orb).getWCharDefault() != 0x0) {
                    tcsWChar = ((ORB) orb).getWCharDefault();
                }
            }
        } else {
            // default wide char code set when no connection
            tcsWChar = 0x00010100;
        }

        // for partners that define no wchar code set, use the default wide char code set
        if (tcsWChar == 0x0
                        && PartnerVersionUtil.noWCharCodeset(getPartnerMajor(), getPartnerMinor())) {
            tcsWChar = 0x00010100;
        }

        return tcsWChar;
    }

    public TcsToCharConverter getTcsCConverter() {
        if (tcsCConverter == null) {
            int tcsC = getTcsC();
            if (tcsC == 0x0) {
                tcsC = 0x00010001;
            }
            tcsCConverter = TcsToCharConverter.getConverter(tcsC);
            if (!tcsCConverter.isByteOriented()) {
                throw new INTERNAL("non-byte-oriented char code set " + tcsC
                                + " specified",
                                1229125043, CompletionStatus.COMPLETED_NO);
            }
        }
        return tcsCConverter;
    }

    public TcsToCharConverter getTcsWConverter() {
        if (tcsWConverter == null) {
            int tcsW = getTcsW();
            if (tcsW == 0x0) {
                throw new org.omg.CORBA.BAD_PARAM(
                                "wchar transmission code not set in service context - Tcs wchar",
                                1330446359, CompletionStatus.COMPLETED_NO);
            }
            tcsWConverter = TcsToCharConverter.getConverter(tcsW);
            if (tcsWConverter.isByteOriented()) {
                throw new INTERNAL("byte-oriented wchar code set " + tcsW
                                + " specified",
                                1229125045, CompletionStatus.COMPLETED_NO);
            }
        }
        return tcsWConverter;
    }

    /**
     * Get the ORB instance.
     */
    public org.omg.CORBA.ORB getORB() {
        return orb;
    }

    public ORB getOrb() {
        return (ORB) orb;
    }

    /**
     * Get the ORB instance.
     */
    public org.omg.CORBA.ORB orb() {
        return orb;
    }

    public final boolean read_boolean() {
        return read_octet() != 0;
    }

    public final String read_string() {
        return readStringOrIndirection(false);
    }

    protected final String readStringOrIndirection(boolean accept_indirection) {
        byte[] b = readBytesForString(accept_indirection);
        if (b == null) {
            return null;
        }
        if (b.length == 0) {
            return "";
        }
        TcsToCharConverter tcsC = getTcsCConverter();
        return new String(tcsC.convertFromByte(b));
    }

    /*
     * Read an old-fashioned Principal, a length and a byte array.
     */
    public org.omg.CORBA.Principal read_Principal() {
        int length = read_long();
        byte b[] = readOctets(length);
        PrincipalImpl principal = new PrincipalImpl();
        principal.name(b);
        return principal;
    }

    /*
     * Return user exception id in this stream.
     */
    public String peekUserExceptionId() {
        int savedIndex = mark();
        String result = read_string();
        reset(savedIndex);
        return result;
    }

    public final void consumeEndian() {

        littleEndian = read_boolean();
        setEndian(littleEndian);
    }

    //----------------------
    // PartnerVersion
    // interface methods
    //----------------------

    public void setGIOPVersions(byte GIOPMajor, byte GIOPMinor, short partnerMajor,
                    short partnerMinor, short partnerExtended) {
        this.partnerMajor = partnerMajor;
        this.partnerMinor = partnerMinor;
        this.partnerExtended = partnerExtended;

        setGIOPVersion(GIOPMajor, GIOPMinor, false);
    }

    public void setGIOPVersion(byte major, byte minor) {
        setGIOPVersion(major, minor, false);
    }

    public void setGIOPVersion(byte major, byte minor, boolean isFragmentable) {
        GIOPMajor = major;
        GIOPMinor = minor;

        if ((major == (byte) 1) && (minor <= 1)) {
            preGIOP12_CDR = true;
            fragmentable = false;
        } else {
            preGIOP12_CDR = false;
            fragmentable = isFragmentable;
        }
    }

    /*
     * Set the connection type. This is one of:
     * 
     * CDRReader.CON_TYPE_UNSPECIFIED - the default value; the reader is not used on a connection.
     * 
     * CDRReader.CON_TYPE_CLIENT - the reader is used on a client (outgoing) connection.
     * 
     * CDRReader.CON_TYPE_SERVER - the reader is used on a server (incoming) connection.
     */
    public void setConnectionType(byte type) {
        this.connectionType = type;
    }

    /**
     * Throws a MARSHAL exception for a wchar error, with a minor code that depends on the
     * connection type.
     */
    protected void raiseWCharMarshal(String msg) {

        switch (connectionType) {
            case CON_TYPE_UNSPECIFIED: {
                throw new MARSHAL(msg, 1229125870, CompletionStatus.COMPLETED_NO);
            }
            case CON_TYPE_CLIENT: {
                throw new MARSHAL(msg, 1330446342, CompletionStatus.COMPLETED_NO);
            }
            case CON_TYPE_SERVER: {
                throw new MARSHAL(msg, 1330446341, CompletionStatus.COMPLETED_NO);
            }
            default: {
                // Should never happen
                ORBRas.orbTrcLogger.trace(4104L,
                                this,
                                "raiseWCharMarshal:639",
                                "Invalid connectionType encountered: "
                                                + Integer.toString(connectionType));
            }
        }

    }

    public byte getGIOPMajor() {
        return this.GIOPMajor;
    }

    public byte getGIOPMinor() {
        return this.GIOPMinor;
    }

    public short getPartnerMajor() {
        if (partnerMajor == -1) {
            Connection conn = getConnection();
            if (conn != null) {
                partnerMajor = conn.getPartnerMajor();
            } else {
                partnerMajor = 0;
            }
        }
        return partnerMajor;
    }

    public short getPartnerMinor() {
        if (partnerMinor == -1) {
            Connection conn = getConnection();
            if (conn != null) {
                partnerMinor = conn.getPartnerMinor();
            } else {
                partnerMinor = 0;
            }
        }
        return partnerMinor;
    }

    public short getPartnerExtended() {
        if (partnerExtended == -1) {
            Connection conn = getConnection();
            if (conn != null) {
                partnerExtended = conn.getPartnerExtended();
            } else {
                partnerExtended = 0;
            }
        }
        return partnerExtended;
    }

    public byte getStreamFormatVersion() {
        if (streamFormatVersion == 0) {
            Connection conn = getConnection();
            if (conn != null) {
                streamFormatVersion = conn.getStreamFormatVersion();
            }
        }
        return streamFormatVersion;
    }

    /*
     * Set the IOR for the codebase used for the FVD (full value descriptor) for ValueHandler.
     */
    public void setCodeBaseRef(IOR codeBaseServerIOR) {

        this.codeBaseServerIOR = codeBaseServerIOR;
    }

    /**
     * Stores the codebase IOR bytes on the connection if there is one, else in this reader.
     */
    public void setCodeBaseRefBytes(WsByteBuffer[] codeBaseServerIORBytes_) {
        Connection conn = getConnection();

        if (conn != null) {
            conn.setCodeBaseRefBytes(codeBaseServerIORBytes_, false);
        } else {
            this.codeBaseServerIORBytes = codeBaseServerIORBytes_;
        }
    }

    /*
     * Get the IOR for the codebase used for the FVD (full value descriptor) for ValueHandler.
     */
    private IOR getCodeBaseRef() {
        if (codeBaseServerIOR == null && codeBaseServerIORBytes != null) {
            byte[] codeBaseServerIORBytes_ = WsByteBufferUtils.asByteArray(codeBaseServerIORBytes);
            CDRInputStream temp = new CDRInputStream(orb, codeBaseServerIORBytes_, codeBaseServerIORBytes_.length);
            temp.consumeEndian();
            com.ibm.rmi.IOR newIOR = new com.ibm.rmi.IOR((ORB) orb);

            newIOR.read(temp);

            Trc.info(newIOR.stringify(), CLASS, "getCodeBaseRef:762");

            setCodeBaseRef(newIOR);
        }

        return codeBaseServerIOR;
    }

    /**
     * 
     * @param loader - class loader to be used by stream for marshalling - reading.
     */
    public void setClassLoader(ClassLoader loader) {
        streamClassLoader = loader;
    }

    /**
     * 
     * @return ClassLoader - class loader to be used by stream for marshalling - reading.
     */
    public ClassLoader getClassLoader() {
        return streamClassLoader;
    }

    /**
     * Create a new, empty IOR for this ORB.
     */
    private com.ibm.rmi.IOR getIOR() {
        return new com.ibm.rmi.IOR((com.ibm.rmi.ORB) orb);
    }

    public void addTypeAtPosition(TypeCodeImpl typeObj, int pos) {
        typeStore.add(pos, typeObj);
    }

    public TypeCodeImpl getTypeAtPosition(int pos) {
        try {
            return (TypeCodeImpl) typeStore.get(pos);
        } catch (Store.NoSuchElementException nse) {
            Trc.ffdc(nse, CLASS, "getTypeAtPosition:809");
            return null;
        }
    }

    Store getTypeStore() {
        return typeStore;
    }

    /**
     * Reading the next fragment is not supported here; subclasses that support fragmented
     * input override this method.
     */
    public void getNextBuffer() {
        throw new MARSHAL("InputStream fragmentation error", 1229125819,
                        CompletionStatus.COMPLETED_NO);
    }

    public int alignAndCheck(int alignment, int datasize) {
        return alignAndCheck(null, alignment, datasize);
    }

    /**
     * @param alignment byte boundary to align(1,2,4 or 8), also the size of one data item
     * @param datasize the amount of data wanting to be read.
     * @return the number of data items of size alignment which can be read.
     */

    public int alignAndCheck(Aligner aligner, int alignment, final int datasize) {

        int skip = alignment;
        if (customStreamEnd) {
            throw new MARSHAL("No more custom marshaled data", 1330446344,
                            CompletionStatus.COMPLETED_MAYBE);
        }

        boolean chunking = blockLength < maxBlockLength;

        // A new chunk starts at the current position
        if (blockLength == getBufferIndex()) {

            blockLength = maxBlockLength;

            start_block();
        }

        if (alignment > 1) {
            toAlign(aligner, alignment);
        }

        if (datasize == 0) {
            return 0;
        }

        if (customStreamLevel != 0) {
            if (blockLength < maxBlockLength) {
                if (getBufferIndex() + skip > blockLength) {
                    throw new MARSHAL("Not enough custom marshaled data in chunk", 1330446344,
                                    CompletionStatus.COMPLETED_MAYBE);
                }
            } else if (chunking && (customStreamLevel <= end_flag)) {

                throw new MARSHAL("Not enough custom marshaled data in enclosure: "
                                + customStreamLevel + " & " + end_flag, 1330446344,
                                CompletionStatus.COMPLETED_MAYBE);
            }
        }

        return availableData(alignment, datasize, skip);
    }

    /**
     * 
     * @param alignment - alignment passed on to grow
     * @param datasize - the amount of data wanting to be read.
     * @param skip - the size of one data item
     * @return the number of data items of size skip which can be read.
     */
    public int availableData(int alignment, int datasize, int skip) {

        int amount = datasize;
        int ppos = getBufferIndex();

        /*
         * Did we need to read in more data?
         */

        if (getBufferIndex() + skip > getSize()) {
            try {
                if (fragmentable) {
                    getNextBuffer();
                    // Update block size with bytes read by getNextBuffer()
                    if (blockLength != maxBlockLength) {
                        blockLength = blockLength - ppos + getBufferIndex();
                    }
                } else {
                    grow(alignment, datasize);
                }
            } catch (MARSHAL ex) {
                throw new MARSHAL("No available data: " + ex.getMessage(), 1330446344,
                                CompletionStatus.COMPLETED_MAYBE);
            }

        }

        /*
         * Adjust for overrunning the buffer.
         */
        int start = getBufferIndex();

        if (start + datasize > getSize()) {
            amount = getSize() - start;
        }

        amount -= (amount % skip);
        // How many elements can we read?

        amount /= skip;
        return amount;
    }

    /**
     * Growing the input is not supported here, and should be overridden if necessary.
     * 
     * @param alignment -
     * @param datasize -
     */
    protected void grow(int alignment, int datasize) {
        throw new MARSHAL("Read beyond end of input stream", 1229125858,
                        CompletionStatus.COMPLETED_NO);
    }

    public final double read_longdouble() {
        throw new NO_IMPLEMENT(
                        "long double not implemented (2) - no such type in java", 1229124491,
                        CompletionStatus.COMPLETED_MAYBE);
    }

    public final char read_char() {

        alignAndCheck(1, 1);

        byte[] b = new byte[1];
        b[0] = fast_read_byte();

        TcsToCharConverter tcsC = getTcsCConverter();
        return tcsC.convertFromByte(b)[0];
    }

    public final short read_ushort() {
        return read_short();
    }

    public final int read_ulong() {
        return read_long();
    }

    /*
     * Reads a long long as two longs in the byte order of the stream
     */
    public long read_longlong_from_long() {
        long lower, upper;
        if (littleEndian) {
            lower = ((long) read_long()) & 0X00000000FFFFFFFFL;
            upper = ((long) read_long()) << 32;
        } else {
            upper = ((long) read_long()) << 32;
            lower = ((long) read_long()) & 0X00000000FFFFFFFFL;
        }
        return upper | lower;
    }

    public final long read_ulonglong() {
        return read_longlong();
    }

    public float read_float() {
        return Float.intBitsToFloat(read_long());
    }

    public double read_double() {
        return Double.longBitsToDouble(read_longlong());
    }

    protected final String readRepIdOrIndirection() {
        byte[] stringBytes = readBytesForString(true);
        if (stringBytes == null) {
            return null;
        }
        if (stringBytes.length == 0) {
            return "";
        }
        String repId = null;
        if (getInterop().useAlternativeRepIDEncoding.inUse()) {
            TcsToCharConverter tcsC = getTcsCConverter();
            repId = RepositoryId.escape(new String(tcsC.convertFromByte(stringBytes)));
        } else {
            TcsToCharConverter tcs = TcsToCharConverter.getConverter(0x00010001); // ISO 8859-1
            repId = new String(tcs.convertFromByte(stringBytes));
        }
        return repId;
    }

    public SystemException readSystemException() {
        return Utility.readSystemException(this);
    }

    /**
     * Return a TypeCode from this stream.
     */
    public TypeCode read_TypeCode() {
        return TypeCodeImpl.readTypeCode(this, null);
    }

    /**
     * Return an Any from this stream.
     */
    public Any read_any() {

        if (isJ9VM) {
            if (null == peekLUDCL()) {
                pushLUDCL(latestUserDefinedLoader(), false);
            }
        }
        try {
            Any any = orb.create_any();
            TypeCodeImpl type = TypeCodeImpl.readTypeCode(this, null);
            any.read_value(this, type);
            return any;
        } finally {
            if (isJ9VM) {
                popLUDCL();
            }
        }
    }

    /**
     * Return the content of an any from this stream using the fast value reads; a collocated
     * cross reference is returned as a COLLOCATED_REF_VALUE.
     */
    public Object fast_readAnyOpt() {
        Trc.begin(CLASS, "fast_readAnyOpt:1113");

        int tcode = read_long();

        // tag of a cross reference in a collocated call
        if (isCollocated && tcode == -16) {
            Trc.info(tcode, CLASS, "fast_readAnyOpt:1118");
            COLLOCATED_REF_VALUE refVal = new COLLOCATED_REF_VALUE();
            refVal.crossRefPointer = read_long();
            return refVal;
        }

        TypeCodeImpl tc = TypeCodeImpl.readTypeCode(this, tcode, null);
        int kind = tc.kind().value();
        if (kind == org.omg.CORBA.TCKind._tk_value) {
            return fast_read_value();
        } else if (kind == org.omg.CORBA.TCKind._tk_value_box) {
            return fast_read_value();
        } else if (kind == org.omg.CORBA.TCKind._tk_objref) {
            return read_Object();
        } else if (kind == org.omg.CORBA.TCKind._tk_abstract_interface) {
            return fast_read_abstract_interface();
        } else {
            throw new MARSHAL("Unexpected type in any", 1229125810, CompletionStatus.COMPLETED_NO);
        }
    }

    /**
     * Return the content of an any from this stream.
     */
    public Object readAnyOpt() {
        TypeCodeImpl tc = TypeCodeImpl.readTypeCode(this, null);
        int kind = tc.kind().value();

        if (kind == org.omg.CORBA.TCKind._tk_value) {
            return read_value();
        } else if (kind == org.omg.CORBA.TCKind._tk_value_box) {
            return read_value();
        } else if (kind == org.omg.CORBA.TCKind._tk_objref) {
            return read_Object();
        } else if (kind == org.omg.CORBA.TCKind._tk_abstract_interface) {
            return read_abstract_interface();
        } else {
            throw new MARSHAL("Unexpected type " + kind + " in any", 1229125804,
                            CompletionStatus.COMPLETED_NO);
        }
    }

    /**
     * Return a CORBA Object reference from this stream.
     */
    public org.omg.CORBA.Object read_Object() {
        return read_Object(null);
    }

    public org.omg.CORBA.Object read_Object(Class stubClass) {

        if (isJ9VM) {
            if (null == peekLUDCL()) {
                pushLUDCL(latestUserDefinedLoader(), false);
            }
        }
        try {
            com.ibm.rmi.IOR ior = getIOR();
            ior.read(this);

            if (stubClass == null || ObjectImpl.class.isAssignableFrom(stubClass)) {
                return newObjRef(ior, stubClass, null);
            } else {
                if (DynamicStub.class.isAssignableFrom(stubClass)) {
                    // the interface class must be passed down, otherwise narrow will fail
                    stubClass = stubClass.getInterfaces()[0];
                }

                // Use a cache for this stub lookup.
                org.omg.CORBA.Object objectRef = InterfaceClassToStubClassInfoCache
                                .createNewObjRef(stubClass,
                                                ior,
                                                ior.getCodebase(),
                                                ior.getTypeId(),
                                                this);

                return (org.omg.CORBA.Object) PortableRemoteObject.narrow(objectRef, stubClass);
            }
        } finally {
            if (isJ9VM) {
                popLUDCL();
            }
        }
    }

    /**
     * Starts a new block if the current block ends at the given position.
     */
    protected void check_start_block(int flag) {

        if (blockLength == flag) {

            blockLength = maxBlockLength;

            start_block(); // This sets our block length

        }
    }

    /**
     * Starts a new block. This method assumes that we are at the length int of a chunk and
     * reads that size; if there is no valid chunk length there, the int is left in the stream.
     */
    private void start_block() {
        if (!isChunked) {
            return;
        }

        // Clear old chunk size so that if something goes wrong the
        // chunk size will be read from the stream (the marshal
        // exceptions thrown here would then make more sense).
        blockLength = maxBlockLength;

        blockLength = read_long();
        if (blockLength > 0 && blockLength < maxBlockLength) {
            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.trace(4112L, this, "start_block:1240",
                                "start block index_hex " + Integer.toHexString(get_offset())
                                                + " blocklength_hex "
                                                + Long.toHexString(blockLength));
            }

            blockLength += getBufferIndex();
        } else {
            blockLength = maxBlockLength;
            skip(-4);
        }
    }

    /**
     * Ends a chunk.
     */
    private void end_block() {

        if (blockLength != maxBlockLength) {
            int head = getBufferIndex();

            if (blockLength != head) {
                throw new MARSHAL("Incorrect chunk length " + blockLength + " at offset " + head,
                                1229125854, CompletionStatus.COMPLETED_NO);
            }
            // Clear block length. This way check_start_block will read
            // the next length if needed and end_block will know a new
            // block is needed.
            blockLength = maxBlockLength;
        }
    }

    /**
     * Skips the remaining data of the current value, including nested values, up to its end tag.
     */
    private void skipToEndOfValue() {

        if (blockLength != maxBlockLength) {
            // Current value is chunked. Skip the rest of the current chunk.
            skipToEndOfChunk();
        }
        for (;;) {
            int mark = mark();
            int chunk = read_long();
            if ((chunk >= 0) || ((chunk < end_flag))) {
                if (chunk < end_flag) {
                    // end tag of a nested value, already consumed
                    continue;
                }
                if (chunk >= maxBlockLength) {
                    // Found a nested value. Skip its header and its first chunk.
                    if (RepositoryId.isCodeBasePresent(chunk)) {
                        read_codebase_URL();
                    }

                    switch (RepositoryId.getTypeInfo(chunk)) {

                        case 2: // single repository id
                            read_repositoryId();
                            break;
                        case 6: // list of repository ids
                            read_repositoryIds();
                            break;
                        case 0: // no type information
                            break;
                        default:
                            throw new MARSHAL(
                                            "Undefined type information value in value_tag 0x"
                                                            + Integer.toHexString(chunk));
                    }

                    start_block();

                    skipToEndOfChunk();
                } else {
                    reset(mark);
                    start_block();

                    skipToEndOfChunk();
                }
            } else { // end tag of this value or an enclosing one
                reset(mark);
                return;
            }
        }
    }

    /**
     * Skips the rest of the current chunk without further checking.
     */
    private void skipToEndOfChunk() {

        int r = (int) (blockLength - getBufferIndex());

        if (r <= 0 || blockLength == maxBlockLength) {
            return;
        }

        if (r < (getSize() - getBufferIndex())) {
            skip(r);
        } else {
            int align = 0;
            int remaining = 0;
            for (int i = 0; i < r; i += remaining) {
                align = r - i;
                if ((getSize() - getBufferIndex()) > align) {
                    remaining = align;
                } else {
                    remaining = alignAndCheck(1, r - i);
                }
                skip(remaining);
            }
        }
    }

    /**
     * Returns a new object reference for the given IOR.
     * 
     * @param ior the IOR read from the stream.
     * @param interface_class the stub class, or null.
     * @param actual_type the expected type, or null.
     */
    public org.omg.CORBA.Object newObjRef(com.ibm.rmi.IOR ior,
                    Class interface_class,
                    Class actual_type) {

        if (ior.is_nil()) {
            return null;
        }

        ObjectKey okey = ((Profile) ior.getProfile()).getObjectKeyObject();

        if (orb instanceof ORB) {

            org.omg.CORBA.Object local = ((ORB) orb).lookupLocalObject(interface_class,
                            actual_type, ior, okey);

            if (local != null) {
                return loadLocalStub(local, interface_class, actual_type, ior);
            }

        }

        SubcontractRegistry registry = ((com.ibm.rmi.ORB) orb).getSubcontractRegistry();
        return loadStub(ior,
                        interface_class,
                        registry.getClientSubcontract(ior),
                        actual_type);
    }

    /**
     * Tries to load the correct stub to a local object.
     */
    protected org.omg.CORBA.Object loadLocalStub(org.omg.CORBA.Object objref,
                    Class stubClass,
                    Class targetClass,
                    IOR ior) {

        if (objref instanceof InvokeHandler
                        || objref instanceof DynamicImplementation
                        || objref instanceof Servant) {
            // IDL servants are passed on as they are.

        } else {
            if (objref.getClass() == stubClass ||
                            ClassInfo.isCompatible(objref.getClass(), targetClass, streamClassLoader)) {
                if (ORBRas.isTrcLogging) {
                    ORBRas.orbTrcLogger.trace(4112L, this, "loadLocalStub:1413",
                                    "returning compatible stub:" + objref.getClass().getName()
                                                    + ", CL:"
                                                    + objref.getClass().getClassLoader());
                }
                return objref;
            }

            // Objref is stub/tie, and it isn't of the desired stub type
            objref = (org.omg.CORBA.Object) ((com.ibm.CORBA.iiop.Delegate) ((ObjectImpl) objref)._get_delegate())
                            .getCorbaServant();
        }

        org.omg.CORBA.Object ref = Utility.loadStub(objref,
                        stubClass,
                        targetClass,
                        ior.getCodebase(),
                        false);
        if (ref != null) {
            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.exit(4100L, this, "loadLocalStub:1439",
                                "returning stub:" + ref.getClass().getName() + ", CL:"
                                                + ref.getClass().getClassLoader());
            }
            return ref;
        }

        if (objref instanceof Tie) {
            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.exit(4100L, this, "loadLocalStub:1448",
                                "failed to load stub, throwing MARSHAL");
            }
            throw new MARSHAL("Read Object Exception (2)", 1229125828, CompletionStatus.COMPLETED_NO);
        } else {
            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.exit(4100L, this, "loadLocalStub:1464",
                                "failed to load stub, returning IDL servant:"
                                                + objref.getClass());
            }
            return objref;
        }
    }

    /**
     * Returns a new stub for the given IOR.
     * 
     * @param ior the IOR of the object.
     * @param stubClass the stub class to use, or null to load one for the type id.
     * @param del the delegate of the stub.
     * @param interfaceClass the interface class used to load the stub class.
     */
    protected ObjectImpl loadStub(com.ibm.rmi.IOR ior, Class stubClass, Delegate del, Class interfaceClass) {

        if (stubClass != null) {
            try {
                return newStub(stubClass, del);
            } catch (Throwable ex) {
                if (ex instanceof ThreadDeath) {
                    throw (ThreadDeath) ex;
                }
                if (ex instanceof ClassNotFoundException) {
                    if (ORBRas.isTrcLogging) {
                        ORBRas.orbTrcLogger.trace(8208L, CLASS, "loadStub:1456",
                                        ex.toString());
                    }
                } else if (ex instanceof Exception) {
                    ORBRas.orbTrcLogger.exception(4104L, CLASS, "loadStub:1461",
                                    (Exception) ex);
                } else {
                    ORBRas.orbTrcLogger.trace(4104L, CLASS, "loadStub:1465",
                                    ex.toString(), ex);
                }
                throw new MARSHAL("READ_OBJECT_EXCEPTION (1) for stub class " + stubClass, 1229125827,
                                CompletionStatus.COMPLETED_NO);
            }
        }

        String repid = ior.getTypeId();
        if (!missStubCache.contains(repid) && repid.length() > 0) { // Don't try to load a stub we know is a miss

            // No stub class supplied - make a reasonable guess.
            try {
                String codebase = ior.getCodebase();
                Class stubCls = Utility.loadStubClass(repid, codebase, interfaceClass, streamClassLoader);
                return newStub(stubCls, del);
            } catch (Throwable th) {
                if (th instanceof ThreadDeath) {
                    throw (ThreadDeath) th;
                }
                if (th instanceof ClassNotFoundException) {
                    if (ORBRas.isTrcLogging) {
                        ORBRas.orbTrcLogger.trace(8208L, CLASS, "loadStub:1521",
                                        th.toString());
                    }
                } else if (th instanceof Exception) {
                    ORBRas.orbTrcLogger.exception(4104L, CLASS, "loadStub:1525", (Exception) th);
                } else {
                    ORBRas.orbTrcLogger.trace(4104L, CLASS, "loadStub:1529", th.toString(), th);
                }
                missStubCache.add(repid);
            }
        }

        // Stub class could not be loaded; use a generic stub.
        ObjectImpl object;
        if (repid.startsWith("RMI:")) {
            object = new _Remote_Stub();
        } else {
            object = new _ObjectStub();
        }
        object._set_delegate(del);
        return object;
    }

    private static Class intArgsClass[] = { Delegate.class };

    protected static ObjectImpl newStub(Class stubClass, Delegate del)
                    throws InstantiationException,
                    IllegalAccessException, NoSuchMethodException,
                    InvocationTargetException {

        if (Remote.class.isAssignableFrom(stubClass)) {
            ObjectImpl ret = (ObjectImpl) stubClass.newInstance();

            ret._set_delegate(del);

            return ret;

        } else {

            try {
                ObjectImpl ret = (ObjectImpl) stubClass.newInstance();

                ret._set_delegate(del);

                return ret;
            } catch (Throwable e) {
                if (e instanceof ThreadDeath) {
                    throw (ThreadDeath) e;
                }
                if (ORBRas.isTrcLogging) {
                    ORBRas.orbTrcLogger.trace(8208L, CLASS, "newStub:1593", e.toString());
                }
                // fall through to the constructor taking a delegate
            }

            Object[] arguments = new Object[1];

            arguments[0] = del;

            Constructor con = stubClass.getConstructor(intArgsClass);
            return (ObjectImpl) con.newInstance(arguments);
        }
    }

    /**
     * Read an abstract interface. <p>
     * 
     * An abstract interface is represented on the wire as a <code>boolean</code> followed by an
     * object reference (if <code>true</code>) or a regular value type (if <code>false</code>).
     * 
     * @return a <code>java.lang.Object</code> which is either an <code>org.omg.CORBA.Object</code>
     *         or a <code>java.io.Serializable</code>.
     */
    public Object read_abstract_interface() {
        return read_abstract_interface(null);
    }

    public Object read_abstract_interface(Class clz) {
        boolean isObjectRef = read_boolean();

        if (isObjectRef) {
            return read_Object(clz);
        } else {
            return read_value();
        }
    }

    /**
     * Reads a value type from the stream. Values that fast_read_value cannot read are read
     * with the value handler.
     */
    public Serializable read_value() {

        if (isJ9VM) {
            if (null == peekLUDCL()) {
                pushLUDCL(latestUserDefinedLoader(), false);
            }
        }
        try {
            Serializable result = fast_read_value();
            if (result != PENDING_READ) {
                // Its a 'fastvalue' or null, just return
                return result;
            }
            int restoreVI = valueIndirection;

            boolean chunking = prevIsChunked;

            boolean releaseValueHandler = false;
            if (valueHandler == null) {
                releaseValueHandler = true;
                valueHandler = ValueHandlerPool.getValueHandler();
            }
            try {
                result = valueHandler.readValue(this, valueIndirection, valueClass,
                                repositoryIDString, null);
            } catch (CancelRequestException cancelRequestex) {
                throw cancelRequestex;
            } catch (NO_IMPLEMENT NO_IMPLEMENTex) {
                Trc.ffdc(NO_IMPLEMENTex, CLASS, "read_value:1650");
                if (classNotFound != null) {
                    NO_IMPLEMENTex.initCause(classNotFound);
                    classNotFound = null;
                }
                throw NO_IMPLEMENTex;
            } catch (Exception ex) {
                Trc.ffdc(ex, CLASS, "read_value:1657");
                MARSHAL marex = new MARSHAL(
                                "Unable to read value from underlying bridge : " + ex.getMessage(),
                                1229125782, CompletionStatus.COMPLETED_NO);
                marex.initCause(ex);
                throw marex;
            } catch (OutOfMemoryError oom) {
                Trc.ffdc(oom.toString(), CLASS, "read_value:1665");
                NO_MEMORY NO_MEMORYex = new NO_MEMORY("Unable to read value from underlying bridge : " + oom.getMessage(),
                                1229126017, CompletionStatus.COMPLETED_NO);
                NO_MEMORYex.initCause(oom);
                throw NO_MEMORYex;
            } catch (Error e) {
                Trc.ffdc(e.toString(), CLASS, "read_value:1673");
                MARSHAL marex = new MARSHAL(
                                "Unable to read value from underlying bridge : " + e.getMessage(),
                                1229125783, CompletionStatus.COMPLETED_NO);
                marex.initCause(e);
                throw marex;
            } finally {
                if (releaseValueHandler) {
                    ValueHandlerPool.returnValueHandler(valueHandler);
                    valueHandler = null;
                }
            }
            valueIndirection = restoreVI;
            addToValueCache(result);
            post_fast_read_value(chunking); // Closes chunks
            return result;
        } finally {
            if (isJ9VM) {
                popLUDCL();
            }
        }
    }

    /**
     * Reads a value type that can be read without the value handler. Returns PENDING_READ
     * if the value must be read with the value handler.
     */
    public Serializable fast_read_value() {

        int tag = readValueTag();

        if (tag == 0) {
            return null;
        }

        int oldPos = get_offset();

        // cross reference in a collocated call
        if (isCollocated && tag == -16) {
            COLLOCATED_REF_VALUE refVal = new COLLOCATED_REF_VALUE();
            refVal.crossRefPointer = read_long();
            return refVal;
        }

        /* Check for indirection. */
        if (tag == -1) {

            return readIndirection(oldPos);
        } else {

            /* Position of the value tag, used for indirections. */
            oldPos -= 4;
            valueIndirection = oldPos;

            /* Find out if the value is chunked or not. */
            prevIsChunked = isChunked;
            boolean outerChunked = isChunked;
            isChunked = RepositoryId.isChunkedEncoding(tag);

            String codebase_URL = null;

            /* This will position the stream after the repid id. */
            if (RepositoryId.isCodeBasePresent(tag)) {
                codebase_URL = read_codebase_URL();
            }

            switch (RepositoryId.getTypeInfo(tag)) {
                case 2: // single repository id
                    repositoryIDString = read_repositoryId();
                    break;
                case 6: // list of repository ids
                    repositoryIDString = read_repositoryIds();
                    break;
                case 0: // no type information
                    repositoryIDString = RepositoryId.createForAnyType(null);
                    break;
                default:
                    throw new MARSHAL(
                                    "Undefined type information value in value_tag 0x"
                                                    + Integer.toHexString(tag), 1229125789,
                                    CompletionStatus.COMPLETED_NO);
            }

            Object returnObject = null;
            /* Start reading chunked data. */
            start_block();
            if (useOldNestingDepths()) {
                end_flag--;
            } else if (isChunked) {
                end_flag--;
            }

            if (repositoryIDString.equals("IDL:omg.org/CORBA/WStringValue:1.0")) {
                returnObject = read_wstring();
            } else if (repositoryIDString.equals(RepositoryId.kClassDescValueRepID)) {
                returnObject = readClass(oldPos);
            } else {
                RepositoryId rid = RepositoryId.get(repositoryIDString);
                boolean rmiProxyException = false;
                if (rid.isProxy()) {
                    try {
                        valueClass = loadProxyClass(repositoryIDString);
                    } catch (Exception e) {
                        Trc.warn(e, CLASS, "fast_read_value:1777");
                        valueClass = null;
                        if (e instanceof ClassNotFoundException) {
                            classNotFound = (ClassNotFoundException) e;
                            rmiProxyException = true;
                        }
                    }
                } else {
                    try {
                        valueClass = rid.getClassFromType(codebase_URL, streamClassLoader);
                    } catch (ClassNotFoundException ex) {
                        valueClass = null;
                        classNotFound = ex;
                        Trc.warn(ex, CLASS, "fast_read_value:1801");
                    }
                }

                /*
                 * IDLEntity classes and IDL types are read here; anything else is left to the
                 * value handler.
                 */
                if (((valueClass != null) && IDLEntity.class.isAssignableFrom(valueClass)) ||
                                rid.isIDLType()) {
                    returnObject = readIDLValue(oldPos, repositoryIDString, valueClass, codebase_URL);
                    classNotFound = null;
                }
                else {
                    if (classNotFound != null && !rmiProxyException) {
                        Trc.ffdc(classNotFound, CLASS, "fast_read_value:1815");
                        MARSHAL classNotFoundex = new MARSHAL(
                                        "Unable to read value from underlying bridge : ClassNotFoundException "
                                                        + classNotFound.getMessage(),
                                        1229125786, CompletionStatus.COMPLETED_MAYBE);
                        classNotFoundex.initCause(classNotFound);
                        throw classNotFoundex;
                    } else {
                        return PENDING_READ;
                    }
                }

            }

            addToValueCache(returnObject);
            post_fast_read_value2(outerChunked);

            return (Serializable) returnObject;
        }
    }

    public void addToValueCache(Object returnObject) {
        addToValueCache(valueIndirection, returnObject);
    }

    public void addToValueCache(int vi, Object returnObject) {
        if (null != returnObject) {
            valueCache.put(vi, returnObject);

            // Add the same to deepCopyMap.
            if (isCollocated) {
                Object key = serializedFieldsInfo.get(vi);
                if (key != null) {
                    deepCopyMap.put(key, returnObject);
                }
            }
        }
    }

    /*
     * Whether the old serial version UID computation is used for the partner.
     */
    public boolean getOldSUID() {
        if (oldSUID == -1) {
            boolean useOldSUID = PartnerVersionUtil.useOldSUID(getPartnerMajor(),
                            getPartnerMinor());
            if (useOldSUID) {
                oldSUID = 1;
            } else {
                oldSUID = 0;
            }
        }
        return (oldSUID == 1);
    }

    /*
     * Used to expose latest value of "prevIsChunked" outside fast_read_value().
     */
    public boolean getPrevIsChunked() {
        return prevIsChunked;
    }

    /*
     * Used to expose latest value of "valueIndirection" outside fast_read_value().
     */
    public int getValueIndirection() {
        return valueIndirection;
    }

    /*
     * Used to set latest value of "valueIndirection" in between fast_read_value().
     */
    public void setValueIndirection(int vi) {
        valueIndirection = vi;
    }

    /*
     * Used to expose latest value of "repositoryIDString" outside fast_read_value().
     */
    public String getRepositoryIDString() {
        return repositoryIDString;
    }

    /*
     * Used to expose latest value of "valueClass" outside fast_read_value().
     */
    public Class getValueClass() {
        return valueClass;
    }

    /*
     * Finishes reading a value read by the value handler: skips what is left of it, reads the
     * end tag and restores the chunking state of the enclosing value.
     */
    public void post_fast_read_value(boolean outerChunked) {

        try {
            if (isChunked)
                skipToEndOfValue();
            end_block();
            readEndTag();
            isChunked = outerChunked;
            start_block();
        } catch (MARSHAL ex) {
            if (ex.minor == 1330446344)
                Trc.info("End of stream after object is fully read :", ex.getMessage(), CLASS, "fast_read_value:1929");
            else
                throw ex;
        }
    }

    public void post_fast_read_value2(boolean outerChunked) {

        // We should always _AT THIS POINT_ be ready to read an end tag.

        end_block();
        readEndTag();
        isChunked = outerChunked;
        start_block();
    }

    public Object fast_read_abstract_interface() {
        return fast_read_abstract_interface(null);
    }

    public Object fast_read_abstract_interface(Class clz) {
        boolean isObjectRef = read_boolean();

        if (isObjectRef) {
            return read_Object(clz);
        } else {
            return fast_read_value();
        }
    }

    /**
     * Reads a value type of the expected class that can be read without the value handler.
     * Returns PENDING_READ if the value must be read with the value handler.
     */
    public Serializable fast_read_value(Class clz) {

        int tag = readValueTag();

        if (tag == 0) {
            return null;
        }

        int oldPos = get_offset();

        // cross reference in a collocated call
        if (isCollocated && tag == -16) {
            COLLOCATED_REF_VALUE refVal = new COLLOCATED_REF_VALUE();
            refVal.crossRefPointer = read_long();
            return refVal;
        }

        /* Check for indirection. */
        if (tag == -1) {
            return readIndirection(oldPos);
        }

        /* Position of the value tag, used for indirections. */
        oldPos -= 4;
        valueIndirection = oldPos;

        String expectedRepId = null;
        if (clz != null) {
            expectedRepId = RepositoryId.createForAnyType(clz, false, getPartnerMajor(), getPartnerMinor());
        }

        /* Find out if the value is chunked or not. */
        prevIsChunked = isChunked;
        boolean outerChunked = isChunked;
        isChunked = RepositoryId.isChunkedEncoding(tag);

        String codebase_URL = null;

        /* This will position the stream after the repid id. */
        if (RepositoryId.isCodeBasePresent(tag)) {
            codebase_URL = read_codebase_URL();
        }

        switch (RepositoryId.getTypeInfo(tag)) {
            case 0: // no type information
                if (clz != null) {
                    repositoryIDString = expectedRepId;
                    break;
                }
                throw new MARSHAL("Missing repId in RMI valuetype encoding", 1229125784,
                                CompletionStatus.COMPLETED_NO);
            case 2: // single repository id
                repositoryIDString = read_repositoryId();
                break;
            case 6: // list of repository ids
                repositoryIDString = read_repositoryIds();
                break;
            default:
                throw new MARSHAL("Undefined type information value in value_tag", 1229125785,
                                CompletionStatus.COMPLETED_NO);
        }

        Object returnObject = null;
        /* Start reading chunked data. */
        start_block();
        if (useOldNestingDepths()) {
            end_flag--;
        } else if (isChunked) {
            end_flag--;
        }

        if (repositoryIDString.equals("IDL:omg.org/CORBA/WStringValue:1.0")) {
            returnObject = read_wstring();
        } else if (repositoryIDString.equals(RepositoryId.kClassDescValueRepID)) {
            returnObject = readClass(oldPos);
        } else {
            RepositoryId rid = RepositoryId.get(repositoryIDString);
            valueClass = clz;
            boolean rmiProxyException = false;
            if (rid.isProxy()) {
                try {
                    valueClass = loadProxyClass(repositoryIDString);
                } catch (Exception e) {
                    valueClass = null;
                    if (e instanceof ClassNotFoundException) {
                        classNotFound = (ClassNotFoundException) e;
                        rmiProxyException = true;
                    }
                    Trc.info(e, CLASS, "fast_read_value:2080");
                }
            } else if (valueClass == null && rid.isIDLType()) {
                returnObject = readFactoryValue(oldPos, repositoryIDString, valueClass, codebase_URL);
                addToValueCache(returnObject);
                post_fast_read_value2(outerChunked);
                return (Serializable) returnObject;
            } else if (valueClass == null || !expectedRepId.equals(repositoryIDString)) {
                try {
                    valueClass = rid.getClassFromType(valueClass, codebase_URL, streamClassLoader,
                                    getPartnerMajor(), getPartnerMinor());
                } catch (ClassNotFoundException ex) {
                    classNotFound = ex;
                    Trc.info(ex, CLASS, "fast_read_value:2104");
                }
            }

            if (valueClass == null || !IDLEntity.class.isAssignableFrom(valueClass)) {
                if (classNotFound != null && !rmiProxyException) {
                    Trc.ffdc(classNotFound, CLASS, "fast_read_value:2117");
                    MARSHAL classNotFoundex = new MARSHAL(
                                    "Unable to read value from underlying bridge : ClassNotFoundException "
                                                    + classNotFound.getMessage(),
                                    1229125786, CompletionStatus.COMPLETED_MAYBE);
                    classNotFoundex.initCause(classNotFound);
                    throw classNotFoundex;
                }
                return PENDING_READ;
            }
            returnObject = readIDLValue(oldPos, repositoryIDString, valueClass, codebase_URL);
            classNotFound = null;
        }

        addToValueCache(returnObject);
        post_fast_read_value2(outerChunked);

        return (Serializable) returnObject;
    }

    /*
     * Reads a value type of the expected class. Values that fast_read_value cannot read are
     * read with the value handler.
     */
    public Serializable read_value(Class clz) {
        Trc.begin1(clz, CLASS, "read_value:2137");
        if (isJ9VM) {
            if (null == peekLUDCL()) {
                pushLUDCL(latestUserDefinedLoader(), false);
            }
        }
        try {
            Serializable result = fast_read_value(clz);
            if (result == PENDING_READ) {
                int restoreVI = valueIndirection;

                boolean chunking = prevIsChunked;

                boolean releaseValueHandler = false;
                if (valueHandler == null) {
                    releaseValueHandler = true;
                    valueHandler = ValueHandlerPool.getValueHandler();
                }
                try {
                    result = valueHandler.readValue(this, valueIndirection, valueClass, repositoryIDString, null);
                } catch (CancelRequestException cancelReqex) {
                    throw cancelReqex;
                } catch (NO_IMPLEMENT NO_IMPLEMENTex) {
                    Trc.ffdc(NO_IMPLEMENTex, CLASS, "read_value:2165");
                    if (classNotFound != null) {
                        NO_IMPLEMENTex.initCause(classNotFound);
                        classNotFound = null;
                    }
                    throw NO_IMPLEMENTex;
                } catch (Exception ex) {
                    Trc.ffdc(ex, CLASS, "read_value:2172");
                    MARSHAL newEx = new MARSHAL(
                                    "Unable to read value from underlying bridge : " + ex.getMessage(),
                                    1229125786, CompletionStatus.COMPLETED_NO);
                    newEx.initCause(ex);
                    throw newEx;
                } catch (OutOfMemoryError oom) {
                    Trc.ffdc(oom.toString(), CLASS, "read_value:2180");
                    NO_MEMORY NO_MEMORYex = new NO_MEMORY("Unable to read value from underlying bridge : " + oom.getMessage(),
                                    1229126018, CompletionStatus.COMPLETED_NO);
                    NO_MEMORYex.initCause(oom);
                    throw NO_MEMORYex;
                } catch (Error e) {
                    Trc.ffdc(e.toString(), CLASS, "read_value:2188");
                    MARSHAL exn = new MARSHAL(
                                    "Unable to read value from underlying bridge : " + e.getMessage(),
                                    1229125787, CompletionStatus.COMPLETED_NO);
                    exn.initCause(e);
                    throw exn;
                } finally {
                    if (releaseValueHandler) {
                        ValueHandlerPool.returnValueHandler(valueHandler);
                        valueHandler = null;
                    }
                }

                valueIndirection = restoreVI;
                addToValueCache(result);
                post_fast_read_value(chunking); // Closes chunks
            }
            if (result != null && null != clz
                            && !clz.isAssignableFrom(result.getClass())) {
                Trc.ffdc("returning " + (result.getClass()).getName() + ", CL:"
                                + result.getClass().getClassLoader()
                                + " is not assignable to:" + clz.getName() + ", CL:"
                                + clz.getClassLoader(), CLASS, "read_value:2217");
            }
            Trc.complete(result == null ? null : result.getClass().getName(), CLASS, "read_value:2222");
            return result;
        } finally {
            if (isJ9VM) {
                popLUDCL();
            }
        }
    }

    /**
     * Reads a boxed value using the given helper. If the repository id on the wire differs from
     * the helper's id, a helper for the id on the wire is used.
     */
    public Serializable read_value(BoxedValueHelper helper) {

        int tag = readValueTag();

        if (tag == 0) {
            return null;
        }

        int oldPos = get_offset();
        if (tag == -1) { // Indirection
            return readIndirection(oldPos);
        }

        if (isJ9VM) {
            if (null == peekLUDCL()) {
                pushLUDCL(latestUserDefinedLoader(), false);
            }
        }
        try {
            /* Position of the value tag, used for indirections. */
            valueIndirection = oldPos - 4;

            /* Find out if the value is chunked or not. */
            boolean prevIsChunked = isChunked;
            isChunked = RepositoryId.isChunkedEncoding(tag);

            /* This will position the stream after the repid id. */
            String codebase = null;
            if (RepositoryId.isCodeBasePresent(tag)) {
                codebase = read_codebase_URL();
            }

            int typeInfo = RepositoryId.getTypeInfo(tag);
            if (typeInfo != 0) { // type information present
                String helperValueRepId;
                switch (typeInfo) {
                    case 2: // single repository id
                        helperValueRepId = read_repositoryId();
                        break;
                    case 6: // list of repository ids
                        helperValueRepId = read_repositoryIds();
                        break;
                    default:
                        throw new MARSHAL("Undefined type information value in value_tag 0x"
                                        + Integer.toHexString(tag), 1229125788,
                                        CompletionStatus.COMPLETED_NO);
                } // switch

                if (!helperValueRepId.equals(helper.get_id())) {
                    helper = Utility.getHelper(null, codebase, helperValueRepId);
                }
            }

            /* Start reading chunked data. */
            start_block();

            if (useOldNestingDepths()) {
                end_flag--;
            } else if (isChunked) {
                end_flag--;
            }

            Object returnObject = helper.read_value(this);

            addToValueCache(returnObject);

            post_fast_read_value2(prevIsChunked);

            return (Serializable) returnObject;
        } finally {
            if (isJ9VM) {
                popLUDCL();
            }
        }
    }

    /**
     * Reads the state of the given value from the stream into it.
     */
    public Serializable read_value(Serializable value) {
        if (isJ9VM) {
            if (null == peekLUDCL()) {
                pushLUDCL(latestUserDefinedLoader(), false);
            }
        }
        try {
            addToValueCache(value);
            if (value instanceof StreamableValue) {
                ((StreamableValue) value)._read(this);
            } else if (value instanceof CustomValue) {
                ((CustomValue) value).unmarshal(this);
            }
        } finally {
            if (isJ9VM) {
                popLUDCL();
            }
        }
        return value;
    }

    /**
     * Reads a value with a value factory. The given repository id is used when the value tag
     * carries no type information.
     */
    public Serializable read_value(String a_repository_id) {

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, this, "read_value:2344", a_repository_id);
        }

        int tag = readValueTag();

        if (tag == 0) {
            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.exit(4100L, this, "read_value:2350", a_repository_id);
            }
            return null;
        }

        int oldPos = get_offset();
        if (tag == -1) { // an Indirection
            Serializable result = readIndirection(oldPos);
            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.exit(4100L, this, "read_value:2360", a_repository_id);
            }
            return result;
        }
        Object returnObject = null;
        if (isJ9VM) {
            if (null == peekLUDCL()) {
                pushLUDCL(latestUserDefinedLoader(), false);
            }
        }
        try {
            /* Position of the value tag, used for indirections. */
            oldPos -= 4;
            valueIndirection = oldPos;

            boolean outerChunked = isChunked;
            isChunked = RepositoryId.isChunkedEncoding(tag);

            /* This will position the stream after the repid id. */
            String codebase = null;
            if (RepositoryId.isCodeBasePresent(tag)) {
                codebase = read_codebase_URL();
            }

            String repn_string;
            switch (RepositoryId.getTypeInfo(tag)) {
                case 2: // single repository id
                    repn_string = read_repositoryId();
                    break;
                case 6: // list of repository ids
                    repn_string = read_repositoryIds();
                    break;
                case 0: // no type information
                    repn_string = a_repository_id;
                    break;
                default:
                    throw new MARSHAL("Undefined type information value in value_tag" +
                                    "0x" + Integer.toHexString(tag),
                                    1229125781, CompletionStatus.COMPLETED_NO);
            }
            /* Start reading chunked data. */
            start_block();

            if (useOldNestingDepths()) {
                end_flag--;
            } else if (isChunked) {
                end_flag--;
            }

            returnObject = readFactoryValue(oldPos, repn_string, null, codebase);

            addToValueCache(returnObject);

            post_fast_read_value2(outerChunked);

            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.exit(4100L, this, "read_value:2413", a_repository_id);
            }
            return (Serializable) returnObject;
        } finally {
            if (isJ9VM) {
                popLUDCL();
            }
        }
    }

    /*****
     * 
     * Get just the size and the bytes associated with a string
     * 
     *************************************************/

    public final byte[] readBytesForString(boolean accept_indirection) {
        int len = read_long();

        if (accept_indirection) {
            if (len == -1) {
                return null;
            }

            /*
             * Record the position of the string in case it is a repository id or codebase that
             * is referred to by a later indirection.
             */
            stringIndirection = get_offset() - 4;
        }

        if (len == 0) { // Zero-length string
            return EMPTY_BYTE_ARRAY;
        }

        len--; // Don't read the null byte
        byte[] stringBytes = readOctets(len); // invoke this even when len == 0
        read_octet(); // Read the null byte as we didn't add to array

        return stringBytes;
    }

    /**
     * Reads the given number of octets. The array grows with the data actually present in
     * the stream rather than being sized by the length alone.
     */
    private byte[] readOctets(int length) {
        if (length < 0) {
            throw new MARSHAL("Invalid octet sequence length " + length, 1229125858,
                            CompletionStatus.COMPLETED_NO);
        }
        if (length <= getSize() - getBufferIndex()) {
            byte[] b = new byte[length];
            read_octet_array(b, 0, length);
            return b;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int done = 0;
        while (done < length) {
            int n = Math.max(alignAndCheck(1, length - done), 1);
            byte[] part = new byte[n];
            read_octet_array(part, 0, n);
            out.write(part, 0, n);
            done += n;
        }
        return out.toByteArray();
    }

    /**
     * Read a java.lang.Class value.
     */
    private Class readClass(int v_indirection) {

        if (isJ9VM) {
            if (null == peekLUDCL()) {
                pushLUDCL(latestUserDefinedLoader(), false);
            }
        }
        try {
            Class clz = Utility.readClassValue(this);

            valueIndirection = v_indirection;

            return clz;
        } finally {
            if (isJ9VM) {
                popLUDCL();
            }
        }
    } // readClass

    /**
     * Read a value type with its value factory, invoking the read_value method of the factory.
     */
    private Object readFactoryValue(int v_indirection,
                    String repId,
                    Class SUID_Class,
                    String codeBaseURL) {

        if (isJ9VM) {
            if (null == peekLUDCL()) {
                pushLUDCL(latestUserDefinedLoader(), false);
            }
        }
        try {
            Serializable returnSer = Utility.getFactory(SUID_Class,
                            codeBaseURL,
                            orb,
                            repId).read_value(this);

            valueIndirection = v_indirection;

            return returnSer;
        } finally {
            if (isJ9VM) {
                popLUDCL();
            }
        }
    } // readFactoryValue

    //*************************************************** 
    // ****
    // Reading IDLEntity stuff follows
    // ****
    //*************************************************** 

    private static final Class[] argTypes = new Class[] {
        InputStream.class
    };

    /**
     * Reads an IDLEntity by calling the static read method of its Helper class.
     */
    private Object readBoxedIDLEntity(final Class IDLCls, final String codeBaseURL) {

        if (isJ9VM) {
            if (null == peekLUDCL()) {
                pushLUDCL(latestUserDefinedLoader(), false);
            }
        }
        try {
            final ClassLoader ParmsCL = IDLCls == null ? null : IDLCls.getClassLoader();
            Class helperClass = Utility.loadClassForClass(IDLCls.getName() + "Helper", codeBaseURL,
                            ParmsCL, IDLCls, ParmsCL);

            PrivilegedExceptionAction pea = new PrivilegedExceptionAction() {
                public Object run() throws NoSuchMethodException {
                    return helperClass.getMethod(kReadMethod, argTypes);
                }
            };
            Method idlValueMeth = (Method) AccessController.doPrivileged(pea);

            Object[] args = new Object[] { this };
            return idlValueMeth.invoke(null, args);
        } catch (ClassNotFoundException ex) {
            Trc.ffdc(ex, CLASS, "readBoxedIDLEntity:2539");
            org.omg.CORBA.MARSHAL marshalex = new org.omg.CORBA.MARSHAL(
                            ex.getMessage(), 1229125790,
                            CompletionStatus.COMPLETED_NO);
            marshalex.initCause(ex);
            throw marshalex;
        } catch (PrivilegedActionException ex) {
            Exception cause = ex.getException();
            Trc.ffdc(cause, CLASS, "readBoxedIDLEntity:2547");
            MARSHAL marshalex = new MARSHAL(cause.getMessage(),
                            1229125791,
                            CompletionStatus.COMPLETED_NO);
            marshalex.initCause(cause);
            throw marshalex;
        } catch (IllegalAccessException ex) {
            Trc.ffdc(ex, CLASS, "readBoxedIDLEntity:2554");
            MARSHAL marshalex = new MARSHAL(ex.getMessage(),
                            1229125792,
                            CompletionStatus.COMPLETED_NO);
            marshalex.initCause(ex);
            throw marshalex;
        } catch (InvocationTargetException ex) {
            Throwable cause = ex.getTargetException();
            if (cause instanceof ThreadDeath) {
                throw (ThreadDeath) cause;
            }
            if (cause instanceof Exception) {
                Trc.ffdc(cause, CLASS, "readBoxedIDLEntity:2565");
            } else {
                Trc.warn(cause.getMessage(), CLASS, "readBoxedIDLEntity:2567");
            }
            MARSHAL marshalex = new MARSHAL("InvocationTargetException:" +
                            cause.getMessage(), 1229125793,
                            CompletionStatus.COMPLETED_NO);
            marshalex.initCause(cause);
            throw marshalex;
        } finally {
            if (isJ9VM) {
                popLUDCL();
            }
        }
    } // readBoxedIDLEntity

    /**
     * Reads an IDL value type from the stream, using a helper, a value factory or the static
     * read method of the Helper class.
     */

    private Object readIDLValue(int v_indirection,
                    String repId,
                    Class SUID_Class,
                    String codeBaseURL) {

        if (isJ9VM) {
            if (null == peekLUDCL()) {
                pushLUDCL(latestUserDefinedLoader(), false);
            }
        }
        try {
            if (SUID_Class == null) {
                BoxedValueHelper helper = Utility.getHelper(null, codeBaseURL, repId);
                return helper.read_value(this);

            } else if (StreamableValue.class.isAssignableFrom(SUID_Class)) {
                return readFactoryValue(v_indirection, repId, SUID_Class, codeBaseURL);

            } else if (CustomValue.class.isAssignableFrom(SUID_Class)) {

                return readFactoryValue(v_indirection, repId, SUID_Class, codeBaseURL);

            } else if (ValueBase.class.isAssignableFrom(SUID_Class)) {
                BoxedValueHelper helper = Utility.getHelper(SUID_Class, codeBaseURL, repId);
                return helper.read_value(this);
            }
            return readBoxedIDLEntity(SUID_Class, codeBaseURL);

        } finally {
            if (isJ9VM) {
                popLUDCL();
            }
        }

    } // readIDLValue

    /**
     * Returns the valueCache object associated with the indirection read at the given offset.
     * 
     * @NOTE throws an exception if the value is not found.
     */
    private Serializable readIndirection(int oldPos) {
        int indir = oldPos + read_long();
        Serializable cached = (Serializable) valueCache.get(indir);
        if (null == cached) {
            throw new FastIndirectionException(indir);
        }
        return cached;
    }

    public void setSerializedFieldsInfo(HashMap serializedFieldsInfo) {
        this.serializedFieldsInfo = serializedFieldsInfo;
    }

    public void setDeepCopyMap(IdentityHashMap deepCopyMap) {
        this.deepCopyMap = deepCopyMap;
    }

    /** Reads an end tag. */
    private void readEndTag() {
        if (isChunked) {
            int valueTag = mark();
            if (read_long() != end_flag) {
                reset(valueTag);
            }
            if (!useOldNestingDepths()) {
                end_flag++;
            }
        }
        if (useOldNestingDepths()) {
            end_flag++;
        }
    }

    /**
     * Starts reading a custom marshaled value.
     */
    public void start_value() {
        int valueTag = readValueTag();
        if (valueTag == 0) {
            customStreamEnd = true;
        } else {
            /* We should have a chunked value with only a repid. */
            if (!RepositoryId.isChunkedEncoding(valueTag) ||
                            RepositoryId.getTypeInfo(valueTag) != 2 ||
                            RepositoryId.isCodeBasePresent(valueTag)) {
                throw new MARSHAL("Invalid start_value valuetag: " +
                                Integer.toHexString(valueTag),
                                1229125867, CompletionStatus.COMPLETED_MAYBE);
            }
            if (!isChunked) {
                throw new MARSHAL(
                                "start_value called outside of chunked encoding",
                                1229125868, CompletionStatus.COMPLETED_MAYBE);
            }

            read_repositoryId(); // throw away
            start_block();

            int block = isChunked ? 1 : 0;
            end_flag -= block;
            if (customStreamStack == null)
                customStreamStack = new Stack();
            customStreamStack.push(new Integer(customStreamLevel));
            customStreamLevel = end_flag;
        }
    }

    /**
     * Ends reading a custom marshaled value.
     */
    public void end_value() {
        if (customStreamEnd) {
            customStreamEnd = false;
        } else {
            customStreamLevel = ((Integer) (customStreamStack.pop())).intValue();
            skipToEndOfValue(); // Skip any remaining custom data
            end_block(); // See if we're at the end of the last chunk.
            readEndTag(); // See if we're at the end of the value.
            start_block(); // Starts new block if needed.
        }
    }

    /**
     * Reads a valuetag from the stream.
     */
    public int readValueTag() {
        // A chunk that ends here is followed by a new chunk or by the value tag, which never lies
        // inside a chunk; alignAndCheck would take the tag for the end of the custom data.
        check_start_block(getBufferIndex());
        int tag = read_long();
        if (tag != -1) {
            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.trace(4112L, this, "readValueTag:2714",
                                "read value tag " + Integer.toHexString(tag) +
                                                " index_hex " + Integer.toHexString(get_offset() - 4));
            }
        }
        return tag;
    }

    /*
     * Get the code base for the FVD (full value descriptor) for ValueHandler.
     */
    public CodeBase getFVDCodeBase() {

        if (cbDelegate == null) {
            Connection conn = getConnection();

            try {
                if (conn != null) {
                    codeBaseServerIOR = conn.getCodeBaseRef();
                } else {
                    codeBaseServerIOR = getCodeBaseRef();
                }

                if (codeBaseServerIOR == null) {
                    if (runTimeCodeBase != null) {
                        return runTimeCodeBase;
                    }
                    runTimeCodeBase = (valueHandler != null ? valueHandler
                                    : ValueHandlerPool.getValueHandler()).getRunTimeCodeBase();
                    return runTimeCodeBase;
                }

                if (conn != null) {
                    cbDelegate = conn.getFVDCodeBase();
                } else {
                    cbDelegate = FVDCodeBaseDelegate.createFVDCodeBaseDelegate(orb,
                                    codeBaseServerIOR);
                }
            } catch (ClassCastException e) {
                ORBRas.orbTrcLogger.exception(4104L, CLASS, "getFVDCodeBase:2764", e);

                return null;
            }
        }
        return cbDelegate;
    }

    /**
     * Reads a wide character. Before GIOP 1.2 a wchar is two aligned octets; from GIOP 1.2 on
     * it is preceded by an octet holding its length.
     */

    public final char read_wchar() {

        if (!GIOPVersion.getGIOPVersion(getGIOPMajor(), getGIOPMinor()).allowReceivingWideCharacters(orb)) {
            raiseWCharMarshal("wchar not supported in GIOP 1.0");
        }

        TcsToCharConverter tcs = getTcsWConverter();

        // Determine endian
        boolean needToSwap = tcs.needToSwap(this.littleEndian);

        int length;
        if (preGIOP12_CDR) {
            length = 2;
            alignAndCheck(Aligner.TWO, 2, 2);
        } else {
            length = read_octet();
        }
        if (length > tcs.getMaxBytesPerChar()) {
            throw new MARSHAL("wchar length " +
                            length +
                            " exceeds expected max " +
                            tcs.getMaxBytesPerChar() +
                            " octets per char",
                            1229125824, CompletionStatus.COMPLETED_NO);
        }
        char[] temp = new char[length / 2];

        for (int i = 0; i < temp.length; i++) {
            int lo = read_octet() & 0xff;
            int hi = read_octet() & 0xff;
            if (needToSwap) {
                temp[i] = (char) ((hi << 8) | lo);
            } else {
                temp[i] = (char) ((lo << 8) | hi);
            }
        }

        return tcs.convertFromChar(temp, littleEndian)[0];
    }

    /**
     * Reads a wide string. Before GIOP 1.2 the length counts the characters including a
     * terminating null wchar; from GIOP 1.2 on it counts the octets and there is no terminator.
     */
    public final String read_wstring() {

        if (!GIOPVersion.getGIOPVersion(getGIOPMajor(), getGIOPMinor()).allowReceivingWideCharacters(orb)) {
            raiseWCharMarshal("wstring not supported in GIOP 1.0");
        }

        int lengthInChars;
        if (preGIOP12_CDR) {
            lengthInChars = read_long();
            if (lengthInChars == 0) {
                return "";
            }
            lengthInChars -= 1; // Count includes the terminator. Remove so that we don't read it.
        } else {
            int lengthInBytes = read_long();
            if (lengthInBytes == 0) {
                return "";
            }
            lengthInChars = lengthInBytes / 2;
        }
        char[] temp = new char[lengthInChars];

        // Determine endian
        TcsToCharConverter tcs = getTcsWConverter();
        boolean needToSwap = tcs.needToSwap(littleEndian);

        int i = 0;

        while (i < lengthInChars) { // Have more data to read

            int align = alignAndCheck(Aligner.TWO,
                            2,
                            (lengthInChars - i) * 2);

            if (getCurrentRemaining() != 1) {
                if (needToSwap) {

                    for (int j = 0; j < align; j++) {
                        int lo = fast_read_byte() & 0xff;
                        int hi = fast_read_byte() & 0xff;
                        temp[i++] = (char) ((hi << 8) + (lo << 0));
                    }

                } else {

                    for (int j = 0; j < align; j++) {
                        int hi = fast_read_byte() & 0xff;
                        int lo = fast_read_byte() & 0xff;
                        temp[i++] = (char) ((hi << 8) + (lo << 0));
                    }
                }
                continue;
            }

            // A character split across the buffer boundary
            if (needToSwap) {
                int lo = fast_read_byte() & 0xff;
                checkSize(1);
                int hi = fast_read_byte() & 0xff;
                temp[i++] = (char) ((hi << 8) + (lo << 0));
            } else {
                int hi = fast_read_byte() & 0xff;
                checkSize(1);
                int lo = fast_read_byte() & 0xff;
                temp[i++] = (char) ((hi << 8) + (lo << 0));
            }
            if (i >= lengthInChars) {
                break;
            }

        }

        // Before GIOP 1.2 there is a null termination wchar that must be read off here
        if (preGIOP12_CDR)
            read_short(); // Read null termination

        return new String(tcs.convertFromChar(temp, this.littleEndian));
    }

    public final void read_boolean_array(boolean[] a,
                    int offset,
                    int length) {

        for (int index = 0; index < length; index++) {
            a[index + offset] = read_boolean();
        }
    }

    public final void read_char_array(char[] a, int offset,
                    int length) {

        for (int index = 0; index < length; index++) {
            a[index + offset] = read_char();
        }
    }

    public final void read_wchar_array(char[] a, int offset,
                    int length) {

        for (int index = 0; index < length; index++) {
            a[index + offset] = read_wchar();
        }
    }

    public final void read_short_array(short[] a,
                    int offset,
                    int length) {

        for (int index = 0; index < length; index++) {
            a[index + offset] = read_short();
        }
    }

    public final void read_ushort_array(short[] a, int offset,
                    int length) {
        read_short_array(a, offset, length);
    }

    public final void read_long_array(int[] a,
                    int offset,
                    int length) {

        for (int index = 0; index < length; index++) {
            a[index + offset] = read_long();
        }
    }

    public final void read_ulong_array(int[] a, int offset,
                    int length) {
        read_long_array(a, offset, length);
    }

    public final void read_longlong_array(long[] a, int offset,
                    int length) {

        for (int index = 0; index < length; index++) {
            a[index + offset] = read_longlong();
        }
    }

    public final void read_ulonglong_array(long[] a, int offset,
                    int length) {

        read_longlong_array(a, offset, length);
    }

    public final void read_float_array(float[] a,
                    int offset,
                    int length) {

        for (int index = 0; index < length; index++) {
            a[index + offset] = read_float();
        }
    }

    public final void read_double_array(double[] a, int offset,
                    int length) {

        for (int index = 0; index < length; index++) {
            a[index + offset] = read_double();
        }
    }

    public final void read_any_array(org.omg.CORBA.Any[] a, int offset,
                    int length) {

        for (int index = 0; index < length; index++) {
            a[index + offset] = read_any();
        }
    }

    // Creates a dynamic proxy class for the interfaces described by the sending context.
    private Class loadProxyClass(String proxyRepositoryID) throws ClassNotFoundException, IOException {

        boolean releaseValueHandler = false;
        Class RMIProxyClass = null;
        FullValueDescription fvd = null;

        if (valueHandler == null) {
            releaseValueHandler = true;
            valueHandler = ValueHandlerPool.getValueHandler();
        }
        CodeBase sc = getFVDCodeBase();

        if (releaseValueHandler) {
            ValueHandlerPool.returnValueHandler(valueHandler);
            valueHandler = null;
        }

        if (sc == null) {
            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.trace(8208L, CLASS, "loadProxyClass:2992", "No sending context");
            }
            throw new IOException("No sending context");
        }

        fvd = sc.meta(proxyRepositoryID);

        /*
         * Load the interfaces that this FVD supports.
         */
        if (fvd.supported_interfaces != null) {

            Class[] classes = new Class[fvd.supported_interfaces.length];

            for (int i = 0; i < fvd.supported_interfaces.length; i++) {

                RepositoryId repId = RepositoryId.get(fvd.supported_interfaces[i]);

                if (streamClassLoader != null) {
                    classes[i] = repId.getClassFromType(null, streamClassLoader);
                } else {
                    classes[i] = repId.getClassFromType();
                }
            }

            /*
             * Create dynamic proxy
             */
            if (streamClassLoader != null) {
                RMIProxyClass = Proxy.getProxyClass(streamClassLoader, classes);
            } else {
                RMIProxyClass = Proxy.getProxyClass(Thread.currentThread().getContextClassLoader(), classes);
            }
            return RMIProxyClass;
        }
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.trace(8208L, CLASS, "loadProxyClass:3026", "No Interfaces available for the class");
        }
        return null;
    }

    // ******************************
    // Repository IDs
    // ******************************

    protected String read_repositoryIds() {
        int tag = read_long();

        int list_pos;
        String targetValue;
        if (tag == -1) { // an indirection
            list_pos = get_offset() + read_long();
            try {
                return (String) repositoryIdStore.get(list_pos);
            } catch (Store.NoSuchElementException ex) {
                throw new MARSHAL("Unable to locate array of repository IDs from indirection "
                                + list_pos, 1229125794, CompletionStatus.COMPLETED_NO);
            }
        } else { // tag is the number of repository ids; the first one is returned
            list_pos = get_offset() - 4;

            targetValue = read_repositoryId();
            repositoryIdStore.add(list_pos, targetValue);

            for (int lcv = 1; lcv < tag; lcv++) {
                read_repositoryId();
            }
        }
        return targetValue;
    }

    protected final String read_repositoryId() {
        String id = readRepIdOrIndirection();
        if (id == null) {
            int idPosition = get_offset() + read_long();
            try {
                return (String) repositoryIdStore.get(idPosition);
            } catch (Store.NoSuchElementException ex) {
                throw new MARSHAL("RepID indirection @ " +
                                (getBufferIndex() - getBufferStart()),
                                1229125795,
                                CompletionStatus.COMPLETED_MAYBE);
            }
        } else {
            repositoryIdStore.add(stringIndirection, id);
            return id;
        }
    }

    protected final String read_codebase_URL() {
        String url = readStringOrIndirection(true);
        if (url == null) {
            int urlPosition = get_offset() + read_long();
            try {
                return (String) codebaseStore.get(urlPosition);
            } catch (Store.NoSuchElementException ex) {
                throw new MARSHAL("Codebase indirection @ " +
                                (getBufferIndex() - getBufferStart()),
                                1229125796,
                                CompletionStatus.COMPLETED_MAYBE);
            }
        } else {
            codebaseStore.add(stringIndirection, url);
            return url;
        }
    }

    public Object read_Abstract() {
        return read_abstract_interface();
    }

    public Serializable read_Value() {
        return read_value();
    }

    public void read_any_array(org.omg.CORBA.AnySeqHolder seq,
                    int offset,
                    int length) {

        read_any_array(seq.value, offset, length);
    }

    public void read_boolean_array(org.omg.CORBA.BooleanSeqHolder seq,
                    int offset,
                    int length) {

        read_boolean_array(seq.value, offset, length);
    }

    public void read_char_array(org.omg.CORBA.CharSeqHolder seq,
                    int offset,
                    int length) {

        read_char_array(seq.value, offset, length);
    }

    public void read_wchar_array(org.omg.CORBA.WCharSeqHolder seq,
                    int offset,
                    int length) {

        read_wchar_array(seq.value, offset, length);
    }

    public void read_octet_array(org.omg.CORBA.OctetSeqHolder seq,
                    int offset,
                    int length) {

        read_octet_array(seq.value, offset, length);
    }

    public void read_short_array(org.omg.CORBA.ShortSeqHolder seq,
                    int offset,
                    int length) {

        read_short_array(seq.value, offset, length);
    }

    public void read_ushort_array(org.omg.CORBA.UShortSeqHolder seq,
                    int offset,
                    int length) {

        read_ushort_array(seq.value, offset, length);
    }

    public void read_long_array(org.omg.CORBA.LongSeqHolder seq,
                    int offset,
                    int length) {

        read_long_array(seq.value, offset, length);
    }

    public void read_ulong_array(org.omg.CORBA.ULongSeqHolder seq,
                    int offset,
                    int length) {

        read_ulong_array(seq.value, offset, length);
    }

    public void read_ulonglong_array(org.omg.CORBA.ULongLongSeqHolder seq,
                    int offset,
                    int length) {

        read_ulonglong_array(seq.value, offset, length);
    }

    public void read_longlong_array(org.omg.CORBA.LongLongSeqHolder seq,
                    int offset,
                    int length) {

        read_longlong_array(seq.value, offset, length);
    }

    public void read_float_array(org.omg.CORBA.FloatSeqHolder seq,
                    int offset,
                    int length) {

        read_float_array(seq.value, offset, length);
    }

    public void read_double_array(org.omg.CORBA.DoubleSeqHolder seq,
                    int offset,
                    int length) {

        read_double_array(seq.value, offset, length);
    }

    private static String _id = "IDL:omg.org/CORBA/DataInputStream:1.0";
    private static String _ids[] = { _id };

    private static final long serialVersionUID = 0L;

    public String[] _truncatable_ids() {
        return _ids;
    }

    protected boolean haveCheckedOldNestingDepths = false;

    protected boolean useOldNestingDepths = false;

    protected boolean useOldNestingDepths() {

        if (!haveCheckedOldNestingDepths) {
            useOldNestingDepths = PartnerVersionUtil.useOldNestingDepths(getPartnerMajor(), getPartnerMinor());
            haveCheckedOldNestingDepths = true;
        }
        return useOldNestingDepths;
    }

    /**
     * Returned by fast_read_value when the value must be read with the value handler.
     */
    private static final class PendingReadMarker implements java.io.Serializable {
        private static final long serialVersionUID = 1L;
    }

    private static final class InterfaceClassToStubClassInfoCache {

        private static final Map map = new WeakHashMap();
        private static final ReferenceQueue queue = new ReferenceQueue();

        /**
         * Removes the entries whose keys have been collected.
         */
        private static void processQueue() {
            Reference ref = queue.poll();
            while (ref != null) {
                Value value = (Value) ref;
                Object key = ((Reference) value.getKey()).get();
                value.remove(map, key);
                ref = queue.poll();
            }
        }

        /**
         * Create a new object reference for the interface class, caching the stub class used.
         */
        synchronized static org.omg.CORBA.Object createNewObjRef(Class interface_class,
                        com.ibm.rmi.IOR ior,
                        String codeBaseURL,
                        String repositoryType,
                        CDRReader reader) {
            ClassLoader cl = reader.streamClassLoader;

            DataValueListEntry head =
                            (DataValueListEntry) map.get(interface_class);

            ClassInfo correctBase = null;
            DataValueListEntry tmp = head;
            for (; tmp != null; tmp = tmp.getNext()) {
                ClassInfo ci = (ClassInfo) tmp.getData();
                if (ci.matches(null, codeBaseURL, repositoryType, cl)) {
                    correctBase = ci;
                    break;
                }
            }

            org.omg.CORBA.Object ref = null;

            if (correctBase != null) {
                Class actual_type = correctBase.getActualClass();

                if (actual_type != null) {
                    ref = reader.newObjRef(ior,
                                    actual_type,
                                    interface_class);
                }
            }

            processQueue();

            if (ref == null) {
                // Cache miss: create the reference and cache its class.
                ref = reader.newObjRef(ior, null, interface_class);

                if (ref != null) {
                    Class clz = ref.getClass();

                    correctBase = new ClassInfo(clz, null, codeBaseURL, repositoryType, cl);

                    Reference interface_ref =
                                    (null == head) ? new WeakReference(interface_class)
                                                    : (Reference) head.getKey();

                    head = (DataValueListEntry) map.get(interface_class);

                    map.put(interface_class, new WeakDataValueListEntry(interface_ref,
                                    correctBase,
                                    head,
                                    clz,
                                    queue));
                }
            }

            return ref;
        }

    } // InterfaceClassToStubClassInfoCache

    public void close() throws java.io.IOException {

        /* Clean up all memory references. */

        typeStore = null;
        tcsCConverter = null;
        tcsWConverter = null;
        valueCache = null;
        serializedFieldsInfo.clear();
        serializedFieldsInfo = null;

        deepCopyMap = null;

        closeBuffer();
    }

    /** Prevent a CDRReader from being serialized. */
    private void writeObject(ObjectOutputStream out) throws IOException {
        NotSerializableException nse = new NotSerializableException(getClass().getName());
        Trc.ffdc(nse, CLASS, "writeObject:3302");
        throw nse;
    }

    public long getBlockLength() {
        return blockLength;
    }

    public void setBlockLength(long newBlockLength) {
        blockLength = newBlockLength;
    }

    /**
     * If set to true this stream is used for collocated communication.
     */
    public void setIsCollocated(boolean isCollocated) {
        this.isCollocated = isCollocated;
    }
    /*
     * Maintain a thread local stack of latest user defined loaders and corresponding recursive method
     * counters. When a reference to the top of the stack is bound and the recursive method counter
     * values match, return the loader.
     */
    private static ThreadLocal<Stack<LUDCLWrapper>> threadLocalStack = new ThreadLocal<Stack<LUDCLWrapper>>() {
        @Override
        protected Stack<LUDCLWrapper> initialValue() {
            return new Stack<LUDCLWrapper>();
        }
    };

    private static ThreadLocal<Integer> recurseCounter = new ThreadLocal<Integer>() {
        @Override
        protected Integer initialValue() {
            return 0;
        }
    };

    /*
     * Return the latest ludcl for the current thread without incrementing the counter.
     */
    public static ClassLoader peekLUDCLNoIncrement() {

        ClassLoader loader = null;
        Stack<LUDCLWrapper> stack = threadLocalStack.get();
        if (!stack.empty()) {
            loader = stack.peek().getLudcl();
        }
        return loader;
    }

    /*
     * Increment the recursive method counter for the current thread return the updated counter
     */
    public static int incrementRecursiveCallCounter() {
        int count = recurseCounter.get();
        recurseCounter.set(++count);
        return count;
    }

    /*
     * decrement the recursive method counter for the current thread return the updated counter
     */
    public static int decrementRecursiveCallCounter() {
        int count = recurseCounter.get();
        recurseCounter.set(--count);

        return count;
    }

    /*
     * Peek at the current ludcl and then increment the recursion counter
     */
    public static ClassLoader peekLUDCL() {
        ClassLoader loader = peekLUDCLNoIncrement();
        // increment the recurseCounter
        incrementRecursiveCallCounter();
        return loader;
    }

    /*
     * Pop the latest user defined class loader for this thread if and only if its recursive method
     * count matches the current counter for the current thread. then decrement the recursive method
     * counter for the current thread no matter what. this allows decrementing on an empty stack, but
     * avoids popping until its time.
     */
    public static ClassLoader popLUDCL() {
        Stack<LUDCLWrapper> stack = threadLocalStack.get();
        ClassLoader loader = null;
        if (!stack.empty()) {
            LUDCLWrapper lw = stack.peek();
            if (lw.getRecursiveCount() == recurseCounter.get()) {
                loader = stack.pop().getLudcl();
            }
        }
        // decrement the recursive counter
        decrementRecursiveCallCounter();

        return loader;
    }

    /*
     * Push the latest user defined class loader on the thread local stack for this thread, first
     * incrementing the recursive method counter for that thread if requested.
     */
    public static void pushLUDCL(ClassLoader cl, boolean increment) {
        Stack<LUDCLWrapper> stack = threadLocalStack.get();

        if (increment) {
            // increment the recursive counter
            incrementRecursiveCallCounter();
        }
        LUDCLWrapper value = new LUDCLWrapper(cl, recurseCounter.get().intValue());
        stack.push(value);

    }

    /*
     * A simple class that holds the ludcl and the counter for a recursive call. The counter stores the
     * recursion level at which the class loader was bound. note that the recursion level is just for
     * determining if its time to pop the previous loaded value, not for unwinding.
     */
    private static class LUDCLWrapper {
        private ClassLoader ludcl;
        private int recursiveCount;

        public LUDCLWrapper(ClassLoader loader, int count) {
            this.ludcl = loader;
            this.recursiveCount = count;
        }

        public ClassLoader getLudcl() {
            return ludcl;
        }

        public int getRecursiveCount() {
            return recursiveCount;
        }
    }

    private static final LoaderRetriever latestLoaderRetriever = AccessController
                    .doPrivileged(LoaderRetrieverFactory.ACCESS_ACTION).getLatest();

    /**
     * Return latest user defined loader on the current thread.
     * @return the latest user defined class loader
     */
    public static ClassLoader latestUserDefinedLoader() {
        return latestLoaderRetriever.getUserDefinedLoader();
    }
}
