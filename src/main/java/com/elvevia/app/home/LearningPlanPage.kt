/*
 * Fetches the current learning-path summary once per access token. It shows the goal, a progress
 * bar, the completed count and the current lesson. The branches are checked in a fixed order:
 * plan, then error, then spinner. So a loaded plan hides any error, and the spinner shows until
 * one of them is set.
 */
package com.elvevia.app.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elvevia.app.companion.LearningPlanSummary
import com.elvevia.app.session.AppSession
import com.elvevia.app.ui.theme.Brand
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 学习计划：当前学习路径的目标、完成进度与当前课。 */
@Composable
internal fun LearningPlanPage(session: AppSession, api: HomeToolsApi = remember { HomeToolsApi() }) {
    var plan by remember { mutableStateOf<LearningPlanSummary?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    val token = session.accessToken
    // Keyed on the token, so a new token runs the fetch again. A null token does nothing and
    // leaves the spinner up.
    LaunchedEffect(token) {
        if (token != null) runCatching { withContext(Dispatchers.IO) { api.learningPlan(token) } }
            .onSuccess { plan = it }.onFailure { if (it is CancellationException) throw it; error = it.message }
    }
    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("学习计划", fontSize = 20.sp, fontWeight = FontWeight.Bold)
        // Copied to locals so the null checks in when smart-cast values read from delegated state.
        val p = plan
        val e = error
        when {
            p != null -> {
                Text(p.goal ?: "当前学习路径", fontWeight = FontWeight.Bold)
                LinearProgressIndicator(
                    progress = { if (p.total == 0) 0f else p.completed.toFloat() / p.total },
                    modifier = Modifier.fillMaxWidth(),
                    color = Brand.teal,
                )
                Text("已完成 ${p.completed} / ${p.total} 课")
                // A null current shows the all-done text. Otherwise a lesson with order 4 and a
                // null kpName shows 当前：第 4 课 · with nothing after the dot.
                Text(p.current?.let { "当前：第 ${it.order} 课 · ${it.kpName.orEmpty()}" } ?: "本路径已全部完成", color = Brand.teal)
            }
            e != null -> Text(e, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
            else -> CircularProgressIndicator()
        }
    }
}
