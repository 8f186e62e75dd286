/*
 * Builds a snackbar sender and the host composable that draws its messages. useSnackbar keeps
 * remembered state for how the current message looks (width, type, render, action buttons) and for
 * the last drawn SnackbarData. The sender either dismisses what is on screen and shows the new
 * message at once, or offers it to SnackbarQueueManager with a priority. A processor coroutine,
 * started lazily, drains that queue one message at a time with pauses between them. The host reads
 * the same state to draw each snackbar with an icon and colour chosen by type.
 */
package com.example.comiexhibitionhelper.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarData
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.example.comiexhibitionhelper.data.static_.StaticColors
import com.example.comiexhibitionhelper.service.smartTheme

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Returns a sender and a host composable. Messages only appear once the host is placed in the
 * layout, because it draws the `SnackbarHost` that `showSnackbar` waits on.
 */
@Composable
fun useSnackbar(): UseSnackbarReturn {
    
    // Both come from useScaffoldState, and every coroutine below is launched in this scope.
    val (snackbarHostState, scope) = useScaffoldState()
    
    // The default render shows only the message text. Since showing never resets it, a custom
    // render stays in use for later messages.
    val snackbarContent = remember { mutableStateOf<@Composable (SnackbarData) -> Unit>({ Text(it.visuals.message) }) }
    val width = remember { mutableStateOf(250.dp) }
    val type = remember { mutableStateOf(SnackbarType.Success) }
    val action = remember { mutableStateOf<(@Composable (SnackbarHostState) -> Unit)?>(null) }
    val dismissAction = remember { mutableStateOf<(@Composable (SnackbarHostState) -> Unit)?>(null) }
    // The host writes this each time it draws a snackbar, so an overriding message can dismiss
    // whatever is visible.
    val currentSnackbarData = remember { mutableStateOf<SnackbarData?>(null) }
    
    // Remembered, so a recomposition does not forget the running processor and start another.
    var messageProcessorJob: Job? by remember { mutableStateOf(null) }
    
    // Width and type are overwritten when a message is shown, so a queued message does not change
    // the one on screen. Render, action and dismissAction are replaced only when non-null, so
    // passing null keeps whatever the previous message set.
    val showing = { params: UseMessageParams ->
        width.value = params.width
        type.value = params.type

        if(params.render != null) snackbarContent.value = params.render
        if(params.action != null) action.value = params.action
        if(params.dismissAction != null) dismissAction.value = params.dismissAction
    }

    val useMessage = { params: UseMessageParams ->

        if(params.overridePrevious) {

            // Dismissing resumes the showSnackbar call that is waiting, which frees the host.
            // Clearing the field stops a second override from dismissing the same data again.
            currentSnackbarData.value?.dismiss()
            currentSnackbarData.value = null
            
            scope.launch {
                try {
                    showing(params)
                    // Suspends until this snackbar is dismissed or its duration runs out.
                    snackbarHostState.showSnackbar(
                        message       = params.msg,
                        actionLabel   = params.actionLabel,
                        withDismissAction   = params.withDismissAction,
                        duration      = params.duration,
                    )
                } catch (e: Exception) {
                    // Showing right away failed, so hand the message to the queue instead
                    val priority = when(params.type){
                        // The type decides the default priority: Error is High, Warning is Normal,
                        // and Success and Info are Low.
                        SnackbarType.Error -> MessagePriority.High
                        SnackbarType.Warning -> MessagePriority.Normal
                        SnackbarType.Success -> MessagePriority.Low
                        SnackbarType.Info -> MessagePriority.Low
                    }

                    // An explicit priority wins only when it is not Normal. An Error sent with
                    // Normal becomes High, and an Info sent with High stays High.
                    val finalPriority = if (params.priority != MessagePriority.Normal) params.priority else priority

                    val queuedMessage = QueuedMessage(params, finalPriority)
                    // addMessage reports whether the message entered the queue. If it did not, no
                    // processor is started for it.
                    val wasAdded = SnackbarQueueManager.addMessage(queuedMessage)

                    // isActive != true also holds for a null job. So the first queued message
                    // starts the processor, and a finished or cancelled one is replaced, while a
                    // running one is reused.
                    if (wasAdded && (messageProcessorJob?.isActive != true)) {
                        messageProcessorJob = scope.launch {
                            processMessageQueue(snackbarHostState, currentSnackbarData, showing)
                        }
                    }
                }
            }
        } else {
            // On the non-override path the same priority mapping applies, but the message is
            // always offered to the queue and waits its turn.
            val priority = when(params.type){
                SnackbarType.Error -> MessagePriority.High
                SnackbarType.Warning -> MessagePriority.Normal
                SnackbarType.Success -> MessagePriority.Low
                SnackbarType.Info -> MessagePriority.Low
            }

            val finalPriority = if (params.priority != MessagePriority.Normal) params.priority else priority

            val queuedMessage = QueuedMessage(params, finalPriority)
            val wasAdded = SnackbarQueueManager.addMessage(queuedMessage)

            if (wasAdded && (messageProcessorJob?.isActive != true)) {
                messageProcessorJob = scope.launch {
                    processMessageQueue(snackbarHostState, currentSnackbarData, showing)
                }
            }

            messageProcessorJob ?: scope.launch { delay(100) }
        }
    }
    
    // Width, type, actions and render are read at draw time, so whatever showing last wrote
    // decides how the visible snackbar looks.
    val content:@Composable () -> Unit = {
        SnackbarHost(
            modifier      = Modifier.padding(bottom = 20.dp),
            hostState     = snackbarHostState,
            snackbar = { data ->

                currentSnackbarData.value = data

                Box(
                    modifier         = Modifier.fillMaxWidth(),
                    contentAlignment = Alignment.Center
                ) {
                    // actionOnNewLine is set whenever either button lambda exists. Each lambda
                    // receives snackbarHostState.
                    Snackbar(
                        modifier         = Modifier.width(width.value),
                        action           = action.value?.let { { it(snackbarHostState) } },
                        dismissAction    = dismissAction.value?.let { { it(snackbarHostState) } },
                        actionOnNewLine  = action.value!=null || dismissAction.value!=null,

                        shape            = RoundedCornerShape(6.dp),
                        containerColor   = smartTheme(
                            MaterialTheme.colorScheme.surface,
                            MaterialTheme.colorScheme.inverseSurface,
                        ),
                    ){
                        Row(verticalAlignment = Alignment.CenterVertically){
                            // Error and Warning get their own icon and StaticColors tint. Success,
                            // Info and any other type fall back to a green check.
                            Icon(
                                imageVector        = when(type.value){
                                    SnackbarType.Error -> Icons.Filled.Error
                                    SnackbarType.Warning -> Icons.Filled.Warning
                                    else -> Icons.Default.Check
                                },
                                contentDescription = "",
                                tint               = when(type.value){
                                    SnackbarType.Error -> StaticColors.Error.value
                                    SnackbarType.Warning -> StaticColors.Warning.value
                                    else -> Color.Green
                                }
                            )
                            Spacer(Modifier.padding(end = 10.dp))
                            // Draws the body by calling the stored render lambda with this
                            // snackbar's data.
                            useSnackbarContent(snackbarContent,data)
                            Spacer(Modifier.padding(end = 10.dp))
                        }
                    }
                }
            }
        )
        
    }

    // The sender is a plain lambda, so it can be called from non-composable code such as click
    // handlers. The host must be placed in the layout for anything to appear.
    return UseSnackbarReturn(
        useMessage = useMessage,
        SnackBarHostWithDefault = content
    )
}

