/*
 * Drives the user list that has a group tree beside it. It checks which users appear for a tree
 * node, the include-children switch, the forbidden filter and an administrator's scope, and how
 * groups are created, edited and deleted from the tree. It also checks toolbar items that test the
 * selection, open assignment forms, honour record locks, unlock, share, clear the cache and clear
 * permissions. Each test starts with DATA and SQL loaded and the list opened as user 30, then
 * reads store or SQL rows back to check side effects. The fixtures and helpers are shared with the
 * list test in the same package.
 */
package kd.bos.permission.formplugin.plugin;

import static host.HostRun.file;
import static host.HostRun.more;
import static host.HostRun.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Host;

public class UserGroupTreeListPluginTest {
    /**
     * Id of the default group standard; groups numbered up to 600 are built into it.
     */
    static final String STD = "1404221671421785088";
    /**
     * Id of the tree's root node, shown as 全部 and focused when the list opens.
     */
    static final String ROOT = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";
    /**
     * Builds a user JSON object with number u<id> and username n<id>, enabled and unlocked. The
     * more text is appended raw, so it must start with a comma; u(23, "赵六", ", \"enable\": false")
     * ends up with the enable key twice.
     */
    private static String u(int id, String name, String more) {
        return "{\"id\": " + id + ", \"number\": \"u" + id + "\", \"name\": \"" + name + "\", \"username\": \"n" + id
            + "\", \"enable\": true, \"islocked\": false" + more + "}";
    }

    /**
     * Builds a group JSON object numbered g<id>. Ids above 600 go to standard 7001 and the rest to
     * STD, so g(601, ...) lands in 7001 and g(501, ...) in STD.
     */
    private static String g(int id, String name, String more) {
        return "{\"id\": " + id + ", \"number\": \"g" + id + "\", \"name\": \"" + name + "\", \"usrgrpstd\": {\"id\": "
            + (id > 600 ? "7001" : STD) + "}" + more + "}";
    }

    /**
     * Builds a staff row linking a user to a group, carrying the user's enable flag inside the
     * row.
     */
    private static String staff(int id, int group, int user, boolean enable) {
        return "{\"id\": " + id + ", \"usergroup\": {\"id\": " + group + "}, \"user\": {\"id\": " + user
            + ", \"enable\": " + enable + "}}";
    }

    /** Groups 501 (with 502 below), 503, 601 (other standard); user 31 administers department 8. */
    public static final String DATA = file(".json", "{\"perm_usergroupstandard\": [{\"id\": " + STD
        + ", \"name\": \"默认分类\"}, {\"id\": 7001, \"name\": \"项目分类\"}],"
        + "\"bos_org\": [{\"id\": 7, \"name\": \"研发部\"}, {\"id\": 8, \"name\": \"销售部\"}], \"bos_user\": ["
        + u(1, "系统", "") + "," + u(20, "张三", ", \"openid\": \"o20\", \"entryentity\": [{\"dpt\": {\"id\": 7}, \"position\": \"工程师\"}]")
        + "," + u(21, "李四", ", \"islocked\": true, \"errcount\": 5, \"entryentity\": [{\"dpt\": {\"id\": 7}, \"position\": \"测试\"}]")
        + "," + u(22, "王五", ", \"openid\": \"o22\", \"entryentity\": [{\"dpt\": {\"id\": 8}, \"position\": \"销售\"}]")
        + "," + u(23, "赵六", ", \"enable\": false") + "," + u(24, "机器人", ", \"isrobot\": true") + ","
        + u(30, "管理员", "") + "," + u(31, "分管", "") + "], \"bos_usrgrp\": [" + g(501, "研发组", "") + ","
        + g(502, "测试组", ", \"parent\": {\"id\": 501}") + "," + g(503, "销售组", "") + "," + g(601, "项目组", "")
        + "], \"bos_usergroupstaff\": [" + staff(901, 501, 20, true) + "," + staff(902, 502, 21, true) + ","
        + staff(903, 503, 22, true) + "," + staff(904, 501, 1, true) + "," + staff(905, 501, 24, true) + ","
        + staff(906, 601, 23, false) + "], \"perm_usrgrp_inh\": [{\"id\": 951, \"parent\": {\"id\": 501},"
        + " \"children\": {\"id\": 502}}], \"perm_admin\": [{\"id\": 1, \"user_id\": 30, \"type\": \"10\", \"admintype\": 1},"
        + " {\"id\": 2, \"user_id\": 31, \"type\": \"20\", \"entryentity\": [{\"org\": {\"id\": 8}}]}]}");
    /** The members of 501 and 502 disabled, so both may be deleted. */
    public static final String DISABLED = file(".json", "{\"bos_usergroupstaff\": [" + staff(901, 501, 20, false) + ","
        + staff(902, 502, 21, false) + "," + staff(904, 501, 1, false) + "," + staff(905, 501, 24, false) + "]}");
    /**
     * Marks user 21 forbidden, gives user 20 a permission detail and role R1, and gives user 22
     * role R1, so that clear permission has rows to remove.
     */
    private static final String SQL = file(".sql", "insert into t_sec_user_u (fid, fisforbidden) values (21, '1');\n"
        + "insert into t_perm_userpermdetail (fuserid, fdimid, fpermitemid, fentitytypeid, fbizappid) values (20, 1, 'P', 'E', 'A');\n"
        + "insert into t_perm_userrole (fuserid, forgid, froleid) values (20, 1, 'R1');\n"
        + "insert into t_perm_userrole (fuserid, forgid, froleid) values (22, 1, 'R1');\n");
    /**
     * Lists the user id of every role row and permission detail row; union all keeps duplicates,
     * so a user appears once per row.
     */
    private static final String COUNT = file(".sql", "select fuserid from t_perm_userrole union all"
        + " select fuserid from t_perm_userpermdetail;");

