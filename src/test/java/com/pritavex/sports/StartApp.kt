/*
 * Launches one activity of the app under Robolectric with a real launcher intent, or the class and
 * extras named by system properties. It runs the main looper for about three seconds, then prints
 * the visible view tree.
 */
package com.pritavex.sports

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start (README: mvn -q test -Dtest=StartApp): Robolectric plays Android's part, launching the
 * manifest's launcher activity as the home screen would, then prints what the screen shows.
 * Like `am start -n <activity> --es key value`, -Dstart.activity=<class> and
 * -Dstart.extras=key=value,... start another activity with string extras. It checks nothing.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        // The launcher query is limited to this app's package, so only its own launcher activities
        // match.
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.packageName)
        // The first matching activity is used unless start.activity names one.
        val name = System.getProperty("start.activity") ?: context.packageManager.queryIntentActivities(launch, 0).first().activityInfo.name
        // Items are split on commas, so a value cannot contain one. The key is the part before the
        // first =, and an item with no = becomes both key and value.
        System.getProperty("start.extras")?.split(",")?.forEach { launch.putExtra(it.substringBefore("="), it.substringAfter("=")) }
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(name) as Class<Activity>
        val activity = Robolectric.buildActivity(activityClass, launch.setComponent(ComponentName(context, name))).setup().get()
        // Thirty rounds each step the fake clock 100 ms and sleep 100 ms of real time, so posted
        // work and background loads can finish before printing.
        repeat(30) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(100) }
        println("Started $name: ${activity.title}")
        show(activity.window.decorView, "")
    }

    /**
     * Views that are not visible are skipped together with everything inside them.
     */
    private fun show(view: View, indent: String) {
        if (view.visibility != View.VISIBLE) return
        // A view whose ID has no resource entry makes getResourceEntryName throw, so the ID is
        // treated as absent.
        val id = if (view.id != View.NO_ID) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null
        // An empty TextView prints its hint instead, marked as such.
        val text = (view as? TextView)?.let { it.text?.toString()?.ifEmpty { it.hint?.let { h -> "(hint: $h)" } } }
        // Views with neither an ID nor text are not printed, but their children are still visited.
        if (id != null || !text.isNullOrEmpty()) println("$indent${view.javaClass.simpleName}${id?.let { " #$it" } ?: ""}${text?.let { " \"$it\"" } ?: ""}")
        if (view is ViewGroup) for (i in 0 until view.childCount) show(view.getChildAt(i), "$indent  ")
    }
}
