/*
 * Keeps a TCP client link to a relay server and swaps framed device messages with it, reporting
 * events to registered listeners. The constructor starts a receive thread that loops over
 * proc_thread, a send thread that drains a queue of framed packets, and a timer that queues a
 * keepalive every 30 seconds. proc_thread connects once connect_start has given a host and answers
 * handshake bytes. When the server sends opcode 1 it switches to forwarding mode, buffering bytes
 * in g_cache and splitting them into frames with HXMiniData.miniDataGet. The public iot* methods
 * build opcode-prefixed payloads, wrap them with miniDataCreate and queue them only while
 * isTransConnected is true.
 */
package zenlavo.yun;

import zenlavo.assist.HXStringUnit;
import zenlavo.base.HXMiniData;
import zenlavo.base.TzhBoolean;
import zenlavo.base.TzhMiniData;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class McuYun {
    private String m_sHost;
    private int m_nPort;
    private Socket yunSock;
    /**
     * proc_thread opens a new socket only while this is true; connect_start and
     * disconnect_will_reconnect set it, and disconnect_not_reconnect clears it.
     */
    private boolean isReconnect = true;

    /**
     * Holds forwarded-mode bytes until whole frames can be parsed; it is emptied when an append
     * would reach its 102400-byte end.
     */
    private byte[] g_cache = new byte[102400];
    /**
     * Set by miniDataGet to say whether a complete frame was parsed into g_ocCmd.
     */
    private TzhBoolean g_isGetCmdOk = new TzhBoolean();

    private TzhMiniData g_ocCmd = new TzhMiniData();
    /**
     * Count of valid bytes at the start of g_cache; consumed frames are shifted off the front.
     */
    private int g_len;

    /**
     * Becomes true only after the server's opcode-1 reply, and gates the keepalive and every iot*
     * sender.
     */
    private boolean isTransConnected;
    /**
     * Armed by every connect attempt so that disconnect listeners fire at most once per attempt.
     */
    private boolean needDisconnectNotify;
    /**
     * Chooses how proc_thread treats incoming bytes: handshake opcodes while false, buffered
     * frames while true.
     */
    private boolean isLoginDTRS;

    private DataInputStream tcpInput;
    private DataOutputStream tcpOut;
    /**
     * Volatile because the worker threads read it while stopService clears it from another thread.
     */
    private volatile boolean isRuningProcThead;

    /**
     * Stamped by iotKeep and read by eventKeep_notify to give the round-trip time.
     */
    private long keepSentTime;
    private Timer tim;

    private String _dpid;

    /**
     * Starts all worker threads at once, but nothing connects until connect_start supplies a host.
     */
    public McuYun(String DPID) {
        this._dpid = DPID;
        isRuningProcThead = false;
        startService();
    }

    public void startService() {
        // Stops a second call from starting a duplicate set of threads and timer.
        if (true == isRuningProcThead)
            return;

        isRuningProcThead = true;
        Runnable th = new Runnable() {
            @Override
            public void run() {
                // tcp线程， 负责同服务器交互tcp事务
                while(isRuningProcThead) {
                    // Exceptions are only printed, so a failing pass is simply retried on the next
                    // loop turn.
                    try {
                        proc_thread();
                        Thread.sleep(10);
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    System.gc();
                }
            }
        };
        new Thread(th).start();
        // 数据发送线程
        new Thread(th_send).start();


        TimerTask task = new TimerTask() {
            public void run() {
                iotKeep();
                System.gc();
            }
        };
        tim = new Timer();
        // Fires immediately and then every 30000 ms; iotKeep queues nothing while not connected,
        // so ticks before login do nothing.
        tim.schedule(task, 0L, 30L*1000L);
    }

    /**
     * Clearing the flag ends both loops after their current pass, and closing the socket wakes a
     * receive thread blocked in read.
     */
    public void stopService() {
        isRuningProcThead = false;
        tim.cancel();
        // 关闭连接, 阻塞在read的tcp线程随即退出
        Socket sock = yunSock;
        try {
            if (sock != null)
                sock.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    ///////////////////////////////////////////////////////
    // 事件通知通道
    private ReadWriteLock lock = new ReentrantReadWriteLock();
    private Lock read = lock.readLock();
    private Lock write = lock.writeLock();
    /**
     * Listeners are called in registration order on whichever thread raises the event: the receive
     * thread, or the lookup thread for dispatch results.
     */
    private Vector eventListener = new Vector();

    public void addListener(McuYunListener listener) {
        eventListener.add(listener);
    }

    public void removeListener(McuYunListener listener) {
        eventListener.remove(listener);
    }

    private void getIotDispath_notify(String ipv4, int port) {
        Iterator iterator = eventListener.iterator();
        while (iterator.hasNext()) {
            McuYunListener sl = (McuYunListener) iterator.next();
            sl.dispatchServer(ipv4, port);
        }
    }
    private void getIotDispathError_notify(int errID, String msg) {
        Iterator iterator = eventListener.iterator();
        while (iterator.hasNext()) {
            McuYunListener sl = (McuYunListener) iterator.next();
            sl.dispatchError(errID, msg);
        }
    }

    /**
     * Called for both successful and failed connects; it arms the one-time disconnect notice and
     * clears login state so a new link restarts the handshake.
     */
    private void connConnected_notify(boolean b) {
        Iterator iterator = eventListener.iterator();
        while (iterator.hasNext()) {
            McuYunListener sl = (McuYunListener) iterator.next();
            sl.connect_cb(b);
        }
        needDisconnectNotify = true;
        isLoginDTRS = false;
    }
    /**
     * Runs listeners only if a connect attempt armed it, and clears yunSock so the next
     * proc_thread pass reconnects.
     */
    private void connDisconnect_notify() {
        if (needDisconnectNotify) {
            needDisconnectNotify = false;
            Iterator iterator = eventListener.iterator();
            while (iterator.hasNext()) {
                McuYunListener sl = (McuYunListener) iterator.next();
                sl.disconnect();
            }
            yunSock = null;
        }
    }

    private void connDTRS_notify() {
        Iterator iterator = eventListener.iterator();
        while (iterator.hasNext()) {
            McuYunListener sl = (McuYunListener) iterator.next();
            sl.connectedDTRS();
        }
        isLoginDTRS = true;
    }

    private void recvData_notify(String devUUID, byte[] buf) {
        Iterator iterator = eventListener.iterator();
        while (iterator.hasNext()) {
            McuYunListener sl = (McuYunListener) iterator.next();
            sl.eventRecvData(devUUID, buf);
        }
    }

    private void eventKeep_notify() {
        // Measured from the latest keepalive sent, e.g. sent at 1000 ms and echoed at 1045 ms
        // gives rtt 45.
        long rtt = System.currentTimeMillis() - keepSentTime;
        Iterator iterator = eventListener.iterator();
        while (iterator.hasNext()) {
            McuYunListener sl = (McuYunListener) iterator.next();
            sl.eventKeep(rtt);
        }
    }

    private void eventSubscrDev_notify(String devUUID) {
        Iterator iterator = eventListener.iterator();
        while (iterator.hasNext()) {
            McuYunListener sl = (McuYunListener) iterator.next();
            sl.eventSubscrDev(devUUID);
        }
    }

    private void eventUnsubscrDev_notify(String devUUID) {
        Iterator iterator = eventListener.iterator();
        while (iterator.hasNext()) {
            McuYunListener sl = (McuYunListener) iterator.next();
            sl.eventUnsubscrDev(devUUID);
        }
    }

    private void eventIsOnline_notify(String devUUID, boolean online) {
        Iterator iterator = eventListener.iterator();
        while (iterator.hasNext()) {
            McuYunListener sl = (McuYunListener) iterator.next();
            sl.eventIsOnline(devUUID, online);
        }
    }

    ///////////////////////////////////////////////////////
    // 获取IOT服务器地址
    public void getIotDispath() {
        // An empty DPID skips the lookup, so listeners get neither a result nor an error.
        if (_dpid.equals("")) {
            return ;
        }

        Runnable th = new Runnable() {
            @Override
            public void run() {
                // The reply needs 6 bytes: four address bytes then a two-byte port.
                byte[] cache = new byte[50];
                byte[] tmpbuf = new byte[10];
                int len = 0;
                Socket soc = null;
                try {
                    soc = new Socket(McuYunParameter.IOT_URL_IPV4, McuYunParameter.IOT_PORT_IPV4);
                    DataInputStream input = new DataInputStream(soc.getInputStream());
                    DataOutputStream output = new DataOutputStream(soc.getOutputStream());
                    // Reads chunks of up to 10 bytes until at least 6 have arrived or the stream
                    // ends; at most 5 plus 10 bytes are stored, well within the 50-byte cache.
                    while (true) {
                        if (len >= 6)
                            break;
                        int ret = input.read(tmpbuf);
                        if (ret > 0) {
                            System.arraycopy(tmpbuf, 0, cache, len, ret);
                            len += ret;
                        }
                        if (ret == -1) {
                            break;
                        }
                    }

                    if (len >= 6) {
                        // Masking with 0xff turns signed bytes into 0-255, e.g. byte -64 becomes
                        // 192.
                        String ip = String.format("%d.%d.%d.%d",
                                cache[0] & 0xff,
                                cache[1] & 0xff,
                                cache[2] & 0xff,
                                cache[3] & 0xff);
                        // Port is low byte first: cache[4]=0x2C and cache[5]=0x23 give 0x232C,
                        // which is 9004; the masks drop sign extension.
                        int port = (cache[4] & 0xff) | ((cache[5] << 8) & 0xff00);
                        getIotDispath_notify(ip, port);
                    } else {
                        getIotDispathError_notify(1, "data format error.");
                    }

                    input.close();
                    output.close();
                    soc.close();


                } catch (Exception e) {
                    // Error codes: 1 for a reply shorter than 6 bytes, 2 for any exception during
                    // the exchange, 3 when the final close fails.
                    System.out.println("客户端异常:" + e.getMessage());
                    getIotDispathError_notify(2, e.getMessage());
                } finally {
                    if (soc != null) {
                        try {
                            soc.close();
                        } catch (IOException e) {
                            soc = null;
                            System.out.println("客户端 finally 异常:" + e.getMessage());
                            getIotDispathError_notify(3, e.getMessage());
                        }
                    }
                }
            }
        };
        new Thread(th).start();
    }

    /**
     * Only records the target and allows reconnecting; the receive thread opens the socket on its
     * next pass, and the result always reads true.
     */
    public boolean connect_start(String host, int port) {
        isTransConnected = false;
        m_sHost = host;
        m_nPort = port;
        isReconnect = true;
        return true;
    }
    /**
     * Closes on a separate thread; with isReconnect left true, the next proc_thread pass that
     * finds yunSock null connects again to the same host.
     */
    public void disconnect_will_reconnect() {
        Runnable th = new Runnable() {
            @Override
            public void run() {
                try {
                    isTransConnected = false;
                    yunSock.close();
                    yunSock = null;
                    isReconnect = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };
        new Thread(th).start();
    }
    /**
     * Clearing the host and isReconnect leaves proc_thread idling in one-second sleeps until
     * connect_start is called again.
     */
    public void disconnect_not_reconnect() {
        Runnable th = new Runnable() {
            @Override
            public void run() {
                try {
                    isTransConnected = false;
                    m_sHost = "";
                    yunSock.close();
                    yunSock = null;
                    isReconnect = false;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };
        new Thread(th).start();
    }

    public boolean isTcpConnected() {
        return isTransConnected;
    }

    /**
     * One receive pass: connect if needed, do one blocking read, handle a handshake byte or buffer
     * the data, then drain every complete frame.
     */
    private void proc_thread() throws IOException, InterruptedException {
        if (null == yunSock) {
            if (m_sHost == null || m_sHost.equals("") || !isReconnect) {
                Thread.sleep(1000);
                return ;
            }
            try {
                isTransConnected = false;
                // Blocks until connected or throws; on failure listeners get connect_cb(false) and
                // the loop waits 2 s before the next try.
                yunSock = new Socket(m_sHost, m_nPort);

                if (yunSock != null) {
                    connConnected_notify(true);
                    yunSock.setReuseAddress(true);
                    tcpOut = new DataOutputStream(yunSock.getOutputStream());
                    tcpInput = new DataInputStream(yunSock.getInputStream());
                }
            } catch (IOException e) {
                e.printStackTrace();
                connConnected_notify(false);
                Thread.sleep(2000);
            }
        }

        // Reached after a failed connect, where yunSock is still null, so the armed disconnect
        // notice fires once.
        if (null == yunSock || false ==  yunSock.isConnected()) {
            connDisconnect_notify();
            Thread.sleep(100);
            return;
        }


        try {
            // Blocks for up to 10240 bytes; a read error is handled like the peer closing the
            // link.
            recvLen = tcpInput.read(recvBuf);
        } catch (IOException e) {
            // 连接被重置或关闭, 同对端关闭一样处理
            e.printStackTrace();
            recvLen = -1;
        }
        // End of stream resets all link state and nulls the socket, so the next pass reconnects if
        // allowed.
        if (-1 == recvLen) {
            isTransConnected = false;
            connDisconnect_notify();
            isLoginDTRS = false;
            tcpOut.close();
            tcpInput.close();
            yunSock = null;
            return;
        }

        ///////////////////////////////////////////////////////////
        // IOT 协议协商阶段
        if (isLoginDTRS) {
            // OK, 已经进入转发模式了
            if (recvLen > 0) {
                // If the append would pass 102399 bytes the buffered bytes are dropped, e.g. g_len
                // 100000 plus 5000 gives 105000, so only the new 5000 are kept.
                if ((g_len + recvLen) > (102400-1)) {
                    g_len = 0;
                }
                System.arraycopy(recvBuf, 0, g_cache, g_len, recvLen);
                g_len += recvLen;
            }
        } else if (recvLen > 0) {
            // Before login the first byte of each read is a handshake opcode: 0 gets the
            // null-terminated string reply and 1 accepts forwarding.
            int cmd = recvBuf[0];
            switch (cmd) {
                case 0: {
                    DataOutputStream out = new DataOutputStream(yunSock.getOutputStream());
                    byte[] bf = "iot-user\0".getBytes();
                    out.write(bf);
                    break;
                }

                case 1: {
                    isTransConnected = true;
                    connDTRS_notify();

                    // The first keepalive goes out as soon as forwarding starts rather than
                    // waiting for the next timer tick.
                    iotKeep();

                    g_len = 0;
                    // Bytes after the opcode in the same read are kept as the start of the frame
                    // stream.
                    if (recvLen > 1 && recvLen < 102398) {
                        int tlen = recvLen-1;
                        System.arraycopy(recvBuf, 1, g_cache, 0, tlen);
                        g_len += tlen;
                    }
                    break;
                }
            }
        }

        /////////////////////////////////////////////////////////////
        ///////////////////////// 执行 IOT 事务指令
        if (isLoginDTRS) {
            // miniDataGet returns bytes consumed and reports whether a frame was complete; the
            // loop repeats until it returns 0 or less, leaving a partial frame for the next read.
            while(true) {
                int consumed = HXMiniData.miniDataGet(g_cache, g_len, g_ocCmd, g_isGetCmdOk);
                // == 接收完整IOT事务数据
                if (g_isGetCmdOk.b && g_ocCmd.parameter_len > 0) {
                    System.out.printf("miniData recv len=%d\n", g_ocCmd.parameter_len);
                    /////////////////////////////////////////////////
                    // 数据包接受全了,就可以开始处理事务了
                    byte cmd = g_ocCmd.parameter[0];
                    switch (cmd) {
                        // iotKeep回音
                        case 3: {
                            eventKeep_notify();
                            break;
                        }

                        // 接收到数据了
                        case 1: {
                            String uuid = HXStringUnit.getStringByByteArray(g_ocCmd.parameter, 1, g_ocCmd.parameter_len - 1);
                            // Skips opcode, uuid bytes and terminator, e.g. uuid "abc" with
                            // parameter_len 10 gives begpos 5 and 5 data bytes.
                            int begpos = 1+uuid.getBytes().length +1;
                            int len = g_ocCmd.parameter_len - begpos;
                            if (len > 0) {
                                byte [] bufdata = new byte[len];
                                System.arraycopy(g_ocCmd.parameter, begpos, bufdata, 0, len);
                                recvData_notify(uuid, bufdata);
                            }
                            break;
                        }

                        case 5: {
                            String uuid = HXStringUnit.getStringByByteArray(g_ocCmd.parameter, 1, g_ocCmd.parameter_len - 1);
                            eventSubscrDev_notify(uuid);
                            break;
                        }

                        case 7: {
                            String uuid = HXStringUnit.getStringByByteArray(g_ocCmd.parameter, 1, g_ocCmd.parameter_len - 1);
                            eventUnsubscrDev_notify(uuid);
                            break;
                        }

                        case 9: {
                            String uuid = HXStringUnit.getStringByByteArray(g_ocCmd.parameter, 1, g_ocCmd.parameter_len - 1);
                            int onlinePos = 1+uuid.getBytes().length+1;
                            // The status byte follows the uuid terminator, so the event fires only
                            // when that index lies inside both the frame and its array.
                            if (onlinePos < g_ocCmd.parameter_len && onlinePos < g_ocCmd.parameter.length) {
                                byte online = g_ocCmd.parameter[onlinePos];
                                boolean isOnline = (online != 0);
                                eventIsOnline_notify(uuid, isOnline);
                            }
                            break;
                        }
                    }
                }
                if (consumed <= 0)
                    break;
                g_len -= consumed;
                // Moves the rest to the front, e.g. g_len 30 and consumed 12 leave 18 bytes
                // starting at index 0.
                System.arraycopy(g_cache, consumed, g_cache, 0, g_len);
            }
        }
    }

    ///////////////////////////////////////////////////////////
    // 数据发送部分
    private final Queue<byte[]> queue = new LinkedList<byte[]>();

    /**
     * Filled by each proc_thread read; recvLen holds that read's byte count, or -1 on close.
     */
    private byte[] recvBuf = new byte[10240];
    private int recvLen;

    /**
     * Every 10 ms empties the queue, writing each packet to tcpOut in order; a packet whose write
     * fails is printed and not retried.
     */
    private Runnable th_send = new Runnable() {
        public void run() {
            try {
                System.out.println("McuYun Start to send");
                synchronized (queue) {
                    while(true == isRuningProcThead) {
                        read.lock();

                        byte[] dp = null;
                        while ((dp = queue.poll()) != null) {

                            try {

                                tcpOut.write(dp);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                        read.unlock();
                        Thread.sleep(10);
                    }
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    };

    /**
     * Payload is the single opcode byte 2; the server's opcode-3 echo triggers eventKeep.
     */
    public boolean iotKeep() {
        if (isTransConnected) {
            // keep 发送时刻
            keepSentTime = System.currentTimeMillis();

            int pos = 0;
            byte[] dstbuf = new byte[1];
            dstbuf[pos] = 2;
            pos++;
            byte[] sendData = HXMiniData.miniDataCreate(pos, dstbuf);

            write.lock();
            queue.add(sendData);
            write.unlock();

            return true;
        }
        return false;
    }

    public boolean iotSubscr(String devUUID) {
        if (isTransConnected) {
            int pos = 0;
            // Layout is opcode 4, uuid bytes, then a 0 terminator, e.g. "ab" gives 4 bytes.
            byte[] dstbuf = new byte[1+devUUID.length()+1];

            // opcode
            dstbuf[pos] = 4;
            pos++;

            // 目标UUID
            byte[] uuidBytes = devUUID.getBytes();
            System.arraycopy(uuidBytes, 0, dstbuf, pos, uuidBytes.length);
            pos += uuidBytes.length;
            dstbuf[pos] = 0;
            pos++;

            byte[] sendData = HXMiniData.miniDataCreate(pos, dstbuf);

            write.lock();
            queue.add(sendData);
            write.unlock();

            return true;
        }
        return false;
    }

    public boolean iotUnsubscr(String devUUID) {
        if (isTransConnected) {
            int pos = 0;
            // Same layout as iotSubscr with opcode 6; the server answers with opcode 7.
            byte[] dstbuf = new byte[1+devUUID.length()+1];

            // opcode
            dstbuf[pos] = 6;
            pos++;

            // 目标UUID
            byte[] uuidBytes = devUUID.getBytes();
            System.arraycopy(uuidBytes, 0, dstbuf, pos, uuidBytes.length);
            pos += uuidBytes.length;
            dstbuf[pos] = 0;
            pos++;

            byte[] sendData = HXMiniData.miniDataCreate(pos, dstbuf);

            write.lock();
            queue.add(sendData);
            write.unlock();

            return true;
        }
        return false;
    }

    public boolean iotIsOnline(String devUUID) {
        if (isTransConnected) {
            int pos = 0;
            // Same layout with opcode 8; the answer is opcode 9 carrying the status byte after the
            // uuid.
            byte[] dstbuf = new byte[1+devUUID.length()+1];

            // opcode
            dstbuf[pos] = 8;
            pos++;

            // 目标UUID
            byte[] uuidBytes = devUUID.getBytes();
            System.arraycopy(uuidBytes, 0, dstbuf, pos, uuidBytes.length);
            pos += uuidBytes.length;
            dstbuf[pos] = 0;
            pos++;

            byte[] sendData = HXMiniData.miniDataCreate(pos, dstbuf);

            write.lock();
            queue.add(sendData);
            write.unlock();

            return true;
        }
        return false;
    }

    public boolean iotSend(String devUUID, byte[] buf) {
        if (isTransConnected) {
            int pos = 0;
            // Layout is opcode 0, uuid, 0 terminator, then data, e.g. "ab" with 3 data bytes gives
            // 7 bytes; opcode-1 frames come back in the same layout.
            byte[] dstbuf = new byte[1+devUUID.length()+1+buf.length];

            // opcode
            dstbuf[pos] = 0;
            pos++;

            // 目标UUID
            byte[] uuidBytes = devUUID.getBytes();
            System.arraycopy(uuidBytes, 0, dstbuf, pos, uuidBytes.length);
            pos += uuidBytes.length;
            dstbuf[pos] = 0;
            pos++;

            // 实际数据
            System.arraycopy(buf, 0, dstbuf, pos, buf.length);
            pos += buf.length;

            byte[] sendData = HXMiniData.miniDataCreate(pos, dstbuf);

            write.lock();
            queue.add(sendData);
            write.unlock();

            return true;
        }
        return false;
    }

    public boolean iotSend(String devUUID, byte[] buf, int buflen) {
        if (isTransConnected) {
            int pos = 0;
            // Like the two-argument form but copies only the first buflen bytes of buf.
            byte[] dstbuf = new byte[1+devUUID.length()+1+buflen];

            // opcode
            dstbuf[pos] = 0;
            pos++;

            // 目标UUID
            byte[] uuidBytes = devUUID.getBytes();
            System.arraycopy(uuidBytes, 0, dstbuf, pos, uuidBytes.length);
            pos += uuidBytes.length;
            dstbuf[pos] = 0;
            pos++;

            // 实际数据
            System.arraycopy(buf, 0, dstbuf, pos, buflen);
            pos += buflen;

            byte[] sendData = HXMiniData.miniDataCreate(pos, dstbuf);

            write.lock();
            queue.add(sendData);
            write.unlock();

            return true;
        }
        return false;
    }
}
