package com.syrovo.suite

import java.io.{ByteArrayInputStream, File}
import java.nio.file.Files
import java.util.zip.Adler32
import javax.sound.sampled.{AudioFileFormat, AudioFormat, AudioInputStream, AudioSystem}

import org.junit.Assert._
import org.junit.Test
import spray.json._

import Suite._

/**
 * One test a job of JOBS.md, through WSC.main, ServerActor and HidActor down to the pedal
 * stand-in, and the JSON that comes back.
 */
class JobsTest {

  /**
   * Values come back as compact JSON, so string fields keep their quotes, such as "\"SIM1\"", and
   * numbers read as plain digits.
   */
  private def field(o: JsObject, name: String) = o.fields(name).toString

  /**
   * The hello must come first, and of the three base pedals only SIM1 and SIM3 may be listed, so
   * UNK1 must not be announced.
   */
  @Test def startAndListPedals(): Unit = {
    assertEquals("""{"status":"HidSystemConnected","version":11}""".parseJson, startup.head)
    val listed = startup.tail.map(o => field(o, "serial") -> o).toMap
    assertEquals(Set("\"SIM1\"", "\"SIM3\""), listed.keySet)
    val (sim1, sim3) = (listed("\"SIM1\""), listed("\"SIM3\""))
    // SIM1's line carries 0203, which reads back as firmware 515, that is 0x203.
    assertEquals(Seq("\"AO Ultra\"", "2", "515"), Seq("model", "hardware", "firmware").map(field(sim1, _)))
    // release 0x100: hardware and firmware swap, and the pedal understood unframed packets
    assertEquals(Seq("\"AO 900\"", "256", "2"), Seq("model", "hardware", "firmware").map(field(sim3, _)))
  }

  /**
   * Calling startup first makes sure the program runs before the pedal file is rewritten
   * underneath it.
   */
  @Test def hotPlug(): Unit = {
    startup
    pedals(basePedals ++ Seq("2412 0203 HOT1 AO Ultra V2", "24ff 0203 UNK2 Nobody"))
    val (_, before) = await("DeviceConnected", "HOT1")
    pedals(basePedals)
    val (_, after) = await("DeviceDisconnected", "HOT1")
    // before and after hold every reply up to HOT1's disconnection, so UNK2 must not be named in
    // any announcement.
    assertTrue((before ++ after).forall(o => !o.compactPrint.contains("UNK2")))
  }

  @Test def selectPedal(): Unit = {
    // The selection answers nothing when it succeeds, so the first reply is the one to
    // QuerySwitches.
    assertEquals("ReturnSwitches", status(ask(select("SIM1"), """{"action":"QuerySwitches"}""")))
    assertEquals(StatusErrCodes.NO_DEVICE_SELECTED.id, error(select("NONE")))
    // A failed selection leaves no pedal selected, even though SIM1 was selected before.
    assertEquals(StatusErrCodes.NO_DEVICE_SELECTED.id, error("""{"action":"QuerySwitches"}"""))
  }

