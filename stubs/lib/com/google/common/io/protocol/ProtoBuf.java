// Stand-in for the protocol-buffer message of the maker's protocol library: the protocol-buffer
// wire format for real, written from the app's callers.
package com.google.common.io.protocol;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * One message: values kept by tag, in the order they were added. Nested messages are kept by
 * reference and encoded when the message is written; fields go out in ascending tag order, so the
 * same content gives the same bytes.
 */
public class ProtoBuf {

    private static final int WIRE_VARINT = 0;
    private static final int WIRE_FIXED64 = 1;
    private static final int WIRE_LENGTH = 2;
    private static final int WIRE_START_GROUP = 3;
    private static final int WIRE_END_GROUP = 4;
    private static final int WIRE_FIXED32 = 5;

    private final ProtoBufType mType;
    private final Map<Integer, List<Object>> mValues = new TreeMap<Integer, List<Object>>();

    public ProtoBuf(ProtoBufType type) {
        mType = type;
    }

    public ProtoBufType getType() {
        return mType;
    }

    public boolean has(int tag) {
        return getCount(tag) > 0;
    }

    public int getCount(int tag) {
        List<Object> values = mValues.get(tag);
        return values == null ? 0 : values.size();
    }

    /** A new, empty message of the nested type declared for the tag; it is not attached. */
    public ProtoBuf createGroup(int tag) {
        return new ProtoBuf((ProtoBufType) mType.getData(tag));
    }

    public String getString(int tag) {
        return has(tag) ? getString(tag, 0) : (String) getDefault(tag);
    }

    public String getString(int tag, int idx) {
        Object value = get(tag, idx);
        return value instanceof byte[] ? new String((byte[]) value, StandardCharsets.UTF_8)
                : (String) value;
    }

    public int getInt(int tag) {
        return (int) getLong(tag);
    }

    public int getInt(int tag, int idx) {
        return (int) toLong(get(tag, idx));
    }

    public long getLong(int tag) {
        return has(tag) ? toLong(get(tag, 0)) : toLong(getDefault(tag));
    }

    public boolean getBool(int tag) {
        return getLong(tag) != 0;
    }

    public byte[] getBytes(int tag) {
        if (!has(tag)) {
            return null;
        }
        Object value = get(tag, 0);
        return value instanceof String ? ((String) value).getBytes(StandardCharsets.UTF_8)
                : (byte[]) value;
    }

    public ProtoBuf getProtoBuf(int tag) {
        return has(tag) ? getProtoBuf(tag, 0) : null;
    }

    public ProtoBuf getProtoBuf(int tag, int idx) {
        return (ProtoBuf) get(tag, idx);
    }

    public void setString(int tag, String value) {
        set(tag, value);
    }

    public void setInt(int tag, int value) {
        set(tag, Long.valueOf(value));
    }

    public void setLong(int tag, long value) {
        set(tag, Long.valueOf(value));
    }

    public void setBool(int tag, boolean value) {
        set(tag, Boolean.valueOf(value));
    }

    public void setBytes(int tag, byte[] value) {
        set(tag, value);
    }

    public void setProtoBuf(int tag, ProtoBuf value) {
        set(tag, value);
    }

    public void addString(int tag, String value) {
        add(tag, value);
    }

    public void addProtoBuf(int tag, ProtoBuf value) {
        add(tag, value);
    }

    /** Removes one value of the tag. */
    public void remove(int tag, int idx) {
        get(tag, idx);
        List<Object> values = mValues.get(tag);
        values.remove(idx);
        if (values.isEmpty()) {
            mValues.remove(tag);
        }
    }

    /** Reads a whole message from the bytes, adding its fields to this one. */
    public ProtoBuf parse(byte[] data) throws IOException {
        return parse(new ByteArrayInputStream(data));
    }

    /** Reads a message from the stream up to its end, adding its fields to this one. */
    public ProtoBuf parse(InputStream in) throws IOException {
        if (mType == null) {
            throw new IOException("no message type to parse with");
        }
        readFields(in, -1);
        return this;
    }

    public void outputTo(OutputStream out) throws IOException {
        out.write(toByteArray());
    }

