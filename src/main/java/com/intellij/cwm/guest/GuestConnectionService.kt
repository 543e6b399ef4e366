/*
 * Reports a guest client's connection lifecycle in a project session to an analytics listener and
 * to the lifecycle usage collector. connect() captures the session's connection, link info,
 * join-session id and listener into fields, then reports the connection on an IO coroutine.
 * logDisconnect() works out how long the guest stayed and picks a disconnect reason from the
 * connection state, then reports the disconnect the same two ways in a background child coroutine.
 * Because logDisconnect() reads fields that only connect() sets, connect() must run first.
 * Reporting failures are caught and logged as warnings, and log texts come from a packed string
 * table in the companion that is decoded lazily.
 */
package com.intellij.cwm.guest

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.backend.analytics.AnalyticsBackendListener
import com.intellij.cwm.backend.analytics.getClientMoniker
import com.intellij.cwm.backend.connection.ConnectionServiceHolder
import com.intellij.cwm.license.BackendJoinLinkData
import com.intellij.cwm.plugin.following.FollowMeManager
import com.intellij.cwm.plugin.join.BackendJoinLinkManager
import com.intellij.cwm.plugin.join.withExponentialRetry
import com.intellij.cwm.plugin.permissions.CwmSharedPermissionManager
import com.intellij.cwm.plugin.permissions.toStatisticsData
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.idea.AppMode
import com.intellij.openapi.application.ex.ApplicationManagerEx
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.rd.util.launchChildBackground
import com.intellij.platform.split.connection.TransportType
import com.intellij.platform.split.connection.impl.ClosedConnectionState
import com.intellij.platform.split.connection.impl.SplitConnection
import com.intellij.platform.split.connection.impl.client.ClientAwareConnection
import com.intellij.platform.split.connection.impl.link.info.ClientLinkInfo
import com.jetbrains.codeWithMe.client.ClientInfo
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.codeWithMe.model.ReflectionUtil
import com.jetbrains.rd.platform.codeWithMe.statistics.CodeWithMeLifecycleUsagesCollector
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rdserver.connection.BackendConnectionManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.lang.reflect.InvocationTargetException

/**
 * Holds one guest session's reporting state; the mutable fields stay null until connect() fills
 * them.
 */
internal class GuestConnectionService(private val session: ClientProjectSession, private val scope: CoroutineScope) : LifetimedService() {
    /**
     * Set by connect(); logDisconnect() dereferences it with !!, so calling that first throws.
     */
    private var connection: SplitConnection? = null
    /**
     * Read with !! by logGuestConnected(), and checked for null by handleDisconnect(), which then
     * skips the listener report.
     */
    var clientLinkInfo: ClientLinkInfo? = null
    /**
     * Join-link session id captured at connect time; if it is still null, logDisconnect() logs an
     * error and reports nothing.
     */
    private var sessionId: String? = null
    /**
     * When null, connectWithRetry() and disconnectWithRetry() return early without calling any
     * listener.
     */
    private var listener: AnalyticsBackendListener? = null
    /**
     * Set once at construction, so the reported duration counts from service creation, not from
     * connect().
     */
    private var startTimeMillis: Long

    init {
        val seed = 108844541911903L
        // Timestamp obtained through a reflectively resolved method
        val timeArgs = ReflectionUtil.callArguments()
        val timeMethod = ReflectionUtil.resolveMethod(-6713914698190852487L, seed)
        startTimeMillis = try {
            // The method is invoked statically (null receiver) with the resolved arguments, and
            // its result is cast to Long.
            timeMethod.invoke(null, *timeArgs) as Long
        } catch (e: InvocationTargetException) {
            // Unwraps the reflection wrapper so callers see the invoked method's own exception.
            throw e.targetException
        }
    }

    /**
     * Captures shared state synchronously, then reports asynchronously, so it returns without
     * waiting on the listener or the collector.
     */
    fun connect() {
        val seed = 54353329860415L
        val connectionManager = ConnectionServiceHolder.getInstance(session.project).get()
        // The cast throws ClassCastException if the project's connection manager is any other
        // implementation.
        val connectionSession = (connectionManager as BackendConnectionManager).getClientSessions().getSession(session.clientId)
        val backendJoinLinkManager = BackendJoinLinkManager.getInstance(session.project)
        sessionId = backendJoinLinkManager.getCurrentSessionId()
        connection = connectionSession.getConnectionHolder().getConnection()
        clientLinkInfo = connection?.getClientLinkInfo()
        // The join link data is safe-cast and then unwrapped through two nested get() calls; any
        // null along the way leaves listener null.
        listener = (backendJoinLinkManager.getJoinLinkData() as? BackendJoinLinkData)?.get()
            ?.get()
        // Do not check if running from IDE
        if (listener == null && !PluginManagerCore.isRunningFromSources() && !ApplicationManagerEx.isInIntegrationTest()) {
            // The error is skipped when running from sources or in integration tests, and
            // connect() continues in every case; the later listener report then returns early.
            LOG.error(decryptString(518735182, -518723431, seed.toInt()))
        }

        // notifyConnected finishes, retries included, before the usage-collector event is logged.
        scope.launch(Dispatchers.IO) {
            // notifyConnected re-reads the session and connection from the manager instead of
            // using the fields set above.
            notifyConnected(connectionManager)
            logGuestConnected()
        }
    }

