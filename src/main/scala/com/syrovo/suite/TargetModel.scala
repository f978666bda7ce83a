package com.syrovo.suite

import com.syrovo.suite.RiffContainer.ProtocolMessage

abstract class TargetModel(val proxy:DeviceProxy,hello:AckChunk,num_slots:Int)  {
  val max_buffer = 8192
  private val PACKET_LEN = 64
  def serial: String = proxy.serial
  def pid: Short = proxy.PID
  /**
   * Release 0x100 carries firmware in the hello parameter; otherwise the release number is the
   * firmware and the hello gives hardware.
   */
  def firmware: Int = if (proxy.firmware == 0x100) hello.param.toInt else proxy.firmware

  def hardware: Int = if (proxy.firmware == 0x100) proxy.firmware else hello.param.toInt

  def model: String = proxy.productString

  /**
   * Slots are numbered from 1; zero slots means every number is rejected.
   */
  def validSlot(n: Int) = {
    if (num_slots == 0)
      false
    else {
      val slot_list = 1 to num_slots
      slot_list.contains(n)
    }
  }

  /** *
    * low level - send the bytes necessary for the HID library
    */
  def sendMsg(msg:ProtocolMessage): Unit = proxy.sendMsg(msg)

  /** *
    * low level - get the bytes necessary for the HID library
    */
  def readBytes():Option[Array[Byte]] = proxy.readBytesLib()

  def close() = {
    proxy.close()
    WSC.log(s"stopping $model")
  }
}
