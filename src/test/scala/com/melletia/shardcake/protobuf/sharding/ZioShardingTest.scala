/*
 * Tests the generated ZioSharding code over real loopback servers started with
 * ShardingExample.serve. ContextEcho answers send-shaped calls with a string read from the call's
 * context, and `users` builds it on the request metadata, echoing the "user" headers in the body
 * and trailers. The helpers build headers (`signedIn`, `addBob`), pull a status code from a test's
 * outcome (`code`) and decode bodies. Each test opens its own server and clients in the test's
 * scope and checks both the plain and the response-metadata clients, service and client
 * transforms, the environment accessors and how errors propagate.
 */
package com.melletia.shardcake.protobuf.sharding

import scala.jdk.CollectionConverters._

import io.grpc.{Metadata, Status, StatusException}
import org.junit.runner.RunWith
import scalapb.zio_grpc.{ClientTransform, GTransform, RequestContext, ResponseFrame, SafeMetadata, Transform}
import zio._
import zio.stream.{Stream, ZStream}
import zio.test._
import zio.test.junit.ZTestJUnitRunner

import ShardingExample.{Shards, request, serve, utf8Response}
import ZioSharding._

/**
 * Lets JUnit discover and run this ZIO spec.
 */
@RunWith(classOf[ZTestJUnitRunner])
class ZioShardingTest extends ZIOSpecDefault {
  /**
   * Uses the same name as the pairs built by `signedIn`, so the header sent and the header read
   * are the same.
   */
  val user: Metadata.Key[String] = Metadata.Key.of("user", Metadata.ASCII_STRING_MARSHALLER)

  /** Answers each call with what `read` makes of its context; the shard RPCs only answer. */
  class ContextEcho[C, E](read: C => IO[E, String]) extends GShardingService[C, E] {
    def assignShards(request: AssignShardsRequest, context: C): IO[E, AssignShardsResponse] = ZIO.succeed(AssignShardsResponse())
    def unassignShards(request: UnassignShardsRequest, context: C): IO[E, UnassignShardsResponse] = ZIO.succeed(UnassignShardsResponse())
    def send(request: SendRequest, context: C): IO[E, SendResponse] = read(context).map(utf8Response)
    /**
     * The incoming stream is consumed before answering; because its StatusException does not match
     * the open error type E, a stream failure becomes a defect. The reply is then made as for an
     * empty unary send.
     */
    def sendStream(request: Stream[StatusException, SendRequest], context: C): IO[E, SendResponse] = request.runDrain.orDie *> send(SendRequest(), context)
    /**
     * Gives exactly one response.
     */
    def sendAndReceiveStream(request: SendRequest, context: C): Stream[E, SendResponse] = ZStream.fromZIO(send(request, context))
    /**
     * Gives one answer per incoming message.
     */
    def sendStreamAndReceiveStream(request: Stream[StatusException, SendRequest], context: C): Stream[E, SendResponse] = request.orDie.mapZIO(send(_, context))
    def pingShards(request: PingShardsRequest, context: C): IO[E, PingShardsResponse] = ZIO.succeed(PingShardsResponse())
  }

  /** Reads every "user" header of the call, and sends them back in the trailers. */
  val users: RCShardingService = new ContextEcho[RequestContext, StatusException](context =>
    context.metadata.wrap(m => Option(m.getAll(user)).fold("")(_.asScala.mkString(",")))
      .tap(names => context.responseMetadata.put(user, names)))

  /**
   * Each name becomes its own "user" entry, so several names arrive as several values for one
   * header.
   */
  def signedIn(names: String*): UIO[SafeMetadata] = SafeMetadata.make(names.map("user" -> _): _*)
  /**
   * Adds "bob" alongside any "user" values already there, so a client signed in as "ann" reaches
   * `users` as "ann,bob".
   */
  val addBob: ClientTransform = ClientTransform.mapMetadataZIO(m => m.put(user, "bob").as(m))
  /**
   * A success gives None. A failure maps its error through Status.fromThrowable, while a defect or
   * an interruption gives None, because only typed failures are picked.
   */
  val code: Exit[Throwable, Any] => Option[Status.Code] = _.causeOption.flatMap(_.failureOption).map(Status.fromThrowable(_).getCode)
  def body(response: SendResponse): String = response.body.toStringUtf8
  /**
   * Shards answers these two requests with "a: x" and "b: y".
   */
  val two: Stream[StatusException, SendRequest] = ZStream(request("a", "x"), request("b", "y"))