    fun logDisconnect() {
        val seed = 43895019889888L
        val connectionManager = ConnectionServiceHolder.getInstance(session.project).get()

        // Requires connect() to have run, because connection is otherwise null.
        val connectionState = connection!!.getState().value
        // Exactly two reasons are possible: one for ClosedConnectionState and one for any other
        // state.
        val disconnectReason = if (connectionState is ClosedConnectionState) {
            decryptString(454102672, -454118527, seed.toInt())
        } else {
            decryptString(454102679, 454128341, seed.toInt())
        }
        val timeArgs = ReflectionUtil.callArguments()
        val timeMethod = ReflectionUtil.resolveMethod(7308259404462139846L, seed)
        val now = try {
            timeMethod.invoke(null, *timeArgs) as Long
        } catch (e: InvocationTargetException) {
            throw e.targetException
        }
        // Example: startTimeMillis 1_000 and now 181_000 give 180_000, which logGuestDisconnected
        // reports as 3 minutes.
        val clientConnectionDurationInMillis = now - startTimeMillis
        // The guest count and user are read now, on the caller's thread, so the coroutine reports
        // the values from the moment of disconnect.
        val currentGuests = session.project.service<GuestCountService>().getCurrentGuestsCount()
        val user = FollowMeManager.getInstance(session.project).getUser(session.clientId)
        // A local copy lets the null check below smart-cast to String.
        val sessionId = sessionId

        // Returning here skips both the listener report and the collector event.
        if (sessionId == null) {
            LOG.error(decryptString(454102678, -454102235, seed.toInt()))
            return
        }
        // Both reports run in order in one child coroutine of scope.
        scope.launchChildBackground {
            handleDisconnect(
                connectionManager as BackendConnectionManager,
                clientConnectionDurationInMillis,
                disconnectReason,
            )
            logGuestDisconnected(clientConnectionDurationInMillis, currentGuests, user, sessionId)
        }
    }

    /**
     * Catches every Throwable and logs it as a warning, so a reporting failure never reaches the
     * launching coroutine.
     */
    private suspend fun notifyConnected(connectionManager: BackendConnectionManager) {
        val seed = 14741155834769L
        try {
            val connectionSession = connectionManager.getClientSessions().getSession(session.clientId)
            val connection = connectionSession.getConnectionHolder().getConnection()
            val clientLinkInfo = connection.getClientLinkInfo()
            // Without link info there is no transport type or connection parameters, so the report
            // is skipped.
            if (clientLinkInfo == null) {
                LOG.error(decryptString(828047851, -828050893, seed.toInt()))
                return
            }
            // Moniker and user subject are present only when the connection is a
            // ClientAwareConnection whose client info is a ClientInfo; otherwise null is sent.
            val info = (connection as? ClientAwareConnection)?.getClientHandle()?.getClientInfo() as? ClientInfo
            val clientMoniker = info?.let { getClientMoniker(it) }
            val clientUserSubject = info?.getUserSubject()

            // The anonymized install id comes from the manager's parameters for this link.
            val parameters = connectionManager.getConnectionParameters(clientLinkInfo)
            connectWithRetry(
                clientLinkInfo.getTransportType(), parameters.getClientAnonymizedInstallId(), clientMoniker,
                clientUserSubject,
            )
        }
        catch (e: Throwable) {
            LOG.warn(decryptString(828047848, -828052896, seed.toInt()) + e.message, e)
        }
    }

