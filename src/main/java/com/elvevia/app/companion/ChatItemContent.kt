/*
 * Draws one row of a chat list. It picks the item by index from items and renders it according to
 * its ChatItem variant: a text bubble, a confirmation card, a crisis card with dial-out hotlines,
 * or an error line. The class is itself a composable function over LazyItemScope and an index, so
 * a lazy list can call it once per row, and every dependency arrives through the constructor. Text
 * bubbles read shared state (speech.speakingId, itemsState, jobState) to decide which extra
 * controls appear. They also write jobState when a follow-up hint request is launched. Confirm
 * cards share pendingState so that only one confirmation press is acted on.
 */
package com.elvevia.app.companion

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.filled.TaskAlt
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elvevia.app.R
import com.elvevia.app.robot.ChatStrings
import com.elvevia.app.robot.RobotAvatar
import com.elvevia.app.robot.RobotCatalog
import com.elvevia.app.robot.RobotMood
import com.elvevia.app.session.AppSession
import com.elvevia.app.ui.theme.Brand
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * items is indexed by row position, while itemsState is the live list scanned when deciding
 * whether a deeper hint already exists. The index passed in must be within items, or items[index]
 * throws IndexOutOfBoundsException.
 */
internal class ChatItemContent(
    private val items: List<ChatItem>,
    private val robot: RobotCatalog.Robot,
    private val speech: SpeechPlayer,
    private val strings: ChatStrings,
    private val sceneInfo: RobotCatalog.Scene,
    private val sceneId: String,
    private val itemsState: SnapshotStateList<ChatItem>,
    private val quickPrompts: List<String>,
    private val scope: CoroutineScope,
    private val api: CompanionApi,
    private val session: AppSession,
    private val subject: String,
    private val jobState: MutableState<Job?>,
    private val inputState: MutableState<String>,
    private val languageNoticeState: MutableState<String?>,
    private val pendingState: MutableState<CompanionEvent.Confirm?>,
    private val context: Context,
) {
    /**
     * The lazy list passes its item scope as the first argument, and with(itemScope) turns it back
     * into the receiver so the body reads like an ordinary item content lambda.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) = with(itemScope) {
        run {
            // The when below covers each ChatItem variant with its own layout, and every branch
            // emits exactly one top-level composable for the row.
            val item = items[index]
            when (item) {
                is ChatItem.Text -> {
                    // User messages are pushed to the end side and assistant messages to the start
                    // side. Bottom alignment keeps the assistant avatar level with the last line
                    // of a tall bubble.
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = if (item.fromUser) Arrangement.End else Arrangement.Start,
                        verticalAlignment = Alignment.Bottom,
                    ) {
                        if (!item.fromUser) {
                            // The avatar switches to the Speaking mood only while the speech
                            // player reports this message's id as the one being spoken.
                            val speaking = speech.speakingId == item.id
                            RobotAvatar(robot, if (speaking) RobotMood.Speaking else RobotMood.Idle, size = 34.dp)
                            Spacer(Modifier.width(8.dp))
                        }
                        Column(horizontalAlignment = if (item.fromUser) Alignment.End else Alignment.Start) {
                            // 助手消息上方：辅导层级标签
                            if (!item.fromUser && item.hintLevel > 0) {
                                // A hintLevel of 0 gets no label. Any positive level shows a small
                                // teal pill whose text comes from strings.hintLabel.
                                Text(
                                    strings.hintLabel(item.hintLevel),
                                    color = Brand.teal,
                                    fontSize = 11.sp,
                                    fontWeight = FontWeight.Bold,
                                    modifier = Modifier
                                        .padding(bottom = 4.dp)
                                        .clip(CircleShape)
                                        .background(Brand.teal.copy(alpha = 0.12f))
                                        .padding(horizontal = 8.dp, vertical = 3.dp),
                                )
                            }
                            // The bottom corner on the sender's side is tightened to 6 dp while
                            // the other three stay at 20 dp, so the bubble visibly points toward
                            // whoever sent it.
                            val bubbleShape = RoundedCornerShape(
                                topStart = 20.dp, topEnd = 20.dp,
                                bottomEnd = if (item.fromUser) 6.dp else 20.dp,
                                bottomStart = if (item.fromUser) 20.dp else 6.dp,
                            )
                            // 问候 item（id=greet）显示场景问候语；否则显示原文
                            val shownText = if (item.id == "greet") sceneInfo.greeting else item.text
                            // Modifier order matters here. The shadow and background are applied
                            // before the final padding, so the 15/12 dp padding lands inside the
                            // filled, outlined shape, and widthIn caps any bubble at 320 dp.
                            val bubbleMod = Modifier
                                .widthIn(max = 320.dp)
                                .shadow(
                                    elevation = if (item.fromUser) 4.dp else 3.dp,
                                    shape = bubbleShape,
                                    spotColor = if (item.fromUser) Brand.teal else Brand.navy,
                                )
                                .background(
                                    if (item.fromUser) Brand.buttonGradient else SolidColor(MaterialTheme.colorScheme.surface),
                                    bubbleShape,
                                )
                                .let {
                                    // Only assistant bubbles get an outline, drawn at 18% alpha in
                                    // the robot's own color parsed from robot.color. User bubbles
                                    // rely on their gradient fill instead.
                                    if (item.fromUser) it else it.border(
                                        1.dp,
                                        parseHex(robot.color).copy(alpha = 0.18f),
                                        bubbleShape,
                                    )
                                }
                                .padding(horizontal = 15.dp, vertical = 12.dp)
                            Box(modifier = bubbleMod, contentAlignment = Alignment.TopStart) {
                                // Empty text means the reply has not arrived yet, so typing dots
                                // are shown. For the greet item the check is made against
                                // sceneInfo.greeting, so it shows dots only when that greeting is
                                // empty.
                                if (shownText.isEmpty()) {
                                    TypingDots()
                                } else {
                                    // SelectionContainer lets the user long-press and copy the
                                    // shown text.
                                    SelectionContainer { BubbleTextContent(shownText, item) }
                                }
                            }
                            // The read-aloud chip appears only for assistant messages that already
                            // have visible text. It uses the same speakingId comparison as the
                            // avatar, so its icon and label flip between speak and stop together
                            // with the avatar mood.
                            if (!item.fromUser && shownText.isNotEmpty()) {
                                val speaking = speech.speakingId == item.id
                                // A tap passes shownText, not item.text, so the greet item
                                // reads the scene greeting aloud. The item id lets the player mark
                                // which message is speaking, and sceneId picks the robot voice.
                                Row(
                                    modifier = Modifier
                                        .padding(top = 6.dp)
                                        .clip(CircleShape)
                                        .background(Brand.teal.copy(alpha = if (speaking) 0.16f else 0.08f))
                                        .clickable(onClick = ToggleSpeechAction(speech, shownText, item, sceneId))
                                        .padding(horizontal = 8.dp, vertical = 4.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                                ) {
                                    Icon(
                                        if (speaking) Icons.Filled.Stop else Icons.Filled.VolumeUp,
                                        null,
                                        modifier = Modifier.size(15.dp),
                                        tint = Brand.teal,
                                    )
                                    Text(
                                        if (speaking) strings.stopSpeak else strings.speak,
                                        color = Brand.teal,
                                        fontSize = 12.sp,
                                        fontWeight = FontWeight.SemiBold,
                                    )
                                }
                            }
                            // 助手消息的引用来源
                            if (!item.fromUser && item.citations.isNotEmpty()) {
                                // References appear under assistant bubbles only, and only when
                                // the reply carried at least one citation.
                                CitationCard(item.citations, strings.referencesTitle)
                            }
                            // 「获取更多提示」按钮：提示层级为 1..2、无更深层消息、无进行中的请求且内容非空时显示
                            val q = item.question
                            // noDeeperHint is true only when q is non-null and no text item in the
                            // live list has the same question at a higher hint level. Example: if
                            // replies at levels 1 and 2 exist for one question, the level-1 reply
                            // fails this check, so only the level-2 reply can offer the next step.
                            val noDeeperHint = q != null && !itemsState.any {
                                it is ChatItem.Text && it.question == q && it.hintLevel > item.hintLevel
                            }
                            // Every condition must hold for the button to show. It must be an
                            // assistant reply tied to a question, at hint level 1 or 2 (level 3 is
                            // the last step), with no deeper reply already present. No request may
                            // be in flight, which means jobState is null, and the reply text must
                            // be non-empty, so a reply still streaming in or not yet arrived shows
                            // no button.
                            if (!item.fromUser && q != null && item.hintLevel in 1..2 && noDeeperHint && jobState.value == null && item.text.isNotEmpty()) {
                                val nextLevel = item.hintLevel + 1
                                // A level-1 reply gives nextLevel 2 and the moreHint label. A
                                // level-2 reply gives nextLevel 3 and the fullSolution label.
                                val btnLabel = if (nextLevel == 2) strings.moreHint else strings.fullSolution
                                Row(
                                    modifier = Modifier
                                        .padding(top = 6.dp)
                                        .clip(CircleShape)
                                        .background(Brand.buttonGradient)
                                        // 针对本消息的题干请求下一层提示
                                        // send runs the request inside withBusy with the session's
                                        // AI guard, with this message's question q and nextLevel, so
                                        // the new reply joins the same question chain and the
                                        // noDeeperHint check above then hides this button. It
                                        // stores the launched job in jobState, which hides the hint
                                        // button on every row until the job ends.
                                        .clickable(onClick = HintUnlockAction(nextLevel, btnLabel, q, itemsState, quickPrompts, scope, jobState, inputState, api, session, sceneId, subject, speech, languageNoticeState))
                                        .padding(horizontal = 14.dp, vertical = 8.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                                ) {
                                    // The icon carries a null content description because the
                                    // label text next to it already names the action.
                                    Icon(Icons.Filled.TaskAlt, null, modifier = Modifier.size(15.dp), tint = Color.White)
                                    Text(btnLabel, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                                }
                            }
                        }
                    }
                }

                is ChatItem.Confirm -> Column(
                    Modifier
                        .padding(start = 42.dp)
                        .widthIn(max = 320.dp)
                        .shadow(5.dp, RoundedCornerShape(18.dp))
                        .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(18.dp))
                        .border(1.dp, Brand.teal.copy(alpha = 0.35f), RoundedCornerShape(18.dp))
                        .padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The header row marks the card as needing the user's confirmation, using
                    // strings.needConfirm.
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        Icon(Icons.Filled.TaskAlt, null, modifier = Modifier.size(18.dp), tint = Brand.teal)
                        Text(strings.needConfirm, color = Brand.teal, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    }
                    // The title is built from the card's skill and title, and the summary line
                    // below it comes from summary(item.card).
                    Text(strings.confirmTitle(item.card.skill, item.card.title), fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    Text(summary(item.card), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .height(42.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .background(Brand.buttonGradient)
                            // The tap stages the card in pendingState; the screen's confirm
                            // dialog then acts on it once.
                            .clickable(onClick = ConfirmAction(item, pendingState)),
                        contentAlignment = Alignment.Center,
                    ) { Text(strings.viewConfirm, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold) }
                }

                is ChatItem.Crisis -> Column(
                    Modifier
                        .fillMaxWidth()
                        .shadow(6.dp, RoundedCornerShape(20.dp))
                        .background(Color(0xFFFFF4F0), RoundedCornerShape(20.dp))
                        .border(1.dp, Color(0xFFF6C3B5), RoundedCornerShape(20.dp))
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The crisis header pairs a heart image with strings.crisisTitle in a warm
                    // palette that sets it apart from ordinary bubbles.
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        Image(
                            painterResource(R.drawable.img_icon_heart),
                            null,
                            modifier = Modifier.size(44.dp).clip(RoundedCornerShape(12.dp)),
                        )
                        Text(strings.crisisTitle, color = Color(0xFF9C3D1F), fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)
                    }
                    // The body text comes straight from the crisis item.
                    Text(item.text, color = Color(0xFF5A2B1D), fontSize = 14.sp, lineHeight = 21.sp)
                    // Each hotline entry is a (name, number) pair; the number is also the value
                    // put into the tel: URI when dialing.
                    for ((name, number) in item.hotlines) {
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(12.dp))
                                .background(Color.White)
                                .clickable(onClick = DialNumberAction(context, number))
                                .padding(horizontal = 14.dp, vertical = 12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            Icon(Icons.Filled.Call, null, tint = Color(0xFFC05621))
                            // weight(1f) makes the name and number column take up the free width,
                            // which pushes the call label to the far end of the row.
                            Column(Modifier.weight(1f)) {
                                Text(name, color = Color(0xFF5A2B1D), fontSize = 14.sp, fontWeight = FontWeight.Bold)
                                Text(number, color = Color(0xFF9C3D1F), fontSize = 13.sp)
                            }
                            // The whole row is clickable, so the call label is only a visual cue
                            // and has no click handler of its own.
                            Text(strings.call, color = Color(0xFFC05621), fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                }

                is ChatItem.Error -> Text(item.message, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
