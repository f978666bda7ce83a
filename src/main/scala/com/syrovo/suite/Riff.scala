/*
 * Defines a RIFF-style binary message format with scodec, where each chunk has a four-byte ASCII
 * id, a little-endian 32-bit payload size and then fixed or length-prefixed fields. Outgoing
 * messages are lists of chunks, often built by small factory objects that fill a ProtocolChunk or
 * QueryChunk with a four-character protocol id and parameters.
 * RiffContainer.apply(ProtocolMessage) puts a RiffHeader sized to cover the whole list in front
 * and joins the encodings. Incoming bits take the reverse path through
 * RiffContainer.apply(BitVector), which finds the "RIFF" marker, checks that the whole message has
 * arrived, and collects the ack and data chunks into a ResponseContainer. Case classes carry an
 * instance codec used by Chunk.encode, and companion objects repeat the same codec so decoding can
 * start without an instance.
 */
package com.syrovo.suite

import scodec._
import scodec.bits._
import scodec.codecs._
import shapeless._

/**
 * T is the concrete chunk type, so codec is a Codec[T] that can take the instance itself.
 */
sealed trait Chunk[T <: Chunk[T]] {
  self: T => // my children must extend Chunk[children]

  /**
   * Payload bytes only, excluding the 8 bytes of id and size; bits and RiffContainer add those 8
   * back, so this must equal what the codec writes after the size field.
   */
  def chunk_size : Long

  // size on the wire in bits: 4 bytes id + 4 bytes size + payload
  def bits : Long = (chunk_size + 8) * 8

  // implicit later during construction of children
  // accessible through out whole class
  implicit val codec : Codec[T]

  // we can encode ourself !
  def encode : Attempt[BitVector] = codec.encode(this)
}

//=======================================================================================
// Riff header
//=======================================================================================

case class RiffHeader (chunk_size : Long) extends Chunk[RiffHeader] {

  /**
   * Unlike the other chunks, chunk_size here is a real decoded field, not a constant, because it
   * counts the four-byte format id plus every chunk that follows.
   */
  private val baseCodec =
    ("riff_id"      | fixedSizeBytes(4, constant(ascii.encode("RIFF").require)) ) ::
    ("chunk_size"   | uint32L) ::
    ("format_id"    | fixedSizeBytes(4, constant(ascii.encode("DARK").require)) )

  implicit val codec : Codec[RiffHeader] = baseCodec.as[RiffHeader]

  implicit val discriminator : Discriminator[Chunk[_],RiffHeader,Int] = Discriminator[Chunk[_],RiffHeader,Int](3)
}

object RiffHeader {

  /**
   * Fixed header length: 4 bytes id, 4 bytes size and 4 bytes format make 12 bytes, which is 96
   * bits; RiffContainer uses it as the minimum stream length and as the amount to consume. It
   * differs from the instance bits, which span the whole message.
   */
  def bits : Int = 96

  private val baseCodec =
    ("riff_id"    | fixedSizeBytes(4, constant(ascii.encode("RIFF").require)) ) ::
    ("chunk_size" | uint32L) ::
    ("format_id"  | fixedSizeBytes(4, constant(ascii.encode("DARK").require)) )

  /**
   * Decoding copy used where no header instance exists yet, by RiffContainer and RiffAck.
   */
  implicit val codec = baseCodec.as[RiffHeader]
}

//=======================================================================================
// Protocol message
//=======================================================================================

case class ProtocolChunk (
  hardware    : Int,
  firmware    : Int,
  protocol_id : String,
  param1      : Int,
  param2      : Int,
  param3      : Int,
  param4      : Int
  ) extends Chunk[ProtocolChunk]
{
  /**
   * Wire layout is 4 id + 4 size + 2 + 2 + 4 protocol id + 4×2 params = 24 bytes, so 16 payload
   * bytes. Because the size is a constant, decoding fails unless it reads 16. Each uint16L field
   * only takes 0 to 65535, and scodec fails the encode outside that range.
   */
  private val baseCodec =
    ("chunk_id"     | fixedSizeBytes(4,constant(ascii.encode("prot").require)) ) ::
    ("chunk_size"   | fixedSizeBytes(4,constant(uint32L.encode(chunk_size).require )) ) ::
    ("hardware"     | uint16L ) ::
    ("firmware"     | uint16L ) ::
    ("protocol_id"  | fixedSizeBytes(4,ascii) ) ::
    ("param1"       | uint16L ) ::
    ("param2"       | uint16L ) ::
    ("param3"       | uint16L ) ::
    ("param4"       | uint16L )

  implicit val codec : Codec[ProtocolChunk] = baseCodec.as[ProtocolChunk]
  override def chunk_size : Long = 16

  implicit val discriminator : Discriminator[Chunk[_],ProtocolChunk,Int] = Discriminator[Chunk[_],ProtocolChunk,Int](4)
}

