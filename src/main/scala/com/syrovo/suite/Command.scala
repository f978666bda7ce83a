/*
 * Request messages: select a device by serial, upgrade from a path, or convert one path to
 * another.
 */
package com.syrovo.suite

trait Command extends Product
case class DeviceSelect(serial: String) extends Command
case class UpgradeAction(path: String) extends Command
case class ConvertToPreset(inpath: String, outpath: String) extends Command
