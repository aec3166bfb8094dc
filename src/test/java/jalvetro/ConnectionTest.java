package jalvetro;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

import tgserver.TgServer;

class ConnectionTest extends AgainstStub
{
    private static String closedPort() throws Exception
    {
        // The socket is closed on return, so nothing listens on this port and connecting to it
        // fails.
        try (ServerSocket socket = new ServerSocket(0))
        {
            return "localhost:" + socket.getLocalPort();
        }
    }

    @Test
    void theConstructorsHostAndPortAreDialled() throws Exception
    {
        // Hostnames points at a closed port, so success shows that the constructor's host and port
        // are dialled.
        JalveTro.Hostnames = new String[] {closedPort()};
        tro = new JalveTro("localhost", String.valueOf(server.port()));
        assertTrue(tro.performFulloperation(503, ASYNC.length(), ASYNC));
        assertEquals(ASYNC, server.lastRequest);
    }

    @Test
    void anUnreachableServerFailsEachCallWithError101() throws Exception
    {
        String[] closed = closedPort().split(":");
        tro = new JalveTro(closed[0], closed[1]);
        assertFalse(tro.performFulloperation(503, ASYNC.length(), ASYNC));
        assertEquals(101, tro.error_code);
        assertFalse(tro.collect_startup_info());
        assertFalse(tro.get_my_async_ids_and_info());
        assertEquals(101, tro.error_code);
        // On failure this call gives an empty string and also sets error 101.
        assertEquals("", tro.do_all_network_thread(503, ASYNC));
        assertEquals(101, tro.error_code);
    }

    @Test
    void theLoadDistributorsAddressIsDialled() throws Exception
    {
        JalveTro.isLDEnabled = true;
        JalveTro.ldHostName = "localhost";
        JalveTro.ldPortNum = server.port();
        // The configured host is closed, so the only way through is the address the distributor
        // returns for type 10.
        JalveTro.Hostnames = new String[] {closedPort()};
        tro.connect();
        assertEquals(1, JalveTro.connect_status);
        assertTrue(tro.performFulloperation(503, ASYNC.length(), ASYNC));
        assertEquals(ASYNC, server.lastRequest);
        // Two accepts: one for the distributor query and one for the connection it pointed to.
        assertEquals(2, server.accepted.get());
    }

    @Test
    void requestsGoOverTheAlternateChannelAfterSwitching() throws Exception
    {
        TgServer alt = new TgServer(0, DATA);
        try
        {
            assertTrue(tro.performFulloperation(503, ASYNC.length(), ASYNC));
            String[] hostnames = JalveTro.Hostnames.clone();
            JalveTro.alt_HostName = "localhost:" + alt.port();
            tro.createAltChannel();
            // Creating the alternate channel must leave Hostnames as it was.
            assertArrayEquals(hostnames, JalveTro.Hostnames);

            tro.switch_channel();
            String other = "pasynctbl.2_info#?&pasynctbl.1_asyncid_?#='103'";
            assertTrue(tro.performFulloperation(503, other.length(), other));
            assertEquals(other, alt.lastRequest);
            // The main server still holds the earlier request, so after switching, requests reach
            // only the alternate server.
            assertEquals(ASYNC, server.lastRequest);
            tro.destroyAltChannel();
        }
        finally
        {
            alt.close();
        }
    }
}