    /** The ids of the rows that "show list" printed. */
    static String ids(List<String> lines) {
        // Takes the second space-separated word of each "row: " line, so "row: 20 | u20 | 张三 ..."
        // gives 20. The closing "rows: 2" line fails the prefix and is dropped.
        return lines.stream().filter(l -> l.startsWith("row: ")).map(l -> l.split(" ")[1])
            .collect(Collectors.joining(","));
    }

    static List<String> store(String entity) {
        return more("store " + entity);
    }

    @BeforeEach
    void open() {
        run("data " + DATA, "sql " + SQL, "user 30", "open bos_usergroup_user");
    }

    @Test
    void listsTheUsersOfTheClickedGroupOfTheRootAndOfTheAdministratorsScope() {
        assertEquals(List.of("node: " + ROOT + " 全部", "node:   501 研发组", "node:     502 测试组", "node:   503 销售组",
            "focus: " + ROOT), more("show treeview"));
        // At the root the list holds 20, 21, 22 and 24; user 1 of group 501 is not shown, nor is
        // 23 of standard 7001.
        assertEquals("20,21,22,24", ids(more("show list")));
        // Node 501 includes child 502 and so user 21. With include-children off, only 20 and 24
        // remain, shown with the department and position of their first entry.
        assertEquals("20,21,24", ids(more("node treeview 501", "show list")));
        assertEquals(List.of("row: 20 | u20 | 张三 | 研发部 | 工程师 | false | 0", "row: 24 | u24 | 机器人 |   |   | false | 0",
            "rows: 2"), more("set chkincludechild false", "node treeview 501", "show list"));
        // The forbidden filter follows the t_sec_user_u row: value 1 keeps only 21, and value 0
        // keeps the others.
        assertEquals("21", ids(more("node treeview " + ROOT, "filter filtercontainerap isforbidden 1", "show list")));
        assertEquals("20,22,24", ids(more("filter filtercontainerap isforbidden 0", "show list")));
        // User 31 administers department 8 only, so he sees just 22.
        assertEquals("22", ids(more("user 31", "open bos_usergroup_user", "show list")));
    }

    @Test
    void groupsAreCreatedEditedAndDeletedFromTheTree() {
        // Delete needs a group node; both no node and the root node give the tip.
        assertEquals(List.of("tip: 请先选中用户组节点。", "tip: 请先选中用户组节点。"),
            more("click btndel", "node treeview " + ROOT, "click btndel"));
        assertEquals(List.of("open bos_usrgrp MainNewTabPage {\"FormShowParameter_parentGroup\":502}"),
            more("node treeview 502", "click btnnew"));
        // Edit loads the selected group 502, whose name shows 測试组 in the form; a second click
        // activates the page already open for 502.
        assertEquals(List.of("open bos_usrgrp MainNewTabPage {}", "name = 测试组",
            "active bos_usergroup_user-1_showForm_bos_usergroup_user502"), more(
            "page bos_usergroup_user", "click btnedit", "show name", "page bos_usergroup_user", "click btnedit"));
        // Group 503 still holds the enabled user 22, so its delete is refused.
        assertEquals(List.of("tip: 用户组“销售组”删除不成功，因为该用户组下还存在用户。"),
            more("page bos_usergroup_user", "node treeview 503", "click btndel"));
        // With members disabled, deleting 502 asks first. After yes, the group, its inheritance
        // row and its staff row 902 are gone.
        more("data " + DISABLED, "node treeview 502", "click btndel");
        assertEquals(List.of("success: 删除成功。"), more("answer yes"));
        assertTrue(store("bos_usrgrp").stream().noneMatch(l -> l.contains("id=502,")));
        assertEquals(List.of(), store("perm_usrgrp_inh"));
        assertTrue(store("bos_usergroupstaff").stream().noneMatch(l -> l.contains("id=902")));
        // A new group saved under 503 is listed one level deeper once the tree is refreshed.
        assertTrue(more("node treeview 503", "click btnnew", "set name 新组", "op save", "page bos_usergroup_user",
            "item toolbarap btn_refresh", "show treeview").contains("node:     900000001 新组"));
    }

