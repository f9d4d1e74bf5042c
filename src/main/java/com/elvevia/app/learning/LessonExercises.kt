/*
 * Describes the after-lesson exercise bundle for kotlinx.serialization decoding, with each
 * question reusing the wrong-book snapshot's stem and option types.
 */
package com.elvevia.app.learning

import com.elvevia.app.wrongbook.QuestionSnapshot
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 课后练习题包。
 *
 * 后端字段：`{ questions: [{ question_id?, stem?, options? }] }`。
 */
@Serializable
data class LessonExercises(
  /** 练习题列表。 */
  val questions: List<Question> = emptyList(),
) {
  /**
   * Absent keys decode as a null id or stem and an empty option list.
   */
  @Serializable
  data class Question(
    @SerialName("question_id") val questionId: Long? = null,
    val stem: QuestionSnapshot.Stem? = null,
    val options: List<QuestionSnapshot.Option> = emptyList(),
  )
}
