/*
 * Places a search field in the home grid. A submitted question becomes the tool value "ask:"
 * followed by the trimmed text, and other code can read it from the shared state. The keyboard
 * search action and the trailing button both submit through the same ask lambda.
 */
package com.elvevia.app.home

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

@Composable
internal fun SearchSectionItem(scope: LazyGridItemScope, tool: MutableState<String?>) {
    // For the input "  fractions " the tool value becomes "ask:fractions".
    HomeSearchSection { q -> tool.value = "ask:$q" }
}

/** 搜索框：输入问题后交给伙伴；空白不提交。 */
@Composable
internal fun HomeSearchSection(onAsk: (String) -> Unit) {
    // rememberSaveable keeps the typed text across configuration changes.
    var q by rememberSaveable { mutableStateOf("") }
    // ask reads q through its state delegate, so each call sees the current text instead of the
    // value present when the lambda was created.
    val ask = { if (q.isNotBlank()) onAsk(q.trim()) }
    OutlinedTextField(
        value = q,
        onValueChange = { q = it },
        modifier = Modifier.fillMaxWidth(),
        placeholder = { Text("搜题目、知识点，或直接问伙伴") },
        singleLine = true,
        shape = RoundedCornerShape(16.dp),
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        keyboardActions = KeyboardActions(onSearch = { ask() }),
        trailingIcon = { TextButton(onClick = ask) { Text("问") } },
    )
}
