package com.adobe.internal.pdftoolkit.services.security;

import com.adobe.internal.pdftoolkit.core.permissionprovider.PermissionProvider;
import com.adobe.internal.pdftoolkit.core.securityframework.SecurityLock;
import java.nio.charset.StandardCharsets;

/** Stand-in for the maker's PDF toolkit (not served by any registry): RC4 password encryption to apply on save. */
public class SecurityLockPassword extends SecurityLock {
    private SecurityLockPassword(byte[] owner, byte[] user, PermissionProvider provider, int keyLength) {
        super(owner == null ? null : new String(owner, StandardCharsets.US_ASCII), user == null ? null : new String(user, StandardCharsets.US_ASCII),
                provider.getPermissionBits(), keyLength);
    }

    public static SecurityLockPassword newRC4_40bit(byte[] owner, byte[] user, PermissionProvider provider) {
        return new SecurityLockPassword(owner, user, provider, 40);
    }

    public static SecurityLockPassword newRC4_128bit(byte[] owner, byte[] user, PermissionProvider provider) {
        return new SecurityLockPassword(owner, user, provider, 128);
    }
}
