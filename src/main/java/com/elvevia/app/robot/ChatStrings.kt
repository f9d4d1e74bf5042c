/*
 * Holds all chat-screen text for four languages, with one immutable ChatStrings value per
 * language, plus small helpers that fill templates and look up keyed texts. Callers get an
 * instance from of, which maps an exact language code to EN, YUE or JA and sends every other code
 * to ZH. shortLabel uses the same branches, so the chosen strings and the shown language label
 * always agree. Fields ending in Fmt are String.format templates with %s slots, and the matching
 * helper methods fill them. The keyed maps use the same persona codes and skill keys in all four
 * languages, and callers supply fallbacks for keys that are not there.
 */
package com.elvevia.app.robot

/**
 * UI shell strings per supported language, selected by language code via [of].
 *
 * Every language keeps saying explicitly that the buddy is an AI and not a real
 * person.
 */
data class ChatStrings(
    // header
    val tagline: String,
    val statusReady: String,
    val statusThinking: String,
    val statusSpeaking: String,
    val autoLanguage: String,
    val tryAsking: String,
    val placeholderFmt: String,
    val send: String,
    val stopReply: String,
    val stopped: String,             // suffix on a partial (stopped) bubble
    val speak: String,
    val stopSpeak: String,
    val hintTag: String,             // label before "level/3"
    val hintNames: List<String>,     // [#1 名称, #2 名称, #3 名称]
    val moreHint: String,
    val fullSolution: String,
    val needConfirm: String,
    val viewConfirm: String,
    val confirm: String,
    val cancel: String,
    val crisisTitle: String,
    val call: String,
    // top bar menu / settings sheet
    val buddySettings: String,
    val robotSettings: String,
    val clear: String,
    val more: String,
    val ok: String,
    // toasts / system messages
    val savedToast: String,
    val pathCreatedFmt: String,      // "已创建…「%s」…开始吧。" goal
    val orderHint: String,
    val otherHint: String,
    val switchedFmt: String,         // "已按你的提问切换为 %s" label
    val networkError: String,
    // robot settings sheet
    val robotSettingsTitle: String,
    val preview: String,
    val robotFooter: String,
    val languageSection: String,
    val languageFooterFmt: String,   // "…当前对话：%s。" label
    val voiceSection: String,
    val followDefault: String,
    val autoSpeak: String,
    val modelSection: String,       // 设置内「大模型」栏目标题
    val modelAuto: String,
    val modelLocal: String,
    val modelCloud: String,
    val available: String,
    val notConfigured: String,
    val modelFooterFmt: String,     // "本地模型：%s · 云端模型：%s…" (local, cloud)
    val modelFooter: String,        // shorter footer without availability
    val done: String,
    // buddy settings sheet
    val robotTag: String,
    val chatWithFmt: String,        // "和%s聊聊 →" name
    val styleHeader: String,
    val styleFooter: String,
    val nameHeader: String,
    val namePlaceholder: String,
    val save: String,
    val saving: String,
    val saveFailed: String,
    // persona catalogue texts, keyed by persona code
    val personaNames: Map<String, String>,
    val personaDetails: Map<String, String>,
    // confirm card
    val confirmTitles: Map<String, String>,
    val pathSummaryFmt: String,      // "为你创建章节 %s 的学习路径" chapter
    val orderSummaryFmt: String,     // "查看商品 %s 的购买确认" sku
    val topicSummaryFmt: String,     // "按「%s」找到对应章节，加入你的学习计划" text
    val practiceSummaryFmt: String,  // "按「%s」找到知识点，请伙伴在后台出一组练习题" text
    val onlineFmt: String,           // "在线 · %s" persona
    val referencesTitle: String,
) {
    // Looks the code up in personaNames. A code outside cheerful, calm and strict returns
    // fallback, which is an empty string unless the caller passes one. The caller can still render
    // that result without a null check.
    fun personaName(code: String, fallback: String = ""): String = personaNames[code] ?: fallback
    // Works like personaName, with the same empty default, but reads personaDetails. Every
    // instance defines both maps for the same three persona codes, so a code that has a name also
    // has a detail.
    fun personaDetail(code: String, fallback: String = ""): String = personaDetails[code] ?: fallback
    // Unlike the persona lookups, fallback has no default here, so each caller must choose what an
    // unknown skill key shows. The keys present in every language are path.create, order.preview,
    // video.generate, path.topic and practice.request.
    fun confirmTitle(skill: String, fallback: String): String = confirmTitles[skill] ?: fallback
    // Each summary helper passes one argument into a one-slot template with String.format, which
    // uses the default locale. The argument is inserted as data, so a % inside a chapter name or
    // user text is printed as it is and is not parsed. Example: EN pathSummary("3") gives "Create
    // a learning path for chapter 3".
    fun pathSummary(chapter: String): String = pathSummaryFmt.format(chapter)
    // Example with an arbitrary sku: EN orderSummary("A1") gives "Review purchase of A1", and ZH
    // puts A1 in the middle of its sentence. Word order lives in each template, so callers never
    // build the sentence themselves.
    fun orderSummary(sku: String): String = orderSummaryFmt.format(sku)
    // The quote marks around the text come from the template: straight double quotes in EN and
    // corner brackets in ZH, YUE and JA. Callers should pass the bare text, or it ends up quoted
    // twice.
    fun topicSummary(text: String): String = topicSummaryFmt.format(text)
    // Like topicSummary, the template supplies the quoting, so the caller passes only the raw
    // text. The slot is the only varying part, and the rest of the sentence is fixed per language.
    fun practiceSummary(text: String): String = practiceSummaryFmt.format(text)
    // Example: EN online("Cheerful buddy") gives "Online · Cheerful buddy". Passing
    // personaName(code) here keeps the status line in the same language as the rest of the screen.
    fun online(persona: String): String = onlineFmt.format(persona)
    // The name slot is mid-sentence in the ZH, YUE and JA templates and follows "Ask" in EN.
    // Callers pass only the buddy's name, and each template handles the grammar around it.
    fun placeholder(name: String): String = placeholderFmt.format(name)
    // Builds the label from hintTag, the level and one of the three hintNames. The index is
    // clamped to 0..2, so a level below 1 or above 3 cannot throw on the three-element list, while
    // the number shown is the level exactly as passed. Example: EN hintLabel(2) uses index 1 and
    // gives "Hint 2/3 · Key steps". Every instance supplies exactly three hint names, which this
    // method relies on.
    fun hintLabel(level: Int): String {
        val i = level.coerceIn(1, 3) - 1
        return "$hintTag $level/3 · ${hintNames[i]}"
    }
    // Example: EN pathCreated("Algebra") gives the message with "Algebra" in quotes. The tab name
    // inside the sentence is fixed per language and is not a parameter.
    fun pathCreated(goal: String): String = pathCreatedFmt.format(goal)
    // The label passed in is what ends up in the sentence, such as a shortLabel result. Example:
    // EN switched("EN") gives "Switched to EN to match your question".
    fun switched(label: String): String = switchedFmt.format(label)
    // Inserts the current chat's language label at the end of the explanation text. The rest of
    // the footer is fixed per language.
    fun languageFooter(label: String): String = languageFooterFmt.format(label)
    // Like placeholder, the template decides where the name goes. The ZH, YUE and JA templates put
    // it before the verb phrase, and EN puts it after "Chat with".
    fun chatWith(name: String): String = chatWithFmt.format(name)
    // Fills the two-slot template in the order local, then cloud, choosing available or
    // notConfigured for each flag. Example: EN modelFooter(true, false) gives "Local model:
    // available · Cloud model: not set up. Falls back to the other when the first choice is
    // unavailable." The modelFooter property is a separate string with no slots, and it is chosen
    // by calling without arguments.
    fun modelFooter(local: Boolean, cloud: Boolean): String = modelFooterFmt.format(
        if (local) available else notConfigured,
        if (cloud) available else notConfigured,
    )

    // The companion holds the four shared language instances and the two code selectors. The
    // instances are built once and reused by every caller. All properties are val and the
    // collections are read-only List and Map types, so nothing can change them through this type.
    companion object {
        // Matches exact strings only. For example, "en-GB", an empty code or a differently cased
        // code all fall to the else branch and get ZH. Keep this when in step with shortLabel so
        // that a newly added language gets both its strings and its label.
        fun of(code: String): ChatStrings = when (code) {
            "en-US" -> EN
            "yue-HK" -> YUE
            "ja-JP" -> JA
            else -> ZH
        }

        /** Short label for a language code. */
        fun shortLabel(code: String): String = when (code) {
            "en-US" -> "EN"
            "yue-HK" -> "粵"
            "ja-JP" -> "日本語"
            else -> "中文"
        }

        // ZH is the fallback for every unmatched code, so it must stay complete and at least as
        // current as the others. It defines the full key sets that the lookup helpers expect, and
        // hintNames has exactly three entries for hintLabel's clamped index.
        val ZH = ChatStrings(
            tagline = "AI 学习伙伴 · 不是真人",
            statusReady = "在线 · 先给思路，不直接给答案",
            statusThinking = "正在思考…",
            statusSpeaking = "正在说话…",
            autoLanguage = "按提问自动切换语言",
            tryAsking = "试试这样问",
            placeholderFmt = "和%s说点什么…",
            send = "发送",
            stopReply = "停止回复",
            stopped = "（已停止）",
            speak = "朗读",
            stopSpeak = "停止朗读",
            hintTag = "提示",
            hintNames = listOf("思路提示", "关键步骤", "完整解析"),
            moreHint = "再给一点提示（关键步骤）",
            fullSolution = "看完整解析",
            needConfirm = "需要你确认",
            viewConfirm = "查看并确认",
            confirm = "确认",
            cancel = "取消",
            crisisTitle = "我很在意你",
            call = "拨打",
            buddySettings = "伙伴设置",
            robotSettings = "机器人语音与语言",
            clear = "清空",
            more = "更多",
            ok = "好",
            savedToast = "已保存。新的语气从下一句开始生效，伙伴仍会说明自己是 AI。",
            pathCreatedFmt = "已创建学习路径「%s」，到「学习」Tab 开始吧。",
            orderHint = "请到「我的 → 会员」完成购买，伙伴不会替你付款。",
            otherHint = "这个操作暂时需要在对应页面完成。",
            switchedFmt = "已按你的提问切换为 %s",
            networkError = "网络错误",
            robotSettingsTitle = "机器人设置",
            preview = "试听",
            robotFooter = "不同页面会出现不同的机器人，它们都是 AI，不是真人。",
            languageSection = "语言",
            languageFooterFmt = "你用其他语言提问时，伙伴会自动改用该语言回答，界面也会跟着切换。当前对话：%s。",
            voiceSection = "音色",
            followDefault = "跟随机器人默认",
            autoSpeak = "回复后自动朗读",
            modelSection = "大模型",
            modelAuto = "自动",
            modelLocal = "本地优先",
            modelCloud = "云端优先",
            available = "可用",
            notConfigured = "未配置",
            modelFooterFmt = "本地模型：%s · 云端模型：%s。首选不可用时自动改用另一类。",
            modelFooter = "首选不可用时自动改用另一类。",
            done = "完成",
            robotTag = "AI 机器人",
            chatWithFmt = "和%s聊聊 →",
            styleHeader = "选一种说话风格",
            styleFooter = "人设只改变语气，不改变讲解内容和安全规则",
            nameHeader = "给伙伴起个名字",
            namePlaceholder = "例如：小星（1–8 个字，可留空）",
            save = "保存",
            saving = "保存中…",
            saveFailed = "保存失败",
            personaNames = mapOf("cheerful" to "活力伙伴", "calm" to "耐心伙伴", "strict" to "督学伙伴"),
            personaDetails = mapOf(
                "cheerful" to "语气活泼，多鼓励",
                "calm" to "一步一步慢慢讲",
                "strict" to "简洁直接，督促按计划完成",
            ),
            confirmTitles = mapOf(
                "path.create" to "创建学习路径",
                "order.preview" to "确认购买",
                "video.generate" to "生成讲解视频",
                "path.topic" to "加入学习计划",
                "practice.request" to "让伙伴出一组题",
            ),
            pathSummaryFmt = "为你创建章节 %s 的学习路径",
            orderSummaryFmt = "查看商品 %s 的购买确认",
            topicSummaryFmt = "按「%s」找到对应章节，加入你的学习计划",
            practiceSummaryFmt = "按「%s」找到知识点，请伙伴在后台出一组练习题",
            onlineFmt = "在线 · %s",
            referencesTitle = "参考资料",
        )

        // The stopped text begins with a space because it is attached directly to partial reply
        // text. The CJK instances use full-width brackets and need no leading space. The EN
        // templates quote topic and practice text with straight double quotes, escaped inside the
        // Kotlin literal.
        val EN = ChatStrings(
            tagline = "AI study buddy · not a real person",
            statusReady = "Online · ideas first, never just the answer",
            statusThinking = "Thinking…",
            statusSpeaking = "Speaking…",
            autoLanguage = "Follows the language you ask in",
            tryAsking = "Try asking",
            placeholderFmt = "Ask %s anything…",
            send = "Send",
            stopReply = "Stop reply",
            stopped = " (stopped)",
            speak = "Read aloud",
            stopSpeak = "Stop",
            hintTag = "Hint",
            hintNames = listOf("Approach", "Key steps", "Full solution"),
            moreHint = "One more hint (key steps)",
            fullSolution = "Show full solution",
            needConfirm = "Needs your confirmation",
            viewConfirm = "Review and confirm",
            confirm = "Confirm",
            cancel = "Cancel",
            crisisTitle = "I care about you",
            call = "Call",
            buddySettings = "Buddy settings",
            robotSettings = "Robot voice & language",
            clear = "Clear",
            more = "More",
            ok = "OK",
            savedToast = "Saved. The new tone starts with the next message, and your buddy will still say it's an AI.",
            pathCreatedFmt = "Learning path \"%s\" created. Start it in the Learning tab.",
            orderHint = "Please finish the purchase in Me → Membership. Your buddy never pays for you.",
            otherHint = "Please do this on its own page for now.",
            switchedFmt = "Switched to %s to match your question",
            networkError = "Network error",
            robotSettingsTitle = "Robot settings",
            preview = "Preview",
            robotFooter = "Each page has its own robot. They are all AI, not real people.",
            languageSection = "Language",
            languageFooterFmt = "If you ask in another language, your buddy replies in that language and the screen follows. This chat: %s.",
            voiceSection = "Voice",
            followDefault = "Robot default",
            autoSpeak = "Read replies aloud",
            modelSection = "AI model",
            modelAuto = "Auto",
            modelLocal = "Local first",
            modelCloud = "Cloud first",
            available = "available",
            notConfigured = "not set up",
            modelFooterFmt = "Local model: %s · Cloud model: %s. Falls back to the other when the first choice is unavailable.",
            modelFooter = "Falls back to the other when the first choice is unavailable.",
            done = "Done",
            robotTag = "AI robot",
            chatWithFmt = "Chat with %s →",
            styleHeader = "Pick a speaking style",
            styleFooter = "Style only changes the tone, not the content or safety rules",
            nameHeader = "Name your buddy",
            namePlaceholder = "e.g. Star (1–8 characters, optional)",
            save = "Save",
            saving = "Saving…",
            saveFailed = "Couldn't save",
            personaNames = mapOf("cheerful" to "Cheerful buddy", "calm" to "Patient buddy", "strict" to "Coach buddy"),
            personaDetails = mapOf(
                "cheerful" to "Lively and encouraging",
                "calm" to "Explains step by step",
                "strict" to "Brief and direct, keeps you on plan",
            ),
            confirmTitles = mapOf(
                "path.create" to "Create learning path",
                "order.preview" to "Confirm purchase",
                "video.generate" to "Generate video lesson",
                "path.topic" to "Add to study plan",
                "practice.request" to "Ask buddy for practice",
            ),
            pathSummaryFmt = "Create a learning path for chapter %s",
            orderSummaryFmt = "Review purchase of %s",
            topicSummaryFmt = "Find the chapter for \"%s\" and add it to your study plan",
            practiceSummaryFmt = "Find the topic for \"%s\" and ask your buddy to write practice questions",
            onlineFmt = "Online · %s",
            referencesTitle = "References",
        )

        // YUE is written in traditional characters with Cantonese wording. It keeps the same
        // persona codes, skill keys, slot counts and three-entry hintNames as ZH, so every helper
        // behaves the same when it is selected.
        val YUE = ChatStrings(
            tagline = "AI 學習夥伴 · 唔係真人",
            statusReady = "在線 · 先畀思路，唔會直接畀答案",
            statusThinking = "諗緊…",
            statusSpeaking = "講緊…",
            autoLanguage = "跟你提問嘅語言自動切換",
            tryAsking = "試下咁問",
            placeholderFmt = "同%s講啲嘢…",
            send = "發送",
            stopReply = "停止回覆",
            stopped = "（已停止）",
            speak = "朗讀",
            stopSpeak = "停止朗讀",
            hintTag = "提示",
            hintNames = listOf("思路提示", "關鍵步驟", "完整解析"),
            moreHint = "再畀多啲提示（關鍵步驟）",
            fullSolution = "睇完整解析",
            needConfirm = "需要你確認",
            viewConfirm = "查看並確認",
            confirm = "確認",
            cancel = "取消",
            crisisTitle = "我好緊張你",
            call = "打電話",
            buddySettings = "夥伴設定",
            robotSettings = "機械人語音同語言",
            clear = "清空",
            more = "更多",
            ok = "好",
            savedToast = "已儲存。新語氣由下一句開始生效，夥伴仍然會講明自己係 AI。",
            pathCreatedFmt = "已建立學習路徑「%s」，去「學習」分頁開始啦。",
            orderHint = "請去「我的 → 會員」完成購買，夥伴唔會幫你付款。",
            otherHint = "呢個操作暫時要喺對應頁面完成。",
            switchedFmt = "已跟你嘅提問切換做 %s",
            networkError = "網絡錯誤",
            robotSettingsTitle = "機械人設定",
            preview = "試聽",
            robotFooter = "唔同頁面有唔同嘅機械人，佢哋全部都係 AI，唔係真人。",
            languageSection = "語言",
            languageFooterFmt = "你用其他語言提問時，夥伴會自動用嗰種語言回答，介面都會跟住切換。今次對話：%s。",
            voiceSection = "聲線",
            followDefault = "跟機械人預設",
            autoSpeak = "回覆後自動朗讀",
            modelSection = "大模型",
            modelAuto = "自動",
            modelLocal = "本地優先",
            modelCloud = "雲端優先",
            available = "可用",
            notConfigured = "未設定",
            modelFooterFmt = "本地模型：%s · 雲端模型：%s。首選用唔到時自動改用另一類。",
            modelFooter = "首選用唔到時自動改用另一類。",
            done = "完成",
            robotTag = "AI 機械人",
            chatWithFmt = "同%s傾下 →",
            styleHeader = "揀一種講嘢風格",
            styleFooter = "人設只改語氣，唔改講解內容同安全規則",
            nameHeader = "幫夥伴改個名",
            namePlaceholder = "例如：小星（1–8 個字，可以留空）",
            save = "儲存",
            saving = "儲存緊…",
            saveFailed = "儲存失敗",
            personaNames = mapOf("cheerful" to "活力夥伴", "calm" to "耐心夥伴", "strict" to "督學夥伴"),
            personaDetails = mapOf(
                "cheerful" to "語氣活潑，多啲鼓勵",
                "calm" to "一步一步慢慢講",
                "strict" to "簡潔直接，督促你跟計劃完成",
            ),
            confirmTitles = mapOf(
                "path.create" to "建立學習路徑",
                "order.preview" to "確認購買",
                "video.generate" to "生成講解影片",
                "path.topic" to "加入學習計劃",
                "practice.request" to "叫夥伴出一組題",
            ),
            pathSummaryFmt = "幫你建立章節 %s 嘅學習路徑",
            orderSummaryFmt = "查看商品 %s 嘅購買確認",
            topicSummaryFmt = "按「%s」搵返對應章節，加入你嘅學習計劃",
            practiceSummaryFmt = "按「%s」搵返知識點，叫夥伴喺後台出一組練習題",
            onlineFmt = "在線 · %s",
            referencesTitle = "參考資料",
        )

        // JA follows the same structure as the other instances: one slot in each single-slot
        // template, two in modelFooterFmt, three hint names, and the same persona and skill keys.
        // Any helper call that works for ZH therefore works here without a missing-argument error.
        val JA = ChatStrings(
            tagline = "AI 学習パートナー · 人間ではありません",
            statusReady = "オンライン · まず考え方から、答えはすぐ出しません",
            statusThinking = "考え中…",
            statusSpeaking = "話し中…",
            autoLanguage = "質問の言語に自動で切り替え",
            tryAsking = "こんなふうに聞いてみて",
            placeholderFmt = "%sに話しかけてみよう…",
            send = "送信",
            stopReply = "回答を停止",
            stopped = "（停止しました）",
            speak = "読み上げ",
            stopSpeak = "停止",
            hintTag = "ヒント",
            hintNames = listOf("考え方", "重要なステップ", "詳しい解説"),
            moreHint = "もう少しヒント（重要なステップ）",
            fullSolution = "詳しい解説を見る",
            needConfirm = "確認が必要です",
            viewConfirm = "確認する",
            confirm = "確認",
            cancel = "キャンセル",
            crisisTitle = "あなたのことが心配です",
            call = "電話する",
            buddySettings = "パートナー設定",
            robotSettings = "ロボットの声と言語",
            clear = "クリア",
            more = "その他",
            ok = "OK",
            savedToast = "保存しました。新しい口調は次のメッセージから。パートナーは引き続き AI であることを伝えます。",
            pathCreatedFmt = "学習パス「%s」を作成しました。「学習」タブから始めましょう。",
            orderHint = "購入は「マイページ → 会員」で行ってください。パートナーが代わりに支払うことはありません。",
            otherHint = "この操作は今のところ専用の画面で行ってください。",
            switchedFmt = "質問に合わせて %s に切り替えました",
            networkError = "ネットワークエラー",
            robotSettingsTitle = "ロボット設定",
            preview = "試聴",
            robotFooter = "画面ごとに違うロボットが登場します。すべて AI で、人間ではありません。",
            languageSection = "言語",
            languageFooterFmt = "別の言語で質問すると、パートナーはその言語で答え、画面も切り替わります。この会話：%s。",
            voiceSection = "声",
            followDefault = "ロボットの標準",
            autoSpeak = "回答を自動で読み上げ",
            modelSection = "AI モデル",
            modelAuto = "自動",
            modelLocal = "ローカル優先",
            modelCloud = "クラウド優先",
            available = "利用可",
            notConfigured = "未設定",
            modelFooterFmt = "ローカル：%s · クラウド：%s。優先側が使えないときはもう一方に切り替えます。",
            modelFooter = "優先側が使えないときはもう一方に切り替えます。",
            done = "完了",
            robotTag = "AI ロボット",
            chatWithFmt = "%sと話す →",
            styleHeader = "話し方を選ぶ",
            styleFooter = "話し方は口調だけを変え、内容や安全ルールは変わりません",
            nameHeader = "パートナーに名前をつける",
            namePlaceholder = "例：ほし（1～8 文字、空欄可）",
            save = "保存",
            saving = "保存中…",
            saveFailed = "保存できませんでした",
            personaNames = mapOf("cheerful" to "元気なパートナー", "calm" to "やさしいパートナー", "strict" to "コーチパートナー"),
            personaDetails = mapOf(
                "cheerful" to "明るく、たくさん励まします",
                "calm" to "一歩ずつゆっくり説明します",
                "strict" to "簡潔に、計画どおり進むよう後押しします",
            ),
            confirmTitles = mapOf(
                "path.create" to "学習パスを作成",
                "order.preview" to "購入の確認",
                "video.generate" to "解説動画を作成",
                "path.topic" to "学習計画に追加",
                "practice.request" to "練習問題を作ってもらう",
            ),
            pathSummaryFmt = "単元 %s の学習パスを作成します",
            orderSummaryFmt = "商品 %s の購入内容を確認します",
            topicSummaryFmt = "「%s」に合う単元を探して学習計画に追加します",
            practiceSummaryFmt = "「%s」の知識点で練習問題を作ってもらいます",
            onlineFmt = "オンライン · %s",
            referencesTitle = "参考資料",
        )
    }
}
