// Stand-in for the Hyphenate chat SDK's com.hyphenate.EMError (not served by any registry): the codes the app reads.
package com.hyphenate;

public class EMError {
    public static final int CONNECTION_CONFLICT = 206;
    public static final int USER_REMOVED = 207;
}
