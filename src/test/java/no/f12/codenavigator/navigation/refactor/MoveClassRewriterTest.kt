/*
 * Tests MoveClassRewriter.move on a small project written into a fresh temporary directory for
 * each test: one class, and one file that imports and calls it. Each test calls move with the
 * source root and two fully qualified names, then checks the returned result and the files on
 * disk. The preview test parses the sources first and passes them in.
 */
package no.f12.codenavigator.navigation.refactor

import java.io.File
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class MoveClassRewriterTest {
    @TempDir
    lateinit var dir: Path

    /**
     * A getter, because a property initializer would read the lateinit dir at construction, before
     * JUnit injects it, and throw.
     */
    private val root get() = dir.toFile()

    /**
     * mkdirs creates the package directories first, so writeText does not fail on a missing
     * parent.
     */
    private fun write(path: String, text: String) = File(root, path).apply { parentFile.mkdirs(); writeText(text) }

    private fun writeProject() {
        write("com/example/old/UserService.kt", "package com.example.old\n\nclass UserService {\n    fun name() = \"user\"\n}\n")
        // App.kt refers to UserService from another package, so the move must rewrite a file other
        // than the moved one.
        write("com/example/app/App.kt", "package com.example.app\n\nimport com.example.old.UserService\n\nfun run() = UserService().name()\n")
    }

    @Test
    fun `moves the class to another package and rewrites its references`() {
        writeProject()

        val result = MoveClassRewriter.move(listOf(root), "com.example.old.UserService", "com.example.moved.UserService")

        val moved = File(root, "com/example/moved/UserService.kt")
        assertEquals(moved.absolutePath, result.movedTo)
        assertFalse(File(root, "com/example/old/UserService.kt").exists())
        assertTrue(moved.readText().startsWith("package com.example.moved\n"))
        assertTrue("import com.example.moved.UserService" in File(root, "com/example/app/App.kt").readText())
    }

    @Test
    fun `moves the class into the default package at the source root`() {
        writeProject()

        // A name without a dot targets the default package, so the file is expected directly under
        // the root.
        val result = MoveClassRewriter.move(listOf(root), "com.example.old.UserService", "UserService")

        assertEquals(File(root, "UserService.kt").absolutePath, result.movedTo)
        assertTrue(File(root, "UserService.kt").exists())
    }

    @Test
    fun `renames the class in its package and its file with it`() {
        writeProject()

        MoveClassRewriter.move(listOf(root), "com.example.old.UserService", "com.example.old.AccountService")

        assertFalse(File(root, "com/example/old/UserService.kt").exists())
        assertTrue("class AccountService" in File(root, "com/example/old/AccountService.kt").readText())
        assertTrue("AccountService().name()" in File(root, "com/example/app/App.kt").readText())
    }

    @Test
    fun `previews changes from sources parsed once and writes nothing`() {
        writeProject()
        val app = File(root, "com/example/app/App.kt")
        val original = app.readText()

        val parsed = parseKotlinSources(listOf(root))
        val result = MoveClassRewriter.move(
            listOf(root), "com.example.old.UserService", "com.example.moved.UserService",
            preview = true, parsedSources = parsed,
        )

        // The class file is reported under its old path, since a preview moves nothing.
        assertEquals(setOf(app.absolutePath, File(root, "com/example/old/UserService.kt").absolutePath),
            result.changes.map { it.filePath }.toSet())
        assertEquals(original, app.readText())
        assertTrue(File(root, "com/example/old/UserService.kt").exists())
        assertFalse(File(root, "com/example/moved").exists())
    }

    @Test
    fun `returns an empty result when the roots hold no Kotlin files`() {
        write("notes/readme.txt", "no Kotlin here")
        write("src/Main.java", "class Main {}")

        // Only .kt files are collected, so the result has no changes and null moved paths.
        assertEquals(MoveClassResult(emptyList()), MoveClassRewriter.move(listOf(root), "a.B", "c.B"))
    }
}
