/*
 * Checks the user permission report in several areas: granted and disabled rows with their source
 * chain, the status filter and the users requirement. It also covers skipping all-function users,
 * switching between org and department dimensions, org selection hidden when one org is enabled,
 * and column settings. BIZ, GROUP and CONTAINS are pieces of the source cell, which chains them as
 * group, then business role, then contained general role.
 */
package kd.bos.permission.formplugin.query;

import static host.HostRun.file;
import static host.HostRun.more;
import static host.HostRun.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class UserPermissionFormRptTest {
    private static final String BIZ = "业务角色--“财务业务角色”";
    private static final String GROUP = "用户组--“财务组”分配的";
    private static final String CONTAINS = " 包含的通用角色--“财务角色”";

    @BeforeEach
    void open() {
        run("data examples/reports.json", "sql examples/reports.sql", "user 20", "open userspermreport");
    }

    /** Each row as "item status source". */
    private static List<String> sources(List<String> lines) {
        // Splitting on " | " puts item, status and source at indexes 8 to 10; non-row lines such
        // as the count pass through unchanged.
        return lines.stream().map(l -> !l.startsWith("row:") ? l : String.join(" ",
            List.of(l.split(" \\| ")).subList(8, 11))).toList();
    }

    @Test
    void listsGrantedAndDisabledPermissionsWithTheirSource() {
        List<String> lines = more("query");
        assertEquals("row: 20(张三) | 组织 | o1 | 总部 | 否 | 财务云 | 总账 | gl_voucher(凭证) | P_EDIT(修改) | 禁用 | 直接禁权",
            lines.get(0));
        // Thirteen rows: three disabled ones (direct, via the business role, via the group's
        // business role) and ten grants reached directly, by general role, business role or user
        // group.
        assertEquals(List.of("P_EDIT(修改) 禁用 直接禁权", "P_VIEW(查询) 禁用 " + BIZ + "禁用权限",
            "P_VIEW(查询) 有权 直接授权", "P_VIEW(查询) 有权 通用角色--“财务角色”", "P_EDIT(修改) 有权 通用角色--“财务角色”",
            "P_EDIT(修改) 有权 " + BIZ + "补充权限", "P_VIEW(查询) 有权 " + BIZ + CONTAINS, "P_EDIT(修改) 有权 " + BIZ + CONTAINS,
            "P_EDIT(修改) 有权 " + GROUP + BIZ + "补充权限", "P_VIEW(查询) 有权 " + GROUP + BIZ + CONTAINS,
            "P_EDIT(修改) 有权 " + GROUP + BIZ + CONTAINS, "P_VIEW(查询) 禁用 " + GROUP + BIZ + "禁用权限",
            "P_EDIT(修改) 有权 " + GROUP + "通用角色--“人事角色”", "rows: 13"), sources(lines));
        // Status 1 keeps the ten granted rows, status 2 the three disabled ones.
        assertEquals("rows: 10", more("set selectpermstatus 1", "query").get(10));
        assertEquals(List.of("P_EDIT(修改) 禁用 直接禁权", "P_VIEW(查询) 禁用 " + BIZ + "禁用权限",
            "P_VIEW(查询) 禁用 " + GROUP + BIZ + "禁用权限", "rows: 3"), sources(more("set selectpermstatus 2", "query")));
    }

    @Test
    void needsUsersAndSkipsSuperUsers() {
        more("set selectpermstatus 2");
        assertEquals(List.of("error: 查询条件“用户”不能为空。"), more("set users \"\"", "query"));
        // User 30 is an all-function user. Mixed with user 20, it is skipped with a message line
        // first, followed by user 20's three disabled rows; alone, it returns only a message.
        List<String> lines = more("set users 30,20", "query");
        assertEquals("message: 选中用户包含全功能用户[超管]，拥有全部权限（除管理员专用功能），已跳过查询。", lines.get(0));
        assertEquals("rows: 3", lines.get(4));
        assertTrue(lines.subList(1, 4).stream().allMatch(l -> l.startsWith("row: 20(张三)")));
        assertEquals(List.of("message: 该用户为“全功能用户”，拥有全部权限（除“管理员专用功能”之外）。"), more("set users 30", "query"));
    }

    @Test
    void dimensionTypeDefaultsToOrgAndSwitches() {
        assertEquals(List.of("item: bos_department 部门", "item: bos_org 组织"),
            more("items selectdimtype").stream().sorted().toList());
        // By default the dimension type is bos_org, with headquarters in orgs and user 20 preset.
        assertEquals(List.of("selectdimtype=bos_org, dims=0, orgs=[100000(总部)], users=[20(张三)]"), more("show"));
        // Switching to departments shows dims captioned 部门 and hides and empties orgs; switching
        // back restores headquarters and hides dims.
        assertEquals(List.of("metadata dims {caption=部门}", "orgs = null (hidden)", "dims = 0"),
            more("set selectdimtype bos_department", "show orgs", "show dims"));
        assertEquals(List.of("row: 21(李四) | 部门 | d1 | 财务部 | 否 | 人力云 |  | hr_person(人员) | P_EDIT(修改) | 有权 | 通用角色--“人事角色”",
            "rows: 1"), more("set users 21", "set dims 501", "query"));
        assertEquals(List.of("orgs = [100000(总部)]", "dims = 0 (hidden)"),
            more("set selectdimtype bos_org", "show orgs", "show dims"));
    }

    @Test
    void singleOrgKeepsOrgsHidden() {
        // The second data file disables org 100001, leaving one enabled org. Orgs then stays
        // hidden, even after switching the dimension type away and back.
        run("data examples/reports.json", "data " + file(".json", "{\"bos_org\": [{\"id\": 100001, \"enable\": false}]}"),
            "sql examples/reports.sql", "user 20", "open userspermreport");
        assertEquals(List.of("orgs = [100000(总部)] (hidden)"), more("show orgs"));
        assertEquals(List.of("orgs = [100000(总部)] (hidden)"),
            more("set selectdimtype bos_department", "set selectdimtype bos_org", "show orgs").subList(1, 2));
    }

    @Test
    void columnsAreSetUp() {
        assertEquals(List.of("column: userid sort=false filter=false", "column: dimtype sort=true filter=true"),
            more("columns").subList(0, 2));
        assertEquals(List.of("column: objtype sort=false filter=false", "column: permitemid sort=false filter=false",
            "column: permstatus sort=true filter=true"), more("columns").subList(7, 10));
    }
}
