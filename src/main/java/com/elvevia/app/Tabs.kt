package com.elvevia.app

import androidx.compose.runtime.Composable
import com.elvevia.app.companion.CompanionScreen
import com.elvevia.app.home.HomeScreen
import com.elvevia.app.learning.LearningScreen
import com.elvevia.app.onboarding.LearningProfile
import com.elvevia.app.onboarding.LearningProfileApi
import com.elvevia.app.onboarding.OnboardingApi
import com.elvevia.app.onboarding.OnboardingOverview
import com.elvevia.app.session.AppSession

@Composable
fun HomeTab(session: AppSession) = HomeScreen(session)

@Composable
fun LearnTab(session: AppSession) = LearningScreen(session)

/** 「问答」tab：AI 伙伴对话。 */
@Composable
fun AiTab(session: AppSession) = CompanionScreen(session, "companion")

/** 引导进度，阻塞调用。 */
internal fun fetchOverview(token: String): OnboardingOverview = OnboardingApi().overview(token)

/** 学习画像，阻塞调用。 */
internal fun fetchLearningProfile(token: String): LearningProfile = LearningProfileApi().get(token)
