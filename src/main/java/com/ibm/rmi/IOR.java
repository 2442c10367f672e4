package com.ibm.rmi;

import com.ibm.rmi.iiop.CDRInputStream;
import com.ibm.rmi.iiop.CDRWriter;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.portable.InputStream;

/**
 * An interoperable object reference: the type id and the tagged profiles. Each profile's data is
 * kept as read; the IIOP profile is parsed.
 */
public class IOR implements com.ibm.CORBA.iiop.IOR {

    /** The tag of the IIOP profile. */
    public static final int TAG_INTERNET_IOP = 0;

    private static final String PREFIX = "IOR:";
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private final ORB orb;
    private String typeId = "";
    private int[] profileTags = new int[0];
    private byte[][] profileData = new byte[0][];
    private Profile profile;

    public IOR(ORB orb) {
        this.orb = orb;
    }

    /**
     * Parses a stringified IOR (<code>IOR:</code> and the hex of its encapsulation).
     */
    public IOR(ORB orb, String stringified) {
        this(orb);
        if (!stringified.startsWith(PREFIX) || stringified.length() % 2 != 0) {
            throw new BAD_PARAM("Not a stringified IOR: " + stringified, 1330446345,
                            CompletionStatus.COMPLETED_NO);
        }
        byte[] bytes = new byte[(stringified.length() - PREFIX.length()) / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = Character.digit(stringified.charAt(PREFIX.length() + 2 * i), 16);
            int low = Character.digit(stringified.charAt(PREFIX.length() + 2 * i + 1), 16);
            if (high < 0 || low < 0) {
                throw new BAD_PARAM("Not a stringified IOR: " + stringified, 1330446345,
                                CompletionStatus.COMPLETED_NO);
            }
            bytes[i] = (byte) ((high << 4) | low);
        }
        CDRInputStream in = new CDRInputStream(orb, bytes, bytes.length);
        in.consumeEndian();
        read(in);
    }

    /**
     * Reads the type id and the tagged profiles.
     */
    public void read(InputStream in) {
        typeId = in.read_string();
        int count = in.read_ulong();
        profileTags = new int[count];
        profileData = new byte[count][];
        for (int i = 0; i < count; i++) {
            profileTags[i] = in.read_ulong();
            profileData[i] = Profile.readOctets(in);
            if (profileTags[i] == TAG_INTERNET_IOP && profile == null) {
                profile = new Profile(orb, profileData[i]);
            }
        }
    }

    /**
     * A nil reference has no profiles.
     */
    public boolean is_nil() {
        return profileTags.length == 0;
    }

    /**
     * Returns the IIOP profile, or null.
     */
    public Profile getProfile() {
        return profile;
    }

    public String getTypeId() {
        return typeId;
    }

    public String getCodebase() {
        return profile == null ? null : profile.getCodebase();
    }

    /**
     * Returns <code>IOR:</code> and the hex of the big-endian encapsulation of this IOR.
     */
    public String stringify() {
        CDRWriter writer = new CDRWriter();
        writer.write_octet((byte) 0);
        writer.write_string(typeId);
        writer.write_ulong(profileTags.length);
        for (int i = 0; i < profileTags.length; i++) {
            writer.write_ulong(profileTags[i]);
            writer.write_ulong(profileData[i].length);
            writer.write_octet_array(profileData[i], 0, profileData[i].length);
        }
        byte[] bytes = writer.getByteBuffer().getBytes();
        StringBuilder sb = new StringBuilder(PREFIX);
        for (int i = 0; i < bytes.length; i++) {
            sb.append(HEX[(bytes[i] >> 4) & 0xf]).append(HEX[bytes[i] & 0xf]);
        }
        return sb.toString();
    }
}
