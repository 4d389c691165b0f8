package com.pritavex.sports

import android.widget.TextView
import com.pritavex.sports.ui.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {

    @Test
    fun emptyCodeIsRefusedBeforeAnyRequest() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.findViewById<TextView>(R.id.btnLogin).performClick()
        assertEquals(activity.getString(R.string.login_error_empty), activity.findViewById<TextView>(R.id.tvError).text.toString())
    }
}
