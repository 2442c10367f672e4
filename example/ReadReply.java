/*
 * Parses the GIOP header by hand, hands the rest of the reply header to ReplyMessage, and prints
 * each field it reads. It then prints details that depend on the reply status, and wraps the same
 * bytes in a message context to show where the body starts. Every read goes through one
 * CDRInputStream, so each step starts where the previous one stopped. Any exception is caught, its
 * message printed, and the program exits with status 1.
 */
import com.ibm.CORBA.channel.giop.GIOPMessageContext;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.rmi.iiop.CDRInputStream;
import com.ibm.rmi.iiop.ReplyMessage;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import org.omg.CORBA.Any;
import org.omg.CORBA.ORB;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TCKind;

/**
 * Reads a GIOP Reply message (GIOP 1.0 to 1.2, either byte order) from the file named on the
 * command line and prints what it carries.
 */
public class ReadReply {

    public static void main(String[] args) throws Exception {
        Properties props = new Properties();
        props.put("org.omg.CORBA.ORBClass", "com.ibm.CORBA.iiop.ORB");
        // The ORBClass property selects the ORB implementation that ORB.init creates; the stream
        // below needs this ORB.
        ORB orb = ORB.init(args, props);
        try {
            // A missing argument or an unreadable file throws here inside the try, so it is
            // reported like a malformed message.
            byte[] bytes = Files.readAllBytes(Paths.get(args[0]));
            CDRInputStream in = new CDRInputStream(orb, bytes, bytes.length);

            /* The transport's part: the 12-byte GIOP header, and in GIOP 1.2 the request id. */
            if (in.read_long() != 0x47494f50) {
                // The first long of a GIOP message must equal this magic value; anything else
                // stops parsing before more bytes are read.
                throw new IllegalArgumentException("not a GIOP message");
            }
            byte major = in.read_octet();
            byte minor = in.read_octet();
            // The stream is given the version just read before any later field is decoded.
            in.setGIOPVersion(major, minor);
            // Bit 0 of the flags octet is the byte order (1 means little-endian); other bits are
            // ignored, so flags 0x03 still select little-endian.
            in.setEndian((in.read_octet() & 1) != 0);
            // The message type octet must be 1, the GIOP Reply type.
            if (in.read_octet() != 1) {
                throw new IllegalArgumentException("not a GIOP Reply");
            }
            System.out.println("GIOP " + major + "." + minor + ", message size " + in.read_long());
            // From GIOP 1.2 the request id sits in the header and is read here, ahead of
            // ReplyMessage.
            if (minor >= 2) {
                System.out.println("request id " + in.read_long());
            }

            ReplyMessage reply = new ReplyMessage(major, minor);
            // ReplyMessage reads on from the current stream position, and the body read below
            // continues from where it stops.
            reply.read(in);
            System.out.println("reply status " + reply.getReplyStatus());
            for (ServiceContext sc : reply.getServiceContextList()) {
                System.out.println("service context " + sc.getId());
            }

            switch (reply.getReplyStatus()) {
                case ReplyMessage.NO_EXCEPTION:
                    // For a normal reply, the body is read from the same stream as a
                    // self-describing any.
                    Any body = in.read_any();
                    TCKind kind = body.type().kind();
                    System.out.println("body: any of kind " + kind.value()
                                    + (kind == TCKind.tk_string ? ", \"" + body.extract_string() + "\"" : ""));
                    break;
                case ReplyMessage.USER_EXCEPTION:
                    System.out.println("user exception " + reply.getExceptionId() + ", "
                                    + reply.getUserException().getClass().getName());
                    break;
                case ReplyMessage.SYSTEM_EXCEPTION:
                    SystemException ex = reply.getSystemException();
                    System.out.println("system exception " + ex.getClass().getName() + ", minor "
                                    + ex.minor + ", " + ex.completed.value() + ", \"" + ex.getMessage() + "\"");
                    break;
                case ReplyMessage.LOCATION_FORWARD:
                    System.out.println("forward to " + reply.getIOR().getTypeId() + " at "
                                    + reply.getIOR().stringify());
                    break;
                case ReplyMessage.NEEDS_ADDRESSING_MODE:
                    System.out.println("addressing disposition " + reply.getAddressingDisposition());
                    break;
                default:
                    break;
            }

            /* The message and its buffers as handed on to the transport. */
            GIOPMessageContext context = reply.createMessageContext(
                            new WsByteBuffer[] { new WsByteBuffer(ByteBuffer.wrap(bytes)) });
            // The context's buffers hold the whole message, header included, and the body offset
            // marks where the body begins within them.
            System.out.println("body at offset " + context.getBodyOffset() + " of "
                            + context.getBuffers()[0].getWrappedByteBuffer().remaining() + " bytes");
        } catch (Exception e) {
            // All failures end here, whether from file access, the magic or type checks, or CDR
            // decoding.
            System.out.println("cannot read the reply: " + e.getMessage());
            System.exit(1);
        } finally {
            orb.destroy();
        }
    }
}
