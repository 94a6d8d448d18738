/*
 * Classifies whether a resolved package equals our own package.
 */
package com.galvito.setup

enum class SetupStatus {
    DEFAULT_HANDLER,
    NOT_DEFAULT_HANDLER;

    companion object {
        /**
         * A null resolvedPackage gives NOT_DEFAULT_HANDLER.
         */
        fun from(resolvedPackage: String?, ourPackage: String): SetupStatus =
            if (resolvedPackage == ourPackage) DEFAULT_HANDLER else NOT_DEFAULT_HANDLER
    }
}
