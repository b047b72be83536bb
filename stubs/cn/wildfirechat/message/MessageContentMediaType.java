// Stands in for the IM client SDK (cn.wildfirechat), written from the app's calls only.
package cn.wildfirechat.message;

/**
 * Kind of an uploaded file; the server files uploads under this value.
 */
public enum MessageContentMediaType {
    FILE(1),
    PORTRAIT(2);

    private final int value;

    MessageContentMediaType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
