/*
 * Declares a field-less Command case class, so any two instances compare equal.
 */
package com.syrovo.suite

import org.json4s.JsonDSL._

case class ForceShutdown() extends Command
