package dev.galdenex.akkaradb.plugin

import org.jetbrains.kotlin.ir.declarations.IrClass
import org.jetbrains.kotlin.ir.declarations.IrDeclarationWithName
import org.jetbrains.kotlin.ir.util.kotlinFqName
import org.jetbrains.kotlin.name.FqName

/**
 * Yields null when the declaration's direct parent is not a class, such as a file or function.
 */
private val IrDeclarationWithName.parentClassFqName: FqName?
    get() {
        // Only the immediate parent is checked; enclosing classes further up are not searched.
        val ic = this.parent as? IrClass
        return ic?.kotlinFqName
    }
