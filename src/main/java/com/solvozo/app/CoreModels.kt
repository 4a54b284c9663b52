package com.solvozo.app

// Joins the two texts, dropping the longest run of words that ends finalText and starts interimText.
internal fun mergeTranscriptOverlap(finalText: String, interimText: String): String {
  val finalWords = finalText.split(Regex("\\s+")).filter { it.isNotBlank() }
  val interimWords = interimText.split(Regex("\\s+")).filter { it.isNotBlank() }
  val maxOverlap = minOf(finalWords.size, interimWords.size)

  // The longest overlap is tried first and case is ignored, so "we went to" + "Went to the shop"
  // gives "we went to the shop".
  for (size in maxOverlap downTo 1) {
    val finalSuffix = finalWords.takeLast(size).joinToString(" ").lowercase()
    val interimPrefix = interimWords.take(size).joinToString(" ").lowercase()
    if (finalSuffix == interimPrefix) {
      return (finalWords + interimWords.drop(size)).joinToString(" ").trim()
    }
  }

  // With no overlap, the texts are simply space-joined.
  return "$finalText $interimText".trim()
}
