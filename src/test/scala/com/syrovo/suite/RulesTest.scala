/*
 * Checks the error codes and format rules that the jobs depend on, using the same running program
 * and harness as JobsTest. The areas covered are conversion path errors, slot ranges for each
 * model, compressor array lengths, RIFF decoding of input that is split or has leading bytes,
 * preset header checks, WAV decoding, and the normalisation of converted impulses.
 */
package com.syrovo.suite

import java.io.{File, UnsupportedEncodingException}
import java.nio.{ByteBuffer, ByteOrder}
import java.nio.file.Files

import com.syrovo.suite.RiffContainer.ResponseContainer
import org.junit.Assert._
import org.junit.Test
import scodec.bits.BitVector

import scala.util.Try

import Suite._

/**
 * The rules and error paths the jobs rest on.
 */
class RulesTest {

  @Test def convertErrors(): Unit = {
    val (in, _) = wav("mono16.wav", 16, 1, 44100)
    val text = new File(dir, "not.wav")
    Files.write(text.toPath, "no audio here".getBytes)
    // "%%%" is not Base64, so a bad inpath gives NO_SUCH_INFILE and a bad outpath gives
    // NO_SUCH_OUTFILE. Writing to the temp directory itself gives COULD_NOT_WRITE_OUT, and a text
    // file given as audio gives UNHANDLED_ERROR.
    assertEquals(StatusErrCodes.NO_SUCH_INFILE.id, error(convert("%%%", b64(new File(dir, "x")))))
    assertEquals(StatusErrCodes.NO_SUCH_OUTFILE.id, error(convert(b64(in), "%%%")))
    assertEquals(StatusErrCodes.COULD_NOT_WRITE_OUT.id, error(convert(b64(in), b64(dir))))
    assertEquals(StatusErrCodes.UNHANDLED_ERROR.id, error(convert(b64(text), b64(new File(dir, "y")))))
  }

  @Test def slotOutOfRangeForModel(): Unit = {
    val in = preset("slot.preset", 1 << 24, Array[Byte](1, 2))
    // SIM1 refuses slot 2, and SIM3 refuses slots 4 and 0, both when loading and when asking for a
    // name.
    for ((serial, slot) <- Seq("SIM1" -> 2, "SIM3" -> 4, "SIM3" -> 0)) {
      tell(select(serial))
      assertEquals(StatusErrCodes.WRONG_SLOTNUM.id, error(impulse("PresetImpulse", slot, "x", in)))
      assertEquals(StatusErrCodes.WRONG_SLOTNUM.id, error(s"""{"action":"QueryImpulseStr","slot_num":$slot}"""))
    }
  }

  @Test def compressorErrors(): Unit = {
    val tbl = Seq.fill(75)(0.5).mkString(",")
    tell(select("SIM1"))
    assertEquals(StatusErrCodes.COMP_PARAMS_LEN.id,
      error(s"""{"action":"CompressorParams","hpg_ui":[1,2,3],"radio_ui":[4,5,6],"hpg":[1.0,2.0,3.0],"tbl":[$tbl,0.5]}"""))
    assertEquals(StatusErrCodes.COMP_PARAMS_LEN.id,
      error(s"""{"action":"CompressorParams","hpg_ui":[1,2],"radio_ui":[4,5,6],"hpg":[1.0,2.0,3.0],"tbl":[$tbl]}"""))
    // nothing was ever set on this pedal
    tell(select("SIM3"))
    // The query is refused because SIM3 never received compressor parameters in this run.
    assertEquals(StatusErrCodes.NO_COMP_PARAMS.id, error("""{"action":"QueryCompParams"}"""))
    assertTrue(Try(CompressorChunk.fromByteData(new Array[Byte](335))).isFailure)
  }

  @Test def riffDecoding(): Unit = {
    val msg = RiffContainer(List(AckChunk("imp ", 5), DataChunk(Array[Byte](1, 2, 3))))
    val whole = Some(ResponseContainer(Some(AckChunk("imp ", 5)), Some(DataChunk(Array[Byte](1, 2, 3)))))
    assertEquals(whole, RiffContainer(BitVector(Array[Byte](0, 7, 9)) ++ msg))
    // msg.size counts bits, so the cut removes the last 2 bytes; the prefix 0, 7, 9 is skipped,
    // and the cut message decodes only once the rest is added.
    val cut = msg.take(msg.size - 16)
    assertEquals(None, RiffContainer(cut))
    assertEquals(whole, RiffContainer(cut ++ msg.drop(msg.size - 16)))
  }

  @Test def presetRefused(): Unit = {
    val good = Files.readAllBytes(preset("good.preset", 7, Array[Byte](1, 2, 3, 4)).toPath)
    def refused(change: ByteBuffer => Unit, bytes: Array[Byte] = good.clone) = {
      val bb = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
      change(bb)
      val f = new File(dir, "bad.preset")
      Files.write(f.toPath, bytes)
      try { Impulse.fromPreset(f); "read" } catch { case e: UnsupportedEncodingException => e.getMessage }
    }
    // The header, format and length are little-endian ints at byte offsets 0, 4 and 8, and a
    // trailing extra byte also fails the length check.
    assertEquals("Impulse preset: header", refused(_.putInt(0, 0x4b524145)))
    assertEquals("Impulse preset: format", refused(_.putInt(4, 17)))
    assertEquals("Impulse preset: length", refused(_.putInt(8, 5)))
    assertEquals("Impulse preset: length", refused(_ => (), good :+ 0.toByte))
  }

  @Test def wavDecoding(): Unit = {
    for ((bits, channels) <- Seq(16 -> 1, 24 -> 2, 8 -> 1)) {
      val (f, values) = wav(s"decode$bits.wav", bits, channels, 44100)
      val samples = WaveOps.get(f).samples
      // the first channel of each frame, from -1 to 1
      val expected = values.grouped(channels).map(_.head / math.pow(2, bits - 1)).toArray
      assertEquals(expected.length, samples.length)
      for (i <- expected.indices) assertEquals(expected(i), samples(i), 1e-6)
    }
  }

  @Test def convertedImpulse(): Unit = {
    val loud = Dsp.convert(wav("loud.wav", 16, 1, 44100)._1).right.get
    // Both WAVs share the random seed 16, so the quiet one is the loud one at a quarter of the
    // level.
    val quiet = Dsp.convert(wav("quiet.wav", 16, 1, 44100, 0.25)._1).right.get
    // 1020 samples of 2 bytes, normalised, so the level of the WAV changes nothing
    assertEquals(2040, loud.data.length)
    assertTrue(loud.data.exists(_ != 0))
    assertEquals(loud.gain.toDouble, quiet.gain.toDouble, loud.gain * 1e-3)
    def shorts(i: Impulse) = i.data.grouped(2).map(b => ((b(1) << 8) | (b(0) & 0xff)).toDouble).toArray
    // After normalisation the gains agree within 0.1% and the samples within 2 steps.
    assertArrayEquals(shorts(loud), shorts(quiet), 2.0)
    // gain in 8.24, at most 100
    assertTrue(loud.gain > 0 && loud.gain <= 100 * (1 << 24))
  }
}
