/*
 * Decodes CORBA TypeCodes from a CDRReader and answers the TypeCode queries about them.
 * readTypeCode registers each new TypeCode at the position of its kind field before reading its
 * parameters, so an indirection to that position resolves even from inside the type itself. Bit
 * sets of kinds decide which parameters are read and which accessors are allowed; any other
 * accessor throws BadKind. equal and equivalent share one recursive comparison that records the
 * pairs it is comparing, and get_compact_typecode copies the type graph through an identity map;
 * both keep recursive types from looping.
 */
package com.ibm.rmi.corba;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.omg.CORBA.Any;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.TypeCodePackage.BadKind;
import org.omg.CORBA.TypeCodePackage.Bounds;
import org.omg.CORBA.portable.OutputStream;

import com.ibm.rmi.iiop.CDRReader;

/**
 * A TypeCode read from its CDR encoding. Complex kinds read their encapsulation in place, so
 * that every TypeCode is registered at its position in the stream and indirections (recursive
 * types) resolve to it.
 */
public class TypeCodeImpl extends TypeCode implements Cloneable {

    /* tk_local_interface has no constant in TCKind */
    private static final TCKind TK_LOCAL_INTERFACE = new TCKind(33) {};

    /* kinds that have an id and a name */
    private static final long NAMED = bits(TCKind._tk_objref, TCKind._tk_struct,
                    TCKind._tk_union, TCKind._tk_enum, TCKind._tk_alias, TCKind._tk_except,
                    TCKind._tk_value, TCKind._tk_value_box, TCKind._tk_native,
                    TCKind._tk_abstract_interface, 33);

    /* kinds that have members, and those whose members have types */
    private static final long MEMBERS = bits(TCKind._tk_struct, TCKind._tk_union,
                    TCKind._tk_enum, TCKind._tk_except, TCKind._tk_value);
    /**
     * Enum members have names but no types, so enum is the only member kind left out here.
     */
    private static final long TYPED = MEMBERS & ~bits(TCKind._tk_enum);

    /* kinds with a length (bound) and with a content type */
    private static final long LENGTH = bits(TCKind._tk_string, TCKind._tk_wstring,
                    TCKind._tk_sequence, TCKind._tk_array);
    private static final long CONTENT = bits(TCKind._tk_sequence, TCKind._tk_array,
                    TCKind._tk_alias, TCKind._tk_value_box);

    /* kinds whose parameters are in an encapsulation */
    private static final long ENCAPSULATED = NAMED | bits(TCKind._tk_sequence, TCKind._tk_array);

    private int kind;
    private String id;
    private String name;
    private String[] memberNames;
    private TypeCode[] memberTypes;
    private Any[] labels;
    private short[] visibility;
    /* content type, discriminator type or concrete base type */
    private TypeCode content;
    /**
     * Stays -1 unless a union reads its default index, so readMembers gives no member the default
     * label.
     */
    private int defaultIndex = -1;
    /* bound, length or fixed digits */
    private int length;
    /* fixed scale or value type modifier */
    private short modifier;

    private TypeCodeImpl(int kind) {
        this.kind = kind;
    }

    /**
     * Sets bit k for each kind k; kinds run from 0 to 33, so they fit in a long. For example,
     * bits(16) is 1L << 16, the union bit.
     */
    private static long bits(int... kinds) {
        long b = 0;
        for (int k : kinds) {
            b |= 1L << k;
        }
        return b;
    }

    /**
     * Reads a TypeCode, its kind first.
     */
    public static TypeCodeImpl readTypeCode(CDRReader in, TypeCodeImpl enclosing) {
        return readTypeCode(in, in.read_long(), enclosing);
    }

