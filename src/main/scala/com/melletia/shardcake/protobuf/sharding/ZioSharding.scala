/*
 * Defines the server and client plumbing for a seven-RPC sharding service on ZIO and gRPC: four
 * unary calls, one client-streaming call, one server-streaming call and one bidirectional call. On
 * the server side, an implementation that takes no context (ShardingService) is lifted through
 * asGeneric into GShardingService, whose bindable maps each gRPC method descriptor to a ZIO call
 * handler. On the client side, ShardingServiceClientWithResponseMetadata.ServiceStub issues the
 * calls over a channel and routes each one through a ClientTransform that may rewrite its method,
 * call options and metadata. ShardingServiceClient wraps that stub and strips the response
 * metadata. The accessor classes let callers write calls against the ZIO environment, applying
 * their own transforms to whichever client the environment supplies.
 */
package com.melletia.shardcake.protobuf.sharding

object ZioSharding {

  /**
   * Server contract with a per-call context and a typed error. Context is contravariant, so an
   * implementation that accepts a wider context can serve a narrower one; Error is covariant. The
   * alias self lets transform reach these methods from inside the anonymous wrapper it builds.
   */
  trait GShardingService[-Context, +Error] extends scalapb.zio_grpc.GenericGeneratedService[Context, Error, GShardingService] { self =>
    def assignShards(request: AssignShardsRequest, context: Context): zio.IO[Error, AssignShardsResponse]
    
    def unassignShards(request: UnassignShardsRequest, context: Context): zio.IO[Error, UnassignShardsResponse]
    
    def send(request: SendRequest, context: Context): zio.IO[Error, SendResponse]
    
    /**
     * Client-streaming: the incoming request stream can fail with a gRPC StatusException, and the
     * handler reduces it to a single response.
     */
    def sendStream(request: zio.stream.Stream[io.grpc.StatusException, SendRequest], context: Context): zio.IO[Error, SendResponse]
    
    /**
     * Server-streaming: one request fans out into a stream of responses, each of which can fail
     * with Error.
     */
    def sendAndReceiveStream(request: SendRequest, context: Context): zio.stream.Stream[Error, SendResponse]
    
    /**
     * Bidirectional: a request stream in and a response stream out, both open at the same time.
     */
    def sendStreamAndReceiveStream(request: zio.stream.Stream[io.grpc.StatusException, SendRequest], context: Context): zio.stream.Stream[Error, SendResponse]
    
    def pingShards(request: PingShardsRequest, context: Context): zio.IO[Error, PingShardsResponse]
    
    /**
     * Builds a wrapper whose methods each delegate to self through f. f.effect adapts methods that
     * return one value and f.stream adapts those that return a stream; in both cases f turns a
     * function of the old Context into a function of Context1 and maps Error to Error1. Apart from
     * going through f, each request is forwarded unchanged.
     */
    def transform[Context1, Error1](f: scalapb.zio_grpc.GTransform[Context, Error, Context1, Error1]): GShardingService[Context1, Error1] = 
      new GShardingService[Context1, Error1] {
        def assignShards(request: AssignShardsRequest, context: Context1): zio.IO[Error1, AssignShardsResponse] = f.effect(self.assignShards(request, _))(context)
        def unassignShards(request: UnassignShardsRequest, context: Context1): zio.IO[Error1, UnassignShardsResponse] = f.effect(self.unassignShards(request, _))(context)
        def send(request: SendRequest, context: Context1): zio.IO[Error1, SendResponse] = f.effect(self.send(request, _))(context)
        def sendStream(request: zio.stream.Stream[io.grpc.StatusException, SendRequest], context: Context1): zio.IO[Error1, SendResponse] = f.effect(self.sendStream(request, _))(context)
        // Streaming results must go through f.stream rather than f.effect, because the value is a
        // ZStream and not a single effect.
        def sendAndReceiveStream(request: SendRequest, context: Context1): zio.stream.Stream[Error1, SendResponse] = f.stream(self.sendAndReceiveStream(request, _))(context)
        def sendStreamAndReceiveStream(request: zio.stream.Stream[io.grpc.StatusException, SendRequest], context: Context1): zio.stream.Stream[Error1, SendResponse] = f.stream(self.sendStreamAndReceiveStream(request, _))(context)
        def pingShards(request: PingShardsRequest, context: Context1): zio.IO[Error1, PingShardsResponse] = f.effect(self.pingShards(request, _))(context)
      }
  }
  
