/*
 * Defines device commands and queries as subclasses of a sealed Action, each building chunk
 * messages for a TargetModel, judging any reply, and turning the last reply into a typed result.
 * Action.transaction drives every one: it asks the subclass for its sequence, sends the messages
 * one at a time through tm.sendMsg, reads and validates a reply through the proxy from
 * ReduceToProxy when expectResponse is set, and passes the final reply to result. Failures at each
 * stage become StatusErrCodes values in a Left, and the first Left stops the rest. The firmware
 * upgrade keeps a chunk counter that sequence sets and validate and result then read, so those
 * must run in that order on one instance.
 */
package com.syrovo.suite


import java.io.{File, IOException}
import java.nio.{ByteBuffer, ByteOrder}
import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Paths}

import scala.util.{Failure, Success, Try}


/**
 * Thrown by the device read path and mapped in transaction: a timeout becomes DEVICE_TIMEOUT, end
 * of stream becomes HID_IOERROR.
 */
case class DeviceTimeOut(message: String) extends Exception(message)
case class DeviceEndOfStream(message: String) extends Exception(message)

case class CouldNotOpen(message: String) extends Exception(message)
case class DeviceCouldNotWrite(message: String) extends Exception(message)
/**
 * Thrown by FactoryImpulse.process when the file header does not match; mapped there to
 * UNSUPPORTED_FILE_TYPE.
 */
case class UnsupportedImpulseFile(message: String) extends Exception(message)


/**
 * Subclasses supply four hooks: transaction calls sequence once, validate once per reply read, and
 * result once with the last reply.
 */
sealed abstract class Action  extends Product {
  import RiffContainer._

  /**
   * Chunks passed together to one sendMsg call.
   */
  type ProtocolMessage = List[Chunk[_]]
  /**
   * Messages are sent in list order; only the reply to the last one reaches result.
   */
  type ProtocolSequence = List[ProtocolMessage]
  /**
   * Predicate over a reply; false makes transaction return BAD_RESPONSE.
   */
  type Expectation = ResponseMatrix => Boolean

  type Error = StatusErrCodes.Value
  /**
   * Success type chosen by each subclass and returned in the Right of transaction.
   */
  type R

  protected def expectResponse : Boolean
  protected def validate : Expectation
  protected def sequence(
    tm: TargetModel
  ): StatusErrCodes.Value Either ProtocolSequence
  protected def result(
    res: ResponseMatrix
  ) : Either[Error, R]

  /**
   * True when there is no container, or when its ack chunk is exactly nack with parameter 3; any
   * other ack, or no ack chunk, gives false.
   */
  def notBusy(container: Option[ResponseContainer]) =
    if (container.nonEmpty) {
      container.get.ackChunk match {
        case Some(AckChunk("nack", 3)) => true
        case _ => false
      }
    }
    else true

