/*
 * Engines a pack can name; the catalog here only uses SHERPA_ONNX.
 */
package com.solvozo.app

enum class LocalSttEngineKind {
    SHERPA_ONNX,
    MOONSHINE,
    WHISPER_CPP,
}
