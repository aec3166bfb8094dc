package jalvetro;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOError;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.channels.UnresolvedAddressException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import javax.net.ssl.SSLEngine;

public class JalveTro {

    static String host;
    static int port = -1;
    public int MTU = 4096;// Default mtu
    public boolean optimise_allocation = false;
    public int type;
    public int length;
    public byte data;
    public static Socket client = null;
    ByteBuffer sendMessage = null;
    ByteBuffer recvMessage = null;
    public int rcv_type = -1;
    public int rcv_len = -1;
    public String busyMsg = "";

    public boolean iSNetWorkFetch = true;
    public static boolean debug = false;
    public String rcv_buff = null;
    /**
     * The codes this class sets are 101 (not connected or connection lost), 102 (reconnected), 110
     * (out of memory while receiving) and 404 (image file missing or empty). Server codes come
     * from "ErrorCode#n".
     */
    public int error_code = 0;
    /**
     * 0 means not connected and 1 connected; the field is static and shared by all instances.
     */
    public static int connect_status = 0;
    public int compression = 0;
    public int encryption = 0;

    String colname = "";
    public int rec_req = 500;
    public static boolean isstandalone = false;
    public String userid = "";
    public int lang = 1;
    int index = 0;
    String msg = "";
    public boolean OnlineAsyncCheck = false;
    public int async_cnt_old = 0;
    public parsedobject parseObj = null;
    /**
     * This list is static, so parsed tables are shared by all instances.
     */
    static List<parsedobject> listParse = null;
    public List<String> Notification_msgs = new ArrayList<>();
    String[] key;
    String[] val;
    static Deflater deflater = new Deflater();

    static int dont_parse = 1;
    static int timeout = 0;
    /**
     * The type of the last request; -1 means nothing to replay.
     */
    static int context = -1;
    static int server_local = 1;
    public String MobileNumber;
    public String Password;
    public String Module_ID = "";
    public String ContextRestoreTLV = "";
    public String Role_id;
    public boolean skip_comp = false;
    public int rec_cnt = 400;
    public InputStream is = null;
    public static Object myObject = null;
    public String callbackfname = "";
    public Class callBackClass = null;
    public int AsyncCount = 0;

    public LinkedList Objects = new LinkedList();

    /**
     * This is a regex used to split "table.field" keys, so the dot stays escaped.
     * get_my_version_action switches it to "\\^" for '^'-keyed names.
     */
    public String delim = "\\.";
    private final ReentrantLock applock = new ReentrantLock();
    private final ReentrantLock applockImg = new ReentrantLock();
    public boolean go_offline = false;

    public boolean pull_offline = false;
    public boolean push_offline = false;
    public static String Hostname = "tg-server.example";

    public boolean async_on = false;
    public boolean dont_disconnect = false;
    public boolean redirection = false;
    /**
     * 1 makes the next disconnect_connection really close the socket, which then resets it to 0.
     */
    public int force_close = 0;

    public boolean ips_fetched = false;
    public static String alt_HostName = "";
    /**
     * The second of the last successful write, used for the 60 s idle check.
     */
    public long    conn_epoch = 0;
    
    /**
     * Entries are "host:port" and are tried in order.
     */
    public static String[] Hostnames =
    {
        "203.0.113.10:4446"};

    public static String default_host = "203.0.113.10:4446";

    public static String ldHostName = "192.168.1.100";
    public static int portNum = 2222;
    public static int ldPortNum = 3333;
    public static String DBfile = "";
    static InetSocketAddress clientAddr = null;
    public SocketChannel socketChannel = null;
    public SocketChannel secondaryChannel = null;
    static Selector selector = null;
    static int bytesRead = 0;
    static SelectionKey regSock = null;
    public static Charset charset = Charset.forName("UTF-8");
    public static Object UiObj = null;
    public ByteBuffer dsts = null;
    public ByteBuffer slice = null;
    public int maxprealloc = 240800;
    int totRead = 0;
    public String version = "";
    public String link = "";
    public String action = "";
    public String app_version_in_db = "";
    public String app_link = "";
    public List asyncids = null;
    public List asyncinfos = null;
    public String paystat = "";
    public String paydate = "";
    public List diss_allowd_tlv_types = null;
    public boolean upgradeBox = false;
    public boolean paymentBox = false;
    public boolean invalidOpBox = false;
    public String UpgradeErrorString = "";
    public String paymentErrorString = "";
    public String tlvErrorString = "";
    public String asyncId = "";
    public String offline_async_tlv = "";
    public boolean networkBusy = false;
    public boolean networkBusyService = false;
    public int appErrorCode = 0;
    public String appErrorStr = "";
    public boolean skip_parsing = false;
    /**
     * symbols maps names to codes, and tempMap maps codes back to names.
     */
    public static ConcurrentHashMap symbols = null;
    public static ConcurrentHashMap tempMap = null;
    public static boolean isjava = false;
    public String sentTlvStr = "";
    public boolean toastBox = false;
    public String toastMsg = "";

    public int lock_cnt = 0;
    public int unlock_cnt = 0;

    public SSLEngine engine = null;
    public static boolean isLDEnabled = false;
    public static boolean isOffLineMode = false;
    public static boolean fileOp = true;
    
    //************VERSION CTRL Library********************
    
    public static String version_id = "TGA-W-7thJan2020";
    public static String libname    = "trueGuide";
    public static Map<String, String> mapVersion = new HashMap<>();  
    public static Map<String, String> configMap = new HashMap<>();  
    public static Map<String, List> parseMap = new HashMap<>();  
    /**
     * 0 selects listParse parsing and explicit GC; any other value selects the flat parseMap.
     */
    public static int tgVer = 1;//new as default
    /**
     * The connect wait in ms, checked in 50 ms steps; below 50 the wait is unbounded.
     */
    public static int time_sensitivity = 0;//default
    
    public static String configFileName = "config.txt";
    public static String versionErrString = "";
    
    public static void addVersionInfo(String libName,String version)
    {
        mapVersion.put(libName,version);
    }

    public boolean checkVersions()
    {
        // At least 5 libraries must be registered, and each must report version_id.
        // versionErrString is appended to on mismatch, not reset.
        boolean ret = true;
        int size = mapVersion.size();
        if(size < 5 )
        {
         versionErrString = "Only " + size + " Have Registerd Version Strings atleast expecting 5";
         return false;
        }
        for (Map.Entry m : mapVersion.entrySet()) 
        {
            println(m.getKey() + " " + m.getValue());
            if(!m.getValue().toString().equals(version_id))
            {
                versionErrString += "Mismatch Lib=" + m.getKey().toString() + " Version=" + m.getValue().toString() +"\n";
                ret = false;
            }
        }
        return ret;
      
    }

    public static void save_config()
    {
        // The file is rewritten from configMap with upper-cased keys, so "ip" is saved as
        // "IP=...". Pairs with a null or empty key or value are skipped.
        String key = "";
        String val = "";
        File tempFile = new File(configFileName);
        String record = "";
        try 
        {
            tempFile.delete();
            FileWriter fileWriter = new FileWriter(configFileName);
            BufferedWriter writter = new BufferedWriter(fileWriter);
            for (Map.Entry<String,String> entry : configMap.entrySet())  
            {
                key = entry.getKey();
                val = entry.getValue();
            
                if(key == null || val == null )
                {
                    continue;
                }
                key = key.trim();
                val = val.trim();
                if (key.isEmpty() || val.isEmpty())
                {
                    continue;
                }
                record = key.toUpperCase().trim() + "=" + val.trim();
                writter.write(record);
                writter.newLine();
                writter.flush();
            }
            
            fileWriter.flush();
            fileWriter.close();
        } 
        catch (IOException e) 
        {
            e.printStackTrace();
        } 
    }
    
    public static void deleteConfig()
    {
        File tempFile = new File(configFileName);
        if(tempFile.exists())
        {
            tempFile.delete();
        }
    }
    
    public JalveTro(String hostName, String portNumber) 
    {
        try
        {
            selector = Selector.open();
        }
        catch (IOException ex)
        {
            Logger.getLogger(JalveTro.class.getName()).log(Level.SEVERE, null, ex);
        }
        
        // The static Hostnames is replaced for every instance.
        Hostnames = new String[] {hostName + ":" + portNumber};
        addVersionInfo(libname,version_id);
    }
    
    public JalveTro()
    {
        File tempFile = new File(configFileName);
        System.out.println("configFileName:"+configFileName);
        boolean f_exists = tempFile.exists();
        // configMap is static, so each construction clears the settings for all instances.
        configMap.clear();
        if(f_exists)
        {
            try
            {
                FileReader fileReader = new FileReader(configFileName);
                BufferedReader reader = new BufferedReader(fileReader);
                String line = reader.readLine();
                int i = 0;
                while (line != null)
                {    
                    // Lines that do not split into exactly two parts on '=' are skipped, so a
                    // value containing '=' is dropped. The line is trimmed as a whole, so "IP"
                    // must sit directly before '='.
                    String[] split = line.trim().split("=");
                    if(split[0].equalsIgnoreCase("IP"))
                    { 
                        if(split.length != 2)
                        {
                            ips_fetched = false;
                            line = reader.readLine();
                            continue;
                            
                        }
                        if(split.length == 2)
                        {
                            if(split[1].equalsIgnoreCase("None") || split[1].equalsIgnoreCase("na") || split[1].equalsIgnoreCase("null") || split[1].isEmpty())
                            {
                                ips_fetched = false;
                                line = reader.readLine();
                                continue;
                            }
                        }
                        // The comma-separated host:port list replaces the static Hostnames for
                        // every instance. The values "None", "na", "null" or empty keep the
                        // current list.
                        String sp[] = split[1].split(",");
                        Hostnames = new String[sp.length];
                        for (int j = 0; j < sp.length; j++) 
                        {
                            Hostnames[j] = sp[j];
                            System.out.println("Hostnames[" + j + "]=" + Hostnames[j] + " sp=" + sp[j]);
                            
                        }
                        i++;
                    }
                    
                    line = reader.readLine();
                    if(split.length != 2)
                    {
                        continue;
                        
                    }
                    configMap.put(split[0].trim(), split[1].trim());
                    
                }
                if(fileReader != null)
                {
                    fileReader.close();
                }
            } 
            catch (IOException e) 
            {
                e.printStackTrace();
            }
             
        }
        System.out.println("Selector Open 1");
        try
        {
            selector = Selector.open();
        }
        catch (IOException ex)
        {
            Logger.getLogger(JalveTro.class.getName()).log(Level.SEVERE, null, ex);
        }
        addVersionInfo(libname, version_id);

    }
    
