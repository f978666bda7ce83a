/*
 * An Akka actor that finds HID devices with the vendor id SYROVO_VID through hid4java and greets
 * each one with a handshake. It keeps the devices it recognises in a map keyed by serial, and
 * relays their state and the results of client actions to the websocket server through WSC.server.
 * hid4java's listener callbacks are turned into Attached and Detached messages sent to self, so
 * the device map and the selection change only while the actor handles a message. Scanning starts
 * on the first ServerConnected, which also sends the whole device list; later attaches are
 * announced one by one. While a firmware upgrade runs, underUpgrade hides the device's reboot and
 * reports its return as DeviceUpgraded.
 */
package com.syrovo.suite

import java.io.File
import java.util.Base64

import akka.actor.Actor
import org.hid4java.{HidDevice, HidManager, HidServices, HidServicesListener, HidServicesSpecification, ScanMode}
import org.hid4java.event.HidServicesEvent
import org.hid4java.jna.HidApi

import scala.collection.JavaConversions.asScalaBuffer
import scala.collection.mutable.{Map => MuMap}
import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.duration._
import scala.util.{Failure, Success, Try}

class HidActor extends Actor with HidServicesListener {

  final val ATMEL_VID = 0x03eb
  final val ATMEL_PID = 0x2402

  final val SYROVO_VID = 0x2fa6

  private val PACKET_LEN: Int = 64

  /**
   * Stays true until the first ServerConnected has started scanning and sent the device list.
   * While it is true, connected_announce and disconnect_announce send nothing, and ServerConnected
   * is not handled a second time.
   */
  private var first_init = true

  /**
   * Holds only devices that passed the handshake and have a known PID, keyed by serial. connect
   * skips a serial already present, so a repeated attach keeps the first entry.
   */
  private val dev_map = MuMap[String, TargetModel]()
  /**
   * This is the target of every Action. DeviceSelect sets it, a detach of that serial clears it,
   * and a device returning from an upgrade becomes the selection.
   */
  var currentDevice: Option[TargetModel] = None
  /**
   * Names the device being upgraded, so that its detach and reattach by the same serial are
   * treated as a reboot.
   */
  private var underUpgrade: Option[TargetModel] = None

  /**
   * With this scan mode, hid4java polls for attach and detach every 500 ms and pauses for 1000 ms
   * after a write.
   */
  val hidServicesSpecification: HidServicesSpecification = new HidServicesSpecification
  hidServicesSpecification.setAutoShutdown(true)
  hidServicesSpecification.setScanInterval(500)
  hidServicesSpecification.setPauseInterval(1000)
  hidServicesSpecification.setScanMode(ScanMode.SCAN_AT_FIXED_INTERVAL_WITH_PAUSE_AFTER_WRITE)

  // This is a static flag on HidApi, set in the constructor before the services object below is
  // created.
  HidApi.dropReportIdZero = false

  import HidActor._
  import context._
  /**
   * The services object is created here, but the listener is added and scanning starts only on the
   * first ServerConnected.
   */
  val hidServices: HidServices = HidManager.getHidServices(hidServicesSpecification)

