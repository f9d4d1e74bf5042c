package com.elvevia.app.auth

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elvevia.app.R
import com.elvevia.app.ui.LegalViewer
import com.elvevia.app.ui.theme.Brand

private val FEATURES = listOf(
    Feature(R.drawable.img_hero_art, "AI 学习伙伴", "答疑提示 · 学习路径 · 错题变式", listOf("分级提示，不直接给答案", "拍照识题，错题自动整理"), GuestAction.Login("登录 / 注册")),
    Feature(R.drawable.img_path_art, "课程目录", "按章节和知识点循序学习，无需登录即可浏览", action = GuestAction.Catalog),
    Feature(R.drawable.img_icon_privacy, "未成年人保护", "未成年人自动开启学习时长保护，22:00–06:00 夜间休息", action = GuestAction.Link("隐私政策", Brand.PRIVACY_URL)),
    Feature(R.drawable.img_icon_privacy, "儿童个人信息保护", "监护人可随时查看与删除孩子的信息", action = GuestAction.Link("儿童个人信息保护规则", Brand.CHILDREN_URL)),
    Feature(R.drawable.img_icon_privacy, "客服热线", "账号与学习问题可致电咨询", action = GuestAction.Hotline),
)

/** 游客主页：功能介绍、免登录课程目录、法务链接与登录入口。 */
@Composable
fun GuestHomeScreen(onLogin: () -> Unit, baseUrl: String) {
    val ctx = LocalContext.current
    var showCatalog by remember { mutableStateOf(false) }
    var catalog by remember { mutableStateOf<Result<List<Pair<CatalogChapter, List<String>>>>?>(null) }
    LaunchedEffect(showCatalog) { if (showCatalog && catalog?.isSuccess != true) catalog = runCatching { catalogBlock(baseUrl)(this) } }
    LazyColumn(
        Modifier.fillMaxSize().background(Brand.pageBg).statusBarsPadding(),
        contentPadding = androidx.compose.foundation.layout.PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item {
            Text("知途", color = Brand.navy, fontSize = 30.sp, fontWeight = FontWeight.ExtraBold)
            Text("一个 AI 伙伴，陪你学遍所有", color = Brand.textSecondary, fontSize = 15.sp)
        }
        items(FEATURES) { f ->
            Column(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(Color.White).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Image(painterResource(f.img), null, Modifier.size(44.dp).clip(RoundedCornerShape(12.dp)))
                    Column(Modifier.padding(start = 12.dp)) {
                        Text(f.title, color = Brand.navy, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                        Text(f.detail, color = Brand.textSecondary, fontSize = 13.sp)
                    }
                }
                f.points.forEach { Text("· $it", color = Brand.textSecondary, fontSize = 13.sp) }
                val (label, run) = when (val a = f.action) {
                    is GuestAction.Login -> a.label to onLogin
                    is GuestAction.Link -> "查看《${a.label}》" to { LegalViewer.open(a.url) }
                    GuestAction.Catalog -> (if (showCatalog) "收起目录" else "浏览目录") to { showCatalog = !showCatalog }
                    GuestAction.Hotline -> "拨打热线" to { ctx.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:${Brand.HOTLINE}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                    GuestAction.None -> null to {}
                }
                if (label != null) Text(label, color = Brand.teal, fontWeight = FontWeight.Bold, modifier = Modifier.clickable(onClick = run).padding(vertical = 6.dp))
                if (f.action == GuestAction.Catalog && showCatalog) {
                    catalog?.onSuccess { list ->
                        list.forEach { (ch, points) ->
                            Text("${ch.grade} 年级 · ${ch.name}", color = Brand.navy, fontWeight = FontWeight.SemiBold)
                            Text(points.joinToString("、"), color = Brand.textSecondary, fontSize = 13.sp)
                        }
                    }?.onFailure { Text(it.message ?: "加载失败", color = Color(0xFFD14343), fontSize = 13.sp) }
                        ?: Text("加载中…", color = Brand.textSecondary, fontSize = 13.sp)
                }
            }
        }
    }
}
