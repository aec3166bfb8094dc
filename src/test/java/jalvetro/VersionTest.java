package jalvetro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class VersionTest
{
    @AfterEach
    void reset()
    {
        // The version map and error text are static, so they are reset after each test.
        JalveTro.mapVersion.clear();
        JalveTro.versionErrString = "";
    }

    @Test
    void checksTheRegisteredVersions()
    {
        JalveTro tro = new JalveTro("localhost", "5050");
        assertFalse(tro.checkVersions());
        // Only one version is registered at first, and at least five are needed.
        assertEquals("Only 1 Have Registerd Version Strings atleast expecting 5", JalveTro.versionErrString);

        for (String lib : new String[] {"ui", "net", "db", "img"})
        {
            JalveTro.addVersionInfo(lib, JalveTro.version_id);
        }
        JalveTro.versionErrString = "";
        assertTrue(tro.checkVersions());

        // Adding "db" again replaces its version, so exactly one mismatch is reported.
        JalveTro.addVersionInfo("db", "TGA-W-1stJan2019");
        assertFalse(tro.checkVersions());
        assertEquals("Mismatch Lib=db Version=TGA-W-1stJan2019\n", JalveTro.versionErrString);
    }
}
