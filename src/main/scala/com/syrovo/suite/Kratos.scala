/*
 * Device model built from a proxy and hello acknowledgement, with three slots.
 */
package com.syrovo.suite

case class Kratos        (dev:DeviceProxy,hello:AckChunk) extends TargetModel(dev,hello,3)