    @Test
    void aFailedDeleteRollsBackAndShowsAsFailure() {
        // Deleting 501 fails after the confirm, and nothing is removed: one inheritance row, six
        // staff rows and four groups remain.
        more("data " + DISABLED, "node treeview 501", "click btndel");
        assertEquals(List.of("error: 删除失败。"), more("answer yes"));
        assertEquals(1, store("perm_usrgrp_inh").size());
        assertEquals(6, store("bos_usergroupstaff").size());
        assertEquals(4, store("bos_usrgrp").size());
    }

    @Test
    void assignmentFormsOpenForTheSelectedUserLockedOrReadOnly() {
        // A robot user cannot get general roles, and user 30 cannot assign to himself.
        assertEquals(List.of("error: “机器人用户”不可通过“通用角色”进行授权。", "error: 不允许给自己授权。"),
            more("select 24", "item toolbarap btn_allocprem", "select 30", "item toolbarap btn_assign_bizrole"));
        // For user 20 the role form opens editable with the org dimension; a second press
        // activates the page already open.
        assertEquals(List.of("open perm_user_assignrole MainNewTabPage {\"paramUserId\":\"20\",\"FormShowParam_dimension\":\"DIM_ORG\"}",
            "status = EDIT", "active bos_usergroup_user-1|perm_user_assignrole|20"), more("select 20", "item toolbarap btn_allocprem",
            "show status", "page bos_usergroup_user", "item toolbarap btn_allocprem"));
        // User 31 opens the same user while 30 still holds its lock. He gets the lock message, and
        // the form opens read-only in VIEW status.
        assertEquals(List.of("open bos_usergroup_user MainNewTabPage {}", "message: 数据（20）正被用户“管理员”锁定（assignrole），请稍后再试。",
            "open perm_user_assignrole MainNewTabPage {\"paramUserId\":\"20\",\"FormShowParam_dimension\":\"DIM_ORG\"}",
            "status = VIEW"), more("user 31", "open bos_usergroup_user", "select 20", "item toolbarap btn_allocprem", "show status"));
    }

    @Test
    void itemsThatNeedUsersCheckTheSelection() {
        // Unlock needs a checked user, copy permission exactly one user, and assigning users a
        // group node.
        assertEquals(List.of("tip: 请先勾选“用户”。", "tip: 只能选择一个用户。", "tip: 请先选中“用户组”。"), more(
            "item toolbarap btn_unlock", "select 20 21", "item toolbarap btn_copyperm", "item toolbarap btn_usrgrpassignuser"));
    }

    @Test
    void unlockClearsTheLockOfLockedUsers() {
        // Unlocking 21 clears its lock and error count, and a second try finds it not locked.
        assertEquals(List.of("success: 解锁成功。", "tip: 用户未锁定，无需解锁。"),
            more("select 21", "item toolbarap btn_unlock", "item toolbarap btn_unlock"));
        assertTrue(store("bos_user").stream().anyMatch(l -> l.contains("id=21,") && l.contains("islocked=false, errcount=0")));
        // Reloading DATA locks 21 again, so a mixed selection of three gives the summary.
        more("data " + DATA);
        assertEquals(List.of("confirm: 共3个用户，成功解锁1个用户，2个用户未锁定"), more("select 20 21 22", "item toolbarap btn_unlock"));
        assertEquals(5, store("bos_applog").size());
    }

    @Test
    void shareHandsTheOpenIdsToTheChat() {
        // The open ids of the selected users are joined with commas. User 21 has none, so share
        // fails.
        assertEquals(List.of("chat createAndChat {\"openId\":\"o20,o22\",\"chattype\":\"chat_pc\",\"userName\":\"\"}"),
            more("select 20 22", "item toolbarap tbn_share"));
        assertEquals("error: 获取人员的云之家账号失败，请先执行“云之家差异对比”的“同步云之家账号”操作。",
            more("select 21", "item toolbarap tbn_share").get(0));
    }

