/*
 * Checks the field-permission report: the fields user 20 may not view or edit, with their source,
 * filtering by control mode, the export, no rows for a form with an absent master row, and refusal
 * without users.
 */
package kd.bos.permission.formplugin.query;

import static host.HostRun.file;
import static host.HostRun.more;
import static host.HostRun.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class UserFieldPermFormRptTest {
    private static final String HEAD = "20(张三) | 组织 | o1 | 总部 | 否 | 人力云 |  | hr_person(人员) | ";

    @BeforeEach
    void open() {
        run("data examples/reports.json", "sql examples/reports.sql", "user 20", "open perm_fieldperm_report");
    }

    @Test
    void listsTheFieldsUsersMayNotViewOrEditByControlMode() {
        List<String> all = more("query");
        assertEquals(List.of("row: " + HEAD + "薪资 | 禁止查看 | 直接授权",
            "row: 20(张三) | 组织 | o1 | 总部 | 是 | 人力云 |  | hr_person(人员) | 电话 | 禁止编辑 | 通用角色--“财务角色”"),
            all.subList(0, 2));
        assertEquals("rows: 4", all.get(4));
        // Control mode 10 keeps only the 禁止查看 row, and the export then prints that same filtered
        // row; mode 20 gives three rows.
        assertEquals(List.of("row: " + HEAD + "薪资 | 禁止查看 | 直接授权", "rows: 1"), more("set controlmode 10", "query"));
        assertEquals(List.of("export: " + HEAD + "薪资 | 禁止查看 | 直接授权", "rows: 1"), more("export"));
        assertEquals("rows: 3", more("set controlmode 20", "query").get(3));
    }

    @Test
    void aFormWhoseMasterRowIsMissingGivesNoRows() {
        // F7's master F9 has no row, so hr_person_ext yields no rows.
        more("sql " + file(".sql", "insert into t_meta_formdesign (fid, fnumber, fmasterid) values ('F7', 'hr_person_ext', 'F9');"));
        assertEquals(List.of("rows: 0"), more("set objecttypes hr_person_ext", "query"));
    }

    @Test
    void refusesAQueryWithoutUsers() {
        assertEquals(List.of("error: 查询条件“用户”不能为空。"), more("set users \"\"", "query"));
    }
}
