/*
 * Checks the data-rule list and its tree, whose node ids are a level, "_split_" and an id: 0 is
 * the root, 1 a cloud, 2 an app, 3 an entity design. The SQL seeds the cloud, app and entity
 * metadata tables, and the JSON the blacklist, dev-portal apps and unit forms, entity info, data
 * rules and a rule-cache entry. Before each test the list is opened for app A9. Clicking a node
 * filters the list to the detail rules under it, and search rebuilds the tree from matching
 * objects. The new and refresh buttons follow the focused node, disable and delete write logs and
 * clear the cache, and blacklist entries hide clouds, apps and forms.
 */
package kd.bos.permission.formplugin.plugin;

import static host.HostRun.file;
import static host.HostRun.more;
import static host.HostRun.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;

class DataRuleTreeListPluginTest {
    /** Clouds C1, C2 (C2 first), hidden C3, C4 (blacklisted in DATA), C5 whose app is not deployed. */
    private static final String SQL = file(".sql", String.join("\n",
        "insert into t_meta_bizcloud (fid, fvisible, fseq) values ('C1', '1', 2), ('C2', '1', 1), ('C3', '0', 3),"
            + " ('C4', '1', 4), ('C5', '1', 5);",
        "insert into t_meta_bizcloud_l (fid, flocaleid, fname) values ('C1', 'zh_CN', '供应链云'),"
            + " ('C2', 'zh_CN', '财务云'), ('C3', 'zh_CN', '隐藏云'), ('C4', 'zh_CN', '黑名单云'), ('C5', 'zh_CN', '空云');",
        "insert into t_meta_bizapp (fid, fnumber, fbizcloudid, fmasterid, fdeploystatus, fvisible) values"
            + " ('A1', 'pur', 'C1', ' ', '2', '1'), ('A1X', 'pur_ext', 'C1', 'A1', '2', '1'),"
            + " ('A2', 'sal', 'C1', ' ', '2', '1'), ('B1', 'gl', 'C2', ' ', '2', '1'), ('H1', 'hid', 'C3', ' ', '2', '0'),"
            + " ('K1', 'blk', 'C4', ' ', '2', '1'), ('U1', 'und', 'C5', ' ', '1', '1'),"
            + " ('A9', 'perm', 'C9', ' ', '2', '1');",
        "insert into t_meta_bizapp_l (fid, flocaleid, fname) values ('A1', 'zh_CN', '采购管理'),"
            + " ('A1X', 'zh_CN', '采购扩展'), ('A2', 'zh_CN', '销售管理'), ('B1', 'zh_CN', '总账');",
        "insert into t_meta_entitydesign (fid, fnumber, fmodeltype) values ('E1', 'pm_order', 'BillFormModel'),"
            + " ('E2', 'pm_supplier', 'BaseFormModel'), ('E3', 'pm_orderext', 'BillFormModel'),"
            + " ('E4', 'sm_order', 'BillFormModel'), ('E5', 'gl_voucher', 'BillFormModel'),"
            + " ('E6', 'hd_bill', 'BillFormModel'), ('E7', 'bk_bill', 'BillFormModel'), ('E8', 'ud_bill', 'BillFormModel');",
        "insert into t_meta_bizunitrelform (fformid, fbizappid) values ('E1', 'A1'), ('E2', 'A1'), ('E3', 'A1X'),"
            + " ('E4', 'A2'), ('E5', 'B1'), ('E6', 'H1'), ('E7', 'K1'), ('E8', 'U1');",
        "insert into t_meta_mainentityinfo (fid, fdentityid, fmodeltype, fbizappid) values"
            + " ('pm_order', 'E1', 'BillFormModel', 'A1'), ('pm_supplier', 'E2', 'BaseFormModel', 'A1'),"
            + " ('pm_orderext', 'E3', 'BillFormModel', 'A1X'), ('sm_order', 'E4', 'BillFormModel', 'A2'),"
            + " ('gl_voucher', 'E5', 'BillFormModel', 'B1'), ('hd_bill', 'E6', 'BillFormModel', 'H1'),"
            + " ('bk_bill', 'E7', 'BillFormModel', 'K1'), ('ud_bill', 'E8', 'BillFormModel', 'U1'),"
            + " ('perm_datarule', 'P1', 'BillFormModel', 'A9');",
        "insert into t_meta_mainentityinfo_l (fid, flocaleid, fname) values ('pm_order', 'zh_CN', '采购订单'),"
            + " ('pm_supplier', 'zh_CN', '供应商'), ('pm_orderext', 'zh_CN', '采购订单扩展'),"
            + " ('sm_order', 'zh_CN', '销售订单'), ('gl_voucher', 'zh_CN', '凭证'), ('hd_bill', 'zh_CN', '隐藏订单'),"
            + " ('bk_bill', 'zh_CN', '黑名单订单'), ('ud_bill', 'zh_CN', '未部署订单');"));
    /**
     * In C1 the dev-portal sequences put A2 (1) before A1 (2), which sets app order in the tree;
     * DR06 is not a detail rule and never appears, and the single cache entry is what disable and
     * delete must clear.
     */
    private static final String DATA = file(".json", "{\"bos_blacklist\": [{\"id\": 1, \"type\": \"cloud\", \"value\": \"C4\"}],"
        + " \"bos_devportal_bizapp\": [{\"id\": \"A1\", \"number\": \"pur\", \"name\": \"采购管理\", \"sequence\": 2,"
        + " \"bizcloud\": {\"id\": \"C1\"}}, {\"id\": \"A1X\", \"number\": \"pur_ext\", \"name\": \"采购扩展\", \"sequence\": 3,"
        + " \"bizcloud\": {\"id\": \"C1\"}}, {\"id\": \"A2\", \"number\": \"sal\", \"name\": \"销售管理\", \"sequence\": 1,"
        + " \"bizcloud\": {\"id\": \"C1\"}}, {\"id\": \"B1\", \"number\": \"gl\", \"name\": \"总账\", \"sequence\": 1,"
        + " \"bizcloud\": {\"id\": \"C2\"}}, {\"id\": \"A9\", \"number\": \"perm\", \"name\": \"权限\", \"bizcloud\": {\"id\": \"C9\"}}],"
        + " \"bos_devportal_unitrelform\": [{\"id\": 1, \"form\": \"E1\", \"bizapp\": \"A1\"},"
        + " {\"id\": 2, \"form\": \"E2\", \"bizapp\": \"A1\"}, {\"id\": 3, \"form\": \"E3\", \"bizapp\": \"A1X\"},"
        + " {\"id\": 4, \"form\": \"E4\", \"bizapp\": \"A2\"}, {\"id\": 5, \"form\": \"E5\", \"bizapp\": \"B1\"}],"
        + " \"bos_entityinfo\": [{\"id\": \"pm_order\", \"dentityid\": \"E1\"}, {\"id\": \"pm_supplier\", \"dentityid\": \"E2\"},"
        + " {\"id\": \"pm_orderext\", \"dentityid\": \"E3\"}, {\"id\": \"sm_order\", \"dentityid\": \"E4\"},"
        + " {\"id\": \"gl_voucher\", \"dentityid\": \"E5\"}],"
        + " \"perm_datarule\": [{\"id\": 1, \"number\": \"DR01\", \"entity\": \"pm_order\", \"isdetail\": \"1\", \"enable\": \"1\"},"
        + " {\"id\": 2, \"number\": \"DR02\", \"entity\": \"pm_supplier\", \"isdetail\": \"1\", \"enable\": \"1\"},"
        + " {\"id\": 3, \"number\": \"DR03\", \"entity\": \"pm_orderext\", \"isdetail\": \"1\", \"enable\": \"1\"},"
        + " {\"id\": 4, \"number\": \"DR04\", \"entity\": \"sm_order\", \"isdetail\": \"1\", \"enable\": \"1\"},"
        + " {\"id\": 5, \"number\": \"DR05\", \"entity\": \"gl_voucher\", \"isdetail\": \"1\", \"enable\": \"1\"},"
        + " {\"id\": 6, \"number\": \"DR06\", \"entity\": \"pm_order\", \"isdetail\": \"0\", \"enable\": \"1\"}],"
        + " \"perm_datarulecache\": [{\"id\": 1, \"key\": \"pm_order\"}]}");
    /**
     * Clouds are ordered by fseq, C2 (1) before C1 (2); C3 is not visible, C4 is blacklisted, C5's
     * only app is not deployed (status 1) and C9 has no cloud row, so none of them show.
     */
    private static final List<String> START_TREE = List.of("node: 0 全部", "node:   1_split_C2 财务云",
        "node:   1_split_C1 供应链云", "focus: 0");

