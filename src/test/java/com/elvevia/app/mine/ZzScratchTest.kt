package com.elvevia.app.mine

import com.elvevia.app.BuildConfig
import com.elvevia.app.auth.AuthApi
import com.elvevia.app.membership.*
import com.elvevia.app.privacy.*
import com.elvevia.app.settings.*
import com.elvevia.stub.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.Test

class ZzScratchTest {
    @Test fun scratch() {
        val server = StubServer(); server.start()
        val base = System.getProperty("elvevia.api.base")
        val api = AuthApi(base)
        api.sendCode("13900000001")
        val login = api.login("13900000001", server.auth.lastCode("13900000001")!!, "d")
        val t = login.accessToken
        println("declare " + api.declareBirth("2014-03", t).status)
        val s = SettingsApi(base)
        runBlocking {
            val p = s.fetchPage("settings_root", t); println("page ${p.page.title} ${p.page.sections.size} ${p.prefs}")
            s.putPrefs(PrefsRequest(mapOf("pref.dark_mode" to true)), t)
            println(s.fetchPage("settings_privacy", t).prefs)
            println(runCatching { s.putPrefs(PrefsRequest(mapOf("x" to true)), t) })
        }
        val m = MembershipApi(base + "/trade")
        server.mine.consume(server.users.values.first(), "qa")
        println(loadStatusAndSkus(m, t))
        println(startPayment(m, t, m.skus(t).first(), PaymentLauncher { println("launch $it") }, "wechat"))
        println(loadOrders(m, t))
        val o = loadOrders(m, t).first()
        println(m.cancel(t, o.orderNo)); println(runCatching { m.startPay(t, o.orderNo) })
        val sl = StudyLimitsApi(base)
        println(sl.get(t)); println(sl.lowerDailyMinutes(t, 50)); println(runCatching { sl.lowerDailyMinutes(t, 55) })
        println(server.mine.dailyLimitMinutes(server.users.values.first()))
        val mem = MemoryApi(base + "/ai")
        server.mine.rememberFromChat(server.users.values.first(), "请记住：我喜欢几何")
        server.mine.rememberFromChat(server.users.values.first(), "记住周末练听力")
        println(mem.list(t)); mem.delete(t, mem.list(t).first().id); println(mem.list(t)); mem.clear(t); println(mem.list(t))
        println(AuthApi(base).me(t))
        server.stop()
    }
}
