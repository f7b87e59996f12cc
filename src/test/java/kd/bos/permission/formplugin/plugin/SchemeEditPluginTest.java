/*
 * Drives the scheme edit form through the host's text commands and compares the printed lines: a
 * fixed list of algorithms, length choices that follow the algorithm, and a trimmed number on
 * submit.
 */
package kd.bos.permission.formplugin.plugin;

import static host.HostRun.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.Host;

class SchemeEditPluginTest {
    @Test
    void algorithmChoicesComeFromTheTableAndLengthFollows() {
        List<String> out = run("open perm_scheme", "show algorithm", "set algorithm RSA", "show length",
            "set algorithm SM3", "show length", "set algorithm SM4", "show length");
        // Set commands print nothing. RSA and SM3 both give 1024 with three lengths, while SM4
        // narrows the choices to 128 alone.
        assertEquals(List.of("open perm_scheme MainNewTabPage {}", "algorithm = null [AES|SM4|RSA|SM3]",
            "length = 1024 [1024|2048|4096]", "length = 1024 [1024|2048|4096]", "length = 128 [128]"), out);
    }

    @Test
    void submitTrimsTheNumber() {
        List<String> out = run("open perm_scheme", "set number \"  S01 \"", "op submit", "show number");
        assertEquals("number = S01", out.get(out.size() - 1));
        assertEquals("S01", Host.get().store.rows("perm_scheme").get(0).getString("number"));
        // A form submitted with no number must still produce no failed line.
        List<String> empty = run("open perm_scheme", "op submit");
        assertTrue(empty.stream().noneMatch(l -> l.startsWith("failed:")), empty.toString());
    }
}
