/*
 * Rewrites, during the Kotlin IR backend pass, calls on JNIPackedTable whose `@AkkQueryDsl`
 * argument is a lambda literal into explicit query-tree construction. Rewriter visits calls
 * bottom-up and filters them by owner class, function name and annotated parameter. rewrite then
 * builds AkkQuery(where, captures) and, for every terminal except query, wraps it in the table's
 * runQ and a kotlin.sequences finisher. Translator holds the per-lambda state: it turns the single
 * returned expression into AkkBin, AkkUn, AkkCol, AkkLit and AkkCapture nodes and appends each
 * receiver-free value to a list whose order fixes the capture indexes. A shape it cannot translate
 * throws Unsupported, which visitCall reports as a compiler error at that element while keeping
 * the original call.
 */
package dev.galdenex.akkaradb.plugin

import org.jetbrains.kotlin.backend.common.IrElementTransformerVoidWithContext
import org.jetbrains.kotlin.backend.common.extensions.IrGenerationExtension
import org.jetbrains.kotlin.backend.common.extensions.IrPluginContext
import org.jetbrains.kotlin.backend.common.lower.DeclarationIrBuilder
import org.jetbrains.kotlin.cli.common.messages.CompilerMessageLocation
import org.jetbrains.kotlin.cli.common.messages.CompilerMessageSeverity
import org.jetbrains.kotlin.ir.IrElement
import org.jetbrains.kotlin.ir.builders.irCall
import org.jetbrains.kotlin.ir.builders.irCallConstructor
import org.jetbrains.kotlin.ir.builders.irInt
import org.jetbrains.kotlin.ir.builders.irNull
import org.jetbrains.kotlin.ir.builders.irString
import org.jetbrains.kotlin.ir.declarations.IrClass
import org.jetbrains.kotlin.ir.declarations.IrDeclaration
import org.jetbrains.kotlin.ir.declarations.IrDeclarationWithName
import org.jetbrains.kotlin.ir.declarations.IrEnumEntry
import org.jetbrains.kotlin.ir.declarations.IrModuleFragment
import org.jetbrains.kotlin.ir.declarations.IrPackageFragment
import org.jetbrains.kotlin.ir.declarations.IrParameterKind
import org.jetbrains.kotlin.ir.declarations.IrValueParameter
import org.jetbrains.kotlin.ir.declarations.IrVariable
import org.jetbrains.kotlin.ir.expressions.IrBlock
import org.jetbrains.kotlin.ir.expressions.IrBlockBody
import org.jetbrains.kotlin.ir.expressions.IrCall
import org.jetbrains.kotlin.ir.expressions.IrConst
import org.jetbrains.kotlin.ir.expressions.IrExpression
import org.jetbrains.kotlin.ir.expressions.IrFunctionExpression
import org.jetbrains.kotlin.ir.expressions.IrGetValue
import org.jetbrains.kotlin.ir.expressions.IrReturn
import org.jetbrains.kotlin.ir.expressions.IrStatementOrigin
import org.jetbrains.kotlin.ir.expressions.IrTypeOperator
import org.jetbrains.kotlin.ir.expressions.IrTypeOperatorCall
import org.jetbrains.kotlin.ir.expressions.IrWhen
import org.jetbrains.kotlin.ir.expressions.impl.IrGetEnumValueImpl
import org.jetbrains.kotlin.ir.expressions.impl.IrVarargImpl
import org.jetbrains.kotlin.ir.symbols.IrValueSymbol
import org.jetbrains.kotlin.ir.symbols.UnsafeDuringIrConstructionAPI
import org.jetbrains.kotlin.ir.types.classFqName
import org.jetbrains.kotlin.ir.types.defaultType
import org.jetbrains.kotlin.ir.types.typeWith
import org.jetbrains.kotlin.ir.util.deepCopyWithSymbols
import org.jetbrains.kotlin.ir.util.dump
import org.jetbrains.kotlin.ir.util.functions
import org.jetbrains.kotlin.ir.util.hasAnnotation
import org.jetbrains.kotlin.ir.util.kotlinFqName
import org.jetbrains.kotlin.ir.util.parentAsClass
import org.jetbrains.kotlin.ir.util.primaryConstructor
import org.jetbrains.kotlin.ir.visitors.IrVisitorVoid
import org.jetbrains.kotlin.ir.visitors.acceptChildrenVoid
import org.jetbrains.kotlin.ir.visitors.acceptVoid
import org.jetbrains.kotlin.ir.visitors.transformChildrenVoid
import org.jetbrains.kotlin.name.CallableId
import org.jetbrains.kotlin.name.ClassId
import org.jetbrains.kotlin.name.FqName
import org.jetbrains.kotlin.name.Name

