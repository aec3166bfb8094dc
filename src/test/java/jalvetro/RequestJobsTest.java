package jalvetro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.Socket;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class RequestJobsTest extends AgainstStub
{
    static final List<String> IDS = Arrays.asList("101", "102");

    @Test
    void queryRoundTripInBothParsingModes() throws Exception
    {
        assertTrue(tro.performFulloperation(503, ASYNC.length(), ASYNC));
        assertEquals(IDS, tro.GetValuesFromTbl("pasynctbl.1_asyncid"));
        assertEquals(Arrays.asList("Staff meeting at 3 pm", "Submit the March register"),
            tro.GetValuesFromTbl("pasynctbl.2_info"));

        // tgVer 0 selects the other parsing path, which leaves one entry in listParse.
        JalveTro.tgVer = 0;
        assertTrue(tro.performFulloperation(503, ASYNC.length(), ASYNC));
        assertEquals(1, JalveTro.listParse.size());
        assertEquals(IDS, tro.GetValuesFromTbl("pasynctbl.1_asyncid"));
        assertEquals(Arrays.asList("Staff meeting at 3 pm", "Submit the March register"),
            tro.GetValuesFromTbl("pasynctbl.2_info"));

        String none = "pasynctbl.1_asyncid#?&pasynctbl.1_usrid_?#='nobody'";
        assertFalse(tro.performFulloperation(503, none.length(), none));
        // No matching row gives error code 2, reported as "Zero Record Found".
        assertEquals(2, tro.error_code);
        assertEquals("Zero Record Found", tro.handleerror());
    }

    @Test
    void reconnectsAfterADropAndAfterIdling() throws Exception
    {
        assertTrue(tro.performFulloperation(503, ASYNC.length(), ASYNC));
        server.dropConnections();
        assertTrue(tro.performFulloperation(503, ASYNC.length(), ASYNC));
        assertEquals(IDS, tro.GetValuesFromTbl("pasynctbl.1_asyncid"));
        // A second accept shows that the call after the drop dialled again.
        assertEquals(2, server.accepted.get());

        // Moving conn_epoch back 61 makes the connection count as idle, so the next call opens a
        // third connection.
        tro.conn_epoch -= 61;
        assertTrue(tro.performFulloperation(503, ASYNC.length(), ASYNC));
        assertEquals(IDS, tro.GetValuesFromTbl("pasynctbl.1_asyncid"));
        assertEquals(3, server.accepted.get());
    }

    @Test
    void wirePushesAndTheKeptContextIsRestored() throws Exception
    {
        assertTrue(tro.wirePush(503, ASYNC.length(), ASYNC));
        assertEquals(IDS, tro.GetValuesFromTbl("pasynctbl.1_asyncid"));

        String other = "pasynctbl.2_info#?&pasynctbl.1_asyncid_?#='103'";
        assertTrue(tro.simpleWirePush(503, other.length(), other));
        assertEquals(Arrays.asList("Fees for March are due"), tro.GetValuesFromTbl("pasynctbl.2_info"));

        server.dropConnections();
        // Cleared so the next check proves that the request was actually resent after the drop.
        server.lastRequest = null;
        assertTrue(tro.RestoreContextFire(2));
        // The request that RestoreContextFire(2) resends is the simpleWirePush one.
        assertEquals(other, server.lastRequest);
        assertEquals(Arrays.asList("Fees for March are due"), tro.GetValuesFromTbl("pasynctbl.2_info"));
    }

    @Test
    void requestsGoOutCompressedAndRepliesAreExpanded() throws Exception
    {
        compress();
        tro.EnableCompression();
        // EnableCompression announces itself with this exact request.
        assertEquals("comp=1&enc=0", server.lastRequest);
        assertTrue(tro.performFulloperation(503, ASYNC.length(), ASYNC));
        // Table and column names are sent as their symbol codes, while the numeric prefixes and
        // the value 'u1' stay unchanged.
        assertEquals("T2.1_C5#?&T2.2_C6#?&T2.1_C7_?#='u1'", server.lastRequest);
        // Keys are echoed back as codes, so reading them under full names depends on
        // initReverseCompressionTable.
        assertEquals(IDS, tro.GetValuesFromTbl("pasynctbl.1_asyncid"));

        JalveTro.tgVer = 0;
        assertTrue(tro.performFulloperation(503, ASYNC.length(), ASYNC));
        assertEquals(IDS, tro.GetValuesFromTbl("pasynctbl.1_asyncid"));
    }

    @Test
    void startupInformation() throws Exception
    {
        assertTrue(tro.collect_startup_info());
        assertEquals("2.1.0", tro.app_version_in_db);
        assertEquals("https://downloads.example/attendance-2.1.0.apk", tro.app_link);

        tro.version = "1.4.2";
        assertTrue(tro.get_my_version_link());
        assertEquals("https://downloads.example/fees_1.4.2.apk?lang=en", tro.link);
        String query = "tversionctrltbl.link#?&tversionctrltbl.version_?#='2.0.3'";
        assertTrue(tro.get_link(query));
        assertEquals("https://downloads.example/attendance-2.0.3.apk", tro.link);

        assertTrue(tro.get_payment_details());
        assertEquals("unpaid", tro.paystat);
        // Billing answers ErrorCode#5 until setPaid(true), and paystat follows it from "unpaid" to
        // "paid".
        server.setPaid(true);
        assertTrue(tro.get_payment_details());
        assertEquals("paid", tro.paystat);

        assertTrue(tro.get_dissalowed_tlv_types());
        assertEquals(Arrays.asList("701", "702"), tro.diss_allowd_tlv_types);

        tro.EnableCompression();
        assertEquals(0, tro.error_code);
        assertEquals(1, tro.compression);

        tro.Module_ID = "library";
        assertTrue(tro.collect_startup_info());
        // Module "library" has no version row, so app_version_in_db falls back to "0".
        assertEquals("0", tro.app_version_in_db);
    }

    @Test
    void asyncMessagesAreListedReadAndDeleted() throws Exception
    {
        assertTrue(tro.get_my_async_ids_and_info());
        assertEquals(IDS, tro.asyncids);
        // Returns the index after the one given and sets asyncId to the id at the given index.
        assertEquals(1, tro.getNextAsyncId(tro.asyncids, 0));
        assertEquals("101", tro.asyncId);
        assertEquals("Staff meeting at 3 pm", tro.getAsyncMessage(0));

        // The delete removes row 101 from the server's data, so the next listing holds only 102.
        assertTrue(tro.delete_async());
        assertTrue(tro.get_my_async_ids_and_info());
        assertEquals(Arrays.asList("102"), tro.asyncids);
        // Asked past the last index, it returns -1.
        assertEquals(-1, tro.getNextAsyncId(tro.asyncids, 1));
    }

    @Test
    void legacyBlockingCalls() throws Exception
    {
        try (Socket socket = new Socket("localhost", server.port()))
        {
            // The legacy calls talk over the static client socket, and the socket is closed when
            // the block ends.
            JalveTro.client = socket;
            assertTrue(tro.MakeTLV(503, ASYNC.length()));
            assertTrue(tro.sendTLV(ASYNC));
            assertTrue(tro.recvTLV());
        }
        assertEquals(503, tro.rcv_type);
        assertEquals("record#1&pasynctbl.1_asyncid#101&pasynctbl.2_info#Staff meeting at 3 pm&"
            + "record#2&pasynctbl.1_asyncid#102&pasynctbl.2_info#Submit the March register&", tro.rcv_buff);
    }
}
