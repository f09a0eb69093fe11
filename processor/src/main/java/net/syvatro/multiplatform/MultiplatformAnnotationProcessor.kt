/*
 * Matches each element marked @Expect with one element marked @Actual in the same round, then
 * edits javac's syntax trees so the expect declaration holds the actual code. process first builds
 * a map from every expect element to its single actual, or to null when stubs are allowed. While
 * building it, it checks names, kinds, modifiers, parameter types and field types, and then
 * rejects any actual that nothing claims. It then walks the map: methods and fields take the
 * actual's body or initializer, and whole types take the actual's header and members. Each
 * affected expect compilation unit gets the merged imports, and each actual compilation unit is
 * emptied. Every step reads and writes through the one javac context and Trees instance held as
 * fields.
 */
package net.syvatro.multiplatform

import com.sun.source.tree.ImportTree
import com.sun.source.tree.MethodTree
import com.sun.source.tree.Tree
import com.sun.source.tree.VariableTree
import com.sun.tools.javac.api.JavacTrees
import com.sun.tools.javac.processing.JavacProcessingEnvironment
import com.sun.tools.javac.tree.JCTree
import javax.annotation.processing.ProcessingEnvironment
import javax.annotation.processing.RoundEnvironment
import javax.lang.model.element.Element
import javax.lang.model.element.ElementKind
import javax.lang.model.element.ExecutableElement
import javax.lang.model.element.TypeElement
import javax.lang.model.element.VariableElement
import net.syvatro.multiplatform.annotations.Actual
import net.syvatro.multiplatform.annotations.Expect
import net.syvatro.multiplatform.bootstrap.PlatformHelper

/**
 * Holds javac's context and its Trees view for one processing environment; process is called once
 * per round with that round's annotated elements.
 */
