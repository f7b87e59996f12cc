/*
 * Drives the common-role list form with the scripted host. The SQL seeds three roles: R1 with a
 * row in every relation table, R3 with only its permission rows, and the system role R2. The JSON
 * seeds admins, organisations, the log switch and the caches. Tests cover who may open the list,
 * captions from opener parameters, import, and the edit and assign forms with their rights and
 * locks. They also check that delete, disable and enable clear relations, refresh caches and write
 * logs.
 */
package kd.bos.permission.formplugin.plugin;

import static host.HostRun.file;
import static host.HostRun.more;
import static host.HostRun.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Host;

class RoleListPluginTest {
    /**
     * Fixed app id, used both in the seed's app row and in the expected import parameters.
     */
    private static final String APP = "83bfebc8000037ac";
    /**
     * Only user 21 holds a permission row on perm_role. R1 was created by 21, R3 by 20, and R2 is
     * a system role with no creator.
     */
    private static final String SQL = file(".sql", String.join("\n",
        "insert into t_meta_bizapp (fid, fbizcloudid) values ('" + APP + "', 'C1');",
        "insert into t_perm_userpermdetail (fuserid, fdimid, fpermitemid, fentitytypeid, fbizappid)"
            + " values (21, 100000, '4715a0df000000ac', 'perm_role', '" + APP + "');",
        "insert into t_perm_role (fid, fnumber, fissystem, fcreatorid) values ('R1', 'r1', '0', 21), ('R2', 'r2', '1', null),"
            + " ('R3', 'r3', '0', 20);",
        "insert into t_perm_role_l (fid, flocaleid, fname) values ('R1', 'zh_CN', '出纳'), ('R2', 'zh_CN', '会计'),"
            + " ('R3', 'zh_CN', '审计');",
        "insert into t_perm_roleperm (fid, froleid) values ('RP1', 'R1');",
        "insert into t_perm_roleperm (fid, froleid) values ('RP3', 'R3');",
        "insert into t_perm_rolepermdetial (fid, fpermitemid) values ('RP1', 'P1');",
        "insert into t_perm_rolepermdetial (fid, fpermitemid) values ('RP3', 'P1');",
        "insert into t_perm_userrole (fuserid, forgid, froleid) values (30, 100000, 'R1');",
        "insert into t_perm_userrole (fuserid, forgid, froleid) values (31, 100000, 'R2');",
        "insert into t_perm_usrgrprole (fusrgrpid, froleid) values (7, 'R1');",
        "insert into t_perm_bizrolecomrole (fid, froleid) values ('5', 'R1');",
        "insert into t_perm_roledatarules (froleid) values ('R1');", "insert into t_perm_roledataperm (froleid) values ('R1');",
        "insert into t_perm_rolefieldperm (froleid) values ('R1');"));
    /**
     * Two enabled organisations make the org count more than one; user caches 30 to 32 and three
     * cache keys are what disable and delete refresh.
     */
    private static final String DATA = file(".json", "{\"perm_admin\": [{\"id\": 1, \"user_id\": 20, \"type\": \"10\"},"
        + " {\"id\": 2, \"user_id\": 21, \"type\": \"20\"}],"
        + " \"bos_org\": [{\"id\": 100000, \"enable\": true}, {\"id\": 100001, \"enable\": true}],"
        + " \"perm_param\": [{\"id\": 1, \"enablepermlog\": true}],"
        + " \"perm_userappcache\": [{\"id\": 30}, {\"id\": 31}, {\"id\": 32}],"
        + " \"perm_cache\": [{\"id\": \"type4DataPerm\", \"a\": \"1\"}, {\"id\": \"hasPermDimObjs\", \"a\": \"1\"},"
        + " {\"id\": \"other\", \"a\": \"1\"}]}");
    private static final String OPEN = "open perm_rolelist MainNewTabPage {}";
    /**
     * Shown when the list is closed while one of its child tabs is still open.
     */
    private static final String CHILDREN_OPEN = "message: 当前存在未关闭的“通用角色”编辑页签、“分配组织用户”页签、“分配用户组织”页签、"
        + "“分配组织用户组”页签或“批量追加授权”页签，请先关闭。";

    @BeforeEach
    void load() {
        run("sql " + SQL, "data " + DATA);
    }

    /**
     * The store's ids for an entity, in store order.
     */
    private static List<String> ids(String entity) {
        return Host.get().store.rows(entity).stream().map(r -> r.getString("id")).collect(Collectors.toList());
    }

