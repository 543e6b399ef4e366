/*
 * Runs once per application when a project opens and, if Code With Me is available, applies launch
 * options read from JVM system properties. A port property points the project's LobbyConnector at
 * a host and port. An output-file property instead waits for the lobby configuration to settle,
 * fetches a URI from the connector and writes it to that file, replacing any earlier file. The two
 * options may not be combined. Property names and message texts come from decode, which reads a
 * table of masked strings that the companion's init block builds before any decode call.
 */
package com.intellij.cwm.startup

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.license.LobbyConnector
import com.intellij.cwm.plugin.common.CodeWithMeAvailabilityService
import com.intellij.cwm.plugin.options.CodeWithMeSystemSettings
import com.intellij.cwm.plugin.options.LobbyServerConfiguration
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.refactoring.rename.inplace.InplaceRefactoring
import com.jetbrains.rd.platform.util.IdeaRdLoggerFactor
import com.jetbrains.rd.util.ILoggerFactory
import com.jetbrains.rd.util.Statics
import java.net.URI
import java.net.URL
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.cancellation.CancellationException
import kotlin.io.path.exists
import kotlin.io.path.writeText
import kotlinx.coroutines.flow.first

internal class CodeWithMeStartupActivity : ProjectActivity {
  /**
   * Every failure except cancellation is caught at the bottom and logged as an error, so a bad
   * option never escapes the startup activity.
   */
  override suspend fun execute(project: Project) {
    val stringKey = 5692424479662L.toInt()
    try {
    // This check comes before the started flag, so a run where the feature is unavailable does not
    // use up the one-shot.
    if (!CodeWithMeAvailabilityService.isAvailable()) return

    // started lives in the companion, so all projects share it; getAndSet lets only the first
    // caller continue, even when several projects open at once.
    if (started.getAndSet(true)) return

    Statics.of(ILoggerFactory::class).push(IdeaRdLoggerFactor)
    InplaceRefactoring.setShowBalloonInHeadlessMode(true)

    // toIntOrNull turns a non-numeric value into null, which is then treated as if no port were
    // given.
    val port = System.getProperty(decode(-1592809128, -1592795383, stringKey))?.toIntOrNull()
    val host = System.getProperty(decode(-1592809127, 1592817110, stringKey))
    // Making the path absolute gives a bare file name such as out.txt a non-null parent, which
    // createTempFile below needs.
    val outputFilePath = System.getProperty(decode(-1592809126, -1592795184, stringKey))?.let { Path.of(it).toAbsolutePath() }

    // the port and the output file are mutually exclusive
    check(port == null || outputFilePath == null) {
      // A failed check throws IllegalStateException with this message, and the outer catch logs
      // it, so neither option is applied.
      decode(-1592809125, -1592809009, stringKey)
    }
    if (port != null) {
      logger.info(decode(-1592809124, 1592790643, stringKey) + port + decode(-1592809123, 1592796825, stringKey) + host)
      // When only the port is set, a decoded default host is used.
      LobbyConnector.getInstance(project).configure(host ?: decode(-1592809122, 1592806492, stringKey), port)
    }

    // Launches that set only a port, or neither option, stop here.
    if (outputFilePath == null) return
    logger.info(decode(-1592809121, -1592795945, stringKey) + outputFilePath)

    if (outputFilePath.exists()) {
      logger.info("$outputFilePath" + decode(-1592809136, -1592815199, stringKey))
      // move the existing file aside, then delete it
      val tempPath = Files.createTempFile(outputFilePath.parent, "", decode(-1592809135, 1592809548, stringKey)).toAbsolutePath()
      // The temp file is in the same directory and already exists, so REPLACE_EXISTING is required
      // for the move to overwrite it.
      Files.move(outputFilePath, tempPath, StandardCopyOption.REPLACE_EXISTING)
      logger.info(decode(-1592809132, -1592819122, stringKey) + outputFilePath + decode(-1592809131, -1592798608, stringKey) + tempPath)
      Files.delete(tempPath)
      logger.info(decode(-1592809130, -1592817541, stringKey) + tempPath)
    }

    // A missing service is reported with its class name, its class loader and the current client
    // id, to help trace which plugin loader failed to supply it.
    val systemSettings = ApplicationManager.getApplication().getService(CodeWithMeSystemSettings::class.java)
                    ?: throw RuntimeException(decode(-1592809129, -1592796089, stringKey) + CodeWithMeSystemSettings::class.java.name +
                                              decode(-1592809144, -1592818064, stringKey) + CodeWithMeSystemSettings::class.java.classLoader +
                                              decode(-1592809143, -1592802178, stringKey) + ClientId.currentOrNull + ')')
    // first suspends until the settings flow emits a configuration that is not Loading, so
    // execution waits here for as long as the settings keep loading.
    when (val config = systemSettings.currentConfig.first { it !is LobbyServerConfiguration.Loading }) {
      // Disabled and Enterprise both abort by throwing, which the outer catch logs, so no output
      // file is written for them.
      LobbyServerConfiguration.Disabled -> {
        throw IllegalStateException(decode(-1592809142, -1592816358, stringKey))
      }
      is LobbyServerConfiguration.Enterprise -> {
        throw IllegalStateException(decode(-1592809141, -1592792102, stringKey))
      }
      is LobbyServerConfiguration.Public -> {
        // Only an editable URL that still equals the default is replaced, and the new value goes
        // through setLobbyUrlToPropertiesComponent; the serverURL logged below still comes from
        // config captured above.
        if (config.url.isEditable && config.url.serverURL == CodeWithMeSystemSettings.DEFAULT_LOBBY_URL) {
          logger.error(decode(-1592809140, -1592790102, stringKey))
          val settings = ApplicationManager.getApplication().getService(CodeWithMeSystemSettings::class.java)
                         ?: throw RuntimeException(decode(-1592809139, -1592809947, stringKey) + CodeWithMeSystemSettings::class.java.name +
                                                   decode(-1592809138, -1592800702, stringKey) + CodeWithMeSystemSettings::class.java.classLoader +
                                                   decode(-1592809137, -1592815201, stringKey) + ClientId.currentOrNull + ')')
          settings.setLobbyUrlToPropertiesComponent(URL(decode(-1592809152, 1592813635, stringKey)))
        }
        logger.info(decode(-1592809150, 1592791788, stringKey) + config.url.serverURL)

        // The future is read with a blocking get; a timeout after one minute or a failed fetch
        // throws into the outer catch, so the file is not written.
        val url: URI = LobbyConnector.getInstance(project).fetchUri()
                  .toCompletableFuture()[1, TimeUnit.MINUTES]
        logger.info(decode(-1592809149, 1592813408, stringKey) + url + decode(-1592809148, -1592805931, stringKey) + outputFilePath)
        // writeText creates the file or overwrites it, using UTF-8 by default.
        outputFilePath.writeText(url.toString())
        logger.info(decode(-1592809146, -1592807693, stringKey) + url + decode(-1592809145, -1592809507, stringKey) + outputFilePath)
      }
      LobbyServerConfiguration.Loading -> {
        throw IllegalStateException(decode(-1592809151, 1592807267, stringKey))
      }
    }
  }
    catch (e: CancellationException) {
      // Cancellation is rethrown so that the coroutine can stop normally and is not logged as an
      // error.
      throw e
    }
    catch (e: Throwable) {
      // The log text joins a decoded prefix with e.message, which reads null for exceptions
      // without a message.
      thisLogger().error(decode(-1592809096, -1592808901, stringKey) + e.message, e)
    }
  }

