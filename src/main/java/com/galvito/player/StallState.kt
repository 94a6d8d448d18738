/*
 * Result of StallDetector.feed: OK, or STALLED once the threshold is reached.
 */
package com.galvito.player

enum class StallState { OK, STALLED }
