/*
 * Saves role assignments through the task RoleAssignUserTask on two forms. perm_roleassignuser
 * lists users with their orgs beside them, and perm_roleassigndim lists orgs with their users.
 * Each test loads a small user, org and role set as user 1, edits grid rows, runs the task, and
 * compares the feedback line and the t_perm_userrole rows read by ROWS. The load, lines, OK and
 * error helpers are shared with the other task tests in this package.
 */
package kd.bos.permission.formplugin.task;

import static host.HostRun.file;
import static host.HostRun.more;
import static host.HostRun.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;

class RoleAssignUserTaskTest {
    /**
     * The first %s sets whether org 101 is enabled and the second whether the permission log is
     * on; user 30 is a robot user.
     */
    static final String DATA = "{\"bos_user\": [{\"id\": 1, \"name\": \"管理员\", \"enable\": true},"
        + " {\"id\": 20, \"name\": \"张三\", \"number\": \"u20\", \"enable\": true},"
        + " {\"id\": 21, \"name\": \"李四\", \"number\": \"u21\", \"enable\": true},"
        + " {\"id\": 30, \"name\": \"机器人\", \"enable\": true, \"isrobot\": true}],"
        + " \"bos_org\": [{\"id\": 100, \"name\": \"总部\", \"enable\": true}, {\"id\": 101, \"name\": \"华东\", \"enable\": %s}],"
        + " \"perm_param\": [{\"id\": 1, \"enablepermlog\": %s, \"enablevalidatetime\": true}]}";
    /**
     * App APP1 in cloud C1, and role R1 numbered r1 and named 出纳, the name quoted by the duplicate
     * error.
     */
    static final String SQL = file(".sql", "insert into t_meta_bizapp (fid, fbizcloudid) values ('APP1', 'C1');\n"
        + "insert into t_perm_role (fid, fnumber) values ('R1', 'r1');\n"
        + "insert into t_perm_role_l (fid, flocaleid, fname) values ('R1', 'zh_CN', '出纳');");
    /**
     * Reads user, org, role, dimension type and include-sub flag, ordered by user then org, so row
     * lists compare in a fixed order.
     */
    static final String ROWS = file(".sql", "select fuserid, forgid, froleid, fdimtype, fisincludesuborg"
        + " from t_perm_userrole order by 1, 2;");
    static final String USERS_LEFT = "open perm_roleassignuser dimObjInLeft=false dimFieldKey=org_number"
        + " ctrlTypeName=组织 curCtrlTypeEntNum=bos_org roleNumber=r1 appId=APP1 oper_id=1 oper_org_id=100";
    static final String DIMS_LEFT = "open perm_roleassigndim dimObjInLeft=true dimFieldKey=org_number"
        + " ctrlTypeName=组织 curCtrlType=DIM_ORG curCtrlTypeEntNum=bos_org";

    /**
     * twoOrgs fills org 101's enable flag and log the permission-log switch; the data is loaded as
     * user 1, who is then the operator.
     */
    static void load(boolean twoOrgs, boolean log) {
        run("data " + file(".json", String.format(DATA, twoOrgs, log)), "sql " + SQL, "user 1");
    }

    /** The lines of the commands that start with the prefix. */
    static List<String> lines(String prefix, String... commands) {
        // Runs the commands with more and keeps, in order, only the output lines starting with the
        // prefix.
        List<String> out = new ArrayList<>();
        for (String line : more(commands)) {
            if (line.startsWith(prefix)) {
                out.add(line);
            }
        }
        return out;
    }

    static final String OK = "feedback {\"msg\":\"保存成功。\",\"msgType\":\"successNotice\",\"showTime\":3000,\"success\":true}";

    static String error(String msg) {
        return "feedback {\"msg\":\"" + msg + "\",\"msgType\":\"errorNotice\",\"success\":false}";
    }