  companion object {
    /**
     * Holds the masked chunks filled by init, one per slot, and is read by decode.
     */
    private val encryptedStrings: Array<String?>
    /**
     * Caches decoded results per slot, so each entry is unmasked at most once.
     */
    private val decodedStrings: Array<String?>

    init {
      // two blocks of length-prefixed chunks, each chunk masked with the block's key
      val strings = arrayOfNulls<String>(38)
      var count = 0
      var data = "Ê[\u009cw\u0080¢\u000d©a7\u0014×!\u0093\u0083F\u0060Ë)Ì\u0080\u009b\u000f^Ël\u00adÆ\u0002£+ù\u000bÌÈ!¯ÔE\u0006åáq+\u001e\u0090\u0006\u000eÓ\u008dgL,\u008b½@\u0014a%\u0018´\u0000³µÓ´e»\u0086Ð\u0004Q7Q\u008d§ß\u0007RXüû/û¨DØ/\u0012<\u0087\u009bã?a\u001aìA¥\u0019\u0017JE}¸¬2 ã\u0006cíF\u001a\u001c\u00084zíÂÓ\u00adÓÀÀÕg\u0082ªRã|Yù°<\u001aÍ{Lp\u000b\u00a0º\u0015þ4.C\u001eO\u000e\u0004X¹^VoÙéÀÉ=pS\u0015B=q\u000eN<¾áÏÐ\u0018+\u009cb\u0080R14*%Ò0¶\u0016\u0004\u0095)Vé[\u0011¸\u000e&\u0002]\u000aa1ùaØ\u0098ôu©\u000e\u008e\u0007}\u0003É\u009b\u0095L¢\u0009_Ùêh\u0084á3\u0011Æ\u000f£\u008c\u009dÍm¿ÍCÀLÈ~\u0016Ã8\u00147q\u001d>\u001d>à*w9\u001fÌ\u008c\u0002AÀ¬+Íü\u0004|6¯\u0090\u0001r\u0001r\u0006]\u0000\u009eWµÊ\u0004ö\u00172\u0088\u0008P;\u000d{\u008e\u000ab\u0093\u0013\u0017_\u0024xò\u0011Ñ\u0084-Èü*\u0017\u0007fã°í\u0083\u000fö\u0087>\u0001\u0013{qi\u0009Á\u0011dÃ;ª\u000ceòÁ¦ä\u0099\u009bµ¦\u0082\u0024\u008e3yò/\u0006\u0014GC·ñ\u001c\u0001\u0016j\u009d=?õ\u0001ô¡\u0092ÏíWAÏ¤qäûÛ\u0098Ïÿ\u0095«[\u008b\u0011\u0022¾>\u0088èû6àp\u0010~Ñ;\u000c\u0017K\u0094\u0099æØoô\u00049uÏ¾gÊÈ\u0009ôæ\u0096¦ëÌ\u0094é²K Â\u0082#\u0003Þ\u0006c~\u00801F\u008b*\u0007\u009ch\u00a0×\u0096\u000fKÿ\u0082Üü6É°©\u0090N»KO\u009cþ\u001b|ð\u0006\u0098ßh¤k,ÛuÅ10d\u0082\u0083=)H»@?\u0015\u0097°Ô\u0094o\u000bæ\u0097UüôQ\u0011T\u001bÓCâ\u0017Ï;c\u000d\u0085\u001cp\u009fÊ2âß\u0016)²©\u0007ÉÅµ0ÆÒ\u009c\u0089Dvï\u0012\u00132\u0016\u0080Qf4C \u007f\u005c¶¸^UO©\u0095¤'\u000fGâ\u0008\u00adÕî©Û\u0012\u0097r®¯b'\u000c5\u0018Ëû¥2³À£,\u0084[\u00165k\u0010WxrpÓý_ì2qå\u0003\u001càñìþT;/\u0004Ù¸Î\u0008[¯°ô¿\u000b\u000cÇ\u0013\u009aþ\u001d0R®\u0083\u0024ë\u00124B\u0007ANTÌðt³Í\u001d\u009b\u0092ë)9C\u009cØ\u0010-\u009b\u000dÞ¬ÛÅ\u0096\u007fÚ\u0095bª¥%\u0094\u0012{Ä8\u0060\u0090Q\u001c\u00924¾x\u0081¢Ò\u0022\u0083ÌC\u0004z+£\u000f\u0001r\u000aK¾\u0080\u008bÎw¹ZNo\u000cLÌxÙýÂ\u000d÷\u001e\u008e8±"
      var length = data.length
      // The first chunk of a block has no length character before it, so its length is given here.
      var chunkLength = 43
      // Starting at -1 lets the increment at the top of the loop land on index 0.
      var offset = -1
      var chunkKey = 54
      var lastBlock = false
      while (true) {
        // After the first chunk, this increment steps over the length character read at the end of
        // the previous pass.
        offset++
        val chars = data.substring(offset, offset + chunkLength).toCharArray()
        var index = 0
        do {
          // The mask repeats every 7 positions and is combined with the block key; for example,
          // index 8 gives 8 % 7 = 1, so mask 9, and with key 54 each such char is xored with 54
          // xor 9 = 63.
          val mask = when (index % 7) {
            0 -> 105; 1 -> 9; 2 -> 122; 3 -> 97; 4 -> 5; 5 -> 21; else -> 125
          }
          chars[index] = (chars[index].code xor (chunkKey xor mask)).toChar()
          index++
        } while (index < chars.size)
        strings[count++] = String(chars).intern()
        offset += chunkLength
        // While data remains, the character right after a chunk gives the length of the next
        // chunk.
        if (offset < length) {
          chunkLength = data[offset].code
          continue
        }
        // The first time a block runs out, the second block is loaded; the second time, the table
        // is complete.
        if (lastBlock) break
        lastBlock = true
        // The second block has its own first chunk length and key but uses the same per-position
        // masks.
        data = "ÖÁFô¹Å£OÂZM\u0024vÎt_ßÁ\u007fB>ªÎOÔJ<0\u0001\u0024\u0001\u0024+:C\u001eèLÍ\u0008Ø]\u0085\u000f\u001dÞVàb\u0090Ó«SLô\u000a/÷Þ¶\u000cýfHÝûÔJ¾c»@wÙSj+G¥±4¹V¶«\u008aëõÐ\u0081ï\u000bUí5\u0004\u008f¹o´\u005c °LÁ¢ß£ê\u00862åb\u0096 þ\u001c\u000e\u0024\u0090/?9¾§X\u0024\u008aå\u000d\u0022\u0005é\u009fÈÈ±\u0095©\u000b\u001cX\u001d\u0088\u0012§y¼ø¼ø\u0060\u000eþ¨êü{Î\u008c}K1C\u008cÑ{="
        length = data.length
        chunkLength = 28
        offset = -1
        chunkKey = 96
      }
      encryptedStrings = strings
      decodedStrings = arrayOfNulls(38)
    }

    /**
     * Companion initializers run in textual order, so these properties are decoded only after init
     * has filled both tables; moving them above the init block would call decode on unset arrays.
     */
    @JvmField
    val portPropertyKey: String = decode(-1200884931, 1200885418, 92609285732840L.toInt())

    @JvmField
    val hostPropertyKey: String = decode(-1200884934, 1200888903, 92609285732840L.toInt())

    private val outputFilePropertyKey: String = decode(-1200884933, 1200896510, 92609285732840L.toInt())

    private val logger = logger<CodeWithMeStartupActivity>()

    /**
     * Set by the first execute that passes the availability check and never reset.
     */
    private val started = AtomicBoolean(false)

    // decodes an entry of the encrypted string table; decoded entries are cached
    private fun decode(id: Int, salt: Int, key: Int): String {
      // The slot is id xor key xor a fixed constant, cut to the low 16 bits; it must fall below 38
      // or the array access throws.
      val slot = (id xor key xor 0xffffcaf6.toInt()) and 0xffff
      if (decodedStrings[slot] == null) {
        val chars = encryptedStrings[slot]!!.toCharArray()
        // The seed is looked up from the low byte of the chunk's first character, and every value
        // outside 0 to 254 maps to 153.
        val seed = when (chars[0].code and 0xff) {
          0 -> 166; 1 -> 122; 2 -> 145; 3 -> 212; 4 -> 44; 5 -> 219; 6 -> 238; 7 -> 57
          8 -> 249; 9 -> 178; 10 -> 148; 11 -> 157; 12 -> 206; 13 -> 200; 14 -> 254; 15 -> 138
          16 -> 65; 17 -> 202; 18 -> 237; 19 -> 64; 20 -> 223; 21 -> 209; 22 -> 28; 23 -> 233
          24 -> 180; 25 -> 26; 26 -> 196; 27 -> 89; 28 -> 94; 29 -> 172; 30 -> 135; 31 -> 124
          32 -> 144; 33 -> 55; 34 -> 41; 35 -> 213; 36 -> 123; 37 -> 118; 38 -> 76; 39 -> 163
          40 -> 176; 41 -> 133; 42 -> 173; 43 -> 234; 44 -> 170; 45 -> 245; 46 -> 46; 47 -> 131
          48 -> 232; 49 -> 167; 50 -> 169; 51 -> 242; 52 -> 9; 53 -> 214; 54 -> 193; 55 -> 102
          56 -> 25; 57 -> 119; 58 -> 186; 59 -> 95; 60 -> 247; 61 -> 121; 62 -> 84; 63 -> 74
          64 -> 230; 65 -> 86; 66 -> 32; 67 -> 68; 68 -> 104; 69 -> 48; 70 -> 22; 71 -> 7
          72 -> 190; 73 -> 112; 74 -> 11; 75 -> 8; 76 -> 185; 77 -> 80; 78 -> 130; 79 -> 10
          80 -> 59; 81 -> 99; 82 -> 188; 83 -> 66; 84 -> 18; 85 -> 35; 86 -> 0; 87 -> 34
          88 -> 3; 89 -> 111; 90 -> 97; 91 -> 158; 92 -> 62; 93 -> 164; 94 -> 179; 95 -> 143
          96 -> 244; 97 -> 139; 98 -> 36; 99 -> 222; 100 -> 126; 101 -> 162; 102 -> 92; 103 -> 141
          104 -> 199; 105 -> 192; 106 -> 235; 107 -> 83; 108 -> 56; 109 -> 125; 110 -> 151; 111 -> 33
          112 -> 100; 113 -> 194; 114 -> 203; 115 -> 15; 116 -> 224; 117 -> 109; 118 -> 13; 119 -> 51
          120 -> 19; 121 -> 105; 122 -> 120; 123 -> 216; 124 -> 31; 125 -> 184; 126 -> 208; 127 -> 159
          128 -> 5; 129 -> 117; 130 -> 72; 131 -> 79; 132 -> 165; 133 -> 174; 134 -> 239; 135 -> 201
          136 -> 71; 137 -> 58; 138 -> 50; 139 -> 27; 140 -> 47; 141 -> 182; 142 -> 243; 143 -> 90
          144 -> 217; 145 -> 225; 146 -> 228; 147 -> 132; 148 -> 255; 149 -> 177; 150 -> 221; 151 -> 218
          152 -> 155; 153 -> 38; 154 -> 108; 155 -> 14; 156 -> 29; 157 -> 20; 158 -> 147; 159 -> 103
          160 -> 250; 161 -> 215; 162 -> 45; 163 -> 42; 164 -> 37; 165 -> 87; 166 -> 93; 167 -> 161
          168 -> 142; 169 -> 85; 170 -> 110; 171 -> 236; 172 -> 195; 173 -> 253; 174 -> 16; 175 -> 128
          176 -> 251; 177 -> 54; 178 -> 88; 179 -> 189; 180 -> 40; 181 -> 77; 182 -> 82; 183 -> 168
          184 -> 4; 185 -> 183; 186 -> 146; 187 -> 101; 188 -> 67; 189 -> 1; 190 -> 191; 191 -> 181
          192 -> 6; 193 -> 136; 194 -> 127; 195 -> 210; 196 -> 73; 197 -> 69; 198 -> 75; 199 -> 61
          200 -> 91; 201 -> 229; 202 -> 140; 203 -> 96; 204 -> 231; 205 -> 240; 206 -> 60; 207 -> 129
          208 -> 198; 209 -> 39; 210 -> 134; 211 -> 49; 212 -> 78; 213 -> 30; 214 -> 149; 215 -> 220
          216 -> 21; 217 -> 204; 218 -> 137; 219 -> 171; 220 -> 252; 221 -> 63; 222 -> 187; 223 -> 2
          224 -> 114; 225 -> 197; 226 -> 246; 227 -> 52; 228 -> 116; 229 -> 154; 230 -> 248; 231 -> 43
          232 -> 53; 233 -> 115; 234 -> 107; 235 -> 226; 236 -> 241; 237 -> 98; 238 -> 70; 239 -> 23
          240 -> 113; 241 -> 156; 242 -> 12; 243 -> 160; 244 -> 24; 245 -> 17; 246 -> 175; 247 -> 81
          248 -> 106; 249 -> 211; 250 -> 150; 251 -> 207; 252 -> 227; 253 -> 205; 254 -> 152
          else -> 153
        }
        // Each key byte is taken from salt xor key minus the seed, wrapped into 0 to 255; for
        // example, a low byte of 10 with seed 20 gives -10, which becomes 246.
        val mixed = salt xor key
        var evenKey = (mixed and 0xff) - seed
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - seed
        if (oddKey < 0) {
          oddKey += 256
        }
        // Even and odd positions use separate running keys. After each char, its key rotates right
        // by 3 bits within a byte and is xored with the decoded char, so every char depends on the
        // earlier ones of the same parity. For example, a key of 1 rotates to 32, and a decoded
        // char of code 3 then makes it 35.
        for (index in chars.indices) {
          val c = chars[index]
          if (index % 2 == 0) {
            chars[index] = (c.code xor evenKey).toChar()
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[index].code) and 0xff
          }
          else {
            chars[index] = (c.code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[index].code) and 0xff
          }
        }
        // Interning gives repeated lookups of a slot the same String instance.
        decodedStrings[slot] = String(chars).intern()
      }
      return decodedStrings[slot]!!
    }
  }
}