  object GShardingService {
    /**
     * Binding is defined only for RequestContext with StatusException, which is the shape the
     * server call handlers pass in. A service with any other context or error must first be
     * transformed to this shape before it can be registered.
     */
    implicit val genericBindable: scalapb.zio_grpc.GenericBindable[GShardingService[scalapb.zio_grpc.RequestContext, io.grpc.StatusException]] = new scalapb.zio_grpc.GenericBindable[GShardingService[scalapb.zio_grpc.RequestContext, io.grpc.StatusException]] {
      def bind(serviceImpl: GShardingService[scalapb.zio_grpc.RequestContext, io.grpc.StatusException]): zio.URIO[Any, io.grpc.ServerServiceDefinition] = for {
        // The runtime is captured once and shared by every handler, so effects can be run when
        // gRPC invokes the handlers from outside ZIO.
        rt <- zio.ZIO.runtime[Any]
      } yield {
        // Each method descriptor is paired with a handler of its own streaming kind:
        // unaryCallHandler for assignShards, unassignShards, send and pingShards;
        // clientStreamingCallHandler for sendStream; serverStreamingCallHandler for
        // sendAndReceiveStream; bidiCallHandler for sendStreamAndReceiveStream. The placeholder
        // form serviceImpl.m(_, _) passes the request and the RequestContext straight through.
        io.grpc.ServerServiceDefinition.builder(ShardingServiceGrpc.SERVICE)
        .addMethod(
          ShardingServiceGrpc.METHOD_ASSIGN_SHARDS,
          scalapb.zio_grpc.server.ZServerCallHandler.unaryCallHandler(rt, serviceImpl.assignShards(_, _))
        )
        .addMethod(
          ShardingServiceGrpc.METHOD_UNASSIGN_SHARDS,
          scalapb.zio_grpc.server.ZServerCallHandler.unaryCallHandler(rt, serviceImpl.unassignShards(_, _))
        )
        .addMethod(
          ShardingServiceGrpc.METHOD_SEND,
          scalapb.zio_grpc.server.ZServerCallHandler.unaryCallHandler(rt, serviceImpl.send(_, _))
        )
        .addMethod(
          ShardingServiceGrpc.METHOD_SEND_STREAM,
          scalapb.zio_grpc.server.ZServerCallHandler.clientStreamingCallHandler(rt, serviceImpl.sendStream(_, _))
        )
        .addMethod(
          ShardingServiceGrpc.METHOD_SEND_AND_RECEIVE_STREAM,
          scalapb.zio_grpc.server.ZServerCallHandler.serverStreamingCallHandler(rt, serviceImpl.sendAndReceiveStream(_, _))
        )
        .addMethod(
          ShardingServiceGrpc.METHOD_SEND_STREAM_AND_RECEIVE_STREAM,
          scalapb.zio_grpc.server.ZServerCallHandler.bidiCallHandler(rt, serviceImpl.sendStreamAndReceiveStream(_, _))
        )
        .addMethod(
          ShardingServiceGrpc.METHOD_PING_SHARDS,
          scalapb.zio_grpc.server.ZServerCallHandler.unaryCallHandler(rt, serviceImpl.pingShards(_, _))
        )
        .build()
      }
    }
  }
  
  /**
   * Variant for implementations that need no call context. The Generic member links it to
   * GShardingService, so it can be handled as the generic form.
   */
  trait ShardingService extends scalapb.zio_grpc.GeneratedService { self =>
    type Generic[-C, +E] = GShardingService[C, E]
    
    def assignShards(request: AssignShardsRequest): zio.IO[io.grpc.StatusException, AssignShardsResponse]
    def unassignShards(request: UnassignShardsRequest): zio.IO[io.grpc.StatusException, UnassignShardsResponse]
    def send(request: SendRequest): zio.IO[io.grpc.StatusException, SendResponse]
    def sendStream(request: zio.stream.Stream[io.grpc.StatusException, SendRequest]): zio.IO[io.grpc.StatusException, SendResponse]
    def sendAndReceiveStream(request: SendRequest): zio.stream.Stream[io.grpc.StatusException, SendResponse]
    def sendStreamAndReceiveStream(request: zio.stream.Stream[io.grpc.StatusException, SendRequest]): zio.stream.Stream[io.grpc.StatusException, SendResponse]
    def pingShards(request: PingShardsRequest): zio.IO[io.grpc.StatusException, PingShardsResponse]
    
