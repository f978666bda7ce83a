// Stand-in for libresample4j's Resampler, which no registry reachable here serves: a plain
// windowed-sinc resampler with only the members MinPhase calls.
package com.laszlosystems.libresample4j

import java.nio.FloatBuffer

class Resampler(highQuality: Boolean, minFactor: Double, maxFactor: Double) {
  // zero crossings of the sinc on each side of a sample
  private val zeros = if (highQuality) 32 else 8

  private def sinc(x: Double) = if (x == 0.0) 1.0 else math.sin(math.Pi * x) / (math.Pi * x)

  /**
   * Resamples the remaining samples of in at factor (output rate / input rate) into out, until
   * the input ends or out is full. True once all of the input is used.
   */
  def process(factor: Double, in: FloatBuffer, lastBatch: Boolean, out: FloatBuffer): Boolean = {
    val start = in.position
    val n = in.remaining
    // below unity the cutoff drops with the output rate, so nothing aliases
    val cutoff = math.min(1.0, factor)
    val half = zeros / cutoff
    var j = 0
    while (out.hasRemaining && j / factor < n) {
      val t = j / factor
      var acc = 0.0
      var k = math.max(0, math.ceil(t - half).toInt)
      val last = math.min(n - 1, math.floor(t + half).toInt)
      while (k <= last) {
        val x = k - t
        val hann = 0.5 + 0.5 * math.cos(math.Pi * x / half)
        acc += in.get(start + k) * cutoff * sinc(cutoff * x) * hann
        k += 1
      }
      out.put(acc.toFloat)
      j += 1
    }
    in.position(start + math.min(n, math.ceil(j / factor).toInt))
    !in.hasRemaining
  }
}