    /**
     * Nine counts in fixed order: permissions, permission details (fid RP plus the role's digit,
     * e.g. R3 gives RP3), users, user groups, business roles, data rules, data permissions, field
     * permissions and the role itself.
     */
    private static String assigned(String role) {
        return more("sql " + file(".sql", "select count(*) from t_perm_roleperm where froleid = '" + role + "';"
            + "\nselect count(*) from t_perm_rolepermdetial where fid = 'RP" + role.substring(1) + "';"
            + "\nselect count(*) from t_perm_userrole where froleid = '" + role + "';"
            + "\nselect count(*) from t_perm_usrgrprole where froleid = '" + role + "';"
            + "\nselect count(*) from t_perm_bizrolecomrole where froleid = '" + role + "';"
            + "\nselect count(*) from t_perm_roledatarules where froleid = '" + role + "';"
            + "\nselect count(*) from t_perm_roledataperm where froleid = '" + role + "';"
            + "\nselect count(*) from t_perm_rolefieldperm where froleid = '" + role + "';"
            + "\nselect count(*) from t_perm_role where fid = '" + role + "';")).toString();
    }

    @Test
    void opensForAdministratorsOrAsTheOpenerSays() {
        assertEquals(List.of("cancel: 当前用户不是管理员，无权访问。",
            "open perm_rolelist MainNewTabPage {\"FormShowParam_ShowForSpecialUser\":\"true\"}", "cancel: 暂不开放"),
            more("user 22", "open perm_rolelist", "open perm_rolelist FormShowParam_ShowForSpecialUser=true",
                "open perm_rolelist formShowParm_show_unableInfo=暂不开放"));
        assertEquals(List.of(OPEN), more("user 21", "open perm_rolelist"));
    }

    @Test
    void captionsFollowSingleOrgAndTheOpenersNames() {
        // The opener's user2dim name becomes the caption, and the result is "closed" after close.
        assertEquals(List.of("open perm_rolelist MainNewTabPage {\"FormShowParam_itemName_user2dim\":\"人员机构\"}",
            "metadata bar_user_org {text=人员机构}", "bar_user_org = null", "closed perm_rolelist"),
            more("user 20", "open perm_rolelist FormShowParam_itemName_user2dim=人员机构", "show bar_user_org", "close"));
        // Disabling org 100001 leaves a single enabled org, so the org-user button gets a fixed
        // caption and width and bar_user_org is hidden.
        more("data " + file(".json", "{\"bos_org\": [{\"id\": 100001, \"enable\": false}]}"));
        assertEquals(List.of(OPEN, "metadata bar_org_user {text=分配用户, w=75px}", "bar_user_org = null (hidden)"),
            more("open perm_rolelist", "show bar_user_org", "close").subList(0, 3));
        // The dim2user parameter overrides that single-org caption.
        assertEquals("metadata bar_org_user {text=分配人员, w=75px}",
            more("open perm_rolelist FormShowParam_itemName_dim2user=分配人员").get(1));
    }

    @Test
    void importOpensTheImportFormForRolePermissions() {
        // Both app parameters carry the seed's app id; subList keeps only the import line.
        assertEquals(List.of("open bos_importstart Modal {\"ServiceAppId\":\"" + APP + "\",\"CheckRightAppId\":\""
            + APP + "\",\"BillFormId\":\"perm_roleperm\",\"ListName\":\"角色功能权限\"}"),
            more("user 20", "open perm_rolelist", "item toolbarap improlefunperm").subList(1, 2));
    }

