/*
 * Saves a user's general roles per org through UserAssignRoleTask on perm_userassignrole, reusing
 * the helpers of RoleAssignUserTaskTest. ROWS reads user, org, role and fsource from
 * t_perm_userrole.
 */
package kd.bos.permission.formplugin.task;

import static host.HostRun.file;
import static host.HostRun.more;
import static kd.bos.permission.formplugin.task.RoleAssignUserTaskTest.OK;
import static kd.bos.permission.formplugin.task.RoleAssignUserTaskTest.error;
import static kd.bos.permission.formplugin.task.RoleAssignUserTaskTest.lines;
import static kd.bos.permission.formplugin.task.RoleAssignUserTaskTest.load;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.Host;

class UserAssignRoleTaskTest {
    static final String OPEN = "open perm_userassignrole curCtrlType=DIM_ORG curCtrlTypeEntityNum=bos_org"
        + " curCtrlTypeName=组织 isOrgDimType=true appId=APP1 oper_id=1 oper_org_id=100";
    static final String ROWS = file(".sql", "select fuserid, forgid, froleid, fsource from t_perm_userrole order by 1, 2, 3;");

    @Test
    void savesTheChangedDimensionsOfTheUser() {
        load(true, true);
        // User 21 already holds R2 in orgs 100 and 101. User 20 gets org 101 in the grid but is
        // switched away before any role is added.
        more("sql " + file(".sql", "insert into t_perm_userrole (fuserid, forgid, froleid, fdimtype) values"
                + " (21, 100, 'R2', 'bos_org'), (21, 101, 'R2', 'bos_org');\ninsert into t_perm_role (fid) values ('R2');\n"
                + "insert into t_perm_role_l (fid, flocaleid, fname) values ('R2', 'zh_CN', '会计');"),
            OPEN, "set user 20", "newrow list_org", "set org_number 101", "set user 21", "newrow list_role",
            "set role_number R1");
        // user 20's dimension 101 is forgotten: user 21's row there stays untouched
        assertEquals(List.of(OK), lines("feedback", "task UserAssignRoleTask"));
        // The rows of org 100, where R1 was added, read fsource 2, while the untouched 101 row
        // reads 1.
        assertEquals(List.of("row: 21 | 100 | R1 | 2", "row: 21 | 100 | R2 | 2", "row: 21 | 101 | R2 | 1"),
            lines("row", "sql " + ROWS));
        // Deleting the org 101 row removes user 21's R2 there; with the log on, each of the two
        // saves leaves one log entry.
        more("row list_org 1", "op deleteentry");
        assertEquals(List.of(OK), lines("feedback", "task UserAssignRoleTask"));
        assertEquals(List.of("row: 21 | 100 | R1 | 2", "row: 21 | 100 | R2 | 2"), lines("row", "sql " + ROWS));
        assertEquals(2, Host.get().store.rows("perm_log").size());
    }

    @Test
    void errorsStopTheSave() {
        load(true, false);
        // Logged in as user 21, assigning to user 21 is refused; logging back in as user 1 leads
        // to the no-org error.
        more("user 21", OPEN, "set user 21");
        assertEquals(List.of(error("不允许给自己授权。")), lines("feedback", "task UserAssignRoleTask"));
        more("user 1");
        assertEquals(List.of(error("请先选择“组织”。")), lines("feedback", "task UserAssignRoleTask"));
        more("newrow list_org", "set org_number 100");
        assertEquals(List.of(error("第1行的“总部”未选择通用角色。")), lines("feedback", "task UserAssignRoleTask"));
        // Then come a missing role, a start time later than the end time, the same role twice for
        // one org, and robot user 30, with nothing written.
        more("newrow list_role", "set role_number R1", "set starttime 2025-02-01", "set endtime 2025-01-01");
        assertEquals(List.of(error("存在不合法的权限分配有效期。")), lines("feedback", "task UserAssignRoleTask"));
        more("set endtime \"\"", "newrow list_role", "set role_number R1");
        assertEquals(List.of(error("存在重复的用户-组织-角色，用户：李四，组织：总部，角色：出纳。")),
            lines("feedback", "task UserAssignRoleTask"));
        more("set user 30", "newrow list_org", "set org_number 100");
        assertEquals(List.of(error("“机器人用户”不可通过“通用角色”进行授权。")), lines("feedback", "task UserAssignRoleTask"));
        assertEquals(List.of(), lines("row", "sql " + ROWS));
    }
}
