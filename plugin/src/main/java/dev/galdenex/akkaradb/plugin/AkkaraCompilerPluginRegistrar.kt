/*
 * Registers two extensions with the K2 Kotlin compiler: a FIR extension and an IR generation
 * extension that rewrites the query DSL. Both are registered each time the compiler loads the
 * registrar.
 */
package dev.galdenex.akkaradb.plugin

import dev.galdenex.akkaradb.plugin.compiler.fir.AkkFirExtension
import org.jetbrains.kotlin.backend.common.extensions.IrGenerationExtension
import org.jetbrains.kotlin.compiler.plugin.CompilerPluginRegistrar
import org.jetbrains.kotlin.compiler.plugin.ExperimentalCompilerApi
import org.jetbrains.kotlin.config.CompilerConfiguration
import org.jetbrains.kotlin.fir.extensions.FirExtensionRegistrarAdapter

/** The AkkaraDB compiler plugin (K2): the FIR extension and the query DSL's IR rewrite. */
@OptIn(ExperimentalCompilerApi::class)
class AkkaraCompilerPluginRegistrar : CompilerPluginRegistrar() {
    /**
     * Setting this to true marks the registrar as compatible with the K2 compiler.
     */
    override val supportsK2: Boolean = true

    /**
     * Each compilation that loads the plugin registers a new instance of each extension.
     */
    override fun ExtensionStorage.registerExtensions(configuration: CompilerConfiguration) {
        FirExtensionRegistrarAdapter.registerExtension(AkkFirExtension())
        IrGenerationExtension.registerExtension(OperatorRewriteIrExtension())
    }
}