    /**
     * The wrapper ignores its context, typed Any, and forwards only the request. Because Context
     * is contravariant, the result also fits any narrower context, including RequestContext.
     */
    override def asGeneric: GShardingService[Any, io.grpc.StatusException] = new GShardingService[Any, io.grpc.StatusException] {
      def assignShards(request: AssignShardsRequest, context: Any): zio.IO[io.grpc.StatusException, AssignShardsResponse] = self.assignShards(request)
      def unassignShards(request: UnassignShardsRequest, context: Any): zio.IO[io.grpc.StatusException, UnassignShardsResponse] = self.unassignShards(request)
      def send(request: SendRequest, context: Any): zio.IO[io.grpc.StatusException, SendResponse] = self.send(request)
      def sendStream(request: zio.stream.Stream[io.grpc.StatusException, SendRequest], context: Any): zio.IO[io.grpc.StatusException, SendResponse] = self.sendStream(request)
      def sendAndReceiveStream(request: SendRequest, context: Any): zio.stream.Stream[io.grpc.StatusException, SendResponse] = self.sendAndReceiveStream(request)
      def sendStreamAndReceiveStream(request: zio.stream.Stream[io.grpc.StatusException, SendRequest], context: Any): zio.stream.Stream[io.grpc.StatusException, SendResponse] = self.sendStreamAndReceiveStream(request)
      def pingShards(request: PingShardsRequest, context: Any): zio.IO[io.grpc.StatusException, PingShardsResponse] = self.pingShards(request)
    }
    
    /**
     * Keeps context Any and error StatusException, as the return type shows, and leaves the
     * request and response types as they are.
     */
    def transform(z: scalapb.zio_grpc.Transform): GShardingService[Any, io.grpc.StatusException] = this.asGeneric.transform(z)
    
    /**
     * Lets a caller change the context to C and the error to E; it is applied to the asGeneric
     * view, so the result is a full GShardingService.
     */
    def transform[C, E](z: scalapb.zio_grpc.GTransform[Any, io.grpc.StatusException, C, E]): GShardingService[C, E] = this.asGeneric.transform[C, E](z)
  }
  
  object ShardingService {
    /**
     * Registration reuses the generic bindable: asGeneric yields a GShardingService of Any, which
     * by contravariance is accepted where a RequestContext service is expected.
     */
    implicit val genericBindable: scalapb.zio_grpc.GenericBindable[ShardingService] = new scalapb.zio_grpc.GenericBindable[ShardingService] {
      def bind(serviceImpl: ShardingService): zio.URIO[Any, io.grpc.ServerServiceDefinition] = GShardingService.genericBindable.bind(serviceImpl.asGeneric)
    }
  }
  
  /**
   * Shorthand for the shape the server bindable accepts directly.
   */
  type RCShardingService = GShardingService[scalapb.zio_grpc.RequestContext, io.grpc.StatusException]
  type ZShardingService[Context] = GShardingService[Context, io.grpc.StatusException]
  
  /**
   * Holds one ClientTransform, the identity by default, and applies it afresh on every call to
   * whichever ShardingServiceClient the environment holds. An effect built here therefore needs
   * that client provided, for example from ShardingServiceClient.live.
   */
  class ShardingServiceAccessors(transforms: scalapb.zio_grpc.ClientTransform = scalapb.zio_grpc.ClientTransform.identity) extends scalapb.zio_grpc.GeneratedClient[ShardingServiceAccessors] {
    /**
     * The call-options mapping and the metadata effect are chained with andThen into a single
     * transform.
     */
    def this(callOptionsFunc: io.grpc.CallOptions => io.grpc.CallOptions, metadataFunc: scalapb.zio_grpc.SafeMetadata => zio.UIO[scalapb.zio_grpc.SafeMetadata]) =
      this(scalapb.zio_grpc.ClientTransform.mapCallOptions(callOptionsFunc).andThen(scalapb.zio_grpc.ClientTransform.mapMetadataZIO(metadataFunc)))
    
