/*
 * Draws the learning screen's top bar. Its action buttons appear only once a path is loaded. One
 * button flips the shared choosing flag. The other passes the token, session, scope, path and
 * message state to refreshLearning.
 */
package com.elvevia.app.learning

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.elvevia.app.session.AppSession
import kotlinx.coroutines.CoroutineScope

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun LearningTopBar(
    token: String,
    session: AppSession,
    scope: CoroutineScope,
    api: LearningApi,
    path: MutableState<LearningPathView?>,
    choosing: MutableState<Boolean>,
    message: MutableState<String?>
) {
    TopAppBar(
        title = { LearningTitle() },
        actions = {
            if (path.value != null) {
                // The button toggles the flag rather than setting it, so the same button opens and
                // closes chapter choice.
                TextButton(onClick = { choosing.value = !choosing.value }) {
                    // The label follows the flag: the first text while choosing, the second
                    // otherwise.
                    Text(if (choosing.value) "返回路径" else "换一章")
                }
                TextButton(onClick = { refreshLearning(token, session, scope, path, api, message) }) { RefreshLabel() }
            }
        }
    )
}
