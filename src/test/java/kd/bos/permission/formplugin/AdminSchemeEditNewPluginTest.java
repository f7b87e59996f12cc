/*
 * Scenario tests for the admin scheme edit form, driven through a console host. Each test starts
 * from the example SQL and data, logged in as user 10. It then issues form commands such as open,
 * show, expand, check, click, set, save and answer, and compares the printed lines or the stored
 * scheme. The helpers build expected tree output, flatten expected lines, and render the
 * permission items stored for one admin type.
 */
package kd.bos.permission.formplugin;

import static host.HostRun.file;
import static host.HostRun.more;
import static host.HostRun.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;

class AdminSchemeEditNewPluginTest {
    /**
     * A permission-item node id reused across several tests.
     */
    private static final String ROLE_VIEW = "item#83bfebc8000037ac#perm_role#80513208000000ac";

    @BeforeEach
    void load() {
        // run resets the host, so every test starts from the same stored data and output.
        run("sql examples/multiadmin.sql", "data examples/multiadmin.json", "user 10");
    }

    private static List<String> tree(String... nodes) {
        // Each argument becomes a "node: " line, with the leading spaces marking depth, and the
        // list ends with the "focus: null" line that the shown tree output ends with.
        List<String> lines = new ArrayList<>();
        for (String n : nodes) {
            lines.add("node: " + n);
        }
        lines.add("focus: null");
        return lines;
    }

    /** The lines of the parts in order: a part is a line or a list of lines. */
    @SuppressWarnings("unchecked")
    private static List<String> lines(Object... parts) {
        List<String> lines = new ArrayList<>();
        for (Object p : parts) {
            if (p instanceof List) {
                lines.addAll((List<String>) p);
            } else {
                lines.add((String) p);
            }
        }
        return lines;
    }

    /** The saved permission items of an admin type of a scheme, as "app/entity/item". */
    private static String saved(long schemeId, long adminTypeId) {
        // Reads the stored record directly, bypassing the form; the result is empty when the admin
        // type has no row or no items.
        DynamicObject scheme = Host.get().store.byId("perm_adminscheme", schemeId);
        StringBuilder sb = new StringBuilder();
        for (DynamicObject row : scheme.getDynamicObjectCollection("entryentity")) {
            if (row.getLong("admintype.id") == adminTypeId) {
                for (DynamicObject p : row.getDynamicObjectCollection("subentryentity")) {
                    sb.append(p.get("bizapp")).append('/').append(p.get("entity")).append('/').append(p.get("permitem"))
                        .append(' ');
                }
            }
        }
        return sb.toString().trim();
    }

    @Test
    void openLoadsTheSchemeForTheCosmicUserOnly() {
        // User 1 is refused when opening, while user 10 can open the scheme and sees its three
        // admin-type rows.
        assertEquals(List.of("cancel: 当前用户不是cosmic，不能使用此功能"), more("user 1", "open perm_adminscheme id=100L"));
        assertEquals(List.of("open perm_adminscheme MainNewTabPage {\"id\":100}", "number = S1", "name = 三员管理",
            "description = 三员分立", "row 0: admintype=1(系统管理员), entrypk=21", "row 1: admintype=2(安全管理员), entrypk=22",
            "row 2: admintype=3(审计管理员), entrypk=23", "rows: 3"),
            more("user 10", "open perm_adminscheme id=100L", "show number", "show name", "show description", "show entryentity"));
        // subList(2, 7) skips the lines from close and open. The preset scheme shows a disabled
        // number and add button, a placeholder tree node and a disabled save item.
        assertEquals(lines("number = SUPER (disabled)", "addnode = null (disabled)", tree("all 同左边授权树内容"), "disabled: baritem_save"),
            more("close", "open perm_adminscheme id=586817719983145984L", "show number", "show addnode", "show funcpermtree",
                "item toolbarmain baritem_save").subList(2, 7));
    }

