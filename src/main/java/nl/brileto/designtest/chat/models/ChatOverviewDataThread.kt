/*
 * Runs a background thread that keeps a live overview of the signed-in user's chat threads and
 * broadcasts it as sticky ChatOverviewDataHolder events on EventBus. run fetches the database
 * through ChatBuilder, posts an empty list, then getMessages subscribes to the user record and to
 * each chat thread it names. Every thread change rewrites its entry in the shared companion map
 * lastConversations, and updateContents reposts the whole list. startThread reuses a live instance
 * or starts a fresh one.
 */
package nl.brileto.designtest.chat.models

import com.google.firebase.database.FirebaseDatabase
import java.util.LinkedHashMap
import java.util.concurrent.Semaphore
import nl.brileto.designtest.chat.utilites.ChatBuilder
import nl.brileto.designtest.chat.utilites.ListnerKiller
import nl.brileto.designtest.eiwidgets.EIChatOverviewWidget
import nl.brileto.designtest.utilities.AlmaLog
import nl.brileto.designtest.utilities.Try
import org.greenrobot.eventbus.EventBus

class ChatOverviewDataThread : Thread() {
    /**
     * Starts with zero permits, so acquire in run blocks instead of returning.
     */
    private val latch = Semaphore(0)
    /**
     * One instance is passed to every listener registration this thread makes.
     */
    val listenerKiller = ListnerKiller()
    /**
     * Thread ids already subscribed; add returns false for a repeat, so later user-record updates
     * subscribe only to new ids.
     */
    private val watchedThreads = HashSet<String>()

    override fun run() {
        AlmaLog.d("OVERVIEW OPEN")
        ChatBuilder.getDatabase { it
                .success { (database, user) ->
                    EventBus.getDefault().postSticky(ChatOverviewDataHolder(Try.Success(emptyList())))
                    getMessages(database, user.uid)
                    AlmaLog.d("OVERVIEW INIT")
                }
                .fail {
                    AlmaLog.e(it)
                    EventBus.getDefault().postSticky(ChatOverviewDataHolder(Try.Fail(it)))
                }
        }
        // Keeps the thread (and its listeners) alive; nothing releases the latch.
        latch.acquire()
        AlmaLog.d("OVERVIEW QUIT")
    }

    internal fun getMessages(database: FirebaseDatabase, myUser: String) {
        // This callback runs again on each change of the user record, not once.
        ChatAuthUser.getAuthUserContinous(database, listenerKiller, myUser) { userTry ->
            userTry
                .success { chatUser ->
                    chatUser.chatThreads.filter { watchedThreads.add(it) }.forEach { chatThreadId ->
                        ChatThread.getThreadAddChangelistener(database, listenerKiller, chatThreadId) {
                            it.success { chatThread ->
                                if (chatThread != null) {
                                    // A missing entry is created; an existing one is replaced only
                                    // when the incoming timestamp is not older, e.g. stored 100
                                    // and incoming 100 replaces it, incoming 90 keeps it.
                                    val thisChat = lastConversations[chatThread.chatThreadId]
                                    if (thisChat == null) {
                                        // The preview text is the message stored under the
                                        // last-message timestamp key.
                                        lastConversations += chatThread.chatThreadId to EIChatOverviewWidget.ChatThreadItem(
                                            chatThread.chatThreadId,
                                            chatThread.toUser,
                                            chatThread.fromUser,
                                            "${chatThread.toUser} ${chatThread.fromUser}",
                                            chatThread.lastMessageTimestamp.toLong(),
                                            1,
                                            chatThread.messages[chatThread.lastMessageTimestamp]!!.message,
                                            chatThread.toAccepted,
                                            chatThread.fromAccepted
                                        )
                                    } else if (thisChat.messageTimestamp <= chatThread.lastMessageTimestamp.toLong()) {
                                        lastConversations += chatThread.chatThreadId to EIChatOverviewWidget.ChatThreadItem(
                                            chatThread.chatThreadId,
                                            chatThread.toUser,
                                            chatThread.fromUser,
                                            "${chatThread.toUser} ${chatThread.fromUser}",
                                            chatThread.lastMessageTimestamp.toLong(),
                                            1,
                                            chatThread.messages[chatThread.lastMessageTimestamp]!!.message,
                                            chatThread.toAccepted,
                                            chatThread.fromAccepted
                                        )
                                    }
                                    // Republishes after each single-thread change.
                                    updateContents()
                                }
                            }
                        }

                    }
                    // Republishes after subscribing, even when no new thread ids were added.
                    updateContents()
                }.fail {
                    AlmaLog.e(it)
                    // Being sticky, the failure replaces the last posted list for subscribers that
                    // register later.
                    EventBus.getDefault().postSticky(ChatOverviewDataHolder(Try.Fail(it)))
                }
        }
    }

    internal fun updateContents() {
        AlmaLog.d("OVERVIEW UPDATE")
        // The list follows first-insertion order, because += builds a new LinkedHashMap in which a
        // replaced key keeps its position.
        EventBus.getDefault().postSticky(ChatOverviewDataHolder(Try.Success(lastConversations.values.toList())))
    }

    companion object {
        /**
         * Lives in the companion, so entries outlast any single thread instance.
         */
        var lastConversations: Map<String, EIChatOverviewWidget.ChatThreadItem> = LinkedHashMap()
        var startObject: Thread? = null
        fun startThread(): Thread {
            // A finished thread is dropped so the next check starts a new one.
            if(startObject != null && !startObject!!.isAlive) {
                startObject = null
            }
            if (startObject == null) {
                startObject = ChatOverviewDataThread()
                startObject!!.name = "ChatOverviewDataThread"
                startObject!!.start()
            }
            return startObject!!
        }
    }
}
