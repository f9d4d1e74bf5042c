/*
 * Describes a catalog of languages, voices, robots and scenes that can be read from JSON, plus a
 * built-in copy in BUNDLED. Lookups chain together: a scene id resolves to a Scene, the Scene's
 * robot id resolves to a Robot, and the Robot's defaultVoice can be passed to voice(). Scene and
 * robot lookups fall back instead of returning null, while voice and language lookups return null
 * when nothing matches.
 */
package com.elvevia.app.robot

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Keys missing from the JSON take these defaults, so an empty object yields a catalog with no
 * entries and "companion" as the default scene.
 */
@Serializable
data class RobotCatalog(
    @SerialName("default_scene") val defaultScene: String = "companion",
    val languages: List<Language> = emptyList(),
    val voices: List<Voice> = emptyList(),
    val robots: List<Robot> = emptyList(),
    val scenes: List<Scene> = emptyList(),
    val models: Models? = null,
) {
    /**
     * If tts_locale is absent, ttsLocale repeats code. In BUNDLED, yue-HK sets it explicitly to
     * zh-HK.
     */
    @Serializable
    data class Language(val code: String, val label: String, @SerialName("tts_locale") val ttsLocale: String = code)

    /**
     * pitch and rate default to 1.0 when absent.
     */
    @Serializable
    data class Voice(val id: String, val label: String, val pitch: Double = 1.0, val rate: Double = 1.0)

    @Serializable
    data class Robot(
        val id: String,
        val name: String,
        val color: String,
        val accent: String,
        val shape: String,
        val accessory: String,
        @SerialName("default_voice") val defaultVoice: String,
    )

    @Serializable
    data class Scene(
        val id: String,
        val label: String,
        val robot: String,
        val greeting: String,
        val prompts: List<String> = emptyList(),
    )

    @Serializable
    data class Models(val local: Boolean = false, val cloud: Boolean = false)

    /**
     * Tries the exact id, then defaultScene, then the first scene. With an empty scenes list,
     * scenes[0] throws IndexOutOfBoundsException.
     */
    fun scene(id: String): Scene = scenes.firstOrNull { it.id == id }
        ?: scenes.firstOrNull { it.id == defaultScene } ?: scenes[0]

    /**
     * For example, robotFor("photo") finds the scene with robot "paipai". An unknown id such as
     * "x" falls back to "companion" in BUNDLED and so yields "dede".
     */
    fun robotFor(sceneId: String): Robot {
        val robotId = scene(sceneId).robot
        // If no robot matches, the first robot is used. An empty robots list throws here.
        return robots.firstOrNull { it.id == robotId } ?: robots[0]
    }

    /**
     * A null id matches nothing, because every Voice id is non-null, so the result is null.
     */
    fun voice(id: String?): Voice? = voices.firstOrNull { it.id == id }
    fun language(code: String): Language? = languages.firstOrNull { it.code == code }

    companion object {
        /**
         * Every robot's defaultVoice and every scene's robot id here name an entry in the matching
         * list, and defaultScene names an existing scene.
         */
        val BUNDLED = RobotCatalog(
            defaultScene = "companion",
            languages = listOf(
                Language("zh-CN", "中文（普通话）", "zh-CN"),
                Language("en-US", "English", "en-US"),
                Language("yue-HK", "粤语", "zh-HK"),
                Language("ja-JP", "日本語", "ja-JP"),
            ),
            voices = listOf(
                Voice("warm_girl", "温柔姐姐", 1.1, 1.0),
                Voice("bright_boy", "活力男孩", 1.25, 1.05),
                Voice("calm_teacher", "沉稳老师", 0.9, 0.95),
                Voice("robot", "机器人音", 1.4, 1.0),
            ),
            robots = listOf(
                Robot("dede", "小德", "#14A098", "#BFF3EA", "round", "antenna", "warm_girl"),
                Robot("suansuan", "算算", "#3B7BE0", "#D4E4FF", "square", "glasses", "calm_teacher"),
                Robot("fufu", "复复", "#F08A3C", "#FFE3CC", "round", "headband", "bright_boy"),
                Robot("kaokao", "考考", "#8E5BD9", "#E9DDFF", "capsule", "star", "bright_boy"),
                Robot("paipai", "拍拍", "#E0517A", "#FFD9E4", "square", "lens", "robot"),
            ),
            scenes = listOf(
                Scene("home", "首页", "dede", "我是小德，你的 AI 学习伙伴。今天想先学点什么？",
                    listOf("今天学什么好", "帮我定个学习计划", "你是真人吗")),
                Scene("companion", "伙伴对话", "dede",
                    "你好，我是 AI 学习伙伴（不是真人）。有不会的题、想学的章节，都可以告诉我。",
                    listOf("这道方程题我不会", "我想学 M7-3 这一章", "怎么复习错题", "你是真人吗")),
                Scene("learning", "学习路径", "suansuan",
                    "我是算算，负责陪你学新课的 AI 伙伴。这一课哪里没看懂？",
                    listOf("这个概念再讲一遍", "举个简单的例子", "这一课的重点是什么")),
                Scene("wrongbook", "错题本", "fufu",
                    "我是复复，帮你复习错题的 AI 伙伴。我们一起找找哪里出错了。",
                    listOf("我为什么总错这类题", "这道题我不会", "怎么复习错题")),
                Scene("practice", "练习", "kaokao",
                    "我是考考，陪你练题的 AI 伙伴。做错了也没关系，我先给你思路。",
                    listOf("这道题我不会", "给我一点提示", "我做对了吗")),
                Scene("photo", "拍照识题", "paipai",
                    "我是拍拍，帮你看题的 AI 伙伴。把识别出的题目发给我吧。",
                    listOf("这道题我不会", "题目识别得对吗")),
            ),
        )
    }
}
