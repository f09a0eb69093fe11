/*
 * Pairs each element annotated with Expect in a round with one element annotated with Actual. A
 * type matches by its qualified name plus the Actual suffix, and a method or field matches a
 * member of the same name in the owner type that carries that suffix. After the pairing checks
 * pass, it rewrites javac syntax trees in place: the expect declaration takes the body,
 * initializer or whole class contents from its match, imports of both units are merged, and the
 * actual unit is emptied. When stub generation is enabled and nothing matches, the expect
 * declaration is passed to stub instead.
 */
package net.syvatro.multiplatform

import com.sun.source.tree.ImportTree
import com.sun.source.tree.MethodTree
import com.sun.source.tree.Tree
import com.sun.source.tree.VariableTree
import com.sun.tools.javac.api.JavacTrees
import com.sun.tools.javac.processing.JavacProcessingEnvironment
import com.sun.tools.javac.tree.JCTree
import com.sun.tools.javac.tree.JCTree.JCCompilationUnit
import com.sun.tools.javac.tree.JCTree.JCMethodDecl
import com.sun.tools.javac.tree.JCTree.JCVariableDecl
import com.sun.tools.javac.util.List
import net.syvatro.multiplatform.annotations.Actual
import net.syvatro.multiplatform.annotations.Expect
import net.syvatro.multiplatform.bootstrap.BootstrappedProcessor
import net.syvatro.multiplatform.bootstrap.GENERATE_EXPECT_STUBS_OPTION
import net.syvatro.multiplatform.bootstrap.PlatformHelper
import javax.annotation.processing.ProcessingEnvironment
import javax.annotation.processing.RoundEnvironment
import javax.lang.model.element.Element
import javax.lang.model.element.ElementKind
import javax.lang.model.element.ExecutableElement
import javax.lang.model.element.TypeElement
import javax.lang.model.element.VariableElement

/**
 * Both annotation names with an at sign are used only to build error messages.
 */
internal val EXPECT_ANNOTATION_NAME = "@${Expect::class.simpleName}"
/**
 * The Actual annotation's simple name is also the suffix that turns an expect owner's qualified
 * name into the name its actual counterpart must have.
 */
internal val ACTUAL_SUFFIX: String = Actual::class.simpleName!!
internal val ACTUAL_ANNOTATION_NAME = "@$ACTUAL_SUFFIX"

public class ExpectActualProcessor(private val processingEnvironment: ProcessingEnvironment, private val platformHelper: PlatformHelper, options: Map<String, String>) : BootstrappedProcessor {
    /**
     * Only the option's presence counts; its value is ignored.
     */
    private val generateStubs = options.containsKey(GENERATE_EXPECT_STUBS_OPTION)

    // Returns null when nothing matches and stub generation is enabled
    private inline fun <T> getActual(implementations: kotlin.collections.List<T>, name: () -> CharSequence): T? {
        // With no match, require throws IllegalArgumentException unless stubs are enabled, and two
        // or more matches always fail, so the singleOrNull below yields either the sole match or
        // null.
        if (implementations.isEmpty()) {
            require(generateStubs) { "${name()} includes $EXPECT_ANNOTATION_NAME with no $ACTUAL_ANNOTATION_NAME" }
        } else if (implementations.size > 1) {
            throw UnsupportedOperationException("${name()} includes $EXPECT_ANNOTATION_NAME has more than one $ACTUAL_ANNOTATION_NAME")
        }

        return implementations.singleOrNull()
    }

    /**
     * The cast throws ClassCastException under any processing environment other than javac's, and
     * the trees and context below depend on it.
     */
    private val context = (processingEnvironment as JavacProcessingEnvironment).context
    private val trees = JavacTrees.instance(context)

