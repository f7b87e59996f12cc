// Stand-in of the platform's kd.bos.entity.format.IFormat.
package kd.bos.entity.format;

import java.text.Format;

public interface IFormat {
    Format getFormat(FormatObject formatObject);
}
