package com.solvozo.app

fun pcm16LittleEndianToFloat(bytes: ByteArray): FloatArray {
    require(bytes.size % 2 == 0) { "PCM16 audio must contain complete samples" }
    return FloatArray(bytes.size / 2) { index ->
        val low = bytes[index * 2].toInt() and 0xff
        val high = bytes[index * 2 + 1].toInt()
        // Masking low stops its sign from spreading. Bytes 0x00,0x80 give -32768, so -1.0.
        val sample = ((high shl 8) or low).toShort()
        sample / 32768f
    }
}
