/*
 * Checks the access rules applied when a list opens and when an operation runs. They cover a list
 * that only user 10 may open, lists refused to users who are not full-function users, and lists
 * that need a permission item on the role entity; the refusal names that entity and item. Each
 * test starts from the loaded role fixture, switches users and reads the cancel, error or open
 * lines.
 */
package kd.bos.permission.formplugin.plugin;

import static host.HostRun.file;
import static host.HostRun.more;
import static host.HostRun.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class UrlCheckPermPluginTest {
    /**
     * User 20 holds role R1 in org 100000, and R1 grants item 80513208000000ac on perm_role. The
     * form designer row supplies the name 角色 printed in refusals.
     */
    private static final String SQL = file(".sql", String.join("\n",
        "insert into t_meta_formdesign (fid, fnumber) values ('F1', 'perm_role');",
        "insert into t_meta_formdesign_l (fid, flocaleid, fname) values ('F1', 'zh_CN', '角色');",
        "insert into t_perm_role (fid, fnumber, fenable) values ('R1', 'r1', '1');",
        "insert into t_perm_roleperm (fid, froleid) values ('RP1', 'R1');",
        "insert into t_perm_rolepermdetial (fid, fpermitemid, fentitytypeid, fbizappid)"
            + " values ('RP1', '80513208000000ac', 'perm_role', '83bfebc8000037ac');",
        "insert into t_perm_userrole (fuserid, forgid, froleid) values (20, 100000, 'R1');"));
    /**
     * User 30 is listed as an admin of type 10. The two item names are the ones printed in
     * refusals, and perm_userrole row 5 is the row selected and deleted later.
     */
    private static final String DATA = file(".json", "{\"perm_admin\": [{\"id\": 1, \"user_id\": 30, \"type\": \"10\"}],"
        + "\"perm_permitem\": [{\"id\": \"80513208000000ac\", \"name\": \"查询\"},"
        + " {\"id\": \"4715a0df000000ac\", \"name\": \"分配权限\"}], \"perm_userrole\": [{\"id\": 5}]}");

    @BeforeEach
    void load() {
        run("sql " + SQL, "data " + DATA);
    }

    @Test
    void onlyUserTenOpensTheCosmicList() {
        assertEquals(List.of("cancel: 当前用户不是cosmic，无权访问。"), more("user 30", "open perm_useradmintags"));
        assertEquals(List.of("open perm_useradmintags MainNewTabPage {}"), more("user 10", "open perm_useradmintags"));
    }

    @Test
    void superUserOpensAndOthersAreRefusedOnNoPermissionLists() {
        assertEquals(List.of("open perm_admin MainNewTabPage {}"), more("user 30", "open perm_admin"));
        assertEquals(List.of("cancel: 当前用户不是全功能用户，无权访问。"), more("user 20", "open perm_admin"));
        // Opened with lookup=true, the same list is not refused.
        assertEquals(List.of("open perm_admin MainNewTabPage {}"), more("open perm_admin lookup=true"));
    }

    @Test
    void checkedListsNeedThePermissionItemOnTheEntity() {
        assertEquals(List.of("open perm_userrole MainNewTabPage {}"), more("user 20", "open perm_userrole"));
        assertEquals(List.of("cancel: 无“角色”的“分配权限”权限，请联系管理员。"), more("open perm_roleperm"));
        assertEquals(List.of("cancel: 无“角色”的“分配权限”权限，请联系管理员。", "cancel: 无“角色”的“分配权限”权限，请联系管理员。",
            "open perm_userbizrole MainNewTabPage {}"), more("open perm_roledataperm", "open perm_rolefieldperm", "user 30",
            "open perm_userbizrole"));
        // User 21 holds no role, so even the query item is missing; opened as a lookup, the group
        // list still opens.
        assertEquals(List.of("cancel: 无“角色”的“查询”权限，请联系管理员。"), more("user 21", "open perm_userrole"));
        assertEquals(List.of("open bos_usergroup MainNewTabPage {}"), more("user 21", "open bos_usergroup lookup=true"));
    }

    @Test
    void operationsAreCheckedAgainForTheCurrentUser() {
        more("user 30", "open perm_userrole", "select 5");
        // The row was opened and selected as user 30. After switching to user 21 the delete fails,
        // so the check runs again when the operation runs.
        assertEquals(List.of("error: 无“角色”的“查询”权限，请联系管理员。"), more("user 21", "op delete"));
        assertEquals(List.of("success: delete 1"), more("user 30", "op delete"));
    }
}