object TestProtocol {
  /**
   * Takes hardware from model.hardware, while the factories below put model.pid in that field.
   */
  def apply (p1:Int, p2:Int, p3:Int, p4:Int)
    (implicit model : TargetModel)
    = ProtocolChunk(model.hardware, model.firmware, "TEST", p1, p2, p3, p4)
}

// request loading of an impulse from a given slot
object ImpulseProtocol {
  def apply (gain:Long, conf:Int, slot_num:Int, identifier:String)
    (implicit model : TargetModel) = {
      // The 32-bit gain is split across two uint16 params, low half in param1 and high half in
      // param2. For example 0x12345 gives gain_u = 1 and gain_l = 0x2345 = 9029. The id "imp "
      // keeps its trailing space to fill four bytes.
      val gain_u = ((gain >> 16) & 0xFFFF).toInt
      val gain_l = (gain & 0xFFFF).toInt
      ProtocolChunk(model.pid, model.firmware, "imp ", gain_l, gain_u, conf, slot_num)
    }
}

// protocol chunk for the firmware upload procedure
// carries the total firmware length split in 16 bit halves
// and the index of the current chunk
object UpdateProtocol {
  def apply (total_len:Int, current_chunk:Int)
    (implicit model : TargetModel) = {
      // For example total_len 100000 gives size_u = 1 and size_l = 34464, since 65536 + 34464 =
      // 100000. The low half goes to param1, the high half to param2 and current_chunk to param3.
      val size_u = (total_len >> 16) & 0xFFFF
      val size_l = total_len & 0xFFFF
      ProtocolChunk(model.pid, model.firmware, "firm", size_l, size_u, current_chunk, 0)
    }
}

object SwitchesProtocol {
  def apply (p1:Int, p2:Int, p3:Int)
    (implicit model : TargetModel)
    = ProtocolChunk(model.pid, model.firmware, "swst", p1, p2, p3, 0)
}

object SysConfProtocol {
  def apply ()(implicit model : TargetModel)
    = ProtocolChunk(model.pid, model.firmware, "sscf", 0, 0, 0, 0)
}

object InGainProtocol {
  def apply (gain: Int)(implicit model : TargetModel)
    = ProtocolChunk(model.pid, model.firmware, "cing", gain, 0, 0, 0)
}

// sets the two digipots
object DigiPotProtocol {
  def apply(step0: Int, step1: Int)(implicit model : TargetModel)
    = ProtocolChunk(model.pid, model.firmware, "dpot", step0, step1, 0, 0)
}

// request compressor values
object CompProtocol {
  def apply()(implicit model : TargetModel)
    = ProtocolChunk(model.pid, model.firmware, "comp", 0, 0, 0, 0)
}

//=======================================================================================
// CRC16 checksum chunk
//=======================================================================================

case class ChecksumChunk (
  crc : Long
) extends Chunk[ChecksumChunk] {

  /**
   * 4 id + 4 constant size + 4 byte crc field makes 12 bytes on the wire.
   */
  private val baseCodec =
    ("chunk_id"     | fixedSizeBytes(4,constant(ascii.encode("crc ").require)) ) ::
    ("chunk_size"   | fixedSizeBytes(4, constant(uint32L.encode(chunk_size).require)) ) ::
    ("crc"          | uint32L)

  implicit val codec : Codec[ChecksumChunk] = baseCodec.as[ChecksumChunk]

  override def chunk_size : Long = 4

  implicit val discriminator : Discriminator[Chunk[_],ChecksumChunk,Int] = Discriminator[Chunk[_],ChecksumChunk,Int](5)
}

object ChecksumChunk {

