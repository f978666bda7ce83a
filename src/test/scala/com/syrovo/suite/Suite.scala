package com.syrovo.suite

import java.io.{ByteArrayInputStream, File}
import java.nio.file.Files
import java.util.Base64
import java.util.concurrent.{LinkedBlockingQueue, TimeUnit}
import javax.sound.sampled.{AudioFileFormat, AudioFormat, AudioInputStream, AudioSystem}

import akka.actor.ActorSystem
import org.junit.Assert.fail
import spray.json._
import suiteapp.SuiteApp

import scala.collection.JavaConverters._

/**
 * The program as it runs: WSC.main dials the suite app stand-in served here, down to the pedal
 * stand-in, with the pedals listed in the file SYROVO_PEDALS names.
 */
object Suite {
  val dir = Files.createTempDirectory("suite").toFile
  val pedalFile = new File(sys.env("SYROVO_PEDALS"))
  val basePedals = Seq("2400 0203 SIM1 AO Ultra", "2406 0100 SIM3 AO 900", "2499 0203 UNK1 Nobody")

  private val received = new LinkedBlockingQueue[JsObject]()

  def pedals(lines: Seq[String]): Unit = Files.write(pedalFile.toPath, lines.asJava)

  /** What came before the first test: the start of the program. */
  lazy val (startup, send) = {
    pedals(basePedals)
    val send = SuiteApp.serve(text => received.put(text.parseJson.asJsObject))(ActorSystem("suiteapp"))
    WSC.main(Array())
    val hello = next()
    Thread.sleep(1000)
    (hello +: received.asScala.toList, send)
  }

  def next(): JsObject = {
    val o = received.poll(20, TimeUnit.SECONDS)
    if (o == null) fail("no reply")
    o
  }

  /** Sends msgs, which answer nothing when they succeed. */
  def tell(msgs: String*): Unit = {
    startup
    received.clear()
    msgs.foreach(send)
  }

  /** Sends msgs, and returns the first reply. */
  def ask(msgs: String*): JsObject = {
    tell(msgs: _*)
    next()
  }

  /** Waits for the reply with this status (and serial, if given); it and what came before it. */
  def await(status: String, serial: String = ""): (JsObject, List[JsObject]) = {
    val before = List.newBuilder[JsObject]
    var o = next()
    while (o.fields("status") != JsString(status) || (serial.nonEmpty && o.fields.get("serial") != Some(JsString(serial)))) {
      before += o
      o = next()
    }
    (o, before.result())
  }

  def status(o: JsObject) = o.fields("status").asInstanceOf[JsString].value

  def error(msgs: String*) = {
    val o = ask(msgs: _*)
    if (status(o) != "StatusErr") fail("not an error: " + o)
    o.fields("text").asInstanceOf[JsString].value.toInt
  }

  def b64(f: File) = Base64.getEncoder.encodeToString(f.getPath.getBytes("UTF-8"))

  def select(serial: String) = s"""{"action":"DeviceSelect","serial":"$serial"}"""

  def impulse(kind: String, slot: Int, name: String, f: File) =
    s"""{"action":"$kind","extra_gain":1.0,"slot_num":$slot,"identifier":"$name","path":"${b64(f)}"}"""

  def convert(in: String, out: String) = s"""{"action":"ConvertToPreset","inpath":"$in","outpath":"$out"}"""

  def queryData(slot: Int, f: File) = s"""{"action":"QueryImpulseData","slot_num":$slot,"path":"${b64(f)}"}"""

  /** A decaying noise burst of signed little-endian PCM; the file and its values, interleaved. */
  def wav(name: String, bits: Int, channels: Int, rate: Float, level: Double = 1.0): (File, Array[Long]) = {
    val rnd = new scala.util.Random(bits)
    val frames = 3000
    val values = Array.tabulate(frames * channels) { i =>
      (level * (rnd.nextDouble * 2 - 1) * math.exp(-i / (400.0 * channels)) * ((1L << (bits - 1)) - 1)).toLong
    }
    val bytes = values.flatMap(v => (0 until bits / 8).map(b => (v >> (8 * b)).toByte))
    val af = new AudioFormat(rate, bits, channels, true, false)
    val file = new File(dir, name)
    AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(bytes), af, frames), AudioFileFormat.Type.WAVE, file)
    (file, values)
  }

  def preset(name: String, gain: Int, data: Array[Byte]) = {
    val file = new File(dir, name)
    Impulse(gain, data).toPreset(file)
    file
  }
}
