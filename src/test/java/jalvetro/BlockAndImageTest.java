package jalvetro;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BlockAndImageTest extends AgainstStub
{
    static final int ROWS = 80;
    static final String BLOCK = "blocktbl.id#?&blocktbl.name#?";

    @TempDir
    Path dir;

    private static List<Integer> ids(String replies)
    {
        List<Integer> ids = new ArrayList<>();
        // Ids are kept in reply order with duplicates, so comparing with allRows() also catches a
        // row sent twice or out of order.
        Matcher m = Pattern.compile("blocktbl\\.id#(\\d+)&").matcher(replies);
        while (m.find())
        {
            ids.add(Integer.valueOf(m.group(1)));
        }
        return ids;
    }

    private static List<Integer> allRows()
    {
        List<Integer> ids = new ArrayList<>();
        for (int i = 1; i <= ROWS; i++)
        {
            ids.add(i);
        }
        return ids;
    }

    private void useRows() throws Exception
    {
        List<String> lines = new ArrayList<>();
        lines.add("table|blocktbl|id|name");
        for (int i = 1; i <= ROWS; i++)
        {
            lines.add("row|blocktbl|" + i + "|name " + i);
        }
        // Serves 80 rows with ids 1 to 80 from a temporary file instead of the default data.
        use(Files.write(dir.resolve("rows.txt"), lines, StandardCharsets.UTF_8).toString());
    }

    /** Each reply of a whole block transfer, by getNextBlockSeq when seq is set, else by getNextBlock. */
    private List<String> transfer(boolean seq)
    {
        List<String> replies = new ArrayList<>();
        boolean more;
        do
        {
            more = seq ? tro.getNextBlockSeq(BLOCK) : tro.getNextBlock(BLOCK);
            // rcv_buff is read after every call, including the last one that returns false, so the
            // final reply is kept too.
            replies.add(tro.rcv_buff);
        }
        while (more);
        return replies;
    }

    @Test
    void blockTransfersBringEveryRowOnce() throws Exception
    {
        useRows();
        List<String> replies = transfer(false);
        assertEquals(allRows(), ids(String.join("", replies)));
        // 80 rows come back in exactly three replies.
        assertEquals(3, replies.size());

        // Run again over the same data, so a second transfer must start over rather than continue
        // the first.
        assertEquals(allRows(), ids(String.join("", transfer(true))));

        assertTrue(tro.performFullBlockAccumlateAll(BLOCK));
        assertEquals(allRows(), ids(tro.rcv_buff));
        assertTrue(tro.parseRcvBuff());
        // The accumulated buffer must parse into records so that row 57 can be found by its name.
        assertEquals("57", tro.GetMapByVal("blocktbl.name", "name 57").get("blocktbl.id"));
    }

    @Test
    void aTransferThatMatchesNothingLeavesTheNextOneWhole() throws Exception
    {
        useRows();
        // A condition that matches nothing makes this call return false; the next transfer must
        // still bring all 80 rows.
        assertFalse(tro.getNextBlock(BLOCK + "&blocktbl.name_?#='none'"));
        assertEquals(allRows(), ids(String.join("", transfer(false))));
    }

    private Path image() throws Exception
    {
        byte[] bytes = new byte[1500];
        // A fixed seed gives the same 1500 bytes on every run.
        new Random(7).nextBytes(bytes);
        return Files.write(dir.resolve("sent.img"), bytes);
    }

    @Test
    void imagesOnTheMainChannel() throws Exception
    {
        Path image = image();
        assertTrue(tro.performFulloperation(503, ASYNC.length(), ASYNC));
        assertTrue(tro.sendImage(710, image.toString()));
        assertEquals(0, tro.error_code);

        Path saved = dir.resolve("saved.img");
        assertTrue(tro.save_image(710, saved.toString()));
        assertArrayEquals(Files.readAllBytes(image), Files.readAllBytes(saved));
        // Different bytes are written first, so the check shows the file was replaced and not
        // kept.
        Files.write(saved, new byte[] {1, 2, 3});
        assertTrue(tro.save_image_replace(710, saved.toString()));
        assertArrayEquals(Files.readAllBytes(image), Files.readAllBytes(saved));

        // Nothing was stored under type 711, so saving it fails.
        assertFalse(tro.save_image(711, dir.resolve("none.img").toString()));
    }

    @Test
    void sideChannelRequestsAndImages() throws Exception
    {
        String reply = tro.do_all_network_thread(503, ASYNC);
        assertEquals("record#1&pasynctbl.1_asyncid#101&pasynctbl.2_info#Staff meeting at 3 pm&"
            + "record#2&pasynctbl.1_asyncid#102&pasynctbl.2_info#Submit the March register&", reply);
        assertEquals("Submit the March register", tro.GetMapByVal("pasynctbl.1_asyncid", "102").get("pasynctbl.2_info"));
        String accented = "pasynctbl.1_asyncid#?&pasynctbl.2_info#?&pasynctbl.2_info_?#='Réunion à 15 h'";
        // Accented text must come through the side channel unchanged in both directions.
        assertEquals("record#1&pasynctbl.1_asyncid#104&pasynctbl.2_info#Réunion à 15 h&",
            tro.do_all_network_thread(503, accented));

        Path image = image();
        try (SocketChannel channel = tro.createNewCahnnel())
        {
            assertEquals(0, tro.sendImageNewChannel(720, image.toString(), channel));
        }
        Path saved = dir.resolve("side.img");
        try (SocketChannel channel = tro.createNewCahnnel())
        {
            assertTrue(tro.save_imageNewChannel(720, saved.toString(), channel));
        }
        assertArrayEquals(Files.readAllBytes(image), Files.readAllBytes(saved));
        try (SocketChannel channel = tro.createNewCahnnel())
        {
            // Connections are dropped after the channel is open, so the send fails with code 8.
            server.dropConnections();
            assertEquals(8, tro.sendImageNewChannel(721, image.toString(), channel));
        }
    }
}
