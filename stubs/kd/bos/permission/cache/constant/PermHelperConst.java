// Stand-in of the platform's kd.bos.permission.cache.constant.PermHelperConst.
package kd.bos.permission.cache.constant;

public class PermHelperConst {
    /** The pseudo group standard "not classified": its root holds every user. */
    public static final Long NOTCLASSIFY_STDID = 0L;

    /** The preset super-admin strategy (perm_adminscheme). */
    public static final long SUPERADMIN_STRATEGY_ID = 586817719983145984L;
}