    @BeforeEach
    void open() {
        // Opening with appId A9 makes A9 and its cloud C9 the values the disable log records.
        run("sql " + SQL, "data " + DATA, "open perm_datarulelist appId=A9");
    }

    /** The numbers of the list rows the command shows. */
    private static List<String> listed(String... commands) {
        // Keeps the list rows and takes the field after the first " | ", the rule number, so a row
        // like "row: 1 | DR01 | ..." yields DR01.
        return more(commands).stream().filter(l -> l.startsWith("row: ")).map(l -> l.split(" \\| ")[1]).toList();
    }

    @Test
    void treeShowsVisibleCloudsThenAppsThenObjectsOnce() {
        assertEquals(START_TREE, more("show treeview"));
        // Expanding the same nodes twice adds their children only once. A1's objects include E3
        // from the extension app A1X, whose master is A1, so A1X gets no node of its own here.
        assertEquals(List.of("node: 0 全部", "node:   1_split_C2 财务云", "node:   1_split_C1 供应链云",
            "node:     2_split_A2 销售管理", "node:     2_split_A1 采购管理", "node:       3_split_E1 采购订单",
            "node:       3_split_E2 供应商", "node:       3_split_E3 采购订单扩展", "focus: 0"),
            more("expand treeview 1_split_C1", "expand treeview 2_split_A1", "expand treeview 1_split_C1",
                "expand treeview 2_split_A1", "show treeview"));
    }

