/*
 * Bridges the chat SDK's ChatManager and an end-to-end encryption layer. Outgoing MessageBean
 * values are turned into Gson JSON, encrypted once per recipient by EncryptManager with public
 * keys parsed from each user's extra field, and wrapped in EncryptTextMessageContent or
 * EncryptImageMessageContent. Stored, remote and incoming messages of those two content types are
 * turned back into DecryptMessage objects by decryptMessage. Lookups and crypto run on
 * ChatManager's workHandler, while sends and most callbacks are posted to mainHandler. init must
 * run first: it registers the content classes and hooks this object into the SDK's receive and
 * send events, which feed the two listener lists kept here.
 */
package com.im.e2ee

import android.graphics.BitmapFactory
import android.util.Log
import android.util.Pair
import cn.wildfirechat.message.Message
import cn.wildfirechat.model.Conversation
import cn.wildfirechat.model.Conversation.ConversationType
import cn.wildfirechat.remote.ChatManager
import cn.wildfirechat.remote.GetMessageCallback
import cn.wildfirechat.remote.GetRemoteMessageCallback
import cn.wildfirechat.remote.OnReceiveMessageListener
import cn.wildfirechat.remote.OnSendMessageListener
import cn.wildfirechat.remote.SendMessageCallback
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.im.e2ee.bean.DecryptConversationInfo
import com.im.e2ee.bean.DecryptMessage
import com.im.e2ee.bean.EncryptMessage
import com.im.e2ee.callback.GetConversationsCallback
import com.im.e2ee.callback.GetEncryptMessageCallback
import com.im.e2ee.callback.OnReceiveDecryMessageListener
import com.im.e2ee.content.ImageMessageBean
import com.im.e2ee.content.MessageBean
import com.im.e2ee.content.MessageBeanType
import com.im.e2ee.content.TextMessageBean
import com.im.e2ee.message.EncryptImageMessageContent
import com.im.e2ee.message.EncryptTextMessageContent
import com.im.e2ee.util.EncryptManager
import com.im.e2ee.util.KeyUtil
import java.io.File
import java.io.FileOutputStream
import java.lang.reflect.Type
import org.json.JSONObject

/**
 * A single shared instance is both the SDK's receive listener and its send listener, and it
 * forwards only events whose content is one of the two encrypted types.
 */
object E2EEChatHelper : OnReceiveMessageListener, OnSendMessageListener {

    /**
     * Send events go to these listeners only for encrypted content. addOnSendMessageListener
     * rejects duplicates, so each listener appears at most once.
     */
    private val onSendMsgListeners = mutableListOf<OnSendMessageListener>()
    /**
     * These listeners get batches of decrypted incoming messages, always on mainHandler, from
     * onReceiveMessage.
     */
    private val onReceivedDecryMsgListeners = mutableListOf<OnReceiveDecryMessageListener>()

    /**
     * 初始化
     */
    @JvmStatic
    fun init() {
        // Registers both encrypted content classes with the SDK, so that messages carrying them
        // can be handled as those classes; the type checks in decryptMessage and in the send
        // callbacks rely on this.
        ChatManager.Instance().registerMessageContent(EncryptTextMessageContent::class.java)
        ChatManager.Instance().registerMessageContent(EncryptImageMessageContent::class.java)
        // Removing before adding lets init be called more than once without this object being
        // registered twice and then seeing every event twice.
        ChatManager.Instance().removeOnReceiveMessageListener(this)
        ChatManager.Instance().addOnReceiveMessageListener(this)
        ChatManager.Instance().removeSendMessageListener(this)
        ChatManager.Instance().addSendMessageListener(this)
    }

    /**
     * 消息发送监听，只输出加密消息
     */
    @JvmStatic
    fun addOnSendMessageListener(listener: OnSendMessageListener) {
        // The contains check keeps each listener in the list only once. A listener added twice
        // therefore gets one call per event, and one remove call takes it out.
        if (onSendMsgListeners.contains(listener)) return
        onSendMsgListeners.add(listener)
    }

