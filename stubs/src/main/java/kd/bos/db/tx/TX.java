// Stand-in for the host platform's transaction manager: hands out handles (see TXHandle).
package kd.bos.db.tx;

public class TX {

    private TX() {
    }

    /**
     * Here all three give the same kind of handle, whereas the platform's requiresNew starts its
     * own transaction and required joins the current one.
     */
    public static TXHandle required() {
        return new TXHandle();
    }

    public static TXHandle requiresNew() {
        return new TXHandle();
    }

    public static TXHandle beginNew() {
        return new TXHandle();
    }
}