    /**
     * serviceWithZIO looks up the client in the environment when the effect runs, not when it is
     * built. The transformed client is rebuilt on each call, so the stored transforms are never
     * kept on the client.
     */
    def assignShards(request: AssignShardsRequest): zio.ZIO[ShardingServiceClient, io.grpc.StatusException, AssignShardsResponse] = zio.ZIO.serviceWithZIO[ShardingServiceClient](_.transform(transforms).assignShards(request))
    def unassignShards(request: UnassignShardsRequest): zio.ZIO[ShardingServiceClient, io.grpc.StatusException, UnassignShardsResponse] = zio.ZIO.serviceWithZIO[ShardingServiceClient](_.transform(transforms).unassignShards(request))
    def send(request: SendRequest): zio.ZIO[ShardingServiceClient, io.grpc.StatusException, SendResponse] = zio.ZIO.serviceWithZIO[ShardingServiceClient](_.transform(transforms).send(request))
    def sendStream(request: zio.stream.Stream[io.grpc.StatusException, SendRequest]): zio.ZIO[ShardingServiceClient, io.grpc.StatusException, SendResponse] = zio.ZIO.serviceWithZIO[ShardingServiceClient](_.transform(transforms).sendStream(request))
    /**
     * The streaming variants use ZStream.serviceWithStream, so the environment requirement appears
     * on the stream and the lookup happens when the stream is run.
     */
    def sendAndReceiveStream(request: SendRequest): zio.stream.ZStream[ShardingServiceClient, io.grpc.StatusException, SendResponse] = zio.stream.ZStream.serviceWithStream[ShardingServiceClient](_.transform(transforms).sendAndReceiveStream(request))
    def sendStreamAndReceiveStream(request: zio.stream.Stream[io.grpc.StatusException, SendRequest]): zio.stream.ZStream[ShardingServiceClient, io.grpc.StatusException, SendResponse] = zio.stream.ZStream.serviceWithStream[ShardingServiceClient](_.transform(transforms).sendStreamAndReceiveStream(request))
    def pingShards(request: PingShardsRequest): zio.ZIO[ShardingServiceClient, io.grpc.StatusException, PingShardsResponse] = zio.ZIO.serviceWithZIO[ShardingServiceClient](_.transform(transforms).pingShards(request))
    /**
     * Returns a new accessor whose transforms are the current ones chained with t through andThen;
     * this instance is left unchanged.
     */
    override def transform(t: scalapb.zio_grpc.ClientTransform): ShardingServiceAccessors = new ShardingServiceAccessors(transforms.andThen(t))
  }
  
  /**
   * Client that returns bare response messages. withResponseMetadata gives the underlying client,
   * whose results also carry the response metadata.
   */
  trait ShardingServiceClient extends scalapb.zio_grpc.GeneratedClient[ShardingServiceClient] {
    def assignShards(request: AssignShardsRequest): zio.IO[io.grpc.StatusException, AssignShardsResponse]
    def unassignShards(request: UnassignShardsRequest): zio.IO[io.grpc.StatusException, UnassignShardsResponse]
    def send(request: SendRequest): zio.IO[io.grpc.StatusException, SendResponse]
    def sendStream(request: zio.stream.Stream[io.grpc.StatusException, SendRequest]): zio.IO[io.grpc.StatusException, SendResponse]
    def sendAndReceiveStream(request: SendRequest): zio.stream.Stream[io.grpc.StatusException, SendResponse]
    def sendStreamAndReceiveStream(request: zio.stream.Stream[io.grpc.StatusException, SendRequest]): zio.stream.Stream[io.grpc.StatusException, SendResponse]
    def pingShards(request: PingShardsRequest): zio.IO[io.grpc.StatusException, PingShardsResponse]
    def withResponseMetadata: ShardingServiceClientWithResponseMetadata
  }
  
  /**
   * Extending the accessors with the default identity transform lets
   * ShardingServiceClient.send(req) and the other calls be used directly as effects that need a
   * client in the environment.
   */
  object ShardingServiceClient extends ShardingServiceAccessors {
    /**
     * Adapter over the metadata-returning client. Single-result calls map each ResponseContext to
     * its response field. Streaming calls keep only Message frames, so every other kind of frame
     * is dropped.
     */
    private class ServiceStub(underlying: ShardingServiceClientWithResponseMetadata) extends ShardingServiceClient {
      def assignShards(request: AssignShardsRequest): zio.IO[io.grpc.StatusException, AssignShardsResponse] = underlying.assignShards(request).map(_.response)
      def unassignShards(request: UnassignShardsRequest): zio.IO[io.grpc.StatusException, UnassignShardsResponse] = underlying.unassignShards(request).map(_.response)
      def send(request: SendRequest): zio.IO[io.grpc.StatusException, SendResponse] = underlying.send(request).map(_.response)
      def sendStream(request: zio.stream.Stream[io.grpc.StatusException, SendRequest]): zio.IO[io.grpc.StatusException, SendResponse] = underlying.sendStream(request).map(_.response)
      /**
       * collect passes through the message of each ResponseFrame.Message and discards any frame of
       * another kind, so only SendResponse values reach the caller.
       */
      def sendAndReceiveStream(request: SendRequest): zio.stream.Stream[io.grpc.StatusException, SendResponse] = underlying.sendAndReceiveStream(request).collect{ case scalapb.zio_grpc.ResponseFrame.Message(message) => message }
      def sendStreamAndReceiveStream(request: zio.stream.Stream[io.grpc.StatusException, SendRequest]): zio.stream.Stream[io.grpc.StatusException, SendResponse] = underlying.sendStreamAndReceiveStream(request).collect{ case scalapb.zio_grpc.ResponseFrame.Message(message) => message }
      def pingShards(request: PingShardsRequest): zio.IO[io.grpc.StatusException, PingShardsResponse] = underlying.pingShards(request).map(_.response)
      def withResponseMetadata: ShardingServiceClientWithResponseMetadata = underlying
      /**
       * Transforms the underlying client and wraps it again, so withResponseMetadata on the result
       * reflects the same transforms.
       */
      override def transform(t: scalapb.zio_grpc.ClientTransform): ShardingServiceClient = new ServiceStub(underlying.transform(t))
    }
    