  private val baseCodec =
    ("chunk_id"   | fixedSizeBytes(4, constant(ascii.encode("crc ").require)))::
    ("chunk_size" | fixedSizeBytes(4, constant(uint32L.encode(chunk_size).require))) ::
    ("crc"        | uint32L)

  implicit val codec = baseCodec.as[ChecksumChunk]

  def chunk_size : Long = 4

  /**
   * Stores the result of CRCOps.crc16ccitt over the given bytes as the crc field, which is written
   * as uint32L.
   */
  def apply (array : Array[Byte]) : ChecksumChunk = {
    ChecksumChunk(CRCOps.crc16ccitt(array))
  }
}

//=======================================================================================
// Encryption chunk with the encryption parameters
//=======================================================================================

case class EncryptionChunk (len_msgs : Int, iv : BitVector) extends Chunk[EncryptionChunk]{
  /**
   * 2 bytes len_msgs + 16 bytes iv + 2 zero bytes pad = 20 = chunk_size. Decoding fails if the pad
   * bytes are not both zero.
   */
  private val baseCodec =
    ("chunk_id"     | fixedSizeBytes(4,constant(ascii.encode("encr").require)) ) ::
    ("chunk_size"   | fixedSizeBytes(4,constant(uint32L.encode(chunk_size).require )) ) ::
    ("len_msgs"     | uint16L ) ::
    ("iv"           | scodec.codecs.bits(128) ) ::
    ("pad"          | fixedSizeBytes(2,constant(ByteVector.fromValidHex("0000"))) )

  implicit val codec : Codec[EncryptionChunk] = baseCodec.as[EncryptionChunk]
  override def chunk_size : Long = 20L
  implicit val discriminator : Discriminator[Chunk[_],EncryptionChunk,Int] = Discriminator[Chunk[_],EncryptionChunk,Int](6)
}

//=======================================================================================
// Query chunk
//=======================================================================================

case class QueryChunk(protocol_id: String, param: Long) extends Chunk[QueryChunk] {

  /**
   * Payload is a four-byte protocol id naming what to read back plus a uint32L param, 8 bytes in
   * all.
   */
  private val baseCodec =
    ("chunk_id"     | fixedSizeBytes(4, constant(ascii.encode("rdbk").require)) ) ::
    ("chunk_size"   | fixedSizeBytes(4, constant(uint32L.encode(chunk_size).require )) ) ::
    ("protocol_id"  | fixedSizeBytes(4, ascii) ) ::
    ("param"        | uint32L )

  implicit val codec : Codec[QueryChunk] = baseCodec.as[QueryChunk]
  override def chunk_size : Long = 8L
  implicit val discriminator : Discriminator[Chunk[_],QueryChunk,Int] = Discriminator[Chunk[_],QueryChunk,Int](7)
}

object ImpulseDataQuery {
  /**
   * The slot number travels in param.
   */
  def apply (slot_num : Long) = QueryChunk("imp ", slot_num)
}

object ImpulseStringQuery {
  def apply (slot_num : Long) = QueryChunk("istr", slot_num)
}

object SwitchesQuery {
  def apply = QueryChunk("swst", 0)
}

object SysConfQuery {
  def apply = QueryChunk("sscf", 0)
}

object ConnectQuery {
  def apply = QueryChunk("hell", 0)
}

object CompParamQuery {
  def apply = QueryChunk("comp", 0)
}

//=======================================================================================
// Data chunk
//=======================================================================================

case class DataChunk (
  data : ByteVector
) extends Chunk[DataChunk]
{
  /**
   * The size field is the length prefix of data: decoding reads it, then exactly that many bytes.
   * For example 5 data bytes give 4 + 4 + 5 = 13 bytes on the wire.
   */
  private val baseCodec =
    ("chunk_id"   | fixedSizeBytes(4, constant(ascii.encode("data").require)) ) ::
    variableSizeBytesLong( ("chunk_size"   | uint32L),
                           ("data"         | bytes) )

  implicit val codec : Codec[DataChunk] = baseCodec.as[DataChunk]

  implicit val discriminator : Discriminator[Chunk[_],DataChunk,Int] = Discriminator[Chunk[_],DataChunk,Int](8)

  /**
   * Derived from data so that bits, (5 + 8) × 8 = 104 in the example above, skips exactly this
   * chunk in RiffContainer.
   */
  def chunk_size : Long = data.length
}

