package sample.Models;

// a file's bytes, and the same bytes as text, one char per byte
public class Hex_Strings {

    private String text;

    private byte[] bytes;

    /**
     * Keeps the given array itself, so later changes to it show through getBytes.
     */
    public Hex_Strings (String hex, String text, byte[] bytes) {
        this.text = text;
        this.bytes = bytes;
    }

    public String getText() {
        return text;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