    @JvmStatic
    fun removeOnSendMessageListener(listener: OnSendMessageListener) {
        // Removing a listener that was never added does nothing.
        onSendMsgListeners.remove(listener)
    }

    /**
     * 消息接收监听，只输出解密后的加密消息
     */
    @JvmStatic
    fun addReceiveDecryMessageListener(listener: OnReceiveDecryMessageListener) {
        // The duplicate rule is the same as for send listeners: one entry per listener, so one
        // remove is enough.
        if (onReceivedDecryMsgListeners.contains(listener)) return
        onReceivedDecryMsgListeners.add(listener)
    }

    @JvmStatic
    fun removeReceiveDecryMessageListener(listener: OnReceiveDecryMessageListener) {
        onReceivedDecryMsgListeners.remove(listener)
    }

    /**
     * 重新发送消息
     */
    @JvmStatic
    fun resendMsg(msgId: Long) {
        // Reloads the stored message by id, deletes the local copy, and then sends the same
        // Message object again with no callback. The outcome reaches callers only through the
        // onSend* events that this object forwards.
        val message = ChatManager.Instance().getMessage(msgId)
        ChatManager.Instance().deleteMessage(message)
        ChatManager.Instance().sendMessage(message,null)
    }

    /**
     * 发送加密消息
     */
    @JvmStatic
    @JvmOverloads
    fun sendEncryptMessage(
        conversation: Conversation,
        msg: MessageBean,
        uploadFile: File? = null,
        callback: SendMessageCallback? = null
    ) {
        // The whole body runs on workHandler because the group-member and user-info lookups here
        // are synchronous. The method returns at once, and only the final sendMessage is posted
        // back to mainHandler.
        ChatManager.Instance().workHandler.post {
            val recipientIds: MutableList<String> = ArrayList()
            // In a single chat the only recipient is the conversation target. In a group, every
            // member id from a refreshed member lookup becomes a recipient, and each one gets its
            // own encrypted entry.
            if (conversation.type == ConversationType.Single) {
                recipientIds.add(conversation.target)
            } else {
                //群获取成员
                val groupMembers =
                    ChatManager.Instance().getGroupMembers(conversation.target, true)
                recipientIds.addAll(groupMembers.map {
                    it.memberId
                })
            }

            // An empty recipient list stops the send before any encryption. Note that this
            // onFail(-400) is called on the work thread, not on the main thread.
            if (recipientIds.isEmpty()) {
                callback?.onFail(-400)
                return@post
            }
            val pairs = mutableListOf<Pair<String, String>>()
            //取出作为map参数的rid与存放于extra里的公钥
            for (id in recipientIds) {
                // The refresh flag is passed to each user lookup. If the parsed key is empty, the
                // lookup and parse are repeated once. If the key is still empty, the pair is added
                // anyway, and createGroupEncryptMsg decides what happens with it.
                var userInfo = ChatManager.Instance().getUserInfo(id, true)
                var publicKey = EncryptManager.parseUserPublicKey(userInfo.extra)
                if (publicKey.isEmpty()) {
                    //公钥为空时再获取一次用户信息
                    userInfo = ChatManager.Instance().getUserInfo(id, true)
                    publicKey = EncryptManager.parseUserPublicKey(userInfo.extra)
                }
                // Each android.util.Pair holds the recipient id first and the public key second;
                // the id becomes the r field that decryptMessage matches against.
                pairs.add(Pair(id, publicKey))
            }
            // 生成每个接收者的加密消息列表
            val encryptMsgs =
                EncryptManager.createGroupEncryptMsg(pairs, Gson().toJson(msg))

            // The payload encrypted above is Gson JSON of the whole bean. On receipt,
            // decryptMessage reads its integer type field to choose the bean class, so any bean
            // sent here must carry a type known to MessageBeanType.
            val message = Message()
            message.conversation = conversation
            message.sender = ChatManager.Instance().getUserId()
            // With no file, the encrypted list goes into a text content. With a file, the file
            // path and the same encrypted JSON go into an image content, and on receipt
            // decryptMessage takes the image URL from that content's remoteUrl.
            if (uploadFile == null) {
                // 创建加密文本消息内容
                val textMessageContent = EncryptTextMessageContent()

                // 设置加密消息内容为JSON字符串
                textMessageContent.content = Gson().toJson(encryptMsgs)

                // 设置文本消息内容为加密消息内容
                message.content = textMessageContent

                // Both branches hand the actual send to the main thread. The callback is then
                // driven by the SDK, and the same events also reach onSendMessageListeners through
                // this object.
                ChatManager.Instance().mainHandler.post {
                    ChatManager.Instance()
                        .sendMessage(message, callback)
                }
            } else {
                message.content =
                    EncryptImageMessageContent(uploadFile.absolutePath, Gson().toJson(encryptMsgs))
                ChatManager.Instance().mainHandler.post {
                    ChatManager.Instance()
                        .sendMessage(message, callback)
                }
            }
        }
    }