object DataChunk {
  private val baseCodec =
    ("chunk_id"   | fixedSizeBytes(4, constant(ascii.encode("data").require)) ) ::
    variableSizeBytesLong( ("chunk_size"   | uint32L),
                           ("data"         | bytes) )

  implicit val codec = baseCodec.as[DataChunk]

  def apply (data : Array[Byte]) : DataChunk = DataChunk(ByteVector(data))
}

case class AckChunk (
  protocol_id : String,
  param : Long = 0) extends Chunk[AckChunk]
{
  /**
   * id, size, protocol id and param take 4 bytes each, 16 on the wire.
   */
  override def chunk_size : Long = 8

  private val baseCodec =
    ("chunk_id"     | fixedSizeBytes(4, constant(ascii.encode("ackq").require)) ) ::
    ("chunk_size"   | fixedSizeBytes(4, constant(uint32L.encode(chunk_size).require )) ) ::
    ("protocol_id"  | fixedSizeBytes(4,ascii) ) ::
    ("param"        | uint32L )

  implicit val codec : Codec[AckChunk] = baseCodec.as[AckChunk]

  implicit val discriminator : Discriminator[Chunk[_],AckChunk,Int] = Discriminator[Chunk[_],AckChunk,Int](9)
}

object AckChunk {
  private val baseCodec =
    ("chunk_id"     | fixedSizeBytes(4, constant(ascii.encode("ackq").require)) ) ::
    ("chunk_size"   | fixedSizeBytes(4, constant(uint32L.encode(chunk_size).require )) ) ::
    ("protocol_id"  | fixedSizeBytes(4,ascii) ) ::
    ("param"        | uint32L )

  /**
   * RiffContainer tries this codec first on each chunk it parses.
   */
  implicit val codec = baseCodec.as[AckChunk]

  def chunk_size : Long = 8
}

//=======================================================================================
// Part
//=======================================================================================

object ChunkType extends scala.Enumeration {
  type ChunkType = Value
  val ACKCHUNK  = make("ackq")
  val DATACHUNK = make("data")

  /**
   * Reads the four ASCII bytes as a big-endian signed int32 and uses that as the enumeration id,
   * so a value's id equals the int32 its chunk id bytes decode to, which is what ChunkTypeCodec
   * relies on.
   */
  def make (str:String) = {
    Value(int32.decodeValue(ascii.encode(str).require).require)
  }
}

import ChunkType._

class ChunkTypeCodec extends Codec[ChunkType] {
  /**
   * 32 bits is one four-byte chunk id.
   */
  final val id_size = 32

  override def sizeBound = SizeBound.exact(id_size)

  /**
   * Writes nothing, because the chunk codec that follows writes its own id.
   */
  override def encode(a: ChunkType) = Attempt.successful(BitVector.empty)

  /**
   * Works as a peek. It reads 32 bits, turns them into a ChunkType through the id, and returns the
   * whole buffer as the remainder, so the chunk codec that follows reads the same id bytes.
   * ChunkType(id) throws NoSuchElementException for any id other than "ackq" or "data", and fewer
   * than 32 bits give an insufficientBits failure.
   */
  def decode(buffer: BitVector) = {
    buffer.acquire(id_size) match {
      case Left(required) =>
        Attempt.failure(Err.insufficientBits(id_size, buffer.size))
      case Right(b) =>
        Attempt.successful(
          DecodeResult(ChunkType(int32.decodeValue(b).require),
          buffer))
        }
  }

  override def toString = s"ChunkTypeCodec"
}

case class Part (
  chunkType: ChunkType,
  ackChunk: Option[AckChunk],
  dataChunk: Option[DataChunk] )
{
  def apply(f: => Unit) = chunkType match {
    case ACKCHUNK => ackChunk.get
    case DATACHUNK =>
  }
}

object Part {

  implicit val chunkTypeCodec = new ChunkTypeCodec

  /**
   * The decoded chunk type picks which conditional codec runs; the other field is None and uses no
   * bits.
   */
  implicit val codec =
    {("chunk_type" | Codec[ChunkType]) >>:~
        ( chunk_type =>
          ("ackchunk"  | conditional(chunk_type == ACKCHUNK, Codec[AckChunk]) ) ::
          ("datachunk" | conditional(chunk_type == DATACHUNK, Codec[DataChunk]) )
      )
    }.as[Part]

}

