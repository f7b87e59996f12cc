/*
 * Drives the business-role list form through the scripted host and checks the output lines and
 * stored rows it leaves. Before each test the same seed is loaded: SQL rows tying roles 5 and 6 to
 * permissions, organisations, common roles and users, and JSON records for the admins, the log
 * switch, a control type and three business roles. The tests cover who may open the list, which
 * rows a user's types see, and how the assign-user form is opened and locked. They also check what
 * a delete removes and logs, including when one cleanup step fails.
 */
package kd.bos.permission.formplugin;

import static host.HostRun.file;
import static host.HostRun.more;
import static host.HostRun.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Host;

class BusiRoleListPluginTest {
    /**
     * Role 5 has a row in every relation table and role 6 only a permission and a user, so after
     * deleting role 5 exactly role 6's rows should be left.
     */
    private static final String SQL = file(".sql", String.join("\n",
        "insert into t_meta_bizapp (fid, fbizcloudid) values ('83bfebc8000037ac', 'C1');",
        "insert into t_perm_bizroleperm (fid, fpermitemid) values ('5', 'P1');",
        "insert into t_perm_bizroleperm (fid, fpermitemid) values ('6', 'P1');",
        "insert into t_perm_bizroledisperm (fid, fpermitemid) values ('5', 'P2');",
        "insert into t_perm_bizroleorg (fid, forgid) values ('5', 100000);",
        "insert into t_perm_bizrolecomrole (fid, froleid) values ('5', 'R1');",
        "insert into t_perm_userbizrole (fuserid, fbizroleid) values (30, '5');",
        "insert into t_perm_userbizrole (fuserid, fbizroleid) values (31, '6');"));
    /**
     * User 20 is admin type 10 and user 21 type 20, while user 22 is in neither record and so acts
     * as the non-admin; the three roles carry the user types the list filter matches against.
     */
    private static final String DATA = file(".json", "{\"perm_admin\": [{\"id\": 1, \"user_id\": 20, \"type\": \"10\"},"
        + " {\"id\": 2, \"user_id\": 21, \"type\": \"20\"}], \"perm_param\": [{\"id\": 1, \"enablepermlog\": true}],"
        + " \"perm_ctrltype\": [{\"id\": 1, \"number\": \"DIM_ORG\", \"bizobjectid\": {\"id\": \"bos_org\"}}],"
        + " \"perm_busirole\": [{\"id\": 5, \"number\": \"b5\", \"name\": \"采购\", \"usertype\": \"1,3\"},"
        + " {\"id\": 6, \"number\": \"b6\", \"name\": \"销售\", \"usertype\": \"2\"},"
        + " {\"id\": 7, \"number\": \"b7\", \"name\": \"仓管\", \"usertype\": \"13\"}]}");
    /**
     * Each select tags its rows with a literal first column, so the output lines name the relation
     * table they come from.
     */
    private static final String RELATIONS = file(".sql", String.join("\n",
        "select 'perm', fid from t_perm_bizroleperm order by fid;", "select 'disperm', fid from t_perm_bizroledisperm;",
        "select 'org', fid from t_perm_bizroleorg;", "select 'comrole', fid from t_perm_bizrolecomrole;",
        "select 'user', fbizroleid from t_perm_userbizrole order by fbizroleid;"));

    @BeforeEach
    void load() {
        // Reloaded before every test so deletes, locks and added roles never carry over between
        // tests.
        run("sql " + SQL, "data " + DATA);
    }

    @Test
    void opensForAdministratorsOrAsTheOpenerSays() {
        // Lines come in command order: user 22 is refused, the special-user parameter lets it open
        // and is echoed in the params, the unable-info parameter cancels with its own text, and
        // admin 21 opens with empty params.
        assertEquals(List.of("cancel: 当前用户不是管理员，无权访问。",
            "open perm_busirolelist MainNewTabPage {\"FormShowParam_ShowForSpecialUser\":\"true\"}", "cancel: 暂不开放",
            "open perm_busirolelist MainNewTabPage {}"),
            more("user 22", "open perm_busirolelist", "open perm_busirolelist FormShowParam_ShowForSpecialUser=true",
                "open perm_busirolelist formShowParm_show_unableInfo=暂不开放", "user 21", "open perm_busirolelist"));
    }

