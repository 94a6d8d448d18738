/*
 * Choices for the onFinish setting, stored as lowercase names.
 */
package com.galvito.household

enum class OnFinish { RETURN_TO_STREMIO, SUGGESTIONS, NOTHING }
