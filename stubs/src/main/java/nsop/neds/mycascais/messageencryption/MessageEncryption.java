// Stand-in for the private library nsop.neds.mycascais.messageencryption.MessageEncryption (not served): it decrypts
// the municipal sign-in token with the app's hidden key. No decoder of that is written here: every call fails, so
// the caller's own failure handling runs.
package nsop.neds.mycascais.messageencryption;

import java.security.GeneralSecurityException;

public class MessageEncryption {
    public String Decrypt(String key, String message) throws Exception {
        throw new GeneralSecurityException("message decryption is not available in this build");
    }
}
