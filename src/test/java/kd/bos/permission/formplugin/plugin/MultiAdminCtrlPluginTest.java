/*
 * Drives the multi-admin control form as user 1 on the seed from the multiadmin example files.
 * Each test outside the licence check uses openbehind. The tests check the grid of admins and the
 * unlock and reset-password buttons, which refuse the user's own row and admins outside its
 * rights. They also check which users get the password-strategy and control-scope forms.
 */
package kd.bos.permission.formplugin.plugin;

import static host.HostRun.file;
import static host.HostRun.more;
import static host.HostRun.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;

/** The form's own open is refused by the licence check; the rest is run behind it (openbehind). */
class MultiAdminCtrlPluginTest {
    /**
     * One line per admin type; row 1's lock column is a placeholder filled with yes before the
     * unlock and no after it.
     */
    private static final String[] GRID = {"row 0: admintype=1(系统管理员), pswstrategyfield=默认策略, lockfield=否",
        "row 1: admintype=2(安全管理员), pswstrategyfield=默认策略, lockfield=%s",
        "row 2: admintype=3(审计管理员), pswstrategyfield=高强度策略, lockfield=是", "rows: 3"};

    @BeforeEach
    void load() {
        run("sql examples/multiadmin.sql", "data examples/multiadmin.json", "user 1");
    }

    @Test
    void openingIsRefusedByTheLicenceCheck() {
        assertEquals(List.of("cancel: 没有“SOP”的许可，无法使用该功能。"), more("open perm_multiadminctrl"));
    }

    @Test
    void theGridListsTheAdminsAndUnlockKeepsToTheScope() {
        // The host marks the open as run behind preOpenForm; the grid shows row 1 still locked.
        assertEquals(List.of("open perm_multiadminctrl MainNewTabPage {} (behind preOpenForm)", GRID[0],
            String.format(GRID[1], "是"), GRID[2], GRID[3]),
            more("openbehind perm_multiadminctrl", "show entryentity"));
        // No row chosen gives the select tip, row 0 is the current user's own row, and row 2 is an
        // admin it has no unlock right for.
        assertEquals(List.of("tip: 请选择要执行的数据。", "tip: 用户不可为自己解锁。", "tip: 无该管理员的解锁权限。"),
            more("item toolbarap unlock", "row entryentity 0", "item toolbarap unlock", "row entryentity 2",
                "item toolbarap unlock"));
        // Unlocking row 1 succeeds and the grid shows it unlocked, so a second unlock only reports
        // that it is not locked.
        assertEquals(List.of("success: 解锁成功。", GRID[0], String.format(GRID[1], "否"), GRID[2], GRID[3],
            "tip: 用户未锁定，无需解锁。"),
            more("row entryentity 1", "item toolbarap unlock", "show entryentity", "row entryentity 1", "item toolbarap unlock"));
        DynamicObject user = Host.get().store.byId("bos_user", 2L);
        // The unlock clears the lock flag, the error count and the lock time of user 2.
        assertEquals("false 0 null", user.get("islocked") + " " + user.get("errcount") + " " + user.get("lockedtime"));
        assertEquals("用户：security:解锁成功！", Host.get().store.rows("bos_applog").get(0).getString("opdescription"));
    }

    @Test
    void anAdminWithoutAUserIsLeftOutOfTheGrid() {
        // Scheme 100 now lists two entries, but only one admin row reaches the grid.
        more("data " + file(".json", "{\"perm_adminscheme\": [{\"id\": 100, \"enable\": \"1\", \"entryentity\": ["
            + "{\"id\": 21, \"admintype\": {\"id\": 1}}, {\"id\": 24, \"admintype\": {\"id\": 4}}]}]}"));
        assertEquals(List.of(GRID[0], "rows: 1"), more("openbehind perm_multiadminctrl", "show entryentity").subList(1, 3));
    }

    @Test
    void resetPasswordAfterConfirmOrThroughTheManualForm() {
        more("openbehind perm_multiadminctrl");
        // Reset password keeps the same two refusals as unlock: the user's own row and an admin
        // outside its rights.
        assertEquals(List.of("tip: 用户不可为自己重置密码。", "tip: 无该管理员的重置密码权限。"),
            more("row entryentity 0", "item toolbarap resetpsw", "row entryentity 2", "item toolbarap resetpsw"));
        // Row 1 first asks for confirmation under the key manualResetPsw, and the reset runs only
        // on yes.
        assertEquals(List.of("confirm manualResetPsw: 即将重置安全管理员密码为初始密码。\\n重置后安全管理员用户以初始密码登录，通过手机或邮箱修改密码。",
            "success: 重置密码成功。"), more("row entryentity 1", "item toolbarap resetpsw", "answer yes"));
        assertEquals("Reset#2026", Host.get().store.byId("bos_user", 2L).getString("password"));
        // With this property set the button opens the manual password form for scheme 100 and user
        // 2 instead; the finally block clears it so other tests run without it.
        System.setProperty("permission.manualResetPsw", "true");
        try {
            assertEquals(List.of("open bos_passwordsetting Modal {\"formShowParameter_adminSchemeId\":\"100\",\"userId\":\"2\"}"),
                more("item toolbarap resetpsw"));
        } finally {
            System.clearProperty("permission.manualResetPsw");
        }
    }

    @Test
    void strategyAndScopeFormsOpenForThoseAllowed() {
        String strategy = "open perm_pswstrategy Modal {\"formShowParameter_adminSchemeId\":\"100\",\"userId\":\"0\"}";
        // Both fields are empty and the scope field is hidden; for user 1 the strategy form opens
        // and the scope button gives no output.
        assertEquals(List.of("pswstrategy = null", "controlscope = null (hidden)", strategy),
            more("openbehind perm_multiadminctrl", "show pswstrategy", "show controlscope", "item toolbarap pswstrategy",
                "item toolbarap controlscope").subList(1, 4));
        // After refresh, user 10 gets both forms.
        assertEquals(List.of(strategy, "open perm_multiadminctrlscope Modal {\"formShowParameter_adminSchemeId\":\"100\",\"userId\":\"0\"}"),
            more("user 10", "item toolbarap refresh", "item toolbarap pswstrategy", "item toolbarap controlscope"));
        // User 30 gets nothing from the strategy button.
        assertEquals(List.of(), more("user 30", "item toolbarap refresh", "item toolbarap pswstrategy"));
    }
}
