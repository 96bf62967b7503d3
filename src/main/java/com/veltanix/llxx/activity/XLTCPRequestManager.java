/*
 * Keeps one MINA TCP link to the server at AddressManager's address, sends the stored lesson
 * records over it as command 16 packets and sends heartbeats as command 17 packets. connect builds
 * a fresh connector each time and blocks until the attempt ends. ClientSessionHandler then reacts
 * on MINA's threads: it resets counters when a session is created, reports success when it opens,
 * retries with back-off when it closes unexpectedly and sends a heartbeat on each idle period.
 * Replies either delete the answered record and pass its result code to tResultComplete, or clear
 * the heartbeat count. The static session and the counters are shared between the caller's thread
 * and MINA's threads.
 */
package com.veltanix.llxx.activity;

import android.content.Context;
import android.util.Log;

import com.edata.common.BytesUtil;
import com.edata.common.Charsets;
import com.edata.common.DateUtil;
import com.veltanix.llxx.bean.Constants;
import com.veltanix.llxx.bean.LUser;
import com.veltanix.llxx.manager.AddressManager;
import com.veltanix.llxx.manager.SPManager;
import com.veltanix.llxx.scoket.codec.RemoteInstructionProtocolFactory;
import com.veltanix.remoteinstruction.RiPacket;
import com.veltanix.remoteinstruction.RiUtil;
import com.veltanix.remoteinstruction.body.BeartBeatRequestBody;
import com.veltanix.remoteinstruction.body.GpsTime;
import com.veltanix.remoteinstruction.body.LessionRequest;
import com.veltanix.remoteinstruction.body.UniversalResponse;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

public class XLTCPRequestManager {

    /**
     * Set to the application context, which is used for the token lookup in LUser and for the
     * SPManager reads.
     */
    public static Context mContext;
    private int request_timeout = 10; // 请求/接收报文超时时间单位秒
    private int connect_timeout = 10*1000; // 尝试建立连接超时时间单位毫秒
    private int request_interval = 10; // 每次请求的发送间隔单位秒
    private static XLTCPRequestManager instance;
    /**
     * The check is count <= 3 and the count starts at 0, so four retries are scheduled before
     * giving up.
     */
    private int maxReconnectCount = 3;// tcp容错次数
    /**
     * These are static and replaced on every connect, so only the latest connection's session and
     * future are held.
     */
    private static NioSocketConnector connector; // 初始化异步socket连接服务
    public static IoSession ioSession; // iosession对象，在客户端连接服务器打开创建的
    private static ConnectFuture connectFuture; // 连接服务器操作类
    private Timer reconnectTimer; //socket重连计时器
    private int reconnectCount = 0; //socket重连次数
    private ClientSessionHandler sessionHandler = null; // 会话接口类
    /**
     * Remembered from the last connect call and reused by every later reconnect, by sessionOpened
     * and by the give-up path in reconnectTime.
     */
    private CompleteListener reconnectTempListener; // 连接结果回调
    /**
     * Callers must set this before any lesson reply arrives. It gets the reply's result code, or
     * "-1" when the minute-period fallback fails.
     */
    public ReciveCompleteListener tResultComplete;
    private XLSPManager tSPManager = new XLSPManager(); // sp管理类
    /**
     * The lesson record written last; messageSent saves it once its packet has gone out.
     */
    private XLSPManager.XLSPModel tCurrentModel = new XLSPManager.XLSPModel(); // 每一次请求的实体
    public CompleteListener tReconnectComplete;
    /**
     * Tells sessionClosed whether a drop was asked for through close, in which case it does not
     * retry.
     */
    private boolean isClose = false;
    /**
     * Counts heartbeats sent with no 0x11 reply since the last reset.
     */
    private int mKeepAliveCnt = 0;
    private final int HEATBEAT_LOST_MAX_CNT = 5;
    /**
     * Built once in the constructor of the singleton, so later changes to AddressManager's address
     * are not picked up.
     */
    private InetSocketAddress tcpAddress = null;

    private XLTCPRequestManager(Context context) {
        mContext = context;
        tcpAddress = new InetSocketAddress(AddressManager.tcpAddress, AddressManager.tcpPort);
    }

