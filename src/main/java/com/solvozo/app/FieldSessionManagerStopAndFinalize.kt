package com.solvozo.app

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * invoke casts the stored receiver to FieldSessionManager, so any other receiver throws
 * ClassCastException.
 */
private class FieldSessionManagerStopAndFinalize(receiver: Any) :
    FunctionReferenceImpl(1, receiver, FieldSessionManager::class.java, "stopAndFinalize", "stopAndFinalize(Ljava/lang/String;)V", 0),
    Function1<String, Unit> {
    override fun invoke(value: String) {
        (this.receiver as FieldSessionManager).stopAndFinalize(value)
    }
}
