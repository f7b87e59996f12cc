/*
 * Two getters each return an access-log text loaded through ResManager under its own resource id
 * in the bos-permission-formplugin type, with the Chinese literal as the default text.
 */
package kd.bos.permission.formplugin.constant.form;

import kd.bos.dataentity.resource.ResManager;

/**
 * 权限查询报表常量：打开报表时记录的访问日志
 */
public class QueryPermReportConst {

    private static final String SYSTEM_TYPE = "bos-permission-formplugin";

    /**
     * 访问日志的操作名称：登录
     */
    public static String getOP_NAME_LOGIN() {
        return ResManager.loadKDString("登录", "QueryPermReportConst_0", SYSTEM_TYPE);
    }

    /**
     * 访问日志的操作描述：登录成功
     */
    public static String getOP_DESC_LOGINSUCCESS() {
        return ResManager.loadKDString("登录成功", "QueryPermReportConst_1", SYSTEM_TYPE);
    }
}
