/*
 * Wraps the chat SDK's ChatManager in one shared object that sends text end-to-end encrypted and
 * hands decrypted or reshaped events to its own listener lists. init must run first, because every
 * other method reads the lateinit chatManager. connect registers the object as the SDK's message,
 * group and user listener. Each SDK callback is processed on workHandler, which decrypts messages,
 * parses user extras and looks up member public keys, and the result is then posted to mainHandler
 * for the registered listeners. Sending runs the other way: recipient keys are read from user
 * extra, the ciphertext is serialized with Gson into the text content's extra, and sendMessage is
 * called on mainHandler.
 */
package com.im.e2ee

import android.app.Application
import android.content.Context
import android.util.Log
import android.util.Pair

import cn.wildfirechat.message.Message
import cn.wildfirechat.message.MessageContentMediaType
import cn.wildfirechat.message.TextMessageContent
import cn.wildfirechat.message.notification.DismissGroupNotificationContent
import cn.wildfirechat.message.notification.KickoffGroupMemberNotificationContent
import cn.wildfirechat.message.notification.QuitGroupNotificationContent
import cn.wildfirechat.model.Conversation
import cn.wildfirechat.model.GroupInfo
import cn.wildfirechat.model.GroupMember
import cn.wildfirechat.model.ModifyGroupInfoType
import cn.wildfirechat.model.ModifyMyInfoEntry
import cn.wildfirechat.model.ModifyMyInfoType
import cn.wildfirechat.model.UserInfo
import cn.wildfirechat.remote.ChatManager
import cn.wildfirechat.remote.GeneralCallback
import cn.wildfirechat.remote.GeneralCallback2
import cn.wildfirechat.remote.GetGroupInfoCallback
import cn.wildfirechat.remote.GetUserInfoCallback
import cn.wildfirechat.remote.OnConnectionStatusChangeListener
import cn.wildfirechat.remote.OnGroupInfoUpdateListener
import cn.wildfirechat.remote.OnGroupMembersUpdateListener
import cn.wildfirechat.remote.OnReceiveMessageListener
import cn.wildfirechat.remote.OnUserInfoUpdateListener
import cn.wildfirechat.remote.SendMessageCallback
import cn.wildfirechat.remote.UploadMediaCallback

import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import com.im.e2ee.bean.DecryptMessage
import com.im.e2ee.bean.EncryptMessage
import com.im.e2ee.bean.GroupAction
import com.im.e2ee.bean.GroupMemberInfo
import com.im.e2ee.bean.UserExtra
import com.im.e2ee.bean.UserInfoExt
import com.im.e2ee.callback.CreateGroupCallback
import com.im.e2ee.callback.GetGroupMemberCallback
import com.im.e2ee.callback.GetUserInfoExtCallback
import com.im.e2ee.callback.JoinGroupCallback
import com.im.e2ee.callback.OnGroupActionListener
import com.im.e2ee.callback.OnGroupMemberInfosUpdateListener
import com.im.e2ee.callback.OnReceiveDecryMessageListener
import com.im.e2ee.callback.OnUserInfoExtUpdateListener
import com.im.e2ee.util.EncryptManager

/**
 * Single shared instance; it implements the four SDK listener interfaces so that connect can
 * register this same object, and it fans each event out to the matching list below.
 */