internal class MultiplatformAnnotationProcessor(
    processingEnvironment: ProcessingEnvironment,
    private val platformHelper: PlatformHelper,
    private val generateStubs: Boolean,
) {
    /**
     * The cast ties this class to javac. Any other ProcessingEnvironment fails here with
     * ClassCastException at construction.
     */
    private val processingEnvironment = processingEnvironment as JavacProcessingEnvironment
    private val context = this.processingEnvironment.context
    /**
     * Maps model elements to their mutable JCTree nodes; every lookup and rewrite below goes
     * through it.
     */
    private val trees = JavacTrees.instance(context)

    /**
     * Picks the single matching actual from the candidates. Zero candidates give null when
     * generateStubs is set and an IllegalArgumentException otherwise. Two or more always give
     * UnsupportedOperationException. The name lambda runs only to build an error message.
     */
    @Suppress("ReplaceJavaStaticMethodWithKotlinAnalog")
    private fun <T> getActual(implementations: List<T>, name: () -> CharSequence) =
        when {
            implementations.isEmpty() -> {
                if (generateStubs) {
                    null
                } else {
                    throw IllegalArgumentException("${name()} includes @$EXPECT_ANNOTATION_NAME with no @$ACTUAL_ANNOTATION_NAME")
                }
            }

            implementations.size > 1 -> throw UnsupportedOperationException("${name()} includes @$EXPECT_ANNOTATION_NAME has more than one @$ACTUAL_ANNOTATION_NAME")
            else -> implementations.first()
        }

    /**
     * Rejects an expect field that already has an initializer, since the actual's initializer is
     * written over it later.
     */
    private fun checkField(expect: VariableElement) {
        val tree = trees.getTree(expect) as VariableTree
        if (tree.initializer != null) {
            throw UnsupportedOperationException(
                "@$EXPECT_ANNOTATION_NAME field ${(expect.enclosingElement as TypeElement).qualifiedName}.${expect.simpleName} has initializer",
            )
        }
    }

    /**
     * Rejects an expect method that already has a body, since the actual's body replaces it during
     * the rewrite.
     */
    private fun checkMethod(expect: ExecutableElement) {
        val tree = trees.getTree(expect)
        if (tree.body != null) {
            throw UnsupportedOperationException(
                "@$EXPECT_ANNOTATION_NAME method ${(expect.enclosingElement as TypeElement).qualifiedName}.${expect.simpleName} has body",
            )
        }
    }

    @Suppress("LongMethod", "CyclomaticComplexMethod")
    fun process(roundEnvironment: RoundEnvironment) {
        // Both sets come from the current round only, so an expect and its actual must be compiled
        // in the same round to match.
        val allExpected = roundEnvironment.getElementsAnnotatedWith(Expect::class.java)
        val allActual = roundEnvironment.getElementsAnnotatedWith(Actual::class.java)

        // associateWith keeps the expect set's iteration order; any exception thrown while
        // matching aborts the whole round.
        val implementations = allExpected.associateWith { expect ->
            when (expect) {
                is TypeElement -> {
                    val implementation = getActual(
                        allActual.filter {
                            // Types match by name only. For an expect named a.b.Foo, the actual
                            // must be named a.b.Foo followed by ACTUAL_ANNOTATION_NAME. Kind is
                            // checked after a match is found.
                            it is TypeElement && it.qualifiedName.contentEquals(expect.qualifiedName.toString() + ACTUAL_ANNOTATION_NAME)
                        },
                    ) {
                        expect.qualifiedName
                    }

                    implementation?.also { actual ->
                        if (actual.kind != expect.kind) {
                            throw UnsupportedOperationException(
                                "@$ACTUAL_ANNOTATION_NAME type is a different kind from its @$EXPECT_ANNOTATION_NAME, expected ${expect.kind} but found ${actual.kind}",
                            )
                        }

                        // Modifier sets must be equal. For example, an expect that is public final
                        // paired with an actual that is only public throws.
                        if (actual.modifiers != expect.modifiers) {
                            throw UnsupportedOperationException(
                                "@$ACTUAL_ANNOTATION_NAME type has different modifiers from its @$EXPECT_ANNOTATION_NAME, expected ${expect.modifiers} but found ${actual.modifiers}",
                            )
                        }
                    }
                }

                is ExecutableElement -> {
                    // Only plain methods are accepted; constructors and initializers throw here.
                    if (expect.kind != ElementKind.METHOD) {
                        throw UnsupportedOperationException("Found @$EXPECT_ANNOTATION_NAME on element of unsupported kind ${expect.kind}")
                    }

                    val expectOwner = expect.enclosingElement as TypeElement
                    val expectOwnerName = expectOwner.qualifiedName

                    val implementations = allActual.filterIsInstance<ExecutableElement>().filter {
                        val actualOwner = it.enclosingElement as TypeElement
                        val actualOwnerName = actualOwner.qualifiedName

                        // This check runs on every @Actual method each time an @Expect method is
                        // matched. A misnamed owner therefore fails the round as soon as any
                        // expect method exists.
                        if (!actualOwnerName.endsWith(ACTUAL_ANNOTATION_NAME)) {
                            throw IllegalArgumentException("$actualOwnerName does not end with $ACTUAL_ANNOTATION_NAME")
                        }

                        // Parameters are compared by the text of their types, so
                        // java.util.List<java.lang.String> must match exactly. The return type and
                        // thrown types are not compared.
                        it.kind == ElementKind.METHOD &&
                            actualOwnerName.contentEquals(expectOwnerName.toString() + ACTUAL_ANNOTATION_NAME) &&
                            it.simpleName == expect.simpleName &&
                            it.parameters.size == expect.parameters.size &&
                            it.parameters.map { parameter -> parameter.asType() }.zip(expect.parameters.map { parameter -> parameter.asType() }).all { (actualParameter, expectedParameter) -> actualParameter.toString() == expectedParameter.toString() }
                    }

                    getActual(implementations) {
                        "$expectOwnerName.${expect.simpleName}"
                    }
                }

                is VariableElement -> {
                    // Only fields qualify; enum constants, parameters and locals marked @Expect
                    // throw.
                    if (expect.kind != ElementKind.FIELD) {
                        throw UnsupportedOperationException("Found @$EXPECT_ANNOTATION_NAME on element of unsupported kind ${expect.kind}")
                    }

                    val expectOwner = expect.enclosingElement as TypeElement
                    val expectOwnerName = expectOwner.qualifiedName

                    val implementations = allActual
                        .filterIsInstance<VariableElement>()
                        .filter {
                            val actualOwner = it.enclosingElement as TypeElement
                            val actualOwnerName = actualOwner.qualifiedName

                            if (!actualOwnerName.endsWith(ACTUAL_ANNOTATION_NAME)) {
                                throw IllegalArgumentException("$actualOwnerName does not end with $ACTUAL_ANNOTATION_NAME")
                            }

                            // Fields match on owner name and simple name only; the type is checked
                            // once a single candidate has been chosen.
                            it.kind == ElementKind.FIELD &&
                                actualOwnerName.contentEquals(expectOwnerName.toString() + ACTUAL_ANNOTATION_NAME) &&
                                it.simpleName == expect.simpleName
                        }

                    val implementation = getActual(implementations) {
                        "$expectOwnerName.${expect.simpleName}"
                    }

                    implementation?.also {
                        // Types are compared as strings, so int against java.lang.Integer is a
                        // mismatch.
                        if (it.asType().toString() != expect.asType().toString()) {
                            throw UnsupportedOperationException(
                                "@$EXPECT_ANNOTATION_NAME field has differing type from @$ACTUAL_ANNOTATION_NAME, expected ${expect.asType()} but found ${it.asType()}",
                            )
                        }
                    }
                }

                else -> {
                    throw UnsupportedOperationException("Found @$EXPECT_ANNOTATION_NAME on element of unsupported kind ${expect.kind}")
                }
            }
        }

        // Finds the first actual that no expect claimed. Members of a type that itself carries
        // @Actual are exempt, because they move together with that whole type. An actual method or
        // field in a type without @Actual, or an actual top-level type, must have been claimed.
        allActual.firstOrNull { actual ->
            !implementations.values.contains(actual) &&
                (actual.enclosingElement !is TypeElement || actual.enclosingElement.getAnnotation(Actual::class.java) == null)
        }?.also { actual ->
            throw IllegalArgumentException(
                "${(actual.enclosingElement as? TypeElement)?.qualifiedName?.let { "$it." } ?: ""}${actual.simpleName} includes an @$ACTUAL_ANNOTATION_NAME without a corresponding @$EXPECT_ANNOTATION_NAME",
            )
        }

        // Records expect owners whose compilation unit has already been rebuilt. A second matched
        // member of the same class then skips merging imports and clearing the actual unit again.
        val handledClasses = hashSetOf<Element>()

        for ((expect, actual) in implementations) {
            when (expect) {
                is ExecutableElement -> {
                    val expectTree = trees.getTree(expect)

                    if (actual == null) {
                        // Reached only when generateStubs allowed a missing actual.
                        expectTree.stub(context)
                    } else {
                        require(actual is ExecutableElement)
                        val actualTree = trees.getTree(actual)

                        checkMethod(expect)

                        // The actual's body node is assigned by reference, not copied. The expect
                        // tree keeps it after the actual unit's definitions are emptied below.
                        expectTree.body = actualTree.body
                        // Drops the @Expect annotation node from the rewritten declaration's
                        // modifiers.
                        expectTree.mods.annotations.firstOrNull {
                            Expect::class.qualifiedName.equals(it.type?.toString())
                        }?.let { annotation ->
                            expectTree.mods.annotations = com.sun.tools.javac.util.List.filter(expectTree.mods.annotations, annotation)
                        }

                        val expectOwner = expect.enclosingElement
                        val actualOwner = actual.enclosingElement

                        if (expectOwner !in handledClasses) {
                            val expectCompilationUnit = trees.getPath(expectOwner).compilationUnit as JCTree.JCCompilationUnit
                            val actualCompilationUnit = trees.getPath(actualOwner).compilationUnit as JCTree.JCCompilationUnit

                            // Imports from the annotations' package are dropped. That package is
                            // taken from Expect, so imports of Actual are removed as well.
                            val imports = (expectCompilationUnit.imports + actualCompilationUnit.imports).filterNot {
                                it.kind == Tree.Kind.IMPORT && (it as ImportTree).qualifiedIdentifier.toString().startsWith(Expect::class.java.getPackage().name)
                            }
                            // The file is rebuilt as its package clause when one is declared (its
                            // first definition), then the merged imports, then its type
                            // declarations. Both files' imports are kept so code moved from the
                            // actual still resolves its names; duplicates are not removed.
                            expectCompilationUnit.defs = listOf(expectCompilationUnit.defs.head)
                                .minus(expectCompilationUnit.imports).minus(expectCompilationUnit.typeDecls)
                                .plus(imports)
                                .plus(expectCompilationUnit.typeDecls)
                                .let(com.sun.tools.javac.util.List::from)

                            // Empties the actual owner's whole compilation unit, so the actual
                            // class no longer appears among its type declarations.
                            clearActualParent(actual)

                            handledClasses.add(expectOwner as TypeElement)
                        }
                    }
                }

                is VariableElement -> {
                    val expectTree = trees.getTree(expect) as JCTree.JCVariableDecl

                    if (actual == null) {
                        expectTree.stub(context)
                    } else {
                        require(actual is VariableElement)
                        val actualTree = trees.getTree(actual) as JCTree.JCVariableDecl

                        checkField(expect)

                        // As with method bodies, the initializer node is shared with the expect
                        // tree rather than copied.
                        expectTree.init = actualTree.initializer
                        expectTree.mods.annotations.firstOrNull {
                            Expect::class.qualifiedName.equals(it.type?.toString())
                        }?.let { annotation ->
                            expectTree.mods.annotations = com.sun.tools.javac.util.List.filter(expectTree.mods.annotations, annotation)
                        }

                        val expectOwner = expect.enclosingElement
                        val actualOwner = actual.enclosingElement

                        if (expectOwner !in handledClasses) {
                            val expectCompilationUnit = trees.getPath(expectOwner).compilationUnit as JCTree.JCCompilationUnit
                            val actualCompilationUnit = trees.getPath(actualOwner).compilationUnit as JCTree.JCCompilationUnit

                            val imports = (expectCompilationUnit.imports + actualCompilationUnit.imports).filterNot {
                                it.kind == Tree.Kind.IMPORT && (it as ImportTree).qualifiedIdentifier.toString().startsWith(Expect::class.java.getPackage().name)
                            }
                            expectCompilationUnit.defs = listOf(expectCompilationUnit.defs.head)
                                .minus(expectCompilationUnit.imports).minus(expectCompilationUnit.typeDecls)
                                .plus(imports)
                                .plus(expectCompilationUnit.typeDecls)
                                .let(com.sun.tools.javac.util.List::from)

                            // Runs once per expect owner, guarded by handledClasses. Its path
                            // lookup and casts are null-safe, so an owner without a compilation
                            // unit is skipped.
                            clearActualParent(actual)

                            handledClasses.add(expectOwner as TypeElement)
                        }
                    }
                }

                is TypeElement -> {
                    val expectTree = trees.getTree(expect)

                    if (actual == null) {
                        // An unmatched expect type has each of its method and field members
                        // stubbed; other member kinds, such as nested classes, are left as they
                        // are.
                        for (member in expectTree.members) {
                            when (member) {
                                is MethodTree -> (member as JCTree.JCMethodDecl).stub(context)
                                is VariableTree -> (member as JCTree.JCVariableDecl).stub(context)
                            }
                        }
                    } else {
                        require(actual is TypeElement)
                        val actualTree = trees.getTree(actual)

                        val expectCompilationUnit = trees.getPath(expect).compilationUnit as JCTree.JCCompilationUnit
                        val actualCompilationUnit = trees.getPath(actual).compilationUnit as JCTree.JCCompilationUnit

                        // Called on the expect class before its header and members are replaced.
                        expectTree.prepareClass(processingEnvironment, platformHelper.elementRemover)

                        for (member in expect.enclosedElements) {
                            when (member) {
                                is VariableElement -> {
                                }

                                is ExecutableElement -> {
                                }
                            }

                        }

                        // Members are cloned with the context before the actual unit is emptied at
                        // clearActual, so the copies outlive the cleared tree.
                        val members = actualTree.members.map { it.clone(context) }
                        // Imports are collected into a Kotlin list here, before the actual unit's
                        // definitions are removed below.
                        val rawImports = expectCompilationUnit.imports + actualCompilationUnit.imports
                        val imports = rawImports.filterNot {
                            it.kind == Tree.Kind.IMPORT && (it as ImportTree).qualifiedIdentifier.toString().startsWith(Expect::class.java.getPackage().name)
                        }

                        expectCompilationUnit.defs = listOf(expectCompilationUnit.defs.head)
                            .minus(expectCompilationUnit.imports).minus(expectCompilationUnit.typeDecls)
                            .plus(imports)
                            .plus(expectCompilationUnit.typeDecls)
                            .let(com.sun.tools.javac.util.List::from)

                        // From here the actual unit has no definitions; everything still needed
                        // from it was read above.
                        clearActual(actualCompilationUnit)

                        // The expect class takes the actual's source positions, matching the
                        // members it now holds from that tree.
                        expectTree.pos = actualTree.pos
                        expectTree.mods.pos = actualTree.mods.pos

                        expectTree.mods.annotations.firstOrNull {
                            Expect::class.qualifiedName.equals(it.type?.toString())
                        }?.let { annotation ->
                            expectTree.mods.annotations = com.sun.tools.javac.util.List.filter(expectTree.mods.annotations, annotation)
                        }

                        // The expect's type parameters, superclass and interfaces become the
                        // actual's. Its members are wholly replaced by the clones, so anything
                        // declared only in the expect class is discarded.
                        expectTree.typarams = actualTree.typeParameters
                        expectTree.extending = actualTree.extendsClause
                        expectTree.implementing = actualTree.implementsClause
                        expectTree.defs = members.let(com.sun.tools.javac.util.List::from)

                        // Runs after every field of the class tree has been replaced.
                        expectCompilationUnit.finalizeClass(context)
                    }
                }
            }
        }
    }

    /**
     * Sets the unit's definitions to javac's empty list, which removes its package clause, imports
     * and type declarations together.
     */
    private fun clearActual(unit: JCTree.JCCompilationUnit) {
        unit.defs = com.sun.tools.javac.util.List.nil<JCTree>()
    }

    /**
     * Works from the element's enclosing type, so it is given a member and clears the file that
     * declares that member's class.
     */
    private fun clearActualParent(element: Element) {
        (trees.getPath(element.enclosingElement)?.compilationUnit as? JCTree.JCCompilationUnit)?.let(::clearActual)
    }
}
