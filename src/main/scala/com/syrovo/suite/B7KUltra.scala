/*
 * Device model built from a proxy and hello acknowledgement, with one slot.
 */
package com.syrovo.suite

case class B7KUltra      (dev:DeviceProxy,hello:AckChunk) extends TargetModel(dev,hello,1)