object E2EEChatManager : OnReceiveMessageListener, OnGroupMembersUpdateListener, OnGroupInfoUpdateListener,
    OnUserInfoUpdateListener {

    /**
     * Set only by init; calling any other method before init throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var chatManager: ChatManager
    /**
     * Each add method checks contains first, so a listener is held at most once per list; the
     * notify methods below walk these lists.
     */
    private val onReceivedMsgListeners = ArrayList<OnReceiveDecryMessageListener>()
    private val onGroupInfoUpdateListeners = ArrayList<OnGroupInfoUpdateListener>()
    private val onGroupMemberInfosUpdateListeners = ArrayList<OnGroupMemberInfosUpdateListener>()
    private val onGroupActionListeners = ArrayList<OnGroupActionListener>()
    private val onUserInfoExtUpdateListeners = ArrayList<OnUserInfoExtUpdateListener>()

    /**
     * ChatManager.init must come before ChatManager.Instance so the instance is configured.
     * connect runs only when both userId and token are non-empty, so init(app, host) with the
     * defaults sets things up and leaves connecting to a later connect call.
     */
    @JvmOverloads
    @JvmStatic
    fun init(application: Application, imServerHost: String, userId: String = "", token: String = "") {
        ChatManager.init(application, imServerHost)
        this.chatManager = ChatManager.Instance()
        this.chatManager.startLog()
        E2EEChatHelper.init()
        if (userId.isNotEmpty() && token.isNotEmpty()){
            connect(userId, token)
        }
    }

    @JvmStatic
    fun connect(userId: String, token: String) {
        // The SDK connect call, the timing log and the listener registration run as one task on
        // the SDK's workHandler, not on the caller's thread.
        this.chatManager.workHandler.post(object : Runnable {
            override fun run() {
                val start = System.currentTimeMillis()
                chatManager.connect(userId, token)
                Log.d("e2eeIM", "time consuming: ${System.currentTimeMillis() - start}ms")
                // Removing before adding keeps exactly one registration of this object per
                // listener type, so calling connect again does not make every event arrive twice.
                chatManager.removeOnReceiveMessageListener(this@E2EEChatManager)
                chatManager.addOnReceiveMessageListener(this@E2EEChatManager)
                chatManager.removeGroupInfoUpdateListener(this@E2EEChatManager)
                chatManager.addGroupInfoUpdateListener(this@E2EEChatManager)
                chatManager.removeGroupMembersUpdateListener(this@E2EEChatManager)
                chatManager.addGroupMembersUpdateListener(this@E2EEChatManager)
                chatManager.removeUserInfoUpdateListener(this@E2EEChatManager)
                chatManager.addUserInfoUpdateListener(this@E2EEChatManager)
            }
        })
    }

    /**
     * 断开连接
     *
     * @param disablePush  是否关闭接收push
     * @param cleanSession 是否清理session
     */
    @JvmOverloads
    @JvmStatic
    fun disconnect(disablePush: Boolean = true, cleanSession: Boolean = false) {
        this.chatManager.disconnect(disablePush, cleanSession)
    }

    /**
     * Handles each incoming batch on workHandler. Group notifications become group actions,
     * non-text content is dropped, and text is decrypted from content.extra. A Single chat's extra
     * holds one encrypted object, while a Group chat's extra holds an array with one entry per
     * recipient. Decrypted messages go to listeners as one batch with the original hasMore flag.
     */
    override fun onReceiveMessage(messages: MutableList<Message>, hasMore: Boolean) {
        this.chatManager.workHandler.post(object : Runnable {
            override fun run() {
                // Holds only messages whose decryption produced a non-empty string, so listeners
                // never see failed or undecryptable messages.
                val decryMessages = ArrayList<DecryptMessage>()
                for (msg in messages) {
                    // Quit, dismiss and kick-off notices each post their own main-thread callback
                    // and skip decryption; these posts are queued before the batch of decrypted
                    // messages from the same call.
                    if (msg.content is QuitGroupNotificationContent) {
                        val content = msg.content as QuitGroupNotificationContent
                        notifyGroupAction(GroupAction.QUIT, content.groupId, content.operator, emptyList())
                        continue
                    }
                    if (msg.content is DismissGroupNotificationContent) {
                        val content = msg.content as DismissGroupNotificationContent
                        notifyGroupAction(GroupAction.DISMISS, content.groupId, content.operator, emptyList())
                        continue
                    }
                    if (msg.content is KickoffGroupMemberNotificationContent) {
                        val content = msg.content as KickoffGroupMemberNotificationContent
                        notifyGroupAction(
                            GroupAction.KICKOFF,
                            content.groupId,
                            content.operator,
                            content.kickedMembers
                        )
                        continue
                    }
                    // Any other non-text content, such as media, is dropped silently and reaches
                    // no listener.
                    if (msg.content !is TextMessageContent) {
                        continue
                    }

                    val content = msg.content as TextMessageContent
                    //解析消息，private消息是单一对象，Group是数组
                    if (msg.conversation.type == Conversation.ConversationType.Single) {
                        try {
                            // The anonymous TypeToken subclass keeps the generic type at runtime
                            // so Gson can build the target class.
                            val typeToken = object : TypeToken<EncryptMessage>() {}.type
                            // The ciphertext travels in content.extra, not in the visible text; k
                            // and m are handed to decryptMsg together with the application
                            // context.
                            val encryMsg = Gson().fromJson<EncryptMessage>(content.extra, typeToken)
                            val decryMsgStr =
                                EncryptManager.decryptMsg(
                                    this@E2EEChatManager.chatManager.applicationContext,
                                    encryMsg.k,
                                    encryMsg.m
                                )
                            // An empty result counts as undeliverable, and the message is left out
                            // of the batch.
                            if (decryMsgStr.isNotEmpty()) {
                                decryMessages.add(
                                    DecryptMessage(
                                        msg.messageId,
                                        msg.conversation.type,
                                        msg.sender,
                                        "",
                                        msg.direction,
                                        msg.status,
                                        msg.serverTime,
                                        decryMsgStr
                                    )
                                )
                            }
                        } catch (e: Exception) {
                            // Any exception here, from malformed JSON or from decryption, is only
                            // logged; that single message is dropped and the loop goes on with the
                            // rest.
                            Log.e("e2eeIM", "解密 Single 失败: $e")
                        }
                        // Skips the group branch, since a conversation has only one type.
                        continue
                    }

                    if (msg.conversation.type == Conversation.ConversationType.Group) {
                        try {
                            // The group payload is a JSON array. In a group of three members the
                            // sender writes three entries, each with its own k and m, and r set to
                            // the member id the entry is for.
                            val typeToken = object : TypeToken<List<EncryptMessage>>() {}.type
                            val list = Gson().fromJson<List<EncryptMessage>>(content.extra, typeToken)
                            for (encryMsg in list) {
                                // Only the entry addressed to this client's own user id is
                                // decrypted; entries for other members are skipped without
                                // decoding.
                                if (encryMsg.r == chatManager.userId) {
                                    val decryMsgStr =
                                        EncryptManager.decryptMsg(
                                            this@E2EEChatManager.chatManager.applicationContext,
                                            encryMsg.k,
                                            encryMsg.m
                                        )
                                    if (decryMsgStr.isNotEmpty()) {
                                        decryMessages.add(
                                            DecryptMessage(
                                                msg.messageId,
                                                msg.conversation.type,
                                                msg.sender,
                                                msg.conversation.target,
                                                msg.direction,
                                                msg.status,
                                                msg.serverTime,
                                                decryMsgStr
                                            )
                                        )
                                    }
                                    // Stops at the first entry for this user, even when its
                                    // decryption came back empty, so later entries with the same r
                                    // are never tried.
                                    break
                                }
                            }
                        } catch (e: Exception) {
                            Log.e("e2eeIM", "解密 Group 失败: $e")
                        }
                    }
                }
                // A batch made only of notifications, non-text or failed messages produces no
                // receive callback at all.
                if (decryMessages.isEmpty()) return
                this@E2EEChatManager.notifyReceivedMsg(decryMessages, hasMore)
            }
        })

    }

    /**
     * Rebuilds the member list on workHandler by fetching each member's user info synchronously
     * with refresh set to true and parsing the public key from its extra. Unlike getGroupMembers,
     * this list keeps every entry the SDK passes in, with no type filter, and goes to listeners on
     * the main thread.
     */
    override fun onGroupMembersUpdate(groupId: String, groupMembers: MutableList<GroupMember>) {
        this.chatManager.workHandler.post(object : Runnable {
            override fun run() {
                val list = ArrayList<GroupMemberInfo>(groupMembers.size)
                for (member in groupMembers) {
                    val info = this@E2EEChatManager.chatManager.getUserInfo(member.memberId, groupId, true)
                    val publicKey = EncryptManager.parseUserPublicKey(info.extra)

                    val item = GroupMemberInfo(
                        member.memberId, info?.displayName ?: "", info?.portrait ?: "",
                        info?.mobile ?: "", member.type, publicKey
                    )
                    list.add(item)
                }
                this@E2EEChatManager.notifyGroupMembersUpdate(groupId, list)
            }
        })
    }

    /**
     * Forwards the SDK list as it is, with no repost, so these listeners run on whatever thread
     * the SDK calls this method from.
     */
    override fun onGroupInfoUpdate(groupInfos: MutableList<GroupInfo>) {
        notifyGroupInfoUpdate(groupInfos)
    }

    /**
     * Turns each UserInfo into a UserInfoExt on workHandler. There is one output item per input
     * item, in the same order, even when the extra is missing or unparseable.
     */
    override fun onUserInfoUpdate(userInfos: MutableList<UserInfo>) {
        this.chatManager.workHandler.post(object : Runnable {
            override fun run() {
                val list = ArrayList<UserInfoExt>(userInfos.size)
                for (item in userInfos) {
                    var extra: UserExtra? = null
                    // Only a non-null, non-empty extra is parsed. A JsonParseException leaves
                    // extra null, so firstName and lastName fall back to the empty string while
                    // userInfo is still passed along.
                    if (!item.extra.isNullOrEmpty() && item.extra.isNotEmpty()) {
                        try {
                            val typeToken = object : TypeToken<UserExtra>() {}.type
                            extra = Gson().fromJson(item.extra, typeToken)
                        } catch (e: JsonParseException) {
                        }
                    }
                    val model = UserInfoExt(
                        firstName = extra?.firstName ?: "",
                        lastName = extra?.lastName ?: "",
                        userInfo = item
                    )
                    list.add(model)
                }
                notifyUserInfoUpdate(list)
            }
        })
    }

    /**
     * Runs on the caller's thread; it is the only notify method here that does not post to
     * mainHandler.
     */
    private fun notifyGroupInfoUpdate(groupInfos: MutableList<GroupInfo>) {
        for (listener in this.onGroupInfoUpdateListeners) {
            listener.onGroupInfoUpdate(groupInfos);
        }
    }

    private fun notifyGroupMembersUpdate(groupId: String, members: MutableList<GroupMemberInfo>) {
        // Posting to mainHandler lets listener code touch UI directly; every listener receives the
        // same list instance.
        this.chatManager.mainHandler.post(object : Runnable {
            override fun run() {
                for (listener in this@E2EEChatManager.onGroupMemberInfosUpdateListeners) {
                    listener.onGroupMembersUpdate(groupId, members);
                }
            }
        })
    }

    /**
     * Called only with a non-empty batch; hasMore is passed through unchanged from the SDK
     * callback.
     */
    private fun notifyReceivedMsg(decryMessages: MutableList<DecryptMessage>, hasMore: Boolean) {
        this.chatManager.mainHandler.post(object : Runnable {
            override fun run() {
                for (listener in this@E2EEChatManager.onReceivedMsgListeners) {
                    listener.onReceiveMessage(decryMessages, hasMore);
                }
            }
        })
    }

    /**
     * memberIds is empty for quit and dismiss and holds the kicked ids for kick-off.
     */
    private fun notifyGroupAction(action: GroupAction, groupId: String, operatorId: String, memberIds: List<String>) {
        this.chatManager.mainHandler.post(object : Runnable {
            override fun run() {
                for (listener in this@E2EEChatManager.onGroupActionListeners) {
                    listener.onGroupAction(action, groupId, operatorId, memberIds)
                }
            }
        })
    }

    private fun notifyUserInfoUpdate(userinfos: MutableList<UserInfoExt>) {
        this.chatManager.mainHandler.post(object : Runnable {
            override fun run() {
                for (listener in this@E2EEChatManager.onUserInfoExtUpdateListeners) {
                    listener.onUserInfoExtUpdate(userinfos);
                }
            }
        })
    }

    /**
     * Connection status listeners go straight to the SDK and are not kept in this object's lists.
     */
    @JvmStatic
    fun addConnectionChangeListener(listener: OnConnectionStatusChangeListener) {
        this.chatManager.addConnectionChangeListener(listener)
    }

    @JvmStatic
    fun removeConnectionChangeListener(listener: OnConnectionStatusChangeListener) {
        this.chatManager.removeConnectionChangeListener(listener)
    }

    @JvmStatic
    fun addReceiveMessageListener(listener: OnReceiveDecryMessageListener) {
        // A duplicate add is ignored, and remove of a listener that is not present does nothing,
        // since ArrayList.remove just returns false.
        if (this.onReceivedMsgListeners.contains(listener)) return
        this.onReceivedMsgListeners.add(listener)
    }

    @JvmStatic
    fun removeReceiveMessageListener(listener: OnReceiveDecryMessageListener) {
        this.onReceivedMsgListeners.remove(listener)
    }

    @JvmStatic
    fun addGroupInfoUpdateListener(listener: OnGroupInfoUpdateListener) {
        if (this.onGroupInfoUpdateListeners.contains(listener)) return
        this.onGroupInfoUpdateListeners.add(listener)
    }

    @JvmStatic
    fun removeGroupInfoUpdateListener(listener: OnGroupInfoUpdateListener) {
        this.onGroupInfoUpdateListeners.remove(listener)
    }

    @JvmStatic
    fun addGroupMembersUpdateListener(listener: OnGroupMemberInfosUpdateListener) {
        if (this.onGroupMemberInfosUpdateListeners.contains(listener)) return
        this.onGroupMemberInfosUpdateListeners.add(listener)
    }

    @JvmStatic
    fun removeGroupMembersUpdateListener(listener: OnGroupMemberInfosUpdateListener) {
        this.onGroupMemberInfosUpdateListeners.remove(listener)
    }

    @JvmStatic
    fun addGroupActionListener(listener: OnGroupActionListener) {
        if (this.onGroupActionListeners.contains(listener)) return
        this.onGroupActionListeners.add(listener)
    }

    @JvmStatic
    fun removeGroupActionListener(listener: OnGroupActionListener) {
        this.onGroupActionListeners.remove(listener)
    }

    @JvmStatic
    fun addUserInfoUpdateListener(listener: OnUserInfoExtUpdateListener) {
        if (this.onUserInfoExtUpdateListeners.contains(listener)) return
        this.onUserInfoExtUpdateListeners.add(listener)
    }

    @JvmStatic
    fun removeUserInfoUpdateListener(listener: OnUserInfoExtUpdateListener) {
        this.onUserInfoExtUpdateListeners.remove(listener)
    }

    @JvmStatic
    fun getPublicKey(context: Context): String = EncryptManager.getPublicKey(context) ?: ""

    @JvmStatic
    fun getClientId() = this.chatManager.clientId ?: ""

    /**
     * Creates a Restricted group whose only initial member is the current user. The returned group
     * id is then marked as a favourite with setFavGroup. callback.onSuccess fires only after both
     * steps succeed, and the two failure messages show which step failed.
     */
    @JvmOverloads
    @JvmStatic
    fun createGroup(
        groupName: String,
        photoUrl: String? = "",
        callback: CreateGroupCallback? = null
    ) {
        // A null photoUrl is sent as the empty string.
        this.chatManager.createGroup(
            null, groupName, photoUrl ?: "", GroupInfo.GroupType.Restricted, listOf(this.chatManager.userId),
            listOf(0), null,
            object : GeneralCallback2 {
                override fun onSuccess(result: String) {
                    chatManager.setFavGroup(result, true, object : GeneralCallback {
                        override fun onSuccess() {
                            callback?.onSuccess(result)
                        }

                        override fun onFail(errorCode: Int) {
                            callback?.onFail(errorCode, "save group fail: ${errorCode}")
                        }
                    })
                }

                override fun onFail(errorCode: Int) {
                    callback?.onFail(errorCode, "create group fail: ${errorCode}")
                }
            })
    }

    @JvmOverloads
    @JvmStatic
    fun getGroupInfo(groupId: String, refresh: Boolean = true, callback: GetGroupInfoCallback? = null) {
        this.chatManager.getGroupInfo(groupId, refresh, callback)
    }

    /**
     * Runs on workHandler because getGroupMembers and getUserInfo are called here in their
     * synchronous forms; results and failures are posted back to mainHandler.
     */
    @JvmOverloads
    @JvmStatic
    fun getGroupMembers(
        groupId: String,
        refresh: Boolean = true,
        callback: GetGroupMemberCallback? = null
    ) {
        this.chatManager.workHandler.post(object : Runnable {
            override fun run() {
                val groupMembers = this@E2EEChatManager.chatManager.getGroupMembers(groupId, refresh);
                // A null list is reported as onFail(-400), which keeps it apart from an empty
                // success list.
                if (groupMembers == null) {
                    this@E2EEChatManager.chatManager.mainHandler.post(object : Runnable {
                        override fun run() {
                            callback?.onFail(-400, "groupMembers is null")
                        }
                    })
                    return
                }
                val models = ArrayList<GroupMemberInfo>()
                for (member in groupMembers) {
                    // Members of type Removed are skipped. A group whose entries are all Removed
                    // therefore yields onSuccess with an empty list.
                    if (member.type != GroupMember.GroupMemberType.Removed) {
                        val info =this@E2EEChatManager.chatManager.getUserInfo(member.memberId, groupId, refresh)
                        // The public key comes from the member's user extra, the JSON that
                        // changeUserInfo writes, so members who never called changeUserInfo may
                        // have no key here.
                        val publicKey = EncryptManager.parseUserPublicKey(info.extra)
                        val item = GroupMemberInfo(
                            member.memberId, info?.displayName ?: "",
                            info?.portrait ?: "", info?.mobile ?: "",
                            member.type, publicKey
                        )
                        models.add(item)
                    }
                }
                this@E2EEChatManager.chatManager.mainHandler.post(object : Runnable {
                    override fun run() {
                        callback?.onSuccess(models)
                    }
                })
            }
        })
    }

    @JvmOverloads
    @JvmStatic
    fun joinGroup(groupId: String, callback: JoinGroupCallback? = null) {
        this.chatManager.addGroupMembers(groupId, listOf(this.chatManager.userId), listOf(0), null,
            object : GeneralCallback {
                override fun onSuccess() {
                    this@E2EEChatManager.chatManager.setFavGroup(groupId, true, object : GeneralCallback {
                        override fun onSuccess() {
                            callback?.onSuccess()
                        }

                        override fun onFail(errorCode: Int) {
                            callback?.onFail(errorCode, "save group fail: ${errorCode}")
                        }
                    })
                }

                override fun onFail(errorCode: Int) {
                    callback?.onFail(errorCode, "add group fail: ${errorCode}")
                }
            })
    }

    @JvmOverloads
    @JvmStatic
    fun deleteGroup(groupId: String, callback: GeneralCallback? = null){
        // Maps to the SDK's dismissGroup; other members later see a
        // DismissGroupNotificationContent, which onReceiveMessage turns into GroupAction.DISMISS.
        this.chatManager.dismissGroup(groupId, listOf(0), null, callback)
    }

    @JvmOverloads
    @JvmStatic
    fun changeGroupName(
        groupId: String,
        groupName: String,
        callback: GeneralCallback? = null
    ) {
        this.chatManager.modifyGroupInfo(
            groupId,
            ModifyGroupInfoType.Modify_Group_Name, groupName, listOf(0), null, callback
        )
    }

    @JvmOverloads
    @JvmStatic
    fun changeGroupPhoto(
        groupId: String,
        photoUrl: String,
        callback: GeneralCallback? = null
    ) {
        this.chatManager.modifyGroupInfo(
            groupId,
            ModifyGroupInfoType.Modify_Group_Portrait, photoUrl, listOf(0), null, callback
        )
    }

    @JvmOverloads
    @JvmStatic
    fun setGroupAdmin(
        groupId: String,
        isSet: Boolean,
        userIds: List<String>,
        callback: GeneralCallback? = null
    ){
        // isSet is passed straight through as the SDK's set flag for every id in userIds.
        this.chatManager.setGroupManager(groupId, isSet, userIds, listOf(0), null, callback)
    }

    @JvmOverloads
    @JvmStatic
    fun deleteGroupMember(groupId: String, userIds: List<String>, callback: GeneralCallback? = null) {
        // Removed members produce a KickoffGroupMemberNotificationContent, which onReceiveMessage
        // reports as GroupAction.KICKOFF with the kicked ids.
        this.chatManager.removeGroupMembers(groupId, userIds, listOf(0), null, callback)
    }

    @JvmOverloads
    @JvmStatic
    fun quitGroup(groupId: String, callback: GeneralCallback? = null) {
        this.chatManager.quitGroup(groupId, listOf(0), null, callback)
    }


    /**
     * Looks up the recipient with refresh set to true, then encrypts for that user's public key
     * and sends one Single message. Error codes: -400 when the user has no extra, -500 when no key
     * can be parsed from it; failures of the lookup itself keep the SDK's code.
     */
    @JvmOverloads
    @JvmStatic
    fun sendMessage(toUserId: String, msgText: String, callback: SendMessageCallback? = null) {
        getUserInfo(toUserId, callback = object : GetUserInfoExtCallback {
            override fun onSuccess(userInfoExt: UserInfoExt) {
                val userInfo = userInfoExt.userInfo
                if (userInfo.extra.isNullOrEmpty() || userInfo.extra.isEmpty()) {
                    callback?.onFail(-400)
                    return
                }
                // The key is read from the recipient's extra, so the recipient must have published
                // it with changeUserInfo.
                val publicKey = EncryptManager.parseUserPublicKey(userInfo.extra)
                if (publicKey.isEmpty()) {
                    callback?.onFail(-500)
                    return
                }

                // The encrypted payload is built on workHandler, off the thread the lookup
                // callback arrives on.
                this@E2EEChatManager.chatManager.workHandler.post(object : Runnable {
                    override fun run() {
                        val encryMsg = EncryptManager.createEncryptMsg(toUserId, publicKey, msgText)
                        val msg = Message()
                        msg.conversation = Conversation(Conversation.ConversationType.Single, toUserId)
                        val content = TextMessageContent()
                        // content.extra holds the serialized single object that the Single branch
                        // of onReceiveMessage parses back as EncryptMessage; the visible text is
                        // not set.
                        content.extra = Gson().toJson(encryMsg)
                        msg.content = content
                        msg.sender = this@E2EEChatManager.chatManager.userId

                        // The SDK send is made from mainHandler; callback gets the SDK's send
                        // results directly.
                        this@E2EEChatManager.chatManager.mainHandler.post(object : Runnable {
                            override fun run() {
                                this@E2EEChatManager.chatManager.sendMessage(msg, callback)
                            }
                        })
                    }
                })
            }

            override fun onFail(errorCode: Int) {
                callback?.onFail(errorCode)
            }
        })
    }

    /**
     * Encrypts one message for every member the SDK returns and sends it as a single Group
     * message. With three members, createGroupEncryptMsg gets three (memberId, publicKey) pairs
     * and the resulting array is stored in content.extra. Each receiver then picks the entry whose
     * r is its own id, as onReceiveMessage does.
     */
    @JvmOverloads
    @JvmStatic
    fun sendGroupMessage(
        groupId: String,
        msgText: String,
        callback: SendMessageCallback? = null
    ) {
        this.chatManager.workHandler.post(object : Runnable {
            override fun run() {
                val groupMembers = this@E2EEChatManager.chatManager.getGroupMembers(groupId, true)
                // Both a null and an empty member list end here with onFail(-400) on the main
                // thread, and nothing is sent.
                if (groupMembers == null || groupMembers.isEmpty()) {
                    this@E2EEChatManager.chatManager.mainHandler.post(object : Runnable {
                        override fun run() {
                            callback?.onFail(-400)
                        }
                    })
                    return
                }

                val members = ArrayList<Pair<String, String>>(groupMembers.size)
                // No member type is filtered here, so each returned entry, whatever its type, gets
                // a pair.
                for (member in groupMembers) {
                    val userInfo = this@E2EEChatManager.chatManager.getUserInfo(member.memberId, true)
                    var publicKey = EncryptManager.parseUserPublicKey(userInfo.extra)
                    // An empty key triggers one more lookup of the same user. The pair is then
                    // added with whatever that second parse returns, which may still be empty.
                    if (publicKey.isEmpty()) {
                        publicKey = EncryptManager.parseUserPublicKey(this@E2EEChatManager.chatManager.getUserInfo(member.memberId, true).extra)
                    }
                    val pair = Pair(member.memberId, publicKey)
                    members.add(pair)
                }

                val encryMsgArray = EncryptManager.createGroupEncryptMsg(members, msgText)
                val msg = Message()
                msg.conversation = Conversation(Conversation.ConversationType.Group, groupId)
                val content = TextMessageContent()
                // The whole array goes in one message, so its size grows with the member count.
                content.extra = Gson().toJson(encryMsgArray)
                msg.content = content
                msg.sender = this@E2EEChatManager.chatManager.userId

                this@E2EEChatManager.chatManager.mainHandler.post(object : Runnable {
                    override fun run() {
                        this@E2EEChatManager.chatManager.sendMessage(msg, callback)
                    }
                })

            }
        })


    }

    @JvmStatic
    fun uploadFile(
        filePath: String,
        fileType: MessageContentMediaType,
        callback: UploadMediaCallback?
    ) {
        // Only the numeric value of the media type is passed to the SDK; results come back through
        // callback.
        this.chatManager.uploadMediaFile(filePath, fileType.value, callback)
    }

    /**
     * Updates the current user's profile in one modifyMyInfo call. The display name is first and
     * last name joined by a space, so "Ann" and "Lee" become "Ann Lee", and an empty lastName
     * leaves a trailing space, as in "Ann ".
     */
    @JvmOverloads
    @JvmStatic
    fun changeUserInfo(
        firstName: String,
        lastName: String,
        email: String? = "",
        photoUrl: String? = "",
        callback: GeneralCallback? = null
    ) {
        val entries = ArrayList<ModifyMyInfoEntry>()

        val displayName = "$firstName $lastName"
        entries.add(ModifyMyInfoEntry(ModifyMyInfoType.Modify_DisplayName, displayName))
        // The extra JSON bundles this device's public key with the names, so every profile change
        // also publishes the current key that senders later read through parseUserPublicKey.
        val extra = Gson().toJson(
            UserExtra(
                getPublicKey(this.chatManager.applicationContext), firstName, lastName
            )
        )
        if (!extra.isNullOrEmpty() && extra.isNotEmpty()) {
            entries.add(ModifyMyInfoEntry(ModifyMyInfoType.Modify_Extra, extra))
        }
        // A null or empty email or photoUrl adds no entry, so those fields are not part of the
        // update.
        if (!email.isNullOrEmpty() && email.isNotEmpty()){
            entries.add(ModifyMyInfoEntry(ModifyMyInfoType.Modify_Email, email))
        }
        if (!photoUrl.isNullOrEmpty() && photoUrl.isNotEmpty()){
            entries.add(ModifyMyInfoEntry(ModifyMyInfoType.Modify_Portrait, photoUrl))
        }
        this.chatManager.modifyMyInfo(entries, callback)
    }

    @JvmOverloads
    @JvmStatic
    fun changeUserPhoneNumber(
        phone: String,
        callback: GeneralCallback? = null
    ) {
        // Sends only the mobile entry, so the display name and extra are not touched.
        val entries = listOf(ModifyMyInfoEntry(ModifyMyInfoType.Modify_Mobile, phone))
        this.chatManager.modifyMyInfo(entries, callback)
    }


    /**
     * Wraps the SDK lookup and adds first and last name parsed from the user's extra. A null
     * UserInfo is reported as onFail(-400), and an extra that is missing or fails to parse gives
     * empty names while the call still succeeds.
     */
    @JvmOverloads
    @JvmStatic
    fun getUserInfo(userId: String, refresh: Boolean = true, callback: GetUserInfoExtCallback? = null) {
        this.chatManager.getUserInfo(userId, refresh, object : GetUserInfoCallback {
            override fun onSuccess(userInfo: UserInfo?) {
                if (userInfo == null) {
                    callback?.onFail(-400)
                    return
                }

                var extra: UserExtra? = null
                if (!userInfo.extra.isNullOrEmpty() && userInfo.extra.isNotEmpty()) {
                    try {
                        val typeToken = object : TypeToken<UserExtra>() {}.type
                        extra = Gson().fromJson(userInfo.extra, typeToken)
                    } catch (e: JsonParseException) {
                    }
                }
                callback?.onSuccess(
                    UserInfoExt(
                        extra?.firstName ?: "",
                        extra?.lastName ?: "",
                        userInfo
                    )
                )
            }

            override fun onFail(errorCode: Int) {
                callback?.onFail(errorCode)
            }
        })
    }

    /**
     * Runs on workHandler with synchronous getGroupMember and getUserInfo calls. A missing member
     * is reported as onFail(-400) on the main thread. On success the single result is wrapped in a
     * one-element list so the same GetGroupMemberCallback type used by getGroupMembers can carry
     * it.
     */
    @JvmOverloads
    @JvmStatic
    fun getGroupMemberInfo(userId: String, groupId: String, refresh: Boolean = true, callback: GetGroupMemberCallback? = null) {
        this.chatManager.workHandler.post(object : Runnable {
            override fun run() {
                val groupMember = this@E2EEChatManager.chatManager.getGroupMember(groupId, userId);
                if (groupMember == null) {
                    this@E2EEChatManager.chatManager.mainHandler.post(object : Runnable{
                        override fun run() {
                            callback?.onFail(-400, "GroupMember is null !!")
                        }
                    })
                    return
                }
                // refresh applies only to this user info lookup; the getGroupMember call above has
                // no refresh flag.
                val info = this@E2EEChatManager.chatManager.getUserInfo(userId, groupId, refresh)
                val publicKey = EncryptManager.parseUserPublicKey(info.extra)

                val memberInfo = GroupMemberInfo(
                    userId,
                    info?.displayName ?: "",
                    info?.portrait ?: "",
                    info?.mobile ?: "",
                    groupMember.type, publicKey
                )
                this@E2EEChatManager.chatManager.mainHandler.post(object : Runnable{
                    override fun run() {
                        callback?.onSuccess(mutableListOf(memberInfo))
                    }
                })
            }
        })

    }

}