/**
 * Null when the declaration's parent is not a class, such as a top-level function, so such
 * functions never match TABLE.
 */
private val IrDeclarationWithName.parentClassFqName: FqName?
    get() {
        return (parent as? IrClass)?.kotlinFqName
    }

private val TABLE = FqName("dev.galdenex.akkaradb.engine.JNIPackedTable")
private val QUERY_DSL = FqName("dev.galdenex.akkaradb.core.query.AkkQueryDsl")
private const val QUERY_PACKAGE = "dev.galdenex.akkaradb.core.query"
/**
 * Casts the compiler inserts on its own, such as smart casts, are looked through so they do not
 * hide a column read or a translatable operator.
 */
private val IMPLICIT = setOf(IrTypeOperator.IMPLICIT_CAST, IrTypeOperator.IMPLICIT_NOTNULL)

/** The Sequence function that finishes each DSL call after runQ; query{} gives the AkkQuery itself. */
private val TERMINALS = mapOf("query" to null, "exists" to "any", "firstOrNull" to "firstOrNull", "runToList" to "toList", "count" to "count")

/**
 * Rewrites JNIPackedTable's query, exists, firstOrNull, runToList and count calls whose argument is
 * an `@AkkQueryDsl` lambda: the lambda becomes an AkkQuery, and the other four run it with runQ.
 * Inside the lambda, the receiver's properties become AkkCol (nested reads a dotted name), constants
 * AkkLit, and every other value from outside the lambda an AkkCapture, evaluated at the call.
 */
class OperatorRewriteIrExtension : IrGenerationExtension {
    // One Rewriter walks the whole module and decides call by call whether to replace it.
    override fun generate(moduleFragment: IrModuleFragment, pluginContext: IrPluginContext) {
        moduleFragment.transformChildrenVoid(Rewriter(pluginContext))
    }
}

/**
 * Carries the offending element so its start offset can place the error message in the source
 * file.
 */
private class Unsupported(val element: IrExpression, message: String) : Exception(message)

@OptIn(UnsafeDuringIrConstructionAPI::class)
private class Rewriter(private val context: IrPluginContext) : IrElementTransformerVoidWithContext() {
    /**
     * Resolves a class of the query package by simple name; the `!!` throws if the class cannot be
     * resolved.
     */
    private fun queryClass(name: String) = context.referenceClass(ClassId(FqName(QUERY_PACKAGE), Name.identifier(name)))!!

    override fun visitCall(expression: IrCall): IrExpression {
        // super.visitCall runs first, so calls nested in the arguments are already transformed
        // before this one is examined.
        val call = super.visitCall(expression) as IrCall
        val function = call.symbol.owner
        if (function.parentClassFqName != TABLE || function.name.asString() !in TERMINALS) return call
        val param = function.parameters.firstOrNull { it.kind == IrParameterKind.Regular && it.hasAnnotation(QUERY_DSL) } ?: return call
        // Only a lambda literal is rewritten; a lambda passed through a variable or a function
        // reference leaves the call unchanged.
        val lambda = call.arguments[param] as? IrFunctionExpression ?: return call
        return try {
            rewrite(call, lambda)
        } catch (e: Unsupported) {
            val file = currentFile
            val offset = e.element.startOffset
            @Suppress("DEPRECATION")
            context.messageCollector.report(
                CompilerMessageSeverity.ERROR,
                "AkkaraDB query DSL: ${e.message}",
                CompilerMessageLocation.create(
                    file.fileEntry.name, file.fileEntry.getLineNumber(offset) + 1, file.fileEntry.getColumnNumber(offset) + 1, null,
                ),
            )
            // The reported ERROR fails the compilation, so returning the untouched call only keeps
            // the tree consistent.
            call
        }
    }

