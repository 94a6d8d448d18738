package com.galvito.account

/** The heartbeat's answer. */
enum class HeartbeatStatus {
    Registered,
    Removed,
    Unreachable,
}
