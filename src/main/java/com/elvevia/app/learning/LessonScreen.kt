package com.elvevia.app.learning

import android.net.Uri
import android.widget.MediaController
import android.widget.VideoView
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.elvevia.app.home.BackWrapper
import com.elvevia.app.session.AppSession
import com.elvevia.app.wrongbook.PracticeScreen
import com.elvevia.app.wrongbook.WrongBookApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 一课：讲义、素材、课后练习（进练习页）和“完成本课”。 */
@Composable
internal fun LessonScreen(
    session: AppSession,
    api: LearningApi,
    token: String,
    pathId: Long,
    itemId: Long,
    message: MutableState<String?>,
    onBack: () -> Unit,
    onComplete: () -> Unit,
    modifier: Modifier = Modifier,
) {
    var detail by remember { mutableStateOf<LearningItemDetail?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var practice by remember { mutableStateOf<LessonExercises.Question?>(null) }
    val practiceApi = remember { WrongBookApi(session.baseUrl) }

    LaunchedEffect(pathId, itemId) {
        // The previous lesson's notice is not carried into this one.
        message.value = null
        runCatching { withContext(Dispatchers.IO) { api.openItem(pathId, itemId, token) } }
            .onSuccess { detail = it }
            .onFailure { error = it.message }
    }

    // 练习态：整屏 PracticeScreen，返回回到本课
    val q = practice
    if (q != null) {
        PracticeScreen(
            questionId = q.questionId ?: 0L,
            stemText = q.stem?.text.orEmpty(),
            options = q.options,
            source = "lesson",
            api = practiceApi,
            token = token,
            onBack = { practice = null },
            modifier = modifier,
        )
        return
    }

    BackWrapper(onBack, modifier, "‹ 返回") {
        LazyColumn(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            error?.let { e -> item { Text(e, color = MaterialTheme.colorScheme.error) } }
            val d = detail
            if (d == null) {
                if (error == null) item { CircularProgressIndicator() }
                return@LazyColumn
            }
            item { Text(d.kpName, style = MaterialTheme.typography.titleLarge) }
            d.handout?.let { h -> item { HandoutContent(h) } }
            items(d.assets) { LessonAssetView(it) }
            val questions = d.exercises?.questions.orEmpty().filter { it.questionId != null }
            if (questions.isNotEmpty()) item { Text("课后练习", style = MaterialTheme.typography.titleSmall) }
            items(questions) { ex ->
                ListItem(
                    headlineContent = { Text(ex.stem?.text.orEmpty()) },
                    supportingContent = { Text("去练习 →") },
                    modifier = Modifier.clickable { practice = ex },
                )
            }
            message.value?.takeIf { it.isNotBlank() }?.let { m -> item { Text(m, color = MaterialTheme.colorScheme.error) } }
            item {
                Button(onClick = onComplete, enabled = d.state != "Completed") {
                    Text(if (d.state == "Completed") "本课已完成" else "完成本课")
                }
            }
        }
    }
}

/**
 * One lesson asset (video or audio) in a platform VideoView with a play button; the home video
 * tool shows its result in the same view.
 */
@Composable
fun LessonAssetView(asset: LearningAssetView, modifier: Modifier = Modifier) {
    var player by remember { mutableStateOf<VideoView?>(null) }
    Column(modifier.fillMaxWidth()) {
        Text(if (asset.type == "video") "讲解视频" else "讲义朗读", style = MaterialTheme.typography.titleSmall)
        AndroidView(
            factory = { ctx ->
                VideoView(ctx).apply {
                    setMediaController(MediaController(ctx))
                    setVideoURI(Uri.parse(asset.uri))
                    player = this
                }
            },
            modifier = Modifier.fillMaxWidth().height(if (asset.type == "video") 200.dp else 48.dp),
        )
        TextButton(onClick = { player?.start() }) { Text("播放") }
    }
}