    /**
     * Creates the metadata-returning client in the caller's Scope and wraps it; the channel is
     * tied to that scope's lifetime.
     */
    def scoped(managedChannel: scalapb.zio_grpc.ZManagedChannel, transforms: scalapb.zio_grpc.ClientTransform): zio.ZIO[zio.Scope, Throwable, ShardingServiceClient] = 
      ShardingServiceClientWithResponseMetadata.scoped(managedChannel, transforms).map(
        client => new ServiceStub(client)
      )
    
    /**
     * Turns the options and metadata into one transform: withCallOptions, then withMetadataZIO,
     * chained by andThen. With the defaults, calls use CallOptions.DEFAULT and metadata from
     * SafeMetadata.make.
     */
    def scoped(managedChannel: scalapb.zio_grpc.ZManagedChannel, options: io.grpc.CallOptions = io.grpc.CallOptions.DEFAULT, metadata: zio.UIO[scalapb.zio_grpc.SafeMetadata] = scalapb.zio_grpc.SafeMetadata.make): zio.ZIO[zio.Scope, Throwable, ShardingServiceClient] = scoped(
      managedChannel,
      scalapb.zio_grpc.ClientTransform.withCallOptions(options).andThen(scalapb.zio_grpc.ClientTransform.withMetadataZIO(metadata))
    )
    
    /**
     * Builds the metadata layer and maps its environment; clientEnv.get pulls out the single
     * client, and the result replaces it with the wrapped stub.
     */
    def live(managedChannel: scalapb.zio_grpc.ZManagedChannel, transforms: scalapb.zio_grpc.ClientTransform): zio.ZLayer[Any, Throwable, ShardingServiceClient] =
      ShardingServiceClientWithResponseMetadata.live(managedChannel, transforms).map(
        clientEnv => zio.ZEnvironment(new ServiceStub(clientEnv.get))
      )
    
    /**
     * Same conversion of options and metadata into a transform as the scoped overload, then
     * delegates to the layer built from that transform.
     */
    def live(managedChannel: scalapb.zio_grpc.ZManagedChannel, options: io.grpc.CallOptions = io.grpc.CallOptions.DEFAULT, metadata: zio.UIO[scalapb.zio_grpc.SafeMetadata] = scalapb.zio_grpc.SafeMetadata.make): zio.ZLayer[Any, Throwable, ShardingServiceClient] = live(
      managedChannel,
      scalapb.zio_grpc.ClientTransform.withCallOptions(options).andThen(scalapb.zio_grpc.ClientTransform.withMetadataZIO(metadata))
    )
  }
  
  /**
   * Client whose single-result calls return a ResponseContext and whose streaming calls return
   * ResponseFrame values, so the caller can read response metadata as well as the messages.
   */
  trait ShardingServiceClientWithResponseMetadata extends scalapb.zio_grpc.GeneratedClient[ShardingServiceClientWithResponseMetadata] {
    def assignShards(request: AssignShardsRequest): zio.IO[io.grpc.StatusException, scalapb.zio_grpc.ResponseContext[AssignShardsResponse]]
    def unassignShards(request: UnassignShardsRequest): zio.IO[io.grpc.StatusException, scalapb.zio_grpc.ResponseContext[UnassignShardsResponse]]
    def send(request: SendRequest): zio.IO[io.grpc.StatusException, scalapb.zio_grpc.ResponseContext[SendResponse]]
    def sendStream(request: zio.stream.Stream[io.grpc.StatusException, SendRequest]): zio.IO[io.grpc.StatusException, scalapb.zio_grpc.ResponseContext[SendResponse]]
    def sendAndReceiveStream(request: SendRequest): zio.stream.Stream[io.grpc.StatusException, scalapb.zio_grpc.ResponseFrame[SendResponse]]
    def sendStreamAndReceiveStream(request: zio.stream.Stream[io.grpc.StatusException, SendRequest]): zio.stream.Stream[io.grpc.StatusException, scalapb.zio_grpc.ResponseFrame[SendResponse]]
    def pingShards(request: PingShardsRequest): zio.IO[io.grpc.StatusException, scalapb.zio_grpc.ResponseContext[PingShardsResponse]]
  }
  
