package com.brarelor.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Tab strip: a horizontally scrolling row of session tabs, each with its name, a dirty
// marker and a close button, followed by a divider.
@Composable
private fun TabBar(vm: EditorViewModel) {
    // Horizontal scrolling lets tabs overflow instead of squeezing, and the remembered state keeps
    // the scroll position across recompositions.
    Row(
        Modifier
            .fillMaxWidth()
            .height(40.dp)
            .horizontalScroll(rememberScrollState()),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // If activeId matches no session, no tab is highlighted.
        vm.sessions.forEach { s ->
            val active = s.id == vm.activeId
            // Clickable comes before padding, so the 6 dp gap above the tab shape also selects it.
            Surface(
                modifier = Modifier.clickable { vm.select(s.id) }.padding(top = 6.dp),
                shape = RoundedCornerShape(topStart = 10.dp, topEnd = 10.dp),
                color = if (active) MaterialTheme.colorScheme.surfaceVariant
                        else Color.Transparent,
            ) {
                Row(
                    Modifier.padding(start = 14.dp, end = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A single line keeps long names within the 40 dp strip.
                    Text(s.name, maxLines = 1, style = MaterialTheme.typography.labelMedium)
                    if (s.dirty) {
                        Text(" ●", color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.labelSmall)
                    }
                    // IconButton handles its own tap, so closing a tab does not also fire the
                    // surrounding select.
                    IconButton(onClick = { vm.close(s.id) }, Modifier.size(28.dp)) {
                        Icon(
                            Icons.Default.Close,
                            contentDescription = "Close",
                            modifier = Modifier.size(16.dp),
                            tint = if (active) MaterialTheme.colorScheme.onSurface
                                   else MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }
        }
    }
    // This is a sibling of the row, so the caller's layout decides where it goes.
    Divider()
}
