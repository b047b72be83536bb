// Stands in for the IM client SDK (cn.wildfirechat), written from the app's calls only.
package cn.wildfirechat.model;

/**
 * One member of a group and the member's role.
 */
public class GroupMember {
    public String memberId;
    public GroupMemberType type;

    /**
     * Roles with their numeric values (the app's database keeps the numbers).
     */
    public enum GroupMemberType {
        Normal(0),
        Manager(1),
        Owner(2),
        Removed(4);

        private final int value;

        GroupMemberType(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }
    }
}