    @Test
    void aRowShowsAllPermissionsLeftAndItsOwnRightAndNumbersOnRequest() {
        more("open perm_adminscheme id=100L");
        // The left tree lists clouds and apps, while the right tree shows the first row's admin
        // type and grows one level per expansion.
        assertEquals(lines(tree("root#ALL 全部", "  cloud#83bfebc800000bac 系统服务云", "    app#A2 扩展应用",
            "    app#83bfebc8000037ac 权限管理", "  cloud#C2 财务云"),
            tree("root#FIRST 已分配", "  cloud#83bfebc800000bac 系统服务云", "    app#83bfebc8000037ac 权限管理",
                "      entity#83bfebc8000037ac#perm_role 角色", "        " + ROLE_VIEW + " 查看")),
            more("show sysfuncpermtree", "expand funcpermtree app#83bfebc8000037ac",
                "expand funcpermtree entity#83bfebc8000037ac#perm_role", "show funcpermtree"));
        // Switching to the row for admin type 2 redraws the right tree with only the root
        // expanded; shownum appends numbers such as "(gl)".
        assertEquals(tree("root#FIRST 已分配", "  cloud#C2 财务云", "    app#A3 总账(gl)"),
            more("row entryentity 1", "set shownum true", "expand funcpermtree cloud#C2", "show funcpermtree"));
        assertTrue(more("expand sysfuncpermtree app#83bfebc8000037ac", "expand sysfuncpermtree entity#83bfebc8000037ac#perm_role",
            "show sysfuncpermtree").toString().contains("角色(perm_role), node:         item#83bfebc8000037ac#perm_role#"
                + "4715a0df000000ac 分配权限(assignperm), node:         " + ROLE_VIEW + " 查看(view)"));
    }

    @Test
    void checkedNodesAreAddedLeftToRightAndRemovedRight() {
        more("open perm_adminscheme id=200L", "check sysfuncpermtree app#A3", "click addnode", "item toolbarmain baritem_save", "answer yes");
        // The single originally stored item is still the only one stored.
        assertEquals("83bfebc8000037ac/perm_role/4715a0df000000ac", saved(200, 2)); // no list to refresh: the save fails
        more("close", "open perm_adminschemelist", "open perm_adminscheme id=200L");
        // Clicking add with nothing checked only shows the tip.
        assertEquals(List.of("tip: 请选择功能权限再进行操作。"), more("click addnode"));
        more("check sysfuncpermtree entity#83bfebc8000037ac#perm_admin app#A3", "click addnode",
            "check funcpermtree entity#A3#gl_voucher item#83bfebc8000037ac#perm_role#4715a0df000000ac", "click delnode");
        // Removing gl_voucher and the assignperm item pruned the empty A3 app, the C2 cloud and
        // the perm_role entity, leaving only perm_admin.
        assertEquals(tree("root#FIRST 已分配", "  cloud#83bfebc800000bac 系统服务云", "    app#83bfebc8000037ac 权限管理",
            "      entity#83bfebc8000037ac#perm_admin 管理员"), more("expand funcpermtree app#83bfebc8000037ac", "show funcpermtree"));
        assertEquals(List.of("tip: 请选择功能权限再进行操作。"), more("click delnode"));
        more("item toolbarmain baritem_save", "answer yes");
        assertEquals("83bfebc8000037ac/perm_admin/80513208000000ac", saved(200, 2));
    }

    @Test
    void noAdminTypeSelectedIsTipped() {
        // A new scheme has no admin-type row selected, so both add and remove are refused with the
        // same tip.
        more("open perm_adminscheme", "check sysfuncpermtree " + ROLE_VIEW);
        assertEquals(List.of("tip: 请选择“虚拟管理员”再进行操作。", "tip: 请选择“虚拟管理员”再进行操作。"),
            more("click addnode", "click delnode"));
    }

    @Test
    void thePickerOffersAdminTypesNotInTheGridAndRowsCanBeDeleted() {
        more("open perm_adminscheme id=200L");
        // The picker offers only admin types not already in the grid; type 2 is missing.
        assertEquals(List.of("open bos_listf7 Modal {}", "f7 row: 1 | 系统管理员", "f7 row: 3 | 审计管理员", "f7 row: 4 | 业务管理员"),
            more("item advcontoolbar advconbaritemadd"));
        // The new row has no entrypk until saved, and its right tree holds only the root.
        assertEquals(lines("row 0: admintype=2(安全管理员), entrypk=41", "row 1: admintype=4(业务管理员)", "rows: 2",
            tree("root#FIRST 已分配")), more("set muladmintypef7 4", "show entryentity", "show funcpermtree"));
        assertEquals(List.of("row 0: admintype=4(业务管理员)", "rows: 1"),
            more("row entryentity 0", "item advcontoolbar advconbaritemdel", "show entryentity"));
    }

