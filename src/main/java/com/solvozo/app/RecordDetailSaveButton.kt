/*
 * Saves a record's edited title and category through onUpdateRecord. Its completion callback
 * copies the returned item's values back into the edit fields and hides the metadata editor.
 */
package com.solvozo.app

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class RecordDetailSaveButton(
    private val onUpdateRecord: (MobileHistoryItem, String, String, (MobileHistoryItem) -> Unit) -> Unit,
    private val item: MobileHistoryItem,
    private val title: MutableState<String>,
    private val category: MutableState<String>,
    private val showMetadata: MutableState<Boolean>,
) {
    @Composable
    internal operator fun invoke() {
        val onClick = remember(onUpdateRecord, item, title, category, showMetadata) {
            {
                // The fields are filled from the updated item that onUpdateRecord hands back, not
                // from the text that was typed.
                onUpdateRecord(
                    item,
                    title.value,
                    category.value,
                ) { updated ->
                    title.value = updated.title
                    category.value = updated.category
                    showMetadata.value = false
                }
            }
        }
        // Enabled only while the title has a non-whitespace character; the category may be blank.
        TextButton(
            onClick = onClick,
            enabled = title.value.isNotBlank(),
        ) { Text("Save") }
    }
}
