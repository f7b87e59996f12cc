// Stand-in of the platform's kd.bos.entity.format.TimeFormat: date and time as yyyy-MM-dd HH:mm:ss.
package kd.bos.entity.format;

import java.text.Format;
import java.text.SimpleDateFormat;

public class TimeFormat implements IFormat {
    @Override
    public Format getFormat(FormatObject formatObject) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }
}
