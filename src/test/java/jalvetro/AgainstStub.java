package jalvetro;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import tgserver.TgServer;

/** Starts the stand-in trueGuide server in-process for each test, and resets the library's static state after it. */
abstract class AgainstStub
{
    static final String DATA = "stubs/tgserver/data.txt";
    static final String ASYNC = "pasynctbl.1_asyncid#?&pasynctbl.2_info#?&pasynctbl.1_usrid_?#='u1'";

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
        server = new TgServer(0, dataFile);
        JalveTro.Hostnames = new String[] {"localhost:" + server.port()};
        tro = new JalveTro("localhost", String.valueOf(server.port()));
        tro.Module_ID = "attendance";
        tro.Role_id = "teacher";
        tro.userid = "u1";
    }

    @AfterEach
    void stop() throws Exception
    {
        tro.force_close = 1;
        tro.disconnect_connection();
        server.close();
        JalveTro.Hostnames = hostnames;
        JalveTro.connect_status = 0;
        JalveTro.tgVer = 1;
        JalveTro.symbols = null;
        JalveTro.tempMap = null;
        JalveTro.listParse = null;
        JalveTro.client = null;
        JalveTro.tot_recs = 0;
        JalveTro.tot_fields = 0;
    }
}
