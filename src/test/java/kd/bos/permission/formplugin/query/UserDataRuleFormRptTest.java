/*
 * Checks the data-rule report for user 20: the rule text and source of each row, the same text in
 * the export, no rows for a form whose master row does not exist, and refusal without users. HEAD
 * holds the leading cells shared by the role-derived rows.
 */
package kd.bos.permission.formplugin.query;

import static host.HostRun.file;
import static host.HostRun.more;
import static host.HostRun.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class UserDataRuleFormRptTest {
    private static final String HEAD = "20(张三) | 组织 | o1 | 总部 | 是 | 财务云 | 总账 | gl_voucher(凭证) | ";

    @BeforeEach
    void open() {
        run("data examples/reports.json", "sql examples/reports.sql", "user 20", "open perm_datarule_report");
    }

    @Test
    void listsEachRuleWithItsSourceAsReadableTextOnScreenAndInExport() {
        List<String> expected = List.of(
            "20(张三) | 组织 | o1 | 总部 | 否 | 财务云 | 总账 | gl_voucher(凭证) | 47150e89000000ac(查看) |  | 凭证号 like PZ% | 直接授权",
            HEAD + "P_VIEW(查询) |  | 凭证号 = PZ01 OR 物料 in M1,M2 | 通用角色--“财务角色”",
            HEAD + "P_VIEW(查询) |  | 凭证号 = PZ01 OR 物料 in M1,M2 | 业务角色--“财务业务角色” 包含的通用角色--“财务角色”",
            HEAD + "47150e89000000ac(查看) | 物料 | 编码 like M% | 通用角色--“财务角色”");
        List<String> rows = more("query");
        // Query lines start with "row: " (5 characters) and export lines with "export: " (8
        // characters). Stripping these lets one expected list check both outputs.
        assertEquals(expected, rows.subList(0, 4).stream().map(l -> l.substring(5)).toList());
        assertEquals("rows: 7", rows.get(7));
        assertEquals(expected, more("export").subList(0, 4).stream().map(l -> l.substring(8)).toList());
    }

    @Test
    void aFormWhoseMasterRowIsMissingGivesNoRows() {
        // Form F7 points at master F9, which has no row, so querying gl_voucher_ext yields no
        // rows.
        more("sql " + file(".sql", "insert into t_meta_formdesign (fid, fnumber, fmasterid) values ('F7', 'gl_voucher_ext', 'F9');"));
        assertEquals(List.of("rows: 0"), more("set objecttypes gl_voucher_ext", "query"));
    }

    @Test
    void refusesAQueryWithoutUsers() {
        assertEquals(List.of("error: 查询条件“用户”不能为空。"), more("set users \"\"", "query"));
    }
}
