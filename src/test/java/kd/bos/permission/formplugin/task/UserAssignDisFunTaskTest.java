/*
 * Saves disabled function permissions per user and org through UserAssignDisFunTask, reusing the
 * helpers of RoleAssignUserTaskTest. Items checked in tree_allperm are moved with btn_disable into
 * tree_disfunperm for the selected org row. Saving writes the rows of changed orgs to
 * t_perm_disfunperm, which ROWS reads as user, org, entity type, item and include-sub flag.
 */
package kd.bos.permission.formplugin.task;

import static host.HostRun.file;
import static host.HostRun.more;
import static kd.bos.permission.formplugin.task.RoleAssignUserTaskTest.OK;
import static kd.bos.permission.formplugin.task.RoleAssignUserTaskTest.error;
import static kd.bos.permission.formplugin.task.RoleAssignUserTaskTest.lines;
import static kd.bos.permission.formplugin.task.RoleAssignUserTaskTest.load;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.Host;

class UserAssignDisFunTaskTest {
    static final String OPEN = "open perm_userassigndisfun curCtrlTypeEntityNum=bos_org curCtrlTypeName=组织 isOrgDimType=true appId=APP1";
    static final String ROWS = file(".sql", "select fuserid, forgid, fentitytypeid, fpermitemid, fisincludesuborg"
        + " from t_perm_disfunperm order by 1, 2, 4;");

    /**
     * Two enabled orgs with the log on; user 21 already has P9 disabled in orgs 100 and 101, and
     * cloud C1 named 云 is added before the form opens.
     */
    static void loadDisabled() {
        load(true, true);
        more("sql " + file(".sql", "insert into t_perm_disfunperm (fid, fbizappid, fpermitemid, fentitytypeid, forgid,"
            + " fuserid, fdimtype) values ('D1', 'A1', 'P9', 'bos_org', 100, 21, 'bos_org'), ('D2', 'A1', 'P9',"
            + " 'bos_org', 101, 21, 'bos_org'); insert into t_meta_bizcloud (fid) values ('C1');"
            + " insert into t_meta_bizcloud_l (fid, flocaleid, fname) values ('C1', 'zh_CN', '云');"), OPEN);
    }

    @Test
    void replacesTheDisabledPermissionsOfTheChangedDimensions() {
        loadDisabled();
        assertEquals("node:   cloud#C1 云", more("show tree_allperm").get(1));
        more("data " + file(".json", "{\"perm_permitem\": [{\"id\": \"P1\", \"name\": \"查看\"}]}"), "set user 21",
            "set org_include_sub true", "check tree_allperm app#A1 A1|bos_user|P3 item#A1#bos_user#P1 item#A1#bos_user#P2",
            "click btn_disable", "row list_org 1");
        // Org 101 (row 1) still shows only P9, so the disable went to org 100's row.
        assertEquals(List.of("node: item#A1#bos_org#P9 P9", "focus: null"), more("show tree_disfunperm"));
        more("op deleteentry", "row list_org 0");
        // After org 101 is deleted, row 0 shows P9 with the new P1 and P2; P1 takes the name
        // loaded above, while P2 shows its id.
        assertEquals(List.of("node: item#A1#bos_org#P9 P9", "node: item#A1#bos_user#P1 查看", "node: item#A1#bos_user#P2 P2",
            "focus: null"), more("show tree_disfunperm"));
        // Org 101 comes back as a new row with only P1 and no sub-orgs. The save stores both orgs,
        // with org 100's rows carrying the include-sub flag set earlier.
        more("newrow list_org", "set org_number 101", "check tree_allperm item#A1#bos_user#P1", "click btn_disable");
        assertEquals(List.of(OK), lines("feedback", "task UserAssignDisFunTask"));
        assertEquals(List.of("row: 21 | 100 | bos_user | P1 | 1", "row: 21 | 100 | bos_user | P2 | 1",
            "row: 21 | 100 | bos_org | P9 | 1", "row: 21 | 101 | bos_user | P1 | 0"), lines("row", "sql " + ROWS));
        assertEquals(1, Host.get().store.rows("perm_log").size());
    }

    @Test
    void withoutThePermissionLogASaveStillResetsTheUsersCaches() {
        load(true, false);
        more("data " + file(".json", "{\"perm_userappcache\": [{\"id\": 21}]}"), OPEN, "set user 21",
            "newrow list_org", "set org_number 100", "check tree_allperm item#A1#bos_user#P1", "click btn_disable");
        assertEquals(List.of(OK), lines("feedback", "task UserAssignDisFunTask"));
        assertEquals(List.of("row: 21 | 100 | bos_user | P1 | 0"), lines("row", "sql " + ROWS));
        // Even with the log off, the save removes user 21's cache row and writes no log entry.
        assertEquals(0, Host.get().store.rows("perm_userappcache").size());
        assertEquals(0, Host.get().store.rows("perm_log").size());
    }

    @Test
    void errorsStopTheSaveAndAFailedInsertKeepsTheOldRows() {
        loadDisabled();
        // In turn: no user, assigning to oneself as user 1, no org, an org with nothing disabled,
        // and a robot user.
        assertEquals(List.of(error("保存失败:当前用户不存在")), lines("feedback", "task UserAssignDisFunTask"));
        more("set user 1");
        assertEquals(List.of(error("不允许给自己授权。")), lines("feedback", "task UserAssignDisFunTask"));
        more("set user 20");
        assertEquals(List.of(error("请先选择“组织”。")), lines("feedback", "task UserAssignDisFunTask"));
        more("newrow list_org", "set org_number 100");
        assertEquals(List.of(error("第1行的 总部 未设置禁用权限。")), lines("feedback", "task UserAssignDisFunTask"));
        more("set user 30", "newrow list_org", "set org_number 100");
        assertEquals(List.of(error("“机器人用户”不可通过“通用角色”进行授权。")), lines("feedback", "task UserAssignDisFunTask"));
        // An entity type key of 101 characters makes the insert fail.
        more("set user 21", "check tree_allperm item#A1#" + "e".repeat(101) + "#P1", "click btn_disable");
        List<String> failed = lines("feedback", "task UserAssignDisFunTask");
        assertTrue(failed.get(0).contains("保存失败或终止操作:"), failed.toString());
        // The two rows stored by loadDisabled are still there after the failed save.
        assertEquals(2, lines("row", "sql " + ROWS).size());
    }
}