    @Test
    void clearsTheCacheAndRefreshesTheTreeAndTheList() {
        // Group 504 is put under 502 straight into the store while 502 stays selected.
        more("node treeview 502", "data " + file(".json", "{\"bos_usrgrp\": [{\"id\": 504, \"number\": \"g4\","
            + " \"name\": \"新组\", \"parent\": {\"id\": 502}, \"usrgrpstd\": {\"id\": " + STD + "}}]}"));
        assertEquals(List.of("success: 权限缓存已清理。"), more("item toolbarap btn_clearcache"));
        List<String> tree = more("item toolbarap btn_refresh", "show treeview");
        // The refresh shows 504 below 502 and keeps group 601 of the other standard out; the list
        // still shows 21, the member of 502.
        assertTrue(tree.contains("node:       504 新组") && !tree.contains("node:   601 项目组"), tree.toString());
        assertEquals("21", ids(more("show list")));
    }

    @Test
    void clearPermissionDeletesTheGrantsOfOneUserAfterConfirm() {
        // Clear permission takes exactly one checked user.
        assertEquals(List.of("tip: 请先勾选“用户”。", "tip: 只能选中一条数据。"),
            more("item toolbarap btn_clearperm", "select 20 22", "item toolbarap btn_clearperm"));
        // A group role row for 501 is added, then user 20 is cleared after the confirm.
        more("sql " + file(".sql", "insert into t_perm_usrgrprole (fusrgrpid, froleid) values (501, 'R1');"),
            "select 20", "item toolbarap btn_clearperm");
        assertEquals(List.of("success: 执行成功。"), more("answer yes"));
        // Only user 22's role row is left. User 20's staff row 901 is removed, and the app log
        // records the clear.
        assertEquals(List.of("row: 22"), more("sql " + COUNT));
        assertTrue(store("bos_usergroupstaff").stream().noneMatch(l -> l.contains("id=901")));
        assertTrue(store("bos_applog").get(0).contains("opdescription=清除用户：张三(id = 20) 所有权限配置 成功"));
    }

    @Test
    void formsOpenWithTheSelectedUsersOrGroupAndAssigningRefreshesTheList() {
        // Copy permission opens for the single user. Assigning groups passes the ids, names and
        // numbers of both users in selection order.
        assertEquals(List.of("open bos_copyperm Modal {\"paramUserId\":\"20\",\"FormShowParam_dimension\":\"DIM_ORG\"}",
            "closed bos_copyperm",
            "open bos_userassignusrgrp Modal {\"userIds\":\"20,22\",\"isFromPermPage\":\"true\",\"userNames\":\"张三,王五\","
                + "\"userNumbers\":\"u20,u22\"}"),
            more("select 20", "item toolbarap btn_copyperm", "close", "select 20 22", "item toolbarap btn_userassignusrgrp"));
        // User 25 is added to group 503 before the modal closes, and the close reloads the list so
        // 25 shows.
        more("data " + file(".json", "{\"bos_user\": [" + u(25, "赵六", "") + "], \"bos_usergroupstaff\": ["
            + staff(909, 503, 25, true) + "]}"), "close");
        assertTrue(more("show list").contains("row: 25 | u25 | 赵六 |   |   | false | 0"), "closing refreshed the list");
        // Assign users opens for node 502, and adding 22 and confirming puts 22 beside 21 in the
        // list.
        assertEquals(List.of("open perm_usrgrpassignuser Modal {\"enumPermBusiType\":\"ug_assign_user\","
            + "\"formIdentity\":\"bos_usergroup_user\",\"usrgrpid\":\"502\"}"), more("node treeview 502", "item toolbarap btn_usrgrpassignuser"));
        more("item usertoolbar user_add", "select 22", "close", "click btnok");
        assertEquals("21,22", ids(more("show list")));
    }

    @Test
    void searchTipsANonAdministratorAndTheAdministratorFindingHimself() {
        // User 30 searching his own number gets a tip; a name,number search for 张 finds only 20;
        // user 20, not an admin, is refused on search.
        assertEquals(List.of("tip: 管理员不能给自己授权。"), more("search filtercontainerap number u30"));
        assertEquals("20", ids(more("search filtercontainerap name,number 张", "show list")));
        assertEquals(List.of("tip: 当前用户不是管理员，不能授权。"), more("user 20", "search filtercontainerap name 张"));
    }
}
