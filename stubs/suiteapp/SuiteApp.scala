// Stand-in for the suite app: a WebSocket server on localhost:33203 that sends each line of its
// standard input as a text message and prints each text message it receives.
package suiteapp

import akka.actor.{ActorRef, ActorSystem}
import akka.http.scaladsl.Http
import akka.http.scaladsl.model.ws.{Message, TextMessage}
import akka.http.scaladsl.server.Directives._
import akka.stream.OverflowStrategy
import akka.stream.scaladsl.{Flow, Sink, Source}

import scala.concurrent.Await
import scala.concurrent.duration._

object SuiteApp {
  val PORT = 33203

  /**
   * Serves the WebSocket, hands each text message received to received, and returns, once it
   * listens, what sends a text message to the newest connection.
   */
  def serve(received: String => Unit)(implicit system: ActorSystem): String => Unit = {
    @volatile var client: Option[ActorRef] = None
    val outgoing = Source.actorRef[String](1000, OverflowStrategy.fail)
      .mapMaterializedValue(ref => client = Some(ref))
      .map(TextMessage(_))
    val incoming = Sink.foreach[Message] {
      case TextMessage.Strict(text) => received(text)
      case m: TextMessage => m.textStream.runFold("")(_ + _).foreach(received)(system.dispatcher)
      case _ =>
    }
    val binding = Http().newServerAt("localhost", PORT).bind(handleWebSocketMessages(Flow.fromSinkAndSource(incoming, outgoing)))
    Await.ready(binding, 10.seconds)
    text => client.foreach(_ ! text)
  }

  def main(args: Array[String]): Unit = {
    implicit val system: ActorSystem = ActorSystem("suiteapp")
    val send = serve(text => println(text))
    // stdin is read on a thread of its own, outside the stream
    val reader = new Thread(() => Iterator.continually(scala.io.StdIn.readLine()).takeWhile(_ != null).foreach(send))
    reader.setDaemon(true)
    reader.start()
  }
}
