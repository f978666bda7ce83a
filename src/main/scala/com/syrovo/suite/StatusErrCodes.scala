/*
 * Declares a fixed set of status and error codes as a Scala Enumeration, each with an explicit
 * integer id, grouped in numeric bands with gaps between them.
 */
package com.syrovo.suite

object StatusErrCodes extends Enumeration {
  
  /**
   * Because ids are explicit, StatusErrCodes(0) returns this value, while an id in a gap, such as
   * 30, throws NoSuchElementException.
   */
  val UNHANDLED_ERROR = Value(0)
  val NO_DEVICES = Value(1)
  val NO_DEVICE_SELECTED = Value(2)
  val HID_SYSTEM_CRASH = Value(3)
  val ACTOR_SYSTEM_CRASH = Value(4)
  val UNKNOWN_PID = Value(5)
  
  val NO_SUCH_FILE = Value(20)
  val EXTRA_GAIN_MAX = Value(21)
  val EXTRA_GAIN_MIN = Value(22)
  val WRONG_SLOTNUM = Value(23)
  
  val IDENTIFIER_LENGTH = Value(24)
  val IDENTIFIER_CODING = Value(25)
  val UNSUPPORTED_FILE_TYPE = Value(26)
  val UNSUPPORTED_CHANNEL_NUM = Value(27)
  val READLOCKED = Value(28)

  val NO_SUCH_INFILE = Value(40)
  val NO_SUCH_OUTFILE = Value(41)
  val COULD_NOT_WRITE_OUT = Value(42)

  val GAIN_OUTOF_RANGE= Value(50)

  val MISSED_CHUNKS= Value(60)
  val UPGRADE_SYSTEM_FAIL= Value(61)

  val COMP_PARAMS_LEN= Value(80)
  val NO_COMP_PARAMS= Value(81)

  val DEVICE_TIMEOUT= Value(100)
  val BAD_RESPONSE= Value(101)
  val HID_IOERROR= Value(102)

  /**
   * This is the highest id, so maxId is 201.
   */
  val UNKNOWN_JSON = Value(200)
}
