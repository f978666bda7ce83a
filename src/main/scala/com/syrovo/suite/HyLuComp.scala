/*
 * Device model built from a proxy and hello acknowledgement, with no valid slots.
 */
package com.syrovo.suite

case class HyLuComp      (dev:DeviceProxy,hello:AckChunk) extends TargetModel(dev,hello,0)