    /**
     * 异步发送图片加密消息
     */
    @JvmStatic
    @JvmOverloads
    public fun sendImageEncryptMessage(
        conversation: Conversation,
        path: String,
        callback: SendMessageCallback? = null
    ) {
        // The existence check runs on the caller's thread before any work is queued. A missing
        // file gets onFail(-600) synchronously and nothing is posted.
        val uploadFile = File(path)
        if (!uploadFile.exists()) {
            callback?.onFail(-600)
            return
        }
        ChatManager.Instance().workHandler.post {
            // 创建一个 BitmapFactory.Options 对象
            val options = BitmapFactory.Options().apply {
                // With inJustDecodeBounds, decodeFile loads no pixels and only fills outWidth and
                // outHeight. If the file cannot be decoded, both values stay -1 and are sent as
                // they are.
                inJustDecodeBounds = true // 设置为 true，只获取图片的边界信息
            }

            // 解码图片边界信息
            BitmapFactory.decodeFile(path, options)

            // 获取图片的宽度和高度
            val width = options.outWidth
            // The size is read from the plain file because the encrypted copy written below cannot
            // be decoded as an image.
            val height = options.outHeight

            // A fresh AES key is made for each image. It is stored in ImageMessageBean.aeskey, and
            // that bean is then encrypted per recipient by sendEncryptMessage, so the key travels
            // only inside the encrypted payload.
            val aesKey = KeyUtil.generateAESKey()
            // 使用 AES 密钥对图片进行加密
            val encryptedData = KeyUtil.aesEncryptByte(aesKey, uploadFile.readBytes())
            // 将加密后的数据写入本地缓存文件
            val encryptedFilePath =
                "${ChatManager.Instance().applicationContext.getExternalFilesDir("cache")!!.absolutePath}${File.separator}${System.currentTimeMillis()}"
            // The cache file is named by the current millisecond under the app's external "cache"
            // files directory. The !! above throws if the platform returns no such directory.
            val encryptedFile = File(encryptedFilePath)
            // The parent directory is created on first use, so the FileOutputStream below can open
            // the file.
            if (!encryptedFile.parentFile.exists()) {
                encryptedFile.parentFile.mkdirs()
            }
            // The whole image is read into memory and encrypted in one call. apply returns the
            // stream, so close runs on the same stream after the write.
            FileOutputStream(encryptedFile).apply {
                write(encryptedData)
            }.close()

            // 发送图片加密消息，将 AES 密钥一起发送给接收方
            val bean = ImageMessageBean()
            // The bean keeps the original file name, not the timestamp name of the encrypted cache
            // copy that is uploaded.
            bean.name = uploadFile.name
            bean.aeskey = aesKey
            bean.width = width
            bean.height = height
            // sendEncryptMessage posts its own task to workHandler, so the send is queued behind
            // this task rather than run inline; the callback is passed through unchanged.
            sendEncryptMessage(conversation, bean, encryptedFile, callback)
        }
    }

