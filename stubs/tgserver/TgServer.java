/*
 * TgServer: a stand-in for the trueGuide server, which is the maker's and cannot be had here.
 * It is written from what the JalveTro library sends and reads, not from the real server,
 * and answers from a plain data file (data.txt beside it). JDK only.
 *
 * Start by hand:  java stubs/tgserver/TgServer.java PORT DATAFILE
 * Tests start it in-process: new TgServer(0, DATAFILE), then port().
 *
 * Every message is framed as the library frames it: little-endian type, little-endian total
 * length with the 8-byte header, then the payload. A reply carries the request's type.
 *   0, 1, 405       ErrorCode#0 (compression, module and transfer mode settings)
 *   10              op=GIP&ip=HOST&port=PORT, this server's own address (load distributor)
 *   500             pasynctbl.tlvno#N& for each disallowed type
 *   502             the link of the version in the payload, written with restoreValues' tokens
 *   505             deletes the rows that match the conditions; ErrorCode#0
 *   506             billing: unpaid (ErrorCode#5) unless a test calls setPaid(true)
 *   510             the first selected value of the query, written with restoreValues' tokens
 *   606             a query starts a block transfer (rec.recs#N&rec.fields#F);
 *                   get_next_record#K sends the next K records of it
 *   700 to 799      images: a request with bytes stores them for its type (ErrorCode#0),
 *                   one with no payload gets the stored bytes back (none if nothing is stored)
 *   any other type  a query: table.N_col#? selects a column, table.N_col_?#='v' and
 *                   table.N_col_?$#='v' are conditions; table and column split by . or ^.
 *                   The reply holds record#i& and then key#value& for each selected column
 *                   of each matching row; no match gives ErrorCode#2, a bad query ErrorCode#1.
 * Table and column names may be sent as the codes of the data file's symbol table; keys are
 * echoed as sent. Text replies on a side channel (one that sent type 1) stay within 2048 bytes.
 */
