/*
 * Client and server bindings for one bidirectional streaming gRPC method, where `GrpcClientData`
 * messages go to the server and `GrpcServerData` messages come back. The method descriptor and the
 * service descriptor are each built lazily on first use, then shared through volatile static
 * fields. On the client side, a stub made by `newStub` opens the call on a `Channel` and hands
 * back an observer for sending requests. On the server side, a subclass of `RenteRenImplBase`
 * overrides `renteRenStream`. `bindService` then routes incoming calls through `MethodHandlers`,
 * which picks the handler by method id.
 */
package com.dorsazo.grpclib;

import io.grpc.BindableService;
import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.MethodDescriptor;
import io.grpc.ServerServiceDefinition;
import io.grpc.ServiceDescriptor;
import io.grpc.protobuf.lite.ProtoLiteUtils;
import io.grpc.stub.AbstractAsyncStub;
import io.grpc.stub.AbstractBlockingStub;
import io.grpc.stub.AbstractFutureStub;
import io.grpc.stub.AbstractStub;
import io.grpc.stub.ClientCalls;
import io.grpc.stub.ServerCalls;
import io.grpc.stub.StreamObserver;
import io.grpc.stub.annotations.RpcMethod;

public final class RenteRenGrpc {

  private RenteRenGrpc() {}

  /**
   * Must match the proto package and service; it forms the full wire name
   * "oksocket.RenteRen/RenteRenStream".
   */
  public static final String SERVICE_NAME = "oksocket.RenteRen";

  // Static method descriptors that strictly reflect the proto.
  private static volatile MethodDescriptor<GrpcClientData,
      GrpcServerData> getRenteRenStreamMethod;

