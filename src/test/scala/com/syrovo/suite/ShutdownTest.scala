package com.syrovo.suite

import java.io.File
import java.nio.file.Files
import java.util.concurrent.{LinkedBlockingQueue, TimeUnit}

import akka.actor.ActorSystem
import org.junit.Assert._
import org.junit.Test
import suiteapp.SuiteApp

import scala.concurrent.Await
import scala.concurrent.duration._

/**
 * The jobs that end the JVM: WSC.main runs in a child JVM, dialling the suite app stand-in served
 * here. Surefire runs this class in a JVM of its own, as nothing else may hold the port.
 */
class ShutdownTest {

  /** Starts the program with these pedals; sends each of msgs once it has listed them. */
  private def run(pedals: Seq[String], msgs: String*)(last: (ActorSystem, List[String]) => Unit): (Int, List[String]) = {
    val system = ActorSystem("suiteapp")
    val received = new LinkedBlockingQueue[String]()
    val send = SuiteApp.serve(received.put)(system)
    val file = File.createTempFile("pedals", ".txt")
    Files.write(file.toPath, String.join("\n", pedals: _*).getBytes)
    val pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
      "-Djna.library.path=" + System.getProperty("jna.library.path"), "com.syrovo.suite.WSC")
    pb.environment.put("SYROVO_PEDALS", file.getPath)
    val child = pb.inheritIO.start()
    try {
      val listed = (0 to pedals.size).map(_ => received.poll(30, TimeUnit.SECONDS)).toList
      msgs.foreach(send)
      last(system, listed ++ Option(received.poll(2, TimeUnit.SECONDS)))
      assertTrue("still running", child.waitFor(60, TimeUnit.SECONDS))
      (child.exitValue, listed)
    } finally {
      child.destroyForcibly()
      Await.ready(system.terminate(), 10.seconds)
    }
  }

  @Test def gracefulShutdown(): Unit = {
    val (code, listed) = run(Seq("2400 0203 SIM1 AO Ultra"), """{"action":"GracefulShutdown"}""")((_, _) => ())
    assertEquals(0, code)
    assertTrue(listed.last.contains("DeviceConnected"))
  }

  @Test def forceQuit(): Unit = {
    assertEquals(1, run(Seq("2400 0203 SIM1 AO Ultra"), """{"action":"ForceShutdown"}""")((_, _) => ())._1)
  }

  @Test def socketClosingShutsDown(): Unit = {
    // with no pedal attached, a selection is answered NO_DEVICES; then the suite app goes away
    val (code, _) = run(Nil, """{"action":"DeviceSelect","serial":"SIM1"}""") { (system, received) =>
      assertEquals("""{"status":"StatusErr","text":"1"}""", received.last)
      Await.ready(system.terminate(), 10.seconds)
    }
    assertEquals(0, code)
  }
}
