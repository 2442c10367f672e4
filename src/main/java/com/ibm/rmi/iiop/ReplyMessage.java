/*
 * Models a GIOP Reply message: its reply status, service contexts and the data that goes with each
 * status (system exception details, a user exception id, a forwarding IOR or an addressing
 * disposition). read parses a reply in the field order of the GIOP version: service contexts come
 * first before 1.2, and request id and status come first from 1.2. It then reads the
 * status-specific fields and records where the body begins. write emits the header in the same
 * version-dependent order. Exceptions are rebuilt lazily by reflection from the stored class name
 * and cached, and writeExternal/readExternal serialize the same per-status fields.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.channel.giop.GIOPMessageContext;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.CORBA.ras.Trc;
import com.ibm.jtc.orb.nio.Aligner;
import com.ibm.jtc.orb.nio.CDRInputHandler;
import com.ibm.rmi.IOR;
import com.ibm.rmi.util.RepositoryId;
import com.ibm.rmi.util.Utility;
import com.ibm.rmi.util.buffer.ByteBuffer;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;

import java.lang.reflect.Constructor;

import javax.rmi.CORBA.Util;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.UserException;

public final class ReplyMessage extends Message {

    private static final String CLASS = ReplyMessage.class.getName();

    /**
     * Owned by this message; setServiceContexts and readExternal replace the whole list object
     * rather than copying into it.
     */
    private ServiceContextList serviceContexts = new ServiceContextList();
    /**
     * Holds one of the status constants below; for GIOP 1.2 and later, read stores
     * LOCATION_FORWARD_PERM as LOCATION_FORWARD.
     */
    protected int status;
    protected String exceptionId;
    /**
     * Set by the SystemException constructor, or by read for system and user exception replies;
     * readExternal restores it only for system exceptions.
     */
    protected String exClassName;
    protected int minorCode;
    protected org.omg.CORBA.CompletionStatus completionStatus;
    /**
     * Stays -1 unless a NEEDS_ADDRESSING_MODE reply has been read or deserialized.
     */
    protected short addressingDisposition = -1;
    protected IOR ior;
    protected boolean needsReAddressing;

    /**
     * Caches for getSystemException and getUserException, so each exception is built at most once
     * per message.
     */
    private SystemException sysEx = null;
    private UserException   usrEx = null;

    /**
     * These values are the reply status long written and read on the wire, so they must keep these
     * numbers.
     */
    public static final int NO_EXCEPTION = 0;
    public static final int USER_EXCEPTION = 1;
    public static final int SYSTEM_EXCEPTION = 2;
    public static final int LOCATION_FORWARD = 3;
    public static final int LOCATION_FORWARD_PERM = 4;
    public static final int NEEDS_ADDRESSING_MODE = 5;

    public ReplyMessage(byte iiopMajor, byte iiopMinor) {
        super(iiopMajor, iiopMinor);
    }
    
    public ReplyMessage(ServiceContext[] sctxt,
                         int reqid,
                         int replyStatus,
                         byte iiopMajor, byte iiopMinor) {
        super(iiopMajor, iiopMinor);
        // GIOP message type: Reply
        setType(1);
        requestId = reqid;
        status    = replyStatus;
        setServiceContextList(sctxt);
    }

    // Captures the minor code and completion status as well.
    public ReplyMessage(ServiceContext[] sctxt, 
                        int reqId, int replyStatus,
                        SystemException t,
                        byte iiopMajor, byte iiopMinor) {
        // Keeping the class name, minor code and completion status lets _getSystemException
        // rebuild an equivalent exception later; t must not be null.
        this(sctxt, reqId, replyStatus, iiopMajor, iiopMinor);
        exClassName  = t.getClass().getName();
        minorCode    = t.minor;
        completionStatus = t.completed;
    }

    public ReplyMessage() {super();}

    public ServiceContext[] getServiceContextList() {
        return serviceContexts.get();
    }

    public void setServiceContextList(ServiceContext[] s) {
        serviceContexts.set(s);
    }
    
    public ServiceContextList getServiceContexts() {
        return serviceContexts;
    }
    
    public void setServiceContexts(ServiceContextList contexts) {
        serviceContexts = contexts;
    }

    public ServiceContext getServiceContext(int idx){
        return serviceContexts.getServiceContext(idx);
    }

    public boolean setServiceContext(ServiceContext sc, boolean replace){
        return serviceContexts.add(sc, replace);
    }

    public int getReplyStatus(){
        return status;
    }

    public String getExceptionId(){
        return exceptionId;
    }

    public int getMinorCode(){
        return minorCode;
    }

    public IOR getIOR(){
        return ior;                   
    }

    public boolean needsReAddressing(){
        return needsReAddressing;
    }

    public short getAddressingDisposition(){
        return addressingDisposition;
    }

    public SystemException getSystemException() {
        // _getSystemException either returns an instance or throws, so the null check recomputes
        // only when nothing is cached yet.
        if (sysEx == null) sysEx = _getSystemException();
        return sysEx;
    }

    public UserException getUserException() {
        if (usrEx == null) usrEx = _getUserException();
        return usrEx;
    }

    /**
     * Parameter signature used to look up the single String-argument constructor of an exception
     * class.
     */
    private static final Class[] stringParam = { String.class };

    /**
     * Loads exClassName and instantiates it, first through a (String) constructor and then through
     * the no-arg constructor, wrapping any failure in INTERNAL.
     */
    private UserException  _getUserException() {
        if (ORBRas.isTrcLogging) { 
            ORBRas.orbTrcLogger.entry(8196L,
                                       this,
                                       "_getUserException:232",
                                       exClassName);
        }
        UserException u = null;
        try {
            Class exClass = null;
            // Try to load the specific user exception class
            //
            try {
            	// Null codebase and null loader are passed, so resolution depends only on how
            	// Util.loadClass searches by default.
            	exClass = Util.loadClass(exClassName, null, null);
            } catch (ClassNotFoundException ex) {
                if (ORBRas.isTrcLogging) { 
                    ORBRas.orbTrcLogger.trace(8208L,
                                               this,
                                               "_getUserException:246",
                                               ex.toString());
                }
                exClass = org.omg.CORBA.UNKNOWN.class;
            }
            // A class that loads but is not a UserException subtype is replaced by UNKNOWN, just
            // like a class that cannot be found.
            if (!UserException.class.isAssignableFrom(exClass)) {
                exClass = org.omg.CORBA.UNKNOWN.class;
            }

            // Try to get an instance with a String parameter
            //
            try {
                // The empty string is the message argument; if there is no such constructor or it
                // fails, u stays null and the no-arg constructor is tried next.
                Object[] args = { "" };
                Constructor cn = exClass.getConstructor(stringParam);
                u = (UserException)cn.newInstance(args);
            } catch ( Throwable t ) {
                ORBRas.orbTrcLogger.trace(4104L,
                                           this,
                                           "_getUserException:265",
                                           t.toString(), t);
                // ThreadDeath is rethrown so that stopping the thread is not swallowed by the
                // catch-all.
                if (t instanceof ThreadDeath) {
                    throw (ThreadDeath)t;
                }
            }

            // If there was no String parameter constructor
            //
            if( u == null ) u = (UserException)exClass.newInstance();
        } catch ( Throwable t ) {
            ORBRas.orbTrcLogger.trace(4104L,
                                       this,
                                       "_getUserException:281",
                                       t.toString(), t);
            if( t instanceof ThreadDeath ) {
                throw (ThreadDeath)t;
            }
            // Any other failure, including from the no-arg constructor, surfaces as INTERNAL with
            // COMPLETED_MAYBE.
            throw new org.omg.CORBA.INTERNAL(
                              "BAD SystemException: "+exClassName,
                              1229125014,
                              org.omg.CORBA.CompletionStatus.COMPLETED_MAYBE);
        }
        if (ORBRas.isTrcLogging) { 
            ORBRas.orbTrcLogger.exit(8196L,
                                      this,
                                      "_getUserException:294",
                                      u);
        }
        return( u );
    }

    private SystemException _getSystemException() {
        if (ORBRas.isTrcLogging) { 
            ORBRas.orbTrcLogger.entry(8196L,
                                       this,
                                       "_getSystemException:306",
                                       exClassName);
        }
        SystemException s = null;
        try {
            Class exClass;
            // Try to load the specific system exception class
            //
            try {
                exClass = Util.loadClass(exClassName, null, null);
            } catch (ClassNotFoundException ex) {
                if (ORBRas.isTrcLogging) { 
                    ORBRas.orbTrcLogger.trace(8208L,
                                               this,
                                               "_getSystemException:320",
                                               ex.toString());
                }
                exClass = org.omg.CORBA.UNKNOWN.class;
            }
            // As in the user path, a non-SystemException class falls back to UNKNOWN.
            if (!SystemException.class.isAssignableFrom(exClass)) {
                exClass = org.omg.CORBA.UNKNOWN.class;
            }
            // Try to get an instance with the message from the exception detail
            // service context (id 14)
            //
            ServiceContext sc = getServiceContext(14);
            // Context id 14 carries exception detail as an encapsulation: consumeEndian reads its
            // leading byte-order flag, and the wide string that follows becomes the exception
            // message.
            if( sc != null ) {
                try {
                    byte[] contextBytes = sc.getContextData();
                    // No ORB is supplied because only a wide string is read from these bytes.
                    CDRInputStream cdrInput = new CDRInputStream((org.omg.CORBA.ORB) null, contextBytes, contextBytes.length);
                    cdrInput.consumeEndian();
                    String serviceContextMessage = cdrInput.read_wstring();
                    Object[] args = { serviceContextMessage };
                    Constructor cn = exClass.getConstructor(stringParam);
                    s = (SystemException)cn.newInstance(args);
                } catch ( Throwable t ) {
                    ORBRas.orbTrcLogger.trace(4104L,
                                               this,
                                               "_getSystemException:349",
                                               t.toString(),
                                               t);
                    // A failure here only loses the detail message; s stays null and the no-arg
                    // constructor is used below.
                    if( t instanceof ThreadDeath ) {
                        throw (ThreadDeath)t;
                    }
                }
            }

            // If there was no String parameter constructor
            //
            if( s == null ) s = (SystemException)exClass.newInstance();
        } catch ( Throwable t ) {
            ORBRas.orbTrcLogger.trace(4104L,
                                       this,
                                       "_getSystemException:364",
                                       t.toString(),
                                       t);
            if( t instanceof ThreadDeath ) {
                throw (ThreadDeath)t;
            }
            // Failure to load or construct even the fallback ends in INTERNAL, so the minor code
            // and completion status below are set only on a real instance.
            throw new org.omg.CORBA.INTERNAL(
                              "BAD SystemException: "+exClassName,
                              1229125014,
                              org.omg.CORBA.CompletionStatus.COMPLETED_MAYBE);
        }
        // Set minor code and completion status.
        s.minor = minorCode;
        s.completed = completionStatus;

        if (ORBRas.isTrcLogging) { 
            ORBRas.orbTrcLogger.exit(8196L,
                                      this,
                                      "_getSystemException:379",
                                      s.toString());
        }
        return( s );
    }

    public GIOPMessageContext
    flushToMessageContext(ByteBuffer writeBuffer) throws Exception {
        // Wraps this message and the outgoing buffer; the context is also kept in the inherited
        // msgContext field.
        msgContext = new GIOPReplyContext(this, writeBuffer);
        return msgContext;
    }

    public GIOPMessageContext
    createMessageContext(WsByteBuffer[] readBuffers) throws Exception {
        // getBodyOffset is the offset that read records, so read must run before this for the
        // context to know where the body starts.
        msgContext = new GIOPReplyContext(this, readBuffers, getBodyOffset());
        return msgContext;
    }
    
    /**
     * Passes the offset after the last service context through alignToWordBoundary and reports
     * whether the result is not a multiple of 8. For example, 36 gives 36 % 8 = 4, so true; 40
     * gives false.
     */
    private boolean needAlignmentContext(int lastContextEnd) {
        int bodyStart = alignToWordBoundary(lastContextEnd);
        if ((bodyStart % 8) == 0) {
            return false;
        } else {
            return true;
        }
    }
    
    /**
     * Writes the reply header after the base class's part; the order of fields differs by GIOP
     * version and must mirror read.
     */
    public void write(CDRWriter writer) throws SystemException {
        Object placeHolder = null;

        super.write(writer);
        
        if (preGIOP12()) {
            ServiceContext[] sc = getServiceContextList();
            if (sc != null) {
                // The count goes in as a placeholder so it can be patched to sc.length + 1 if an
                // alignment context is appended.
                placeHolder = writer.writePlaceHolderLong(sc.length);
                for (int i=0; i<sc.length; i++) {
                    ((com.ibm.rmi.ServiceContext)sc[i]).write(writer);
                }
                //check if we need to add an alignment context
                if (needAlignmentContext(writer.get_offset())) {
                    // Appending one more context pads the header so the body starts on an 8-byte
                    // boundary; the placeholder count is updated to include it.
                    addAlignmentContext(writer, sc.length+1, placeHolder);
                }
            } else {
                // A null list is written as a zero count, never omitted.
                writer.write_long(0);
            }
            // Before GIOP 1.2 the request id and status follow the service contexts.
            writer.write_long(requestId);
            writer.write_long(status);
        } else { // GIOP 1.2
            
            // From GIOP 1.2 the request id and status precede the service contexts.
            writer.write_long(requestId);
            writer.write_long(status);

            ServiceContext[] sc = getServiceContextList();
            if (sc != null) {
                writer.write_long(sc.length);
                for (int i=0; i<sc.length; i++) {
                    ((com.ibm.rmi.ServiceContext)sc[i]).write(writer);
                }
            } else {
                 // no service contexts
                writer.write_long(0);
            }

            // set the padding pending flag so that padding is inserted before the next write        
            writer.setPaddingPending();
       }

        // Marks the header as emitted once every field in the version's order has been written.
        setHeaderWritten(true);
        if (ORBRas.isTrcLogging) { 
            ORBRas.orbTrcLogger.trace(4112L,
                                       this,
                                       "write:491" ,
                                       "offset = " + getWriteOffset());
        }
    }

    public void read(org.omg.CORBA.portable.InputStream input)
        throws SystemException {
        // The stream must be a CDRReader; any other InputStream fails this cast.
        CDRReader reader = (CDRReader)input;

        if (preGIOP12()) {
            
            int len = input.read_long();

            // Rejects a negative count, or one larger than the whole stream, before allocating the
            // array. For example, len = 1000000 on a 200-byte reader throws MARSHAL.
            if (len < 0 || len > reader.getSize()){
                throw new MARSHAL("Encountered malformed request while reading reply message (1)",
                                  1229126026,
                                  CompletionStatus.COMPLETED_NO);
            }

            com.ibm.rmi.ServiceContext[] array = new com.ibm.rmi.ServiceContext[len];
            for (int i=0; i<array.length; i++) {
                array[i] = new com.ibm.rmi.ServiceContext();
                array[i].read(input);
            }
            setServiceContextList(array);

            // Pre-1.2 order: contexts first, then request id and status, matching write.
            requestId = input.read_long();
            status = input.read_long();
        } else { //GIOP 1.2 processing

                //The request id is only read here when reading from a CDRInputHandler
                if (input instanceof CDRInputHandler) requestId = input.read_long();

                // Status constants are compared against this raw long.
                status = input.read_long();

        	//LOCATION_FORWARD_PERM is handled as LOCATION_FORWARD
        	if (status == LOCATION_FORWARD_PERM) status = LOCATION_FORWARD;

                com.ibm.rmi.ServiceContext[] array = null;
                try {
                    // Here a bad count is caught only when the allocation itself fails, with a
                    // negative size or exhausted memory, and is then reported as MARSHAL.
                    array = new com.ibm.rmi.ServiceContext[input.read_long()];
                } catch (OutOfMemoryError | NegativeArraySizeException e) {
                    throw new MARSHAL("Encountered malformed request while reading reply message (2)",
                                      1229126027,
                                      CompletionStatus.COMPLETED_NO);
                }
                for (int i=0; i<array.length; i++) {
                    array[i] = new com.ibm.rmi.ServiceContext();
                    array[i].read(input);
                }
                setServiceContextList(array);
                // If body bytes remain, the reader skips padding to the next 8-byte boundary so
                // the body offset recorded below is aligned.
                if (!reader.isAtEnd()) {
		    // read through the padding
                    reader.alignAndCheck(Aligner.EIGHT, 8, 0);				     
		}		   
        }

        if (status == SYSTEM_EXCEPTION) {
            // The system exception body holds a repository id string, converted here to a Java
            // class name, then the minor code and the completion status.
            exClassName = Utility.classNameOf(input.read_string());
            minorCode   = input.read_long();

            int completed = input.read_long();

            // Wire values 0, 1 and 2 map to YES, NO and MAYBE; any other value throws INTERNAL.
            switch(completed){
                case 0: completionStatus = CompletionStatus.COMPLETED_YES; break;
                case 1: completionStatus = CompletionStatus.COMPLETED_NO; break;
                case 2: completionStatus = CompletionStatus.COMPLETED_MAYBE; break;
                default:
                    throw new org.omg.CORBA.INTERNAL(
                              "BAD completion status: "+completed,
                              1229125015,
                              org.omg.CORBA.CompletionStatus.COMPLETED_MAYBE);
            }

        } else if (status == USER_EXCEPTION) {
            // exceptionId is kept even when its class cannot be resolved; in that case exClassName
            // is left unchanged and the ClassNotFoundException is only logged.
            exceptionId = reader.peekUserExceptionId();
            try {
                RepositoryId repId = RepositoryId.get(exceptionId);
                Class exClass = repId.getClassFromType();
                exClassName = exClass.getName();
            } catch (ClassNotFoundException ex) {
                Trc.info(ex, CLASS, "read:581");
            }
        } else if (status == LOCATION_FORWARD){
            // A fresh IOR tied to the reader's ORB is created and then filled from the stream.
            ior = com.ibm.CORBA.iiop.ORB.createIOR((com.ibm.CORBA.iiop.ORB)reader.getOrb());
            ior.read(input);
        } else if (status == NEEDS_ADDRESSING_MODE) {
            addressingDisposition = input.read_short();
            // Set only here and in readExternal; it is never reset to false.
            needsReAddressing = true;
        }
        
        // The offset after the header and any status-specific fields becomes the body start used
        // by createMessageContext.
        setBodyOffset( reader.get_offset() );
        if (ORBRas.isTrcLogging) { 
            ORBRas.orbTrcLogger.trace(4112L,
                                       this,
                                       "read:604" ,
                                       this+" bodyOffset ="+bodyOffset);
        }
    }

     //--Externalizable interface methods--
     
    public void writeExternal(java.io.ObjectOutput out)
		throws java.io.IOException
	{
                // Field order must match readExternal exactly: base fields, contexts, status, then
                // the fields for that status.
                super.writeExternal(out);
                out.writeObject(serviceContexts);
                out.writeInt(status);

                if (status == SYSTEM_EXCEPTION){
                        out.writeObject(exClassName);
                	out.writeInt(minorCode);
                	out.writeObject(completionStatus);
		}else if (status == USER_EXCEPTION){
                        out.writeObject(exceptionId);
		} else if (status == LOCATION_FORWARD){
   		   // Only the fields needed for the given status are written; for other statuses nothing
   		   // follows the status int.
   		   writeIOR(out, ior);
		} else if (status == NEEDS_ADDRESSING_MODE){
		   out.writeShort(addressingDisposition);
		}  
	}	
	
	
    public void readExternal(java.io.ObjectInput in)
		throws java.io.IOException, ClassNotFoundException
	{
                super.readExternal(in);
                // The deserialized list replaces the current one.
                serviceContexts = (ServiceContextList)in.readObject();
                status = in.readInt();
                
                if (status == SYSTEM_EXCEPTION){
                	exClassName = (String)in.readObject();
                	minorCode = in.readInt();
                	completionStatus = (CompletionStatus)in.readObject();
                } else if (status == USER_EXCEPTION){
                        // For user exceptions only the repository id is restored; exClassName is
                        // not serialized for this status.
                        exceptionId = (String)in.readObject();
		} else if (status == LOCATION_FORWARD){
     		   ior = readIOR(in);
		} else if (status == NEEDS_ADDRESSING_MODE){
		   addressingDisposition = in.readShort();
		   // needsReAddressing is not serialized; it is derived from the status, as read does.
		   needsReAddressing = true;
		}
	}
	
}
