// Stand-in for the host platform's sign scheme of an entity: the operations whose data is signed,
// as JSON.
package kd.bos.entity.ca;

public class SignScheme {

    private final String signOperate;

    public SignScheme(String signOperate) {
        this.signOperate = signOperate;
    }

    public String getSignOperate() {
        return signOperate;
    }
}
