/*
 * Saves a user group's roles per org through UsrGrpAssignRoleTask, opening perm_usrgrpassignrole
 * for group 7 either directly or from the user group list page. ROWS reads group, org, role and
 * include-sub flag from t_perm_usrgrprole.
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

class UsrGrpAssignRoleTaskTest {
    static final String OPEN = "open perm_usrgrpassignrole curCtrlType=DIM_ORG curCtrlTypeEntityNum=bos_org"
        + " curCtrlTypeName=组织 isOrgDimType=true appId=APP1 oper_id=1 oper_org_id=100 usrgrpid=7";
    static final String ROWS = file(".sql", "select fusrgrpid, fdimid, froleid, fincludesub from t_perm_usrgrprole order by 1, 2, 3;");

    static void loadGroup() {
        // Loads the shared data with the log on and adds group 7, named 财务组, the name quoted by
        // the duplicate error.
        load(true, true);
        more("data " + file(".json", "{\"bos_usrgrp\": [{\"id\": 7, \"number\": \"g7\", \"name\": \"财务组\"}]}"));
    }

    @Test
    void savesTheGroupsRolesOfTheChangedDimensions() {
        loadGroup();
        // Group 7 already holds R9 in orgs 100 and 101. R1 with sub-orgs lands on org 100, and
        // both R9 rows stay.
        more("sql " + file(".sql", "insert into t_perm_usrgrprole (fusrgrpid, fdimid, froleid, fdimtype) values"
            + " (7, 100, 'R9', 'bos_org'), (7, 101, 'R9', 'bos_org');"),
            OPEN, "newrow list_role", "set role_number R1", "set includesub true");
        assertEquals(List.of(OK), lines("feedback", "task UsrGrpAssignRoleTask"));
        assertEquals(List.of("row: 7 | 100 | R1 | 1", "row: 7 | 100 | R9 | 0", "row: 7 | 101 | R9 | 0"),
            lines("row", "sql " + ROWS));
        assertEquals(1, Host.get().store.rows("perm_log").size());
    }

    @Test
    void openedFromTheManagementPageTheFormWorksInTheOrgDimension() {
        loadGroup();
        // User 1 is made an admin and group 7 is tied to group standard 1; the list page's first
        // tree row and its assign-role toolbar item open the form, where org 101 with R1 is added.
        more("sql " + file(".sql", "insert into t_perm_usrgrprole (fusrgrpid, fdimid, froleid, fdimtype) values (7, 100, 'R1', 'bos_org');"),
            "data " + file(".json", "{\"perm_admin\": [{\"id\": 1, \"user_id\": 1, \"type\": \"10\"}], \"bos_usrgrp\": [{\"id\": 7,"
                + " \"name\": \"财务组\", \"usrgrpstd\": {\"id\": 1}}], \"perm_usergroupstandard\": [{\"id\": 1}]}"),
            "open bos_usrgrplist", "row treeentryentity 0", "item toolbarap tblassignrole", "newrow list_org", "set org_number 101",
            "newrow list_role", "set role_number R1");
        assertEquals(List.of(OK), lines("feedback", "task UsrGrpAssignRoleTask"));
        // The stored 100 row stays next to the new 101 row.
        assertEquals(List.of("row: 7 | 100 | R1 | 0", "row: 7 | 101 | R1 | 0"), lines("row", "sql " + ROWS));
    }

    @Test
    void errorsStopTheSave() {
        loadGroup();
        more(OPEN);
        // In turn: no org, an org without a role, and the same role twice for one org; nothing is
        // written.
        assertEquals(List.of(error("请先选择“组织”。")), lines("feedback", "task UsrGrpAssignRoleTask"));
        more("newrow list_org", "set org_number 100");
        assertEquals(List.of(error("第1行的“总部”未选择通用角色。")), lines("feedback", "task UsrGrpAssignRoleTask"));
        more("newrow list_role", "set role_number R1", "newrow list_role", "set role_number R1");
        assertEquals(List.of(error("存在重复的用户组-组织-角色，用户组：财务组，组织：总部，角色：出纳。")),
            lines("feedback", "task UsrGrpAssignRoleTask"));
        assertEquals(List.of(), lines("row", "sql " + ROWS));
    }
}
