package com.dorsazo.grpclib;

import android.text.TextUtils;
import android.util.Log;

import io.grpc.ForwardingServerCallListener;
import io.grpc.Grpc;
import io.grpc.Metadata;
import io.grpc.Server;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;
import io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.ServerCallStreamObserver;
import io.grpc.stub.StreamObserver;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class GRPCServer {
    private static GRPCServer instance;
    private final String TAG = "GRPCServer";
    private Runnable mStartTask;
    private int mPort = 25056;
    private final String mHost = "0.0.0.0";
    private GrpcServerListener grpcServerListener;
    /**
     * Static and synchronized, and shared across restarts. Because each add first removes the same
     * string, an IP appears at most once.
     */
    private static final List<String> clientIPs = Collections.synchronizedList(new ArrayList<String>());
    private Server mServer;
    /**
     * Volatile, so a start or stop on one thread is seen by callbacks on gRPC threads.
     */
    private volatile boolean isRunning = false;

    //=======================  interface  ========================
    public interface GrpcServerListener {
        void onNewClientMsg(StreamObserver<GrpcServerData> observer, String request);

        void onClientStateChanged(StreamObserver<GrpcServerData> observer);

        void onClientList(List<String> clientIps);

        void onServerStateChanged(boolean isStart);

        void onServerError(Throwable throwable);
    }

    /**
     * Keepalive settings: the server pings an idle client every 10 s and drops it if no ack
     * arrives within 5 s. Clients may ping as often as every 5 s, even with no open call. On any
     * failure it reports false and the error, shuts down a half-built server, and leaves mServer
     * null, which start reads as not running.
     */
    private void StartTask() {
        try {
            GRPCServiceImpl serviceImpl = new GRPCServiceImpl();
            GrpcInterceptor interceptor = new GrpcInterceptor();

            mServer = NettyServerBuilder.forAddress(new InetSocketAddress(mHost, mPort))
                    .permitKeepAliveWithoutCalls(true)
                    .keepAliveTime(10, TimeUnit.SECONDS)
                    .keepAliveTimeout(5, TimeUnit.SECONDS)
                    .permitKeepAliveTime(5, TimeUnit.SECONDS)
                    .addService(serviceImpl)
                    .intercept(interceptor)
                    .build();
            mServer.start();
            if (grpcServerListener != null) {
                grpcServerListener.onServerStateChanged(true);
            }
        } catch (Exception e) {
            Log.e(TAG, "StartTask: ", e);
            if (grpcServerListener != null) {
                grpcServerListener.onServerStateChanged(false);
                grpcServerListener.onServerError(e);
            }
            if (mServer != null) {
                mServer.shutdownNow();
            }
            mServer = null;
        }
    }

    private GRPCServer() {

    }

    /**
     * Creates the instance lazily under the class lock; the first check skips locking once it
     * exists.
     */
    public static GRPCServer get() {
        if (instance != null) {
            return instance;
        }
        synchronized (GRPCServer.class) {
            if (instance == null) {
                instance = new GRPCServer();
            }
        }
        return instance;
    }

    /**
     * Each client stream gets its own observer, which forwards incoming messages to the listener.
     */
    class GRPCServiceImpl extends RenteRenGrpc.RenteRenImplBase {
        private final String TAG = "GRPCServiceImpl";

        @Override
        public StreamObserver<GrpcClientData> renteRenStream(final StreamObserver<GrpcServerData> responseObserver) {

            Log.d(TAG, "renteRenStream ~  addClient : " + responseObserver);

            // The cast gives access to the stream's cancellation state and cancel handler.
            final ServerCallStreamObserver<GrpcServerData> serverCallStreamObserver =
                    (ServerCallStreamObserver<GrpcServerData>) responseObserver;
            StreamObserver<GrpcClientData> clientObserver = new StreamObserver<GrpcClientData>() {
                @Override
                public void onNext(GrpcClientData GrpcClientData) {
                    String request = null;

                    if (GrpcClientData == null) {
                        return;
                    }
                    request = GrpcClientData.getMessage();
                    // Messages that arrive after the client has cancelled are dropped, not
                    // forwarded.
                    if (serverCallStreamObserver.isCancelled()) {
                        Log.w(TAG, "renteRenStream ~  onNext() serverCallStreamObserver.isCancelled()");
                        return;
                    }

                    if (grpcServerListener != null) {
                        // The response observer is passed so the listener can reply on the same
                        // stream; it also identifies the client in onClientStateChanged.
                        grpcServerListener.onNewClientMsg(responseObserver, request);
                    }

                }

                @Override
                public void onError(Throwable t) {
                    t.printStackTrace();
                    if (grpcServerListener != null) {
                        grpcServerListener.onClientStateChanged(responseObserver);
                        grpcServerListener.onServerError(t);
                    }
                }

                @Override
                public void onCompleted() {
                    Log.d(TAG, "bothFlowStream onCompleted.");
                    if (grpcServerListener != null) {
                        grpcServerListener.onClientStateChanged(responseObserver);
                    }
                }
            };
            // Only logs. Removing the IP on cancel is done by the interceptor's onCancel.
            serverCallStreamObserver.setOnCancelHandler(() -> {
                Log.d(TAG, "renteRenStream ~  serverCallStreamObserver -> OnCancelHandler");
                serverCallStreamObserver.isReady();
            });
            return clientObserver;
        }
    }

    public class GrpcInterceptor implements ServerInterceptor {
        /**
         * Returns null when the transport address is not an InetSocketAddress; both notify methods
         * skip empty or null IPs.
         */
        private <ReqT, RespT> String getClientIp(ServerCall<ReqT, RespT> serverCall) {
            SocketAddress address = serverCall.getAttributes().get(Grpc.TRANSPORT_ATTR_REMOTE_ADDR);
            String clientIp = null;
            if (address instanceof InetSocketAddress) {
                InetSocketAddress socketAddress = (InetSocketAddress) address;
                clientIp = (socketAddress).getAddress().getHostAddress();
            }
            return clientIp;
        }

        private void notifyAddClientList(String clientIp) {
            if (!TextUtils.isEmpty(clientIp)) {
                synchronized (clientIPs) {
                    // Remove-then-add moves an existing IP to the end, so [a, b] plus a gives [b,
                    // a].
                    clientIPs.remove(clientIp);
                    clientIPs.add(clientIp);
                }
                // Past 40 addresses the server is restarted, which clears the list. In that
                // branch, onClientList is not called; the listener instead gets
                // onServerStateChanged from stop and start.
                if (clientIPs.size() > 40) {
                    GRPCServer.this.restart();
                } else
                    if (grpcServerListener != null) {
                        grpcServerListener.onClientList(clientIPs);
                    }
            }
        }

        private void notifyRemoveClientList(String clientIp) {
            if (!TextUtils.isEmpty(clientIp)) {
                synchronized (clientIPs) {
                    clientIPs.remove(clientIp);
                }
                if (grpcServerListener != null) {
                    grpcServerListener.onClientList(clientIPs);
                }
            }
        }

        /**
         * Runs for every call, so each new stream records its peer's IP before the service handler
         * starts.
         */
        @Override
        public <ReqT, RespT> ServerCall.Listener<ReqT> interceptCall(ServerCall<ReqT, RespT> call, Metadata headers, ServerCallHandler<ReqT, RespT> next) {
            String clientIp = getClientIp(call);
            notifyAddClientList(clientIp);

            // Wraps the handler's listener so that a cancel or completion first runs the normal
            // handling and then drops the IP.
            return new ForwardingServerCallListener.SimpleForwardingServerCallListener<ReqT>(next.startCall(call, headers)) {
                @Override
                public void onCancel() {
                    super.onCancel();

                    String clientIp = getClientIp(call);
                    notifyRemoveClientList(clientIp);
                }

                @Override
                public void onComplete() {
                    super.onComplete();
                    String clientIp = getClientIp(call);
                    notifyRemoveClientList(clientIp);
                }
            };
        }
    }

    /**
     * stop runs first, so start's isRunning guard lets the new server be built.
     */
    private void restart() {

        stop();

        start();
    }

    public void initPort(int port) {
        mPort = port;
    }

    public void setGrpcServerListener(GrpcServerListener grpcServerListener) {
        this.grpcServerListener = grpcServerListener;
    }

    /**
     * isRunning is set before building, so a second start during the build returns early.
     * Afterwards it is true only if StartTask left a server in mServer.
     */
    public void start() {
        if (isRunning) {
            return;
        }
        isRunning = true;
        clientIPs.clear();
        StartTask();
        isRunning = mServer != null;
    }

    /**
     * Always reports false to the listener, even when no server was running; shutdownNow also
     * cancels open calls.
     */
    public void stop() {

        isRunning = false;
        clientIPs.clear();
        if (mServer != null) {
            mServer.shutdownNow();
        }
        mServer = null;
        if (grpcServerListener != null) {
            grpcServerListener.onServerStateChanged(false);
        }
        mStartTask = null;
    }
}
