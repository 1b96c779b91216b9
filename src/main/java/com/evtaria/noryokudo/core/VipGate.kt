/*
 * Decides whether a level or section key is locked: only keys in the fixed sets are locked, and
 * only while VIP is inactive.
 */
package com.evtaria.noryokudo.core

/**
 * VIP 锁集中此处：一处改动 = 所有锁定入口同步（纯函数，可测）。
 */
object VipGate {
    /** 锁定的等级键 */
    val lockedLevels: Set<String> = setOf("N4", "N3", "N2", "N1")

    /** 锁定的功能分区键 */
    val lockedSections: Set<String> = setOf("worksheet")

    fun isLevelLocked(level: String, vipActive: Boolean): Boolean =
        level in lockedLevels && !vipActive

    fun isSectionLocked(section: String, vipActive: Boolean): Boolean =
        section in lockedSections && !vipActive
}
