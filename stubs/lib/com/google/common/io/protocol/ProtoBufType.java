// Stand-in for the protocol-buffer message type of the maker's protocol library: a named
// schema of tagged fields, written from the app's callers.
package com.google.common.io.protocol;

import java.util.HashMap;
import java.util.Map;

/**
 * The schema of one message: for each tag, the field's value type, whether it repeats, and its
 * data (the nested type of a message field, or the default value of a scalar field).
 */
public class ProtoBufType {

    /** Answered by {@link #getType} for a tag that the type does not declare. */
    public static final int TYPE_UNDEFINED = 16;
    public static final int TYPE_INT32 = 17;
    public static final int TYPE_INT64 = 18;
    public static final int TYPE_BOOL = 19;
    public static final int TYPE_STRING = 20;
    public static final int TYPE_BYTES = 21;
    /** A nested message whose type belongs to this field alone. */
    public static final int TYPE_GROUP = 26;
    /** A nested message of a type that is declared and named elsewhere. */
    public static final int TYPE_MESSAGE = 27;

    public static final int OPTIONAL = 0;
    public static final int REPEATED = 1;

    private final String mName;
    private final Map<Integer, int[]> mFields = new HashMap<Integer, int[]>();
    private final Map<Integer, Object> mData = new HashMap<Integer, Object>();

    public ProtoBufType(String name) {
        mName = name;
    }

    /**
     * Declares a field.
     *
     * @param repeat OPTIONAL or REPEATED
     * @param type one of the TYPE_ constants
     * @param tag the field number
     * @param data the nested ProtoBufType of a message field, or a scalar's default (may be null)
     * @return this type, so declarations chain
     */
    public ProtoBufType addElement(int repeat, int type, int tag, Object data) {
        mFields.put(tag, new int[] {type, repeat});
        if (data != null) {
            mData.put(tag, data);
        }
        return this;
    }

    /** The value type of a field, or TYPE_UNDEFINED when the tag is not declared. */
    public int getType(int tag) {
        int[] field = mFields.get(tag);
        return field == null ? TYPE_UNDEFINED : field[0];
    }

    /** The nested type of a message field, or the default value of a scalar field. */
    public Object getData(int tag) {
        return mData.get(tag);
    }

    @Override
    public String toString() {
        return mName;
    }
}
