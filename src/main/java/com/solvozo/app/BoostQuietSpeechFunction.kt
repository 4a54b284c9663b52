package com.solvozo.app

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The receiver must be an AudioLevelMeter; invoke returns boostQuietSpeech's result unchanged.
 */
private class BoostQuietSpeechFunction(receiver: Any) :
    FunctionReferenceImpl(1, receiver, AudioLevelMeter::class.java, "boostQuietSpeech", "boostQuietSpeech([B)[B", 0),
    Function1<ByteArray, ByteArray> {
    override fun invoke(audio: ByteArray): ByteArray {
        return (this.receiver as AudioLevelMeter).boostQuietSpeech(audio)
    }
}