    /**
     * Lazy, synchronized singleton: only the first caller's context is kept, and only its
     * application context, so no Activity is held.
     */
    public static synchronized XLTCPRequestManager getInstance(Context context) {
        if (instance == null) {
            instance = new XLTCPRequestManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Without an access token this returns at once and the listener is never called. Otherwise it
     * blocks the calling thread until the attempt succeeds or fails.
     */
    public void connect(final CompleteListener listener) {
        if(LUser.getLUser(mContext).getAccessToken() == null){
            return;
        }
        reconnectTempListener = listener;
        // Cleared so that an unexpected drop of this new session reconnects again.
        isClose = false;
        //建立socket
        if (null != connector && !connector.isDisposed()) {
            connector.dispose();
        }
        connector = new NioSocketConnector();
        connector.setConnectTimeoutMillis(connect_timeout);

        // 客户端接收服务器消息，相应的数据处理逻辑类
        sessionHandler = new ClientSessionHandler();
        // messageReceived casts each decoded message to byte[], so this codec must hand up whole
        // packets as byte arrays.
        connector.getFilterChain().addLast("remoteInstructioncoder",
                new ProtocolCodecFilter(new RemoteInstructionProtocolFactory(20480)));
        connector.setHandler(sessionHandler);
        // Every 10 s with no traffic either way, MINA calls sessionIdle, which drives the
        // heartbeat.
        connector.getSessionConfig().setIdleTime(IdleStatus.
                BOTH_IDLE, request_timeout); // 心跳间隔时间
        connector.getSessionConfig().setReadBufferSize(2048);
        //ip和端口号
        connector.setDefaultRemoteAddress(tcpAddress); // 设置远程服务器地址
        connector.getSessionConfig().setKeepAlive(true);

        // 创建连接语句
        try {
            connectFuture = connector.connect(tcpAddress);
            //等待连接创建成功
            connectFuture.awaitUninterruptibly();
            // If the attempt failed, for example after the 10 s connect timeout, getSession
            // throws, and the catch schedules a retry.
            ioSession = connectFuture.getSession(); //获取会话
        } catch (Exception e) {
            //重新连接
            reconnectTime();
        }
    }


    public void close(){
        // Set first: sessionClosed fires on MINA's thread while this method still runs.
        isClose = true;
        // A retry still waiting would connect again after this close.
        if (reconnectTimer != null) {
            reconnectTimer.cancel();
        }
        if(ioSession != null && ioSession.isConnected()){
            ioSession.closeNow();
        }
        if (null != connector && !connector.isDisposed()) {
            connector.dispose();
        }
        if(null != connectFuture && connectFuture.isConnected()){
            connectFuture = null;
        }
    }

    /**
     * Its callbacks run on MINA's I/O threads, not on the thread that called connect or
     * postTheroryInfo.
     */
    public class ClientSessionHandler extends IoHandlerAdapter {
        @Override
        public void sessionCreated(IoSession session) throws Exception {
            super.sessionCreated(session);
            // A new session resets the back-off, so later drops start again at a 1 s wait, and
            // the count of unanswered heartbeats.
            reconnectCount = 0;
            mKeepAliveCnt = 0;
            TheoryManager.getInstance().isSeverConnect = true;
            Log.e(ClientSessionHandler.class.getSimpleName(), "服务器与客户端创建连接..."  );
        }

        @Override
        public void sessionOpened(IoSession session) throws Exception {
            super.sessionOpened(session);
            Log.e(ClientSessionHandler.class.getSimpleName(), "服务器与客户端连接打开..."  );
            // Success is reported here rather than in connect, so a retried connect also reaches
            // the same listener.
            reconnectTempListener.onCompleteListener(true);
        }

        @Override
        public void sessionClosed(IoSession session) throws Exception {
            super.sessionClosed(session);
            Log.e(ClientSessionHandler.class.getSimpleName(), "服务器与客户端连接关闭...");
            if(isClose) return;
            reconnectTime();
        }

        @Override
        public void exceptionCaught(IoSession session, Throwable cause)
                throws Exception {
            super.exceptionCaught(session, cause);
            // Only marks the server as down; a retry comes from sessionClosed if the session then
            // closes.
            TheoryManager.getInstance().isSeverConnect = false;
            Log.e(ClientSessionHandler.class.getSimpleName(), "服务器发送异常..." + cause.toString()  );
        }

        @Override
        public void messageReceived(IoSession session, Object message)
                throws Exception {
            super.messageReceived(session, message);

            // Both kinds of answer are parsed as UniversalResponse; the sub-command tells them
            // apart.
            RiPacket packet = new RiPacket();
            byte[] array = (byte[])message;
            packet.setBody(new UniversalResponse());
            packet.from(array);
            UniversalResponse ur = (UniversalResponse) packet.getBody();

            // 0x10 and 0x11 are 16 and 17, the command bytes of the lesson and heartbeat packets,
            // so this branch answers a lesson and the next one a heartbeat.
            if(ur.getZxl() == (byte)0x10) {
                String code = Short.toString(ur.getResult());
                // The checksum is matched against the code postTheroryInfo stored on the record: a
                // packet whose XOR is 37 leaves code "37", and a reply carrying 37 deletes that
                // record.
                String checksum = Short.toString(ur.getBwjyh());
                tSPManager.deleteTheoryInfo(TheoryManager.getInstance().mContext,checksum);
                tResultComplete.onCompleteListener(code);
            }else if(ur.getZxl() == (byte)0x11){
                mKeepAliveCnt = 0;
            }

            Log.e(ClientSessionHandler.class.getSimpleName(), "客户端接受消息成功...");
        }

        @Override
        public void messageSent(IoSession session, Object message) throws Exception {
            super.messageSent(session, message);
            // Only a lesson packet (command 16) saves the model sent last. A heartbeat would write
            // back a model whose record has moved on, for example to HTTPSEND.
            if (message instanceof IoBuffer && ((IoBuffer) message).get(0) == (byte) 16) {
                tSPManager.updateTheoryInfo(TheoryManager.getInstance().mContext,tCurrentModel);
            }
            Log.e(ClientSessionHandler.class.getSimpleName(), "客户端发送消息成功..." + message.toString());
        }

        @Override
        public void sessionIdle(IoSession session, IdleStatus status)
                throws Exception {
            super.sessionIdle(session, status);
            // 用这个可以实现心跳的功能
            Log.e(ClientSessionHandler.class.getSimpleName(),
                    "-------客户端闲置-------" + "发送心跳数据");

            // Sent before counting, so the count covers heartbeats already out without a reply.
            instance.sendHeartBeat();

            mKeepAliveCnt++;
            // Heartbeats go out every idle period (10 s) and only a 0x11 reply or a new session
            // resets the count, so the sixth unanswered one (about 60 s) closes the link on
            // purpose.
            if(mKeepAliveCnt > HEATBEAT_LOST_MAX_CNT){
                /**
                 * 主动和服务器保持断开
                 */
                instance.close();
            }
        }
    }

    interface CompleteListener {
        void onCompleteListener(boolean result);
    }
    public interface ReciveCompleteListener {
        void onCompleteListener(String result);
    }



    /**
     * Returns quietly if no session was ever made. If the session is down, it starts a reconnect
     * and returns, and the records wait for a later call. Records still marked NONEPOST are sent;
     * every other record, including ones sent earlier and still unanswered, is marked WAITHTTP.
     */
    public void postTheroryInfo() {
        if(ioSession == null) return;
        if (!ioSession.isConnected()) {
            connect(reconnectTempListener);
            return;
        }

        List<XLSPManager.XLSPModel> array = TheoryManager.getInstance().tSPManager.getTheoryInfo(TheoryManager.getInstance().mContext);
        List<XLSPManager.XLSPModel> waitingRecords = new ArrayList<>();
        for (XLSPManager.XLSPModel mo : array) {
            if(Objects.equals(mo.code, XLSPManager.NONEPOST)){
                RiPacket packet = new RiPacket();

                packet.setCommand((byte) 16);
                LessionRequest body = new LessionRequest();
                try {
                    // Parsing only tests that tSJH is valid hexadecimal; if it is not, the stored
                    // remote mobile number is used, or "" when none is stored.
                    new BigInteger(mo.tSJH,16);
                    body.setNumber(mo.tSJH);
                }catch (Exception e){
                    body.setNumber(SPManager.getString(mContext, Constants.SP_KEY_REMOTE_MOBILE, ""));
                }

                body.setPersonNumber(mo.tSFZH.getBytes());
                // tKTBH and start must be decimal numbers; a NumberFormatException here leaves the
                // method, and records later in the list stay unsent.
                body.setLessionNumber(Long.valueOf(mo.tKTBH));
                // start holds epoch milliseconds, which are formatted with DateTimePattern and
                // parsed back into a GpsTime.
                body.setGpstime(GpsTime.parse(DateUtil.generateDateString(new Date(Long.valueOf(mo.start)),DateUtil.DateTimePattern )));
                body.setLessionCode(BytesUtil.str2Bcd(mo.tKCBM));
                // The size is the UTF-8 byte count, not the character count: a two-character
                // Chinese title gives 6.
                body.setLearnContentSize((short)mo.tTITLE.getBytes(Charsets.UTF8).length);
                body.setLearnContent(mo.tTITLE);
                body.setToken(LUser.getLUser(mContext).getAccessToken());

                packet.setBody(body);
                byte[] learnBytes = packet.array();

                // The buffer is sized to the packet and then flipped, so position 0 to the limit
                // is exactly the bytes to send.
                final IoBuffer buffer = IoBuffer.allocate(learnBytes.length);
                buffer.setAutoExpand(true);
                buffer.put(learnBytes);
                buffer.flip();
                // The record's code becomes the packet's XOR value, so it no longer equals
                // NONEPOST. It is kept before the write, because the answer that deletes the
                // record by this code may come back at once.
                mo.code = Short.toString(RiUtil.getXor(learnBytes));
                tCurrentModel = mo;
                tSPManager.updateTheoryInfo(TheoryManager.getInstance().mContext, mo);
                ioSession.write(buffer);
            }else{
                mo.code = XLSPManager.WAITHTTP;
                tSPManager.updateTheoryInfo(TheoryManager.getInstance().mContext,mo);
                waitingRecords.add(mo);
            }
        }


        // With five or more records waiting, the minute-period upload under the key "xxz" is tried
        // instead, and only a failure is reported.
        if(waitingRecords.size() >= 5){
            TheoryManager.getInstance().putMinutePeriod(success -> {
                if(!success){
                    tResultComplete.onCompleteListener("-1");
                }
            }, "xxz");
        }

    }

    /**
     * 心跳连接,发送心跳
     */
    private void sendHeartBeat(){
        if(ioSession == null) return;
        // The same guard as postTheroryInfo: when the link is down this reconnects instead of
        // sending, and the idle count still grows.
        if (!ioSession.isConnected()) {
            connect(reconnectTempListener);
            return;
        }

        RiPacket packet = new RiPacket();
        packet.setCommand((byte) 17);
        BeartBeatRequestBody body = new BeartBeatRequestBody();
        // The heartbeat carries the stored remote mobile number, or "" when none is stored.
        body.setNumber(SPManager.getString(mContext, Constants.SP_KEY_REMOTE_MOBILE, ""));
        packet.setBody(body);

        byte[] heartBeatBytes = packet.array();
        final IoBuffer buffer = IoBuffer.allocate(heartBeatBytes.length);
        buffer.setAutoExpand(true);
        buffer.put(heartBeatBytes);
        buffer.flip();
        ioSession.write(buffer);

    }


    /**
     * Called from connect's catch and from sessionClosed, so a failed attempt and a dropped
     * session share one back-off count.
     */
    private void reconnectTime(){
        // Each retry has its own Timer: the previous one, its retry run or replaced, ends here.
        if (reconnectTimer != null) {
            reconnectTimer.cancel();
        }
        if (reconnectCount >= 0 && reconnectCount <= maxReconnectCount) {
            Log.e(ClientSessionHandler.class.getSimpleName(),"sessionDestroyed - reconnect--" + reconnectCount);
            // Back-off doubles with each try: counts 0 to 3 wait 1, 2, 4 and 8 seconds. Once the
            // count passes maxReconnectCount the count resets to 0, the connection is
            // marked down and the listener gets false.
            int time = (int)Math.pow(2, reconnectCount);
            reconnectTimer = new Timer();
            reconnectTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    XLTCPRequestManager.this.connect(reconnectTempListener);
                }
            }, time * 1000);
            reconnectCount++;
        }else{
            // Gives up after the fourth retry; the reset count lets a later connect start again
            // from a 1 s wait.
            reconnectTimer = null;
            reconnectCount = 0;
            TheoryManager.getInstance().isSeverConnect = false;
            Log.e(ClientSessionHandler.class.getSimpleName(),"TCP链接访问失败");
            reconnectTempListener.onCompleteListener(false);
        }

    }

}
