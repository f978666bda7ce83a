/*
 * Result and event messages under one trait, each a case class of plain values; StatusErr carries
 * a StatusErrCodes enumeration value, not free text.
 */
package com.syrovo.suite

trait Status extends Product

case class StatusErr(text: StatusErrCodes.Value) extends Status
case class ImpulseOk(extra_gain: Double, slot_num: Int, identifier: String, path: String) extends Status
case class ImpulseReadlocked(slot_num: Int) extends Status
case class ReturnImpulseString(identifier: String, slot_num: Int) extends Status
case class DeviceConnected(serial: String, model: String, hardware: Int, firmware: Int) extends Status
case class DeviceDisconnected(serial: String) extends Status
case class DeviceUpgraded(firmware: Int) extends Status
/**
 * Array fields compare by reference in the generated equals and hashCode, so two instances with
 * equal contents are not equal.
 */
case class ReturnCompParams(hpg_ui: Array[Int], radio_ui: Array[Int], hpg: Array[Float], tbl: Array[Float]) extends Status
case class ReturnSwitches(p1: Int, p2: Int, p3: Int) extends Status
case class ReturnSysConf(array: Array[Short]) extends Status
case class PresetWritten(successful: Boolean) extends Status
case class HidSystemConnected(version: Int) extends Status
