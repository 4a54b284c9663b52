/*
 * Three tabs, each carrying the label text it displays.
 */
package com.solvozo.app

enum class DetailTab(val label: String) {
  TRANSCRIPT("Transcript"),
  SUMMARY("Summary"),
  ASSISTANT("Assistant"),
}