  /**
   * Returns either the subclass's result or the first error code met; a null tm returns
   * NO_DEVICE_SELECTED before anything is sent.
   */
  def transaction(
    tm : TargetModel
  ) : StatusErrCodes.Value Either R = {
    val startTime = System.nanoTime

    if( tm == null ) return Left(StatusErrCodes.NO_DEVICE_SELECTED)

    /* send riff message to tm and read respons if any
     */
    val loop = (riff: ProtocolMessage) => {
      WSC.log("sending " + riff.toString)
      WSC.log("Transaction Timed presend: " + (System.nanoTime - startTime) / 1e6 + "ms")

      // Because loop is a function literal, this return and the one below leave transaction
      // itself, not just the current message.
      if( tm == null ) return Left(StatusErrCodes.NO_DEVICE_SELECTED)

      // Any exception from sending is logged and becomes UNHANDLED_ERROR, and no read is tried for
      // that message.
      Try(tm sendMsg riff) match {
        case Failure(e) => {
          WSC.log(e.toString)

          Left(StatusErrCodes.UNHANDLED_ERROR)
        }
        case Success(x) => {
          if( tm == null ) return Left(StatusErrCodes.NO_DEVICE_SELECTED)

          // Actions that expect no reply get an empty container per message, so their result must
          // not rely on its contents.
          if (this.expectResponse) {
            WSC.log("Transaction Timed preread: " + (System.nanoTime - startTime) / 1e6 + "ms")

            /* TODO since the response could be anything, we have no logic
                in place to make sure we received the correct one. This
                should be part of the validate() step by possibly expanding
                the fields in Expectation().
             */
            val read = ReduceToProxy.modelToProxy(tm).readMsg.map{
              v =>
                Right(v)
            }.recover{
              // Cases are tried in order, so the device exceptions and IOException match before
              // the catch-all Exception case turns anything else into UNHANDLED_ERROR.
              case reason: DeviceTimeOut =>
                WSC.log("timeout" + reason.message)

                Left(StatusErrCodes.DEVICE_TIMEOUT)
              case reason: DeviceEndOfStream => {
                WSC.log("eos" + reason.message)
                Left(StatusErrCodes.HID_IOERROR)
              }
              case e: IllegalStateException => {
                WSC.log("illegalstate " + e.printStackTrace())
                Left(StatusErrCodes.HID_IOERROR)
              }
              case e: IOException => {
                WSC.log("ioexception " + e.printStackTrace())
                Left(StatusErrCodes.HID_IOERROR)
              } case e: Exception => {
                val msg ="unexpected error, Action.transaction, message:" + e.getMessage +
                  " stacktrace:" + e.printStackTrace()
                WSC.log(msg)
                Left(StatusErrCodes.UNHANDLED_ERROR)
              }
            }.get

            // A reply that was read is still checked by validate; false logs it and becomes
            // BAD_RESPONSE, so result only sees replies that passed.
            read.right.flatMap {
              v =>
                validate(v) match {
                  case false => {
                    WSC.log("bad response: " + v.toString)
                    Left(StatusErrCodes.BAD_RESPONSE)
                  }
                  case true => Right(v)
                }
            }

          } else {
            Right(ResponseContainer.empty)
          }
        }
      }
    }

    /* TODO there is no check as to wether the response order
        of the device is the same as the send order of our
        protocol sequence. Should this be checked and by who?
     */
    @annotation.tailrec
    def fold( xs: ProtocolSequence): Either[Error, ResponseContainer] = {
      // Sends the head and recurses on the tail, stopping at the first Left; earlier replies are
      // dropped and only the last is returned. The sequence must be non-empty, since head is taken
      // before any check.
      loop(xs.head) match {
        case Left(e) => Left(e)
        case Right(v) => xs.tail match {
          case Nil => Right(v)
          case _ => fold(xs.tail)
        }
      }
    }

    /* every Action derivative has to define a sequence and the
        logic for a result
     */
    for {
      // A Left from sequence skips sending, and a Left from fold skips result.
      xs <- this.sequence(tm).right
      res <- fold(xs).right
      r <- result(res).right
    }
    yield r

  }

}
/*******************************************************************/
sealed abstract class ProtocolImpulse (
  toMinPhase: Boolean,
  encrypted: Boolean,
  extra_gain: Double,
  slot_num: Int,
  identifier: String,
  path: String
) extends Action {

  import RiffContainer._

  /**
   * Fixed byte length of the identifier field placed before the impulse data.
   */
  final val STR_LEN = 32

  /**
   * Identifier bytes computed once at construction; the .get below rethrows if encoding failed.
   */
  val str = Try(identifier.getBytes(StandardCharsets.UTF_8))

  /**
   * Turns the decoded file into an Impulse, or an error code that stops sequence before anything
   * is sent.
   */
  def process( file: File) : Either[Error, Impulse]
  /**
   * Value passed in the ImpulseProtocol header; FactoryImpulse overrides it with 0x01.
   */
  def conf = 0x00

  type R = ImpulseOk

  override def expectResponse = false
  override def validate = (_) => true
  override def sequence(
    tm: TargetModel
  ) : StatusErrCodes.Value Either ProtocolSequence = {
    // path holds a Base64-encoded UTF-8 file name; invalid Base64 throws here and becomes
    // NO_SUCH_FILE below.
    def decode = {
      new String(
        java.util.Base64.getDecoder.decode(path), "UTF-8"
      )
    }

    def checkSlot(f: File) = {
      if( tm.validSlot(slot_num) ) Right(f) else Left(StatusErrCodes.WRONG_SLOTNUM)
    }

    // Creating a File does not touch the disk, so a missing file only shows up when process reads
    // it.
    val file = Try(Right(new File(decode))).recover{
      case e => Left(StatusErrCodes.NO_SUCH_FILE)
    }.get

    // Checks run as path decode, then slot, then file processing; the first failure is returned.
    for {
      f <- file.right
      f <- checkSlot(f).right
      impl <- process(f).right
    } yield {
      // The identifier is cut or padded with spaces to exactly 32 bytes, counted in bytes not
      // characters; for example "abc" becomes 3 bytes plus 29 spaces, then the impulse data
      // follows.
      val truncated_str = str.get.take(STR_LEN).padTo(STR_LEN, 0x20.toByte)
      val dat = truncated_str ++ impl.data

      // One message: the impulse header carrying the impulse's gain, conf and slot, then the
      // identifier-plus-data chunk.
      List(
        List( ImpulseProtocol(impl.gain, conf, slot_num, "imp ")(tm), DataChunk(dat) )
      )
    }
  }
  /**
   * Echoes the requested parameters; nothing from the device is checked.
   */
  protected def result(res: ResponseMatrix) : Either[Error, R] = Right(
    ImpulseOk(extra_gain, slot_num, identifier, path)
  )

}

