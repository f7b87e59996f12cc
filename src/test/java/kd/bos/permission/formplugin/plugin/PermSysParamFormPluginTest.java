/*
 * Drives the permission system-parameter form, opened by user 20 on the multiadmin example seed.
 * One test checks that only user 30 may switch the permission log. The other switches system
 * authority off: a no answer leaves it on, and a yes purges the normally granted rows and writes
 * an app log.
 */
package kd.bos.permission.formplugin.plugin;

import static host.HostRun.file;
import static host.HostRun.more;
import static host.HostRun.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Host;

class PermSysParamFormPluginTest {
    private static final String CONFIRM = "confirm clear_normal_sys_authority: 取消允许对”系统服务云“授权，"
        + "将自动删除非管理员方式授予的”系统服务云“权限，请再次确认。";
    /**
     * One query per table, so the purge can be checked table by table.
     */
    private static final String ROWS = file(".sql", String.join("\n",
        "select fid, fbizappid from t_perm_userpermdetail order by fid;",
        "select fid, fbizappid from t_perm_rolepermdetial order by fid;",
        "select fid from t_perm_datarule order by fid;",
        "select fid, fbizappid from t_perm_bizroleperm order by fid;"));

    @BeforeEach
    void load() {
        run("sql examples/multiadmin.sql", "data examples/multiadmin.json", "user 20", "open perm_sysparam");
    }

    @Test
    void onlyTheSuperAdminChangesThePermissionLogSwitch() {
        // User 20 is refused and the value stays false.
        assertEquals(List.of("message: 您无权操作该参数。", "enablepermlog = false"),
            more("set enablepermlog true", "show enablepermlog"));
        assertEquals(List.of("enablepermlog = true"), more("user 30", "set enablepermlog true", "show enablepermlog"));
    }

    @Test
    void switchingSystemAuthorityOffPurgesTheNormalAppsAfterConfirm() {
        // Answering no puts the switch back to true.
        assertEquals(List.of(CONFIRM, "sysauthority = true"), more("set sysauthority false", "answer no", "show sysauthority"));
        // After yes, only the A3 rows and the listed data rule and user-permission record are
        // left.
        assertEquals(List.of(CONFIRM, "row: UP2 | A3", "row: RP2 | A3", "row: 502", "row: 2 | A3", "row: {id=UP2}"),
            more("set sysauthority false", "answer yes", "sql " + ROWS, "store perm_userperm"));
        assertEquals("sysauthority clear normal sys authority bos_base_parameter",
            Host.get().store.rows("bos_applog").get(0).getString("opname") + " "
                + Host.get().store.rows("bos_applog").get(0).getString("opdescription") + " "
                + Host.get().store.rows("bos_applog").get(0).getString("bizobjid"));
    }
}