  @RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "RenteRenStream",
      requestType = GrpcClientData.class,
      responseType = GrpcServerData.class,
      methodType = MethodDescriptor.MethodType.BIDI_STREAMING)
  public static MethodDescriptor<GrpcClientData,
      GrpcServerData> getRenteRenStreamMethod() {
    // Reads the volatile field into a local once, so the fast path costs a single volatile read.
    // After the first build, every caller gets the same descriptor instance.
    MethodDescriptor<GrpcClientData, GrpcServerData> getRenteRenStreamMethod;
    if ((getRenteRenStreamMethod = RenteRenGrpc.getRenteRenStreamMethod) == null) {
      // The second check inside the class lock means only one thread builds the descriptor; a
      // thread that loses the race reuses the stored one.
      synchronized (RenteRenGrpc.class) {
        if ((getRenteRenStreamMethod = RenteRenGrpc.getRenteRenStreamMethod) == null) {
          // The lite marshallers parse incoming bytes through each type's default instance. This
          // is why both message classes must have their default instances ready before the first
          // call.
          RenteRenGrpc.getRenteRenStreamMethod = getRenteRenStreamMethod =
              MethodDescriptor.<GrpcClientData, GrpcServerData>newBuilder()
              .setType(MethodDescriptor.MethodType.BIDI_STREAMING)
              .setFullMethodName(MethodDescriptor.generateFullMethodName(SERVICE_NAME, "RenteRenStream"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(ProtoLiteUtils.marshaller(
                  GrpcClientData.getDefaultInstance()))
              .setResponseMarshaller(ProtoLiteUtils.marshaller(
                  GrpcServerData.getDefaultInstance()))
              .build();
        }
      }
    }
    return getRenteRenStreamMethod;
  }

  /**
   * Creates a new async stub that supports all call types for the service
   */
  public static RenteRenStub newStub(Channel channel) {
    // `AbstractAsyncStub` uses the factory to create the first stub. The stub's own `build` later
    // derives copies with changed call options.
    return AbstractAsyncStub.newStub(
        new AbstractStub.StubFactory<RenteRenStub>() {
          @Override
          public RenteRenStub newStub(Channel channel, CallOptions options) {
            return new RenteRenStub(channel, options);
          }
        }, channel);
  }

  /**
   * Creates a new blocking-style stub that supports unary and streaming output calls on the service
   */
  public static RenteRenBlockingStub newBlockingStub(
      Channel channel) {
    // Same factory pattern as `newStub`, but for the blocking stub type.
    return AbstractBlockingStub.newStub(
        new AbstractStub.StubFactory<RenteRenBlockingStub>() {
          @Override
          public RenteRenBlockingStub newStub(Channel channel, CallOptions options) {
            return new RenteRenBlockingStub(channel, options);
          }
        }, channel);
  }

  /**
   * Creates a new ListenableFuture-style stub that supports unary calls on the service
   */
  public static RenteRenFutureStub newFutureStub(
      Channel channel) {
    // Same factory pattern as `newStub`, but for the future stub type.
    return AbstractFutureStub.newStub(
        new AbstractStub.StubFactory<RenteRenFutureStub>() {
          @Override
          public RenteRenFutureStub newStub(Channel channel, CallOptions options) {
            return new RenteRenFutureStub(channel, options);
          }
        }, channel);
  }

  public static abstract class RenteRenImplBase implements BindableService {

    /**
     * <code>rpc RenteRenStream(stream .oksocket.GrpcClientData) returns (stream .oksocket.GrpcServerData);</code>
     */
    public StreamObserver<GrpcClientData> renteRenStream(
        StreamObserver<GrpcServerData> responseObserver) {
      // Unless a subclass overrides this, every stream is answered with an UNIMPLEMENTED status.
      // The returned observer then ignores whatever the client sends.
      return ServerCalls.asyncUnimplementedStreamingCall(getRenteRenStreamMethod(), responseObserver);
    }

    @Override public final ServerServiceDefinition bindService() {
      // Pairs the descriptor with a handler that carries `METHODID_POS_MENU_STREAM`. That id is
      // what lets `MethodHandlers.invoke` dispatch back to this object's `renteRenStream`.
      return ServerServiceDefinition.builder(getServiceDescriptor())
          .addMethod(
            getRenteRenStreamMethod(),
            ServerCalls.asyncBidiStreamingCall(
              new MethodHandlers<
                GrpcClientData,
                GrpcServerData>(
                  this, METHODID_POS_MENU_STREAM)))
          .build();
    }
  }

  public static final class RenteRenStub extends AbstractAsyncStub<RenteRenStub> {
    private RenteRenStub(
        Channel channel, CallOptions callOptions) {
      super(channel, callOptions);
    }

    /**
     * `AbstractStub` calls this whenever options change, for example through `withDeadline`. It
     * returns a new stub on the same channel, and the original is left unchanged.
     */
    @Override
    protected RenteRenStub build(
        Channel channel, CallOptions callOptions) {
      return new RenteRenStub(channel, callOptions);
    }

    /**
     * <code>rpc RenteRenStream(stream .oksocket.GrpcClientData) returns (stream .oksocket.GrpcServerData);</code>
     */
    public StreamObserver<GrpcClientData> renteRenStream(
        StreamObserver<GrpcServerData> responseObserver) {
      // Starts the call right away and returns the request observer. The caller sends with
      // `onNext` and ends its side with `onCompleted`, while server replies arrive on
      // `responseObserver`.
      return ClientCalls.asyncBidiStreamingCall(
          getChannel().newCall(getRenteRenStreamMethod(), getCallOptions()), responseObserver);
    }
  }

  /**
   * Holds only a channel and call options. No RPC method is exposed here, because the service's
   * one method is bidirectional streaming.
   */
  public static final class RenteRenBlockingStub extends AbstractBlockingStub<RenteRenBlockingStub> {
    private RenteRenBlockingStub(
        Channel channel, CallOptions callOptions) {
      super(channel, callOptions);
    }

    @Override
    protected RenteRenBlockingStub build(
        Channel channel, CallOptions callOptions) {
      return new RenteRenBlockingStub(channel, callOptions);
    }
  }

  /**
   * Like the blocking stub, this carries a channel and options but exposes no RPC method.
   */
  public static final class RenteRenFutureStub extends AbstractFutureStub<RenteRenFutureStub> {
    private RenteRenFutureStub(
        Channel channel, CallOptions callOptions) {
      super(channel, callOptions);
    }

    @Override
    protected RenteRenFutureStub build(
        Channel channel, CallOptions callOptions) {
      return new RenteRenFutureStub(channel, callOptions);
    }
  }

  /**
   * The value only has to match the case label in `MethodHandlers.invoke`. `bindService` passes it
   * in so the handler knows which service method to call.
   */
  private static final int METHODID_POS_MENU_STREAM = 0;

  /**
   * Implements all four server handler interfaces so that one class can back any method kind.
   * `bindService` registers it only as a bidirectional streaming handler.
   */
  private static final class MethodHandlers<Req, Resp> implements
      ServerCalls.UnaryMethod<Req, Resp>,
      ServerCalls.ServerStreamingMethod<Req, Resp>,
      ServerCalls.ClientStreamingMethod<Req, Resp>,
      ServerCalls.BidiStreamingMethod<Req, Resp> {
    private final RenteRenImplBase serviceImpl;
    private final int methodId;

    MethodHandlers(RenteRenImplBase serviceImpl, int methodId) {
      this.serviceImpl = serviceImpl;
      this.methodId = methodId;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void invoke(Req request, StreamObserver<Resp> responseObserver) {
      // Only the streaming `invoke` is registered, so this single-request form is never reached.
      throw new AssertionError();
    }

    @Override
    @SuppressWarnings("unchecked")
    public StreamObserver<Req> invoke(StreamObserver<Resp> responseObserver) {
      // Maps the stored id back to the service method. The casts hold because id 0 is bound only
      // to `GrpcClientData` and `GrpcServerData`.
      switch (methodId) {
        case METHODID_POS_MENU_STREAM:
          return (StreamObserver<Req>) serviceImpl.renteRenStream(
              (StreamObserver<GrpcServerData>) responseObserver);
        default:
          // Reached only for an id that `bindService` never registers.
          throw new AssertionError();
      }
    }
  }

  private static volatile ServiceDescriptor serviceDescriptor;

  /**
   * Uses the same volatile double-checked pattern as the method descriptor. The call to
   * `getRenteRenStreamMethod` inside the lock re-enters the same class monitor, so it cannot
   * deadlock.
   */
  public static ServiceDescriptor getServiceDescriptor() {
    ServiceDescriptor result = serviceDescriptor;
    if (result == null) {
      synchronized (RenteRenGrpc.class) {
        result = serviceDescriptor;
        if (result == null) {
          serviceDescriptor = result = ServiceDescriptor.newBuilder(SERVICE_NAME)
              .addMethod(getRenteRenStreamMethod())
              .build();
        }
      }
    }
    return result;
  }
}