case class UserImpulse(
  extra_gain: Double, slot_num: Int, identifier: String, path: String)
  extends ProtocolImpulse(true, false, extra_gain,slot_num, identifier, path) {

  override def process(
    file: File
  ) = Dsp.convert(file)

}

case class PresetImpulse(
  extra_gain: Double, slot_num: Int, identifier: String, path: String)
  extends ProtocolImpulse(false, false, extra_gain, slot_num, identifier, path) {

  override def process(
    file: File
  ) = Dsp.getPreset(file)

}

case class FactoryImpulse(
  extra_gain: Double, slot_num: Int, identifier: String, path: String)
  extends ProtocolImpulse(false, true,extra_gain, slot_num, identifier, path) {

  /**
   * Expected value of the file's first four bytes, read little-endian.
   */
  final val SIR_MAGIC_NUM: Int = 0x4441524B

  override def conf = 0x01

  /**
   * Reads up to four bytes as a little-endian signed 32-bit int widened to Long; bytes 01 00 00 00
   * give 1, FF FF FF FF give -1. Fewer than four bytes make getInt throw BufferUnderflowException.
   */
  def arrToInt( array: Array[Byte]): Long = {
    val bb: ByteBuffer = ByteBuffer.allocate(4)
    bb.order( ByteOrder.LITTLE_ENDIAN )
    bb.put(array)
    bb.flip
    bb.getInt
  }

  /**
   * File layout: four-byte magic, four-byte little-endian gain, then the raw impulse data passed
   * on unchanged.
   */
  override def process( file: File) = {

    Try {
      val byteArray = Files.readAllBytes(Paths.get(file.getAbsolutePath))
      val (header, rest) = byteArray.splitAt(4)

      if( arrToInt( header ) != SIR_MAGIC_NUM)
        throw UnsupportedImpulseFile("factory")

      // A file of 4 to 7 bytes leaves a short gain array; its underflow in arrToInt inside map is
      // still caught by recover as UNSUPPORTED_FILE_TYPE.
      val (gainar, data) = rest.splitAt(4)
      (gainar, data)

    }.map{ case(gainar, data) =>
      Right(Impulse(arrToInt(gainar).toInt, data))
    }.recover{
      case _: UnsupportedImpulseFile | _: java.nio.BufferUnderflowException => Left(StatusErrCodes.UNSUPPORTED_FILE_TYPE)
      // Any other failure, such as a file that cannot be read, is reported as NO_SUCH_FILE.
      case _ => Left(StatusErrCodes.NO_SUCH_FILE)
    }.get
  }

}

