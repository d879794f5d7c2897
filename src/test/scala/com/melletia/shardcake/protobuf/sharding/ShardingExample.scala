/*
 * Runs a sharding gRPC service on an in-process Netty server and drives it through the generated
 * client. Shards keeps assigned shard numbers in a Ref that `run` also holds, so `run` can read
 * the set directly after assigning and unassigning. `serve` binds the server inside the caller's
 * scope and returns a channel to the bound port. `run` creates the Ref, serves, opens a scoped
 * client, calls each RPC in turn and prints the results; ZIO.scoped closes the server and client
 * at the end.
 */
package com.melletia.shardcake.protobuf.sharding

import java.net.InetSocketAddress

import com.google.protobuf.ByteString
import io.grpc.{ManagedChannelBuilder, Status, StatusException}
import io.grpc.netty.NettyServerBuilder
import scalapb.zio_grpc.{ServerLayer, ServiceList, ZBindableService, ZManagedChannel}
import zio._
import zio.stream.{Stream, ZStream}

import ZioSharding._

/**
 * Serves a ShardingService on a free loopback port and calls each of its seven RPCs through a
 * ShardingServiceClient.
 */
object ShardingExample extends ZIOAppDefault {

  /**
   * Keeps the assigned shards in a Ref. A send is answered with "entity id: body", and fails with
   * INVALID_ARGUMENT when the entity id is empty.
   */
  class Shards(val assigned: Ref[Set[Int]]) extends ShardingService {
    def assignShards(request: AssignShardsRequest): IO[StatusException, AssignShardsResponse] =
      // The update is a set union, so repeated shards change nothing: {1, 3} with [3, 5] gives {1,
      // 3, 5}.
      assigned.update(_ ++ request.shards).as(AssignShardsResponse())
    def unassignShards(request: UnassignShardsRequest): IO[StatusException, UnassignShardsResponse] =
      // Shards that were never assigned are ignored by the set difference.
      assigned.update(_ -- request.shards).as(UnassignShardsResponse())
    def send(request: SendRequest): IO[StatusException, SendResponse] = answer(request).map(utf8Response)
    /** One answer for the whole stream: the answers to each request, joined. */
    def sendStream(request: Stream[StatusException, SendRequest]): IO[StatusException, SendResponse] =
      // Requests are answered in order; the first empty entity id fails the whole call with no
      // response. An empty stream gives an empty body.
      request.mapZIO(answer).runCollect.map(answers => utf8Response(answers.mkString("; ")))
    /** One answer for each word of the body. */
    def sendAndReceiveStream(request: SendRequest): Stream[StatusException, SendResponse] =
      // The answer is computed and dropped only so an empty entity id fails before any word is
      // sent. Splitting on single spaces turns "get and reset" into three responses, and an empty
      // body into one response "e: ".
      ZStream.fromZIO(answer(request)).drain ++
        ZStream.fromIterable(request.body.toStringUtf8.split(' ')).map(word => utf8Response(s"${request.entityId}: $word"))
    def sendStreamAndReceiveStream(request: Stream[StatusException, SendRequest]): Stream[StatusException, SendResponse] =
      // Sends one response per request, in order; a failing request ends the stream after the
      // earlier responses.
      request.mapZIO(send)
    def pingShards(request: PingShardsRequest): IO[StatusException, PingShardsResponse] = ZIO.succeed(PingShardsResponse())

    private def answer(request: SendRequest): IO[StatusException, String] =
      if (request.entityId.isEmpty) ZIO.fail(new StatusException(Status.INVALID_ARGUMENT.withDescription("empty entity id")))
      else ZIO.succeed(s"${request.entityId}: ${request.body.toStringUtf8}")
  }

  def utf8Response(text: String): SendResponse = SendResponse(ByteString.copyFromUtf8(text))

  def request(entityId: String, body: String): SendRequest =
    // Every request built here has the entity type "counter".
    SendRequest(entityId = entityId, entityType = "counter", body = ByteString.copyFromUtf8(body))

  /** Serves the service on a free 127.0.0.1 port for the scope, and gives a channel to it. */
  def serve[S: ZBindableService](service: S): ZIO[Scope, Throwable, ZManagedChannel] =
    // Port 0 lets the system choose a free port; the layer is built in the scope so the server
    // runs until the scope closes, and `port` reads the port actually bound. The channel is
    // plaintext because the server has no TLS.
    ServerLayer.fromServiceList(NettyServerBuilder.forAddress(new InetSocketAddress("127.0.0.1", 0)), ServiceList.add(service))
      .build.flatMap(_.get.port)
      .map(port => ZManagedChannel(ManagedChannelBuilder.forAddress("127.0.0.1", port).usePlaintext()))

  def run: ZIO[Any, Throwable, Unit] = ZIO.scoped {
    for {
      shards  <- Ref.make(Set.empty[Int])
      channel <- serve(new Shards(shards))
      client  <- ShardingServiceClient.scoped(channel)
      _       <- client.assignShards(AssignShardsRequest(Seq(1, 2, 3, 4)))
      // The set is sorted because its order is not fixed; this prints "1, 2, 3, 4".
      _       <- shards.get.flatMap(s => Console.printLine(s"after assignShards(1, 2, 3, 4): ${s.toSeq.sorted.mkString(", ")}"))
      _       <- client.unassignShards(UnassignShardsRequest(Seq(2, 4)))
      _       <- shards.get.flatMap(s => Console.printLine(s"after unassignShards(2, 4): ${s.toSeq.sorted.mkString(", ")}"))
      _       <- client.pingShards(PingShardsRequest()) *> Console.printLine("pingShards answered")
      one     <- client.send(request("counter-1", "increment"))
      _       <- Console.printLine(s"send: ${one.body.toStringUtf8}")
      whole   <- client.sendStream(ZStream(request("counter-1", "increment"), request("counter-2", "decrement"), request("counter-3", "reset")))
      _       <- Console.printLine(s"sendStream: ${whole.body.toStringUtf8}")
      words   <- client.sendAndReceiveStream(request("counter-1", "get and reset")).runCollect
      _       <- Console.printLine(s"sendAndReceiveStream: ${words.map(_.body.toStringUtf8).mkString(" | ")}")
      each    <- client.sendStreamAndReceiveStream(ZStream(request("counter-1", "get"), request("counter-2", "get"))).runCollect
      _       <- Console.printLine(s"sendStreamAndReceiveStream: ${each.map(_.body.toStringUtf8).mkString(" | ")}")
      // `either` keeps the expected INVALID_ARGUMENT failure from ending `run`, so its status code
      // is printed.
      wrong   <- client.send(request("", "increment")).either
      _       <- Console.printLine(s"send with an empty entity id: ${wrong.fold(_.getStatus.getCode, _.body.toStringUtf8)}")
    } yield ()
  }
}
