/*
 * Rewrites javac syntax trees for the expect/actual merge. Copies of actual members, stripped of
 * their marking annotation, and stubs that throw or hold default values are put into the expect
 * class's trees. The class's compiled record is then cleared and its unit entered again, so that
 * its symbol reflects the new members. Clearing has to come before re-entering, or javac reports a
 * duplicate class.
 */
package net.syvatro.multiplatform

import com.sun.tools.javac.code.TypeTag
import com.sun.tools.javac.comp.Enter
import com.sun.tools.javac.tree.JCTree
import com.sun.tools.javac.tree.JCTree.JCClassDecl
import com.sun.tools.javac.tree.JCTree.JCCompilationUnit
import com.sun.tools.javac.tree.JCTree.JCMethodDecl
import com.sun.tools.javac.tree.JCTree.JCModifiers
import com.sun.tools.javac.tree.JCTree.JCPrimitiveTypeTree
import com.sun.tools.javac.tree.JCTree.JCVariableDecl
import com.sun.tools.javac.tree.TreeCopier
import com.sun.tools.javac.tree.TreeMaker
import com.sun.tools.javac.tree.TreeScanner
import com.sun.tools.javac.util.Context
import com.sun.tools.javac.util.List
import com.sun.tools.javac.util.Names
import javax.annotation.processing.ProcessingEnvironment
import javax.lang.model.element.TypeElement

/**
 * Gives a method with no actual a body that throws, so that it still compiles.
 */
internal fun stub(tree: JCMethodDecl, context: Context) {
    // at(tree.pos) gives every new node the member's position, so any error raised in the stub
    // points at the member.
    val make = TreeMaker.instance(context).at(tree.pos)
    val names = Names.instance(context)
    // Qualified, so that a class of the same simple name in the user's package cannot shadow it.
    val exception = make.Select(make.Select(make.Ident(names.fromString("java")), names.fromString("lang")), names.fromString("UnsupportedOperationException"))
    // Replaces any existing body with { throw new java.lang.UnsupportedOperationException(); }.
    // The two nulls are the enclosing instance and the anonymous class body, and neither is
    // present.
    tree.body = make.Block(0, List.of(make.Throw(make.NewClass(null, List.nil(), exception, List.nil(), null))))
}

/**
 * Gives a field with no actual its type's default value, so that a final one still compiles.
 */
internal fun stub(tree: JCVariableDecl, context: Context) {
    val make = TreeMaker.instance(context).at(tree.pos)
    // typetag is null when the declared type is not primitive, as with String TEXT, and such a
    // field gets null through the BOT literal.
    tree.init = when (val primitive = (tree.vartype as? JCPrimitiveTypeTree)?.typetag) {
        null -> make.Literal(TypeTag.BOT, null)
        TypeTag.BOOLEAN -> make.Literal(TypeTag.BOOLEAN, 0)
        // (char) 0, (long) 0 and the like: a zero of the field's own primitive type.
        else -> make.TypeCast(make.TypeIdent(primitive), make.Literal(TypeTag.INT, 0))
    }
}

/**
 * Drops [annotationClass] from [modifiers]. A cloned tree has no types yet, so the annotation is
 * known by the name written in the source, simple or qualified.
 */
internal fun filterAnnotation(modifiers: JCModifiers, annotationClass: Class<*>) {
    // Matches on the written text. @Actual gives "Actual", which equals simpleName, and
    // @net.syvatro.multiplatform.annotations.Actual equals name. Every other annotation is kept.
    modifiers.annotations = List.from(modifiers.annotations.filterNot { annotation ->
        annotation.annotationType.toString().let { it == annotationClass.simpleName || it == annotationClass.name }
    })
}

/**
 * Copies an actual member for the expect class. The copy holds no symbols or types of the actual
 * side, and no [annotationClass], whose import is dropped with the merge.
 */
internal fun clone(tree: JCTree, context: Context, annotationClass: Class<*>): JCTree =
    TreeCopier<Any?>(TreeMaker.instance(context)).copy(tree).also { copy ->
        object : TreeScanner() {
            // Reaches every modifiers node in the copy, nested members included; the source tree
            // keeps its annotations because only the copy is scanned.
            override fun visitModifiers(tree: JCModifiers) = filterAnnotation(tree, annotationClass)
        }.scan(copy)
    }

/**
 * Forgets that the class and its nested classes were compiled, so that [finalizeClass] can enter
 * them again without javac reporting a duplicate class.
 */
internal fun prepareClass(tree: JCClassDecl, processingEnvironment: ProcessingEnvironment, elementRemover: (ProcessingEnvironment, TypeElement) -> Unit) {
    // tree.sym must already be set, so the class must have been entered before this call.
    elementRemover(processingEnvironment, tree.sym)
    // Only direct member classes recurse; classes declared inside method bodies are not among
    // defs.
    tree.defs.filterIsInstance<JCClassDecl>().forEach { prepareClass(it, processingEnvironment, elementRemover) }
}

/**
 * Enters the rewritten unit again, so that the class's symbol takes the actual's members.
 */
internal fun finalizeClass(unit: JCCompilationUnit, context: Context) {
    Enter.instance(context).main(List.of(unit))
}