    @Test
    void rolesOpenInTheCustomFormByRightAndBlockClosingTheList() {
        String edit = "open perm_role_edit MainNewTabPage {\"formShowParm_RoleEditFormNum\":\"perm_role_edit\"";
        // The new button opens the form named by the opener in ADDNEW; subList drops the list's
        // open line.
        assertEquals(List.of("open perm_role_edit MainNewTabPage {\"FormShowParam_CtrlType_Name\":\"组织\","
            + "\"formShowParm_RoleEditFormNum\":\"perm_role_edit\"}", "status: ADDNEW", "success: 保存成功。",
            "closed perm_role_edit"), more("user 21", "open perm_rolelist formShowParm_RoleEditFormNum=perm_role_edit",
                "item toolbarap tblnew", "status", "set number r9", "op save", "close").subList(1, 5));
        // The saved role is enabled, not a system role, and records its creator, 21.
        assertEquals(List.of("row: 1 | 0 | 21"), more("sql " + file(".sql",
            "select fenable, fissystem, fcreatorid from t_perm_role where fnumber = 'r9';")));
        // Closing the edit form refreshed the list.
        assertTrue(String.join("\n", more("show list")).contains("| r9 | "), "the list was refreshed");
        // R3 was created by user 20, so user 21 edits it in VIEW, and closing the list is blocked
        // while the edit tab is open.
        assertEquals(List.of(edit + ",\"FormShowParam_CtrlType_Name\":\"组织\"}", "status: VIEW", CHILDREN_OPEN,
            "closed perm_role_edit"), more("select R3", "item toolbarap tbledit", "status", "close perm_rolelist",
                "close perm_role_edit"));
        // User 21 created R1, so it opens in EDIT.
        assertEquals("status: EDIT", more("select R1", "item toolbarap tbledit", "status", "close").get(1));
        // Copy opens the same form with copy_role_id set to the selected role.
        assertEquals(edit + ",\"copy_role_id\":\"R1\",\"FormShowParam_CtrlType_Name\":\"组织\"}",
            more("item toolbarap tblcopy", "close").get(0));
    }

    @Test
    void assignFormsOpenLockedOnceAndTheLocksGoWithTheList() {
        String params = " MainNewTabPage {\"roleId\":\"R1\",\"FromList\":\"true\",\"FormShowParam_dimension\":\"bos_org\","
            + "\"FormShowParam_CtrlType_Name\":\"组织\"}";
        // A second click for the same role activates the open page instead of opening it again;
        // the other three assign forms follow, and closing the list is refused.
        assertEquals(List.of("open perm_roleorguser" + params, "status: EDIT",
            "active R1-assignOrgUser-perm_rolelist-2", "open perm_roleuserorg" + params,
            "open perm_roleorgusrgrp" + params, "open perm_rolebatchassignperm" + params, CHILDREN_OPEN),
            more("user 21", "open main", "open perm_rolelist", "select R1", "item toolbarap bar_org_user", "status",
                "page perm_rolelist", "item toolbarap bar_org_user", "page perm_rolelist", "item toolbarap bar_user_org",
                "page perm_rolelist", "item toolbarap bar_org_usrgrp", "page perm_rolelist",
                "item toolbarap bar_batchassignperm", "page perm_rolelist", "close perm_rolelist").subList(2, 9));
        // Three locks are held while the four assign forms are open.
        assertEquals(3, Host.get().store.rows("bos_datamutex").size());
        more("close perm_roleorguser", "close perm_roleuserorg", "close perm_roleorgusrgrp",
            "close perm_rolebatchassignperm", "close perm_rolelist");
        // Closing the forms and then the list removes every lock.
        assertEquals(List.of(), ids("bos_datamutex"));
        // Locks alone leave the permission cache untouched.
        assertEquals(List.of("type4DataPerm", "hasPermDimObjs", "other"), ids("perm_cache"));
    }

    @Test
    void theLocksOfTwoRolesOnOneFormBothGoWithTheList() {
        // R1 and R3 both open the org-user form; after both tabs and the list close, no lock
        // remains.
        more("user 21", "open main", "open perm_rolelist", "select R1", "item toolbarap bar_org_user", "page perm_rolelist",
            "select R3", "item toolbarap bar_org_user", "close perm_roleorguser", "close perm_roleorguser", "close perm_rolelist");
        assertEquals(List.of(), ids("bos_datamutex"));
    }

    @Test
    void assignFormsNeedOneRoleAndBatchNeedsARoleTheUserMayModify() {
        more("user 21", "open main", "open perm_rolelist");
        // No selection, two roles, the system role R2, and R3 (created by user 20) give four
        // refusals in that order.
        assertEquals(List.of("error: 请选择要执行的数据。", "error: 只能选择一个“通用角色”。",
            "tip: 预置角色不可修改，不支持批量追加授权。", "tip: 当前管理员不允许修改该通用角色。"),
            more("item toolbarap bar_org_user", "select R1 R2", "item toolbarap bar_org_user",
                "select R2", "item toolbarap bar_batchassignperm", "select R3",
                "item toolbarap bar_batchassignperm").subList(0, 4));
        // User 20 holds no permission row on perm_role, so the function-right check refuses it.
        assertEquals(List.of("error: 您没有“通用角色”的“修改”操作的功能权限。"),
            more("user 20", "select R1", "item toolbarap bar_batchassignperm"));
    }