    /**
     * 获取会话列表，附带每个会话最后一条解密消息
     */
    @JvmStatic
    fun getConversations(
        callback: GetConversationsCallback
    ) {
        // Builds one summary per conversation, holding its newest decryptable message. Callers get
        // exactly one result: onSuccess with the list, or onFailed on the first error.
        ChatManager.Instance().workHandler.post {
            // Only Single and Group conversations are listed, with the line list passed as given.
            val conversationList = ChatManager.Instance().getConversationList(
                listOf(ConversationType.Single, ConversationType.Group),
                listOf(0)
            )
            val dataList = mutableListOf<DecryptConversationInfo>()
            // index and isFail are shared by all the callbacks below. Those callbacks may run on
            // the main thread or directly on this work thread, depending on which path
            // getEncryptMessages takes.
            var index = 0
            var isFail = false
            // With no conversation no callback below runs, so the empty list is posted here.
            if (conversationList.isEmpty()) {
                ChatManager.Instance().mainHandler.post {
                    callback.onSuccess(dataList)
                }
            }
            // Each conversation is queried with lastMessageId 0, so each query starts from that
            // conversation's last message and includes it when it is encrypted.
            conversationList.forEach { conversationInfo ->
                getEncryptMessages(
                    conversationInfo.conversation,
                    0,
                    object : GetEncryptMessageCallback {
                        override fun onSuccess(
                            decryMessages: List<DecryptMessage>,
                            hasMore: Boolean
                        ) {
                            index++
                            if (decryMessages.isNotEmpty()) {
                                // decryMessages arrives sorted by serverTime in ascending order,
                                // so last() is the newest. Example: with 3 conversations, one of
                                // which has nothing decryptable, index still reaches 3, but
                                // dataList holds 2 entries, in the order the callbacks completed.
                                val lastMessage = decryMessages.last()
                                val decryptConversationInfo = DecryptConversationInfo(
                                    lastMessage,
                                    conversationInfo.conversation,
                                    decryMessages.last()?.serverTime ?: conversationInfo.timestamp,
                                    conversationInfo.draft,
                                    conversationInfo.unreadCount,
                                    conversationInfo.isTop,
                                    conversationInfo.isSilent
                                )
                                dataList.add(decryptConversationInfo)
                            }
                            // index counts finished callbacks, and the result is posted once every
                            // conversation has answered. A failure does not bump index, so after
                            // any failure onSuccess is never sent.
                            if (index == conversationList.size) {
                                ChatManager.Instance().mainHandler.post {
                                    callback.onSuccess(dataList)
                                }
                            }
                        }

                        override fun onFail(errorCode: Int) {
                            // isFail makes sure that only the first failure is reported. Later
                            // failures, and any later successes, post nothing.
                            if (!isFail) {
                                isFail = true
                                ChatManager.Instance().mainHandler.post {
                                    callback.onFailed(errorCode)
                                }
                            }
                        }
                    })
            }
        }
    }

    /**
     * 根据会话获取解密消息本地消息实体
     */
    @JvmStatic
    fun getEncryptMessages(
        conversation: Conversation,
        callback: GetEncryptMessageCallback
    ) = getEncryptMessages(conversation, 0L, callback)