    @Test
    void clickFiltersTheListToTheNodesDetailRules() {
        // The root lists every detail rule, DR01 to DR05; DR06 is left out because its isdetail is
        // 0.
        assertEquals(List.of("DR01", "DR02", "DR03", "DR04", "DR05"), listed("show list"));
        // C1 covers A1, its extension A1X and A2, giving DR01 to DR04.
        assertEquals(List.of("DR01", "DR02", "DR03", "DR04"), listed("node treeview 1_split_C1", "show list"));
        // A1 includes the extension's pm_orderext rule DR03.
        assertEquals(List.of("DR01", "DR02", "DR03"), listed("node treeview 2_split_A1", "show list"));
        // E1 is pm_order; DR06 is on the same entity but is not a detail rule.
        assertEquals(List.of("DR01"), listed("node treeview 3_split_E1", "show list"));
        assertEquals(List.of("DR05"), listed("node treeview 1_split_C2", "show list"));
        // Clicking the root again drops the filter and brings back all five rules.
        assertEquals(5, listed("node treeview 0", "show list").size());
    }

    @Test
    void searchRefusesIllegalTextAndRebuildsTheTreeFromMatches() {
        String tip = "tip: 搜索中存在非法字符（%，'）或全部为_。";
        // A % or ' anywhere, or a text made only of underscores, is refused with the same tip and
        // the tree is left as it was.
        assertEquals(List.of(tip, tip, tip), more("search searchap 1%", "search searchap a'b", "search searchap __"));
        // Only names containing the search text match: E1, E3 and E4, while the hidden,
        // blacklisted and undeployed bills are left out. Unlike browsing, A1X appears as its own
        // app node, and C2 drops out because its voucher does not match.
        assertEquals(List.of("node: 0 全部", "node:   1_split_C1 供应链云", "node:     2_split_A1 采购管理",
            "node:       3_split_E1 采购订单", "node:     2_split_A1X 采购扩展", "node:       3_split_E3 采购订单扩展",
            "node:     2_split_A2 销售管理", "node:       3_split_E4 销售订单", "focus: 0"),
            more("search searchap 订单", "show treeview"));
        // An empty search text restores the starting tree.
        assertEquals(START_TREE, more("search searchap \"\"", "show treeview"));
    }

    @Test
    void newRuleTakesAppAndEntityOfTheFocusedObject() {
        // With only the root focused the new form gets no custom params. With E3 focused it gets
        // entity pm_orderext and app A1, the tree parent, not E3's own app A1X.
        assertEquals(List.of("open perm_datarule MainNewTabPage {}"), more("item toolbarap tblnew"));
        assertEquals(List.of("open perm_datarule MainNewTabPage {\"formShowCustomParam_appId\":\"A1\","
            + "\"formShowCustomParam_entityNum\":\"pm_orderext\"}"), more("expand treeview 1_split_C1",
                "expand treeview 2_split_A1", "node treeview 3_split_E3", "item toolbarap tblnew"));
    }

    @Test
    void refreshReappliesTheFocusedNodesFilter() {
        // A1's filter is active before new data is added behind the list's back.
        assertEquals(List.of("DR01", "DR02", "DR03"), listed("node treeview 2_split_A1", "show list"));
        // Adds entity pm_return to A1X and a detail rule DR07 on it, with no enable field.
        more("sql " + file(".sql", "insert into t_meta_entitydesign (fid, fnumber, fmodeltype) values ('E9', 'pm_return',"
            + " 'BillFormModel');\ninsert into t_meta_bizunitrelform (fformid, fbizappid) values ('E9', 'A1X');"),
            "data " + file(".json", "{\"perm_datarule\": [{\"id\": 7, \"number\": \"DR07\", \"entity\": \"pm_return\","
                + " \"isdetail\": \"1\"}]}"));
        // Refresh re-runs the focused A1 node's filter, so the new rule shows beside the old
        // three.
        assertEquals(List.of("DR01", "DR02", "DR03", "DR07"), listed("item toolbarap tblrefresh", "show list"));
    }

