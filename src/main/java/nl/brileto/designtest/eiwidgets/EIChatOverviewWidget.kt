/*
 * Shows chat threads as text rows, each row a thread's title over its message, or a single row
 * with the error. It is subscribed to EventBus while attached and starts ChatOverviewDataThread on
 * every attach. Each ChatOverviewDataHolder it receives replaces all rows. As a sticky subscriber
 * it also gets the last event sent with postSticky as soon as it registers.
 */
package nl.brileto.designtest.eiwidgets

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import nl.brileto.designtest.chat.models.ChatOverviewDataHolder
import nl.brileto.designtest.chat.models.ChatOverviewDataThread
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class EIChatOverviewWidget(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    class ChatThreadItem(val chatThreadId: String, val toUser: String, val fromUser: String, val title: String,
                         val messageTimestamp: Long, val unreadCount: Int, val message: String,
                         val toAccepted: Boolean, val fromAccepted: Boolean)

    init { orientation = VERTICAL }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        EventBus.getDefault().register(this)
        ChatOverviewDataThread.startThread()
    }

    override fun onDetachedFromWindow() {
        EventBus.getDefault().unregister(this)
        super.onDetachedFromWindow()
    }

    // Posts come from other threads too.
    @Subscribe(sticky = true)
    fun onChatOverview(holder: ChatOverviewDataHolder) {
        post {
            removeAllViews()
            // An exception with no message shows its toString instead.
            holder.result
                .success { items -> items.forEach { addRow(it.title + "\n" + it.message) } }
                .fail { addRow(it.message ?: it.toString()) }
        }
    }

    private fun addRow(text: String) { addView(TextView(context).also { it.text = text }) }
}
