package com.elvevia.app.robot

/**
 * 机器人动效心情。
 */
enum class RobotMood { Idle, Thinking, Speaking, Waving }