    /**
     * 根据会话获取解密消息本地消息实体 || 可传从哪条消息id返回之前的20条数据
     */
    @JvmStatic
    fun getEncryptMessages(
        conversation: Conversation,
        lastMessageId: Long,
        callback: GetEncryptMessageCallback
    ) {
        // How the starting id is chosen: if lastMessageId is 0, it is the conversation's last
        // message id (for example 57); otherwise it is the given id (for example 40). If there is
        // no conversation or no last message, the id is 0 and the method takes the empty path
        // below.
        val conversationInfo = ChatManager.Instance().getConversation(conversation)
        val decryMessages = mutableListOf<DecryptMessage>()
        val messageId =
            if (lastMessageId == 0L)
                if (conversationInfo != null)
                    conversationInfo.lastMessage?.messageId ?: 0L
                else 0L
            else lastMessageId
        if (messageId != 0L) {
            // Asks the SDK for 20 messages from messageId, limited to the content types listed,
            // and passes the flag and the null through as given. Successful results are decrypted
            // on workHandler and posted to mainHandler; onFail is passed straight through on
            // whatever thread the SDK uses.
            ChatManager.Instance().getMessages(
                conversation,
                listOf(1001, 1002),
                messageId,
                true,
                20,
                null,
                object : GetMessageCallback {
                    override fun onSuccess(messages: List<Message>, hasMore: Boolean) {
                        ChatManager.Instance().workHandler.post {
                            //messageId为0时候表示要从头获取消息记录，而最后一条消息未被列入list中，看需求取舍决定是否要
                            if (lastMessageId == 0L && (conversationInfo?.lastMessage?.content is EncryptTextMessageContent || conversationInfo?.lastMessage?.content is EncryptImageMessageContent)) {
                                val decryMessage =
                                    decryptMessage(conversationInfo.lastMessage!!)
                                decryMessage?.let {
                                    decryMessages.add(it)
                                }
                            }
                            // Unlike the remote variant, this loop has no type check. Messages
                            // that are not encrypted come back from decryptMessage as the
                            // unknown-type placeholder.
                            messages.forEach { message ->
                                val decryMessage = decryptMessage(message)
                                decryMessage?.let {
                                    decryMessages.add(it)
                                }
                            }
                            // Sorting by serverTime in ascending order puts the separately added
                            // last message in its place by time, and gives callers oldest-first
                            // order.
                            if (decryMessages.size > 1) {
                                decryMessages.sortBy {
                                    it.serverTime
                                }
                            }
                            ChatManager.Instance().mainHandler.post {
                                callback.onSuccess(decryMessages, hasMore)

                            }
                        }
                    }

                    override fun onFail(errorCode: Int) {
                        callback.onFail(errorCode)
                    }
                })
        } else {
            // The empty result is delivered synchronously on the caller's thread with hasMore
            // false, not through mainHandler.
            callback.onSuccess(decryMessages, false)
        }
    }

    /**
     * 根据会话获取解密消息远程消息实体
     */
    @JvmStatic
    fun getRemoteEncryptMessages(
        conversation: Conversation,
        callback: GetEncryptMessageCallback
    ) {
        getRemoteEncryptMessages(conversation, 0L, callback)
    }

    /**
     * 根据会话获取解密消息远程消息实体 || 可传从哪条消息id返回之前的20条数据
     */
    @JvmStatic
    fun getRemoteEncryptMessages(
        conversation: Conversation,
        lastMessageId: Long,
        callback: GetEncryptMessageCallback
    ) {
        // The starting id is chosen the same way as in the local version: 0 means start from the
        // conversation's last message, and no conversation or no last message gives an immediate
        // empty success.
        val conversationInfo = ChatManager.Instance().getConversation(conversation)
        val decryMessages = mutableListOf<DecryptMessage>()
        val messageId =
            if (lastMessageId == 0L)
                if (conversationInfo != null)
                    conversationInfo.lastMessage?.messageId ?: 0L
                else 0L
            else lastMessageId
        if (messageId != 0L) {
            // Fetches 20 messages from the server starting at messageId. This callback reports no
            // hasMore, so the result always passes false.
            ChatManager.Instance().getRemoteMessages(
                conversation,
                messageId,
                20,
                object : GetRemoteMessageCallback {
                    override fun onSuccess(messages: List<Message>) {
                        ChatManager.Instance().workHandler.post {
                            //messageId为0时候表示要从头获取消息记录，而最后一条消息未被列入list中，看需求取舍决定是否要
                            if (lastMessageId == 0L && (conversationInfo?.lastMessage?.content is EncryptTextMessageContent || conversationInfo?.lastMessage?.content is EncryptImageMessageContent)) {
                                val decryMessage =
                                    decryptMessage(conversationInfo.lastMessage!!)
                                decryMessage?.let {
                                    decryMessages.add(it)
                                }
                            }
                            // Here, unlike the local variant, messages that are not encrypted are
                            // dropped rather than turned into placeholders.
                            messages.forEach { message ->
                                //只添加加密的消息
                                if (message.content is EncryptTextMessageContent || message.content is EncryptImageMessageContent) {
                                    val decryMessage = decryptMessage(message)
                                    decryMessage?.let {
                                        decryMessages.add(it)
                                    }
                                }
                            }
                            if (decryMessages.size > 1) {
                                decryMessages.sortBy {
                                    it.serverTime
                                }
                            }
                            ChatManager.Instance().mainHandler.post {
                                callback.onSuccess(decryMessages, false)
                            }
                        }
                    }

                    override fun onFail(errorCode: Int) {
                        callback.onFail(errorCode)
                    }
                })
        } else {
            callback.onSuccess(decryMessages, false)
        }
    }