    private fun rewrite(call: IrCall, lambda: IrFunctionExpression): IrExpression {
        // Builder offsets are the call's own, so every generated node maps back to the original
        // call site.
        val builder = DeclarationIrBuilder(context, currentScope!!.scope.scopeOwnerSymbol, call.startOffset, call.endOffset)
        // `single` requires the lambda to have exactly one extension receiver; the entity's
        // properties are read through it.
        val translator = Translator(builder, lambda.function.parameters.single { it.kind == IrParameterKind.ExtensionReceiver })
        // Accepts only a block body whose one statement is a return, as `{ age > 18 }` lowers to
        // `return age > 18`; more statements are rejected.
        val body = (lambda.function.body as? IrBlockBody)?.statements?.singleOrNull() as? IrReturn
            ?: throw Unsupported(lambda, "the lambda must be a single expression")
        // Must run before the captures array is built, because translating is what fills
        // translator.captures.
        val where = translator.expr(body.value)
        val irBuiltIns = context.irBuiltIns
        // Builds arrayOf<Any?>(...) so that element i matches AkkCapture(i). Each capture is
        // deep-copied with the enclosing declaration as parent, because it now runs at the call
        // site instead of inside the lambda.
        val captures = builder.irCall(irBuiltIns.arrayOf, irBuiltIns.arrayClass.typeWith(irBuiltIns.anyNType)).apply {
            typeArguments[0] = irBuiltIns.anyNType
            arguments[0] = IrVarargImpl(
                call.startOffset, call.endOffset, irBuiltIns.arrayClass.typeWith(irBuiltIns.anyNType), irBuiltIns.anyNType,
                translator.captures.map { it.deepCopyWithSymbols(currentDeclarationParent) },
            )
        }
        val queryClass = queryClass("AkkQuery")
        // The primary constructor is filled positionally: argument 0 is the where tree, argument 1
        // the captures array.
        val query = builder.irCallConstructor(queryClass.owner.primaryConstructor!!.symbol, emptyList()).apply {
            arguments[0] = where
            arguments[1] = captures
        }
        // query maps to null in TERMINALS, so it returns the bare AkkQuery; the other four
        // continue to runQ.
        val terminal = TERMINALS.getValue(call.symbol.owner.name.asString()) ?: return query
        // The lambda receiver's type is the row type: the Sequence element type and the finisher's
        // type argument.
        val entity = translator.receiver.type
        // runQ is looked up on the class that declares the called function; `single` throws if it
        // is missing or overloaded.
        val runQ = call.symbol.owner.parentAsClass.functions.single { it.name.asString() == "runQ" }
        val sequence = context.referenceClass(ClassId(FqName("kotlin.sequences"), Name.identifier("Sequence")))!!.typeWith(entity)
        val rows = builder.irCall(runQ.symbol, sequence).apply {
            // Argument 0 of the original call is its dispatch receiver, so runQ runs on the same
            // table instance.
            arguments[0] = call.arguments[0]
            arguments[1] = query
        }
        // Picks the overload whose only parameter is a Sequence extension receiver. For example,
        // exists maps to "any" and selects Sequence<T>.any(), not any(predicate).
        val finish = context.referenceFunctions(CallableId(FqName("kotlin.sequences"), Name.identifier(terminal))).single { f ->
            f.owner.parameters.map { it.kind } == listOf(IrParameterKind.ExtensionReceiver) &&
                f.owner.parameters[0].type.classFqName == FqName("kotlin.sequences.Sequence")
        }
        // The original call's type is reused, so the replacement fits wherever the call stood.
        return builder.irCall(finish, call.type).apply {
            typeArguments[0] = entity
            arguments[0] = rows
        }
    }