    @Test
    void disableLogsBeforeAndAfterImagesAndClearsTheRuleCache() {
        // Turns the permission log on, since the seed has no parameter record and logging is off.
        more("data " + file(".json", "{\"perm_param\": [{\"id\": 1, \"enablepermlog\": true}]}"));
        // Disabling two rules writes one log record holding an entry for each.
        assertEquals(List.of("success: disable 2"), more("select 1 2", "item toolbarap tbldisable"));
        List<DynamicObject> logs = Host.get().store.rows("perm_log");
        assertEquals(1, logs.size());
        String log = logs.get(0).toString();
        assertTrue(log.contains("op_item_id=1") && log.contains("op_item_id=2") && log.contains("cloud_id=C9")
            && log.contains("app_id=A9") && log.contains("form_identity=perm_datarule"), log);
        // The images differ only in enable, 1 before and 0 after.
        assertTrue(log.contains("pre_data={\"id\":1,\"number\":\"DR01\",\"entity\":\"pm_order\",\"isdetail\":\"1\",\"enable\":\"1\"}")
            && log.contains("after_data={\"id\":1,\"number\":\"DR01\",\"entity\":\"pm_order\",\"isdetail\":\"1\",\"enable\":\"0\"}"), log);
        assertTrue(Host.get().store.rows("perm_datarulecache").isEmpty());
        more("select 2", "item toolbarap tbldel");
        // A delete's after-image is empty.
        assertTrue(Host.get().store.rows("perm_log").get(1).toString().contains("after_data=,"));
        // Opened with no appId, the log's cloud comes from the app row this inserts (C8), which
        // the assertion message calls the layout's app.
        more("sql " + file(".sql", "insert into t_meta_bizapp (fid, fbizcloudid) values ('83bfebc8000037ac', 'C8');"),
            "open perm_datarulelist", "select 3", "item toolbarap tbldisable");
        assertTrue(Host.get().store.rows("perm_log").get(2).toString().contains("cloud_id=C8"), "the layout's app");
    }

    @Test
    void withLogOffDeleteOnlyClearsTheCache() {
        // With logging off by default, a delete writes no log but still empties the rule cache.
        assertEquals(List.of("success: delete 1"), more("select 1", "item toolbarap tbldel"));
        assertTrue(Host.get().store.rows("perm_log").isEmpty());
        assertTrue(Host.get().store.rows("perm_datarulecache").isEmpty());
    }

    @Test
    void blacklistedAppsAndFormsStayOutOfTreeFilterAndSearch() {
        // Adds an app entry (A2) and a form entry (pm_orderext) to the blacklist, next to cloud
        // C4.
        more("data " + file(".json", "{\"bos_blacklist\": [{\"id\": 2, \"type\": \"app\", \"value\": \"A2\"},"
            + " {\"id\": 3, \"type\": \"form\", \"value\": \"pm_orderext\"}]}"));
        // A2 drops out of C1, and E3 drops out of A1's objects.
        assertEquals(List.of("node: 0 全部", "node:   1_split_C2 财务云", "node:   1_split_C1 供应链云",
            "node:     2_split_A1 采购管理", "node:       3_split_E1 采购订单", "node:       3_split_E2 供应商", "focus: 0"),
            more("expand treeview 1_split_C1", "expand treeview 2_split_A1", "show treeview"));
        // At the cloud node only the blacklisted app's DR04 is gone, while DR03 on the blacklisted
        // form stays.
        assertEquals(List.of("DR01", "DR02", "DR03"), listed("node treeview 1_split_C1", "show list"));
        // At the app node DR03 is dropped as well.
        assertEquals(List.of("DR01", "DR02"), listed("node treeview 2_split_A1", "show list"));
        List<String> tree = more("search searchap 订单", "show treeview");
        // The search tree loses A1X, E3 and A2; subList drops the trailing focus line.
        assertEquals(List.of("node: 0 全部", "node:   1_split_C1 供应链云", "node:     2_split_A1 采购管理",
            "node:       3_split_E1 采购订单"), tree.subList(0, tree.size() - 1));
    }
}
