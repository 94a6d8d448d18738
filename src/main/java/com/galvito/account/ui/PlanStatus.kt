package com.galvito.account.ui

/**
 * The plan state as the UI shows it; worded by [PlanStatusMapper.label].
 */
sealed interface PlanStatus {
    data class Trial(val daysLeft: Int) : PlanStatus
    /**
     * A null until is labelled plain "Subscribed", with no date.
     */
    data class Subscribed(val until: Long?) : PlanStatus
    object None : PlanStatus
    object Checking : PlanStatus
}