    /**
     * 根据消息id获取解密消息
     */
    @JvmStatic
    fun getEncryptMessage(msgId: Long): DecryptMessage? {
        // Loads and decrypts on the caller's thread, with no handler hop, so the crypto work runs
        // wherever this method is called.
        val message = ChatManager.Instance().getMessage(msgId)
        return decryptMessage(message)
    }

    /**
     * Called by the SDK for each received batch. Only encrypted contents are decrypted, on
     * workHandler, and the resulting list is sent to every decrypted-message listener on
     * mainHandler, with the SDK's hasMore. A batch with no encrypted message notifies no one.
     */
    override fun onReceiveMessage(messages: MutableList<Message>, hasMore: Boolean) {
        ChatManager.Instance().workHandler.post {
            val decryMessages = mutableListOf<DecryptMessage>()
            messages.forEach { message ->
                if (message.content is EncryptTextMessageContent || message.content is EncryptImageMessageContent) {
                    val decryMessage = decryptMessage(message)
                    decryMessage?.let {
                        decryMessages.add(it)
                    }
                }
            }
            if (decryMessages.isNotEmpty()) {
                ChatManager.Instance().mainHandler.post {
                    onReceivedDecryMsgListeners.forEach {
                        it.onReceiveMessage(decryMessages, hasMore)
                    }
                }
            }
        }
    }

    /**
     * 解密
     */
    internal fun decryptMessage(message: Message): DecryptMessage? {
        // Every path returns a non-null DecryptMessage. The content JSON is a list of
        // EncryptMessage entries, one per recipient, and the entry whose r equals the current user
        // id supplies k and m to EncryptManager.decryptMsg. Example: with entries for users a, b
        // and c, user b decrypts the second entry. The decrypted JSON's type picks the bean class.
        val messageContent = message.content
        if (messageContent is EncryptTextMessageContent) {
            try {
                val type: Type =
                    object : TypeToken<List<EncryptMessage>>() {}.type
                val encryptMsgList =
                    Gson().fromJson<MutableList<EncryptMessage>>(messageContent.content, type)
                encryptMsgList.firstOrNull { it.r == ChatManager.Instance().userId }?.let {
                        val aesDecMsg = EncryptManager.decryptMsg(
                            ChatManager.Instance().applicationContext,
                            it.k,
                            it.m
                        )
                        if (aesDecMsg.isNotEmpty()) {
                            val classByType = MessageBeanType.getClassByType(
                                JSONObject(aesDecMsg).getInt("type")
                            )
                            return DecryptMessage(
                                message.messageId,
                                message.conversation.type,
                                message.sender,
                                message.conversation.target,
                                message.direction,
                                message.status,
                                message.serverTime,
                                aesDecMsg,
                                message.conversation,
                                Gson().fromJson(aesDecMsg, classByType) as MessageBean
                            )
                        }
                }
            } catch (e: Exception) {
                // Bad JSON, a missing type field, an unknown class or a failed cast all land here.
                // The error is only logged, and control falls through to the placeholder at the
                // end.
                Log.e("e2eeIM", "解密失败: $e")
            }
        } else if (messageContent is EncryptImageMessageContent) {
            try {
                val type: Type =
                    object : TypeToken<List<EncryptMessage>>() {}.type
                val encryptMsgList =
                    Gson().fromJson<MutableList<EncryptMessage>>(messageContent.content, type)
                encryptMsgList.firstOrNull { it.r == ChatManager.Instance().userId }?.let {
                        val aesDecMsg = EncryptManager.decryptMsg(
                            ChatManager.Instance().applicationContext,
                            it.k,
                            it.m
                        )
                        if (aesDecMsg.isNotEmpty()) {
                            val classByType = MessageBeanType.getClassByType(
                                JSONObject(aesDecMsg).getInt("type")
                            )
                            val messageBean = Gson().fromJson(
                                aesDecMsg,
                                classByType
                            ) as MessageBean
                            //图片消息特殊赋值，远程图片地址
                            if (messageBean is ImageMessageBean) {
                                // The encrypted bean carries no url from the sender, so the
                                // uploaded file's remoteUrl is copied in. The file at that URL
                                // holds the bytes encrypted with the bean's aeskey.
                                messageBean.url = messageContent.remoteUrl
                            }
                            return DecryptMessage(
                                message.messageId,
                                message.conversation.type,
                                message.sender,
                                message.conversation.target,
                                message.direction,
                                message.status,
                                message.serverTime,
                                aesDecMsg,
                                message.conversation,
                                messageBean
                            )
                        }

                }
            } catch (e: Exception) {
                Log.e("e2eeIM", "解密失败: $e")
            }
        } else {
            // Content of any other type is not decrypted. It becomes a text placeholder with an
            // empty raw string, keeping the original ids, sender, status and time.
            return DecryptMessage(
                message.messageId,
                message.conversation.type,
                message.sender,
                message.conversation.target,
                message.direction,
                message.status,
                message.serverTime,
                "",
                message.conversation,
                TextMessageBean().apply {
                    text = "[Unknown message type, please update the application]"
                }
            )
        }
        // Reached when no entry matches the current user, when decryption returns an empty string,
        // or after a caught exception. The result is a placeholder text bean with an empty raw
        // string.
        return DecryptMessage(
            message.messageId,
            message.conversation.type,
            message.sender,
            message.conversation.target,
            message.direction,
            message.status,
            message.serverTime,
            "",
            message.conversation,
            TextMessageBean().apply {
                text = "[Encrypted messages can't be read again after emptying data or changing devices]"
            }
        )
    }

