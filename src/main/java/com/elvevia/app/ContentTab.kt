package com.elvevia.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.elvevia.app.learning.ChapterItem
import com.elvevia.app.learning.KnowledgePointItem
import com.elvevia.app.learning.LearningApi
import com.elvevia.app.learning.gradeName
import com.elvevia.app.learning.subjectName
import com.elvevia.app.session.AppSession
import com.elvevia.app.ui.theme.Brand
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 发现 tab：按年级分组的章节目录，每章列出它的知识点。 */
@Composable
fun ContentTab(session: AppSession) {
    val api = remember { LearningApi(session.baseUrl) }
    var chapters by remember { mutableStateOf<List<Pair<ChapterItem, List<KnowledgePointItem>>>>(emptyList()) }
    var error by remember { mutableStateOf<String?>(null) }
    val token = session.accessToken

    LaunchedEffect(token) {
        val t = token ?: return@LaunchedEffect
        runCatching { withContext(Dispatchers.IO) { api.chapters(t).map { it to api.points(it.code, t) } } }
            .onSuccess { chapters = it; error = null }
            .onFailure { if (it is CancellationException) throw it; error = it.message }
    }

    LazyColumn(
        Modifier.fillMaxSize().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item { Text("发现", style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(top = 16.dp)) }
        error?.let { e -> item { Text(e, color = MaterialTheme.colorScheme.error) } }
        chapters.groupBy { gradeName(it.first.grade) }.forEach { (grade, list) ->
            item { Text(grade, color = Brand.teal, style = MaterialTheme.typography.titleSmall) }
            items(list, key = { it.first.code }) { (chapter, points) ->
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text("${chapter.name} · ${subjectName(chapter.subject)}", style = MaterialTheme.typography.titleSmall)
                        points.forEach { Text("· ${it.name}", style = MaterialTheme.typography.bodySmall) }
                    }
                }
            }
        }
    }
}
