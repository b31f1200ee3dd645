/*
 * Follows the chat overview from database to EventBus to widget. Two threads are seeded for uid
 * user and MainActivity is opened, then the posts and the widget's rows are checked as threads
 * change and after sign-out.
 */
package nl.brileto.designtest

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import java.util.concurrent.CopyOnWriteArrayList
import nl.brileto.designtest.chat.models.ChatOverviewDataHolder
import nl.brileto.designtest.chat.models.ChatOverviewDataThread
import nl.brileto.designtest.eiwidgets.EIChatOverviewWidget
import nl.brileto.designtest.utilities.Try
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatOverviewTest {
    class Recorder {
        val posts = CopyOnWriteArrayList<Try<List<EIChatOverviewWidget.ChatThreadItem>>>()

        @Subscribe
        fun onPost(holder: ChatOverviewDataHolder) { posts += holder.result }
    }

    /**
     * Builds a thread node sent by from to user. lastMessageTimestamp is the last pair's time, and
     * each message sits under its time as a string key, so 100L to hi becomes "100" -> {message:
     * hi}.
     */
    private fun thread(from: String, vararg messages: Pair<Long, String>) = mapOf("toUser" to "user", "fromUser" to from,
        "lastMessageTimestamp" to messages.last().first, "messages" to messages.associate { it.first.toString() to mapOf("message" to it.second) })

    @Test
    fun overviewFollowsTheUsersChatThreads() {
        val database = FirebaseDatabase.getInstance()
        database.getReference("chatThreads/a").setValue(thread("ann", 100L to "hi", 150L to "how are you?"))
        database.getReference("chatThreads/b").setValue(thread("bob", 200L to "hello"))
        database.getReference("users/user/chatThreads").setValue(mapOf("a" to true, "b" to true))
        val recorder = Recorder()
        EventBus.getDefault().register(recorder)
        // Cleared so that the startObject read at the end is this run's ChatOverviewDataThread.
        ChatOverviewDataThread.startObject = null

        // The widget in MainActivity starts the thread.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Rows of the latest post, sorted so that thread order does not matter; null when that
        // post is a Fail.
        fun rows() = (recorder.posts.last() as? Try.Success)?.value?.map { it.title + "\n" + it.message }?.sorted()
        await { rows()?.takeIf { it.size == 2 } }
        assertEquals(emptyList<Any>(), (recorder.posts.first() as Try.Success).value)
        // Each row is expected to show the newest message: ann's at 150, not the one at 100.
        assertEquals(listOf("user ann\nhow are you?", "user bob\nhello"), rows())
        val widget = (main.findViewById<View>(R.id.page).parent as ViewGroup).getChildAt(1) as EIChatOverviewWidget
        // Awaited, as the widget rebuilds its rows inside a post to the main looper.
        assertEquals(rows(), await { (0 until widget.childCount).map { (widget.getChildAt(it) as TextView).text.toString() }.sorted().takeIf { it.size == 2 } })

        // Checked without await, because the in-memory database runs listeners inside setValue, on
        // this thread.
        database.getReference("chatThreads/b/messages/300").setValue(mapOf("message" to "bye"))
        database.getReference("chatThreads/b/lastMessageTimestamp").setValue(300L)
        assertEquals(listOf("user ann\nhow are you?", "user bob\nbye"), rows())
        // Thread c is listed for the user but has no node yet; the overview's ListnerKiller must
        // then hold four listeners.
        database.getReference("users/user/chatThreads/c").setValue(true)
        assertEquals(4, (ChatOverviewDataThread.startObject as ChatOverviewDataThread).listenerKiller.listeners.size)

        // With nobody signed in, ChatBuilder.getDatabase answers Fail, and a new
        // ChatOverviewDataThread is expected to post that Fail.
        FirebaseAuth.getInstance().signOut()
        ChatOverviewDataThread().start()
        await { recorder.posts.last() as? Try.Fail }
        EventBus.getDefault().unregister(recorder)
    }
}
