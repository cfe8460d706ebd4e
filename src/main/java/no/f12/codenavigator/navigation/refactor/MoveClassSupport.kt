package no.f12.codenavigator.navigation.refactor

import java.io.File
import java.nio.file.Path
import org.openrewrite.ExecutionContext
import org.openrewrite.InMemoryExecutionContext
import org.openrewrite.SourceFile
import org.openrewrite.kotlin.KotlinParser

/** Kotlin sources parsed once, with the context they were parsed in and the roots they came from. */
class ParsedSources(val sources: List<SourceFile>, val ctx: ExecutionContext, val sourceRoots: List<File>)

/** One changed file: its absolute path and its whole text before and after. */
data class RenameChange(val filePath: String, val before: String, val after: String)

/** The changes of a move, and where the class's file moves from and to, when it is found. */
data class MoveClassResult(
    val changes: List<RenameChange>,
    val movedFrom: String? = null,
    val movedTo: String? = null,
)

/** The `.kt` files under the roots, recursively. */
fun collectSourceFiles(sourceRoots: List<File>): List<File> =
    sourceRoots.flatMap { root -> root.walkTopDown().filter { it.isFile && it.extension == "kt" }.toList() }

/** Parses every Kotlin file under the roots in one parse, with [classpath] JARs for type attribution. */
fun parseKotlinSources(sourceRoots: List<File>, classpath: List<Path> = emptyList()): ParsedSources {
    // The context is returned with the sources, so later runs over them use the same context they
    // were parsed in.
    val ctx = InMemoryExecutionContext()
    // Absolute paths make each parsed file traceable to disk whatever the working directory.
    val paths = collectSourceFiles(sourceRoots).map { it.toPath().toAbsolutePath() }
    // The parse returns a stream, which can be read only once; it is collected so the sources can
    // be reused.
    val sources = KotlinParser.builder().classpath(classpath).build().parse(paths, null, ctx).toList()
    return ParsedSources(sources, ctx, sourceRoots)
}

/** The absolute path on disk of the file that [sourceFile] was parsed from, absolute or relative to a root. */
fun resolveOriginalPath(sourceFile: SourceFile, sourceRoots: List<File>): String {
    val path = sourceFile.sourcePath.toFile()
    // Roots are tried in order and the first existing match wins. An absolute path resolves to
    // itself, and with no match the path is taken as it is.
    return (sourceRoots.map { it.resolve(path) }.firstOrNull { it.exists() } ?: path).absolutePath
}
