// Stands in for the IM client SDK (cn.wildfirechat), written from the app's calls only.
package cn.wildfirechat.model;

/**
 * A group as the IM server keeps it; target is the group id.
 */
public class GroupInfo {
    public String target;
    public String name;
    public String portrait;
    public String owner;
    public String extra;
    public GroupType type;

    public enum GroupType {
        Restricted
    }
}
