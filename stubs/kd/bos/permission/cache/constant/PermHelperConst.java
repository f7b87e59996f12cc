// Stand-in of the platform's kd.bos.permission.cache.constant.PermHelperConst.
package kd.bos.permission.cache.constant;

public class PermHelperConst {
    /** The pseudo group standard "not classified": its root holds every user. */
    public static final Long NOTCLASSIFY_STDID = 0L;
}
