/*
 * Declares three named constants, with no fields or behaviour of their own.
 */
package com.galvito.account

enum class GateSource {
    Fresh,
    Cache,
    Grace,
}
