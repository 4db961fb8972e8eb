/*
 * Holds one theme's editor chrome and syntax colors, and maps each syntax token kind onto one of
 * them through tokenColor.
 */
package com.brarelor.app.ui.theme

import androidx.compose.ui.graphics.Color
import com.brarelor.app.data.Syntax.Tok

/**
 * Editor colors for one theme — both the chrome around the editor and the
 * syntax token colors.
 */
class EditorPalette(
    val background: Color,
    val foreground: Color,
    val lineNumber: Color,
    val gutterBg: Color,
    val currentLine: Color,
    val caret: Color,
    val keyword: Color,
    val type: Color,
    val string: Color,
    val comment: Color,
    val number: Color,
    val function: Color,
    val annotation: Color,
    val preproc: Color,
) {
    /**
     * Exhaustive when with no else branch, so adding a Tok value stops compilation here until it
     * gets a color; Tok.NONE falls back to the plain foreground.
     */
    fun tokenColor(tok: Tok): Color = when (tok) {
        Tok.KEYWORD -> keyword
        Tok.TYPE -> type
        Tok.STRING -> string
        Tok.COMMENT -> comment
        Tok.NUMBER -> number
        Tok.FUNCTION -> function
        Tok.ANNOTATION -> annotation
        Tok.PREPROC -> preproc
        Tok.NONE -> foreground
    }
}