    @Test
    void usersLeftSavesTheChangedUsersAndAnEmptiedUserLosesHisRows() {
        load(true, false);
        // User 20 gets orgs 100 and 101, with sub-orgs included on 101; user 21 gets both orgs
        // without sub-orgs.
        more(USERS_LEFT, "set role_number R1", "newrow userlist", "set user 20", "newrow orglist", "set org_number 100",
            "newrow orglist", "set org_number 101", "set org_includesuborg true", "newrow userlist", "set user 21",
            "newrow orglist", "set org_number 100", "newrow orglist", "set org_number 101");
        assertEquals(List.of(OK), lines("feedback", "task RoleAssignUserTask"));
        assertEquals(List.of("row: 20 | 100 | R1 | bos_org | 0", "row: 20 | 101 | R1 | bos_org | 1",
            "row: 21 | 100 | R1 | bos_org | 0", "row: 21 | 101 | R1 | bos_org | 0"), lines("row", "sql " + ROWS));
        // Emptying user 20's cell makes the next save delete all his stored rows.
        more("row userlist 0", "set user \"\"");
        assertEquals(List.of(OK), lines("feedback", "task RoleAssignUserTask"));
        assertEquals(List.of("row: 21 | 100 | R1 | bos_org | 0", "row: 21 | 101 | R1 | bos_org | 0"),
            lines("row", "sql " + ROWS));
        // the changed set was cleared by the save: a save with no change leaves the rows alone
        more("sql " + file(".sql", "insert into t_perm_userrole (fuserid, forgid, froleid, fdimtype) values (22, 100, 'R1', 'bos_org');"));
        assertEquals(List.of(OK), lines("feedback", "task RoleAssignUserTask"));
        // Three rows: user 21's two, plus the directly inserted row of user 22.
        assertEquals(3, lines("row", "sql " + ROWS).size());
    }

    @Test
    void dimensionsLeftSavesTheChangedDimensions() {
        load(true, false);
        // Org 100 gets users 20 and 21, with sub-orgs on 21's row; org 101 gets user 20.
        more(DIMS_LEFT, "set role_number R1", "newrow orglist", "set org_number 100", "newrow userlist", "set user 20",
            "newrow userlist", "set user 21", "set includesub true", "newrow orglist", "set org_number 101",
            "newrow userlist", "set user 20");
        assertEquals(List.of(OK), lines("feedback", "task RoleAssignUserTask"));
        // Emptying org 100's first user removes user 20's row there on saving, while 21's row and
        // 20's row in 101 stay.
        more("row orglist 0", "row userlist 0", "set user \"\"");
        assertEquals(List.of(OK), lines("feedback", "task RoleAssignUserTask"));
        assertEquals(List.of("row: 20 | 101 | R1 | bos_org | 0", "row: 21 | 100 | R1 | bos_org | 1"),
            lines("row", "sql " + ROWS));
    }

    @Test
    void usersLeftErrorsStopTheSaveBeforeAnyWrite() {
        load(true, false);
        more(USERS_LEFT);
        // The refusals come one at a time as each is resolved: no role, no users, a user without
        // an org, an invalid validity period, a duplicate, then a robot user.
        assertEquals(List.of(error("请选择角色")), lines("feedback", "task RoleAssignUserTask"));
        more("set role_number R1");
        assertEquals(List.of(error("请先添加“用户”。")), lines("feedback", "task RoleAssignUserTask"));
        more("newrow userlist", "set user 20");
        assertEquals(List.of(error("“张三” 未选择组织。")), lines("feedback", "task RoleAssignUserTask"));
        // A start time later than the end time is rejected as an invalid period.
        more("newrow orglist", "set org_number 100", "set starttime 2025-02-01", "set endtime 2025-01-01");
        assertEquals(List.of(error("存在不合法的权限分配有效期。")), lines("feedback", "task RoleAssignUserTask"));
        // A second org-100 row for user 20 makes a duplicate role-user-org.
        more("set endtime \"\"", "newrow orglist", "set org_number 100");
        assertEquals(List.of(error("存在重复的角色-用户-组织，角色：出纳，用户：张三，组织：总部。")),
            lines("feedback", "task RoleAssignUserTask"));
        // Moving the duplicate to 101 clears it; robot user 30 then yields a confirmRobotUser
        // feedback with a null message.
        more("set org_number 101", "newrow userlist", "set user 30", "newrow orglist", "set org_number 101");
        assertEquals(List.of("feedback {\"msg\":null,\"msgType\":\"confirmRobotUser\",\"success\":false}"),
            lines("feedback", "task RoleAssignUserTask"));
        // None of the refused saves wrote a row.
        assertEquals(List.of(), lines("row", "sql " + ROWS));
    }

