/*
 * Implicit conversion lets any TargetModel stand in wherever a DeviceProxy is expected.
 */
package com.syrovo.suite

object ReduceToProxy {
  implicit def modelToProxy(tm:TargetModel) : DeviceProxy = tm.proxy
}