    /**
     * Unlike notifyConnected, this uses the connection and link info stored by connect() rather
     * than looking them up again.
     */
    private suspend fun handleDisconnect(
        connectionManager: BackendConnectionManager,
        clientConnectionDurationInMillis: Long,
        disconnectReason: String,
    ) {
        val seed = 50204062446772L
        try {
            // A local copy makes the null check smart-cast and fixes the value for the rest of the
            // call.
            val clientLinkInfo = clientLinkInfo
            if (clientLinkInfo == null) {
                LOG.error(decryptString(189701825, -189697078, seed.toInt()))
                return
            }

            val info = (connection as? ClientAwareConnection)?.getClientHandle()?.getClientInfo() as? ClientInfo
            val clientMoniker = info?.let { getClientMoniker(it) }
            val clientUserSubject = info?.getUserSubject()

            val parameters = connectionManager.getConnectionParameters(clientLinkInfo)
            disconnectWithRetry(
                clientLinkInfo.getTransportType(),
                parameters.getClientAnonymizedInstallId(),
                clientConnectionDurationInMillis,
                clientMoniker,
                disconnectReason,
                clientUserSubject
            )
        }
        catch (e: Throwable) {
            LOG.warn(decryptString(189701824, -189705579, seed.toInt()) + e.message, e)
        }
    }

    /**
     * Sends the connect event through withExponentialRetry, so a failing listener call can be
     * repeated under that helper's policy.
     */
    private suspend fun connectWithRetry(
        transportType: TransportType,
        clientAnonymizedInstallId: String,
        connectedClientMoniker: String?,
        connectedUserSubject: String?,
    ) {
        val seed = 51909476434169L
        val listener = listener
        // A missing listener is an error only outside source runs and integration tests; either
        // way nothing is sent.
        if (listener == null) {
            if (!PluginManagerCore.isRunningFromSources() && !ApplicationManagerEx.isInIntegrationTest()) {
                LOG.error(decryptString(501688964, -501678913, seed.toInt()))
            }
            return
        }
        withExponentialRetry(2.0, 3) {
            listener.onGuestConnected(
                toAnalyticsTransport(transportType),
                clientAnonymizedInstallId,
                connectedClientMoniker,
                connectedUserSubject
            )
        }
    }

    /**
     * Same guard and retry as connectWithRetry. Note that the listener takes duration and reason
     * before the install id, an order that differs from this method's parameters.
     */
    private suspend fun disconnectWithRetry(
        transportType: TransportType,
        clientAnonymizedInstallId: String,
        clientConnectionDurationInMillis: Long,
        disconnectedClientMoniker: String?,
        disconnectReason: String?,
        disconnectedUserSubject: String?,
    ) {
        val seed = 98128231481204L
        val listener = listener
        if (listener == null) {
            if (!PluginManagerCore.isRunningFromSources() && !ApplicationManagerEx.isInIntegrationTest()) {
                LOG.error(decryptString(1113675016, -1113685983, seed.toInt()))
            }
            return
        }
        // Uses the same retry arguments as the connect report.
        withExponentialRetry(2.0, 3) {
            listener.onGuestDisconnected(
                toAnalyticsTransport(transportType),
                clientConnectionDurationInMillis,
                disconnectReason,
                clientAnonymizedInstallId,
                disconnectedClientMoniker,
                disconnectedUserSubject
            )
        }
    }

    /**
     * The !! on the session id and on clientLinkInfo throws inside the try, so a missing value
     * becomes a warning instead of a crash.
     */
    private fun logGuestConnected() {
        val seed = 60152787611139L
        try {
            // Counts every guest session of the project at the moment this runs, not at connect()
            // time.
            val guestsCount = ClientSessionsManager.getProjectSessions(session.project, ClientKind.GUEST).size
            val permissionModel = CwmSharedPermissionManager.getInstance(session.project).getClientPermissionModel(session)
            val currentSessionId = BackendJoinLinkManager.getInstance(session.project).getCurrentSessionId()!!
            CodeWithMeLifecycleUsagesCollector.CodeWithMeLifecycleLogger.onCwmGuestConnected(
                currentSessionId, session.clientId, guestsCount, permissionModel.toStatisticsData(),
                clientLinkInfo!!.getTransportType(), AppMode.isRemoteDevHost()
            )
        }
        catch (e: Throwable) {
            LOG.warn(decryptString(1770636412, 1770621253, seed.toInt()) + e.message, e)
        }
    }

    /**
     * Converts the duration to whole minutes by integer division, truncating: 179_999 ms gives 179
     * s, then 2 minutes.
     */
    private fun logGuestDisconnected(
        clientConnectionDurationInMillis: Long,
        currentGuests: Int,
        user: RdUserModel,
        sessionId: String,
    ) {
        val seed = 38061772690124L
        try {
            CodeWithMeLifecycleUsagesCollector.CodeWithMeLifecycleLogger.onCwmGuestDisconnected(
                sessionId, ClientId(user.userId.clientIdValue), currentGuests,
                (clientConnectionDurationInMillis / 1000 / 60).toInt()
            )
        }
        catch (e: Throwable) {
            LOG.warn(decryptString(-227493710, -227484231, seed.toInt()) + e.message, e)
        }
    }

