/*
 * Names three tap regions: left, center and right.
 */
package com.galvito.player

enum class TapZone { LEFT, CENTER, RIGHT }