/*******************************************************************/
case class QueryImpulseStr (slot_num: Int)
  extends Action {

  import RiffContainer._

  type R = ReturnImpulseString
  var result: ReturnImpulseString = _

  override def expectResponse = true
  /**
   * Accepts only an istr ack that also carries a data chunk, which lets result call dataChunk.get.
   */
  override def validate = (msg: ResponseMatrix) =>
    ((msg.ackChunk.nonEmpty &&
      msg.ackChunk.get.protocol_id == "istr") &&
      msg.dataChunk.nonEmpty)

  override def sequence(
    tm: TargetModel
  ): StatusErrCodes.Value Either ProtocolSequence = tm.validSlot(slot_num) match {
    case true => Right(
      List(
        List(ImpulseStringQuery(slot_num))
      )
    )
    case false => Left(StatusErrCodes.WRONG_SLOTNUM)
  }

  /**
   * The data chunk bytes are decoded as UTF-8 to give the slot's identifier text.
   */
  override protected def result(
    res: ResponseMatrix
  ): Either[Error, R] = Right(
    ReturnImpulseString(new String(
      res.dataChunk.get.data.toArray, "UTF-8"
    ), slot_num)
  )

}
/*******************************************************************/
case class QueryImpulseData (slot_num: Int, path: String)
  extends Action {

  import RiffContainer._

  type R = Status
  var result: Status = _

  override def expectResponse = true
  /**
   * Any ack other than nack passes; result then sorts the ack kinds.
   */
  override def validate = (msg: ResponseMatrix) => msg.ackChunk.nonEmpty &&
    msg.ackChunk.get.protocol_id != "nack"

  override def sequence(
    tm: TargetModel
  ): StatusErrCodes.Value Either ProtocolSequence = tm.validSlot(slot_num) match {
    case true => Right(
      List(
        List(ImpulseDataQuery(slot_num))
      )
    )
    case false => Left(StatusErrCodes.WRONG_SLOTNUM)
  }
  /**
   * ackq with parameter 1 reports the slot as read-locked, an imp ack writes the received impulse
   * as a preset at the decoded path, and anything else is BAD_RESPONSE.
   */
  override protected def result(
    res: ResponseMatrix
  ): Either[Error, R] = {
    try {
      val decode = new String(
        java.util.Base64.getDecoder.decode(path), "UTF-8"
      )

      res.ackChunk.get match {
        case AckChunk("ackq", 1) =>
          Right(ImpulseReadlocked(slot_num))

        case AckChunk("imp ", gain) => {
          val data = res.dataChunk.get.data.toArray

          WSC.log(
            "query impulse data, gain " +
              gain.toInt +
              ", len " + data.length)

          // The imp ack's parameter is used as the gain, and the data chunk holds the impulse
          // bytes.
          val imp = Impulse(gain.toInt, data)
          imp.toPreset(new File(decode))

          Right(PresetWritten(true))
        }

        case _ => Left(StatusErrCodes.BAD_RESPONSE)

      }
    }
    catch{
      // Any exception here, from bad Base64, a missing data chunk or the preset write, is returned
      // as a Right with PresetWritten(false), not as an error code.
      case e: Exception => {
        e.printStackTrace()
        Right(PresetWritten(false))
      }
    }

  }
}
/*******************************************************************/
case class UpgradeProcedureAction (
  hidActor : HidActor,
  path : String
) extends Action {

  import RiffContainer._

  /**
   * Decoding and reading the whole file happen at construction, so a bad path or unreadable file
   * throws from the constructor rather than giving an error code.
   */
  val decode = new String(
    java.util.Base64.getDecoder.decode(path), "UTF-8"
  )

  val file = new File(decode)
  val arr = Files.readAllBytes(Paths.get(file.getAbsolutePath))

  /**
   * Next chunk index the device should acknowledge; -1 until sequence runs, which keeps
   * expectResponse false before then.
   */
  private var counter = -1

  private val num_chunks = Math.ceil(arr.length/HidActor.max_buffer).toInt

  var device : TargetModel = _

  type R = Boolean

  /**
   * Once sequence has set counter, every chunk waits for an acknowledgement.
   */
  override def expectResponse = counter >= 0
  /**
   * Side-effecting: a firm ack whose parameter equals counter lowers counter by one, while
   * parameter 0 always passes without changing it. With three chunks counter goes 2, 1, 0 as acks
   * 2, 1, 0 arrive; an ack 0 arriving while counter is 2 passes here, but result then sees 2 and
   * reports MISSED_CHUNKS.
   */
  override def validate = (msg: ResponseMatrix) =>
    if ( (msg.ackChunk.nonEmpty &&
           msg.ackChunk.get.protocol_id == "firm")) {
      (msg.ackChunk.get.param) match {
        case 0 => true
        case n if(n == counter) => counter = counter - 1; true
        case _ => WSC.log("firmware wrong chk num"); false
      }
    }
    else {
      WSC.log("firmware no firm ack: " + msg.toString)
      false
    }

  /**
   * With chunks c0, c1, c2 the reverse, zipWithIndex, reverse steps yield (c0,2), (c1,1), (c2,0),
   * keeping file order. An empty file gives an empty list, and seq.head throws.
   */
  override def sequence(
    tm: TargetModel
  ) = {
    // chunks are numbered in descending order, the last one gets index 0
    val seq = arr.grouped(HidActor.max_buffer).toList.reverse.zipWithIndex.reverse
    require(tm != null)
    device = tm
    // counter starts at the first chunk's index, the highest one.
    counter = seq.head._2
    val fSeq = seq.map{
      // Each message carries the total file length and the chunk index, followed by that chunk's
      // bytes.
      case (chk, i) => List(
        UpdateProtocol(arr.length, i)(tm),
        DataChunk(chk)
      )
    }

    WSC.log("chunks: " + counter)
    // Marks the device as under upgrade before any chunk is sent; result and the transaction
    // override cancel it on failure.
    hidActor.setUnderUpgrade(device)

    Right(fSeq)
  }

  /**
   * Success only if the acknowledgements counted counter down to 0.
   */
  override protected def result(
    res: ResponseMatrix
  ): Either[Error, Boolean] = if( counter == 0 ) Right(true) else {
    hidActor.cancelUpgrade()
    Left(StatusErrCodes.MISSED_CHUNKS)
  }

  // a chunk that fails ends the transaction before result, so the upgrade is cancelled here too
  override def transaction(tm: TargetModel) =
    super.transaction(tm).left.map { e => hidActor.cancelUpgrade(); e }
}
/*******************************************************************/
case class SysConfAction (
  arr: Array[Byte]
) extends Action {
  import RiffContainer._

  type R = Boolean

  override def expectResponse = false
  override def validate = (_) => true
  /**
   * One message whose payload is exactly 512 bytes: a 600-byte array keeps its first 512, a
   * 10-byte one gets 502 zero bytes appended. No reply is read.
   */
  override def sequence(tm: TargetModel) = Right(
    List(
      List(
        SysConfProtocol()(tm),
        DataChunk(arr.take(512).padTo(512, 0.toByte))
      )
    )
  )
  /**
   * These parameterless members are separate from result(res) and are not called by transaction.
   */
  def result = true
  def error: String = "failed sysconf"

  override protected def result(
    res: ResponseMatrix
  ): Either[Error, R] = Right(true)
}
/*******************************************************************/
case class SwitchesAction (
  p1: Int,
  p2: Int,
  p3: Int
) extends Action {
  import RiffContainer._

  type R = Boolean

  override def expectResponse = false
  override def validate = (_) => true
  /**
   * The three values go into SwitchesProtocol unchecked, and no reply is read.
   */
  override def sequence(tm: TargetModel) = Right(
    List(
      List(
        SwitchesProtocol(p1, p2, p3)(tm)
      )
    )
  )
  def result = true
  override protected def result(
    res: ResponseMatrix
  ): Either[Error, R] = Right(true)
}
/*******************************************************************/
case class QuerySysConf() extends Action {

  import RiffContainer._

  type R = ReturnSysConf
  var result: ReturnSysConf = _

  override def expectResponse = true
  /**
   * Requires an sscf ack plus data so that result's dataChunk.get has a value.
   */
  override def validate = (msg: ResponseMatrix) => ((msg.ackChunk.nonEmpty &&
    msg.ackChunk.get.protocol_id == "sscf") &&
    msg.dataChunk.nonEmpty)
  override def sequence(
    tm: TargetModel
  ) = Right(
    List(
      List(
        SysConfQuery.apply
      )
    )
  )
  /**
   * Normalises to 512 entries and reads each byte as unsigned: 0xFF, which is -1 as a Byte,
   * becomes 255.
   */
  override protected def result(res: ResponseMatrix): Either[Error, R] = {
    val data = res.dataChunk.get
    Right(
      ReturnSysConf(
        data.data.toArray.take(512).padTo(512, 0x00.toByte).map(x => x & 0xff).map(_.toShort)
      )
    )
  }
}
/*******************************************************************/
case class QuerySwitches() extends Action {
  import RiffContainer._

  type R = ReturnSwitches
  var result: ReturnSwitches = _

  override def expectResponse = true
  /**
   * Any swst ack passes, whatever its parameter.
   */
  override def validate = (msg: ResponseMatrix) =>
    msg.ackChunk match {
      case Some(AckChunk("swst", x)) => true
      case _ => false
    }
  override def sequence(tm: TargetModel) = Right(
    List(
      List(
        SwitchesQuery.apply
      )
    )
  )
  /**
   * The ack parameter packs three values, one per low byte; 0x030201 gives (1, 2, 3), and bits
   * above the third byte are dropped.
   */
  override protected def result(res: ResponseMatrix): Either[Error, R] = {
    val u32 = res.ackChunk.get.param.toInt

    Right(
      ReturnSwitches(
        (u32 & 0x0000ff),
        ((u32 & 0x00ff00) >> 8),
        ((u32 & 0xff0000) >> 16)
      )
    )
  }
}
/*******************************************************************/
case class InGainAction(
  gain: Int
) extends Action {

  import RiffContainer._

  type R = Boolean

  override def expectResponse = false
  override def validate = (_) => true
  override def sequence(
    tm: TargetModel
  ): StatusErrCodes.Value Either ProtocolSequence = gain match {
    // Accepted range is 0 to 31 inclusive; 32 or -1 return GAIN_OUTOF_RANGE without sending.
    case n if (0 to 31).contains(n) => Right(
      List(
        List(InGainProtocol(gain)(tm))
      )
    )
    case _ => Left(StatusErrCodes.GAIN_OUTOF_RANGE)
  }
  def result = true
  override protected def result(
    res: ResponseMatrix
  ): Either[Error, R] = Right(true)
}
/*******************************************************************/
case class DigiPotAction(
  step0: Int,
  step1: Int
) extends Action {

  import RiffContainer._

  type R = Boolean

  override def expectResponse = false
  override def validate = (_) => true
  override def sequence(
    tm: TargetModel
  ): StatusErrCodes.Value Either ProtocolSequence = step0 match {
    // Both steps must lie in 0 to 255; either one out of range gives GAIN_OUTOF_RANGE.
    case n if (0 to 255).contains(n) && (0 to 255).contains(step1) => Right(
      List(
        List(DigiPotProtocol(step0, step1)(tm))
      )
    )
    case _ => Left(StatusErrCodes.GAIN_OUTOF_RANGE)
  }
  def result = true
  override protected def result(
    res: ResponseMatrix
  ): Either[Error, R] = Right(true)
}
/*******************************************************************/
case class CompressorParams (
  hpg_ui: Array[Int],
  radio_ui: Array[Int],
  hpg: Array[Float],
  tbl: Array[Float]
) extends Action {

  import RiffContainer._

  type R = Boolean

  override def expectResponse = false
  override def validate = (_) => true
  /**
   * Required lengths are 75 for tbl and 3 each for hpg_ui, radio_ui and hpg; any mismatch gives
   * COMP_PARAMS_LEN and nothing is sent.
   */
  override def sequence(tm: TargetModel): StatusErrCodes.Value Either ProtocolSequence = tbl.length match {
      case 75 => hpg_ui.length match {
        case 3 => radio_ui.length match {
          case 3 => hpg.length match {
            case 3 => Right(List(List(
              CompProtocol()(tm),
              CompressorChunk(hpg_ui,radio_ui,hpg,tbl)
            )))
            case _ => Left(StatusErrCodes.COMP_PARAMS_LEN)
          }
          case _ => Left(StatusErrCodes.COMP_PARAMS_LEN)
        }
        case _ => Left(StatusErrCodes.COMP_PARAMS_LEN)
      }
      case _ => Left(StatusErrCodes.COMP_PARAMS_LEN)
    }

  override protected def result(res: ResponseMatrix): Either[Error, R] = Right(true)
  /**
   * Wraps these four arrays into a status value.
   */
  def toStatus = ReturnCompParams(hpg_ui, radio_ui, hpg, tbl)

}
/*******************************************************************/
case class QueryCompParams() extends Action {
  import RiffContainer._

  type R = Status
  var result: Status = _

  override def expectResponse = true
  override def validate = (msg: ResponseMatrix) => msg.ackChunk.nonEmpty &&
    msg.ackChunk.get.protocol_id != "nack"

  override def sequence(tm: TargetModel) = Right(
    List(
      List(
        CompParamQuery.apply
      )
    )
  )

  /**
   * ackq with parameter 2 means the device holds no compressor parameters; a comp ack's data chunk
   * is decoded by CompressorChunk.fromByteData.
   */
  override protected def result(res: ResponseMatrix): Either[Error, R] = {
    try {
      res.ackChunk.get match {
        case AckChunk("ackq", 2) => Left(StatusErrCodes.NO_COMP_PARAMS)
        case AckChunk("comp", n) => {
          val data = res.dataChunk.get.data.toArray
          val dec = CompressorChunk.fromByteData(data)
          Right(ReturnCompParams(
            dec.hpg_ui.toArray,
            dec.radio_ui.toArray,
            dec.hpg.toArray,
            dec.tbl.toArray)
          )
        }
        case _ => Left(StatusErrCodes.BAD_RESPONSE)
      }
    }
    catch{
      // An IllegalArgumentException counts as a malformed reply; other exceptions, such as a comp
      // ack without a data chunk, give UNHANDLED_ERROR.
      case _: IllegalArgumentException => Left(StatusErrCodes.BAD_RESPONSE)
      case e: Exception => {
        e.printStackTrace()
        Left(StatusErrCodes.UNHANDLED_ERROR)
      }
    }
  }
}