    @Test
    void aDimensionWithoutUsersIsRefusedUnlessSingleOrg() {
        load(true, false);
        more(DIMS_LEFT, "set role_number R1");
        assertEquals(List.of(error("请先选择“组织”。")), lines("feedback", "task RoleAssignUserTask"));
        more("newrow orglist", "set org_number 100");
        assertEquals(List.of(error("“总部”未添加用户。")), lines("feedback", "task RoleAssignUserTask"));
        // With org 101 disabled, only one org is enabled. Deleting the stored row's user then
        // saves without the no-users refusal and removes that row.
        load(false, false);
        more("sql " + file(".sql", "insert into t_perm_userrole (fuserid, forgid, froleid, fdimtype) values (20, 100, 'R1', 'bos_org');"),
            DIMS_LEFT, "set role_number R1", "row userlist 0", "op deleteentry");
        assertEquals(List.of(OK), lines("feedback", "task RoleAssignUserTask"));
        assertEquals(List.of(), lines("row", "sql " + ROWS));
    }

    @Test
    void theRolesStoredRowsOfTheDimensionTypeShowAndStay() {
        load(true, false);
        more("sql " + file(".sql", "insert into t_perm_userrole (fuserid, forgid, froleid, fdimtype) values"
            + " (20, 100, 'R1', 'bos_org'), (21, 100, 'R1', 'DIM_X');"), USERS_LEFT + " roleId=R1");
        // Only R1's bos_org row appears in the grid; the DIM_X row is not shown and survives the
        // save.
        assertEquals(List.of("row 0: org_includesuborg=0, org_number=100(总部)", "rows: 1"), more("show orglist"));
        // deleteentry deletes only the selected rows of the grid last clicked
        more("newrow orglist", "set org_number 101", "newrow orglist", "row userlist 0", "row orglist 2", "op deleteentry");
        assertEquals(List.of(OK), lines("feedback", "task RoleAssignUserTask"));
        assertEquals(List.of("row: 20 | 100 | R1 | bos_org | 0", "row: 20 | 101 | R1 | bos_org | 0",
            "row: 21 | 100 | R1 | DIM_X | 0"), lines("row", "sql " + ROWS));
    }

    @Test
    void withThePermissionLogOnEachSaveLogsItsAddedAndDeletedRows() {
        load(true, true);
        // The first save adds 20/100. Changing the org to 101 and saving again makes the second
        // log entry list 101 as added and 100 as deleted.
        more(USERS_LEFT, "set role_number R1", "newrow userlist", "set user 20", "newrow orglist", "set org_number 100",
            "task RoleAssignUserTask", "set org_number 101", "task RoleAssignUserTask");
        List<DynamicObject> logs = Host.get().store.rows("perm_log");
        assertEquals(2, logs.size());
        String second = logs.get(1).get("entries").toString();
        assertTrue(second.contains("busi_type=common_role_assignuserorg"), second);
        assertTrue(second.contains("\"add\":[{\"fuserid\":20,\"forgid\":101,"), second);
        assertTrue(second.contains("\"del\":[{\"fuserid\":20,\"forgid\":100,"), second);
    }
}
