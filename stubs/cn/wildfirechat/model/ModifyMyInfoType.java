// Stands in for the IM client SDK (cn.wildfirechat), written from the app's calls only.
package cn.wildfirechat.model;

/**
 * The UserInfo field a ModifyMyInfoEntry changes.
 */
public enum ModifyMyInfoType {
    Modify_DisplayName,
    Modify_Portrait,
    Modify_Mobile,
    Modify_Email,
    Modify_Extra
}