    @Test
    void rowsAreTheRolesOfTheUsersTypes() {
        // Types are matched item by item, not by substring: with types 1,7 role 5 ("1,3") matches,
        // but role 7 ("13") does not, since 1 is not one of its items; subList drops the open
        // line.
        assertEquals(List.of("row: 5 | b5 | 采购 | 1,3", "rows: 1"),
            more("user 20 100000 1,7", "open perm_busirolelist", "show list").subList(1, 3));
        // With types 2,13 role 6 ("2") and role 7 ("13") match, and role 5 ("1,3") shares neither
        // item.
        assertEquals(List.of("row: 6 | b6 | 销售 | 2", "row: 7 | b7 | 仓管 | 13", "rows: 2"),
            more("user 20 100000 2,13", "open perm_busirolelist", "show list").subList(1, 4));
    }

    @Test
    void assignFormsOpenForOneRoleLockedAndRefreshTheListOnClose() {
        // Two selected roles give only a tip; one role opens the assign form in EDIT with its id
        // and FromList. Closing the list while that tab is open is refused with a message; subList
        // skips the two open lines of main and the list.
        assertEquals(List.of("tip: 只能选择一个业务角色。", "open perm_bizroleassignuser MainNewTabPage {\"id\":5,\"FromList\":\"true\"}",
            "status: EDIT",
            "message: 当前存在未关闭的“业务角色”编辑页签或“分配用户”页签，请先关闭", "closed perm_bizroleassignuser"),
            more("user 20 100000 1,2", "open main", "open perm_busirolelist", "select 5 6", "item toolbarap tblassignuser",
                "select 5", "item toolbarap tblassignuser", "status",
                "data " + file(".json", "{\"perm_busirole\": [{\"id\": 8, \"number\": \"b8\", \"usertype\": \"1\"}]}"),
                "page perm_busirolelist", "close perm_busirolelist", "close perm_bizroleassignuser").subList(2, 7));
        // The list was refreshed when the assign form closed, so it now includes role 8, added
        // mid-test.
        List<String> rows = more("show list");
        // Three rows for types 1,2: role 5 ("1,3"), role 6 ("2") and the new role 8 ("1"); role 7
        // ("13") still does not match.
        assertEquals("rows: 3", rows.get(rows.size() - 1));
        // Role 5 is still selected and locked by user 20, so user 21 gets the lock message and the
        // form opens in VIEW.
        assertEquals(List.of("message: 数据（5）正被用户“20”锁定（donothing_bizroleassignuser），请稍后再试。",
            "open perm_bizroleassignuser MainNewTabPage {\"id\":5,\"FromList\":\"true\"}", "status: VIEW"),
            more("user 21 100000 1,2", "item toolbarap tblassignuser", "status"));
    }

    @Test
    void deleteRemovesTheRelationsAndLogsThem() {
        more("user 20 100000 1,2", "open perm_busirolelist", "select 5", "item toolbarap tbldel");
        // Only role 6's permission and user rows remain; the disperm, org and common-role queries
        // return nothing.
        assertEquals(List.of("row: perm | 6", "row: user | 6"), more("sql " + RELATIONS));
        assertEquals("业务角色(id = 5)关联信息--删除成功", Host.get().store.rows("bos_applog").get(0).getString("opdescription"));
        Map<?, ?> entry = (Map<?, ?>) ((List<?>) Host.get().store.rows("perm_log").get(0).get("entries")).get(0);
        // The pre-image keeps the deleted role's number, name and the user linked to it (30); the
        // after-image is empty.
        assertEquals(List.of("busi_role_del", "5", "{\"number\":\"b5\",\"name\":\"采购\",\"users\":[30]}", "{}"),
            List.of(entry.get("busi_type"), entry.get("op_item_id"), entry.get("pre_data"), entry.get("after_data")));
    }

    @Test
    void aFailedCleanupIsLoggedAsFailedAndKeepsWhatFollows() {
        // Dropping the org relation table makes one step of role 5's cleanup fail.
        more("sql " + file(".sql", "drop table t_perm_bizroleorg;"), "user 20 100000 1,2", "open perm_busirolelist",
            "select 5", "item toolbarap tbldel");
        // Role 5's permission row is gone, but its common-role and user rows are still there, so
        // the steps after the failing one did not run.
        assertEquals(List.of("row: perm | 6", "row: comrole | 5", "row: user | 5", "row: user | 6"),
            more("sql " + file(".sql", "select 'perm', fid from t_perm_bizroleperm;\nselect 'comrole', fid from"
                + " t_perm_bizrolecomrole;\nselect 'user', fbizroleid from t_perm_userbizrole order by fbizroleid;")));
        assertEquals("业务角色(id = 5)关联信息--删除失败", Host.get().store.rows("bos_applog").get(0).getString("opdescription"));
        // A permission log record is still written although the delete failed.
        assertEquals(1, Host.get().store.rows("perm_log").size());
    }
}
