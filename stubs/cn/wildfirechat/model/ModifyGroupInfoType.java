// Stands in for the IM client SDK (cn.wildfirechat), written from the app's calls only.
package cn.wildfirechat.model;

/**
 * The GroupInfo field modifyGroupInfo changes.
 */
public enum ModifyGroupInfoType {
    Modify_Group_Name,
    Modify_Group_Portrait
}
