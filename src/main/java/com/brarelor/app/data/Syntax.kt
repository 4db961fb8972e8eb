package com.brarelor.app.data

/**
 * Line-at-a-time syntax highlighting: one table of languages, keyed by file extension.
 * A block comment or string that runs past the end of a line is not carried to the next one.
 */
object Syntax {
    enum class Tok { KEYWORD, TYPE, STRING, COMMENT, NUMBER, FUNCTION, ANNOTATION, PREPROC, NONE }

    /** [start, end) of one token in the line. */
    data class Span(val start: Int, val end: Int, val tok: Tok)

    class Lang(
        val id: String,
        val exts: Set<String>,
        val keywords: Set<String>,
        val types: Set<String> = emptySet(),
        val lineComment: String? = null,
        val blockComment: Pair<String, String>? = null,
        val quotes: String = "\"'",
        val annotations: Boolean = false,
        val preproc: Boolean = false,
        val ignoreCase: Boolean = false,
        // XML and HTML: the name after '<' or '</' is a KEYWORD, and nothing is a FUNCTION.
        val tags: Boolean = false,
    )

    private fun words(s: String) = s.split(' ').toSet()

    private val C_BLOCK = "/*" to "*/"

    private val LANGS = listOf(
        Lang("kotlin", words("kt kts"),
            words("package import class interface object fun val var if else when for while do return break continue in is as try catch finally throw typealias this super null true false by get set constructor init companion data sealed enum override open abstract private protected public internal inline suspend lateinit const operator infix reified vararg out"),
            words("Int Long Short Byte Float Double Boolean Char String Unit Any Nothing List Map Set Array"),
            "//", C_BLOCK, annotations = true),
        Lang("java", words("java"),
            words("package import class interface enum extends implements new return if else for while do switch case default break continue try catch finally throw throws this super null true false static final abstract private protected public synchronized volatile transient native instanceof var record"),
            words("int long short byte float double boolean char void String Object Integer"),
            "//", C_BLOCK, annotations = true),
        Lang("cpp", words("c h cpp hpp cc"),
            words("if else for while do switch case default break continue return goto typedef struct union enum sizeof static extern const volatile inline class namespace using template typename public private protected virtual override new delete this nullptr true false try catch throw operator friend auto constexpr"),
            words("int long short char float double void bool signed unsigned size_t std string"),
            "//", C_BLOCK, preproc = true),
        Lang("csharp", words("cs"),
            words("using namespace class interface struct enum new return if else for foreach in while do switch case default break continue try catch finally throw this base null true false static readonly const abstract virtual override private protected public internal sealed async await var get set"),
            words("int long short byte float double decimal bool char void string object"),
            "//", C_BLOCK, preproc = true),
        Lang("js", words("js ts jsx tsx"),
            words("var let const function return if else for while do switch case default break continue new delete typeof instanceof in of this class extends super import export from as try catch finally throw async await yield null undefined true false interface type enum implements public private protected readonly"),
            words("string number boolean any void never unknown object"),
            "//", C_BLOCK, quotes = "\"'`", annotations = true),
        Lang("python", words("py"),
            words("def class return if elif else for while in not and or is import from as try except finally raise with lambda pass break continue global nonlocal yield async await del assert None True False self"),
            words("int float str bool list dict set tuple bytes object"),
            "#", annotations = true),
        Lang("go", words("go"),
            words("package import func return if else for range switch case default break continue go defer select chan map struct interface type var const fallthrough goto nil true false"),
            words("int int8 int16 int32 int64 uint uint8 uint16 uint32 uint64 float32 float64 string bool byte rune error any"),
            "//", C_BLOCK, quotes = "\"'`"),
        Lang("rust", words("rs"),
            words("fn let mut const static struct enum trait impl for in while loop if else match return break continue use mod pub crate self Self super as where move ref async await unsafe dyn type true false"),
            words("i8 i16 i32 i64 i128 isize u8 u16 u32 u64 u128 usize f32 f64 bool char str String Vec Option Result Box"),
            "//", C_BLOCK, quotes = "\""),
        Lang("shell", words("sh bash zsh"),
            words("if then else elif fi for while until do done case esac function in return local export exit echo source"),
            lineComment = "#", quotes = "\"'`"),
        Lang("sql", words("sql"),
            words("select from where insert into values update set delete create table drop alter index view join left right inner outer on and or not null is in as order by group having limit distinct primary key foreign references default union"),
            words("int integer bigint text varchar char real float double boolean date timestamp blob"),
            "--", C_BLOCK, quotes = "'\"", ignoreCase = true),
        Lang("json", words("json jsonc"), words("true false null"), lineComment = "//", blockComment = C_BLOCK, quotes = "\""),
        Lang("xml", words("xml html htm"), emptySet(), blockComment = "<!--" to "-->", tags = true),
        Lang("yaml", words("yml yaml"), words("true false null yes no on off"), lineComment = "#"),
    )

    /** The language id for a file name, by its extension; null when no language has it. */
    fun langForFilename(name: String): String? {
        val ext = name.substringAfterLast('.', "").lowercase()
        return LANGS.firstOrNull { ext in it.exts }?.id
    }

    fun byId(id: String): Lang? = LANGS.firstOrNull { it.id == id }

    private fun Char.isWord() = isLetterOrDigit() || this == '_' || this == '$'

    /** Spans sorted by start, not overlapping, each inside [line]. */
    fun highlight(line: String, lang: Lang): List<Span> {
        val out = ArrayList<Span>()
        val n = line.length
        if (lang.preproc && line.trimStart().startsWith("#")) {
            return listOf(Span(line.indexOf('#'), n, Tok.PREPROC))
        }
        var i = 0
        while (i < n) {
            val c = line[i]
            val block = lang.blockComment
            when {
                lang.lineComment != null && line.startsWith(lang.lineComment, i) -> {
                    out += Span(i, n, Tok.COMMENT); i = n
                }
                block != null && line.startsWith(block.first, i) -> {
                    val close = line.indexOf(block.second, i + block.first.length)
                    val end = if (close < 0) n else close + block.second.length
                    out += Span(i, end, Tok.COMMENT); i = end
                }
                c in lang.quotes -> {
                    var j = i + 1
                    while (j < n && line[j] != c) j += if (line[j] == '\\') 2 else 1
                    val end = minOf(j + 1, n)
                    out += Span(i, end, Tok.STRING); i = end
                }
                c.isDigit() -> {
                    var j = i + 1
                    while (j < n && (line[j].isWord() || line[j] == '.')) j++
                    out += Span(i, j, Tok.NUMBER); i = j
                }
                c == '@' && lang.annotations && i + 1 < n && line[i + 1].isLetter() -> {
                    var j = i + 1
                    while (j < n && (line[j].isWord() || line[j] == '.')) j++
                    out += Span(i, j, Tok.ANNOTATION); i = j
                }
                c.isWord() -> {
                    var j = i + 1
                    while (j < n && line[j].isWord()) j++
                    val w = line.substring(i, j).let { if (lang.ignoreCase) it.lowercase() else it }
                    var k = j
                    while (k < n && line[k] == ' ') k++
                    val tok = when {
                        lang.tags -> if (line.startsWith("<", i - 1) || line.startsWith("</", i - 2)) Tok.KEYWORD else Tok.NONE
                        w in lang.keywords -> Tok.KEYWORD
                        w in lang.types -> Tok.TYPE
                        k < n && line[k] == '(' -> Tok.FUNCTION
                        else -> Tok.NONE
                    }
                    if (tok != Tok.NONE) out += Span(i, j, tok)
                    i = j
                }
                else -> i++
            }
        }
        return out
    }
}
