package no.f12.codenavigator.navigation.refactor

import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import org.openrewrite.Result
import org.openrewrite.internal.InMemoryLargeSourceSet
import org.openrewrite.java.ChangeType

object MoveClassRewriter {
    /**
     * Move a class to a different package and rewrite all references.
     *
     * @param sourceRoots source root directories
     * @param className current fully-qualified name (e.g., "com.example.old.UserService")
     * @param newFqcn new fully-qualified name (e.g., "com.example.new.UserService")
     * @param classpath JARs for type attribution (can be emptyList)
     * @param preview if true, return result without writing; if false, write all changes and move file
     * @param parsedSources if provided, use these instead of parsing from disk
     */
    fun move(
        sourceRoots: List<File>,
        className: String,
        newFqcn: String,
        classpath: List<Path> = emptyList(),
        preview: Boolean = false,
        parsedSources: ParsedSources? = null,
    ): MoveClassResult {
        val sources = parsedSources ?: run {
            val ktFiles = collectSourceFiles(sourceRoots)
            // Returns early with no changes when no source files are found, so the parser is not
            // run on an empty set.
            if (ktFiles.isEmpty()) return MoveClassResult(emptyList())
            parseKotlinSources(sourceRoots, classpath)
        }

        if (sources.sources.isEmpty()) return MoveClassResult(emptyList())

        // With no dot in a name, the package is empty: the default package.
        val oldPackage = className.substringBeforeLast(".", "")
        val simpleClassName = className.substringAfterLast(".")
        val newPackage = newFqcn.substringBeforeLast(".", "")
        val newSimpleName = newFqcn.substringAfterLast(".")

        val recipe = ChangeType(className, newFqcn, null)
        val sourceSet = InMemoryLargeSourceSet(sources.sources)
        val recipeRun = recipe.run(sourceSet, sources.ctx)
        val results = recipeRun.changeset.allResults

        val changes = mutableListOf<RenameChange>()
        var movedFrom: String? = null
        var movedTo: String? = null

        for (result in results) {
            // Results with no before or after, meaning files added or deleted by the recipe, are
            // skipped. Only in-place edits become changes.
            val beforeText = result.before?.printAll() ?: continue
            val afterText = result.after?.printAll() ?: continue
            if (beforeText != afterText) {
                val filePath = resolveOriginalPath(result.before!!, sources.sourceRoots)
                changes += RenameChange(filePath = filePath, before = beforeText, after = afterText)
            }
        }

        // Determine file to move
        for (sf in sources.sources) {
            val filePath = resolveOriginalPath(sf, sources.sourceRoots)
            if (isTargetClassFile(filePath, oldPackage, simpleClassName)) {
                movedFrom = filePath
                val newDir = newPackage.replace(".", File.separator)
                // The new path is built under the same root that holds the old file. If no root
                // prefixes the path, movedTo stays null and the file is not moved.
                val sourceRoot = sources.sourceRoots.firstOrNull { filePath.startsWith(it.absolutePath) } ?: break
                movedTo = File(sourceRoot, "$newDir/$newSimpleName.kt").absolutePath
                break
            }
        }

        if (!preview) {
            // Rewritten contents are written back to their original paths before the move, so the
            // moved file carries its new package declaration.
            for (change in changes) {
                File(change.filePath).writeText(change.after)
            }

            // Skipped when the class already sits at the target path, so a same-package rename
            // leaves the file where it is, and when no source root matched.
            if (movedFrom != null && movedTo != null && movedFrom != movedTo) {
                val destFile = File(movedTo)
                destFile.parentFile.mkdirs()
                Files.move(File(movedFrom).toPath(), destFile.toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
        }

        return MoveClassResult(changes, movedFrom, movedTo)
    }

    private fun isTargetClassFile(filePath: String, oldPackage: String, simpleClassName: String): Boolean {
        // Matches by path suffix, e.g. "com.example.old" and "UserService" give
        // "com/example/old/UserService.kt". A file whose name differs from the class is never
        // found, so only references change.
        val expectedPath = "${oldPackage.replace(".", File.separator)}${File.separator}$simpleClassName.kt"
        return filePath.endsWith(expectedPath)
    }
}