    /**
     * An expect field must be declared without an initializer, because the initializer is taken
     * from its actual counterpart.
     */
    private fun checkField(expect: VariableElement) {
        val tree = trees.getTree(expect) as VariableTree
        if (tree.initializer != null) {
            throw UnsupportedOperationException("$EXPECT_ANNOTATION_NAME field ${(expect.enclosingElement as TypeElement).qualifiedName}.${expect.simpleName} has initializer")
        }
    }

    /**
     * An expect method must be abstract in form, with no body, because the body is taken from its
     * actual counterpart.
     */
    private fun checkMethod(expect: ExecutableElement) {
        val tree = trees.getTree(expect)
        if (tree.body != null) {
            throw UnsupportedOperationException("$EXPECT_ANNOTATION_NAME method ${(expect.enclosingElement as TypeElement).qualifiedName}.${expect.simpleName} has body")
        }
    }

    override fun process(roundEnvironment: RoundEnvironment) {
        // Replacing every definition leaves the unit with no package clause, imports or types, so
        // the actual source contributes nothing of its own.
        fun clearActual(unit: JCCompilationUnit) {
            unit.defs = List.nil()
        }

        fun clearActualParent(element: Element) {
            // Does nothing when the owner has no tree path or its unit is not a JCCompilationUnit.
            clearActual((trees.getPath(element.enclosingElement)?.compilationUnit as? JCCompilationUnit) ?: return)
        }

        val allExpected = roundEnvironment.getElementsAnnotatedWith(Expect::class.java)
        val allActual = roundEnvironment.getElementsAnnotatedWith(Actual::class.java)

        // Insertion order keeps the rewrite loop in the order the expect elements were found; a
        // null value marks an expect element to be stubbed.
        val result = LinkedHashMap<Element, Element?>()

        for (expect in allExpected) {
            val element = when {
                expect is TypeElement -> {
                    // For example, an expect type com.a.Foo matches only an Actual type named
                    // com.a.FooActual.
                    val implementations = allActual.filter { it is TypeElement && it.qualifiedName.contentEquals("${expect.qualifiedName}$ACTUAL_SUFFIX") }

                    getActual(implementations) { expect.qualifiedName }?.let { element ->
                        if (element.kind != expect.kind) {
                            throw UnsupportedOperationException("$ACTUAL_ANNOTATION_NAME type is a different kind from its $EXPECT_ANNOTATION_NAME, expected ${expect.kind} but found ${element.kind}")
                        }

                        // The modifier sets must be equal, so a public final expect with a public
                        // actual fails.
                        if (element.modifiers != expect.modifiers) {
                            throw UnsupportedOperationException("$ACTUAL_ANNOTATION_NAME type has different modifiers from its $EXPECT_ANNOTATION_NAME, expected ${expect.modifiers} but found ${element.modifiers}")
                        }

                        element
                    }
                }

                expect is ExecutableElement && expect.kind == ElementKind.METHOD -> {
                    val owner = (expect.enclosingElement as TypeElement).qualifiedName
                    val implementations = allActual.filterIsInstance<ExecutableElement>().filter {
                        val name = (it.enclosingElement as TypeElement).qualifiedName
                        // This check runs for every Actual method, including ones unrelated to
                        // this expect, so any Actual method in a class whose name lacks the suffix
                        // aborts the round.
                        require(name.endsWith(ACTUAL_SUFFIX)) { "$name does not end with $ACTUAL_SUFFIX" }
                        // Overloads are told apart by parameter count and by parameter types
                        // compared as strings, such as java.util.List<java.lang.String>; return
                        // types are not compared.
                        it.kind == ElementKind.METHOD
                                && name.contentEquals("$owner$ACTUAL_SUFFIX")
                                && it.simpleName == expect.simpleName
                                && it.parameters.size == expect.parameters.size
                                && it.parameters.map { parameter -> parameter.asType() }.zip(expect.parameters.map { parameter -> parameter.asType() })
                            .all { (actualType, expectType) -> actualType.toString() == expectType.toString() }
                    }

                    // Methods need no kind or modifier check beyond the filter above.
                    getActual(implementations) { "$owner.${expect.simpleName}" }
                }

                expect is VariableElement && expect.kind == ElementKind.FIELD -> {
                    val owner = (expect.enclosingElement as TypeElement).qualifiedName
                    val implementations = allActual.filterIsInstance<VariableElement>().filter {
                        val name = (it.enclosingElement as TypeElement).qualifiedName
                        require(name.endsWith(ACTUAL_SUFFIX)) { "$name does not end with $ACTUAL_SUFFIX" }
                        it.kind == ElementKind.FIELD
                                && name.contentEquals("$owner$ACTUAL_SUFFIX")
                                && it.simpleName == expect.simpleName
                    }

                    getActual(implementations) { "$owner.${expect.simpleName}" }?.let { element ->
                        if (element.asType().toString() != expect.asType().toString()) {
                            throw UnsupportedOperationException("$EXPECT_ANNOTATION_NAME field has differing type from $ACTUAL_ANNOTATION_NAME, expected ${expect.asType()} but found ${element.asType()}")
                        }

                        element
                    }
                }

                else ->
                    throw UnsupportedOperationException("Found $EXPECT_ANNOTATION_NAME on element of unsupported kind ${expect.kind}")
            }

            result[expect] = element
        }

        // Any Actual element left unpaired fails, except members whose enclosing type is itself
        // Actual, because those travel with their class; a top-level type's enclosing element is
        // its package, so such types are always checked.
        allActual.firstOrNull { act -> act !in result.values && (act.enclosingElement !is TypeElement || act.enclosingElement.getAnnotation(Actual::class.java) == null) }?.let {
            // The prefix is the owner's qualified name and a dot, or empty for a top-level
            // element.
            val name = (it.enclosingElement as? TypeElement)?.qualifiedName?.let { name -> "$name." }.orEmpty()
            throw IllegalArgumentException("$name${it.simpleName} includes an $ACTUAL_ANNOTATION_NAME without a corresponding $EXPECT_ANNOTATION_NAME")
        }

        // Imports are merged and the actual unit cleared only once per owner class, even when
        // several of its members are paired.
        val handledClasses = HashSet<TypeElement>()

        for ((expect, actual) in result) {
            if (expect is ExecutableElement) {
                checkMethod(expect)

                val tree = trees.getTree(expect)

                if (actual == null) {
                    stub(tree, context)
                    continue
                } else {
                    require(actual is ExecutableElement)
                }

                val actualTree = trees.getTree(actual)

                // The expect method receives the actual method's body node itself.
                tree.body = actualTree.body

                filterAnnotation(tree.modifiers, Expect::class.java)

                if (expect.enclosingElement !in handledClasses) {
                    val original = trees.getPath(expect.enclosingElement).compilationUnit as JCCompilationUnit

                    val actualUnit = trees.getPath(actual.enclosingElement).compilationUnit as JCCompilationUnit

                    // Imports whose identifier starts with the annotation package name are
                    // dropped, including its subpackages; duplicates between the two units are
                    // kept.
                    val imports = (original.imports + actualUnit.imports).filterNot { import ->
                        import.kind == Tree.Kind.IMPORT && (import as ImportTree).qualifiedIdentifier.toString().startsWith(Expect::class.java.getPackage().name)
                    }

                    // The unit's first definition stays in front when it is the package clause,
                    // followed by the merged imports and then the type declarations.
                    original.defs = List.from(listOf(original.defs.head) - original.imports - original.typeDecls + imports + original.typeDecls)
                    // The actual unit is emptied only after its imports have been read above.
                    clearActualParent(actual)

                    handledClasses.add(expect.enclosingElement as TypeElement)
                }
            } else if (expect is VariableElement) {
                checkField(expect)

                val tree = trees.getTree(expect) as JCTree.JCVariableDecl

                if (actual == null) {
                    stub(tree, context)
                    continue
                } else {
                    require(actual is VariableElement)
                }

                val actualTree = trees.getTree(actual) as JCTree.JCVariableDecl

                // The expect field receives the actual field's initializer node.
                tree.init = actualTree.initializer

                filterAnnotation(tree.modifiers, Expect::class.java)

                if (expect.enclosingElement !in handledClasses) {
                    val original = trees.getPath(expect.enclosingElement).compilationUnit as JCCompilationUnit

                    val actualUnit = trees.getPath(actual.enclosingElement).compilationUnit as JCCompilationUnit

                    val imports = (original.imports + actualUnit.imports).filterNot { import ->
                        import.kind == Tree.Kind.IMPORT && (import as ImportTree).qualifiedIdentifier.toString().startsWith(Expect::class.java.getPackage().name)
                    }

                    original.defs = List.from(listOf(original.defs.head) - original.imports - original.typeDecls + imports  + original.typeDecls)
                    clearActualParent(actual)

                    handledClasses.add(expect.enclosingElement as TypeElement)
                }
            } else if (expect is TypeElement) {
                val tree = trees.getTree(expect)

                if (actual == null) {
                    // With no actual type, only field and method members are stubbed; other kinds
                    // of members are left as they are.
                    for (member in tree.members) {
                        when (member) {
                            is VariableTree -> stub(member as JCVariableDecl, context)
                            is MethodTree -> stub(member as JCMethodDecl, context)
                        }
                    }

                    continue
                } else {
                    require(actual is TypeElement)
                }

                val actualTree = trees.getTree(actual)

                val unit = trees.getPath(expect).compilationUnit as JCCompilationUnit
                val actualUnit = trees.getPath(actual).compilationUnit as JCCompilationUnit

                prepareClass(tree, processingEnvironment, platformHelper.elementRemover)

                // Members of an expect type must not carry Expect themselves, and each member that
                // is not generated must be free of initializers and bodies.
                for (member in expect.enclosedElements) {
                    if (member.getAnnotation(Expect::class.java) != null) {
                        throw UnsupportedOperationException("${expect.qualifiedName}.${member.simpleName} has $EXPECT_ANNOTATION_NAME while owned by $EXPECT_ANNOTATION_NAME type")
                    }

                    if (platformHelper.isGenerated(processingEnvironment, member)) continue

                    if (member is VariableElement) {
                        checkField(member)
                    } else if (member is ExecutableElement) {
                        checkMethod(member)
                    }
                }

                // Every member of the actual class is cloned, with the Actual annotation class
                // passed along.
                val members = List.from(actualTree.members.map { member -> clone(member, context, Actual::class.java) })

                // Unlike the member branches, this filter casts every import to ImportTree without
                // checking its kind first.
                val imports = (unit.imports + actualUnit.imports).filterNot { import ->
                    (import as ImportTree).qualifiedIdentifier.toString().startsWith(Expect::class.java.getPackage().name)
                }

                unit.defs = List.from(listOf(unit.defs.head) - unit.imports - unit.typeDecls + imports + unit.typeDecls)
                // The actual unit is emptied only after its members and imports have been taken.
                clearActual(actualUnit)

                // The expect class takes its positions from the actual class, now that its
                // contents come from there.
                tree.pos = actualTree.pos
                tree.modifiers.pos = actualTree.modifiers.pos

                filterAnnotation(tree.modifiers, Expect::class.java)

                // From here the expect class keeps only its own name and modifiers, which were
                // checked equal earlier; type parameters, supertypes and members all come from the
                // actual class.
                tree.typarams = actualTree.typeParameters
                tree.extending = actualTree.extendsClause
                tree.implementing = actualTree.implementsClause
                tree.defs = members

                // finalizeClass runs last, after the unit's definitions and the class contents
                // have been replaced.
                finalizeClass(unit, context)
            }
        }
    }
}
