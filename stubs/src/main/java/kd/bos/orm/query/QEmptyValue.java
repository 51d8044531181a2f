// Stand-in for the host platform's empty filter value: a value that stands for "no value".
package kd.bos.orm.query;

import java.io.Serializable;

public class QEmptyValue implements Serializable {

    private static final long serialVersionUID = 1L;
}
