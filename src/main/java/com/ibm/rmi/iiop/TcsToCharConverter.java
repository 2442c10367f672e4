package com.ibm.rmi.iiop;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.omg.CORBA.CODESET_INCOMPATIBLE;
import org.omg.CORBA.CompletionStatus;

/**
 * Converts characters of a transmission code set to Java chars.
 * 
 * Byte-oriented code sets (char data) convert whole octet strings. The wide code sets (wchar
 * data) hold two octets per unit; the reader assembles the units in the order that
 * needToSwap gives and then hands them to convertFromChar.
 */
public final class TcsToCharConverter {

    private static final TcsToCharConverter ISO8859_1 = new TcsToCharConverter(StandardCharsets.ISO_8859_1, true, 1, false);
    private static final TcsToCharConverter UTF8 = new TcsToCharConverter(StandardCharsets.UTF_8, true, 6, false);
    private static final TcsToCharConverter UCS2 = new TcsToCharConverter(StandardCharsets.UTF_16BE, false, 2, false);
    private static final TcsToCharConverter UTF16 = new TcsToCharConverter(StandardCharsets.UTF_16, false, 4, true);

    private final Charset charset;
    private final boolean byteOriented;
    private final int maxBytesPerChar;
    private final boolean byteOrderMark;

    private TcsToCharConverter(Charset charset, boolean byteOriented, int maxBytesPerChar, boolean byteOrderMark) {
        this.charset = charset;
        this.byteOriented = byteOriented;
        this.maxBytesPerChar = maxBytesPerChar;
        this.byteOrderMark = byteOrderMark;
    }

    /**
     * The converter of a code set: ISO 8859-1 0x00010001, UTF-8 0x05010001, UCS-2 0x00010100,
     * UTF-16 0x00010109.
     */
    public static TcsToCharConverter getConverter(int codeSetId) {
        switch (codeSetId) {
            case 0x00010001:
                return ISO8859_1;
            case 0x05010001:
                return UTF8;
            case 0x00010100:
                return UCS2;
            case 0x00010109:
                return UTF16;
            default:
                throw new CODESET_INCOMPATIBLE("Unsupported code set 0x" + Integer.toHexString(codeSetId),
                                1229125044, CompletionStatus.COMPLETED_NO);
        }
    }

    public boolean isByteOriented() {
        return byteOriented;
    }

    public int getMaxBytesPerChar() {
        return maxBytesPerChar;
    }

    public char[] convertFromByte(byte[] bytes) {
        return new String(bytes, charset).toCharArray();
    }

    /**
     * Whether the two octets of a unit come low byte first: the units are in the byte order
     * of the stream.
     */
    public boolean needToSwap(boolean littleEndian) {
        return littleEndian;
    }

    /**
     * Converts units assembled in the byte order of the stream. In UTF-16 a leading byte-order
     * mark decides the order and is dropped: read as 0xFFFE it says the units are in the
     * other order than the stream's, so their bytes are swapped.
     */
    public char[] convertFromChar(char[] chars, boolean littleEndian) {
        if (!byteOrderMark || chars.length == 0 || (chars[0] != 0xFEFF && chars[0] != 0xFFFE)) {
            return chars;
        }
        boolean swap = chars[0] == 0xFFFE;
        char[] result = new char[chars.length - 1];
        for (int i = 0; i < result.length; i++) {
            result[i] = swap ? Character.reverseBytes(chars[i + 1]) : chars[i + 1];
        }
        return result;
    }
}
