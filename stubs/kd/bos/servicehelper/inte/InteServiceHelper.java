// Stand-in of the platform's kd.bos.servicehelper.inte.InteServiceHelper: every user has the
// default formats.
package kd.bos.servicehelper.inte;

import kd.bos.entity.format.FormatObject;

public class InteServiceHelper {
    public static FormatObject getUserFormat(long userId) {
        return new FormatObject();
    }
}
