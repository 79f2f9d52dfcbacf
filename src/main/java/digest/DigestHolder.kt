/*
 * Holds one MessageDigest instance; the wrapper adds no behavior.
 */
package digest

import java.security.MessageDigest

class DigestHolder(val digest: MessageDigest)