    /**
     * Like the other send callbacks below, this forwards the event only when the message is
     * non-null and has encrypted content, on whatever thread the SDK calls it.
     */
    override fun onSendFail(message: Message?, errorCode: Int) {
        if (message != null) {
            if (message.content is EncryptTextMessageContent || message.content is EncryptImageMessageContent) {
                onSendMsgListeners.forEach {
                    it.onSendFail(message,errorCode)
                }
            }
        }
    }

    override fun onSendSuccess(message: Message?) {
        if (message != null) {
            if (message.content is EncryptTextMessageContent || message.content is EncryptImageMessageContent) {
                onSendMsgListeners.forEach {
                    it.onSendSuccess(message)
                }
            }
        }
    }

    override fun onSendPrepare(message: Message?, savedTime: Long) {
        if (message != null) {
            if (message.content is EncryptTextMessageContent || message.content is EncryptImageMessageContent) {
                onSendMsgListeners.forEach {
                    it.onSendPrepare(message,savedTime)
                }
            }
        }
    }

    /**
     * The interface's default behaviour runs first, and then the event is forwarded to the
     * registered send listeners.
     */
    override fun onMediaUpload(message: Message?, remoteUrl: String) {
        super.onMediaUpload(message, remoteUrl)
        if (message != null) {
            if (message.content is EncryptTextMessageContent || message.content is EncryptImageMessageContent) {
                onSendMsgListeners.forEach {
                    it.onMediaUpload(message,remoteUrl)
                }
            }
        }
    }

    /**
     * Upload progress is forwarded with the SDK's uploaded and total byte counts unchanged.
     */
    override fun onProgress(message: Message?, uploaded: Long, total: Long) {
        super.onProgress(message, uploaded, total)
        if (message != null) {
            if (message.content is EncryptTextMessageContent || message.content is EncryptImageMessageContent) {
                onSendMsgListeners.forEach {
                    it.onProgress(message,uploaded,total)
                }
            }
        }
    }
}