    void open_selector()
    {
        // A selector is opened only when none exists.
        if(selector != null)
        {
            return;
        }
        try
        {
            selector = Selector.open();
        }
        catch (IOException ex)
        {
            Logger.getLogger(JalveTro.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    public JalveTro(String cfgFile)
    {
        File tempFile = new File(cfgFile);
        System.out.println("cfgFile:" + cfgFile);
        boolean f_exists = tempFile.exists();
        configMap.clear();
        if (f_exists)
        {
            try
            {
                FileReader fileReader = new FileReader(cfgFile);
                BufferedReader reader = new BufferedReader(fileReader);
                String line = reader.readLine();
                int i = 0;
                while (line != null)
                {
                    String[] split = line.trim().split("=");
                    if (split[0].equalsIgnoreCase("IP"))
                    {
                        if (split.length != 2)
                        {
                            ips_fetched = false;
                            line = reader.readLine();
                            continue;

                        }
                        if (split.length == 2)
                        {
                            if (split[1].equalsIgnoreCase("None") || split[1].equalsIgnoreCase("na") || split[1].equalsIgnoreCase("null") || split[1].isEmpty())
                            {
                                ips_fetched = false;
                                line = reader.readLine();
                                continue;
                            }
                        }
                        String sp[] = split[1].split(",");
                        Hostnames = new String[sp.length];
                        for (int j = 0; j < sp.length; j++)
                        {
                            Hostnames[j] = sp[j];
                            System.out.println("Hostnames[" + j + "]=" + Hostnames[j] + " sp=" + sp[j]);

                        }
                        i++;
                    }

                    line = reader.readLine();
                    if (split.length != 2)
                    {
                        continue;

                    }
                    configMap.put(split[0].trim(), split[1].trim());

                }
                if (fileReader != null)
                {
                    fileReader.close();
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

        }
        try
        {
            selector = Selector.open();
        }
        catch (IOException ex)
        {
            Logger.getLogger(JalveTro.class.getName()).log(Level.SEVERE, null, ex);
        }
        addVersionInfo(libname, version_id);
    }
    
    public void IncreasePoints(String refstr, String pkgname)
    {
        
    }
    
    public void oldconnect() 
    {
        
        if (server_local == 1) 
        {
            host = "192.168.1.100";
            port = 1111;
        } 
        else 
        {
            host = "tg-server.example";
            port = 2222;
        }
        
        connect_status = 1;
        try {
            client.connect(new InetSocketAddress(host, port), 1000);
        } catch (NoRouteToHostException ex) {
            connect_status = 0;
        } catch (ConnectException ex) {
            connect_status = 0;
        } catch (IOException ex) {
            connect_status = 0;
        }
    }

    public void freememory()
    {
        // A collection is requested only when tgVer is 0.
        if(tgVer != 0 )
        {
            return;
        }
        System.gc();
        Runtime.getRuntime().gc();
    }
        
    public boolean RestoreContextFire(int maxretry)
    {
        
        // This replays the request last recorded by simpleWirePush. It returns true without
        // sending when nothing is saved or context is -1.
        String tlv = ContextRestoreTLV;
        if(ContextRestoreTLV.isEmpty() || context == -1)
        {
            return true;
        }
        boolean ret = false;
        boolean keepgoing = true;
        int retry = 0;
        do
        {
            try
            {
                ret = simpleWirePush(context,tlv.length(),tlv);
            }
            catch (IOException ex)
            {
                Logger.getLogger(JalveTro.class.getName()).log(Level.SEVERE, null, ex);
            }
            
            
            // 102 (reconnected) and any other code stop the loop; only 101 retries, so maxretry 5
            // allows up to 6 sends.
            if (error_code == 102) // reconnected
            {
                keepgoing = false;
            }
            else if (error_code == 101)// not connected!!
            {
                keepgoing = true;
                ++retry;
            }
            else
            {
                keepgoing = false;// error_code !=102,error_code!=101
            }
        }
        while (keepgoing && retry <= maxretry);
        return ret;
        
    }
    
     public boolean RestoreContext(int maxretry) 
    {

        // ContextRestoreTLV is resent as a type-1 request. Only 101 retries, giving up to maxretry
        // + 1 attempts.
        String tlv = ContextRestoreTLV;
        
        if(ContextRestoreTLV.isEmpty())
        {
            return true;
        }
        System.out.println("Restore Context");
        boolean ret = false;
        boolean keepgoing = true;
        int retry = 0;
        do 
        {
           
            try
            {
                ret = performFulloperationOne(1,tlv.length(),tlv);
            }
            catch (IOException ex)
            {
                Logger.getLogger(JalveTro.class.getName()).log(Level.SEVERE, null, ex);
            }
            
            
            if (error_code == 102) // reconnected
            {
                keepgoing = false;
            }
            else if (error_code == 101)// not connected!!
            {
                keepgoing = true;
                ++retry;
            } 
            else 
            {
                keepgoing = false;// error_code !=102,error_code!=101
            }
        } while (keepgoing && retry <= maxretry);
        
        return ret;
    }
     
     public String replaceSpecial(String input)
    {
        // An apostrophe becomes "-apos-", which restoreValues turns back.
        input = input.replaceAll("'","-apos-");
        return input;
    }
     
     public String restoreValues(String input)
     {
        // In replacement strings a backslash makes the next character literal. It is required for
        // '$', which would otherwise start a group reference.
        input = input.replaceAll("-amp-","&").replaceAll("-AMP-","&");
        input = input.replaceAll("-dot-","\\.").replaceAll("-DOT-","&");
        input = input.replaceAll("-at-","@").replaceAll("-AT-","&");
        input = input.replaceAll("-underscore-","_").replaceAll("-UNDERSCORE-","&");
        input = input.replaceAll("-hash-","#").replaceAll("-HASH-","&");
        input = input.replaceAll("-question-","\\?");
        input = input.replaceAll("-apos-","'").replaceAll("-APOS-","'");
        input = input.replaceAll("-dollar-","\\$");
        input = input.replaceAll("-equals-","=");
        input = input.replaceAll("-plus-","\\+");        
        return input;
    }
    
    public void println(String str) 
    {
        if(!debug)
            System.out.println(str);
    }

    public boolean setModuleImg(SocketChannel socketChannel) 
    {
        // Module_ID and Role_id must both be non-empty. comp_enable is added when symbols is
        // loaded.
        String tlv = "";
        if (Module_ID.isEmpty() || Role_id.isEmpty()) 
        {
            return false;
        }
        if (symbols == null) 
        {
            tlv = "module_id=" + Module_ID + "&role_id=" + Role_id;
        } else {
            tlv = "module_id=" + Module_ID + "&role_id=" + Role_id + "&comp_enable=true";
        }
        try {
            performFulloperationOneImg(1, tlv.length(), tlv,socketChannel);
        } 
        catch (IOException ex) 
        {
            Logger.getLogger(JalveTro.class.getName()).log(Level.SEVERE, null, ex);
        }
        return true;
    }

    public boolean setModule(int maxretry) 
    {
        return true;
    }
    
    public static void getTgHostPort()
    {
      
    }

    public SocketChannel connectImg() 
    {
        // The first host that connects wins. The static Hostname and portNum are overwritten along
        // the way.
        SocketChannel imgChannel = null;
        for (int i = 0; i < Hostnames.length; i++) 
        {
            if (imgChannel == null) 
            {
                String split[] = Hostnames[i].split(":");
                Hostname = split[0];
                portNum = Integer.parseInt(split[1]);
                imgChannel = TcpConnectImgServer(Hostname, portNum);
                if(imgChannel != null)
                {
                    return imgChannel;
                }
            }
        }
        
        return null;    
    }
    
    public String do_all_network_thread(int tlvNo, String tlvStr )
    {
        // Each call opens its own image channel under the application lock and closes it
        // afterwards.
        boolean retVal = true;
        
        AppLockNew();
        SocketChannel imgChannel = createNewCahnnel();
        try
        {
            rcv_buff = performFulloperationOneImg(tlvNo,tlvStr.length(),tlvStr,imgChannel);
            if(symbols != null && !skip_comp)
            {
                rcv_buff = uncompressData(rcv_buff);
            }
            skip_comp = false;
            if (replayvalidate())  
            {
                handleerror();
                retVal = false;
            }
            else if(!skip_parsing)
            {
                rec_req = get_total_records(rcv_buff);
                parsedobject parse = new parsedobject(rec_req);
                parseObj = parse;
                String[] replies = splitMultipleRecords(rcv_buff);
                int total_recs = replies.length;
                int i = 0;
                for (i = 0; i < total_recs; i++)
                {
                    if (replies[i] != null)
                    {
                        parse = createObj(rec_req);
                        parseStrTbl(replies[i], parse);
                    }
                }
                retVal = true;
            }
            skip_parsing = false;
        }
        catch (IOException ex)
        {
            Logger.getLogger(JalveTro.class.getName()).log(Level.SEVERE, null, ex);
        }
        try
        {
            if (imgChannel != null)
            {
                imgChannel.close();
            }
        }
        catch (IOException ex)
        {
            Logger.getLogger(JalveTro.class.getName()).log(Level.SEVERE, null, ex);
        }
        AppUnLockNew();
        return rcv_buff;
    }
    
    public void connect() 
    {
        
        if(isLDEnabled)
        {
            TcpConnect(ldHostName, ldPortNum);
            rcv_buff = "";
            writeTLV("op=GIP", 10);
            rcvFullTlv(0);
            if (rcv_buff == null || rcv_buff.isEmpty())
            {
                    
            }
            else
            {
                String[] sp = rcv_buff.split("&");
                
                String[] split1 = sp[1].split("=");
                Hostname = split1[1];
                split1 = sp[2].split("=");
                portNum = Integer.parseInt(split1[1]); 
            }
            // The lookup connection is closed and connect_status reset so the next connect opens a
            // new channel.
            try
            {
                socketChannel.close();
                connect_status = 0;
            }
            catch (IOException ex)
            {
                Logger.getLogger(JalveTro.class.getName()).log(Level.SEVERE, null, ex);
            }
            if (rcv_buff != null && !rcv_buff.isEmpty())
            {
                TcpConnect(Hostname, portNum);
            }
        }
        
        int i = 0;
        String[] split;
        // Hosts are tried in order, and the loop returns as soon as connect_status is 1. Null
        // entries and entries that are not exactly host:port are skipped; a non-numeric port
        // throws NumberFormatException.
        for (i = 0; i < Hostnames.length; i++) 
        {
            if (connect_status == 0) 
            {
                if (Hostnames[i] == null) 
                {
                    continue;
                }
                split = Hostnames[i].split(":");
                if (split.length != 2) 
                {
                    continue;
                }
                Hostname = split[0];
                portNum = Integer.parseInt(split[1]);
                TcpConnect(Hostname, portNum);
            }
            if (connect_status == 1) {
                return;
            }
        }
        // This point is reached when no listed host connected.
        connect_status = 0;
        error_code = 101;

    }

    public void TcpConnect(String HostName, int portnum) 
    {
        Socket socket = null;
        try 
        {
            socketChannel = SocketChannel.open();
            socketChannel.configureBlocking(false);
            if (connect_status == 1) 
            {
                return;
            }           
            // connect_status is set to 1 before the attempt so each failure path below can reset
            // it to 0, with error_code 101.
            connect_status = 1;
            clientAddr = new InetSocketAddress(HostName, portnum);
            socket = socketChannel.socket();
            socket.setSoTimeout(1000);
            socketChannel.connect(clientAddr);
            if (socketChannel == null) 
            {
                connect_status = 0;
                return;
            }

            int itr = 0;
            int itr_max = 0;
            int tm_block = 50;
            // time_sensitivity, in ms, is split into 50 ms sleeps, so 500 gives itr_max 10, about
            // half a second. Values from 0 to 49 give itr_max 0, and the loop then spins without
            // sleeping until finishConnect succeeds or throws.
            if(time_sensitivity !=0)
            {
                itr_max = time_sensitivity / tm_block;
            }
            System.out.println("[[CONNECT]] BEGINE .. itr_max:"+itr_max);
            while (!socketChannel.finishConnect())
            {
                
                if(itr_max != 0)
                {
                    try
                    {
                        println("doing something useless sleeping for " + tm_block +" itr:"+itr);
                        Thread.sleep(tm_block);
                    }
                    catch (InterruptedException ex)
                    {
                        Logger.getLogger(JalveTro.class.getName()).log(Level.SEVERE, null, ex);
                    }
                    
                    if (++itr >= itr_max)
                    {
                        System.out.println("[[CONNECT]] FAILED .. ");
                        connect_status = 0;
                        error_code = 101;
                        return;
                    }
                    System.out.println("[[CONNECT]] itr= .. " + itr);
                }
           
            }
            System.out.println("[[CONNECT]] ENDED .. ");
            // client keeps the socket for the stream-based helpers: setTimeOut, sendChunk, sendTLV
            // and recvTLV.
            client = socketChannel.socket();
            boolean moduleSet = false;
            if (tgVer != 2)
            {
                moduleSet = setModule(0);
            }
        } 
        catch (ClosedChannelException ex) 
        {
            connect_status = 0;
            println("Connection failed");
            error_code = 101;
        } 
        catch (UnresolvedAddressException ex)
        {
            connect_status = 0;
            error_code = 101;
        }
        catch (NoRouteToHostException ex)
        {
            connect_status = 0;
            error_code = 101;
        }
        catch (SocketTimeoutException e)
        {
            connect_status = 0;
            error_code = 101;
        }
        catch (ConnectException ex)
        {
            println("Connection failed");
            connect_status = 0;
            error_code = 101;
        }
        catch (IOException ex) 
        {
            Logger.getLogger(JalveTro.class.getName()).log(Level.SEVERE, null, ex);
            println("Connection failed");
            connect_status = 0;
            error_code = 101;
        }
        if (connect_status == 1)
        {
            try
            {
                socket = socketChannel.socket();

                socket.setTcpNoDelay(true);//Important for fast communication
                // SO_TIMEOUT governs blocking reads through the socket's input stream; reads on
                // the non-blocking channel are not bounded by it.
                socket.setSoTimeout(1000 * 10);
                socket.setKeepAlive(true);
                socket.setPerformancePreferences(1, 1, 0);
                // Both buffers are twice MTU, which is 8192 bytes at the default MTU of 4096.
                socket.setReceiveBufferSize(MTU * 2);
                socket.setSendBufferSize(MTU * 2);

                int IPTOS_LOWCOST = 0x02;
                int IPTOS_RELIABILTY = 0x04;
                int IPTOS_THROUGHPUT = 0x08;
                int IPTOS_LOWDELAY = 0x10;
                
                // IP_TOS 0x10 asks for low delay; the network stack may ignore it.
                socket.setTrafficClass(IPTOS_LOWDELAY);

                socket.setKeepAlive(true);
            } 
            catch (SocketException ex) 
            {
                Logger.getLogger(JalveTro.class.getName()).log(Level.SEVERE, null, ex);
                ex.printStackTrace();
            }
        }
        // A 101 left by a failed earlier host, together with a live connection now, is turned into
        // 102. performFulloperation and RestoreContext read 102 as "reconnected".
        if (error_code == 101 && connect_status==1) 
        {
            error_code = 102;
        }

    }

    public SocketChannel TcpConnectImgServer(String HostName, int portnum) 
    {
        SocketChannel socketChannel = null;
        try
        {
            socketChannel = SocketChannel.open();
            socketChannel.configureBlocking(false);
            InetSocketAddress clientAddr = new InetSocketAddress(HostName, portnum);
            socketChannel.connect(clientAddr);
            // This spins until the connect completes or throws. The socket buffers are then
            // doubled from the system defaults, and the module is set on the new channel before it
            // is returned.
            while (!socketChannel.finishConnect())
            {
                // busy-wait until the connection completes
            }
            Socket socket = socketChannel.socket();
            socket.setTcpNoDelay(true);
            socket.setReceiveBufferSize(socket.getReceiveBufferSize() * 2);
            socket.setSendBufferSize(socket.getSendBufferSize() * 2);
            int IPTOS_LOWCOST = 0x02;
            int IPTOS_RELIABILTY = 0x04;
            int IPTOS_THROUGHPUT = 0x08;
            int IPTOS_LOWDELAY = 0x10;
            socket.setTrafficClass(IPTOS_LOWDELAY);
            setModuleImg(socketChannel);
            return socketChannel;
        }
        catch (ClosedChannelException ex)
        {
            return null;
        }
        catch (ConnectException ex)
        {
            return null;
        }
        catch (IOException ex)
        {
            Logger.getLogger(JalveTro.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
        catch (UnresolvedAddressException ex)
        {
            return null;
        }
    }

    public boolean check_startup_credentials(int type) 
    {
        boolean ret = false;
        upgradeBox = false;
        paymentBox = false;
        invalidOpBox = false;
        UpgradeErrorString = "";
        paymentErrorString = "";
        tlvErrorString = "";
        return true;
    }
    
    public boolean copyImgFile(String strSourceFile, String strDestinationFile)
    {
        boolean ret = true;
        try 
        {
            //Create FileInputStream object 
            FileInputStream fin = new FileInputStream(strSourceFile);

            //Create FileOutputStream object 
            FileOutputStream fout = new FileOutputStream(strDestinationFile);

            //Read bytes from FileInputStream and write into FileOutputStream 
            byte[] b = new byte[1024];
            int noOfBytes = 0;
            println("Copying file using streams");
            //read bytes from source file and write to destination file 
            while ((noOfBytes = fin.read(b)) != -1) 
            {
                fout.write(b, 0, noOfBytes);
            }
            println("File copied!");
            //close the streams 
            fin.close();
            fout.close();
        } catch (FileNotFoundException fnf) 
        {
                ret = false;
            println("Specified file not found :" + fnf);
        } 
        catch (IOException ioe) 
        {
            ret = false;
            println("Error while copying file :" + ioe);
        }
        return ret;
    }
    
    public boolean copyFile(String strSourceFile, String strDestinationFile) 
    {
        boolean ret = true;
        try 
        {
            //Create FileInputStream object 
            FileInputStream fin = new FileInputStream(strSourceFile);

            //Create FileOutputStream object 
            FileOutputStream fout = new FileOutputStream(strDestinationFile);

            //Read bytes from FileInputStream and write into FileOutputStream 
            byte[] b = new byte[1024];
            int noOfBytes = 0;
            println("Copying file using streams");
            //read bytes from source file and write to destination file 
            while ((noOfBytes = fin.read(b)) != -1) 
            {
                fout.write(b, 0, noOfBytes);
            }
            println("File copied!");
            //close the streams 
            fin.close();
            fout.close();
        } catch (FileNotFoundException fnf) 
        {
                ret = false;
            println("Specified file not found :" + fnf);
        } 
        catch (IOException ioe) 
        {
            ret = false;
            println("Error while copying file :" + ioe);
        }
        return ret;
    }

    /**
     * Unless force_close is 1, this returns early and leaves the socket open, except when
     * redirection is true. Callers that really want to close set force_close = 1 first. It is
     * reset to 0 below, so every forced close has to set it again.
     */
    public void disconnect_connection() 
    {
        
        try 
        {
            if(force_close != 1)
            {
                // dont_disconnect is set true just before it is tested, so for a call without
                // force_close, only redirection decides whether the socket gets closed.
                dont_disconnect = true;
                if(async_on || dont_disconnect)
                {
                    if(!redirection)
                    {
                        error_code = 0;
                        println("Avoiding disconnect async_on= " + async_on+ " dont_disconnect="+dont_disconnect);
                        return;
                    }
                }
            }
            force_close = 0;
            connect_status = 0;
            println("shutting down connection ");
            if(socketChannel == null )
            {
                return;
            }
            Socket socket = socketChannel.socket();
            if (socket != null) 
            {
                socket.close();
            }
            if (socketChannel != null)
            {
                socketChannel.close();
            }
            connect_status = 0;
            error_code = 101;
        } catch (IOException ex) {
            Logger.getLogger(JalveTro.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    static long getEpochOfMidNight(long epoch)
    {
        long midnight = 0;
        return midnight;
    }

    public static String getRandomNum(int length)  
    {
        // Only the digits 1 to 9 are used, never '0'. A length of 0 or less gives "".
        String characters = "123456789";
        StringBuilder result = new StringBuilder();
        while (length > 0)
        {
            Random rand = new Random();
            result.append(characters.charAt(rand.nextInt(characters.length())));
            length--;
        }
        return result.toString();
    }

    public static String getRandomString(int length) 
    {
        // The alphabet appears twice, 52 characters in all, so each letter is picked with
        // probability 2/52 = 1/26.
        String characters = "abcdefghijklmnopqrstuvwxyzabcdefghijklmnopqrstuvwxyz";
        StringBuilder result = new StringBuilder();
        while (length > 0) 
        {
            Random rand = new Random();
            result.append(characters.charAt(rand.nextInt(characters.length())));
            length--;
        }
        return result.toString();
    }

    static Date epochToDate(long epoch) 
    {
        return new Date(epoch);
    }

    static long dateToEpoch(Date date) 
    {
        return date.getTime();
    }

    public boolean checkIfConnected(int timeInMili)
    {
        // This returns true when the channel becomes readable within timeInMili. End-of-stream
        // also reports readable, so true does not prove the peer is still there. The shared
        // selector is closed afterwards.
        int ready = 0;
        boolean ret = true;
        try 
        {
            if (selector != null) 
            {
                selector.close();
            }
            selector = Selector.open();
            regSock = socketChannel.register(selector, SelectionKey.OP_READ);
        } 
        catch (ClosedChannelException ex) 
        {
            ret = false;
            println("ClosedChannelException");
        } 
        catch (IOException ex) 
        {
            ret = false;
            println("IOException");

            Logger.getLogger(JalveTro.class.getName()).log(Level.SEVERE, null, ex);
        }
        
        try 
        {
            ready = selector.select(timeInMili);
        } 
        catch (ClosedChannelException ex)
        {
            ret = false;
            Logger.getLogger(JalveTro.class.getName()).log(Level.SEVERE, null, ex);
        }
        catch (IOException ex) 
        {
            ret = false;
            Logger.getLogger(JalveTro.class.getName()).log(Level.SEVERE, null, ex);
        }

        if (!regSock.isValid() || !regSock.isReadable())
        {
            ret = false;
        }
        closeChannel();
        return ret;
    }

    public boolean checkIfData(int timeInMili) 
    {
        // This returns false on timeout.
        int ready = 0;

        try 
        {
            if (selector != null) 
            {
                selector.close();
            }
            selector = Selector.open();
            regSock = socketChannel.register(selector, SelectionKey.OP_READ);
        } catch (ClosedChannelException ex) {
            connect_status =0;
            println("ClosedChannelException");
        } catch (IOException ex) {
            Logger.getLogger(JalveTro.class.getName()).log(Level.SEVERE, null, ex);
        }
        
        try 
        {
            ready = selector.select(timeInMili);
        } catch (ClosedChannelException ex) {
            Logger.getLogger(JalveTro.class.getName()).log(Level.SEVERE, null, ex);
        }
        catch (IOException ex) {
            Logger.getLogger(JalveTro.class.getName()).log(Level.SEVERE, null, ex);
        }
        if (ready == 0) {
            closeChannel();
            return false;
        }
        boolean ret = false;
        if (regSock.isValid() && regSock.isReadable()) {
            ret = true;
        }
        closeChannel();
        return ret;
    }

    public ByteBuffer readBlock(int bytes)
    {
        int bytesRead = 0;
        int ready = 0;
        
        totRead = 0;
        byte[] arr = null;

        if (bytes <= 0) 
        {
            return null;
        }
        
        // The buffer is reused only while optimise_allocation is true and dsts already exists. The
        // caller must then have sized dsts for the largest block it asks for, because limit(bytes)
        // beyond capacity throws IllegalArgumentException. Otherwise a new array of bytes * 2 +
        // 100 is made, e.g. 116 bytes for an 8-byte header.
        if (!optimise_allocation || dsts == null) 
        {
            System.out.println("Allocated -->"+bytes);
            dsts = null;
            arr = new byte[bytes * 2 + 100];
            dsts = ByteBuffer.wrap(arr);
        }

        if (bytes > 0 && dsts != null) 
        {
            dsts.clear();
            println("limit=" + bytes);
            dsts.limit(bytes);
            // The slice has capacity exactly bytes and starts at offset 0 of dsts, so
            // slice.array() is the whole backing array. Callers must use only its first bytes
            // entries, because the rest can still hold data from earlier reads.
            slice = dsts.slice();
            slice.clear();
            if (socketChannel == null) 
            {
               force_close = 1;
               disconnect_connection();
                
                return null;
            }
            if (!socketChannel.isConnected()) 
            {
                return null;
            }
            // Each pass opens a fresh selector, registers for OP_READ, blocks in select() with no
            // timeout and reads whatever has arrived. The loop ends only when totRead reaches
            // bytes, or through one of the error returns.
            while (true)
            {
                
                try
                {
                    if(selector != null && selector.isOpen())
                    {
                        selector.close();
                    }
                    selector = Selector.open();
                    
                    
                }
                catch (ClosedChannelException ex)
                {
                    println("Channel close Exception =" + ex.getMessage());
                    force_close = 1;
                    disconnect_connection();
                    connect_status = 0;
                    return null;
                }
                catch (IOException ex)
                {
                    println("IOException 2" + ex.getMessage());
                    connect_status = 0;
                    force_close = 1;
                    disconnect_connection();
                    return null;
                }
                
                try {
                    regSock = socketChannel.register(selector, SelectionKey.OP_READ);
                }
                catch (ClosedChannelException ex)
                {
                    println("Channel close Exception =" + ex.getMessage());
                    force_close = 1;
                    disconnect_connection();
                    connect_status = 0;
                    return null;
                }
                
                try
                {
                    if (!selector.isOpen()) 
                    {
                        println("FATAL Selector not opend ");
                        error_code = 101;
                        return null;
                    }
                    ready = selector.select();
                    // Clearing the selected-key set does not reset regSock's ready set, so
                    // isReadable() below still reports this round's select.
                    selector.selectedKeys().clear();
                } 
                catch (ClosedSelectorException ex)
                {
                    println("Closed Selector");
                    error_code = 101;
                    return null;
                }
                catch (IOException ex) {
                    println("IO Exception selector ");
                    error_code = 101;
                    return null; 
                }
                
                // select() without a timeout returns 0 only when it is woken up or interrupted,
                // never after a time limit.
                if (ready == 0) 
                {
                    println("Timed out");
                    closeChannel();
                    error_code = 101;
                    return null;
                }
                
                boolean readable = false;
                try
                {
                    if (!socketChannel.isConnected())
                    {
                        println("Channel is not connected returning ");
                        closeChannel();
                        force_close = 1;
                        disconnect_connection();
                        error_code = 101;
                        return null;
                    }
                    if (regSock.isValid())
                    {
                        readable = regSock.isReadable();
                    }
                    else
                    {
                        regSock.channel().close();
                        regSock = socketChannel.register(selector, SelectionKey.OP_READ);
                        readable = false;
                    }
                }
                catch(CancelledKeyException ex)
                {
                    println("Cancelled Key Exception =");
                    closeChannel();
                    error_code = 101;
                    return null;
                }
                catch (IOException ex)
                {
                    closeChannel();
                    force_close = 1;
                    disconnect_connection();
                    Logger.getLogger(JalveTro.class.getName()).log(Level.SEVERE, null, ex);
                    error_code = 101;
                    return null;
                }
             
                if (!readable)
                {
                    closeChannel();
                    force_close = 1;
                    disconnect_connection();
                    return null;
                }
                try 
                {
                    // A non-blocking read may return fewer bytes than asked for, or 0, and totRead
                    // collects across passes. For bytes = 8 arriving as 3 and then 5, the first
                    // pass reads 3 and the second reaches 8 and breaks.
                    bytesRead = socketChannel.read(slice);

                    totRead += bytesRead;
                    if (totRead == bytes) 
                    {
                        closeChannel();
                        break;
                    }
                    else if (bytesRead == -1)
                    {
                        closeChannel();
                        force_close = 1;
                        disconnect_connection();
                        error_code = 101;
                        return null;
                    }
                    slice.position(totRead);
                } 
                catch (IOException ex) 
                {
                    println("FIN detected");

                    force_close = 1;
                    disconnect_connection();
                    error_code = 101;
                    return null;
                }
                closeChannel();
            }
            if (selector != null && selector.isOpen())
            {
                try
                {
                    selector.close();
                }
                catch (IOException ex)
                {
                    Logger.getLogger(JalveTro.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            // The rewind lets the caller read from position 0. The slice's capacity equals the
            // requested byte count.
            slice.rewind();
            try
            {
                selector.close();
            }
            catch (IOException ex)
            {
                Logger.getLogger(JalveTro.class.getName()).log(Level.SEVERE, null, ex);
            }
            return slice;
        } 
        else
        {
            return null;
        }
    }
    public ByteBuffer readBlockImg(int bytes, SocketChannel socketChannel,ByteBuffer dsts)
    {
        // This works only on the channel and buffer passed in, with a local selector. It therefore
        // leaves the shared selector, dsts and slice used by readBlock untouched. The buffer
        // passed in needs capacity of at least bytes and position 0.
        Selector selector = null;
        int bytesRead = 0;
        int ready = 0;
        SelectionKey regSock = null;
        
        int totRead = 0;
        ByteBuffer slice = null;
        	
        dsts.limit(bytes);
        slice = dsts.slice();
        slice.clear();
        if (socketChannel == null) 
        {
            return null;
        }
        if (!socketChannel.isConnected()) 
        {
                return null;
        }
        while (true)
        {
            try
            {
                // The net effect of these three checks is that every pass works with a freshly
                // opened selector. The previous pass's selector is closed first, which cancels its
                // registration.
                if (selector == null)
                {
                    selector = Selector.open();
                }
                if (selector != null && selector.isOpen())
                {
                    selector.close();
                }
                if (selector != null && !selector.isOpen())
                {
                    selector = Selector.open();
                }
            }
            catch (ClosedChannelException ex)
            {
                println("Channel close Exception =" + ex.getMessage());
                closeNewChannel(socketChannel);
                return null;
            }
            catch (IOException ex)
            {
                println("IOException 1" + ex.getMessage());
                ex.printStackTrace();
                closeNewChannel(socketChannel);
                return null;
            }
            try {
                regSock = socketChannel.register(selector, SelectionKey.OP_READ);
            }
            catch (ClosedChannelException ex)
            {
                println("Channel close Exception =" + ex.getMessage());

                closeNewChannel(socketChannel);
                return null;
            }
            try 
            {
                if (!selector.isOpen())
                {
                    println("FATAL Selector not opend ");
                    return null;
                }
                ready = selector.select();
                selector.selectedKeys().clear();
            } 
            catch (ClosedSelectorException ex)
            {
                println("Closed Selector");
                return null;
            }
            catch (IOException ex) 
            {
                println("IO Exception selector ");

                return null; 
            }
            if (ready == 0) 
            {
                println("Timed out");
                return null;
            }

            boolean readable = false;
            try
            {
                if (!socketChannel.isConnected())
                {
                    println("Channel is not connected returning ");
                    return null;
                }
                if (regSock.isValid()) 
                {
                    readable = regSock.isReadable();
                } 
                else
                {
                    regSock.channel().close();
                    readable = false;
                }
            }
            catch (CancelledKeyException ex)
            {
            }
            catch (IOException ex)
            {
                            return null;
            }
            // A cancelled or invalid key leaves readable false, which ends the read with null.
            if (readable)
            {
                try 
                {
                    bytesRead = socketChannel.read(slice);

                    totRead += bytesRead;
                    if (totRead == bytes)
                    {
                        break;
                    } 
                    else if (bytesRead == -1)
                    {
                        return null;
                    }
                    slice.position(totRead);
                }
                catch (IOException ex)
                {
                    println("FIN detected");
                    return null;
                }
            } 
            else
            {
                return null;
            }
        }
        // Reading through the slice never moves the position of the buffer passed in, so callers
        // can pass the same buffer again for the next block.
        slice.rewind();
        try
        {
            if (selector != null && selector.isOpen())
            {
                selector.close();
            }
        }
        catch (IOException ex)
        {
            Logger.getLogger(JalveTro.class.getName()).log(Level.SEVERE, null, ex);
        }
        return slice;
    }

    /**
     * This closes only the shared selector, never the socket channel, so the channel stays
     * connected. Closing the selector cancels its keys, which lets the channel be registered with
     * the next selector.
     */
    static void closeChannel() 
    {
        
        try
        {
            if (selector != null)
            {
                selector.close();
            }
        }
        catch (IOException ex)
        {
            Logger.getLogger(JalveTro.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    ByteBuffer readAsync(int bytes) 
    {
        // Each wait lasts at most 5 s. dsts must already exist, from an earlier readBlock, with
        // capacity of at least bytes.
        int bytesRead = 0;
        int ready = 0;

        totRead = 0;
        dsts.limit(bytes);
        slice = dsts.slice();
        slice.clear();
        while (true) 
        {
            try 
            {
                selector.close();
                selector = Selector.open();
                regSock = socketChannel.register(selector, SelectionKey.OP_READ);
            } 
            catch (ClosedChannelException ex) 
            {
                Logger.getLogger(JalveTro.class.getName()).log(Level.SEVERE, null, ex);
                connect_status = 0;
                return null;
            } 
            catch (IOException ex) 
            {
                Logger.getLogger(JalveTro.class.getName()).log(Level.SEVERE, null, ex);
                return null;
            }
            try 
            {
                ready = selector.select(5000);
            } 
            catch (IOException ex)
            {
                Logger.getLogger(JalveTro.class.getName()).log(Level.SEVERE, null, ex);
                return null;
            }
            if (ready == 0) 
            {
                println("Timed out");
                closeChannel();
                return null;
            }

            if (regSock.isReadable()) 
            {
                try 
                {
                    bytesRead = socketChannel.read(slice);
                    totRead += bytesRead;

                    if (totRead == bytes) 
                    {
                        closeChannel();
                        break;
                    }
                    slice.position(totRead);
                }
                catch (IOException ex) 
                {
                    Logger.getLogger(JalveTro.class.getName()).log(Level.SEVERE, null, ex);
                    return null;
                }
            }

            closeChannel();

        }

        slice.rewind();

        return slice;
    }

    boolean rcvFullTlvAsync() 
    {
        ByteBuffer tlvHdr = readAsync(8);
        if (tlvHdr == null) {
            return false;
        }
        rcv_buff = "";
        byte[] b = tlvHdr.array();
        rcv_type = getInt(0, b);
        rcv_len = getInt(4, b);
        // rcv_len includes the 8 header bytes.
        int bytestoRead = rcv_len - 8;
        ByteBuffer dataBuff = readBlock(bytestoRead);
        if (dataBuff == null) {
            return false;
        }
        // The backing array is longer than the payload, so only the first bytestoRead characters
        // are kept.
        rcv_buff = new String(dataBuff.array()).substring(0, bytestoRead);
        tlvHdr = null;

        return true;
    }

    protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    // little-endian int
    public static int getInt(int index, byte[] bytes)
    {
        int ret = -1;
        // Four bytes are read little-endian, lowest byte first, matching the order MakeTLV writes.
        // For example, bytes 1C 00 00 00 give 28. The array must hold index + 3.
        ret = ((bytes[index + 3] & 0xFF) << 24) | ((bytes[index + 2] & 0xFF) << 16)
                | ((bytes[index + 1] & 0xFF) << 8)
                | (bytes[index] & 0xFF);
        return ret;
    }

    public static String bytesToHex(byte[] bytes) 
    {
        // Each byte becomes two upper-case hex digits, so {0x0A, (byte) 0xFF} gives "0AFF".
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) 
        {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    public String rcvFullTlvImg(int context, SocketChannel socketChannel)
    {
        String rcv_buff = null;
        int rcv_type = 0;
        // Sixteen bytes are allocated, but readBlockImg limits the buffer to 8, so only the header
        // is read into it.
        ByteBuffer tlvHdr = ByteBuffer.allocate(16);
        
        tlvHdr.clear();
        tlvHdr = readBlockImg(8, socketChannel, tlvHdr);
        if (tlvHdr == null)
        {
            println("FATAL:couldnt get header");
            force_close = 1;
            disconnect_connection();
            return null;
        }
        byte[] b = tlvHdr.array();
        rcv_type = getInt(0, b);
        int rcv_len = getInt(4, b);
        int bytestoRead = rcv_len - 8;
        ByteBuffer dataBuff = null;
        tlvHdr = null;
        // Headers with a type outside 0..1000 or a payload outside 1..2048 bytes are rejected
        // before any allocation, and the channel is closed. A length field of 8 (empty payload)
        // gives 0 and is rejected; 2056 is the largest accepted length field.
        if (!(rcv_type >= 0 && rcv_type <= 1000) || !( bytestoRead > 0 && bytestoRead <= 2048))
        {
            println("Bad header closing the connection");
            closeNewChannel(socketChannel);
            return null;
        }

        dataBuff = ByteBuffer.allocate(bytestoRead);

        dataBuff.clear();
        dataBuff.rewind();
        dataBuff = readBlockImg(bytestoRead, socketChannel, dataBuff);
        if (dataBuff == null)
        {
            return null;
        }
        rcv_buff = new String(dataBuff.array(), 0, bytestoRead);
        dataBuff = null;
        tlvHdr = null;
        freememory();
        return rcv_buff;
    }

    public boolean rcvFullTlv(int context) 
    {

        this.rcv_buff = null;
        rcv_type = 0;
        ByteBuffer tlvHdr = readBlock(8);

        if (tlvHdr == null)
        {
            return false;
        }
        byte[] b = tlvHdr.array();
        rcv_type = getInt(0, b);
        rcv_len = getInt(4, b);
        int bytestoRead = rcv_len - 8;
        // A header-only reply gives bytestoRead 0, readBlock returns null, and the call counts as
        // failed.
        ByteBuffer dataBuff = readBlock(bytestoRead);
        if (dataBuff == null)
        {
            System.out.println("dataBuff Null readBlock Failed");
            return false;
        }

        try
        {
            byte[] array = dataBuff.array();
            if (array == null || array.length < bytestoRead)
            {
                System.out.println("dataBuff to Array Failed");
                return false;
            }            
            String str = new String(array);
            if( str == null || str.isEmpty() )
            {
                return false;
            }
            // new String decodes the whole backing array. The substring keeps the payload part,
            // and trim then drops surrounding whitespace.
            rcv_buff = str.substring(0, bytestoRead);
            rcv_buff = rcv_buff.trim();            
        }
        catch (OutOfMemoryError e)
        {
            // An OutOfMemoryError while building the reply sets error_code 110.
            freememory();
            error_code = 110;
            return false;
        }

        // An "ErrorCode#n" reply returns false, with error_code set from n.
        if (replayvalidate())  
        {
            String s = handleerror();
            println("Error code---->" + s);
            return false;
        }        
        tlvHdr = null;
        dataBuff.clear();
        dataBuff = null;

        return true;
    }

    public static ByteBuffer str_to_bb(String msg, Charset charset) 
    {
        return ByteBuffer.wrap(msg.getBytes(charset));
    }

    public boolean writeTLV(String data, int type)
    {
        try
        {
            if (socketChannel == null)
            {
                force_close = 1;
                disconnect_connection();
                return false;
            }
            
            if (!socketChannel.isConnected())
            {
                println("writeTLV Connection seems to be closed ");
                connect_status = 0;
                closeChannel();
                force_close = 1;
                disconnect_connection();
                
                return false;
            }
            // The length is the encoded byte count, not the character count, and it must use the
            // same charset as the body. "é" counts as 2 bytes in UTF-8.
            MakeTLV(type, data.getBytes(charset).length);
            socketChannel.write(sendMessage);
            socketChannel.write(str_to_bb(data, charset));
            return true;
        }
        catch (IOError ex)
        {
            connect_status = 0;
            force_close = 1;
            closeChannel();
            disconnect_connection();
            Logger.getLogger(JalveTro.class.getName()).log(Level.SEVERE, null, ex);
            System.out.println("DISCONNECTED");
            return false;
        }
        catch (EOFException ex)
        {
            connect_status = 0;
            force_close = 1;
            closeChannel();
            disconnect_connection();
            Logger.getLogger(JalveTro.class.getName()).log(Level.SEVERE, null, ex);
            System.out.println("DISCONNECTED");
            return false;    
        }
        catch (IOException ex)
        {
            connect_status = 0;
            force_close = 1;
            closeChannel();
            disconnect_connection();
            Logger.getLogger(JalveTro.class.getName()).log(Level.SEVERE, null, ex);
            System.out.println("DISCONNECTED");
            return false;
        }
    }
    public boolean writeTLVImg(String data, int type,SocketChannel socketChannel)
    {
        try 
        {
            if (socketChannel == null || !socketChannel.isConnected())
            {
                return false;
            }
            ByteBuffer tlv = MakeTLVImg(type,data.getBytes(charset).length);
            socketChannel.write(tlv);
            socketChannel.write(str_to_bb(data, charset));
            tlv = null;
            return true;
        } 
        catch (ClosedChannelException ex) 
        {
            return false;
        }
        catch (IOException ex) 
        {
            return false;
        }
    }

    public int setTimeout(int timeout) 
    {
        JalveTro.timeout = timeout;
        return 0;
    }

    public int setTimeOut() throws UnknownHostException, IOException 
    {
        client.setSoTimeout(timeout);
        return 0;
    }

    public int getErrorCode() 
    {
        if (replayvalidate())
        {
            handleerror();
        } 
        else
        {
            error_code = 0;
        }
        println("error_code=:" + error_code);
        return error_code;
    }

    public boolean EnableCompression() throws IOException 
    {
        boolean enable = false;
        String tlv = "comp=1&enc=0";
        this.compression = 0;
        performFulloperation(0, tlv.length(), tlv);
        this.compression = 1;
        return enable;

    }

    public void AppLock() 
    {
    }
        
    public void AppLockNew()
    {
        // The lock is reentrant, so one thread may nest calls. Each lock needs one unlock from the
        // same thread.
        applock.lock();
        lock_cnt++;
    }

    public void AppUnLock() 
    {
        
    }
    
    public void AppUnLockNew()
    {
        applock.unlock();
        unlock_cnt++;
    }

    public boolean simpleWirePush(int type, int lengthOrig, String dataStrOrig) throws IOException 
    {
        
        
        String dataStr = null;
        int length = 0;
        
        // The type and payload are recorded as the context to replay before anything is sent. The
        // lengthOrig argument is ignored and recomputed from dataStrOrig below.
        context = type;
        ContextRestoreTLV = dataStrOrig;
        error_code = 0;
        
        
        lengthOrig = dataStrOrig.getBytes().length;

        if (connect_status == 0)
        {
            connect();
        }

        if (connect_status == 0) // still not connected
        {
            error_code = 101; 
            return false;
        }

        if (connect_status == 1)
        {
            error_code = 0;
        }

        boolean retVal = true;
        boolean ret = writeTLV(dataStrOrig, type);
        if (!ret) {
            return false;
        }

        boolean rcvSt = false;
        
        try
        {
            rcvSt = rcvFullTlv(1);
        }
        catch (OutOfMemoryError e)
        {
            freememory();
            
            error_code = 110;
            return false;
        }
        
        if (replayvalidate()) 
        {

            handleerror();
            retVal = false;
        } 
        else if(!skip_parsing && rcv_buff != null && !rcv_buff.isEmpty())
        {
            // parseMap's lists are emptied before the map itself is cleared and refilled.
            if(parseMap != null )
            {
                deepClean(parseMap);
                parseMap.clear();
            }
            parseRcvBuffV2();// Pasring Occures
        }
        skip_parsing = false;
        return retVal;
    }
    
    public boolean wirePush(int type, int lengthOrig, String dataStrOrig) throws IOException 
    {
        boolean ret = false;
        boolean keepgoing = true;
        int maxretry = 1;
        int retry = 0;
        boolean connected = false;
        rcv_buff = "";
        rcv_len = 0;
        error_code = 0;

        // At most two attempts are made, repeating only while error_code is 101 and the connection
        // is down.
        do 
        {
            ret = simpleWirePush(type,lengthOrig,dataStrOrig);
            if(error_code == 101 && connect_status==0)
            {
                keepgoing = true;
                retry++;
            }
            else
            {
                keepgoing = false;
            }
        } while (keepgoing && retry <= maxretry);
        
        if(error_code != 0 )
        {
        }
        // The saved context is cleared after the push, so a later RestoreContextFire has nothing
        // to replay.
        ContextRestoreTLV = "";
        context = -1;

        return ret;
    }
    
    // Retries after reconnecting, restoring module and context each time.
    // returns true=success or false=failed
    public boolean performFulloperation(int type, int lengthOrig, String dataStrOrig) throws IOException 
    {
        boolean ret = false;
        boolean keepgoing = true;
        System.out.println("performFulloperation:");
        int maxretry = 5;
        int retry = 0;
        // pull_offline and push_offline each cancel one request and are then cleared. go_offline
        // blocks every request until something resets it.
        if (pull_offline)
        {
            pull_offline = false;
            return false;
        }

        if (push_offline)
        {
            push_offline = false;
            return false;
        }

        if (go_offline)
        {
            return false;

        }
        
        
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        boolean connected = false;
        freememory();
        rcv_buff = "";
        rcv_len = 0;
        error_code = 0;
        
        // While networkBusyService is set, this waits in 50 ms steps for at most about 100 × 50 ms
        // = 5 s. It then goes ahead anyway and clears the flag.
        int maxWaits = 100;
        int waits = 0;
        while(networkBusyService)
        {
           networkBusy = true;
           try {
               Thread.sleep(50);
           } catch (InterruptedException e) {
               e.printStackTrace();
           }
           if (++waits > maxWaits) {
               break;
           }
        }
        networkBusyService = false;
        // This makes up to 6 attempts: each reconnect raises retry, and the loop stops once retry
        // passes maxretry 5. Any other outcome, including a server error code, ends the loop at
        // once.
        do 
        {

            networkBusy = true;
            ret = performFulloperationOne(type,lengthOrig,dataStrOrig);
            networkBusy = false;
            if (error_code == 102 && connect_status == 1) // reconnected
            {
                keepgoing = true;
                error_code =0;
                println(" Setting Modules due to Reconnect retry="+retry);        
                // skip_comp is saved and restored around setModule so the caller's choice still
                // applies to the retried request.
                boolean orig_comp_mode = skip_comp;        
                setModule(5);
                skip_comp = orig_comp_mode;
                RestoreContext(5);
                ++retry;
            }
            else if (error_code == 101 && connect_status == 0)// not connected!!
            {
                keepgoing = true;
                println(" Setting Modules due to Reconnect retry="+retry);        
                boolean orig_comp_mode = skip_comp;        
                setModule(5);
                skip_comp = orig_comp_mode;
                RestoreContext(5);
                ++retry;
            } else {
                keepgoing = false;// connected and valid error_code
            }
        }
        while (keepgoing && retry <= maxretry);
        return ret;
    }

    public void clearMem()
    {
        // Every map of every parsed object is emptied, then listParse itself.
        // performFulloperationOneImg runs this before each request.
        parsedobject obj = null;
        int mapLen;
        int cnt = 0;
        int j = 0;
        int i = 0;

        if (listParse != null) {
            cnt = listParse.size();
        }
        for (i = 0; i < cnt; i++) 
        {
            obj = listParse.get(i);

            if (obj.mapsVals != null) {
                mapLen = obj.mapsVals.length;
            } else {
                mapLen = 0;
            }

            if (obj.da != null) {
                obj.da.clear();
            }
            if (obj.retmap != null) {
                obj.retmap.clear();
            }
            
            for (j = 0; j < mapLen; j++)
            {
                if (obj.mapsVals[j] != null)
                {
                    obj.mapsVals[j].clear();
                }
            }
        }
        if(listParse != null )
        {
            listParse.clear();
        }
        freememory();
        println("clearing done!!!");
        
        
    }

    public String uncompressData(String str)
    {
        // This reverses compressData using tempMap (code → name), which
        // initReverseCompressionTable must have built first; without it the text comes back
        // unchanged. Records are split on '~', fields on '&', and key and value on '#'.
        if (symbols == null || skip_comp) 
        {
            return str;
        }
        if (tempMap == null || tempMap.size() <= 0)
        {
            return str;
        }
        String compressedTlv = "";
        Object val = null;
        Object TblCompVal = null;
        String[] keyVal;
        String[] powerSeg = str.split("~");
        int powerIndex= 0;
        int tlvIndex = 0;
        String pre = "";
        String post = "";
        String col = "";
        
        for (powerIndex = 0; powerIndex < powerSeg.length; powerIndex++)
        {
         
            String[] tlvSeg = powerSeg[powerIndex].split("&");
            
            for (tlvIndex = 0; tlvIndex < tlvSeg.length; tlvIndex++) 
            {
                keyVal = tlvSeg[tlvIndex].split("#");
                if (keyVal.length == 2) 
                {
                    // For example, with tempMap {"u" → "users", "n" → "name"}, "u.2_n#5" becomes
                    // "users.2_name#5". Codes not found in tempMap are kept as they are.
                    String[] ColVal = keyVal[0].split(delim);
                    // A key without the table delimiter is looked up whole.
                    if (ColVal.length == 1) 
                    {
                        TblCompVal = tempMap.get(keyVal[0]);
                        if(TblCompVal == null )
                        {
                            TblCompVal = keyVal[0];
                        }
                        compressedTlv += (TblCompVal + "#" + keyVal[1]);
                        if (tlvSeg.length > 1) 
                        {
                            compressedTlv += "&";
                        }
                    } else 
                    {
                        if (ColVal == null || ColVal.length <= 0) 
                        {
                            return str;
                        }
                        TblCompVal = tempMap.get(ColVal[0]);
                        if(TblCompVal == null )
                        {
                            TblCompVal = ColVal[0];
                        }
                    
                        // The column part is split on '_' into prefix, name and suffix, and only
                        // the middle part is translated; "1_module_?" gives "1_", "module" and
                        // "_?". A column with more than three parts returns the whole input
                        // unchanged.
                        String[] ColVector = ColVal[1].split("_");
                        if (ColVector.length == 3) 
                        {
                            pre = ColVector[0]+"_";
                            col = ColVector[1];
                            post = "_"+ColVector[2];
                        } 
                        else if (ColVector.length == 2) 
                        {
                            pre = ColVector[0]+"_";
                            col = ColVector[1];
                            post = "";                    
                        } 
                        else if(ColVector.length == 1)
                        {
                            col = ColVector[0];
                            post = "";            
                            pre = "";
                        }
                        else
                        {
                            return str;
                        }
                        val = tempMap.get(col);
                        if (TblCompVal == null || val == null  || val.toString().isEmpty()) 
                        {
                            if(val == null && ColVal[1] != null )
                            {
                                compressedTlv += (TblCompVal.toString() + "." + ColVal[1]+ "#" + keyVal[1]);
                            }
                            else
                            {
                                println("FATAL uncompress failed");
                                return str;
                            }                        
                        }
                        else
                        {
                            compressedTlv += (TblCompVal.toString() + "." + pre + val + post + "#" + keyVal[1]);
                        }
                        keyVal = null;
                        if (tlvIndex < tlvSeg.length - 1) 
                        {
                            compressedTlv += "&";
                        }

                    }
                }
            }
            if (powerIndex < powerSeg.length - 1) 
            {
                compressedTlv += "~";
            }
            tlvSeg = null;
        }
        powerSeg = null;
        return compressedTlv;
    }

    public void initReverseCompressionTable()
    {
        // The reverse table is built once; while tempMap exists, later changes to symbols are not
        // reflected. If two names share one code, which name the code maps back to depends on
        // ConcurrentHashMap iteration order.
        if (symbols == null || tempMap != null)
        {
            return;
        }
        tempMap = new ConcurrentHashMap<>();
        String val = "";
        for (Object key : symbols.keySet()) 
        {
            val = symbols.get(key).toString();
            tempMap.put(val, key.toString());
        }
    }
    
    public String compressData(String str) 
    {
        // Table and column names are replaced by their codes from symbols. For example, with
        // symbols {"users" → "u", "name" → "n"}, "users.2_name#5" becomes "u.2_n#5". Names not in
        // symbols are kept.
        if(symbols == null || skip_comp)
        {
            return str;
        }
        println("COMPRESSION to..."+str);
        if (symbols == null)
        {
            return str;
        }
        println("Doing Compression");
        String compressedTlv = "";
        Object val = null;
        Object TblCompVal = null;
        String[] keyVal;
        String[] powerSeg = str.split("~");
        int powerIndex= 0;
        int tlvIndex = 0;
        String pre = "";
        String post = "";
        String col = "";
        compressedTlv = "";
        for (powerIndex = 0; powerIndex < powerSeg.length; powerIndex++)
        {
            String[] tlvSeg = powerSeg[powerIndex].split("&");
        
            for (tlvIndex = 0; tlvIndex < tlvSeg.length; tlvIndex++) 
            {
                // Fields containing "__o__" are copied as they are.
                if(tlvSeg[tlvIndex].contains("__o__"))
                {
                    compressedTlv += tlvSeg[tlvIndex];
                }
                else
                {
                    keyVal = tlvSeg[tlvIndex].split("#");

                    String[] ColVal = keyVal[0].split(delim);
                    // A single field without the table delimiter or without '#' makes the whole
                    // input go out uncompressed.
                    if (ColVal == null || ColVal.length <= 1 || keyVal.length <= 1) 
                    {
                        return str;
                    }
                    TblCompVal = symbols.get(ColVal[0]);
                    if (TblCompVal == null) 
                    {
                        TblCompVal = ColVal[0];
                    }
                    String[] ColVector = ColVal[1].split("_");
                    if (ColVector.length == 3) 
                    {
                        pre = ColVector[0]+"_";
                        col = ColVector[1];
                        post = "_"+ColVector[2];
                    } 
                    else if (ColVector.length == 2) 
                    {
                        pre = ColVector[0]+"_";
                        col = ColVector[1];
                        post = "";
                    } 
                    else if(ColVector.length == 1)
                    {
                        col = ColVector[0];
                        post = "";
                        pre = "";
                    }
                    else
                    {
                        return str;
                    }

                    val = symbols.get(col);
                    if (val == null) 
                    {
                        val = col;
                    }
                    if (TblCompVal == null || val == null || val.toString().isEmpty()) 
                    {
                        return str;
                    } 
                    else 
                    {
                        compressedTlv += (TblCompVal.toString() + "." + pre + val + post + "#" + keyVal[1]);
                    }
                    keyVal = null;
                    if (tlvIndex < tlvSeg.length - 1) 
                    {
                        compressedTlv += "&";
                    }
                }   
            }
            if (powerIndex < powerSeg.length - 1) 
            {
                compressedTlv += "~";
            }
            tlvSeg = null;
        }
        powerSeg = null;
        println("Compressed TLV:"+compressedTlv);
        return compressedTlv;
    }

    public String performFulloperationOneImg(int type, int length, String dataStr,SocketChannel socketChannel)	throws IOException
    {
        context = type;
        clearMem();
        boolean ret = true;
        String rcvbuff = null;
        
        ret = writeTLVImg(dataStr, type ,socketChannel);
        if (!ret)
        {
            println("retuning null");
            force_close = 1;
            disconnect_connection();

            return null;
        }

        rcvbuff = rcvFullTlvImg(1, socketChannel);

        return rcvbuff; // returns rcv_buff with the response
    }
    
    public boolean performFulloperationOne(int type,int lengthOrig, String dataStrOrig) throws IOException
    {
        String dataStr = null;
        int length = 0;
        
        context = type;
        error_code = 0;
        
        lengthOrig = dataStrOrig.getBytes().length;

        if(isOffLineMode)
        {
            return false;
        }
        
        // A null or unconnected channel forces a fresh connect below.
        if (socketChannel == null || !socketChannel.isConnected())
        {
            socketChannel = null;
            connect_status = 0;
        }
        // conn_epoch holds the second of the last successful write. If more than 60 s have passed
        // since then, the channel is closed and reopened before sending; for example, a last write
        // at 1000 and now 1061 give diff 61. The first call only starts the clock.
        long curP = System.currentTimeMillis() / 1000;
        if (conn_epoch == 0)
        {
            conn_epoch = curP;
        }
        long diff = curP - conn_epoch;
        System.out.println("Fixed Connection IDLE Time :"+diff);
        if (socketChannel != null && diff > 60)
        {
            connect_status = 0;
            System.out.println("Closing the Connection Due to Idle ");
            if (socketChannel != null)
            {
                try
                {
                    socketChannel.close();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                socketChannel = null;
                connect_status = 0;
            }

        }

        System.out.println("connect_status="+connect_status);
        if (connect_status == 0) 
        {
            connect();
            System.out.println("Connecting Again ,.. connect_status="+connect_status);
        }

        // A second connect is tried here, and error_code 102 records that a reconnect was needed.
        if (connect_status == 0) // still not connected
        {
            connect();
            error_code = 102; 
        }
        
        if (connect_status == 0) // still not connected
        {
            error_code = 101;
            println("this.error_code"+error_code);
            return false;
        }

        // After a reconnect this returns true with error_code 102 and nothing written.
        // performFulloperation reads that pair as "reconnected", restores module and context, and
        // sends again.
        if(connect_status == 1 && error_code == 102 )
        {
            return true;
        }
        error_code = 0;
                  
        // The lock is held from the write until the reply is parsed. Every return below must call
        // AppUnLockNew exactly once, because unlocking from a thread that does not hold the lock
        // throws IllegalMonitorStateException.
        AppLockNew();
        boolean retVal = true;
       
        // Compression runs only when symbols is loaded and skip_comp is false, and the same test
        // decides decompression of the reply. The length is then taken from the compressed text.
        if(symbols != null && !skip_comp)
        {
            dataStr = compressData(dataStrOrig);
            length = dataStr.length();
        }
        else
        {
            dataStr = dataStrOrig;
            length = lengthOrig;
        }
        // sentTlvStr keeps the request as the caller gave it, before compression.
        sentTlvStr = dataStrOrig;
        iSNetWorkFetch = true;
        boolean ret = writeTLV(dataStr,type);
        if(!ret)
        {
            AppUnLockNew();
            return false;
        }
        
        // Only a successful write restarts the idle clock.
        conn_epoch  = System.currentTimeMillis() / 1000;
        
        
        boolean rcvSt = false;
        
        
        try
        {
            rcvSt = rcvFullTlv(1);
        }
        catch (OutOfMemoryError e)
        {
            freememory();
            error_code = 110;
            AppUnLockNew();
            return false;
        }
        
        if(!rcvSt)
        {
            AppUnLockNew();
            return false;
        }
        if(symbols != null && !skip_comp)
        {
           rcv_buff = uncompressData(rcv_buff);
        }
        // skip_comp lasts for one request and is cleared here whatever the caller set.
        skip_comp = false;
        if (replayvalidate()) 
        {
            handleerror();
            retVal = false;
        }
        else if(!skip_parsing && rcv_buff != null && !rcv_buff.isEmpty())
        {
            rec_req = get_total_records(rcv_buff);
            if(parseMap != null )
            {
                parseMap.clear();
            }
            System.out.println("tgVer="+tgVer);
            // A nonzero tgVer fills the flat parseMap; 0 builds one parsedobject per table in
            // listParse. GetValuesFromTbl reads from whichever store tgVer selects.
            if(tgVer != 0 )
            {
                deepClean(parseMap);
                parseRcvBuffV2();// Pasring Occures
            }            
            else if(tgVer == 0)
            {              
                parsedobject parse = new parsedobject(rec_req);
                parseObj = parse;
                String[] replies = splitMultipleRecords(rcv_buff);
                int total_recs = replies.length;
                int i = 0;
                for (i = 0; i < total_recs; i++)
                {
                    if (replies[i] != null)
                    {
                        parse = createObj(rec_req);
                        parseStrTbl(replies[i], parse);
                    }
                }
                retVal = true;
            }
        }
        skip_parsing = false;
        AppUnLockNew();
        return retVal;
    }

    public void createWorkQueue() 
    {
        
    }

    public boolean parseRcvBuff() throws UnsupportedEncodingException 
    {
        if (replayvalidate()) 
        {
            String s = handleerror();
            println("Error code---->" + s);
            return false;
        }
        
        rec_req = get_total_records(rcv_buff);
        parsedobject parse = new parsedobject(rec_req);
        parseObj = parse;
        String[] replies = splitMultipleRecords(rcv_buff);
        int total_recs = replies.length;
        
        int i = 0;
        for (i = 0; i < total_recs; i++)
        {
            if (replies[i] != null)
            {
                parse = createObj(rec_req);
                parseStrTbl(replies[i], parse);
            }
        }
        return true;
    }

    public boolean fakeOfflineAsync() 
    {
        return true;
    }

    public boolean processAsync() 
    {
        return true;
    }

    void invokeFun() 
    {
        
    }

    public ByteBuffer MakeTLVImg(int type, int length) throws IOException 
    {
        ByteBuffer pack = ByteBuffer.allocate(Integer.BYTES * 2);
        sendMessage = null;
        pack.order(ByteOrder.LITTLE_ENDIAN);
        pack.putInt(type);
        // The length field counts the 8 header bytes as well as the payload. A 6-byte payload such
        // as "op=GIP" goes out as 14, and the receiving side subtracts 8 again. The little-endian
        // order here must stay in step with getInt.
        pack.putInt(length + 8);
        pack.flip();
        return pack;
    }
    public boolean MakeTLV(int type, int length) throws IOException
    {
        ByteBuffer pack = ByteBuffer.allocate(Integer.BYTES * 2);
        sendMessage = null;
        pack.order(ByteOrder.LITTLE_ENDIAN);
        pack.putInt(type);
        // This uses the same framing as MakeTLVImg, but the header is kept in sendMessage for
        // writeTLV or sendTL rather than returned. flip() leaves position 0 and limit 8, so one
        // write sends exactly the header.
        pack.putInt(length + 8);
        pack.flip();
        sendMessage = pack;
        return true;
    }

    public boolean sendChunk(byte[] chunk, int chunkLen) throws IOException
    {
        DataOutputStream outToServer = new DataOutputStream(client.getOutputStream());
        outToServer.write(chunk);
        return true;

    }

    public boolean sendTLImg(SocketChannel socketChannel,ByteBuffer sendMessage) 
    {
        boolean ret = true;
        try 
        {
            socketChannel.write(sendMessage);
        }
        catch (ClosedChannelException ex) 
        {
            ret = false;
            Logger.getLogger(JalveTro.class.getName()).log(Level.SEVERE, null, ex);
        }
        catch (IOException ex) 
        {
            ret = false;
            Logger.getLogger(JalveTro.class.getName()).log(Level.SEVERE, null, ex);
        }
        return true;
    }

    public boolean sendTL()
    {
        boolean ret = true;
        try
        {
            socketChannel.write(sendMessage);
        }
        catch (ClosedChannelException ex) 
        {
            connect_status = 0;
            force_close = 1;
            error_code=101;
            disconnect_connection();
            ret = false;
            Logger.getLogger(JalveTro.class.getName()).log(Level.SEVERE, null, ex);
        }
        catch (IOException ex) 
        {
            force_close = 1;
            disconnect_connection();
            error_code=101;
            ret = false;
            Logger.getLogger(JalveTro.class.getName()).log(Level.SEVERE, null, ex);
        }
        return true;
    }

    long getImageLen(String imagePath) 
    {
        File file = new File(imagePath);
        if (file.exists() && file.isFile()) 
        {
            return file.length();
        } 
        else
        {
            println("File doesn't exist");
            return -1;
        }
    }
    
    int WriteRaw(ByteBuffer b) 
    {
        // This blocks until the channel is writable and then writes once. It returns the number of
        // bytes written, which can be fewer than remaining, or 0 on failure.
        int ret = 0;
        
        try
        {
            if(!selector.isOpen())
            {
                selector = Selector.open();
            }
            if(selector.isOpen())
            {
                regSock = socketChannel.register(selector, SelectionKey.OP_WRITE);
            }
            else
            {
                selector = Selector.open();
                regSock = socketChannel.register(selector, SelectionKey.OP_WRITE);
            }
            
        }
        catch (ClosedChannelException ex)
        {
            connect_status = 0;
            Logger.getLogger(JalveTro.class.getName()).log(Level.SEVERE, null, ex);
        }
        catch (IOException ex)
        {
            Logger.getLogger(JalveTro.class.getName()).log(Level.SEVERE, null, ex);
        }
        
        try 
        {
            if (!selector.isOpen())
            {
                selector = Selector.open();
            }
            selector.select();
        }
        catch (IOException ex) 
        {
            Logger.getLogger(JalveTro.class.getName()).log(Level.SEVERE, null, ex);
        }
	
        if(socketChannel == null)
        {
            force_close = 1;
            disconnect_connection();
            return 0;
        }
        
        try
        {
            if (regSock.isValid() && regSock.isWritable() && socketChannel.isConnected())
            {
                try 
                {
                    ret = socketChannel.write(b);
                } 
                catch (IOException ex) 
                {
                    force_close = 1;
                    disconnect_connection();
                    Logger.getLogger(JalveTro.class.getName()).log(Level.SEVERE, null, ex);
                }
            } 
            else 
            {
                println("not writable");
            }
            if (selector.isOpen()) 
            {
                try 
                {
                    selector.close();
                } catch (IOException ex) 
                {
                    Logger.getLogger(JalveTro.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        } 
        catch (CancelledKeyException ex)
        {
            force_close = 1;
            disconnect_connection();
            Logger.getLogger(JalveTro.class.getName()).log(Level.SEVERE, null, ex);
        }
        return ret;
    }
    
    void closeNewChannel(SocketChannel sock)
    {
        try
        {
            sock.close();
        }
        catch (IOException ex) {
            Logger.getLogger(JalveTro.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    int WriteRawNewChannel(ByteBuffer b,SocketChannel socketChannel) 
    {
        // This returns -1 when the channel is not connected or the selector fails.
        int ret = 0;
        Selector selector = null;
        SelectionKey regSock = null;
        if (!socketChannel.isConnected())
        {
            closeNewChannel(socketChannel);
            return -1;
        }
        try 
        {
            if(selector == null)
            {
                selector = Selector.open();
            }
            if(selector.isOpen())
            {
                selector.close();
            }
            selector = Selector.open();
            regSock = socketChannel.register(selector, SelectionKey.OP_WRITE);
            selector.select();
        }
        catch(ClosedChannelException ex)
        {
            closeNewChannel(socketChannel);
            println("closed channel");
            return -1;
        }
        catch (IOException ex) 
        {
            closeNewChannel(socketChannel);
            println("IO exception");
            return -1;
        }
        if (regSock.isWritable()) 
        {
            try 
            {
                ret = socketChannel.write(b);
            } 
            catch (IOException ex) 
            {
                force_close = 1;
                disconnect_connection();
                Logger.getLogger(JalveTro.class.getName()).log(Level.SEVERE, null, ex);
            }
        } 
        else 
        {
            println("not writable");
        }
        try 
            {
                if (selector.isOpen())
                {
                    selector.close();
                }
            } catch (IOException ex) 
            {
                Logger.getLogger(JalveTro.class.getName()).log(Level.SEVERE, null, ex);
            }
        return ret;
    }

    public int sendImageNewChannel(int type, String imagePath,SocketChannel newChannel) throws IOException
    {
        // The image is sent in 1300-byte blocks with a 100 ms pause after each, so a 13000-byte
        // file takes 10 blocks and at least 1 s. The header carries the size as an int, so files
        // of 2^31 bytes or more do not fit. A missing or empty file gives error 404, and the
        // server's reply code is returned.
        byte[] buffer = null;
        int blockSize = 1300;
        
        println("Sending image");
        long imgLen = getImageLen(imagePath);
        if (imgLen <= 0) 
        {
            this.error_code = 404;
            return -1;
        }
        ByteBuffer dsts = ByteBuffer.allocate(blockSize);
       
        ByteBuffer slice = null;
        
        ByteBuffer header = MakeTLVImg(type, (int) imgLen);
        sendTLImg(newChannel,header);
        header = null;
        FileInputStream fis = new FileInputStream(imagePath);

        int n = 0, rd = 0, tot_rd = 0;
        
        int rem_bytes = (int) imgLen;
        while (tot_rd < imgLen) 
        {
            

            if (rem_bytes > blockSize) 
            {
                dsts.limit(blockSize);
            } 
            else 
            {
                dsts.limit(rem_bytes);
            }
        
            slice = dsts.slice();
            slice.clear();
            buffer = slice.array();

            // fis.read may return fewer bytes than asked for; tot_rd counts the bytes actually
            // read.
            rd = fis.read(buffer, 0, slice.capacity());
            tot_rd += rd;
            n += WriteRawNewChannel(slice,newChannel);
            rem_bytes = (int) imgLen - tot_rd;
            try
            {
                Thread.sleep(100);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }
        
        String reply = rcvFullTlvImg(1, newChannel);
        int replyCode = handleerrorNew(reply);
        dsts = null;
        return replyCode;
    }
    
    public SocketChannel createNewCahnnel()
    {
        SocketChannel imgChannel = connectImg();
        setModuleImg(imgChannel);
        return imgChannel;
    }
    
    public boolean sendImage(int type, String imagePath) throws IOException 
    {
        byte[] buffer = null;
        int kb = 1024;
        Runtime runtime = Runtime.getRuntime();
        long freeMemory = runtime.freeMemory();

        if (freeMemory < kb) 
        {
            freeMemory = runtime.freeMemory();
        }

        if (freeMemory > 4 * kb)
        {
            MTU = kb * 4;
        }
        else
        {
            MTU = 512;
        }
        // Forced MTU
        MTU = 512;
        int blockSize = MTU;

        println("Sending image");
        long imgLen = getImageLen(imagePath);
        if (imgLen <= 0)
        {
            error_code = 404;
            return false;
        }

        MakeTLV(type,(int) imgLen);
        sendTL();
        AppLockNew();

        FileInputStream fis = new FileInputStream(imagePath);

        int n = 0, rd = 0, tot_rd = 0;
        
        int rem_bytes = (int) imgLen;
        dsts = null;
        byte[] arr = new byte[blockSize + 50];
        dsts = ByteBuffer.wrap(arr);
        optimise_allocation = true;
        while (tot_rd < imgLen)
        {
            if (rem_bytes > blockSize)
            {
                dsts.limit(blockSize);
            }
            else
            {
                dsts.limit(rem_bytes);
            }
            slice = dsts.slice();
            slice.clear();
            buffer = slice.array();
            rd = fis.read(buffer, 0, slice.capacity());
            tot_rd += rd;
            n += WriteRaw(slice);
            rem_bytes = (int) imgLen - tot_rd;
        }
        // optimise_allocation is cleared before the reply is read, so rcvFullTlv gets freshly
        // allocated buffers instead of this 562-byte one.
        optimise_allocation = false;
        rcvFullTlv(1);
        handleerror();
        Runtime.getRuntime().gc();
        freeMemory = runtime.freeMemory();
        AppUnLockNew();
        return true;

    }

    public boolean sendTLV(String dataStr) throws IOException
    {
        DataOutputStream outToServer = new DataOutputStream(client.getOutputStream());
        outToServer.write(sendMessage.array());
        outToServer.write(dataStr.getBytes(), 0, dataStr.length());
        return true;
    }
    
    public int recvTLNewChannel(SocketChannel socketChannel)
    {
        
        ByteBuffer tlvHdr = ByteBuffer.allocate(8);
        
        tlvHdr = readBlockImg(8,socketChannel, tlvHdr);
        if (tlvHdr == null)
        {
            return 0;
        }
        
        byte[] b = tlvHdr.array();
        int rcv_type = getInt(0, b);
        int rcv_len = getInt(4, b) - 8;
        int bytestoRead = rcv_len;
        tlvHdr = null;
        return bytestoRead;
    }
    
    public int recvTL() {
        // This returns the payload length, or 0 when the header cannot be read; pullImage then
        // returns false.
        ByteBuffer tlvHdr = readBlock(8);
        if (tlvHdr == null) {
            return 0;
        }

        byte[] b = tlvHdr.array();
        rcv_type = getInt(0, b);
        rcv_len = getInt(4, b) - 8;
        int bytestoRead = rcv_len;
        return bytestoRead;

    }

    public boolean pullImage(String imgPath, int imgLen) throws IOException
    {
        byte[] buffer = null;
        ByteBuffer tlvHdr = null;

        // blockSize takes MTU as it stood on entry, but the buffer below is sized by the
        // recomputed MTU. readBlock reuses that buffer while optimise_allocation is true, so each
        // block must fit in it. With MTU 512, 1200 bytes arrive as 512, 512 and 176.
        int blockSize = MTU;
        int tot_rd = 0, rd = 0;
        int rem_bytes = imgLen, rdb = 0;
        if (imgLen <= 0)
        {
            return false;
        }
        int i = 0;
        byte[] arr = null;
        optimise_allocation = true;
        dsts = null;
        Runtime runtime = Runtime.getRuntime();
        long freeMemory = runtime.freeMemory();

        if (freeMemory < 1024)
        {
            freeMemory = runtime.freeMemory();
        }

        if (freeMemory > 4096)
        {
            MTU = 4096;
        }
        else 
        {
            MTU = 512;
        }
        arr = new byte[MTU];
        dsts = ByteBuffer.wrap(arr);

        try (FileOutputStream fis = new FileOutputStream(imgPath)) {
            
            while (tot_rd < imgLen)
            {
                i++;
                totRead = 0;
                
                if (rem_bytes > blockSize)
                {
                    tlvHdr = readBlock(blockSize);
                }
                else
                {
                    tlvHdr = readBlock(rem_bytes);
                }
                if (tlvHdr == null)
                {
                    return false;
                }
                totRead = tlvHdr.capacity();
                rdb = tlvHdr.capacity();
                tot_rd += rdb;
                rem_bytes = imgLen - tot_rd;
                if (rdb > 0)
                {
                    fis.write(tlvHdr.array(), 0, rdb);
                }
            }
            fis.close();
            println("File Saved");
        }
        optimise_allocation = false;
        Runtime.getRuntime().gc();
        freeMemory = runtime.freeMemory();
        return true;
    }

    public boolean pullImageNewChannel(String imgPath, int imgLen, SocketChannel newChannel)
            throws IOException
    {
        byte[] buffer = null;
        ByteBuffer tlvHdr = null;
        ByteBuffer bbuf = null;
        // The image is read in 1300-byte blocks into one reused buffer, so 3000 bytes arrive as
        // 1300, 1300 and 400.
        int blockSize = 1300;
        int tot_rd = 0, rd = 0;
        int rem_bytes = imgLen, rdb = 0;
        if (imgLen <= 0) 
        {
            return false;
        }

        bbuf = ByteBuffer.allocate(blockSize);
        int totRead = 0;
        
        try (FileOutputStream fis = new FileOutputStream(imgPath))
        {
            while (tot_rd < imgLen) 
            {
                totRead = 0;

                if (rem_bytes > blockSize) 
                {
                    tlvHdr = readBlockImg(blockSize,newChannel,bbuf);
                }
                else 
                {
                    tlvHdr = readBlockImg(rem_bytes,newChannel,bbuf);
                }
                if (tlvHdr == null) 
                {
                    bbuf = null;
                    return false;
                }
                totRead = tlvHdr.capacity();
                rdb = tlvHdr.capacity();

                tot_rd += rdb;
                rem_bytes = imgLen - tot_rd;

                if (rdb > 0)
                {
                    fis.write(tlvHdr.array(), 0, rdb);
                }
            }
            fis.close();
            println("File Saved");
        }
        bbuf = null;
        return true;

    }

    public boolean checkIfFileExists(String path)
    {
        // As a side effect, missing parent directories are created.
        File f = new File(path);
        println("checking path="+path+" "+f.exists());
        if( f.exists())
        {
            return true;
        }
        File f2 = new File(f.getParent());
        f2.mkdirs();
        return false;
    }
        
    public boolean save_imageNewChannel(int type,String path,SocketChannel newChannel) throws IOException
    {
        // An existing file returns true without any network traffic. The request has an empty
        // payload (length field 8), and the reply header gives the image size.
        int len = 0;
        File f = new File(path);
        if (f.exists()) 
        {
            return true;
        }
        
        ByteBuffer header = MakeTLVImg(type,0);
        
        sendTLImg(newChannel,header);
        
        header = null;
        len = recvTLNewChannel(newChannel);
        
        boolean ret = pullImageNewChannel(path, len,newChannel);
        
        return ret;
    }

    public boolean save_image(int type, String path) throws IOException 
    {
        int len = 0;
        File f = new File(path);
        if (f.exists()) 
        {
            return true;
        }
        AppLockNew();
        MakeTLV(type, 0);
        sendTL();
        len = recvTL();
        boolean ret = pullImage(path, len);
        AppUnLockNew();
        return ret;
    }

    public boolean save_image_replace(int type, String path) throws IOException 
    {
        int len = 0;
        File f = new File(path);
        AppLockNew();
        MakeTLV(type, 0);
        sendTL();
        len = recvTL();
        boolean ret = pullImage(path, len);
        System.out.println("pull ret=="+ret+" path:"+path);
        AppUnLockNew();
        return ret;
    }

    public boolean recvTLV() throws IOException
    {
        InputStream is = client.getInputStream();
        byte[] b = new byte[8];
        rcv_buff = "";
        rcv_len = 0;
        rcv_type = -1;
        is.read(b);
        ByteBuffer buf = ByteBuffer.wrap(b);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        rcv_type = buf.getInt();
        rcv_len = buf.getInt();
        int bytestoRead = rcv_len - 8;
        byte[] br = new byte[bytestoRead];
        is.read(br, 0, bytestoRead);
        rcv_buff = new String(br);
        return true;
    }

    public boolean replayvalidate()
    {
        // This returns true only when the whole reply matches "ErrorCode#..."; "ErrorCode#7" is
        // true, but "x&ErrorCode#7" is false. A null reply becomes "" with error_code 101, an
        // empty one also sets 101, and both return false.
        if (rcv_buff == null)
        {
            this.error_code = 101;
            this.rcv_buff = "";
            return false;
        } 
        else if (this.rcv_buff == null || this.rcv_buff.isEmpty())
        {
            this.error_code = 101;
            return false;
        } 
        else if ( this.rcv_buff == null || this.rcv_buff.isEmpty() || this.rcv_buff.matches("ErrorCode#(.*)"))
        {
            return true;
        }
        return false;
    }

    public String handleerror()
    {
        // The reply is expected as exactly "ErrorCode#n", and n must be an integer or parseInt
        // throws. Any other number of '#' parts sets error_code 0. Codes without a message give
        // "".
        String data = "";
        int error_code;
        if (this.rcv_buff == null || this.rcv_buff.isEmpty()) 
        {
            this.error_code = 8;
            return "Unknown Error";
        }
        String[] p = this.rcv_buff.split("#");
        if (p.length != 2) {
            this.error_code = 0;
            return "Sucess";
        }
        error_code = Integer.parseInt(p[1]);
        this.error_code = error_code;

        if (error_code == 7) 
        {
            data = "Error While Connecting,Plz Try Agian..";
        } 
        else if (error_code == 6) 
        {
            data = "Un-Authorized User Access.....  Please Register.....";
        } 
        else if (error_code == 5) 
        {
            data = "In-Active User";
        } 
        else if (error_code == 4) 
        {
            data = "In-Valid Input From User";
        } 
        else if (error_code == 3)
        {
            data = "Error While Forming TLV";
        } 
        else if (error_code == 2) 
        {
            data = "Zero Record Found";
        } 
        else if (error_code == 1) 
        {
            data = "In-Valid Query";
        } 
        else if (error_code == 0) 
        {
            data = "Inserted";
        } 
        return data;
    }

    public int handleerrorNew(String rcv_buff)
    {
        // This returns 8 when the reply is null or has no '#', and otherwise the number after the
        // first '#'.
        String data;
        int error_code;
        if (rcv_buff == null)
        {
            return 8;
        }
        String[] p = rcv_buff.split("#");
        if (p.length < 2)
        {
            return 8;
        }
        error_code = Integer.parseInt(p[1]);
        return error_code;
    }

    public boolean parseStrTbl(String rcv_buff1, parsedobject obj)
    {
        // Any field whose text contains "record" starts a new record. Fields before the first
        // marker are dropped because index is still -1. The table name comes from the first stored
        // field's key.
        String[] tupples = rcv_buff1.split("&");
        int len = tupples.length, i;
        int index = -1;
        for (i = 0; i < len; i++) 
        {
            String[] keyval = tupples[i].split("#");
            if (tupples[i].contains("record"))
            {
                index = createMap(keyval[1], obj);
            } 
            else 
            {
                insertIntoMap(obj, index, keyval);   
                if (obj.tblname.equals("")) 
                {
                    String[] tblname1 = keyval[0].split(delim);
                    obj.tblname = tblname1[0];
                }
            }
        }
        return true;
    }

    public List GetImageFileNames(String replybuff)
    {
        String split[];
        List<String> filenames = new ArrayList<>();
        split = replybuff.split("#");
        for(int i = 0;i < split.length;i++)
        {
            filenames.add(split[i]);
        }
        return filenames;
    }
    
    public static int createMap(String recIndex, parsedobject obj)  
    {
        // The record number is used directly as the array index, and records_count becomes one
        // past it. Readers start from index 1.
        int index = Integer.parseInt(recIndex);
        obj.mapsVals[index] = new HashMap<>();
        obj.records_count = index;
        obj.records_count++;
        return index;
    }

    public static boolean insertIntoMap(parsedobject obj, int index, String[] kval)
    {
        // Pairs that are not key#value with both parts non-empty are skipped. A repeated key
        // within one record overwrites the earlier value.
        if(index == -1 )
        {
            return true;
        }            
        
        if(kval.length != 2 || kval[0] == null || kval[0].isEmpty() || kval[1] == null || kval[1].isEmpty() )
        {
            return true;
        }
        obj.mapsVals[index].put(kval[0], kval[1]);
        return true;
    }

    public static parsedobject createObj(int r) 
    {
        parsedobject parse = new parsedobject(r);
        if (listParse == null) 
        {
            listParse = new ArrayList<>();
        }
        listParse.add(parse);
        return parse;
    }

    public void printListFull() 
    {
        parsedobject ob = new parsedobject(rec_req);
        for (int i = 0; i < listParse.size() - 1; i++) 
        {
            ob = listParse.get(i);
            int len = ob.records_count;
            for (int j = 1; j < len; j++) {
                PrintMapValue(ob, j);
            }
        }
    }

    public void PrintMapValue(parsedobject ob, int ind)
    {
        for (Map.Entry<String, String> entry : ob.mapsVals[ind].entrySet())
        {
            String key = entry.getKey();
            String value = entry.getValue();
        }
    }

    /**
     * This array is static, shared by all instances and never cleared, so a table keeps the same
     * slot across replies.
     */
    static String tableNames[] = new String[10];

    public int checkIfDone(String ipStr)
    {
        // This returns the slot already holding the table name, or claims the first empty slot for
        // it.
        String[] tableAndField = ipStr.split(delim);
        int i = 0;
        int index = 0;
        for (i = 0; i < tableNames.length; i++)
        {
            if (tableNames[i] != null && tableNames[i].equals(tableAndField[0]))
            {
                return i;
            } 
            else if (tableNames[i] == null)
            {
                index = i;
                break;
            }
        }
        tableNames[index] = tableAndField[0];
        return index;
    }

    public String[] splitMultipleRecords(String buff)
    {
        // Fields are grouped by table so each table's fields form one string for parseStrTbl. A
        // record marker is attached to the group of the field that follows it. For example,
        // "record#1&a.x#1&b.y#2" gives "record#1&a.x#1&" for a and "b.y#2&" for b. Slots left null
        // are skipped by callers.
        String[] parts = new String[100];
        String[] split = buff.split("&");
        int i = 0;
        int r = -1;
        int j = 0;
        for (i = 0; i < split.length; i++) 
        {
            if (split[i].contains("record"))
            {
                r = i;
            }
            else 
            {
                j = checkIfDone(split[i]);
                if (parts[j] == null)
                {
                    parts[j] = new String();
                }
                if (r != -1)
                {
                    parts[j] += (split[r] + "&");
                    r = -1;
                }
                parts[j] += (split[i] + "&");
            }
        }
        return parts;
    }

    public parsedobject GetObjectByTableName(String tn) 
    {
        // When several objects match, the last one wins; when none matches, a fresh empty object
        // is returned.
        parsedobject obj = new parsedobject(rec_req);
        for (int i = 0; i < listParse.size(); i++) 
        {
            if (listParse.get(i).tblname.equals(tn)) 
            {
                obj = listParse.get(i);
            }
        }
        return obj;
    }

    public String[] splitTblnmAndField(String TableNameAndField)
    {
        // "t.a" gives ["t", "a"]. If '.' does not yield two parts, '^' is tried, so "t^a" also
        // gives ["t", "a"]. delim is restored afterwards.
        String d;
        String[] splited = new String[10];
        d = delim;
        delim = "\\.";
        splited = TableNameAndField.split(delim);
        if(splited.length != 2 )
        {
            delim = "\\^";
            splited = TableNameAndField.split(delim);
        }
        delim = d;
        return splited;
    }

    public void WriteToFile(String content) throws FileNotFoundException, IOException 
    {
        File file = new File("c:/newfile.txt");
        FileOutputStream fop = new FileOutputStream(file);
        if (!file.exists()) 
        {
            file.createNewFile();
        }
        byte[] contentInBytes = content.getBytes();
        fop.write(contentInBytes);
        fop.flush();
        fop.close();
        println("Done");

    }

    public byte[] compress(String str) throws IOException
    {
        // The static Deflater is shared by all instances and reset after each call. Output is
        // zlib-wrapped deflate data of the UTF-8 bytes.
        println("Compressing...");
        
        byte[] data = str.getBytes("UTF-8");
        deflater.setInput(data);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(data.length);
        deflater.finish();
        byte[] buffer = new byte[1024];
        while (!deflater.finished()) 
        {
            int count = deflater.deflate(buffer);
            outputStream.write(buffer, 0, count);
         
        }
        outputStream.close();
        byte[] output = outputStream.toByteArray();
        deflater.reset();
        return output;

    }
    
public static String decompress(byte[] data) throws IOException,DataFormatException 
{
        // The inflated bytes are decoded with the platform default charset.
        String str = "";
        Inflater inflater = new Inflater(false);
        inflater.setInput(data, 0, data.length);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(data.length);
        byte[] buffer = new byte[1024];
        while (!inflater.finished()) 
        {
            int count = inflater.inflate(buffer);
            outputStream.write(buffer, 0, count);
        }
        outputStream.close();
        byte[] output1 = outputStream.toByteArray();
        str = new String(output1);
        return str;
    }
// checks for the gzip magic header bytes
public static boolean isCompressed(byte[] compressed) 
{
    // 31 and -117 are 0x1F and 0x8B as signed bytes; the array needs at least two elements.
    return (compressed[0] == 31) && (compressed[1] == -117);
 }

    public Map<String, String> GetMapByVal(String tn, String field) 
    {
        String[] data = splitTblnmAndField(tn);
        String tablename = data[0];
        parsedobject obj = GetObjectByTableName(tablename);
        String value = "";
        for (int j = 1; j < obj.records_count; j++)
        {
            for (Map.Entry<String, String> entry : obj.mapsVals[j].entrySet())
            {
                value = entry.getValue();
                if (value.equals(field))
                {
                    obj.retmap = obj.mapsVals[j];
                }
            }
        }
        return obj.retmap;
    }

    public List GetValuesFromTbl(String tblnameKey)
    {
        // now it supports both the parsing modes
        if (tgVer != 0 )
        {
            // For nonzero tgVer, this returns the list held in parseMap itself, not a copy, or
            // null for an unknown key. The key must match the reply's key exactly.
            if (rcv_buff == null || rcv_buff.isEmpty())
            {
                this.error_code = 101;
                return null;
            }

            if(parseMap == null || tblnameKey == null  || tblnameKey.trim().isEmpty() || parseMap.size() == 0)
            {
                return null;
            }
            
            return parseMap.get(tblnameKey);
        }

        if(tgVer == 0)        
        {
            if(tblnameKey == null  || tblnameKey.trim().isEmpty() )
            {
                return null;
            }
        
            // With tgVer 0 the key is "table.field" or "table^field".
            String[] data = splitTblnmAndField(tblnameKey);
            List addval = new ArrayList<>();

            String tablename = data[0];
            String field = data[1];

            if (rcv_buff == null || rcv_buff.isEmpty()) 
            {
                this.error_code = 101;
                return null;
            }
            parsedobject obj = GetObjectByTableName(tablename);
            String val = "";

            int len = obj.records_count;
            for (int j = 1; j < len; j++)
            {
                if(obj.mapsVals == null || obj.mapsVals[j] == null )
                {
                    println("truelib returning parse error at j="+j+" obj.mapsVals="+obj.mapsVals);
                    return null;
                }
                for (Map.Entry<String, String> entry : obj.mapsVals[j].entrySet())
                {
                    String allkeys = entry.getKey();

                    String splitfld[] = allkeys.split("\\.");
                    if(splitfld.length != 2 )
                    {
                        splitfld = allkeys.split("\\^");
                    }
                    String tbl = splitfld[0];
                    String fld = splitfld[1];
                    
                    if (tbl.equals(tablename) && fld.equals(field)) 
                    {
                        val = entry.getValue();
                        addval.add(val);
                    }
                }
            }
            return addval;
        }
        return null;
    }

    public int getNextAsyncId(List asyncIdList, int index) {
        // With the list ["a", "b"], index 0 sets asyncId "a" and returns 1, and index 1 sets "b"
        // and returns 2. Index 2 returns -1 and leaves asyncId "".
        asyncId = "";
        if (asyncIdList.isEmpty() || asyncIdList.size() <= index || index == -1) {
            return -1;
        }
        asyncId = asyncIdList.get(index).toString();
        return (index + 1);
    }

    public boolean delete_async() 
    {
        String tlv = "";
        tlv = "pasynctbl.1_asyncid_?#='" + asyncId + "'&pasynctbl.2_usrid_?$#='" + userid + "'&"
                + "pasynctbl.3_role_?$#='" + Role_id + "'&pasynctbl.4_module_?$#='" + Module_ID + "'";

        try {
            performFulloperation(505, tlv.length(), tlv);
        } catch (IOException ex) {
            Logger.getLogger(JalveTro.class.getName()).log(Level.SEVERE, null, ex);
        }
        if (error_code != 0) {
            return false;
        }
        println("Offline async deleted successfully");
        return true;
    }

    public boolean collect_startup_info() 
    {
        boolean ret = false;

        ret = collect_version_payment_disllowed_tlv();
        return ret;
    }

    public boolean get_my_version_action() 
    {
        String tlv = "";
        skip_parsing = false;
        tlv = "tversionctrltbl^1_version#?&tversionctrltbl^2_link#?&tversionctrltbl^1_module_?#='" + Module_ID
        + "'&tversionctrltbl^2_role_?$#='" + Role_id + "'";
        try {
            // delim is '^' during this call because the keys are '^'-separated.
            delim = "\\^";
            performFulloperation(608, tlv.length(), tlv);
        } catch (IOException ex) {
            error_code = 101;
            println("Network unreachable ");
            return false;
        }
        // Zero records (code 2) counts as success, with version "0".
        if (error_code == 2)
        {
            delim="\\.";
            app_version_in_db = "0";
            error_code = 0;
            return true;
        }
        if (error_code != 0) {
            delim="\\.";
            return false;
        }

        app_version_in_db = GetValuesFromTbl("tversionctrltbl^1_version").get(0).toString();
        app_link = GetValuesFromTbl("tversionctrltbl^2_link").get(0).toString();
        delim="\\.";
        return true;

    }

    public boolean get_link(String tlv) 
    {
        // skip_parsing and skip_comp keep the reply raw in rcv_buff; restoreValues then decodes
        // the placeholders.
        skip_parsing = true;
        skip_comp = true;
        try
        {
            performFulloperation(510, tlv.length(), tlv);
        }
        catch (IOException ex)
        {
            error_code = 101;
            println("Network unreachable ");
            return false;
        }
        skip_parsing = false;
        skip_comp = false;
        if(error_code != 0)
        {
            return false;
        }
        link = restoreValues(rcv_buff);
        return true;
    }
    
    public boolean get_my_version_link() 
    {
        String tlv = "";
        tlv = version;
        skip_parsing = true;
        skip_comp = true;
        try
        {
            performFulloperation(502, tlv.length(), tlv);
        }
        catch (IOException ex)
        {
            error_code = 101;
            println("Network unreachable ");
            return false;
        }
        skip_parsing = false;
        skip_comp = false;
        
        if (error_code != 0) {
            return false;
        }

        link = restoreValues(rcv_buff);
        return true;

    }

    public boolean get_my_async_ids_and_info() 
    {
        String tlv = "";
        tlv = "pasynctbl.1_asyncid#?&pasynctbl.2_info#?&pasynctbl.1_usrid_?#='" + userid + "'&"
                + "pasynctbl.2_module_?$#='" + Module_ID + "'&pasynctbl.3_role_?$#='" + Role_id + "'";
        try {
            performFulloperation(503, tlv.length(), tlv);
        } 
        catch (IOException ex)
        {
            error_code = 101;
            println("Network unreachable ");
            return false;
        }
        if (error_code != 0) {
            return false;
        }

        asyncids = GetValuesFromTbl("pasynctbl.1_asyncid");
        asyncinfos = GetValuesFromTbl("pasynctbl.2_info");

        return true;

    }

    public boolean get_payment_details() 
    {
        String tlv = "";
        tlv = "";
        skip_comp = true;
        try 
        {
            performFulloperation(506, tlv.length(), tlv);
        } 
        catch (IOException ex) 
        {
            error_code = 101;
            println("Network unreachable ");
            return false;
        }
        skip_comp = false;
        // Error 0 means paid, 2 (zero records) leaves paystat empty, and anything else means
        // unpaid.
        if (error_code == 0) {
            paystat = "paid";
        } else if (error_code == 2) {
            paystat = "";
        } else {
            paystat = "unpaid";
        }

        return true;
    }

    public boolean get_dissalowed_tlv_types()
    {
        String tlv = "";
        tlv = "";
        skip_comp = true;
        try
        {
            performFulloperation(500, tlv.length(), tlv);
        }
        catch (IOException ex)
        {
            error_code = 101;
            println("Network unreachable ");
            return false;
        }
        skip_comp = false;
        if (error_code != 0)
        {
            return false;
        }
        diss_allowd_tlv_types = GetValuesFromTbl("pasynctbl.tlvno");
        skip_parsing = false;
        return true;
    }

    public boolean collect_version_payment_disllowed_tlv()
    {
        boolean ret = false;

        skip_comp = true;
        ret = get_my_version_action();
        skip_comp = false;

        return ret;
        
    }

    public String getAsyncMessage(int index)
    {
        
        if (asyncinfos != null && asyncinfos.size() > index)
        {
            return asyncinfos.get(index).toString();
        }
        return "";
    }

    public boolean setTransMode(int mode, boolean presist) 
    {
        // This writes and reads directly on the channel, with no lock, compression or reconnect.
        // Mode 1 selects block transfer; anything else selects bulk.
        String tlv = "";
        if (mode == 1) 
        {
            tlv = "mode#block";
        } else {
            tlv = "mode#bulk";
        }
        if (presist) {
            tlv += "&presist_index#true";
        } else {

            tlv += "&presist_index#false";
        }

        writeTLV(tlv, 405);
        boolean status = rcvFullTlv(1);

        return status;
    }
    
    public static int tot_recs = 0;
    public static int tot_fields = 0;
    public static int affordable = 0;
    public static int rem = 0;
    

    public boolean getNextBlock(String tlv) 
    {
        return getNextBlockGeneric(tlv,false);
    }

    
    public boolean getNextBlockSeq(String tlv) 
    {
        return getNextBlockGeneric(tlv,true);
    }
    
    public boolean getNextBlockGeneric(String tlv,boolean mode) 
    {
        // The cursor lives in static fields shared by all instances. The first call (tot_recs and
        // tot_fields both 0) runs the query and sizes the batches at 2048 / (30 × fields) records
        // each. For example, 8 fields give 240 bytes per record and 8 records per batch, so 20
        // records come as 8, 8 and 4. rec.fields must be at least 1.
        boolean status = false;
        try 
        {
            if (tot_recs == 0 && tot_fields == 0) 
            {
                setTransMode(1,mode);
                performFulloperation(606, tlv.length(), tlv);

                AppLockNew();
                String recs = GetValuesFromTbl("rec.recs").get(0).toString();
                String fields = GetValuesFromTbl("rec.fields").get(0).toString();

                tot_recs = Integer.parseInt(recs);
                tot_fields = Integer.parseInt(fields);

                int assumed_rec_len = 30;
                int rec_len = assumed_rec_len * tot_fields;
                int maxprealloc = 2048;
                affordable = maxprealloc / rec_len;
                rem = tot_recs;

                AppUnLockNew();
            }
            if (tot_recs <= 0 || tot_fields < 0) 
            {
                tot_fields = 0;
                return false;
            }

            AppLockNew();
            rcv_buff = "";
            String rec_tlv = "", rcv_buff_new = "";
            if (rem < affordable) 
            {
                affordable = rem;
            }
            rec_tlv = "get_next_record#" + affordable;
            this.writeTLV(rec_tlv, 606);
            status = this.rcvFullTlv(1);
            rem -= affordable;


            AppUnLockNew();
            // This returns false on the call that fetches the last batch, with that batch still in
            // rcv_buff. It also resets the cursor, so the next call starts a new query.
            if (rem > 0) 
            {
                return status;
            } 
            else 
            {
                rem = 0;
                affordable = 0;
                tot_recs = 0;
                tot_fields = 0;
                return false;
            }

        } 
        catch (IOException ex) 
        {

        }
        return status;
    }

    public boolean performFullBlockAccumlateAll(String tlv)
    {
        // This uses the same batching, with local counters. Batch replies are joined into rcv_buff
        // without separators, and the returned status reflects only the last batch.
        boolean status = false;
        try 
        {
            setTransMode(1,true);
            performFulloperation(606, tlv.length(), tlv);

            AppLockNew();
            String recs = GetValuesFromTbl("rec.recs").get(0).toString();
            String fields = GetValuesFromTbl("rec.fields").get(0).toString();
            AppUnLockNew();

            if (Integer.parseInt(recs) <= 0 || Integer.parseInt(fields) < 0) 
            {
                return false;
            }
            AppLockNew();
            int assumed_rec_len = 30;
            int rec_len = assumed_rec_len * Integer.parseInt(fields);
            int tot_len = Integer.parseInt(recs) * rec_len;
            int maxprealloc = 2048;
            int affordable = maxprealloc / rec_len;
            int rem = Integer.parseInt(recs);
            rcv_buff = "";
            String rec_tlv = "", rcv_buff_new = "";
            
            while (rem > 0)
            {
                if (rem < affordable)
                {
                    affordable = rem;
                }
                rec_tlv = "get_next_record#" + affordable;
                this.writeTLV(rec_tlv, 606);
                status = this.rcvFullTlv(1);
                rem -= affordable;
                rcv_buff_new += rcv_buff;

            }
            rcv_buff = rcv_buff_new;
            AppUnLockNew();
        } catch (IOException ex) 
        {

        }
        return status;
        
    }
    
    public void switch_channel() 
    {
        // This swaps the primary and secondary channels and needs createAltChannel to have run
        // first.
        SocketChannel tmpChnl = socketChannel;
        if(secondaryChannel == null)
        {
            println(" Secondary Channel needs to be connected with "+alt_HostName);
            return;
        }
        socketChannel = secondaryChannel;
        secondaryChannel = tmpChnl;  
    }

    public void destroyAltChannel()
    {
        if(secondaryChannel == null)
        {
            return;
        }
        try
        {
            secondaryChannel.close();
            secondaryChannel = null;
        }
        catch (IOException ex)
        {
            Logger.getLogger(JalveTro.class.getName()).log(Level.SEVERE, null, ex);
        }
       
    }

    public void createAltChannel()
    {
        // alt_HostName, as host:port, stands in for Hostnames[0] during one connect. If it fails,
        // connect() goes on to the remaining hosts, so the secondary channel may end up connected
        // elsewhere. The primary channel is put back afterwards.
        SocketChannel tmp_old = null;
        if(secondaryChannel != null)
        {
            return;
        }
        tmp_old = socketChannel;
        connect_status = 0;
        String oldHostName = Hostnames[0];
        Hostnames[0] = alt_HostName;
        connect();
        Hostnames[0] = oldHostName;
        secondaryChannel = socketChannel;
        socketChannel = tmp_old;
    }

    public boolean executeOffLineAsyncTlv()
    {
        throw new UnsupportedOperationException("Not supported yet.");

    }
  
    private int get_total_records(String rcv_buff)
    {

        // The last "record" marker is found, and its number + 1 is returned. For example,
        // "...&record#3&t.a#x" gives 4, so indexes 0..3 fit. A marker at position 0, no marker at
        // all, or a match that is not exactly "record" (such as "records") gives 501.
        int recordAt = rcv_buff.lastIndexOf("record");
        if (recordAt <= 0)
        {
            return 501;
        }
        String lastRecord = rcv_buff.substring(recordAt);
        String[] split = lastRecord.split("#");
        int rec_no = 0;
        if (split[0].equalsIgnoreCase("record")) 
        {
            String[] split1 = split[1].split("&");
            
            rec_no = Integer.parseInt(split1[0]);
        }
        else 
        {
            rec_no = 500;
        }

        return rec_no + 1;
    }
    
    private void parseRcvBuffV2()
    {
        // parseMap is built as key → values in arrival order. For example, "t.a#1&t.a#2&t.b" gives
        // {"t.a": ["1", "2"], "t.b": ["NA"]}. Record markers are stored under the key "record" as
        // well.
        if (rcv_buff == null || rcv_buff.isEmpty()) 
        {
            return;
        }
        String split[] = rcv_buff.split("&");
        String ele = null;
        String [] split1 = null;
        String key = "";
        String v = "";
        List lst = null;
        for (int i = 0; i < split.length; i++) 
        {
            ele = split[i];
            if(ele == null || ele.isEmpty() )
            {
                continue;
            }
            split1 = ele.split("#");
            if (split1 == null || split1.length < 1)
            {   
                continue;
            }
            if (split1.length == 1)
            {
                v = "NA";
            }
            else if (split1.length == 2)
            {
                v = split1[1];  
            }
            key = split1[0];
            lst = parseMap.get(key);
            if (lst == null) 
            {
                lst = new ArrayList<String>();
            }
            lst.add(v);
            parseMap.put(key.trim(), lst);
                
            if (split1.length == 2) 
            {
                    split1[0] = null;
                    split1[1] = null;
                }
            if(split1.length == 1)
            {
                    split1[0] = null;
                }
            split[i] = null;
        }
    }
    
    private void deepClean(Map<String, List> parseMap)
    {
        // Every list in the map is emptied, but the keys stay.
        System.out.println("deep cleaning");
        if (parseMap == null)
        {
            return;
        }
         for (Map.Entry<String, List> entry : parseMap.entrySet())  
         {
             List<String> value = entry.getValue();
             if(value == null )
             {
                 continue;
             }
             int sz = value.size();
             for(int i = 0 ; i < sz; i++)
             {
                 String item = value.get(i);
                 if (item != null)
                 {
                     item = "";
                 }    
             }            
             value.clear();
             
         }
    }    
}