    @Test
    void aLockHeldByAnotherUserOpensReadOnlyAndStays() {
        // User 21 holds the lock on R1 before user 20 opens the list.
        more("data " + file(".json", "{\"bos_datamutex\": [{\"id\": 1, \"entity\": \"perm_role\", \"objid\": \"R1\","
            + " \"opkey\": \"donothing_roleassignuser\", \"user_id\": 21}]}"));
        List<String> out = more("user 20", "open main", "open perm_rolelist", "select R1", "item toolbarap bar_user_org",
            "status", "close", "close");
        // Output index 2 is the lock message, after the open lines of main and the list.
        assertEquals("message: 数据（R1）正被用户“21”锁定（donothing_roleassignuser），请稍后再试。", out.get(2));
        assertEquals("status: VIEW", out.get(4));
        // Only the other user's lock remains after the read-only form and the list close.
        assertEquals(List.of("1"), ids("bos_datamutex"));
    }

    @Test
    void deleteRemovesTheRoleDataAndDisableEnableRefreshCachesWithLogs() {
        // Adds role 3001, outside the SQL tables, to check that disable writes the enable field in
        // the store.
        more("data " + file(".json", "{\"perm_role\": [{\"id\": \"3001\", \"enable\": \"1\"}]}"), "user 20", "open perm_rolelist",
            "select R2", "item toolbarap tbldisable");
        // Disabling R2 drops the two data-permission cache keys and keeps the unrelated one.
        assertEquals(List.of("other"), ids("perm_cache"));
        // User 31 holds R2, so only its app cache is removed.
        assertEquals(List.of("30", "32"), ids("perm_userappcache"));
        more("item toolbarap tblenable", "select R1", "item toolbarap tbldel");
        // Deleting R1 removes the cache of user 30, who holds R1.
        assertEquals(List.of("32"), ids("perm_userappcache"));
        assertTrue(!String.join("\n", more("show list")).contains("R1"));
        // Every relation of R1 and the role row itself are gone.
        assertEquals("[row: 0, row: 0, row: 0, row: 0, row: 0, row: 0, row: 0, row: 0, row: 0]", assigned("R1"));
        // R3 keeps its permission, detail and role rows.
        assertEquals("[row: 1, row: 1, row: 0, row: 0, row: 0, row: 0, row: 0, row: 0, row: 1]", assigned("R3"));
        // The third log record is the delete, after disable and enable.
        List<Map<String, Object>> log = logEntries(2);
        // The delete entry records the role's number, name, enable flag and users, an empty
        // after-image, the app's cloud C1 and form perm_role.
        assertEquals(List.of("common_role_del", "R1", "{\"number\":\"r1\",\"name\":\"出纳\",\"enable\":\"1\",\"users\":[30]}",
            "{}", "C1", "perm_role"), List.of(log.get(0).get("busi_type"), log.get(0).get("op_item_id"),
                log.get(0).get("pre_data"), log.get(0).get("after_data"), log.get(0).get("cloud_id"),
                log.get(0).get("form_identity")));
        // The regex keeps just the enable pair, so the first log shows 1 before and 0 after.
        assertEquals(List.of("\"enable\":\"1\"", "\"enable\":\"0\""), List.of(logEntries(0).get(0).get("pre_data"),
            logEntries(0).get(0).get("after_data")).stream().map(s -> s.toString().replaceAll(".*(\"enable\":\"\\d\").*", "$1"))
            .collect(Collectors.toList()));
        assertEquals(3, Host.get().store.rows("perm_log").size());
        more("select 3001", "item toolbarap tbldisable");
        // The store row of 3001 is written with enable 0.
        assertEquals("0", Host.get().store.byId("perm_role", "3001").get("enable"));
    }

    @Test
    void withoutThePermissionLogNothingIsLoggedButCachesRefresh() {
        more("data " + file(".json", "{\"perm_param\": [{\"id\": 1, \"enablepermlog\": false}]}"), "user 20",
            "open perm_rolelist", "select R1 R3", "item toolbarap tbldel");
        assertEquals(List.of(), ids("perm_log"));
        // R1's user 30 loses its cache; R3 has no users, so 31 and 32 stay.
        assertEquals(List.of("31", "32"), ids("perm_userappcache"));
        // With logging off R3 is still fully cleared.
        assertEquals("[row: 0, row: 0, row: 0, row: 0, row: 0, row: 0, row: 0, row: 0, row: 0]", assigned("R3"));
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> logEntries(int index) {
        return (List<Map<String, Object>>) Host.get().store.rows("perm_log").get(index).get("entries");
    }
}