    public byte[] toByteArray() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Map.Entry<Integer, List<Object>> entry : mValues.entrySet()) {
            int tag = entry.getKey();
            for (Object value : entry.getValue()) {
                if (value instanceof String || value instanceof byte[]
                        || value instanceof ProtoBuf) {
                    byte[] bytes = value instanceof String
                            ? ((String) value).getBytes(StandardCharsets.UTF_8)
                            : value instanceof byte[] ? (byte[]) value
                            : ((ProtoBuf) value).toByteArray();
                    // Every nested message, including one declared TYPE_GROUP, is always written
                    // here as a length-delimited field, whereas the maker's library writes a group
                    // between a start-group key and an end-group key.
                    writeVarint(out, (tag << 3) | WIRE_LENGTH);
                    writeVarint(out, bytes.length);
                    out.write(bytes);
                } else {
                    // Every value that is not a string, byte array or message goes out here as a
                    // varint whatever its declared type, so fixed32 and fixed64 fields get other
                    // bytes than in the maker's library, which picks the wire type from the tag's
                    // declared type.
                    writeVarint(out, (tag << 3) | WIRE_VARINT);
                    writeVarint(out, toLong(value));
                }
            }
        }
        return out.toByteArray();
    }

    /** The encoded size of the message in bytes. */
    public int getDataSize() throws IOException {
        return toByteArray().length;
    }

    private Object get(int tag, int idx) {
        List<Object> values = mValues.get(tag);
        if (values == null || idx < 0 || idx >= values.size()) {
            throw new ArrayIndexOutOfBoundsException("tag " + tag + " has no value " + idx);
        }
        return values.get(idx);
    }

    private Object getDefault(int tag) {
        return mType == null ? null : mType.getData(tag);
    }

    private void set(int tag, Object value) {
        mValues.remove(tag);
        if (value != null) {
            add(tag, value);
        }
    }

    private void add(int tag, Object value) {
        List<Object> values = mValues.get(tag);
        if (values == null) {
            values = new ArrayList<Object>();
            mValues.put(tag, values);
        }
        values.add(value);
    }

    private static long toLong(Object value) {
        if (value instanceof Boolean) {
            return ((Boolean) value) ? 1 : 0;
        }
        return value == null ? 0 : ((Number) value).longValue();
    }

    /** Reads fields until the end of the stream, or until the end of the group endTag. */
    private void readFields(InputStream in, int endTag) throws IOException {
        while (true) {
            int first = in.read();
            if (first < 0) {
                if (endTag >= 0) {
                    throw new EOFException("group " + endTag + " not ended");
                }
                return;
            }
            long key = readVarint(in, first);
            int tag = (int) (key >>> 3);
            int wire = (int) (key & 7);
            int type = mType.getType(tag);
            switch (wire) {
                case WIRE_VARINT:
                    keep(tag, type, Long.valueOf(readVarint(in, in.read())));
                    break;
                case WIRE_FIXED64:
                    keep(tag, type, Long.valueOf(readFixed(in, 8)));
                    break;
                case WIRE_FIXED32:
                    keep(tag, type, Long.valueOf(readFixed(in, 4)));
                    break;
                case WIRE_LENGTH:
                    long length = readVarint(in, in.read());
                    if (length < 0 || length > Integer.MAX_VALUE) {
                        throw new IOException("bad length " + length);
                    }
                    byte[] bytes = readBytes(in, (int) length);
                    if (type == ProtoBufType.TYPE_GROUP || type == ProtoBufType.TYPE_MESSAGE) {
                        keep(tag, type, createGroup(tag).parse(bytes));
                    } else if (type == ProtoBufType.TYPE_STRING) {
                        keep(tag, type, new String(bytes, StandardCharsets.UTF_8));
                    } else {
                        keep(tag, type, bytes);
                    }
                    break;
                case WIRE_START_GROUP:
                    ProtoBuf group = new ProtoBuf(type == ProtoBufType.TYPE_GROUP
                            || type == ProtoBufType.TYPE_MESSAGE
                            ? (ProtoBufType) mType.getData(tag) : new ProtoBufType("unknown"));
                    group.readFields(in, tag);
                    keep(tag, type, group);
                    break;
                case WIRE_END_GROUP:
                    if (tag != endTag) {
                        throw new IOException("unexpected end of group " + tag);
                    }
                    return;
                default:
                    throw new IOException("bad wire type " + wire);
            }
        }
    }

    /** Keeps a parsed value of a declared tag; values of unknown tags are skipped. */
    private void keep(int tag, int type, Object value) {
        if (type != ProtoBufType.TYPE_UNDEFINED) {
            add(tag, value);
        }
    }

    private static long readVarint(InputStream in, int first) throws IOException {
        long result = 0;
        int shift = 0;
        int b = first;
        while (true) {
            if (b < 0) {
                throw new EOFException("truncated varint");
            }
            if (shift >= 64) {
                throw new IOException("varint too long");
            }
            result |= (long) (b & 0x7f) << shift;
            if ((b & 0x80) == 0) {
                return result;
            }
            shift += 7;
            b = in.read();
        }
    }

    private static long readFixed(InputStream in, int size) throws IOException {
        byte[] bytes = readBytes(in, size);
        long result = 0;
        for (int i = size - 1; i >= 0; i--) {
            result = (result << 8) | (bytes[i] & 0xff);
        }
        return result;
    }

    private static byte[] readBytes(InputStream in, int length) throws IOException {
        byte[] bytes = new byte[length];
        int read = 0;
        while (read < length) {
            int n = in.read(bytes, read, length - read);
            if (n < 0) {
                throw new EOFException("truncated field");
            }
            read += n;
        }
        return bytes;
    }

    private static void writeVarint(OutputStream out, long value) throws IOException {
        while ((value & ~0x7fL) != 0) {
            out.write((int) ((value & 0x7f) | 0x80));
            value >>>= 7;
        }
        out.write((int) value);
    }
}