  /**
   * Extending the metadata accessors with the identity transform gives each call as an environment
   * accessor on this companion.
   */
  object ShardingServiceClientWithResponseMetadata extends ShardingServiceWithResponseMetadataAccessors {
    /**
     * A stub holds only a channel and a transform. Each call creates its own SafeMetadata and
     * builds a ClientCallContext from the method descriptor, CallOptions.DEFAULT and that
     * metadata. transforms may then rewrite the context, and the call reads its method, options
     * and metadata from the rewritten context rather than from these starting values.
     */
    private class ServiceStub(channel: scalapb.zio_grpc.ZChannel, transforms: scalapb.zio_grpc.ClientTransform) extends ShardingServiceClientWithResponseMetadata {
      /**
       * The metadata is created inside each call through flatMap, so every invocation gets its own
       * object and none is shared between calls. The asInstanceOf cast restores the concrete
       * request and response types on context.method.
       */
      def assignShards(request: AssignShardsRequest): zio.IO[io.grpc.StatusException, scalapb.zio_grpc.ResponseContext[AssignShardsResponse]] = scalapb.zio_grpc.SafeMetadata.make.flatMap {
        metadata => transforms.effect(context => scalapb.zio_grpc.client.ClientCalls.withMetadata.unaryCall(channel, context.method.asInstanceOf[io.grpc.MethodDescriptor[AssignShardsRequest, AssignShardsResponse]], context.options, context.metadata, request))(scalapb.zio_grpc.ClientCallContext(ShardingServiceGrpc.METHOD_ASSIGN_SHARDS, io.grpc.CallOptions.DEFAULT, metadata))
      }
      def unassignShards(request: UnassignShardsRequest): zio.IO[io.grpc.StatusException, scalapb.zio_grpc.ResponseContext[UnassignShardsResponse]] = scalapb.zio_grpc.SafeMetadata.make.flatMap {
        metadata => transforms.effect(context => scalapb.zio_grpc.client.ClientCalls.withMetadata.unaryCall(channel, context.method.asInstanceOf[io.grpc.MethodDescriptor[UnassignShardsRequest, UnassignShardsResponse]], context.options, context.metadata, request))(scalapb.zio_grpc.ClientCallContext(ShardingServiceGrpc.METHOD_UNASSIGN_SHARDS, io.grpc.CallOptions.DEFAULT, metadata))
      }
      def send(request: SendRequest): zio.IO[io.grpc.StatusException, scalapb.zio_grpc.ResponseContext[SendResponse]] = scalapb.zio_grpc.SafeMetadata.make.flatMap {
        metadata => transforms.effect(context => scalapb.zio_grpc.client.ClientCalls.withMetadata.unaryCall(channel, context.method.asInstanceOf[io.grpc.MethodDescriptor[SendRequest, SendResponse]], context.options, context.metadata, request))(scalapb.zio_grpc.ClientCallContext(ShardingServiceGrpc.METHOD_SEND, io.grpc.CallOptions.DEFAULT, metadata))
      }
      def sendStream(request: zio.stream.Stream[io.grpc.StatusException, SendRequest]): zio.IO[io.grpc.StatusException, scalapb.zio_grpc.ResponseContext[SendResponse]] = scalapb.zio_grpc.SafeMetadata.make.flatMap {
        // Same pattern as the unary calls, but clientStreamingCall sends the request stream over
        // the channel and yields one ResponseContext.
        metadata => transforms.effect(context => scalapb.zio_grpc.client.ClientCalls.withMetadata.clientStreamingCall(channel, context.method.asInstanceOf[io.grpc.MethodDescriptor[SendRequest, SendResponse]], context.options, context.metadata, request))(scalapb.zio_grpc.ClientCallContext(ShardingServiceGrpc.METHOD_SEND_STREAM, io.grpc.CallOptions.DEFAULT, metadata))
      }
      /**
       * The metadata effect is lifted with ZStream.fromZIO and flatMapped, so metadata is created
       * when the stream runs, and transforms.stream adapts the call because the result is a
       * stream.
       */
      def sendAndReceiveStream(request: SendRequest): zio.stream.Stream[io.grpc.StatusException, scalapb.zio_grpc.ResponseFrame[SendResponse]] = zio.stream.ZStream.fromZIO(scalapb.zio_grpc.SafeMetadata.make).flatMap(
        metadata => transforms.stream(context => scalapb.zio_grpc.client.ClientCalls.withMetadata.serverStreamingCall(channel, context.method.asInstanceOf[io.grpc.MethodDescriptor[SendRequest, SendResponse]], context.options, context.metadata, request))(scalapb.zio_grpc.ClientCallContext(ShardingServiceGrpc.METHOD_SEND_AND_RECEIVE_STREAM, io.grpc.CallOptions.DEFAULT, metadata))
      )
      /**
       * Bidirectional counterpart: the request stream and the streamed response frames both pass
       * through bidiCall under the same transformed context.
       */
      def sendStreamAndReceiveStream(request: zio.stream.Stream[io.grpc.StatusException, SendRequest]): zio.stream.Stream[io.grpc.StatusException, scalapb.zio_grpc.ResponseFrame[SendResponse]] = zio.stream.ZStream.fromZIO(scalapb.zio_grpc.SafeMetadata.make).flatMap(
        metadata => transforms.stream(context => scalapb.zio_grpc.client.ClientCalls.withMetadata.bidiCall(channel, context.method.asInstanceOf[io.grpc.MethodDescriptor[SendRequest, SendResponse]], context.options, context.metadata, request))(scalapb.zio_grpc.ClientCallContext(ShardingServiceGrpc.METHOD_SEND_STREAM_AND_RECEIVE_STREAM, io.grpc.CallOptions.DEFAULT, metadata))
      )
      def pingShards(request: PingShardsRequest): zio.IO[io.grpc.StatusException, scalapb.zio_grpc.ResponseContext[PingShardsResponse]] = scalapb.zio_grpc.SafeMetadata.make.flatMap {
        metadata => transforms.effect(context => scalapb.zio_grpc.client.ClientCalls.withMetadata.unaryCall(channel, context.method.asInstanceOf[io.grpc.MethodDescriptor[PingShardsRequest, PingShardsResponse]], context.options, context.metadata, request))(scalapb.zio_grpc.ClientCallContext(ShardingServiceGrpc.METHOD_PING_SHARDS, io.grpc.CallOptions.DEFAULT, metadata))
      }
      /**
       * Builds a new stub on the same channel with t combined through compose; the original stub
       * keeps its own transforms.
       */
      override def transform(t: scalapb.zio_grpc.ClientTransform): ShardingServiceClientWithResponseMetadata = new ServiceStub(channel, transforms.compose(t))
    }
    
