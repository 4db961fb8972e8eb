package com.brarelor.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.brarelor.app.data.Encodings

// A text button that shows the current encoding and opens a menu
// of encodings to choose from.
@Composable
private fun EncodingChip(s: EditorSession, onChange: (String) -> Unit) {
    var open by remember { mutableStateOf(false) }
    // The Box makes the menu open anchored to the button rather than elsewhere on screen.
    Box {
        TextButton(onClick = { open = true }) {
            // The button shows a label for the encoding, while the menu items show the raw choice
            // strings.
            Text(Encodings.labelOf(s.encoding), style = MaterialTheme.typography.labelMedium)
        }
        // Tapping outside or pressing back only closes the menu and leaves the encoding unchanged.
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            Encodings.CHOICES.forEach { enc ->
                DropdownMenuItem(text = { Text(enc) }, onClick = {
                    onChange(enc); open = false
                })
            }
        }
    }
}
