/*
 * Carries one overview result, the thread rows or the failure, as the EventBus event that
 * EIChatOverviewWidget renders.
 */
package nl.brileto.designtest.chat.models

import nl.brileto.designtest.eiwidgets.EIChatOverviewWidget
import nl.brileto.designtest.utilities.Try

class ChatOverviewDataHolder(val result: Try<List<EIChatOverviewWidget.ChatThreadItem>>)
