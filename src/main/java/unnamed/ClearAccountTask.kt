/*
 * Runs one suspending step chosen by caseId on input: joining a Job, running a cleanup, invoking a
 * suspend function, tracking a notification-show event, or requesting link-account state or
 * config. Only cases 2, 3, 5 and the fallback return a result; the rest return Unit.
 */
package unnamed

import co.gartelor.sdk.api.Gartelor
import co.gartelor.sdk.api.GartelorTrackingEventType
import java.net.URLEncoder
import kotlinx.coroutines.Job

class ClearAccountTask(
    val input: Any?,
    val caseId: Int,
) : suspend () -> Any? {
    override suspend fun invoke(): Any? {
        when(caseId) {
            0 -> { input as Job; input.join() }
            1 -> (input as CleanupTask).cleanUp()
            2 -> return (input as SuspendAction).invoke()
            3 -> return (input as suspend () -> Any?).invoke()
            4-> { Gartelor.trackEvent(GartelorTrackingEventType.NotificationsShow((input as NotificationEvent).notificationId)) }
            5-> { val client = (input as LinkAccountSource).client; return client.request("/link-account/state", StateRequest) }
            else-> { val config = input as ConfigSource
                with(config) {
                    val escapedIntegrationKey = URLEncoder.encode(integrationKey, "UTF-8")
                    val escapedPlatform = URLEncoder.encode("android", "UTF-8")
                    // Feature values are sorted and joined with commas, and the parameter is added
                    // only when that list is non-empty, so features "b" and "a" give
                    // "&disabledFeatures=a,b"; bundleId goes in without encoding.
                    val disabledFeatures = features.map { it.value }.sorted().joinToString(",").run { if (isEmpty()) this else "&disabledFeatures=$this" }
                    return api.sendRequest(baseUrl, "/link-account/config?integrationKey=$escapedIntegrationKey&bundle=${bundleId}&platform=$escapedPlatform$disabledFeatures", 1, null, null, ConfigRequest)
                }
            }
        }
        return Unit
    }
}
