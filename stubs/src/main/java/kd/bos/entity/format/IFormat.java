// Stand-in for the host platform's display format of one kind.
package kd.bos.entity.format;

import java.text.Format;

public interface IFormat {

    Format getFormat(FormatObject formatObject);
}
