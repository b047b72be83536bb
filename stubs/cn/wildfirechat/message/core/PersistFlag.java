// Stands in for the IM client SDK (cn.wildfirechat), written from the app's calls only.
package cn.wildfirechat.message.core;

/**
 * Persist: the message is stored; Persist_And_Count: stored and counted as unread when received.
 */
public enum PersistFlag {
    Persist,
    Persist_And_Count
}
