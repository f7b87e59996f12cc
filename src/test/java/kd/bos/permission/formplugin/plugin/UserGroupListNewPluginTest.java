/*
 * Exercises the user group list with one tab per group standard. It covers the group tree and its
 * members, search mode that flattens the tree and adds a result tab, and toolbar items that open
 * forms for the selected group. It also covers sync by standard, delete after a confirm, and the
 * user assignment modal. Fixtures come from the tree list test's DATA and DISABLED.
 */
package kd.bos.permission.formplugin.plugin;

import static host.HostRun.file;
import static host.HostRun.more;
import static host.HostRun.run;
import static kd.bos.permission.formplugin.plugin.UserGroupTreeListPluginTest.DATA;
import static kd.bos.permission.formplugin.plugin.UserGroupTreeListPluginTest.DISABLED;
import static kd.bos.permission.formplugin.plugin.UserGroupTreeListPluginTest.STD;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class UserGroupListNewPluginTest {
    /**
     * Holds the two standard tabs without the closing bracket, so search mode can append its
     * result tab before the bracket.
     */
    private static final String TABS = " [" + STD + " 默认分类|7001 项目分类";
    /**
     * Group 502 has parent 501 in the fixture, so it is listed below 501, while 503 is a root.
     */
    private static final List<String> TREE = List.of("row 0: id=501, pid=0, usrgrp=501(研发组)",
        "row 1: id=502, pid=501, usrgrp=502(测试组)", "row 2: id=503, pid=0, usrgrp=503(销售组)", "rows: 3");

    @BeforeEach
    void open() {
        run("data " + DATA, "user 30", "open bos_usrgrplist");
    }

    @Test
    void tabsShowTheGroupsOfEachStandardAndSearchKeepsItsMode() {
        assertEquals("tabap = " + STD + TABS + "]", more("show tabap").get(0));
        assertEquals(TREE, more("show treeentryentity"));
        // Clicking row 0 (group 501) lists its three staff users: 1, 20 and 24.
        assertEquals(List.of("row 0: user=1(系统)", "row 1: user=20(张三)", "row 2: user=24(机器人)", "rows: 3"),
            more("row treeentryentity 0", "show entryentity"));
        // Tab 7001 lists user 23, the only member of group 601.
        assertEquals(List.of("row 0: user=23(赵六)", "rows: 1"), more("tab tabap 7001", "show entryentity"));
        List<String> flat = List.of("row 0: id=501, pid=0, usrgrp=501(研发组)", "row 1: id=502, pid=0, usrgrp=502(测试组)",
            "row 2: id=503, pid=0, usrgrp=503(销售组)", "rows: 3");
        // A number search switches the tabs into search mode: the current tab becomes
        // searchresult, and the tree comes back flat, with every pid 0, including 502's.
        assertEquals("tabap = searchresult" + TABS + "|searchresult 搜索结果]",
            more("search filtercontainerap number g5", "show tabap").get(0));
        assertEquals(flat, more("show treeentryentity"));
        // In search mode the other standard shows no rows, and going back to the default standard
        // keeps the flat tree.
        assertEquals(List.of("rows: 0"), more("tab tabap 7001", "show treeentryentity"));
        assertEquals(flat, more("tab tabap " + STD, "show treeentryentity"));
        // An empty search leaves search mode and restores both the tab list and the nested tree.
        assertEquals("tabap = " + STD + TABS + "]", more("search filtercontainerap", "show tabap").get(0));
        assertEquals(TREE, more("show treeentryentity"));
    }

    @Test
    void operationsOpenTheirFormsForTheSelectedGroup() {
        // With no row picked, new passes only the standard and delete asks for a node. Group 503
        // still has the enabled user 22, so its delete is refused.
        assertEquals(List.of("open bos_usrgrp MainNewTabPage {\"FormShowParameter_usrGrpStd\":\"" + STD + "\"}",
            "tip: 请先选中“用户组”节点。", "tip: 用户组“销售组”删除不成功，因为该用户组下还存在用户。"),
            more("item toolbarap tblnew",
            "page bos_usrgrplist", "item toolbarap tbldel", "row treeentryentity 2", "item toolbarap tbldel"));
        // With 502 selected, new also passes it as parent, and the role and sync forms get its id.
        // A second sync rule press activates the page already open. Sync by group is refused on
        // the default standard.
        assertEquals(List.of("open bos_usrgrp MainNewTabPage {\"FormShowParameter_usrGrpStd\":\"" + STD
            + "\",\"FormShowParameter_parentGroup\":502}", "open perm_usrgrpassignrole MainNewTabPage {\"usrgrpid\":502}",
            "open perm_usrgrpassignbizrole MainNewTabPage {\"usrgrpid\":502}",
            "open perm_usrgrpsyncrule_new MainNewTabPage {\"usrgrpid\":502,\"usrGrpStdId\":\"" + STD + "\"}",
            "active bos_usrgrplist-1_syncuserrule", "tip: 用户组分类中“默认分类”不支持同步组下用户。"),
            more("row treeentryentity 1", "item toolbarap tblnew", "page bos_usrgrplist", "item toolbarap tblassignrole",
            "page bos_usrgrplist", "item toolbarap tblassignbizrole", "page bos_usrgrplist", "item toolbarap tblsyncuserrule",
            "page bos_usrgrplist", "item toolbarap tblsyncuserrule", "page bos_usrgrplist", "item toolbarap syncbygroup"));
        // A new group saved under 502 gets id 900000001 and appears after 502, with pid 502, once
        // the form is closed.
        assertTrue(more("page bos_usrgrplist", "item toolbarap tblnew", "set name 新组", "op save", "close", "show treeentryentity")
            .contains("row 2: id=900000001, pid=502, usrgrp=900000001(新组)"));
    }

    @Test
    void syncByStandardShowsTheServicesResult() {
        more("tab tabap 7001", "item toolbarap syncbygroup");
        // Standard 7001 has no sync rule yet, so after the confirm the loading line is followed by
        // a failure tip.
        assertEquals(List.of("loading: 同步中，请稍后...", "tip: 同步失败，失败原因：该用户组分类下没有配置同步规则的用户组。"), more("answer yes"));
        // Adding a rule for group 601 and turning on the permission log lets the next sync
        // succeed, reload the members and write a usergroup_syncbygroup log row.
        more("data " + file(".json", "{\"perm_usrgrpsyncrule\": [{\"id\": 1, \"usrgrp\": {\"id\": 601}, \"org\": {\"id\": 8}}],"
            + " \"perm_param\": [{\"id\": 1, \"enablepermlog\": true}]}"), "item toolbarap syncbygroup");
        assertEquals(List.of("loading: 同步中，请稍后...", "success: 同步成功。", "row 0: user=22(王五)", "rows: 1"),
            more("answer yes", "show entryentity"));
        assertTrue(more("store perm_log").toString().contains("busi_type=usergroup_syncbygroup"));
        // After a search the current tab is the search result rather than a standard, so sync asks
        // for a standard tab.
        assertEquals(List.of("tip: 请先选中“用户组分类”页签。"), more("search filtercontainerap name 项目", "item toolbarap syncbygroup"));
    }

    @Test
    void deleteAsksThenDeletesOrRollsBack() {
        // Even with its members disabled, deleting 501 fails after the confirm and reports an
        // error.
        more("data " + DISABLED, "row treeentryentity 0", "item toolbarap tbldel");
        assertEquals(List.of("error: 删除失败。"), more("answer yes"));
        more("row treeentryentity 1", "item toolbarap tbldel");
        // Deleting 502 succeeds, and the tree drops it, leaving 501 and 503.
        assertEquals(List.of("success: 删除成功。", "row 0: id=501, pid=0, usrgrp=501(研发组)",
            "row 1: id=503, pid=0, usrgrp=503(销售组)", "rows: 2"), more("answer yes", "show treeentryentity"));
    }

    @Test
    void managingTheUsersReloadsThemOnClose() {
        // The modal gets the group's id, number and name as strings, plus the calling form and the
        // business type.
        assertEquals(List.of("open perm_usrgrpassignuser Modal {\"usrgrpid\":\"501\",\"usrgrpnumber\":\"g501\",\"usrgrpname\":"
            + "\"研发组\",\"formIdentity\":\"bos_usrgrplist\",\"enumPermBusiType\":\"usergroup_manageuser\"}"),
            more("row treeentryentity 0", "item toolbarap usrgrpassignuser"));
        // Deleting row 0 (user 1) in the modal and confirming closes it, and the close reloads
        // 501's members without that user.
        assertEquals(List.of("success: 操作成功。", "closed perm_usrgrpassignuser", "row 0: user=20(张三)",
            "row 1: user=24(机器人)", "rows: 2"), more("row entryentity 0", "item usertoolbar user_del", "click btnok",
            "show entryentity"));
    }
}
