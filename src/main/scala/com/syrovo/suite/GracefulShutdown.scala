/*
 * Declares another field-less Command case class, unequal to ForceShutdown despite both lacking
 * fields.
 */
package com.syrovo.suite

import org.json4s.JsonDSL._

case class GracefulShutdown() extends Command
