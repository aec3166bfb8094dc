package jalvetro;

import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import tgserver.TgServer;

/** Starts the stand-in trueGuide server in-process for each test, and resets the library's static state after it. */
abstract class AgainstStub
{
    static final String DATA = "stubs/tgserver/data.txt";
    static final String ASYNC = "pasynctbl.1_asyncid#?&pasynctbl.2_info#?&pasynctbl.1_usrid_?#='u1'";

    /**
     * Captured before any test changes it, so stop() can put back the static list that tests
     * replace.
     */
    private final String[] hostnames = JalveTro.Hostnames;
    TgServer server;
    JalveTro tro;

    @BeforeEach
    void start() throws Exception
    {
        use(DATA);
    }

    /** Serves the given data file instead of the one that the stand-in ships with. */
    void use(String dataFile) throws Exception
    {
        if (server != null)
        {
            server.close();
        }
        // Port 0 takes any free port, so the client is rebuilt on each call to reach the new one.
        server = new TgServer(0, dataFile);
        tro = new JalveTro("localhost", String.valueOf(server.port()));
        tro.Module_ID = "attendance";
        tro.Role_id = "teacher";
        tro.userid = "u1";
    }

    /** Turns compression on with codes from the stand-in's symbol table. */
    void compress()
    {
        // A fresh map each time, so codes never carry from one test to the next; stop() sets it
        // back to null.
        JalveTro.symbols = new ConcurrentHashMap<>();
        JalveTro.symbols.put("pasynctbl", "T2");
        JalveTro.symbols.put("asyncid", "C5");
        JalveTro.symbols.put("info", "C6");
        JalveTro.symbols.put("usrid", "C7");
        tro.initReverseCompressionTable();
    }

    @AfterEach
    void stop() throws Exception
    {
        tro.force_close = 1;
        tro.disconnect_connection();
        server.close();
        // These fields are static and outlive each test, so everything a test may change is reset
        // here.
        JalveTro.Hostnames = hostnames;
        JalveTro.connect_status = 0;
        JalveTro.tgVer = 1;
        JalveTro.symbols = null;
        JalveTro.tempMap = null;
        JalveTro.listParse = null;
        JalveTro.client = null;
        JalveTro.tot_recs = 0;
        JalveTro.tot_fields = 0;
        JalveTro.isLDEnabled = false;
        JalveTro.alt_HostName = "";
    }
}
