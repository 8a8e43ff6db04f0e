/*
 * Final LunarUtil subclass that wraps a byte array and supplies its empty body from ByteUtil.
 */
package app.payload;

public final class EmptyPayloadResponse extends LunarUtil {
    public EmptyPayloadResponse(byte[] bytes) {
        super(bytes);
    }

    @Override
    public final byte[] getEmptyBody() {
        return ByteUtil.toBytes("");
    }

    public EmptyPayloadResponse(byte[] bytes, int flags) {
        super(bytes);
    }
}
