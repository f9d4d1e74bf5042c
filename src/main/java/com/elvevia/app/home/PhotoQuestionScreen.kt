/*
 * Turns a picked image into either a practice question or a companion chat. The system content
 * picker returns a URI, and StemRecognizer extracts text from it on the IO dispatcher. Non-blank
 * text is then sent to HomeToolsApi.matchStem. Each pick's outcome sets one of error, practice or
 * chat. Those values decide what is drawn: practice first, then chat, and otherwise the picker
 * page with the last recognised text and error.
 */
package com.elvevia.app.home

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elvevia.app.companion.CompanionScreen
import com.elvevia.app.session.AppSession
import com.elvevia.app.wrongbook.PracticeScreen
import com.elvevia.app.wrongbook.VariantQuestion
import com.elvevia.app.wrongbook.WrongBookApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 拍照识题：从系统图片选择器取一张题图，端侧识别题干，再到题库匹配；
 * 匹配到就进练习页，匹配不到就带着识别文字去问伙伴（场景 photo）。
 */
@Composable
internal fun PhotoQuestionScreen(session: AppSession, onBack: () -> Unit, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val api = remember { HomeToolsApi() }
    // WrongBookApi is built from the session base URL, while HomeToolsApi uses its default; this
    // instance only goes to PracticeScreen.
    val wrongBookApi = remember { WrongBookApi(session.baseUrl) }
    // Last recognised text. It is kept after the result so it stays visible on the picker page and
    // seeds the chat.
    var text by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var practice by remember { mutableStateOf<VariantQuestion?>(null) }
    var chat by remember { mutableStateOf<String?>(null) }
    // The callback receives null when the user backs out of the picker, and then nothing runs; a
    // missing token also skips the work.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val token = session.accessToken
        if (uri != null && token != null) scope.launch {
            busy = true
            error = null
            // Any exception from recognition or matching ends up in onFailure, which uses a
            // fallback message when the exception has none.
            runCatching {
                val stem = withContext(Dispatchers.IO) { StemRecognizer.recognize(context, uri) }
                // Stored before matching, so the text still shows when the match request fails.
                text = stem
                // Blank text skips the network call and yields null, which the success branch
                // reports as no text recognised.
                if (stem.isBlank()) null else withContext(Dispatchers.IO) { api.matchStem(stem, token) }
            }.onSuccess { m ->
                when {
                    m == null -> error = "没有识别出文字，换一张清晰的题图试试"
                    // Needs both matched and a non-null question. A match without a question falls
                    // through to the chat with the recognised text.
                    m.matched && m.question != null -> practice = m.question
                    else -> chat = text
                }
            }.onFailure { error = it.message ?: "识别失败" }
            busy = false
        }
    }

    // Practice and chat replace the whole screen. The early returns skip the picker page, and each
    // one's back callback clears its own state to come back here.
    practice?.let { q ->
        PracticeScreen(
            questionId = q.questionId,
            stemText = q.stem?.text.orEmpty(),
            options = q.options.orEmpty(),
            source = "photo",
            api = wrongBookApi,
            token = session.accessToken,
            onBack = { practice = null },
            modifier = modifier,
        )
        return
    }
    chat?.let { t ->
        BackWrapper({ chat = null }, modifier, "‹ 返回") {
            CompanionScreen(session = session, flowId = "photo", initialText = t)
        }
        return
    }
    // The outer back button leaves the tool through onBack.
    BackWrapper(onBack, modifier, "‹ 返回") {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("拍照识题", fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Text(
                "选一张题目图片，识别出题干后在题库里找同一道题；找不到就请伙伴讲解。",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp,
            )
            Button(onClick = { picker.launch("image/*") }, enabled = !busy) {
                Text(if (busy) "识别中…" else "选择题目图片")
            }
            text?.let { Text("识别结果：$it", fontSize = 14.sp) }
            error?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp) }
        }
    }
}
