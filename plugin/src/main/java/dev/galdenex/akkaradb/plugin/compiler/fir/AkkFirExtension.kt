package dev.galdenex.akkaradb.plugin.compiler.fir

import org.jetbrains.kotlin.fir.extensions.FirExtensionRegistrar
import org.jetbrains.kotlin.fir.extensions.FirExtensionRegistrar.ExtensionRegistrarContext

/**
 * FIR extension for AkkaraDB plugin.
 *
 * Currently a no-op.
 */
class AkkFirExtension : FirExtensionRegistrar() {

    /**
     * Registers nothing, so the frontend adds no declarations or checks for this plugin; analysis
     * proceeds as without it.
     */
    override fun ExtensionRegistrarContext.configurePlugin() {
        // No FIR extensions are registered.
    }
}