//=======================================================================================
// RiffContainer : Encoder / Decoder for a sequence of messages
//=======================================================================================

object RiffContainer {

  type ProtocolMessage = List[Chunk[_]]

  type ProtocolSequence = List[ProtocolMessage]

  // hold the decoded chunks from a device
  case class ResponseContainer(
    ackChunk  : Option[AckChunk]  = None,
    dataChunk : Option[DataChunk] = None
  ) {
    /**
     * The defaults are the current fields, so update(data = Some(d)) keeps ackChunk and returns a
     * new container.
     */
    def update (
      ack  :Option[AckChunk]  = ackChunk,
      data :Option[DataChunk] = dataChunk
    ) = {
      ResponseContainer( ack, data )
    }
  }

  object ResponseContainer {
    val empty = ResponseContainer( None, None )
  }

  type ResponseMatrix = ResponseContainer

  // encode
  def apply(parts : ProtocolMessage)  = {

    // The header size is 4 for the format id plus 8 + chunk_size per chunk. A ProtocolChunk and a
    // ChecksumChunk give 4 + 24 + 12 = 40, and 48 bytes in total on the wire.
    val attempt = (RiffHeader(4+parts.map(8+_.chunk_size).sum) :: parts).map(_.encode)

    // The first failing chunk is passed to WSC.log and then an exception is thrown. The list
    // always holds the prepended header, so reduceLeft has at least one element.
    attempt.map {
      case Attempt.Successful(v) => v
      case Attempt.Failure(e) => {
        WSC.log(e.messageWithContext)
        throw new Exception()
      }
    }.reduceLeft(_ ++ _)
  }

  def apply(stream: BitVector) : Option[ResponseMatrix] = {

    // Fewer than 96 bits cannot hold a header.
    if (stream.length < RiffHeader.bits) return None

    // Bits before the first "RIFF" are skipped. With no marker, dropped is empty, consume fails,
    // and the Failure branch returns None.
    val indexOfSlice = stream.indexOfSlice(ascii.encode("RIFF").require)

    val dropped = indexOfSlice match {

      case -1 =>
        WSC.log(stream.toString)
        BitVector.empty

      case m =>
        stream.drop(m)
    }

    // consume splits off 96 bits and decodes them, pairing the remaining bits with the header; a
    // Left from too few bits becomes a failure.
    def decodeHeader : Attempt[(BitVector, RiffHeader)] =
      dropped.consume(RiffHeader.bits)
        { b => Right(RiffHeader.codec.decodeValue(b)) }
        match {
          case Right((a,Attempt.Successful(b))) => Attempt.successful((a,b))
          case Right((a,Attempt.Failure(e))) => Attempt.failure(e)
          case Left(s) => Attempt.failure(Err(s))
        }

    decodeHeader match {

      case Attempt.Successful( (b:BitVector, hd:RiffHeader) )
        // The message is complete once the remaining bytes plus 4 reach chunk_size; the 4 is the
        // format id, counted in chunk_size but already consumed with the header. A chunk_size of
        // 40 needs at least 36 bytes after the header.
        if (b.length/8 + 4 >= hd.chunk_size) => {

        // Tries an ack, then a data chunk, at the head of bits, drops that chunk's bits and
        // recurses. A later chunk of the same kind replaces an earlier one, and any other chunk id
        // makes the whole result None.
        def parseRest(bits:BitVector, result:ResponseContainer) : Option[ResponseContainer] = {

          if (bits.length == 0) {
            WSC.log("decode done")
            return Some(result)
          }

          AckChunk.codec.decodeValue(bits) match {

            case Attempt.Failure(e) => {

              DataChunk.codec.decodeValue(bits) match {

                case Attempt.Failure(e) => {
                  WSC.log("parse error :" + bits.take(8*64).toString)
                  None
                }

                case Attempt.Successful(b) => {
                  WSC.log("Data found")
                  parseRest(bits.drop(b.bits), result.update( data = Some(b) ))
                }
              }
            }

            case Attempt.Successful(b) => {
              WSC.log("Ack found")
              parseRest(bits.drop(b.bits), result.update( ack = Some(b) ))
            }
          }
        }

        WSC.log("decode attempt")
        // Only chunk_size - 4 bytes belong to this message; anything after them is not parsed or
        // returned.
        parseRest(b.take(8*(hd.chunk_size-4)), ResponseContainer())
      }

      case Attempt.Successful( (b:BitVector, hd:RiffHeader) )
        // An incomplete message also yields None.
        if (b.length/8 + 4 < hd.chunk_size) => {
          WSC.log("waiting for more")
          None
        }

      case Attempt.Failure(e) => {
        WSC.log(e.messageWithContext)
        None
      }
    }
  }
}

