/*
 * Holds the onboarding profile form as Compose snapshot state, so edits made through these
 * properties notify readers, and builds a JsonObject from the current values on demand.
 */
package com.elvevia.app.onboarding

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * 档案表单状态：身份 + 昵称 + 年级 + 教材版本 + 地区(省/市文本) + 学校 + 每日目标。
 * [fields] 将其转为 JSON，去除首尾空白后为空的文本项不写入。
 */
class ProfileFormState {
    var role by mutableStateOf("student")
    var nickname by mutableStateOf("")
    var grade by mutableStateOf(7)
    var edition by mutableStateOf("rj")
    var province by mutableStateOf("")
    var city by mutableStateOf("")
    var school by mutableStateOf("")
    /**
     * Kept as a Float, but fields() truncates it toward zero, so 29.9 is sent as 29.
     */
    var dailyMinutes by mutableFloatStateOf(30f)

    fun fields(): JsonObject = buildJsonObject {
        // role, grade, edition and daily_minutes are always written, even when role or edition is
        // blank.
        put("role", role)
        put("grade", grade)
        put("edition", edition)
        put("daily_minutes", dailyMinutes.toInt())
        listOf("nickname" to nickname, "province" to province, "city" to city, "school" to school)
            .forEach { (k, v) -> if (v.trim().isNotEmpty()) put(k, v.trim()) }
    }
}