    /**
     * Reads a TypeCode whose kind has already been read.
     */
    public static TypeCodeImpl readTypeCode(CDRReader in, int kind, TypeCodeImpl enclosing) {
        // The kind long is already consumed, so the TypeCode starts 4 bytes back; indirections
        // point to this kind field. Callers of this overload must have read the kind just before.
        int pos = in.get_offset() - 4;
        // A kind of -1 (0xffffffff) marks an indirection: the next long is an offset measured from
        // its own position.
        if (kind == 0xffffffff) {
            int offset = in.get_offset();
            // Example: the offset long at position 40 holding -24 points to position 16, which
            // must be where an earlier TypeCode's kind was registered.
            TypeCodeImpl tc = in.getTypeAtPosition(offset + in.read_long());
            if (tc == null) {
                throw new MARSHAL("Unresolved TypeCode indirection", 1229125858,
                                CompletionStatus.COMPLETED_NO);
            }
            return tc;
        }
        // Rejecting other values also keeps every later 1L << kind shift within the 34 kind bits.
        if (kind < 0 || kind > 33) {
            throw new MARSHAL("Invalid TypeCode kind " + kind, 1229125858,
                            CompletionStatus.COMPLETED_NO);
        }
        TypeCodeImpl tc = new TypeCodeImpl(kind);
        // Registered before its parameters are read, so a member that refers back to this type
        // gets this partly filled object.
        in.addTypeAtPosition(tc, pos);
        if (kind == TCKind._tk_string || kind == TCKind._tk_wstring) {
            tc.length = in.read_long();
        } else if (kind == TCKind._tk_fixed) {
            tc.length = in.read_short();
            tc.modifier = in.read_short();
        }
        // Simple kinds, including string, wstring and fixed, have no encapsulation and are
        // complete at this point.
        if ((ENCAPSULATED & (1L << kind)) == 0) {
            return tc;
        }

        /* encapsulation: length, its own byte order, then the parameters */
        in.read_long();
        // The encapsulation length is skipped because the parameters are read in place. base is
        // where the encapsulation begins, the origin for aligning 8-byte union labels.
        int base = in.get_offset();
        // The encapsulation's own byte-order octet can switch the reader's order, so the enclosing
        // order is saved and restored once the parameters are read.
        boolean saved = in.littleEndian;
        in.consumeEndian();
        // Sequences and arrays have no id or name: just the element type and then the bound.
        if (kind == TCKind._tk_sequence || kind == TCKind._tk_array) {
            tc.content = readTypeCode(in, tc);
            tc.length = in.read_long();
        } else {
            tc.id = in.read_string();
            tc.name = in.read_string();
        }
        // Objref, native, abstract and local interfaces stop after id and name, since no case
        // matches them.
        switch (kind) {
            case TCKind._tk_alias:
            case TCKind._tk_value_box:
                tc.content = readTypeCode(in, tc);
                break;
            case TCKind._tk_union:
                tc.content = readTypeCode(in, tc);
                // Union: the discriminator type and default index are set before falling through,
                // because readMembers needs both to read the labels.
                tc.defaultIndex = in.read_long();
                // fall through
            case TCKind._tk_struct:
            case TCKind._tk_except:
            case TCKind._tk_enum:
                tc.readMembers(in, base);
                break;
            case TCKind._tk_value:
                tc.modifier = in.read_short();
                TypeCodeImpl concrete = readTypeCode(in, tc);
                /* no concrete base type: tk_null in CDR, a null reference here */
                tc.content = concrete.kind == TCKind._tk_null ? null : concrete;
                tc.readMembers(in, base);
                break;
        }
        in.littleEndian = saved;
        in.setEndian(saved);
        return tc;
    }

    /**
     * Reads the member count and then, for each member, its label (unions only), name, type (all
     * but enums) and visibility (value types only), in that order.
     */
    private void readMembers(CDRReader in, int base) {
        int n = in.read_long();
        memberNames = new String[n];
        if (kind != TCKind._tk_enum) {
            memberTypes = new TypeCode[n];
        }
        if (kind == TCKind._tk_union) {
            labels = new Any[n];
        } else if (kind == TCKind._tk_value) {
            visibility = new short[n];
        }
        for (int i = 0; i < n; i++) {
            if (labels != null) {
                // The member at defaultIndex has the placeholder octet instead of a discriminator
                // value.
                labels[i] = readLabel(in, i == defaultIndex, base);
            }
            memberNames[i] = in.read_string();
            if (memberTypes != null) {
                memberTypes[i] = readTypeCode(in, this);
            }
            if (visibility != null) {
                visibility[i] = in.read_short();
            }
        }
    }