    /** Turns one lambda body into AkkExpr construction calls, collecting its captures. */
    private inner class Translator(private val builder: DeclarationIrBuilder, val receiver: IrValueParameter) {
        /**
         * Capture index i is the position at which expr appended the value.
         */
        val captures = mutableListOf<IrExpression>()

        private fun node(name: String, vararg args: IrExpression): IrExpression {
            val c = queryClass(name)
            // Every node is built with one type argument, Any?, and its arguments filled in the
            // order given.
            return builder.irCallConstructor(c.owner.primaryConstructor!!.symbol, listOf(context.irBuiltIns.anyNType)).apply {
                args.forEachIndexed { i, a -> arguments[i] = a }
            }
        }

        private fun op(name: String): IrExpression {
            val c = queryClass("AkkOp")
            // `single` throws when AkkOp has no entry with that name.
            val entry = c.owner.declarations.filterIsInstance<IrEnumEntry>().single { it.name.asString() == name }
            return IrGetEnumValueImpl(builder.startOffset, builder.endOffset, c.defaultType, entry.symbol)
        }

        private fun bin(op: String, lhs: IrExpression, rhs: IrExpression) = node("AkkBin", op(op), expr(lhs), expr(rhs))
        private fun un(op: String, x: IrExpression) = node("AkkUn", op(op), expr(x))

        /**
         * Scans the whole subtree: one read of the lambda receiver anywhere means the value must
         * be computed per row, not captured.
         */
        private fun usesReceiver(e: IrExpression): Boolean {
            var found = false
            e.acceptVoid(object : IrVisitorVoid() {
                override fun visitElement(element: IrElement) = element.acceptChildrenVoid(this)
                // The `||` keeps found true once any read has matched.
                override fun visitGetValue(expression: IrGetValue) { found = found || expression.symbol == receiver.symbol }
            })
            return found
        }

        /** The dotted name of a property read on [root] (through `!!` and `?.`), or null when [e] is not one. */
        private fun column(e: IrExpression, root: IrValueSymbol = receiver.symbol): String? {
            // An empty prefix stands for the root itself: join("", "address") is "address",
            // join("address", "city") is "address.city".
            fun join(a: String, b: String) = if (a.isEmpty()) b else "$a.$b"
            // Reading the root yields "", which callers take as "not a column".
            if (e is IrGetValue && e.symbol == root) return ""
            if (e is IrTypeOperatorCall && e.operator in IMPLICIT) return column(e.argument, root)
            if (e is IrCall && e.symbol == context.irBuiltIns.checkNotNullSymbol) return column(e.arguments[0]!!, root)
            // `address?.city` lowers to a block holding a temp bound to `address` and a `when`
            // that yields null or `tmp.city`. base is "address" and the read relative to tmp is
            // "city", giving "address.city".
            if (e is IrBlock && e.origin == IrStatementOrigin.SAFE_CALL) {
                val tmp = e.statements.first() as? IrVariable ?: return null
                val base = column(tmp.initializer ?: return null, root) ?: return null
                // The last branch of the safe-call `when` is the non-null read.
                val read = (e.statements.last() as? IrWhen)?.branches?.last()?.result ?: return null
                return column(read, tmp.symbol)?.takeIf { it.isNotEmpty() }?.let { join(base, it) }
            }
            // Only property getter calls carry correspondingPropertySymbol; any other call is not
            // a column.
            val property = (e as? IrCall)?.symbol?.owner?.correspondingPropertySymbol?.owner ?: return null
            if ((property.parent as? IrClass)?.isData != true) return null  // rows hold data classes only
            // Recursing on the dispatch receiver builds the path from the root outward; a read
            // with no dispatch receiver yields null.
            return join(column(e.dispatchReceiver ?: return null, root) ?: return null, property.name.asString())
        }

        fun expr(e: IrExpression): IrExpression {
            // A receiver-free subtree is handled whole, so in `age > limit + 1` the value `limit +
            // 1` becomes one capture. A constant becomes AkkLit holding the constant, and the
            // first capture gets index 0.
            if (!usesReceiver(e)) {
                if (e is IrConst) return node("AkkLit", e)
                captures += e
                return node("AkkCapture", builder.irInt(captures.size - 1))
            }
            // A non-empty path becomes AkkCol(null, path); the bare receiver falls through to the
            // cases below.
            column(e)?.takeIf { it.isNotEmpty() }?.let { return node("AkkCol", builder.irNull(), builder.irString(it)) }
            return when {
                e is IrTypeOperatorCall && e.operator in IMPLICIT -> expr(e.argument)
                // `a && b` lowers to when(a -> b, else -> false), so branch 0 holds both operands.
                e is IrWhen && e.origin == IrStatementOrigin.ANDAND -> bin("AND", e.branches[0].condition, e.branches[0].result)
                // `a || b` lowers to when(a -> true, else -> b), so the right operand is branch
                // 1's result.
                e is IrWhen && e.origin == IrStatementOrigin.OROR -> bin("OR", e.branches[0].condition, e.branches[1].result)
                e is IrCall -> call(e)
                else -> throw Unsupported(e, "unsupported construct ${e.dump().lineSequence().first()}")
            }
        }

        private fun call(e: IrCall): IrExpression {
            val f = e.symbol.owner
            val name = f.name.asString()
            // Omitted default arguments appear here as null, which the text checks below rely on.
            val args = f.parameters.filter { it.kind == IrParameterKind.Regular }.map { e.arguments[it] }
            // The first non-regular parameter is the dispatch or extension receiver, for example
            // the string in `name.contains(x)`.
            val receiverArg = f.parameters.firstOrNull { it.kind != IrParameterKind.Regular }?.let { e.arguments[it] }
            val comparisons = mapOf("less" to "LT", "lessOrEqual" to "LE", "greater" to "GT", "greaterOrEqual" to "GE")
            val owner = f.parent.let { (it as? IrClass)?.kotlinFqName ?: (it as? IrPackageFragment)?.packageFqName }?.asString()
            return when {
                // `x == null` and `null == x` both become IS_NULL of the non-null side.
                name == "EQEQ" && args[1].isNullConst() -> un("IS_NULL", args[0]!!)
                name == "EQEQ" && args[0].isNullConst() -> un("IS_NULL", args[1]!!)
                name == "EQEQ" -> bin("EQ", args[0]!!, args[1]!!)
                // kotlin.internal.ir holds the builtins for <, <=, > and >=. For a Comparable, `a
                // < b` lowers to less(a.compareTo(b), 0), which is unwrapped so a and b are
                // compared directly.
                name in comparisons && owner == "kotlin.internal.ir" -> {
                    val compareTo = args[0] as? IrCall
                    if (compareTo?.symbol?.owner?.name?.asString() == "compareTo" && (args[1] as? IrConst)?.value == 0) {
                        bin(comparisons.getValue(name), compareTo.arguments[0]!!, compareTo.arguments[1]!!)
                    } else bin(comparisons.getValue(name), args[0]!!, args[1]!!)
                }
                name == "not" && owner == "kotlin.Boolean" -> not(receiverArg!!)
                // Only accepted when every argument after the first keeps its default, such as
                // ignoreCase.
                name == "contains" && f.isKotlinText() && args.drop(1).all { it == null } -> bin("CONTAINS", receiverArg!!, args[0]!!)
                name == "startsWith" && f.isKotlinText() && f.parameters.last().name.asString() == "ignoreCase" && args.drop(1).all { it == null } ->
                    bin("STARTS_WITH", receiverArg!!, args[0]!!)
                // `x in c` lowers to c.contains(x) with origin IN. Because the kotlin.text branch
                // comes first, `"ab" in name` becomes CONTAINS, not IN.
                name == "contains" && e.origin == IrStatementOrigin.IN -> bin("IN", args[0]!!, receiverArg!!)
                name == "get" && owner == "kotlin.collections.Map" -> bin("MAP_GET", receiverArg!!, args[0]!!)
                else -> throw Unsupported(e, "unsupported call ${f.kotlinFqName}")
            }
        }

        /**
         * Folds the negation into the inner operator: `x != null` becomes IS_NOT_NULL, `a != b`
         * NEQ, and `x !in c` NOT_IN with the element first. Anything else, including `!in` on
         * text, becomes NOT of the translated operand.
         */
        private fun not(x: IrExpression): IrExpression {
            val inner = x as? IrCall
            val innerName = inner?.symbol?.owner?.name?.asString()
            return when {
                innerName == "EQEQ" && inner.arguments[1].isNullConst() -> un("IS_NOT_NULL", inner.arguments[0]!!)
                innerName == "EQEQ" && inner.arguments[0].isNullConst() -> un("IS_NOT_NULL", inner.arguments[1]!!)
                innerName == "EQEQ" -> bin("NEQ", inner.arguments[0]!!, inner.arguments[1]!!)
                innerName == "contains" && inner.origin == IrStatementOrigin.NOT_IN && !inner.symbol.owner.isKotlinText() ->
                    bin("NOT_IN", inner.arguments[1]!!, inner.arguments[0]!!)
                else -> un("NOT", x)
            }
        }

        /**
         * True only for a literal null constant; a missing argument (Kotlin null) is not an
         * IrConst and gives false.
         */
        private fun IrExpression?.isNullConst() = this is IrConst && value == null
        /**
         * True for a function declared at top level in the kotlin.text package.
         */
        private fun IrDeclaration.isKotlinText() = (parent as? IrPackageFragment)?.packageFqName == FqName("kotlin.text")
    }
}