/**
 * Reading state.value inside a composable means the snackbar redraws when a new render lambda is
 * stored.
 */
@Composable
private fun useSnackbarContent(state: MutableState<@Composable (SnackbarData) -> Unit>, data:SnackbarData) = state.value(data)

/**
 * Drains SnackbarQueueManager in an endless loop. When the queue is idle it polls every 500 ms.
 * Each shown message is followed by a pause set by its type. A failure clears the tracked data and
 * waits one second. The loop ends only when its coroutine is cancelled.
 */
private suspend fun processMessageQueue(
    snackbarHostState: SnackbarHostState,
    currentSnackbarData: MutableState<SnackbarData?>,
    showing: (UseMessageParams) -> Unit,
) {
    while (true) {
        // A null result means nothing is queued, so the loop sleeps and asks again.
        val nextMessage = SnackbarQueueManager.getNextMessage()
        
        if (nextMessage == null) {
            delay(500)
            continue
        }

        try {
            // Styling is written before showSnackbar, so the host draws this message with its own
            // type and render.
            showing(nextMessage.params)
            snackbarHostState.showSnackbar(
                message       = nextMessage.params.msg,
                actionLabel   = nextMessage.params.actionLabel,
                withDismissAction   = nextMessage.params.withDismissAction,
                duration      = nextMessage.params.duration,
            )

            // When showSnackbar returns, the snackbar is already gone. This extra gap, from 3 s
            // for Error down to 1.5 s for Info, spaces out messages sent back to back.
            val displayDuration = when (nextMessage.params.type) {
                SnackbarType.Error -> 3000L
                SnackbarType.Warning -> 2500L
                SnackbarType.Success -> 2000L
                SnackbarType.Info -> 1500L
            }
            
            delay(displayDuration)
            
            // Cleared so that a later overriding message does not try to dismiss data that is no
            // longer shown.
            currentSnackbarData.value = null
            
        } catch (e: Exception) {
            currentSnackbarData.value = null
            
            // Waits one second so that a failure which keeps repeating does not spin the loop.
            delay(1000)
        }
    }
}