    /*
     * A union label: a value of the discriminator type (the octet 0 for the default member).
     * 8-byte values are aligned relative to the start of the encapsulation.
     */
    private Any readLabel(CDRReader in, boolean isDefault, int base) {
        Any label = in.getORB().create_any();
        if (isDefault) {
            label.insert_octet(in.read_octet());
            return label;
        }
        // The label value is written to a scratch stream and read back below with the declared
        // discriminator type, so the any carries that type even when it is an alias.
        OutputStream out = label.create_output_stream();
        TypeCodeImpl disc = (TypeCodeImpl) content;
        // Only the underlying kind decides how many bytes the label takes, so aliases are
        // unwrapped.
        while (disc.kind == TCKind._tk_alias) {
            disc = (TypeCodeImpl) disc.content;
        }
        switch (disc.kind) {
            case TCKind._tk_short:
            case TCKind._tk_ushort:
                out.write_short(in.read_short());
                break;
            case TCKind._tk_long:
            case TCKind._tk_ulong:
            // Enum discriminators travel as a ulong.
            case TCKind._tk_enum:
                out.write_long(in.read_long());
                break;
            case TCKind._tk_longlong:
            case TCKind._tk_ulonglong:
                in.alignAndCheck(4, 0);
                // After 4-byte alignment, the offset from base is a multiple of 4; if it is not
                // also a multiple of 8, 4 padding bytes are skipped. Example: base 100 and offset
                // 104 give 4, so reading moves to 108.
                if (((in.get_offset() - base) & 4) != 0) {
                    in.read_long();
                }
                out.write_longlong(in.read_longlong_from_long());
                break;
            case TCKind._tk_boolean:
                out.write_boolean(in.read_boolean());
                break;
            case TCKind._tk_char:
                out.write_char(in.read_char());
                break;
            case TCKind._tk_wchar:
                out.write_wchar(in.read_wchar());
                break;
            default:
                // Other discriminator kinds, such as octet or float, are rejected.
                throw new MARSHAL("Invalid union discriminator kind " + disc.kind,
                                1229125858, CompletionStatus.COMPLETED_NO);
        }
        label.read_value(out.create_input_stream(), content);
        return label;
    }

    private void need(long kinds) throws BadKind {
        if ((kinds & (1L << kind)) == 0) {
            throw new BadKind();
        }
    }

    /**
     * The kind is checked first, so memberNames exists before the index is tested against it.
     */
    private void need(long kinds, int index) throws BadKind, Bounds {
        need(kinds);
        if (index < 0 || index >= memberNames.length) {
            throw new Bounds();
        }
    }

    public TCKind kind() {
        // Kind 33 is mapped to the private constant because TCKind provides none for it.
        return kind == 33 ? TK_LOCAL_INTERFACE : TCKind.from_int(kind);
    }

    public String id() throws BadKind {
        need(NAMED);
        return id;
    }

    public String name() throws BadKind {
        need(NAMED);
        return name;
    }

    public int member_count() throws BadKind {
        need(MEMBERS);
        return memberNames.length;
    }

    public String member_name(int index) throws BadKind, Bounds {
        need(MEMBERS, index);
        return memberNames[index];
    }

    public TypeCode member_type(int index) throws BadKind, Bounds {
        need(TYPED, index);
        return memberTypes[index];
    }

    public Any member_label(int index) throws BadKind, Bounds {
        need(bits(TCKind._tk_union), index);
        return labels[index];
    }

    public TypeCode discriminator_type() throws BadKind {
        need(bits(TCKind._tk_union));
        return content;
    }

    public int default_index() throws BadKind {
        need(bits(TCKind._tk_union));
        return defaultIndex;
    }

    public int length() throws BadKind {
        need(LENGTH);
        return length;
    }

    public TypeCode content_type() throws BadKind {
        need(CONTENT);
        return content;
    }

    public short fixed_digits() throws BadKind {
        need(bits(TCKind._tk_fixed));
        // The fixed digit count is kept in the length field.
        return (short) length;
    }

    public short fixed_scale() throws BadKind {
        need(bits(TCKind._tk_fixed));
        return modifier;
    }

    public short member_visibility(int index) throws BadKind, Bounds {
        need(bits(TCKind._tk_value), index);
        return visibility[index];
    }

    public short type_modifier() throws BadKind {
        need(bits(TCKind._tk_value));
        return modifier;
    }

    public TypeCode concrete_base_type() throws BadKind {
        need(bits(TCKind._tk_value));
        return content;
    }

    public boolean equal(TypeCode tc) {
        return same(this, tc, false, new ArrayList());
    }

    /**
     * Equal but for names and member names, with aliases resolved; named types with
     * repository ids on both sides are equivalent when their ids are.
     */
    public boolean equivalent(TypeCode tc) {
        return same(this, tc, true, new ArrayList());
    }

