/*
 * Lets the user pick a knowledge point, asks the server for an explanation video, and shows the
 * returned asset. KnowledgePointPicker writes the chosen chapter and point into the two state
 * holders created here. The button reads point.value and the session token, then calls
 * HomeToolsApi.requestVideo on the IO dispatcher. It stores either the asset or the failure
 * message. While busy is true the button is disabled and its label switches to the in-progress
 * text.
 */
package com.elvevia.app.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elvevia.app.learning.ChapterItem
import com.elvevia.app.learning.KnowledgePointItem
import com.elvevia.app.learning.LearningApi
import com.elvevia.app.learning.LearningAssetView
import com.elvevia.app.learning.LessonAssetView
import com.elvevia.app.session.AppSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 讲解视频：选一个知识点，请服务端生成讲解视频（计入 video_gen 配额），在课程的素材视图里播放。 */
@Composable
internal fun ExplainVideoPage(session: AppSession, api: HomeToolsApi = remember { HomeToolsApi() }) {
    // Remembered so one client survives recomposition; it is only handed to the picker for its
    // chapter and point lookups.
    val learningApi = remember { LearningApi() }
    val scope = rememberCoroutineScope()
    // Chapter and point stay as MutableState objects, not delegated vars, because
    // KnowledgePointPicker both reads and writes them.
    val chapter = remember { mutableStateOf<ChapterItem?>(null) }
    val point = remember { mutableStateOf<KnowledgePointItem?>(null) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var video by remember { mutableStateOf<LearningAssetView?>(null) }
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text("讲解视频", fontSize = 20.sp, fontWeight = FontWeight.Bold)
        KnowledgePointPicker(session, learningApi, chapter, point)
        // With no chosen point or no access token, a tap does nothing: the early returns leave
        // busy and error untouched.
        Button(onClick = {
            val kp = point.value ?: return@Button
            val token = session.accessToken ?: return@Button
            scope.launch {
                busy = true
                // Clearing the old error first keeps a stale message from sitting above a video
                // that a retry later produces.
                error = null
                // Any failure, including an AuthApiException that carries the server message,
                // becomes the error text. Only success assigns video, so after a failed retry the
                // previous video stays on screen.
                runCatching { withContext(Dispatchers.IO) { api.requestVideo(kp.code, token) } }
                    .onSuccess { video = it }.onFailure { error = it.message }
                // Reset after either outcome, so the button is enabled again whether the request
                // succeeded or failed.
                busy = false
            }
        }, enabled = point.value != null && !busy) { Text(if (busy) "生成中…" else "生成讲解视频") }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp) }
        video?.let { LessonAssetView(it) }
    }
}