  @Test def wavToPreset(): Unit = {
    val (in, _) = wav("stereo24.wav", 24, 2, 48000)
    val out = new File(dir, "converted.preset")
    assertEquals("""{"status":"PresetWritten","successful":true}""".parseJson,
      ask(convert(b64(in), b64(out))))
    assertEquals(2040, Impulse.fromPreset(out).data.length)
    // a click: its impulse is one sample of about 1.98 once normalised, which saturates
    val click = new File(dir, "click.wav")
    // Bytes 0 and 64 read as a little-endian 16384 in the first sample, followed by 1000 zero
    // samples, which makes 1001 frames of 2 bytes.
    AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(Array[Byte](0, 64) ++ new Array[Byte](2000)),
      new AudioFormat(48000, 16, 1, true, false), 1001), AudioFileFormat.Type.WAVE, click)
    ask(convert(b64(click), b64(out)))
    // Each byte pair reads as a signed little-endian short: b(1) is sign-extended when shifted,
    // and b(0) is masked to its unsigned value.
    val shorts = Impulse.fromPreset(out).data.grouped(2).map(b => (b(1) << 8) | (b(0) & 0xff)).toList
    // maxBy on the absolute value picks the loudest sample, which must be clamped to exactly
    // 32767.
    assertEquals(32767, shorts.maxBy(v => math.abs(v)))
  }

  @Test def loadWavIntoSlots(): Unit = {
    val (mono, _) = wav("mono16.wav", 16, 1, 44100)
    val (stereo, _) = wav("stereo24.wav", 24, 2, 48000)
    // Slots 2 and 3 are taken on SIM3, and ImpulseOk must echo the fields of each request as they
    // were sent.
    tell(select("SIM3"))
    for ((slot, f) <- Seq(2 -> mono, 3 -> stereo)) {
      val ok = ask(impulse("UserImpulse", slot, "ir" + slot, f))
      assertEquals(s"""{"status":"ImpulseOk","extra_gain":1.0,"slot_num":$slot,"identifier":"ir$slot","path":"${b64(f)}"}""".parseJson, ok)
    }
  }

  @Test def loadPresetIntoSlot(): Unit = {
    // Values from 0 to 299 wrap past 127 when turned into bytes, so the data also holds negative
    // bytes.
    val data = Array.tabulate[Byte](300)(_.toByte)
    val in = preset("in.preset", 0x123456, data)
    val out = new File(dir, "readback.preset")
    tell(select("SIM1"))
    assertEquals("ImpulseOk", status(ask(impulse("PresetImpulse", 1, "preset", in))))
    assertEquals("PresetWritten", status(ask(queryData(1, out))))
    // A preset loaded into slot 1 and read back must reproduce the file byte for byte.
    assertArrayEquals(Files.readAllBytes(in.toPath), Files.readAllBytes(out.toPath))
  }

  @Test def loadFactoryFileIntoSlot(): Unit = {
    val factory = new File(dir, "factory.bin")
    Files.write(factory.toPath, "KRAD".getBytes ++ Array[Byte](1, 0, 0, 1) ++ Array.fill[Byte](100)(5))
    tell(select("SIM3"))
    assertEquals("ImpulseOk", status(ask(impulse("FactoryImpulse", 1, "factory", factory))))
    // After a factory file is loaded, its slot refuses reads with ImpulseReadlocked instead of
    // writing a file.
    assertEquals("""{"status":"ImpulseReadlocked","slot_num":1}""".parseJson, ask(queryData(1, new File(dir, "locked.preset"))))
  }

  @Test def readSlotNames(): Unit = {
    val in = preset("named.preset", 1 << 24, Array[Byte](1, 2))
    tell(select("SIM3"))
    for (slot <- 1 to 2) {
      ask(impulse("PresetImpulse", slot, "name " + slot, in))
      val o = ask(s"""{"action":"QueryImpulseStr","slot_num":$slot}""")
      // Identifiers read back padded with spaces to 32 characters: "name 1" is 6 characters, so 26
      // spaces follow.
      assertEquals(s"""{"status":"ReturnImpulseString","identifier":"${"name " + slot + " " * 26}","slot_num":$slot}""".parseJson, o)
    }
  }

  @Test def saveSlotToPreset(): Unit = {
    val (in, _) = wav("mono16.wav", 16, 1, 44100)
    val converted = new File(dir, "direct.preset")
    val saved = new File(dir, "saved.preset")
    ask(convert(b64(in), b64(converted)))
    ask(select("SIM1"), impulse("UserImpulse", 1, "user", in))
    assertEquals("""{"status":"PresetWritten","successful":true}""".parseJson, ask(queryData(1, saved)))
    // A slot loaded from a WAV must read back as the same bytes that converting that WAV directly
    // gives.
    assertArrayEquals(Files.readAllBytes(converted.toPath), Files.readAllBytes(saved.toPath))
  }

  @Test def systemConfiguration(): Unit = {
    val o = ask(select("SIM1"), """{"action":"SysConfAction","array":[7,1,-1]}""", """{"action":"QuerySysConf"}""")
    val array = o.fields("array").asInstanceOf[JsArray].elements.map(_.toString.toInt)
    // The -1 comes back as 255, and the array always has 512 entries: the 3 that were sent
    // followed by 509 zeros.
    assertEquals(Vector(7, 1, 255) ++ Vector.fill(509)(0), array)
  }

  @Test def switches(): Unit = {
    // Two rounds with different values show that each SwitchesAction replaces the earlier
    // settings.
    for ((p1, p2, p3) <- Seq((1, 0, 1), (0, 2, 3))) {
      val o = ask(select("SIM1"), s"""{"action":"SwitchesAction","p1":$p1,"p2":$p2,"p3":$p3}""", """{"action":"QuerySwitches"}""")
      assertEquals(s"""{"status":"ReturnSwitches","p1":$p1,"p2":$p2,"p3":$p3}""".parseJson, o)
    }
  }

  @Test def inputGain(): Unit = {
    assertEquals("ReturnSwitches", status(ask(select("SIM1"), """{"action":"InGainAction","gain":31}""", """{"action":"QuerySwitches"}""")))
    for (gain <- Seq(-1, 32))
      // Gain 31 is accepted while -1 and 32 are refused, so the range is 0 to 31.
      assertEquals(StatusErrCodes.GAIN_OUTOF_RANGE.id, error(s"""{"action":"InGainAction","gain":$gain}"""))
  }

  @Test def digitalPots(): Unit = {
    assertEquals("ReturnSwitches", status(ask(select("SIM1"), """{"action":"DigiPotAction","step0":255,"step1":3}""", """{"action":"QuerySwitches"}""")))
    // Step values of up to 255 are accepted, and 256 is refused with the gain error.
    assertEquals(StatusErrCodes.GAIN_OUTOF_RANGE.id, error("""{"action":"DigiPotAction","step0":256,"step1":0}"""))
  }

  @Test def compressor(): Unit = {
    // The values are eighths, from 0.125 to 9.375, which floating point holds exactly, so the
    // table must round-trip unchanged.
    val tbl = (1 to 75).map(_ / 8.0).mkString(",")
    val o = ask(select("SIM1"), s"""{"action":"CompressorParams","hpg_ui":[1,2,3],"radio_ui":[4,5,6],"hpg":[0.5,1.5,2.5],"tbl":[$tbl]}""",
      """{"action":"QueryCompParams"}""")
    assertEquals(s"""{"status":"ReturnCompParams","hpg_ui":[1,2,3],"radio_ui":[4,5,6],"hpg":[0.5,1.5,2.5],"tbl":[$tbl]}""".parseJson, o)
  }

  @Test def firmwareUpgrade(): Unit = {
    val firmware = new File(dir, "firmware.bin")
    Files.write(firmware.toPath, Array.tabulate[Byte](10000)(_.toByte))
    startup
    pedals(basePedals :+ "2413 0300 UPG1 Vintage Ultra V3")
    await("DeviceConnected", "UPG1")
    tell(select("UPG1"), s"""{"action":"UpgradeAction","path":"${b64(firmware)}"}""")
    // the pedal reboots with release 0x301, and is not announced gone meanwhile
    assertEquals(("""{"status":"DeviceUpgraded","firmware":769}""".parseJson, Nil), await("DeviceUpgraded"))
    assertEquals(StatusErrCodes.NO_SUCH_FILE.id, error(s"""{"action":"UpgradeAction","path":"${b64(new File(dir, "none.bin"))}"}"""))
    // too big for the pedal: refused, and the pedal is no longer taken for rebooting when it goes
    Files.write(firmware.toPath, new Array[Byte](300000))
    assertEquals(StatusErrCodes.BAD_RESPONSE.id, error(s"""{"action":"UpgradeAction","path":"${b64(firmware)}"}"""))
    pedals(basePedals)
    // Unplugging UPG1 after the refused upgrade must be announced as a disconnection.
    await("DeviceDisconnected", "UPG1")
  }

  @Test def badInput(): Unit = {
    // Not JSON, an unknown action, an action missing fields and a status sent as if it were an
    // action are all answered UNKNOWN_JSON.
    for (text <- Seq("not json", """{"action":"NoSuchAction"}""", """{"action":"SwitchesAction","p1":1}""", """{"status":"ImpulseOk"}"""))
      assertEquals(StatusErrCodes.UNKNOWN_JSON.id, error(text))
    // and the error reads back as the status sent
    assertEquals(StatusErr(StatusErrCodes.UNKNOWN_JSON), ask("not json").convertTo[Status](MyJsonProtocol.formatStatus))
  }

  @Test def blobHelpers(): Unit = {
    // i * 13 - 100 runs from -100 upward and wraps, so negative bytes are covered.
    val bytes = Array.tabulate[Byte](20)(i => (i * 13 - 100).toByte)
    val blob = new File(dir, "blob.bin").getPath
    val text = new File(dir, "blob.txt").getPath
    assertEquals(0, WaveOps.audioToPreset(blob, bytes))
    assertArrayEquals(bytes, WaveOps.presetToAudio(blob))
    assertEquals(0, WaveOps.audioToObj(text, bytes))
    val lines = new String(Files.readAllBytes(new File(text).toPath)).split("\n")
    // The text file holds eight bytes a line, each written as a signed decimal followed by a comma
    // and a tab.
    assertEquals(bytes.grouped(8).map(_.map(_ + ",\t").mkString).toList, lines.toList)
  }

  @Test def checksums(): Unit = {
    // each byte bit-reversed, so the catalogue check values of "123456789" apply
    val check = "123456789".getBytes.map(b => (Integer.reverse(b) >>> 24).toByte)
    assertEquals(0x29B1L, CRCOps.crc16ccitt(check))
    assertEquals(0xCBF43926L, CRCOps.crc32(check))
    val long = Array.tabulate[Byte](20000)(i => (i * 7).toByte)
    val adler = new Adler32
    adler.update(long)
    // Over 20000 bytes, partitioning_sign must agree with java.util.zip.Adler32.
    assertEquals(adler.getValue, CRCOps.partitioning_sign(long))
  }
}
