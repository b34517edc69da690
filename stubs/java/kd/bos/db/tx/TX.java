// Stand-in for the platform's transactions: a handle that can put the in-memory store back.
package kd.bos.db.tx;

public class TX {
    public static TXHandle required() {
        return new TXHandle();
    }
}
