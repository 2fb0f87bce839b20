/*
 * Immutable implementation of Result that also carries an expiry time, an Info, an index and a
 * size.
 */
package app.piggy.sync;

public class Response implements Result {
    public final long expiry;
    public final Info info;
    public final State state;
    public final Flag flag;
    public final int index;
    public final int size;
    public Response(long expiry, Info info, State state, Flag flag, int index, int size) {
        this.expiry = expiry;
        this.info = info;
        this.state = state;
        this.flag = flag;
        this.index = index;
        this.size = size;
    }
    @Override
    public State getState() {
        return state;
    }
    @Override
    public Flag getFlag() {
        return flag;
    }
    public Info getInfo() {
        return info;
    }
    public long getExpiry() {
        return expiry;
    }
    /**
     * Expiry is strict: with expiry 1000, a time of 1000 is not expired and 1001 is.
     */
    public boolean isExpired(long epochMilli) {
        return expiry < epochMilli;
    }
}
