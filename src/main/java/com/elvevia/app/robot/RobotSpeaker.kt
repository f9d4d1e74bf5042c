/*
 * Declares speech playback: the id now speaking, and a per-text toggle by scene.
 */
package com.elvevia.app.robot

/**
 * 播报能力的对外接口。
 */
interface RobotSpeaker {
    val speakingId: String?
    fun toggle(text: String, id: String, scene: String = "companion")
}
