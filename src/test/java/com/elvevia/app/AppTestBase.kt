package com.elvevia.app

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.elvevia.app.auth.AuthApi
import com.elvevia.app.session.AppSession
import com.elvevia.app.session.Http
import com.elvevia.stub.StubServer
import com.elvevia.stub.User
import com.elvevia.stub.keystore.InMemoryAndroidKeyStore
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Runs MainActivity under Robolectric against the in-process stand-in server (one per JVM, started
 * before BuildConfig reads elvevia.api.base). Call [signIn] before [launch] to start logged in.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    @get:Rule val compose = createEmptyComposeRule()
    val context: Context get() = ApplicationProvider.getApplicationContext()
    var scenario: ActivityScenario<MainActivity>? = null

    fun launch(): ActivityScenario<MainActivity> =
        ActivityScenario.launch(MainActivity::class.java).also { scenario = it }

    /** Tests stop and restart the shared server, so no pooled connection is carried into the next test. */
    @Before fun freshConnections() {
        Http.client.connectionPool.evictAll()
    }

    @After fun closeActivity() {
        scenario?.close()
    }

    /**
     * A new user logged in through the server's auth endpoints, stored as the app stores a login;
     * with [birthYear] the birth is declared, with [ready] onboarding and the profile prompt count as done.
     */
    fun signIn(birthYear: Int? = 1990, birthMonth: Int = 1, ready: Boolean = true): User {
        val phone = "1390000" + "%04d".format(phones.incrementAndGet())
        val api = AuthApi(BuildConfig.API_BASE_URL)
        api.sendCode(phone)
        val login = api.login(phone, server.auth.lastCode(phone)!!, "test-device")
        val session = AppSession(context)
        var status = login.status
        if (birthYear != null) status = api.declareBirth("%04d-%02d".format(birthYear, birthMonth), login.accessToken).status
        session.applyLogin(login.accessToken, login.userId, status, login.refreshToken, login.expiresIn)
        if (ready) {
            session.markOnboardingDone()
            session.markProfileAsked()
        }
        return server.users.getValue(login.userId)
    }

    companion object {
        private val phones = AtomicInteger()
        val server: StubServer = StubServer().also {
            InMemoryAndroidKeyStore.install()
            it.start()
        }
    }
}