    companion object {
        /**
         * Seven masks, cycled by character position within each chunk when the string table is
         * unpacked.
         */
        private val CHUNK_MASKS = intArrayOf(42, 26, 33, 86, 2, 11, 23)

        /**
         * The table has 256 entries, so indexing by a character's low byte (0..255) is always in
         * range.
         */
        private val KEY_SHIFTS = intArrayOf(
            16, 204, 39, 235, 25, 217, 145, 100, 96, 77,
            201, 26, 197, 86, 3, 211, 206, 185, 198, 60,
            207, 85, 98, 102, 59, 149, 127, 62, 196, 113,
            70, 50, 42, 54, 114, 83, 117, 208, 78, 181,
            53, 224, 222, 250, 116, 58, 122, 234, 210, 131,
            35, 133, 2, 232, 151, 17, 215, 187, 125, 65,
            123, 157, 244, 138, 160, 188, 57, 255, 75, 200,
            71, 69, 73, 237, 225, 180, 89, 136, 156, 226,
            249, 139, 29, 93, 252, 165, 84, 23, 7, 182,
            175, 147, 74, 47, 212, 216, 128, 90, 37, 142,
            253, 163, 76, 49, 173, 121, 15, 48, 229, 246,
            119, 148, 79, 38, 192, 103, 97, 162, 218, 12,
            19, 82, 191, 56, 190, 80, 240, 92, 213, 203,
            153, 88, 194, 109, 205, 239, 111, 95, 67, 251,
            9, 5, 161, 14, 159, 137, 31, 10, 18, 66,
            87, 172, 179, 21, 183, 202, 220, 135, 219, 6,
            171, 20, 107, 43, 63, 81, 236, 158, 68, 72,
            101, 238, 155, 167, 140, 228, 223, 1, 242, 130,
            55, 193, 108, 245, 64, 150, 11, 209, 247, 176,
            115, 169, 124, 230, 106, 91, 118, 241, 34, 134,
            61, 141, 132, 8, 231, 184, 45, 174, 46, 104,
            195, 243, 129, 248, 177, 221, 4, 51, 41, 227,
            32, 0, 30, 146, 178, 233, 254, 214, 126, 143,
            120, 199, 52, 166, 24, 40, 152, 164, 94, 27,
            154, 36, 112, 44, 105, 28, 33, 99, 13, 170,
            22, 168, 144, 186, 189, 110,
        )

        /**
         * Holds the 17 masked chunks produced by the init block; each is decoded on demand by
         * decryptString.
         */
        private val encryptedStrings: Array<String?>
        /**
         * Cache with one slot per table entry, filled on the first request for that index.
         */
        private val decryptedStrings: Array<String?>

        // Unpacks the string table: each chunk is prefixed by its length and masked with its blob's key
        init {
            // The two blobs must yield at most 17 chunks, or count runs past the array.
            val strings = arrayOfNulls<String>(17)
            var count = 0
            // The first chunk's length comes from chunkLength below; each later length is the
            // character just before its chunk.
            var blob = "1\u00138Y\u000aY\u00183\u0015.C\u0011\u0019\u0018\u0001{"
            var chunkLength = '\u000e'.code
            var blobKey = 124
            var lastBlob = false
            var position = -1
            while (true) {
                // Starting at -1, the increment puts the first chunk at index 0; for later chunks
                // it steps past the length character.
                position++
                val chars = blob.substring(position, position + chunkLength).toCharArray()
                for (j in chars.indices) {
                    // Each character is XORed with the blob key combined with the mask for its
                    // position; for example, index 8 uses CHUNK_MASKS[1].
                    chars[j] = (chars[j].code xor (blobKey xor CHUNK_MASKS[j % 7])).toChar()
                }
                strings[count++] = String(chars).intern()
                position += chunkLength
                // When data remains, the character at position gives the next chunk's length.
                if (position < blob.length) {
                    chunkLength = blob[position].code
                    continue
                }
                // Stops once the second blob is exhausted.
                if (lastBlob) break
                // Switches to the second blob, which has its own first length and key; position is
                // reset so the next increment starts at 0.
                blob = "³¡÷¤ô\u001f\u0060ú\u0007b\u000a;É'Yè\u0019\u0016÷É\u001eý\u0008÷\u0016i)\u008f\u001e\u000b¯SÛw>±s\u0091Í\u0091iHN{¯ÓøR\u0001è\u0098Ñ1\u0094)\u001ef\u0087´È}IÔ\u00adÂû\u008d3à\u000e¯\u0011¾<\u0090\u0018\u0094d\u001eÇÈÐÈ\u009aö\u0002a9W\u000d8\u0019OêÝ\u0088\u00a0\u009eL\u009bWõÁ3§äQ\u001e+\u000aî\u00181+÷ï\u0019¤Æ×\u0096\u0016×Ë\u009aºeèåÔøÒ\u007f_Êêx\u0016ø/<Èg\u000e/\u0083\u00839ÐÂ\u0011yöì¯;\u0008 \u0080\u0096\u0018\u0013¶eõ-[¨C\u000bÆ\u0090\u0090C\u009eI@ÙÚ¦m:[\u0098î0åü\u001fA\u009f\u009eJ£[Ø\u000aêÑì«¹QãP\u00866ZôG\u009fÕ(}\u0099)\u001c\u008ef\u0083\u00adRmûx§\u008cõz)nMÓTv²ºÕ\u0098VÈ7\u0084^^,\u0084m÷x®Î\u008d\u001b\u007f\u0016\u0092\u0001%@\u0093\u009b2\u0084,\u008a7ê5ÐúÙ\u0097@ýZ7×ëî{\u0084\u0082±¬ÝïÆO\u0003EB\u0006GLÿ\u009e\u001eÞÈ\u001dÄHÆ¶Í\u00034óa·JöB®Ûp¤@ADyà\u009c)\u000e©\u0000gaÎôhKÕê»¶à÷tàs\u0010VvI\u0001ÅûEâ\u0010\u0092â\u001bNÏ¨\u0008\u0085ù'f\u001cè\u0001%&O»\u000c%à\u0086ÄaMô4\u0095§!&öYèÅëgøÏ'\u0003G¹\u0092{ «·\u00887µá\u0090½&wê/\u000f\u0084ÃHÉÜá\u00067áuî|@¹æÁ\u0003½C\u008f\u0092R\u008c6'\u007f\u0094ý>Þ6Km±=\u0081\u000a±Ñ<±y/\u0024ØnlEÍÈµ+½±¼Ö_X44Yd´ðæ´\u0012ìlOÞ<¸\u0018\u0091d¾ÇÜÐJ\u0090¹Gi=øv×(\u0087\u008eb%fz=\u0080\u0007\u0091p8\u0085ù©4\u0008lv\u0005\u008eÀÝ*°\u0091\u001dÒkØ²\u0024\u0089f®°¥¼zíaox>\u0096\u0093à´Á}f\u0010\u0090Ñâo\u00028\u0095Öz<2\u000cÔu°p\u0001%"
                chunkLength = 'G'.code
                blobKey = 34
                lastBlob = true
                position = -1
            }
            encryptedStrings = strings
            decryptedStrings = arrayOfNulls(17)
        }

        private val LOG = logger<GuestConnectionService>()

        /**
         * The transport is reported by its toString() form.
         */
        private fun toAnalyticsTransport(type: TransportType): String = type.toString()

        // Decodes and caches an entry of the string table
        private fun decryptString(id: Int, key: Int, seed: Int): String {
            // Callers pass their own seed, so the same id maps to different indexes under
            // different seeds; the result must be below 17 or the lookup throws.
            val index = (id xor seed xor 0x6a73) and 0xffff
            if (decryptedStrings[index] == null) {
                val chars = encryptedStrings[index]!!.toCharArray()
                // A per-string shift is picked from KEY_SHIFTS by the low byte of the first masked
                // character.
                val shift = KEY_SHIFTS[chars[0].code and 0xff]
                val mixed = key xor seed
                // The even-position key is the low byte of key xor seed minus the shift, wrapped
                // into 0..255; for example, 10 minus 16 gives -6, then 250.
                var evenKey = (mixed and 0xff) - shift
                if (evenKey < 0) {
                    evenKey += 256
                }
                // The odd-position key uses the second byte of the same mixed value, with the same
                // shift and wrap.
                var oddKey = ((mixed and 0xffff) ushr 8) - shift
                if (oddKey < 0) {
                    oddKey += 256
                }
                // Even and odd positions use separate running keys. After each character, its key
                // is rotated right by 3 within 8 bits and XORed with the character just produced,
                // so every output depends on the earlier ones of the same parity.
                for (j in chars.indices) {
                    if (j % 2 == 0) {
                        chars[j] = (chars[j].code xor evenKey).toChar()
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
                    } else {
                        chars[j] = (chars[j].code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
                    }
                }
                // Interned and cached, so later calls with the same index return the stored string
                // without decoding again.
                decryptedStrings[index] = String(chars).intern()
            }
            return decryptedStrings[index]!!
        }
    }
}
