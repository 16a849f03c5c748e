// Stand-in for the app's string decoder: decodes nothing. Both methods hand the text back as it came
// (no decoder is written here); the data this project ships is plain text.
package util.security.aes;

public class AESEncodeAndDecode {
    public static String decrypt(String text) {
        return text;
    }

    public static String decryptWithKey(String text, String key) {
        return text;
    }
}
