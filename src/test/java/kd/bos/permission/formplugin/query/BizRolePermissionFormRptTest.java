/*
 * Drives the business-role permission report through host commands and checks its rows, org and
 * cloud filters, the required business-role field and the grid column settings. Each test starts
 * from the example data opened as user 20. It then sets fields and queries with more, comparing
 * the returned text lines, whose last cells are the permission status and its source.
 */
package kd.bos.permission.formplugin.query;

import static host.HostRun.file;
import static host.HostRun.more;
import static host.HostRun.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class BizRolePermissionFormRptTest {
    @BeforeEach
    void open() {
        run("data examples/reports.json", "sql examples/reports.sql", "user 20", "open perm_bizrole_perm_report");
    }

    @Test
    void listsEachPermissionOfTheBusinessRolePerOrgWithItsSource() {
        // B1 yields eight rows, each item in both orgs: 100000 is flagged 是 and 100001 否. The
        // disabled P_VIEW on gl_voucher comes first, then the general-role grants, then the
        // supplementary hr_person grant with an empty app cell.
        assertEquals(List.of(
            "row: B1(财务业务角色) | 100000(总部) | 是 | 财务云 | 总账 | gl_voucher(凭证) | P_VIEW(查询) | 禁用 | 禁用权限",
            "row: B1(财务业务角色) | 100001(分部) | 否 | 财务云 | 总账 | gl_voucher(凭证) | P_VIEW(查询) | 禁用 | 禁用权限",
            "row: B1(财务业务角色) | 100000(总部) | 是 | 财务云 | 总账 | bd_material(物料) | P_VIEW(查询) | 有权 | 通用角色——“财务角色”",
            "row: B1(财务业务角色) | 100001(分部) | 否 | 财务云 | 总账 | bd_material(物料) | P_VIEW(查询) | 有权 | 通用角色——“财务角色”",
            "row: B1(财务业务角色) | 100000(总部) | 是 | 财务云 | 总账 | gl_voucher(凭证) | P_EDIT(修改) | 有权 | 通用角色——“财务角色”",
            "row: B1(财务业务角色) | 100001(分部) | 否 | 财务云 | 总账 | gl_voucher(凭证) | P_EDIT(修改) | 有权 | 通用角色——“财务角色”",
            "row: B1(财务业务角色) | 100000(总部) | 是 | 人力云 |  | hr_person(人员) | P_EDIT(修改) | 有权 | 补充权限",
            "row: B1(财务业务角色) | 100001(分部) | 否 | 人力云 |  | hr_person(人员) | P_EDIT(修改) | 有权 | 补充权限",
            "rows: 8"), more("set selectbizrole B1", "query"));
    }

    @Test
    void appsOutsideThePickedCloudsAndOrgsAndDisabledRolesDropOut() {
        more("set selectbizrole B1", "set cloudfilter C2");
        // Cloud C2 leaves the two hr_person rows, so the count is the third line. Narrowing orgs
        // to 100001 leaves one row, so the count is the second line.
        assertEquals(List.of("rows: 2", "rows: 1"), List.of(more("query").get(2), more("set orgs 100001", "query").get(1)));
        // Disabling general role R1 and clearing the cloud filter drops the rows it granted,
        // leaving the disabled and supplementary rows of org 100001; the mapping keeps only each
        // row's last word, the source.
        more("sql " + file(".sql", "update t_perm_role set fenable = '0' where fid = 'R1';"), "set cloudfilter \"\"");
        assertEquals(List.of("禁用权限", "补充权限", "rows: 2"), more("query").stream()
            .map(l -> l.startsWith("row:") ? l.substring(l.lastIndexOf(' ') + 1) : l).toList());
    }

    @Test
    void refusesAQueryWithoutBusinessRole() {
        assertEquals(List.of("error: 查询条件“业务角色”不能为空。"), more("query"));
    }

    @Test
    void keyColumnsKeepTheGridSettingsAndOthersSortAndFilter() {
        assertEquals(List.of("column: bizroleid sort=false filter=false", "column: orgid sort=false filter=false",
            "column: includesuborg sort=true filter=true", "column: bizcloud sort=true filter=true",
            "column: bizapp sort=true filter=true", "column: entitytype sort=false filter=false",
            "column: permitemid sort=false filter=false", "column: permstatus sort=true filter=true",
            "column: permtype sort=true filter=true"), more("columns"));
    }
}
