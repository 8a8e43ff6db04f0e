/*
 * Final LunarUtil subclass that wraps a byte array and supplies its empty body from ByteUtil.
 */
package app.payload;

public final class EmptyPayloadRequest extends LunarUtil {
    public EmptyPayloadRequest(byte[] bytes) {
        super(bytes);
    }

    @Override
    public final byte[] getEmptyBody() {
        return ByteUtil.toBytes("");
    }

    public EmptyPayloadRequest(byte[] bytes, int flags) {
        super(bytes);
    }
}
