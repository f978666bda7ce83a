package com.syrovo.suite

import akka.actor.{Actor, ActorRef, Props}
import spray.json._

import scala.util.{Failure, Success, Try}

import MyJsonProtocol._

object ServerActor {
  def props(model: ActorRef) = Props(new ServerActor(model))

  case class Connected(outgoing: ActorRef)
  case class IncomingMessage(text: String)
  case class OutgoingMessage(text: String)
}

/**
 * Between the suite app's WebSocket and the model: JSON text in as Actions and Commands, every
 * Status back out as JSON text.
 */
class ServerActor(model: ActorRef) extends Actor {
  import ServerActor._

  private var outgoing: Option[ActorRef] = None

  override def receive: Receive = {
    case Connected(out) => {
      outgoing = Some(out)
    }
    case IncomingMessage(text) => {
      // An Action is tried first, then a Command; anything else is answered UNKNOWN_JSON.
      Try(text.parseJson).flatMap(json =>
        Try(json.convertTo[Action]).orElse(Try(json.convertTo[Command]))
      ) match {
        case Success(msg) => model ! msg
        case Failure(e) => {
          WSC.log("unknown json: " + e.getMessage)
          self ! StatusErr(StatusErrCodes.UNKNOWN_JSON)
        }
      }
    }
    case x: Status => {
      outgoing.foreach(_ ! OutgoingMessage(x.toJson.compactPrint))
    }
    case x => {
      WSC.log("not sent: " + x)
    }
  }
}