    /**
     * managedChannel is a scoped effect, so mapping it ties the channel's release to the caller's
     * Scope. Creating the stub only wraps the channel and does no further work.
     */
    def scoped(managedChannel: scalapb.zio_grpc.ZManagedChannel, transforms: scalapb.zio_grpc.ClientTransform): zio.ZIO[zio.Scope, Throwable, ShardingServiceClientWithResponseMetadata] = 
      managedChannel.map {
        channel => new ServiceStub(channel, transforms)
      }
    
    /**
     * Uses the same default conversion of options and metadata into withCallOptions and
     * withMetadataZIO as the plain client's overloads.
     */
    def scoped(managedChannel: scalapb.zio_grpc.ZManagedChannel, options: io.grpc.CallOptions = io.grpc.CallOptions.DEFAULT, metadata: zio.UIO[scalapb.zio_grpc.SafeMetadata] = scalapb.zio_grpc.SafeMetadata.make): zio.ZIO[zio.Scope, Throwable, ShardingServiceClientWithResponseMetadata] = scoped(
      managedChannel,
      scalapb.zio_grpc.ClientTransform.withCallOptions(options).andThen(scalapb.zio_grpc.ClientTransform.withMetadataZIO(metadata))
    )
    
    /**
     * ZLayer.scoped keeps the channel open for as long as the layer is in use and releases it when
     * the layer's scope closes.
     */
    def live[Context](managedChannel: scalapb.zio_grpc.ZManagedChannel, transforms: scalapb.zio_grpc.ClientTransform): zio.ZLayer[Any, Throwable, ShardingServiceClientWithResponseMetadata] = zio.ZLayer.scoped[Any](scoped(managedChannel, transforms))
    
