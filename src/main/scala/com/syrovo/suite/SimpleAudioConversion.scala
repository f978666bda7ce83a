package com.syrovo.suite

import java.nio.{ByteBuffer, ByteOrder}
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioFormat.Encoding

object SimpleAudioConversion {
  /**
   * Decodes the first blen bytes as interleaved samples of af (signed or unsigned PCM of 8 to 32
   * bits in either byte order, or 32/64-bit float PCM) into floats from -1 to 1. Returns how
   * many samples were written.
   */
  def unpack(bytes: Array[Byte], samples: Array[Float], blen: Int, af: AudioFormat): Int = {
    val size = af.getFrameSize / af.getChannels
    val count = math.min(blen / size, samples.length)
    val bb = ByteBuffer.wrap(bytes)
    bb.order(if (af.isBigEndian) ByteOrder.BIG_ENDIAN else ByteOrder.LITTLE_ENDIAN)
    val full = (1L << (8 * size - 1)).toDouble
    for (i <- 0 until count) {
      samples(i) = af.getEncoding match {
        case Encoding.PCM_FLOAT if size == 4 => bb.getFloat(i * 4)
        case Encoding.PCM_FLOAT => bb.getDouble(i * 8).toFloat
        case enc => {
          var v = 0L
          for (b <- 0 until size)
            v = (v << 8) | (bytes(i * size + (if (af.isBigEndian) b else size - 1 - b)) & 0xff)
          // unsigned samples centre on half the range; signed ones are sign-extended
          if (enc == Encoding.PCM_UNSIGNED) ((v - full) / full).toFloat
          else (((v << (64 - 8 * size)) >> (64 - 8 * size)) / full).toFloat
        }
      }
    }
    count
  }
}