package tgserver;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class TgServer
{
    private static final String SPECIAL = "&.@_#?'$=+";
    private static final String[] TOKENS =
    {
        "-amp-", "-dot-", "-at-", "-underscore-", "-hash-", "-question-", "-apos-", "-dollar-", "-equals-", "-plus-"
    };

    private final ServerSocket server;
    private final Thread acceptor;
    private final Map<String, List<String>> columns = new HashMap<>();
    private final Map<String, List<String[]>> rows = new HashMap<>();
    private final List<String> disallowed = new ArrayList<>();
    private final Map<String, String> names = new HashMap<>();
    private final Map<Integer, byte[]> images = new ConcurrentHashMap<>();
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
    private volatile boolean paid = false;

    /** The last text request that came in, as sent. */
    public volatile String lastRequest;
    /** How many connections were accepted. */
    public final AtomicInteger accepted = new AtomicInteger();

    /** A parsed query: its table, the selected keys as sent with their columns, and its conditions. */
    private static class Query
    {
        String table;
        List<String> keys = new ArrayList<>();
        List<Integer> selected = new ArrayList<>();
        Map<Integer, String> conditions = new HashMap<>();
    }

    /** One connection's state: whether it is a side channel, and its block transfer cursor. */
    private static class Session
    {
        boolean side;
        Query block;
        List<String[]> blockRows = new ArrayList<>();
        int sent;
    }

    public TgServer(int port, String dataFile) throws IOException
    {
        for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8))
        {
            String[] f = line.split("\\|");
            if (f[0].equals("table"))
            {
                columns.put(f[1], Arrays.asList(f).subList(2, f.length));
                rows.put(f[1], new ArrayList<String[]>());
            }
            else if (f[0].equals("row"))
            {
                rows.get(f[1]).add(Arrays.copyOfRange(f, 2, f.length));
            }
            else if (f[0].equals("disallowed"))
            {
                disallowed.add(f[1]);
            }
            else if (f[0].equals("symbol"))
            {
                names.put(f[2], f[1]);
            }
        }
        server = new ServerSocket(port);
        acceptor = new Thread(this::accept, "tgserver");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public static void main(String[] args) throws Exception
    {
        TgServer tg = new TgServer(Integer.parseInt(args[0]), args[1]);
        System.out.println("trueGuide stand-in listening on port " + tg.port());
        tg.acceptor.join();
    }

    public int port()
    {
        return server.getLocalPort();
    }

    /** Billing: a test's own call sets the account paid. */
    public void setPaid(boolean paid)
    {
        this.paid = paid;
    }

    /** Closes every open client connection. */
    public void dropConnections()
    {
        for (Socket s : clients)
        {
            try
            {
                s.close();
            }
            catch (IOException e)
            {
                // already closed
            }
        }
        clients.clear();
    }

    public void close() throws IOException
    {
        server.close();
        dropConnections();
    }

    private void accept()
    {
        while (!server.isClosed())
        {
            try
            {
                final Socket s = server.accept();
                clients.add(s);
                accepted.incrementAndGet();
                Thread t = new Thread(() -> serve(s), "tgserver-client");
                t.setDaemon(true);
                t.start();
            }
            catch (IOException e)
            {
                return;
            }
        }
    }

    private void serve(Socket s)
    {
        Session session = new Session();
        try (Socket client = s)
        {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            byte[] header = new byte[8];
            while (true)
            {
                in.readFully(header);
                ByteBuffer h = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
                int type = h.getInt();
                byte[] payload = new byte[h.getInt() - 8];
                in.readFully(payload);
                if (type >= 700 && type <= 799)
                {
                    if (payload.length > 0)
                    {
                        images.put(type, payload);
                        payload = "ErrorCode#0".getBytes(StandardCharsets.UTF_8);
                    }
                    else
                    {
                        payload = images.getOrDefault(type, new byte[0]);
                    }
                }
                else
                {
                    lastRequest = new String(payload, StandardCharsets.UTF_8);
                    session.side |= type == 1;
                    payload = answer(type, lastRequest, session, s).getBytes(StandardCharsets.UTF_8);
                }
                ByteBuffer reply = ByteBuffer.allocate(8 + payload.length).order(ByteOrder.LITTLE_ENDIAN);
                reply.putInt(type).putInt(8 + payload.length).put(payload);
                out.write(reply.array());
                out.flush();
            }
        }
        catch (IOException e)
        {
            // the client went away, or dropConnections() closed it
        }
        finally
        {
            clients.remove(s);
        }
    }

    private synchronized String answer(int type, String request, Session session, Socket s)
    {
        int limit = session.side ? 2048 : Integer.MAX_VALUE;
        switch (type)
        {
            case 0:
            case 1:
            case 405:
                return "ErrorCode#0";
            case 10:
                return "op=GIP&ip=" + s.getLocalAddress().getHostAddress() + "&port=" + port();
            case 500:
                StringBuilder types = new StringBuilder();
                for (String t : disallowed)
                {
                    types.append("pasynctbl.tlvno#").append(t).append('&');
                }
                return types.length() > 0 ? types.toString() : "ErrorCode#2";
            case 502:
                List<String> versions = columns.get("tversionctrltbl");
                for (String[] row : rows.get("tversionctrltbl"))
                {
                    if (row[versions.indexOf("version")].equals(request))
                    {
                        return encode(row[versions.indexOf("link")]);
                    }
                }
                return "ErrorCode#2";
            case 506:
                return paid ? "ErrorCode#0" : "ErrorCode#5";
            case 606:
                if (request.startsWith("get_next_record#") && session.block != null)
                {
                    int from = session.sent;
                    int to = Math.min(session.blockRows.size(), from + Integer.parseInt(request.substring(16)));
                    String reply = records(session.block, session.blockRows.subList(from, to), from + 1, limit);
                    session.sent = to;
                    return reply.isEmpty() ? "ErrorCode#2" : reply;
                }
                break;
            default:
                break;
        }
        Query q = parse(request);
        if (q == null)
        {
            return "ErrorCode#1";
        }
        List<String[]> matched = new ArrayList<>();
        for (String[] row : rows.get(q.table))
        {
            if (matches(q, row))
            {
                matched.add(row);
            }
        }
        if (type == 505)
        {
            rows.get(q.table).removeAll(matched);
            return "ErrorCode#0";
        }
        if (type == 606)
        {
            session.block = q;
            session.blockRows = matched;
            session.sent = 0;
            return "rec.recs#" + matched.size() + "&rec.fields#" + q.selected.size();
        }
        if (type == 510)
        {
            return matched.isEmpty() || q.selected.isEmpty() ? "ErrorCode#2" : encode(matched.get(0)[q.selected.get(0)]);
        }
        String reply = records(q, matched, 1, limit);
        return reply.isEmpty() ? "ErrorCode#2" : reply;
    }

    /** Reads table.N_col#? (a selected column) and table.N_col_?#='v' or table.N_col_?$#='v' (conditions). */
    private Query parse(String request)
    {
        Query q = new Query();
        for (String part : request.split("&"))
        {
            String[] kv = part.split("#", 2);
            String[] tc = kv[0].split("[.^]", 2);
            if (kv.length != 2 || tc.length != 2)
            {
                return null;
            }
            String table = name(tc[0]);
            boolean condition = tc[1].matches(".*_\\?\\$?");
            String column = name(tc[1].replaceFirst("_\\?\\$?$", "").replaceFirst("^\\d+_", ""));
            if (!columns.containsKey(table) || (q.table != null && !q.table.equals(table))
                || !columns.get(table).contains(column))
            {
                return null;
            }
            q.table = table;
            int c = columns.get(table).indexOf(column);
            if (condition)
            {
                q.conditions.put(c, kv[1].replaceAll("^='|'$", ""));
            }
            else
            {
                q.keys.add(kv[0]);
                q.selected.add(c);
            }
        }
        return q;
    }

    private static boolean matches(Query q, String[] row)
    {
        for (Map.Entry<Integer, String> condition : q.conditions.entrySet())
        {
            if (!row[condition.getKey()].equals(condition.getValue()))
            {
                return false;
            }
        }
        return true;
    }

    /** record#i& then key#value& for each selected column, numbered from first, whole records within limit bytes. */
    private static String records(Query q, List<String[]> matched, int first, int limit)
    {
        StringBuilder reply = new StringBuilder();
        for (int i = 0; i < matched.size(); i++)
        {
            StringBuilder record = new StringBuilder("record#" + (first + i) + "&");
            for (int k = 0; k < q.keys.size(); k++)
            {
                record.append(q.keys.get(k)).append('#').append(matched.get(i)[q.selected.get(k)]).append('&');
            }
            if (reply.length() + record.length() > limit)
            {
                break;
            }
            reply.append(record);
        }
        return reply.toString();
    }

    /** A table or column name, read through the symbol table when it is sent as a code. */
    private String name(String sent)
    {
        return names.getOrDefault(sent, sent);
    }

    /** Writes each character that the library's restoreValues decodes as its token. */
    private static String encode(String value)
    {
        StringBuilder out = new StringBuilder();
        for (char c : value.toCharArray())
        {
            int i = SPECIAL.indexOf(c);
            out.append(i < 0 ? String.valueOf(c) : TOKENS[i]);
        }
        return out.toString();
    }
}
