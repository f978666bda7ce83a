/*
 * Declares a field-less Status case class whose instances all compare equal and share one hash.
 */
package com.syrovo.suite

import org.json4s.JsonDSL._

case class NoCompParams() extends Status