  override def receive: Receive = {
    case TestProtocol => {
      test_protocol_read
    }
    case ServerConnected => {
      WSC.log("hidsystem connected version " + WSC.VERSION)
      if (first_init) {
        hidServices.addHidServicesListener(this)
        hidServices.start()
        // The results are dropped here because the code below sends the whole map at once.
        asScalaBuffer(hidServices.getAttachedHidDevices()).foreach(connect)
        // taken here, as the reply is sent from another thread
        val listed = dev_map.toList
        WSC.server( ws => {
          ws ! HidSystemConnected(WSC.VERSION)
          listed.foreach({
            case (id,dev) =>
              ws ! DeviceConnected(id, dev.model, dev.hardware, dev.firmware)
          })
        })
        first_init = false
      }
    }
    // the listener callbacks run on hid4java's threads; their work is done here, in turn
    case Attached(dev) => {
      // connect returns Some only for a new, recognised device that is not coming back from an
      // upgrade, so only that device is announced.
      connect(dev).foreach(connected_announce)
    }
    case Detached(dev) => {
      disconnect(dev)
    }
    case ServerDisconnected => {
      atExit
    }
    case x: Status => {
    }
    case x: Action => {
      WSC.log("action message " + x.toString)
      // With no selection, the client gets NO_DEVICE_SELECTED. Otherwise the selected device runs
      // the transaction: a Right value is forwarded as is, and a Left code is wrapped in
      // StatusErr.
      val msg = currentDevice.isEmpty match {
        case true =>  Left(StatusErrCodes.NO_DEVICE_SELECTED)
        case false => x.transaction(currentDevice.get)
      }
      WSC.log("action response: " + msg.toString)
      msg match {
        case Right(v) => {
          WSC.log(v.toString)
          WSC.server(_ ! v)
        }
        case Left(v) => {
          WSC.log(v.toString)
          WSC.server(_ ! StatusErr(v))
        }
      }
    }
    case DeviceSelect(id) => {
      // An unknown id clears the selection. The error sent then tells an empty map (NO_DEVICES)
      // apart from an id that is not in the map (NO_DEVICE_SELECTED).
      currentDevice = dev_map.get(id)
      if (currentDevice.isEmpty) {
        WSC.server { ws =>
          ws ! (if (dev_map.isEmpty) { StatusErr(StatusErrCodes.NO_DEVICES) }
                else { StatusErr(StatusErrCodes.NO_DEVICE_SELECTED) } )
        }
      }
    }
    case ConvertToPreset(in,out) => {
      // Both paths arrive Base64-encoded. new File does not check that the file exists, so only a
      // failed decode makes these Try values fail.
      val infile = Try(new File(new String(Base64.getDecoder.decode(in), "UTF-8")))
      val outfile = Try(new File(new String(Base64.getDecoder.decode(out), "UTF-8")))
      // If both paths fail, the client gets the infile error, because the first element is checked
      // first.
      val files = (infile.map(Right(_)).recover({case _ => Left(StatusErrCodes.NO_SUCH_INFILE)}).get,
                  outfile.map(Right(_)).recover({case _ => Left(StatusErrCodes.NO_SUCH_OUTFILE)}).get) match {
        case (Left(e),_) => Left(e)
        case (Right(i),Left(o)) => Left(o)
        case (Right(i),Right(o)) => Right(i,o)
      }
      // The steps run in order: convert the input, then write the preset to the output file. A
      // Left from Dsp.convert skips the write, and any throw during the write becomes
      // COULD_NOT_WRITE_OUT.
      val ret: Status = files.right.flatMap({
        case (i, _) => Dsp.convert(i)
      }).right.flatMap({ impulse =>
        // This runs only when files is Right, so get cannot throw.
        val file = files.right.get._2
        if (Try(impulse.toPreset(file)).isFailure) Left(StatusErrCodes.COULD_NOT_WRITE_OUT)
        else Right(true)
      }) match {
        case Left(e) => StatusErr(e)
        case Right(_) => PresetWritten(true)
      }
      WSC.server(_ ! ret)
    }
    case UpgradeAction(path) => {
      // Re-sent to self, so it is handled after the messages already queued. A file that cannot be
      // read is answered here, as a throw would restart the actor and lose its devices.
      Try(UpgradeProcedureAction(this,path)) match {
        case Success(upgrade) => self ! upgrade
        case Failure(_) => WSC.server(_ ! StatusErr(StatusErrCodes.NO_SUCH_FILE))
      }
    }
    case GracefulShutdown() => {
      WSC.log("starting shutdown process")
      // Each device is closed before the HID services are stopped, and the server connection is
      // closed last.
      dev_map.foreach({
        case (_,tm) =>
          tm.close
      })
      atExit
      WSC.close
    }
    case ForceShutdown() => {
      WSC.log("forced exit")
      // This exits with code 1 without closing devices or stopping the HID services.
      System.exit(1);
    }
  }

  /**
   * Returns a function that builds the model from the proxy and the handshake's ack chunk. For
   * example, 0x2403 yields M900V2. Any unlisted PID yields a function that ignores its arguments
   * and returns FallBackModel, which connect then drops.
   */
  def matchPID(pid: Int): (DeviceProxy, AckChunk) => TargetModel = {
    pid match {
      case 0x2400 =>
        AOUltra
      case 0x2401 =>
        B7KUltra
      case 0x2403 =>
        M900V2
      case 0x2404 =>
        VintageUltra
      case 0x2405 =>
        HyLuComp
      case 0x2406 =>
        AO900
      case 0x2411 =>
        B7KUltraV3
      case 0x2412 =>
        AOUltraV2
      case 0x2413 =>
        VintageUltraV3
      case 0x2414 =>
        MicroXUltra
      case 0x2415 =>
        Cabfortin
      case 0x2416 =>
        Kratos
      case _ =>
        (_, _) => FallBackModel
    }
  }

  /**
   * The first_init check keeps devices found during start-up from being announced twice, since
   * ServerConnected sends them in bulk.
   */
  def connected_announce(dev: TargetModel) = {
    if (!first_init) {
      WSC.server { ws =>
        ws ! DeviceConnected(dev.serial,dev.model,dev.hardware,dev.firmware)
      }
    }
  }

  def disconnect_announce(dev: DeviceProxy) = {
    if (!first_init) {
      WSC.server { ws =>
        ws ! DeviceDisconnected(dev.serial)
      }
    }
  }

