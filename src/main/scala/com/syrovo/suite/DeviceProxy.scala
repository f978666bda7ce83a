/*
 * Wraps an HID device so protocol messages can be sent and responses read back as RIFF containers.
 * sendMsg serialises a message with RiffContainer, splits it into 64-byte reports and writes each
 * one through sendBytes. Firmware 0x100 gets raw reports; other firmware gets a two-byte frame
 * header on each report. readMsg pulls reports through readBytesLib and reparses the growing bit
 * buffer until a container decodes. Sending and reading both open the device on demand and close
 * it when opening or writing fails, and transaction chains one send with one read.
 */
package com.syrovo.suite

import com.syrovo.suite.RiffContainer._
import org.hid4java.HidDevice
import scodec.bits.BitVector

import scala.collection.mutable.ListBuffer
import scala.util.Try

sealed class DeviceProxy(device : HidDevice) {
  /**
   * Every HID report written or read is this many bytes, header included.
   */
  private val PACKET_LEN = 64

  def PID = device.getProductId
  def serial: String = device.getSerialNumber()
  def firmware: Int = device.getReleaseNumber()
  def productString: String = device.getProduct
  private final val FRAME_HEAD  = 0x50  // must be in every frame
  private final val FRAME_START = 0x08  // must be in first frame
  private final val FRAME_END   = 0x02  // must be in last frame

  def transaction(msg:ProtocolMessage):Try[ResponseContainer]  =
    sendMsg(msg).flatMap(_ => readMsg)

  /** *
    * low level - send the bytes necessary for the HID library
    */
  def sendMsg(msg:ProtocolMessage):Try[Unit] = this.synchronized {
    Try {
      val bits        = RiffContainer(msg)
      require(device != null)
      if(!device.isOpen) {
        Try(device.open())
        if (!device.isOpen) {
          device.close()
          throw new CouldNotOpen("could not open in sendMsg")
        }
        WSC.log("sendMsg: dev opened")
      }
      // Firmware 0x100 takes unframed reports, so 130 bytes are sent as 64, 64 and a 2-byte tail
      // zero-padded to 64.
      if (firmware == 0x100) {
        val data: Stream[Array[Byte]] = {
          for{
            r <- bits.bytes.grouped(PACKET_LEN)
          } yield r.padTo(PACKET_LEN).toArray
        }
        data.foreach(sendBytes)
      }
      else  { // framed packets: two header bytes per packet
        val parts: Stream[Array[Byte]] = {
          for{
            r <- bits.bytes.grouped(PACKET_LEN - 2) // LEAVES FOR HEADER
          } yield r.padTo(PACKET_LEN - 2).toArray
        }
        // The header byte is 0x50, plus 0x08 on the first packet and 0x02 on the last, and the
        // second byte is the packet index. For example, 130 bytes split into 62, 62 and 6 with
        // headers 0x58, 0x50 and 0x52, and a single-packet message gets 0x5A.
        val data: Stream[Array[Byte]] = parts.zipWithIndex map { case (arr,n) =>
          val t =
            FRAME_HEAD   +
            (if (n == 0)               FRAME_START else 0x00) +  // first packet?
            (if (n == parts.length -1) FRAME_END   else 0x00)    // last packet?
          Array[Byte](t.toByte,n.toByte) ++ arr
        }
        data.foreach(sendBytes)
      }
      WSC.log("sendMsg: sent bytes: " + bits.length / 8)
    }
  }

  def sendBytes(packet:Array[Byte]): Unit = {
    // The report ID 0x00 is passed separately, and a negative count closes the device before
    // throwing.
    val ret = device.write(packet,PACKET_LEN,0x00.toByte)
    if (ret < 0) {
      WSC.log("sendbytes:" + device.getLastErrorMessage)
      device.close()
      throw DeviceCouldNotWrite("sendBytes")
    }
  }

  // succeed or die.  Why not?
  def readMsg: Try[ResponseContainer] = this.synchronized {
    Try {
      def notBusy(container:Option[ResponseContainer]):Boolean = {
        if(container.nonEmpty) {
          container.get.ackChunk match {
            case Some(AckChunk("nack", 0x03)) => true
            case _ => false
          }
        }
        else
          true
      }
      require(device != null)
      var ret:Option[ResponseContainer] = None
      var bits = BitVector.empty
      var busy = true
      // Each pass appends one read's bytes and reparses the whole buffer, and the loop ends as
      // soon as RiffContainer yields a container.
      while(busy) {
        bits = bits ++ BitVector(readBytesLib().getOrElse(Array.empty[Byte]))
        ret = RiffContainer(bits)
        busy = ret.isEmpty && notBusy(ret)
      }
      ret.get
    }
  }

  /** *
    * low level - get the bytes from the HID
    */
  def readBytesLib():Option[Array[Byte]] = {
    if(!device.isOpen) {
      Try(device.open())
      if(!device.isOpen) {
        device.close()
        throw new CouldNotOpen("could not open in readMsg")
      }
      WSC.log("readMsg:dev opened")
    }
    val buf = new ListBuffer[Byte]()
    var moreData = true
    var b = 0
    var arr = new Array[Byte](PACKET_LEN)
    var retries = 50
    while( moreData && device.isOpen) {
      b = device.read(arr, 100)
      b match {
        case -1 =>
          WSC.log("readbytes:" + device.getLastErrorMessage)
          moreData = false
        case 0 =>  // none available
          retries = retries - 1
          // Up to 50 empty 100 ms reads wait for the first data, but once data has arrived a
          // single empty read ends the message. Each non-empty read appends all 64 bytes of arr.
          if (retries == 0 || buf.nonEmpty)
            moreData = false
        case _ =>
          buf ++= arr // got some data
      }
    }
    // An empty buffer is reported as a timeout even when the last read returned -1.
    if(buf.isEmpty)
      throw DeviceTimeOut("readMsg no bytes")
    if(b == -1)
      throw DeviceEndOfStream("readMsg end of stream")

    // PREPARE PAYLOAD
    WSC.log(s"readMsg: got ${buf.length} bytes")
    Some(buf.toArray)
  }

  def close() = device.close()
}