    /**
     * Layer form of the options-and-metadata overload; the defaults match those of scoped.
     */
    def live[Context](managedChannel: scalapb.zio_grpc.ZManagedChannel, options: io.grpc.CallOptions = io.grpc.CallOptions.DEFAULT, metadata: zio.UIO[scalapb.zio_grpc.SafeMetadata] = scalapb.zio_grpc.SafeMetadata.make): zio.ZLayer[Any, Throwable, ShardingServiceClientWithResponseMetadata] = zio.ZLayer.scoped[Any](scoped(managedChannel, options, metadata))
  }
  
  /**
   * Same environment-accessor scheme as ShardingServiceAccessors, but it looks up the
   * metadata-returning client, so results keep their ResponseContext or ResponseFrame wrapping.
   */
  class ShardingServiceWithResponseMetadataAccessors(transforms: scalapb.zio_grpc.ClientTransform = scalapb.zio_grpc.ClientTransform.identity) extends scalapb.zio_grpc.GeneratedClient[ShardingServiceWithResponseMetadataAccessors] {
    def this(callOptionsFunc: io.grpc.CallOptions => io.grpc.CallOptions, metadataFunc: scalapb.zio_grpc.SafeMetadata => zio.UIO[scalapb.zio_grpc.SafeMetadata]) =
      this(scalapb.zio_grpc.ClientTransform.mapCallOptions(callOptionsFunc).andThen(scalapb.zio_grpc.ClientTransform.mapMetadataZIO(metadataFunc)))
    
    def assignShards(request: AssignShardsRequest): zio.ZIO[ShardingServiceClientWithResponseMetadata, io.grpc.StatusException, scalapb.zio_grpc.ResponseContext[AssignShardsResponse]] = zio.ZIO.serviceWithZIO[ShardingServiceClientWithResponseMetadata](_.transform(transforms).assignShards(request))
    def unassignShards(request: UnassignShardsRequest): zio.ZIO[ShardingServiceClientWithResponseMetadata, io.grpc.StatusException, scalapb.zio_grpc.ResponseContext[UnassignShardsResponse]] = zio.ZIO.serviceWithZIO[ShardingServiceClientWithResponseMetadata](_.transform(transforms).unassignShards(request))
    def send(request: SendRequest): zio.ZIO[ShardingServiceClientWithResponseMetadata, io.grpc.StatusException, scalapb.zio_grpc.ResponseContext[SendResponse]] = zio.ZIO.serviceWithZIO[ShardingServiceClientWithResponseMetadata](_.transform(transforms).send(request))
    def sendStream(request: zio.stream.Stream[io.grpc.StatusException, SendRequest]): zio.ZIO[ShardingServiceClientWithResponseMetadata, io.grpc.StatusException, scalapb.zio_grpc.ResponseContext[SendResponse]] = zio.ZIO.serviceWithZIO[ShardingServiceClientWithResponseMetadata](_.transform(transforms).sendStream(request))
    /**
     * Streaming accessors return ZStreams that need the client in the environment, and they yield
     * raw ResponseFrame values, frames of every kind included.
     */
    def sendAndReceiveStream(request: SendRequest): zio.stream.ZStream[ShardingServiceClientWithResponseMetadata, io.grpc.StatusException, scalapb.zio_grpc.ResponseFrame[SendResponse]] = zio.stream.ZStream.serviceWithStream[ShardingServiceClientWithResponseMetadata](_.transform(transforms).sendAndReceiveStream(request))
    def sendStreamAndReceiveStream(request: zio.stream.Stream[io.grpc.StatusException, SendRequest]): zio.stream.ZStream[ShardingServiceClientWithResponseMetadata, io.grpc.StatusException, scalapb.zio_grpc.ResponseFrame[SendResponse]] = zio.stream.ZStream.serviceWithStream[ShardingServiceClientWithResponseMetadata](_.transform(transforms).sendStreamAndReceiveStream(request))
    def pingShards(request: PingShardsRequest): zio.ZIO[ShardingServiceClientWithResponseMetadata, io.grpc.StatusException, scalapb.zio_grpc.ResponseContext[PingShardsResponse]] = zio.ZIO.serviceWithZIO[ShardingServiceClientWithResponseMetadata](_.transform(transforms).pingShards(request))
    /**
     * Chains t after the stored transforms through andThen into a new accessor, as
     * ShardingServiceAccessors.transform does.
     */
    override def transform(t: scalapb.zio_grpc.ClientTransform): ShardingServiceWithResponseMetadataAccessors = new ShardingServiceWithResponseMetadataAccessors(transforms.andThen(t))
  }
}
