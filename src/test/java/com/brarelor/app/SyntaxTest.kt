/*
 * Unit tests of Syntax that need no Android. highlight splits a line into spans of token kinds for
 * a language found through langForFilename and byId, and toks pairs each span's substring with its
 * kind so expectations read as text. Plain identifiers, operators and punctuation get no span.
 */
package com.brarelor.app

import com.brarelor.app.data.Syntax
import com.brarelor.app.data.Syntax.Tok
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SyntaxTest {
    /**
     * Both lookups use !!, so a file name with no language fails with a NullPointerException.
     */
    private fun toks(file: String, line: String) =
        Syntax.highlight(line, Syntax.byId(Syntax.langForFilename(file)!!)!!).map { line.substring(it.start, it.end) to it.tok }

    @Test fun kotlinLineGivesEachTokAtItsOffsets() {
        val line = "@Test fun main(x: Int) = println(\"hi\", 42) // done"
        assertEquals(
            listOf("@Test" to Tok.ANNOTATION, "fun" to Tok.KEYWORD, "main" to Tok.FUNCTION, "Int" to Tok.TYPE,
                "println" to Tok.FUNCTION, "\"hi\"" to Tok.STRING, "42" to Tok.NUMBER, "// done" to Tok.COMMENT),
            toks("Main.kt", line),
        )
        // "fun" starts after "@Test " at offset 6, ends at 9, and is the second span.
        assertEquals(Syntax.Span(6, 9, Tok.KEYWORD), Syntax.highlight(line, Syntax.byId("kotlin")!!)[1])
    }

    @Test fun commentMarkersAndEscapedQuotesInsideAStringStayOneString() {
        assertEquals(listOf("val" to Tok.KEYWORD, "\"a // b /* \\\" c\"" to Tok.STRING, "1" to Tok.NUMBER),
            toks("a.kt", "val s = \"a // b /* \\\" c\" + 1"))
        assertEquals(listOf("'# not a comment'" to Tok.STRING, "# real" to Tok.COMMENT),
            toks("a.py", "x = '# not a comment' # real"))
    }

    /**
     * Only the last extension counts and case is ignored, so build.gradle.KTS maps to kotlin; a
     * name with no extension gives null.
     */
    @Test fun fileNamesMapToLanguagesByExtension() {
        assertNull(Syntax.langForFilename("notes.txt"))
        assertNull(Syntax.langForFilename("Makefile"))
        assertEquals("kotlin", Syntax.langForFilename("build.gradle.KTS"))
        assertEquals("cpp", Syntax.langForFilename("x.h"))
        assertNull(Syntax.byId("cobol"))
    }

    @Test fun languageRules() {
        assertEquals(listOf("#include <stdio.h>" to Tok.PREPROC), toks("a.c", "  #include <stdio.h>"))
        assertEquals(listOf("/* a */" to Tok.COMMENT, "int" to Tok.TYPE, "/* open" to Tok.COMMENT),
            toks("a.c", "/* a */ int x; /* open"))
        assertEquals(listOf("SELECT" to Tok.KEYWORD, "FROM" to Tok.KEYWORD, "'x'" to Tok.STRING, "-- c" to Tok.COMMENT),
            toks("q.sql", "SELECT a FROM t = 'x' -- c"))
        // In HTML only tag names are keywords; the attribute name and the text go(x) get no span.
        assertEquals(listOf("a" to Tok.KEYWORD, "\"u\"" to Tok.STRING, "a" to Tok.KEYWORD, "<!-- n -->" to Tok.COMMENT),
            toks("p.html", "<a href=\"u\">go(x)</a><!-- n -->"))
        assertEquals(listOf("\"k\"" to Tok.STRING, "true" to Tok.KEYWORD, "1.5e3" to Tok.NUMBER),
            toks("a.json", "{\"k\": true, 1.5e3}"))
    }

    @Test fun spansAreSortedDisjointAndInsideTheLine() {
        // Edge lines: a string left open by a trailing backslash, adjacent strings, a lone @ or #,
        // Rust lifetimes and an empty line, each tried in all 13 languages.
        val lines = listOf("\"unterminated \\", "x = \"a\"\"b\" /* c */ 'd", "@", "fn f<'a>(s: &'a str) {}", "", "#")
        for (id in listOf("kotlin", "java", "cpp", "csharp", "js", "python", "go", "rust", "shell", "sql", "json", "xml", "yaml"))
            for (line in lines) {
                var at = 0
                for (s in Syntax.highlight(line, Syntax.byId(id)!!)) {
                    // Each span must be non-empty, end within the line, and start no earlier than
                    // the previous one ended; touching spans pass.
                    assertTrue("$id: $line", s.start >= at && s.end > s.start && s.end <= line.length)
                    at = s.end
                }
            }
    }
}
