/*
 * Computes three checksums of a byte array, each logged through WSC.log and returned as a Long;
 * both CRCs first reverse the bit order within each byte, so every byte is consumed least
 * significant bit first.
 */
package com.syrovo.suite

import scodec.bits.BitVector
import java.util.zip.CRC32

object CRCOps {
    def crc16ccitt(array: Array[Byte]) = {
        // The register starts at all ones and gets no final XOR; the Long gains bits above 16 as
        // it shifts, but only bit 15 is tested and the mask below trims the rest.
        var crc: Long = 0xFFFF
        val polynomial: Long = 0x1021
        BitVector(array).reverseBitOrder.toByteArray.foreach { b =>
            var i = 0
            while(i < 8) {
                val bit = ((b.toInt & 0xFF) >> (7 - i) & 1) == 1
                val c15 = ((crc >> 15) & 1) == 1
                crc <<= 1
                if (c15 ^ bit) crc ^= polynomial
                i += 1
            }
        }
        crc &= 0xffff
        WSC.log(crc.toString)
        crc
    }

    def crc32(array: Array[Byte]) = {
        val eng: CRC32 = new CRC32
        eng.update(BitVector(array).reverseBitOrder.toByteArray)
        val crc = eng.getValue
        WSC.log(crc.toString)
        crc
    }
    
    /* Adler-32 style checksum; sums are folded (2^16 is 15 modulo BASE)
       instead of taking the full modulo */
    def partitioning_sign(array: Array[Byte]) = {
        val BASE = 65521L /* largest prime smaller than 65536 */
        // Sums are folded after at most NMAX bytes so they stay bounded between folds.
        val NMAX = 5550
        var length = array.length
        var lowerSum: Long = 1
        var upperSum: Long = 0
        var i = 0
        var count: Int = 0
        while(length != 0) {
            count = if (length > NMAX) NMAX else length
            length -= count
            while(count != 0) {
                lowerSum += (array(i) & 0xFF)
                upperSum += lowerSum
                i += 1
                count -= 1
            }
            lowerSum = (lowerSum & 0xffff) + (lowerSum >> 16) * 15
            upperSum = (upperSum & 0xffff) + (upperSum >> 16) * 15
        }
        if(lowerSum >= BASE) lowerSum -= BASE
        upperSum = (upperSum & 0xffff) + (upperSum >> 16) * 15
        if(upperSum >= BASE) upperSum -= BASE
        // The upper sum fills the high 16 bits; empty input gives 1, and the single byte 1 gives
        // lowerSum 2 and upperSum 2, so 131074.
        val crc = (upperSum << 16) | lowerSum
        WSC.log(crc.toString)
        crc
    }
    
        
}