  /**
   * A device from another vendor, or one that fails the handshake, gives None. If the proxy
   * reports CouldNotOpen, it is closed and the handshake is retried once. Any other exception is
   * printed and the proxy is closed. The result is Some only for a newly added device that is not
   * returning from an upgrade.
   */
  def connect(dev: HidDevice) = {
    (Some(dev)
      .filter(_.getVendorId() == SYROVO_VID)
      .map(new DeviceProxy(_))
      .flatMap({ prox =>
        (prox.transaction(HelloMsg()))
          .recoverWith({
            case e: CouldNotOpen => {
              prox.close
              (prox.transaction(HelloMsg()))
            }
            case e: Exception => {
              e.printStackTrace()
              prox.close
              Failure(e)
            }
            })  match {
              case Failure(_) =>
                None
              case Success(v) => {
                WSC.log("resp:" + v)
                Some(matchPID(prox.PID)(prox,v.ackChunk.get))
              }
            }
      }))
      .filter(_ != FallBackModel)
      .filter(t => !dev_map.contains(t.serial))
      .flatMap({ tm =>
        dev_map.put(tm.serial,tm)
        WSC.log("connected: "+tm)
        // a device finishing a firmware upgrade comes back with the same serial
        if (underUpgrade.nonEmpty && tm.serial == underUpgrade.get.serial) {
          WSC.log("updgrade: device reconnected")
          underUpgrade = None
          currentDevice = Some(tm)
          WSC.server(_ ! DeviceUpgraded(tm.firmware))
          None
        } else {
          Some(tm)
        }
      })
  }

  def disconnect(dev: HidDevice) = {
    // hid4java treats a product id of 0 and a null serial as wildcards, so any product from this
    // vendor matches. Devices not in the map are then skipped.
    Some(dev)
      .filter(_.isVidPidSerial(SYROVO_VID,0x00,null))
      .filter(dev => dev_map.contains(dev.getSerialNumber))
      .map(new DeviceProxy(_))
      .foreach({ dev =>
        if (underUpgrade.isEmpty) {
          disconnect_announce(dev)
        } else {
          // The device being upgraded is not announced as disconnected. Its later reattach is what
          // ends the upgrade in connect.
          if (dev.serial == underUpgrade.get.serial) {
            WSC.log("updgrade: device rebooting")
          } else {
            disconnect_announce(dev)
          }
        }
        // Clearing the selection here makes later Actions get NO_DEVICE_SELECTED instead of
        // reaching a detached device.
        if (currentDevice.map(_.serial).getOrElse("") == dev.serial) {
          currentDevice = None
        }
        dev_map.remove(dev.serial)
        dev.close()
        WSC.log("disconnected: " + dev.productString + " " + dev.serial)
      })
  }

  /**
   * The actor passes itself to UpgradeProcedureAction, which gives it access to this method and to
   * cancelUpgrade.
   */
  def setUnderUpgrade( tm: TargetModel) = {
    underUpgrade = Some(tm)
  }

  def cancelUpgrade() = {
    underUpgrade = None
  }

  /**
   * hid4java calls this on its own thread, so the work is handed to the actor as a message.
   */
  override def hidDeviceAttached(event: HidServicesEvent): Unit = {
    self ! Attached(event.getHidDevice())
  }

  /**
   * A failure is only logged, and the device map is left unchanged.
   */
  override def hidFailure(event: HidServicesEvent): Unit = {
    WSC.log("HID failure: "+event)
  }

  override def hidDeviceDetached(event: HidServicesEvent): Unit = {
    self ! Detached(event.getHidDevice())
  }

  /**
   * Scanning is stopped before the services are shut down.
   */
  def atExit(): Unit = {
    hidServices.stop()
    hidServices.shutdown()
  }

  /**
   * Sends the server one sample of each message type, with fixed values. UpgradeProcedureAction is
   * built here with this actor and a sample path.
   */
  def test_protocol_read() {
    WSC.server { ws =>
      WSC.log("test_protocol")
      ws ! UserImpulse(1.0,1,"asdf","conv.wav")
      ws ! PresetImpulse(1.0,1,"asdf","conv.wav")
      ws ! FactoryImpulse(1.0,1,"asdf","conv.wav")
      ws ! ImpulseOk(1.0,1,"asdf","conv.wav")
      ws ! QueryImpulseStr(1)
      ws ! QueryImpulseData(1,"out.wav")
      ws ! UpgradeProcedureAction(this,"conv.wav")
      ws ! SysConfAction(Array[Byte](7,0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0))
      ws ! SwitchesAction(0,1,1)
      ws ! QuerySysConf()
      ws ! QuerySwitches()
      ws ! ReturnImpulseString("test",1)
      ws ! PresetWritten(true)
      ws ! ReturnSysConf(Array[Short](7,0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0))
      ws ! ReturnSwitches(0,2,2)
      ws ! DeviceConnected("test","model",1,1)
      ws ! DeviceDisconnected("empty")
      ws ! DeviceSelect("test")
      ws ! StatusErr(StatusErrCodes.UNHANDLED_ERROR)
      ws ! DeviceUpgraded(2)
      ws ! HidSystemConnected(1)
    }
  }
}

object HidActor {
  val max_buffer: Int = 4096
  case object HelloMsg {
    // handshake query sent to a newly attached device
    def apply(): RiffContainer.ProtocolMessage = List(ConnectQuery.apply)
  }
  case object TestProtocol
  case object ServerConnected
  case object ServerDisconnected
  /**
   * These carry the hid4java device from the listener threads into the actor's mailbox.
   */
  case class Attached(dev: HidDevice)
  case class Detached(dev: HidDevice)
}
