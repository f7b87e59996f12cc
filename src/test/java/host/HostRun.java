package host;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/** Runs console commands on a fresh host and returns the lines the views printed. */
public final class HostRun {
    private HostRun() {
    }

    public static List<String> run(String... commands) {
        HostConsole console = new HostConsole(Host.reset(null));
        for (String c : commands) {
            console.run(c);
        }
        return Host.get().lines();
    }

    /** Runs more commands on the current host; returns only the lines they printed. */
    public static List<String> more(String... commands) {
        int before = Host.get().lines().size();
        HostConsole console = new HostConsole(Host.get());
        for (String c : commands) {
            console.run(c);
        }
        List<String> lines = Host.get().lines();
        return lines.subList(before, lines.size());
    }

    public static String file(String suffix, String content) {
        try {
            Path p = Files.createTempFile("host", suffix);
            Files.writeString(p, content, StandardCharsets.UTF_8);
            p.toFile().deleteOnExit();
            return p.toString();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
