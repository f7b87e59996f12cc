/*
 * Drives the user-group assign-user form as user 30 on the seed shared with the user-group tree
 * list test. One test picks a user from the picker into the entry grid, confirms with OK and finds
 * the new staff row in the store. The other two check the failure message when the group id is
 * unknown or is the tree's root node.
 */
package kd.bos.permission.formplugin;

import static host.HostRun.more;
import static host.HostRun.run;
import static kd.bos.permission.formplugin.plugin.UserGroupTreeListPluginTest.DATA;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class UsrGrpAssignUserPluginTest {
    @BeforeEach
    void open() {
        run("data " + DATA, "user 30");
    }

    @Test
    void addsPickedUsersAndSavesThroughTheService() {
        more("open perm_usrgrpassignuser usrgrpid=502 enumPermBusiType=ug_assign_user");
        // Group 502 starts with one staff row, which the form loads into its grid.
        assertEquals(List.of("row 0: user=21(李四), department=7(研发部), job=测试", "rows: 1"), more("show entryentity"));
        // The add button opens a user picker; subList skips its open line and keeps the six
        // candidate rows and the count.
        assertEquals(List.of("row: 1 | u1 | 系统", "row: 20 | u20 | 张三", "row: 22 | u22 | 王五", "row: 24 | u24 | 机器人",
            "row: 30 | u30 | 管理员", "row: 31 | u31 | 分管", "rows: 6"), more("item usertoolbar user_add", "show list").subList(1, 8));
        // Picking user 22 and closing the picker appends it as row 1 after the existing member.
        assertEquals("row 1: user=22(王五), department=8(销售部), job=销售", more("select 22", "close", "show entryentity").get(2));
        assertEquals(List.of("success: 操作成功。", "closed perm_usrgrpassignuser"), more("click btnok"));
        // The save went through to the store: some staff row links group 502 to user 22.
        assertTrue(more("store bos_usergroupstaff").stream().anyMatch(l -> l.contains("usergroup={id=502") && l.contains("user={id=22")));
    }

    @Test
    void aFailedSaveShowsTheFailure() {
        // Group 999 is absent from the seed, so the save service reports it as not found.
        more("open perm_usrgrpassignuser usrgrpid=999 enumPermBusiType=ug_assign_user", "item usertoolbar user_add",
            "select 22", "close");
        assertEquals(List.of("error: 操作失败。 用户组不存在：999", "closed perm_usrgrpassignuser"), more("click btnok"));
    }

    @Test
    void theRootNodeShowsAFailureOnOk() {
        more("open perm_usrgrpassignuser usrgrpid=8609760E-EF83-4775-A9FF-CCDEC7C0B689 enumPermBusiType=ug_assign_user");
        List<String> lines = more("click btnok");
        // Only the failure prefix is pinned; the rest of the text is left open, and the form still
        // closes.
        assertTrue(lines.get(0).startsWith("error: 操作失败。"), lines.toString());
        assertEquals("closed perm_usrgrpassignuser", lines.get(1));
    }
}