  def spec = suite("ZioSharding")(
    test("the seven RPCs reach a ShardingService and return what it made") {
      for {
        shards      <- Ref.make(Set.empty[Int])
        client      <- serve(new Shards(shards)).flatMap(ShardingServiceClient.scoped(_))
        _           <- client.assignShards(AssignShardsRequest(Seq(1, 2, 3)))
        // Reads the shared Ref directly, which is only possible because the service and the test
        // hold the same Ref.
        assigned    <- shards.get
        _           <- client.unassignShards(UnassignShardsRequest(Seq(2)))
        left        <- shards.get
        _           <- client.pingShards(PingShardsRequest())
        one         <- client.send(request("e", "hi"))
        whole       <- client.sendStream(two)
        several     <- client.sendAndReceiveStream(request("e", "get and reset")).runCollect
        each        <- client.sendStreamAndReceiveStream(two).runCollect
      } yield assertTrue(
        assigned == Set(1, 2, 3), left == Set(1, 3), body(one) == "e: hi", body(whole) == "a: x; b: y",
        several.map(body) == Chunk("e: get", "e: and", "e: reset"), each.map(body) == Chunk("a: x", "b: y"))
    },
    test("a context-aware service reads the client's request headers on every call shape") {
      for {
        // Metadata given at creation goes with every call, so `users` answers each one with "ann".
        client      <- serve(users).flatMap(ShardingServiceClient.scoped(_, metadata = signedIn("ann")))
        one         <- client.send(request("e", ""))
        whole       <- client.sendStream(two)
        streamed    <- client.sendAndReceiveStream(request("e", "")).runCollect
        each        <- client.sendStreamAndReceiveStream(two).runCollect
      } yield assertTrue(body(one) == "ann", body(whole) == "ann", streamed.map(body) == Chunk("ann"), each.map(body) == Chunk("ann", "ann"))
    },
    test("service transforms map a service's own context and errors, and a Transform maps a ShardingService") {
      // The GTransform feeds the "user" header to `named`, with a missing header becoming "",
      // which fails with "no user". The second transform then turns that String into
      // PERMISSION_DENIED with it as description.
      val named = new ContextEcho[String, String](name => if (name.isEmpty) ZIO.fail("no user") else ZIO.succeed(s"hello $name"))
        .transform(GTransform[String, String, RequestContext](_.metadata.get(user).map(_.getOrElse("")))
          .andThen(GTransform.mapError[RequestContext, String, StatusException](e => Status.PERMISSION_DENIED.withDescription(e).asException)))
      // Replaces any StatusException from the service with FAILED_PRECONDITION, so the
      // INVALID_ARGUMENT from Shards arrives as FAILED_PRECONDITION.
      val precondition = Transform.fromGTransform(GTransform.mapError[Any, StatusException, StatusException](_ => Status.FAILED_PRECONDITION.asException))
      for {
        channel     <- serve(named)
        ann         <- ShardingServiceClient.scoped(channel, metadata = signedIn("ann"))
        hello       <- ann.send(SendRequest())
        streamed    <- ann.sendStreamAndReceiveStream(two).runCollect
        // With no headers the context is "", so both the unary and the server-streaming call fail
        // with PERMISSION_DENIED.
        nobody      <- ShardingServiceClient.scoped(channel).flatMap(_.send(SendRequest())).exit
        nobodyInStream <- ShardingServiceClient.scoped(channel).flatMap(_.sendAndReceiveStream(SendRequest()).runCollect).exit
        shards      <- Ref.make(Set.empty[Int])
        mapped      <- serve(new Shards(shards).transform(precondition)).flatMap(ShardingServiceClient.scoped(_))
        wrong       <- mapped.send(request("", "x")).exit
      } yield assertTrue(
        body(hello) == "hello ann", streamed.map(body) == Chunk("hello ann", "hello ann"), code(wrong).contains(Status.Code.FAILED_PRECONDITION),
        Seq(nobody, nobodyInStream).map(code).forall(_.contains(Status.Code.PERMISSION_DENIED)))
    },
    test("environment accessors call the client from the environment with their own transforms") {
      // Call options are kept as they are, and every call gets "ann" added to its metadata.
      val accessors = new ShardingServiceAccessors(identity[io.grpc.CallOptions] _, m => m.put(user, "ann").as(m))
      for {
        shards      <- Ref.make(Set.empty[Int])
        plain       <- serve(new Shards(shards)).map(ShardingServiceClient.live(_))
        // `provideLayer` builds a client from the layer for each call.
        one         <- ShardingServiceClient.send(request("e", "hi")).provideLayer(plain)
        _           <- ShardingServiceClient.assignShards(AssignShardsRequest(Seq(7))).provideLayer(plain)
        assigned    <- shards.get
        echo        <- serve(users).map(ShardingServiceClient.live(_))
        own         <- accessors.send(SendRequest()).provideLayer(echo)
        // The header order is not checked, so the joined names are compared as a set: the
        // accessors' "ann" plus addBob's "bob".
        both        <- accessors.transform(addBob).sendAndReceiveStream(SendRequest()).runCollect.provideLayer(echo)
      } yield assertTrue(body(one) == "e: hi", assigned == Set(7), body(own) == "ann", both.map(body(_).split(",").toSet) == Chunk(Set("ann", "bob")))
    },
    test("the client with response metadata returns headers, trailers and every response frame") {
      for {
        channel     <- serve(users)
        client      <- ShardingServiceClientWithResponseMetadata.scoped(channel, metadata = signedIn("ann"))
        one         <- client.send(SendRequest())
        // The frames come as headers first, then one message per request, then trailers with the
        // status.
        frames      <- client.sendStreamAndReceiveStream(two).runCollect
        // Without headers `getAll` finds nothing and the body is "".
        plain       <- ShardingServiceClient.scoped(channel).flatMap(_.sendAndReceiveStream(SendRequest()).runCollect)
        accessed    <- ShardingServiceClientWithResponseMetadata.sendStream(two).provideLayer(ShardingServiceClientWithResponseMetadata.live(channel, metadata = signedIn("cy")))
      } yield assertTrue(
        body(one.response) == "ann", one.trailers.get(user) == "ann", one.headers.get(Metadata.Key.of("content-type", Metadata.ASCII_STRING_MARSHALLER)) == "application/grpc",
        frames.collect { case ResponseFrame.Message(m) => body(m) } == Chunk("ann", "ann"),
        frames.head.isInstanceOf[ResponseFrame.Headers],
        frames.last match { case ResponseFrame.Trailers(status, trailers) => status.isOk && trailers.get(user) == "ann"; case _ => false },
        plain.map(body) == Chunk(""), accessed.trailers.get(user) == "cy")
    },
    test("client transforms add metadata and call options that the call carries") {
      for {
        channel     <- serve(users)
        client      <- ShardingServiceClient.scoped(channel, metadata = signedIn("ann")).map(_.transform(addBob))
        one         <- client.send(SendRequest())
        streamed    <- client.sendAndReceiveStream(SendRequest()).runCollect
        withFrames  <- client.withResponseMetadata.send(SendRequest())
        rawClient   <- ShardingServiceClientWithResponseMetadata.scoped(channel).map(_.transform(addBob))
        // This client has no base metadata, so only "bob" is seen; three frames means headers, one
        // message and trailers.
        frames      <- rawClient.sendAndReceiveStream(SendRequest()).runCollect
        // A zero-millisecond timeout expires before the call completes, giving DEADLINE_EXCEEDED.
        expired     <- client.transform(ClientTransform.withTimeoutMillis(0)).pingShards(PingShardsRequest()).exit
      } yield assertTrue(
        body(one) == "ann,bob", streamed.map(body) == Chunk("ann,bob"), withFrames.trailers.get(user) == "ann,bob",
        frames.collect { case ResponseFrame.Message(m) => body(m) } == Chunk("bob"), frames.size == 3, code(expired).contains(Status.Code.DEADLINE_EXCEEDED))
    },
    test("a StatusException raised by the service reaches the client with its code") {
      for {
        shards      <- Ref.make(Set.empty[Int])
        client      <- serve(new Shards(shards)).flatMap(ShardingServiceClient.scoped(_))
        unary       <- client.send(request("", "x")).exit
        streamed    <- client.sendAndReceiveStream(request("", "x")).runCollect.exit
        // The third request has an empty entity id, so the stream fails with INVALID_ARGUMENT
        // after two answers and the whole collection fails.
        bidi        <- client.sendStreamAndReceiveStream(two ++ ZStream(request("", "x"))).runCollect.exit
      } yield assertTrue(Seq(unary, streamed, bidi).map(code).forall(_.contains(Status.Code.INVALID_ARGUMENT)))
    }
  )
}
