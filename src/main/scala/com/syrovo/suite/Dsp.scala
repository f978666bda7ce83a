/*
 * Builds impulse presets, either from a WAV file that is read, made minimum phase and packed as
 * 16-bit little-endian samples plus a gain, or by loading a preset file back. A preset is a
 * 32-byte little-endian header (magic, format, data length and gain at offsets 0, 4, 8 and 12)
 * followed by the sample bytes; Dsp wraps both paths and turns any exception into
 * Left(UNHANDLED_ERROR).
 */
package com.syrovo.suite

import java.io.File
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.nio.file.StandardOpenOption.CREATE
import java.nio.file.StandardOpenOption.TRUNCATE_EXISTING
import java.nio.file.StandardOpenOption.WRITE

import scala.util.Try

import Impulse._
import StatusErrCodes._

case class Impulse(gain : Int, data: Array[Byte]) {
    @throws[IOException]
    def toPreset(file: File) = {
        val bb = ByteBuffer.allocate(PRESET_HEADER_LEN + data.length)
        bb.order(ByteOrder.LITTLE_ENDIAN)
        /* header, 32 bytes */
        bb.putInt(0, HEADER_MAGIC_NUM)
        bb.putInt(4, FLOAT_FORMAT)
        bb.putInt(8, data.length)
        bb.putInt(12, gain) // gain in fixed point 8.24
        // The absolute putInt calls leave the position at 0, so it is moved past the header before
        // the data goes in; header bytes 16 to 31 stay zero.
        bb.position(PRESET_HEADER_LEN)
        /* data */
        bb.put(data)
        Files.write(file.toPath(), bb.array(), CREATE, WRITE, TRUNCATE_EXISTING)
    }
}

object Impulse {
    final val HEADER_MAGIC_NUM = 0x4b524144
    final val TARGET_SAMPLERATE = 48000
    final val PRESET_HEADER_LEN = 32
    final val FLOAT_FORMAT = 18
    
    def apply(wave: WaveFile): Impulse = {
        new Impulse(
            (wave.info.normgain * (1 << 24)).toInt,
            wave.samples.slice(0, 1020).reverse.map{
                /* scale with max range of shorts */
                _ * scala.math.pow(2.0, 15)
            }.map(x => math.min(math.max(x, Short.MinValue), Short.MaxValue).toShort).flatMap(Dsp.toBytes(_))
        )
    }
    
    @throws[IOException]
    def fromPreset(file: File) = {
        val array = Files.readAllBytes(file.toPath())
        val bb = ByteBuffer.wrap(array)
        bb.order(ByteOrder.LITTLE_ENDIAN)
        /* header, 32 bytes */
        val magic_num = bb.getInt(0)
        if (magic_num != HEADER_MAGIC_NUM)
            throw new UnsupportedEncodingException("Impulse preset: header")
        val format = bb.getInt(4)
        if (format != FLOAT_FORMAT)
            throw new UnsupportedEncodingException("Impulse preset: format")
        val length = bb.getInt(8)
        // The file must be exactly the header plus the declared length in bytes; a file under 16
        // bytes throws from getInt instead.
        if (bb.limit() != PRESET_HEADER_LEN + length)
            throw new UnsupportedEncodingException("Impulse preset: length")
        val gain = bb.getInt(12)
        /* data */
        val data = new Array[Byte](length)
        bb.position(PRESET_HEADER_LEN)
        bb.get(data)
        WSC.log("Impulse fromPreset: gain " + gain)
        Impulse(gain, data)
    }
}

object Dsp {
    /**
     * Writes the low byte first, so 0x1234 gives bytes 0x34, 0x12.
     */
    def toBytes(x: Short) = {
        val bb = ByteBuffer.allocate(2)
        bb.order(ByteOrder.LITTLE_ENDIAN)
        bb.putShort(x)
        bb.flip()
        bb.array()
    }
    
    def convert(file: File): Either[StatusErrCodes.Value, Impulse] = {
        Try(WaveOps.get(file)).
        map(MinPhase.full_minphase(_)).
        map(Impulse(_)).map(Right(_)).recover{
            case e: Exception => e.printStackTrace(); Left(UNHANDLED_ERROR)
        }.get
    }
    
    def getPreset(file: File): Either[StatusErrCodes.Value, Impulse] = {
        Try(Impulse.fromPreset(file)).
        map(Right(_)).recover{
            case e: Exception => e.printStackTrace(); Left(UNHANDLED_ERROR)
        }.get
    }
}
