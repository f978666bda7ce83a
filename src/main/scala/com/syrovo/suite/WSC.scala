/*
 * Bridges a WebSocket connection on localhost port 33203 to two actors: a ServerActor named
 * "server" and a HidActor model it is given. Outgoing text reaches the socket through an
 * actor-backed source whose ref is handed to ServerActor on connect, and incoming strict text
 * frames go back to ServerActor. The model is told when the upgrade succeeds and is sent
 * GracefulShutdown when the socket closes. The actor system, materializer and model are created
 * once, when the object is first used.
 */
package com.syrovo.suite

import java.util.concurrent.TimeUnit

import akka.Done
import akka.actor._
import akka.http.scaladsl.Http
import akka.stream.scaladsl._
import akka.http.scaladsl.model.{StatusCodes, Uri}
import akka.http.scaladsl.model.ws.{Message, TextMessage, WebSocketRequest}
import akka.util.Timeout
import akka.stream.{ActorMaterializer, OverflowStrategy}

import scala.concurrent.Future

import scala.util.{Failure, Success}

object WSC {

  val VERSION = 11

  implicit val system = ActorSystem("user")
  implicit val materializer = ActorMaterializer()

  val model = system.actorOf(Props[HidActor], "hidmodel")

  def server(f: ActorRef => Unit) = {
    import system.dispatcher
    implicit val timeout = Timeout(1, TimeUnit.SECONDS)
    // The lookup waits at most one second; if it fails, f is never called and only a log line is
    // written.
    system.actorSelection("user/server").resolveOne().onComplete {
      case Success(actorRef) => f(actorRef)
      case Failure(_) => log("user/server does not exist")
    }
  }

  def main(args: Array[String]): Unit = {
    import system.dispatcher

    val req = WebSocketRequest(Uri("ws://localhost:33203"))
    val webSocketFlow = Http().webSocketClientFlow(req)

    val connectedWsActor = system.actorOf(ServerActor.props(model), "server")

    val messageSource: Source[Message, Unit] =
      // Up to 10 outgoing messages are buffered; once full, newer ones are dropped.
      Source.actorRef[ServerActor.OutgoingMessage](10, OverflowStrategy.dropNew)
        .mapMaterializedValue { outgoingActor =>
          // This runs when the stream materializes, so ServerActor only gets its outgoing ref
          // after run() is called.
          connectedWsActor ! ServerActor.Connected(outgoingActor)
        }
        .map {
          case ServerActor.OutgoingMessage(text) =>
            TextMessage(text)
        }
    // only strict text messages are forwarded, everything else is ignored
    val messageSink: Sink[Message, Future[Done]] = Sink.foreach {
      case message: TextMessage.Strict =>
        connectedWsActor ! ServerActor.IncomingMessage(message.text)
      case _ =>
    }

    // Keep.both twice gives ((Unit, upgrade future), closed future), so the upgrade future is
    // upgradeResponse._2.
    val (upgradeResponse, closed) =
      messageSource
        .viaMat(webSocketFlow)(Keep.both)
        .toMat(messageSink)(Keep.both)
        .run()

    val connected: Future[Done] = upgradeResponse._2.flatMap { upgrade =>
      if (upgrade.response.status == StatusCodes.SwitchingProtocols) {
        Future.successful(Done)
      } else {
        // The throw fails the connected future, so the Failure branch below logs the status.
        throw new RuntimeException(s"Connection failed: ${upgrade.response.status}")
      }
    }

    connected.onComplete {
      case Success(_) =>
        model ! HidActor.ServerConnected
      case Failure(ex) =>
        log(s"WSC failure: ${ex.getMessage}")
    }

    // This runs whether the sink finished normally or failed.
    closed.onComplete { _ =>
      log("ws closed")
      model ! GracefulShutdown()
    }
  }


  def close(): Unit = {
    system.terminate()
    // Exits straight away, without waiting for terminate to finish.
    System.exit(0)
  }

  def log(str: String) = {
    println(str)
  }

}
