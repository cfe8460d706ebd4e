package no.f12.codenavigator.navigation.refactor

import java.io.File

/** Example: `<source root> <current FQCN> <new FQCN> [--preview]` moves the class and prints what changed. */
fun main(args: Array<String>) {
    // At least three arguments are needed. "--preview" is matched anywhere in args.
    val result = MoveClassRewriter.move(listOf(File(args[0])), args[1], args[2], preview = "--preview" in args)
    for (change in result.changes) {
        println("--- ${change.filePath}")
        println(change.after)
    }
    println("moved from: ${result.movedFrom}")
    println("moved to:   ${result.movedTo}")
}