    @Test
    void saveRefusesTakenNumberOrNameAChangedSchemeAndNoRows() {
        more("open perm_adminscheme id=200L");
        assertEquals(List.of("error: “编码”已存在，保存失败。"), more("set number S1", "item toolbarmain baritem_save"));
        assertEquals(List.of("error: “名称”已存在，保存失败。"),
            more("set number S2", "set name 三员管理", "item toolbarmain baritem_save"));
        // Rewrites scheme 200 with a later modifytime, so the form's copy is out of date when
        // saved.
        String changed = file(".json", "{\"perm_adminscheme\": [{\"id\": 200, \"number\": \"S2\", \"name\": \"二级管理\","
            + " \"createtime\": \"2024-01-03 00:00:00\", \"modifytime\": \"2024-06-01 10:00:00\"}]}");
        assertEquals(List.of("error: 当前数据已被更改或删除，请退出重新编辑。"),
            more("set name 二级管理", "data " + changed, "item toolbarmain baritem_save"));
        // subList(2, 3) picks the save error from the output of the new form.
        assertEquals(List.of("error: 未选择“虚拟管理员”，保存失败。"),
            more("close", "open perm_adminscheme", "set number S3", "set name 新", "item toolbarmain baritem_save").subList(2, 3));
    }

    @Test
    void saveStoresANewSchemeAndDropsAdminTypesWithoutPermissions() {
        more("open perm_adminschemelist", "open perm_adminscheme", "set number S3", "set name 新策略", "item advcontoolbar advconbaritemadd",
            "set muladmintypef7 3,4", "check sysfuncpermtree " + ROLE_VIEW, "click addnode");
        // The admin type 3 row had no permissions and is gone after saving; the new scheme and its
        // row received host-assigned ids.
        assertEquals(List.of("success: 保存成功。", "row 0: admintype=4(业务管理员), entrypk=900000002", "rows: 1"),
            more("item toolbarmain baritem_save", "show entryentity"));
        DynamicObject saved = Host.get().store.byId("perm_adminscheme", 900000001L);
        assertEquals("S3 新策略 0 false", saved.get("number") + " " + saved.get("name") + " " + saved.get("enable") + " "
            + saved.get("ispreset"));
        assertEquals("83bfebc8000037ac/perm_role/80513208000000ac", saved(900000001L, 4));
    }

    @Test
    void anEnabledSchemeAsksFirstThenSavesItsAdminTypesAndSwitchesTheAdminUsers() {
        // On scheme 100, every permission of admin type 3 is removed by checking the root, and the
        // perm_admin entity is added to admin type 1.
        more("open perm_adminschemelist", "open perm_adminscheme id=100L", "row entryentity 2", "check funcpermtree root#FIRST",
            "click delnode", "row entryentity 0", "check sysfuncpermtree entity#83bfebc8000037ac#perm_admin", "click addnode");
        assertEquals(List.of("confirm confirmCallBack_save: 修改“权限控制策略”，将对下级管理员的权限数据产生影响，是否确认继续操作？"),
            more("item toolbarmain baritem_save"));
        // After saving, the fenable flags of users 1 and 2 read 1 and that of user 3 reads 0.
        assertEquals(List.of("success: 保存成功。", "row: 1 | 1", "row: 2 | 1", "row: 3 | 0"),
            more("answer yes", "sql " + file(".sql", "select fid, fenable from t_sec_user order by fid;")));
        assertEquals("83bfebc8000037ac/perm_role/80513208000000ac 83bfebc8000037ac/perm_admin/80513208000000ac",
            saved(100, 1));
        // Admin type 2 was not touched and keeps its stored item, while admin type 3 now has none.
        assertEquals("A3/gl_voucher/47150e89000000ac", saved(100, 2));
        assertEquals("", saved(100, 3));
    }

    @Test
    void aDeletedAdminTypeAddedAgainStartsWithoutItsStoredPermissions() {
        more("open perm_adminscheme id=100L", "row entryentity 1", "item advcontoolbar advconbaritemdel",
            "item advcontoolbar advconbaritemadd", "set muladmintypef7 2");
        // The admin type deleted on this page is not reloaded from the database, so its tree holds
        // only the root.
        assertEquals(tree("root#FIRST 已分配"), more("show funcpermtree"));
    }
}