//=======================================================================================
// RiffAck : Ack packet ready to send
//=======================================================================================

case class RiffAck(head:RiffHeader, ack:AckChunk) {
  def encode = RiffAck.codec.encode(this)
}

object RiffAck {

  /**
   * A header followed by one ack; by RiffContainer's size rule, head.chunk_size for a single ack
   * is 4 + 16 = 20.
   */
  private val baseCodec = RiffHeader.codec :: AckChunk.codec

  val codec = baseCodec.as[RiffAck]
}

//=======================================================================================
// Compressor chunk
//=======================================================================================

case class CompressorChunk(
  hpg_ui: Vector[Int],
  radio_ui: Vector[Int],
  hpg: Vector[Float],
  tbl: Vector[Float]
) extends Chunk[CompressorChunk] {

  /**
   * 3 int32 (12) + 3 int32 (12) + 3 floats (12) + 75 floats (300) = 336 bytes. provide writes no
   * count, so decoding reads exactly 3 or 75 elements.
   */
  private val baseCodec =
    ("chunk_id"     | fixedSizeBytes(4, constant(ascii.encode("comp").require)) ) ::
    ("chunk_size"   | fixedSizeBytes(4, constant(uint32L.encode(chunk_size).require )) ) ::
    ("hpg_ui"       | vectorOfN(provide(3), int32L) ) ::
    ("radio_ui"     | vectorOfN(provide(3), int32L) ) ::
    ("hpg"          | vectorOfN(provide(3), floatL) ) ::
    ("tbl"          | vectorOfN(provide(75), floatL) )

  implicit val codec : Codec[CompressorChunk] = baseCodec.as[CompressorChunk]

  override def chunk_size : Long = 336L

  implicit val discriminator : Discriminator[Chunk[_],CompressorChunk,Int] = Discriminator[Chunk[_],CompressorChunk,Int](9)
}

object CompressorChunk {

  private val baseCodec =
    ("chunk_id"     | fixedSizeBytes(4, constant(ascii.encode("comp").require)) ) ::
    ("chunk_size"   | fixedSizeBytes(4, constant(uint32L.encode(chunk_size).require )) ) ::
    ("hpg_ui"       | vectorOfN(provide(3), int32L) ) ::
    ("radio_ui"     | vectorOfN(provide(3), int32L) ) ::
    ("hpg"          | vectorOfN(provide(3), floatL) ) ::
    ("tbl"          | vectorOfN(provide(75), floatL) )

  implicit val codec = baseCodec.as[CompressorChunk]

  def chunk_size : Long = 336L

  // little endian bytes of a float
  def toBytes(x: Float) = {
    val bb = java.nio.ByteBuffer.allocate(4)
    bb.order(java.nio.ByteOrder.LITTLE_ENDIAN);
    bb.putFloat(x)
    bb.flip()
    bb.array
  }

  def apply( hpg_ui: Array[Int],
             radio_ui: Array[Int],
             hpg: Array[Float],
             tbl: Array[Float]) : CompressorChunk = {

    CompressorChunk(
      hpg_ui.toVector,
      radio_ui.toVector,
      hpg.toVector,
      tbl.toVector
    )
  }

  def fromByteData (data : Array[Byte]): CompressorChunk = {
    // The payload must be exactly chunk_size bytes, i.e. the chunk without id and size.
    require(data.length == chunk_size)

    // Puts the id and size back in front of the payload so the full codec can decode it; .require
    // throws if decoding fails.
    val encoded = (ascii.encode("comp").require ++
      uint32L.encode(CompressorChunk.chunk_size).require) ++
      BitVector(data)

    CompressorChunk.codec.decode(encoded).require.value
  }
}
