package com.syrovo.suite

/**
 * Stands for any PID no model knows: zero slots, and neither the proxy nor the hello is kept,
 * so HidActor.connect lists and announces none of these.
 */
object FallBackModel extends TargetModel(null,null,0)
