package com.solvozo.app

/**
 * Caps transcript text placed into a prompt at twenty thousand characters.
 */
private const val MAX_PROMPT_TRANSCRIPT_CHARACTERS = 20_000
