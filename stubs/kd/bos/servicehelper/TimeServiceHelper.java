// Stand-in of the platform's kd.bos.servicehelper.TimeServiceHelper: the host's clock.
package kd.bos.servicehelper;

import java.util.Date;

public class TimeServiceHelper {
    public static Date now() {
        return new Date();
    }
}
