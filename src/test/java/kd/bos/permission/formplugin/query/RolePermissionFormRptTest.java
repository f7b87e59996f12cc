/*
 * Exercises the role permission report: listing the permissions of chosen roles, narrowing by app,
 * cloud, entity type and item, refusing incomplete queries, filtering the F7 pickers, logging the
 * opening, and grid column settings. Each test opens the form as user 20 over the example data and
 * reads the text lines that more returns.
 */
package kd.bos.permission.formplugin.query;

import static host.HostRun.file;
import static host.HostRun.more;
import static host.HostRun.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RolePermissionFormRptTest {
    @BeforeEach
    void open() {
        // The extra detail row, P_VIEW on hr_person in app A2, is the one that shows up as r_fin's
        // hr_person 查询 row under 人力云.
        run("data examples/reports.json", "sql examples/reports.sql", "sql " + file(".sql", "insert into"
            + " t_perm_rolepermdetial (fid, fpermitemid, fentitytypeid, fbizappid) values ('RP1', 'P_VIEW', 'hr_person', 'A2');"),
            "user 20", "open role_perm_report");
    }

    @Test
    void listsThePermissionsOfThePickedRolesInNumberNameCloudAppOrder() {
        assertEquals(List.of(
            "row: r_fin | 财务角色 | hr_person | 查询 | 人事管理 | 人力云",
            "row: r_fin | 财务角色 | bd_material | 查询 | 总账 | 财务云",
            "row: r_fin | 财务角色 | gl_voucher | 修改 | 总账 | 财务云",
            "row: r_hr | 人事角色 | hr_person | 修改 | 人事管理 | 人力云",
            "rows: 4"), more("set selectrole R1,R2", "query"));
        // Selecting app A1 keeps the role selection and drops other apps, leaving r_fin's two 总账
        // rows.
        assertEquals(List.of(
            "row: r_fin | 财务角色 | bd_material | 查询 | 总账 | 财务云",
            "row: r_fin | 财务角色 | gl_voucher | 修改 | 总账 | 财务云",
            "rows: 2"), more("set selectapp A1", "query"));
    }

    @Test
    void cloudEntityAndItemFiltersNarrowTheRows() {
        more("set selectrole R1,R2");
        // Cloud C2 keeps only the hr_person rows of both roles.
        assertEquals(List.of("row: r_fin | 财务角色 | hr_person | 查询 | 人事管理 | 人力云",
            "row: r_hr | 人事角色 | hr_person | 修改 | 人事管理 | 人力云", "rows: 2"),
            more("set selectcloud C2", "query"));
        // Entity type hr_person and item P_EDIT, on top of the still-set cloud C2, leave only
        // r_hr's edit row.
        assertEquals(List.of("row: r_hr | 人事角色 | hr_person | 修改 | 人事管理 | 人力云", "rows: 1"),
            more("set selectentitytype hr_person", "set selectperm P_EDIT", "query"));
    }

    @Test
    void refusesAnEmptyQueryAndOneOnPermissionItemsOnly() {
        // An empty query and one on an item alone are refused with a tip, not an error; adding
        // cloud C1 to item P_VIEW makes the query valid with one row.
        assertEquals(List.of("tip: 请输入查询项。"), more("query"));
        assertEquals(List.of("tip: 不能只查询权限项。"), more("set selectperm P_VIEW", "query"));
        assertEquals("rows: 1", more("set selectcloud C1", "query").get(1));
    }

    @Test
    void pickersLeaveOutBlacklistedUndeployedAndPermissionlessChoices() {
        // The cloud picker excludes C9 by filter and offers only C1 and C2.
        assertEquals(List.of("filter: (id not in ('C9'))", "option: C1(财务云)", "option: C2(人力云)", "options: 2"),
            more("f7 selectcloud"));
        // Only the tail of the picker output is checked: after cloud C1, app A1 alone is offered,
        // and under A1 two entity types.
        List<String> apps = more("set selectcloud C1", "f7 selectapp");
        assertEquals(List.of("option: A1(总账)", "options: 1"), apps.subList(apps.size() - 2, apps.size()));
        List<String> entities = more("set selectapp A1", "f7 selectentitytype");
        assertEquals(List.of("option: bd_material(物料)", "option: gl_voucher(凭证)", "options: 2"),
            entities.subList(entities.size() - 3, entities.size()));
    }

    @Test
    void openingWritesTheAccessLog() {
        // Opening the report stores one successful login entry for user 20 against the report
        // form.
        assertEquals(List.of("row: {userid=20, bizappid=83bfebc8000037ac, bizobjid=role_perm_report, opname=登录,"
            + " opdescription=登录成功, id=900000001}"), more("store bos_applog"));
    }

    @Test
    void keyColumnsKeepTheGridSettingsAndOthersSortAndFilter() {
        assertEquals(List.of("column: number sort=true filter=true", "column: name sort=true filter=true",
            "column: entitytype sort=false filter=false", "column: permitem sort=false filter=false",
            "column: bizapp sort=true filter=true", "column: bizcloud sort=true filter=true"), more("columns"));
    }
}