    /*
     * Compares two TypeCodes by kind and parameters. A pair that is already being compared
     * (a recursive type) counts as the same.
     */
    private static boolean same(TypeCode a, TypeCode b, boolean equiv, List seen) {
        // Both sides are null only when two value types both lack a concrete base type.
        if (a == null || b == null) {
            return a == b;
        }
        try {
            if (equiv) {
                // Only equivalent resolves aliases; equal compares an alias as its own kind.
                while (a.kind().value() == TCKind._tk_alias) {
                    a = a.content_type();
                }
                while (b.kind().value() == TCKind._tk_alias) {
                    b = b.content_type();
                }
            }
            int k = a.kind().value();
            if (k != b.kind().value()) {
                return false;
            }
            // seen holds pairs flat, a at even and b at odd indices, compared by identity. An
            // indirection returns the same object again, so a recursive type meets its pair and
            // stops.
            for (int i = 0; i < seen.size(); i += 2) {
                if (seen.get(i) == a && seen.get(i + 1) == b) {
                    return true;
                }
            }
            seen.add(a);
            seen.add(b);
            long bit = 1L << k;
            if ((bit & NAMED) != 0) {
                // In equivalent mode, ids on both sides decide the result. If either id is empty,
                // the comparison continues structurally and names are ignored.
                if (equiv && a.id().length() > 0 && b.id().length() > 0) {
                    return a.id().equals(b.id());
                }
                if (!equiv && !(a.id().equals(b.id()) && a.name().equals(b.name()))) {
                    return false;
                }
            }
            if ((bit & LENGTH) != 0 && a.length() != b.length()) {
                return false;
            }
            if (k == TCKind._tk_fixed) {
                return a.fixed_digits() == b.fixed_digits() && a.fixed_scale() == b.fixed_scale();
            }
            // Alias content is compared here only in equal mode, because equivalent has already
            // unwrapped aliases.
            if ((bit & CONTENT) != 0 && !same(a.content_type(), b.content_type(), equiv, seen)) {
                return false;
            }
            if (k == TCKind._tk_union && (a.default_index() != b.default_index()
                            || !same(a.discriminator_type(), b.discriminator_type(), equiv, seen))) {
                return false;
            }
            if (k == TCKind._tk_value && (a.type_modifier() != b.type_modifier()
                            || !same(a.concrete_base_type(), b.concrete_base_type(), equiv, seen))) {
                return false;
            }
            if ((bit & MEMBERS) == 0) {
                return true;
            }
            int n = a.member_count();
            if (n != b.member_count()) {
                return false;
            }
            for (int i = 0; i < n; i++) {
                // Member names count only for equal; labels are compared with Any.equal, and
                // visibility only for value types.
                if ((!equiv && !a.member_name(i).equals(b.member_name(i)))
                                || ((bit & TYPED) != 0
                                                && !same(a.member_type(i), b.member_type(i), equiv, seen))
                                || (k == TCKind._tk_union && !a.member_label(i).equal(b.member_label(i)))
                                || (k == TCKind._tk_value && a.member_visibility(i) != b.member_visibility(i))) {
                    return false;
                }
            }
            return true;
        } catch (BadKind | Bounds e) {
            // Raised only when a TypeCode from another implementation does not support a query its
            // kind should answer.
            return false;
        }
    }

    /**
     * This TypeCode without names and member names; aliases stay.
     */
    public TypeCode get_compact_typecode() {
        // Maps each original to its copy by identity, so a recursive type gets one copy per node
        // and the walk ends.
        return compact(new IdentityHashMap());
    }

    private TypeCodeImpl compact(Map done) {
        TypeCodeImpl tc = (TypeCodeImpl) done.get(this);
        if (tc != null) {
            return tc;
        }
        try {
            // A shallow clone keeps id, kind, bounds, labels and visibility; the arrays that
            // change below are replaced rather than edited.
            tc = (TypeCodeImpl) clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
        // Stored before recursing, so a member that refers back to this type finds the copy.
        done.put(this, tc);
        if (name != null) {
            // Only kinds that read a name have a non-null one; the id is kept.
            tc.name = "";
        }
        if (content != null) {
            tc.content = ((TypeCodeImpl) content).compact(done);
        }
        if (memberNames != null) {
            tc.memberNames = new String[memberNames.length];
            Arrays.fill(tc.memberNames, "");
        }
        if (memberTypes != null) {
            tc.memberTypes = new TypeCode[memberTypes.length];
            for (int i = 0; i < memberTypes.length; i++) {
                // Members are always TypeCodeImpl, because readTypeCode creates all of them.
                tc.memberTypes[i] = ((TypeCodeImpl) memberTypes[i]).compact(done);
            }
        }
        return tc;
    }
}
