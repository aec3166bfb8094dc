package jalvetro;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigTest
{
    @TempDir
    Path dir;

    /**
     * Static settings are saved here and restored after each test; configMap is cleared because
     * both readers add to it.
     */
    private final String[] hostnames = JalveTro.Hostnames;
    private final String configFileName = JalveTro.configFileName;

    @AfterEach
    void restore()
    {
        JalveTro.Hostnames = hostnames;
        JalveTro.configFileName = configFileName;
        JalveTro.configMap.clear();
    }

    private String write(String name, String... lines) throws Exception
    {
        Path file = dir.resolve(name);
        Files.write(file, Arrays.asList(lines), StandardCharsets.UTF_8);
        return file.toString();
    }

    @Test
    void readsSavesAndDeletesTheConfigFile() throws Exception
    {
        // The constructor reads the path it is given, and the IP value is split on commas into
        // Hostnames.
        new JalveTro(write("cfg.txt", "IP=localhost:4001,localhost:4002", "lang=2"));
        assertArrayEquals(new String[] {"localhost:4001", "localhost:4002"}, JalveTro.Hostnames);
        assertEquals("2", JalveTro.configMap.get("lang"));

        JalveTro.configFileName = write("config.txt", "IP=localhost:5001", "theme=dark");
        // The no-argument constructor reads the file named by configFileName.
        new JalveTro();
        assertArrayEquals(new String[] {"localhost:5001"}, JalveTro.Hostnames);
        assertEquals("dark", JalveTro.configMap.get("theme"));

        JalveTro.configMap.put("user", "ann");
        JalveTro.save_config();
        List<String> saved = Files.readAllLines(new File(JalveTro.configFileName).toPath());
        // Keys are saved in upper case, so "user" and "theme" come back as USER and THEME.
        assertTrue(saved.contains("USER=ann"));
        assertTrue(saved.contains("THEME=dark"));
        assertTrue(saved.contains("IP=localhost:5001"));

        JalveTro.deleteConfig();
        assertFalse(new File(JalveTro.configFileName).exists());
    }

    @Test
    void emptyIpLineIsSkippedByBothReaders() throws Exception
    {
        String[] before = {"localhost:6001"};
        JalveTro.Hostnames = before;
        new JalveTro(write("cfg.txt", "IP=", "mode=fast"));
        assertEquals("fast", JalveTro.configMap.get("mode"));

        JalveTro.configFileName = write("config.txt", "IP=none", "IP=", "mode=slow");
        new JalveTro();
        assertEquals("slow", JalveTro.configMap.get("mode"));
        // The same array, not just equal contents: neither the "none" line nor the empty IP line
        // may replace Hostnames.
        assertTrue(JalveTro.Hostnames == before);
    }
}
