package io.raldavio.smb.services.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.function.Predicate;

import org.junit.jupiter.api.Test;

class ValidatorImplTest {
    private final ValidatorImpl v = new ValidatorImpl();

    private static void check(Predicate<String> rule, boolean expected, String... values) {
        for (String value : values) {
            assertEquals(expected, rule.test(value), String.valueOf(value));
        }
    }

    @Test
    void guidUrlAndName() {
        check(v::isGuid, true, "3f2504e0-4f89-11d3-9a0c-0305e82c3301");
        check(v::isGuid, false, null, "", "3f2504e0-4f89-11d3-9a0c-0305e82c330");
        check(v::isUrl, true, "http://127.0.0.1:8200");
        check(v::isUrl, false, null, "ftp://host", "https://", "vault.example.com");
        check(v::isAlphanumWithDash, true, "my-Vault-1");
        check(v::isAlphanumWithDash, false, null, "", "my_vault");
    }

    @Test
    void azureVaultName() {
        check(v::isValidAkvVaultName, true, "abc", "a23456789012345678901234");
        check(v::isValidAkvVaultName, false, null, "ab", "1abc", "abc-", "ab--c", "a234567890123456789012345");
    }

    @Test
    void namespaceAndPaths() {
        check(v::isValidNamespace, true, "admin", "admin/team_a/x-1");
        check(v::isValidNamespace, false, null, "", "/admin", "admin/", "a.b");
        check(v::isValidSecretPath, true, "approle", "kv/a.b/c_d-1");
        check(v::isValidSecretPath, false, null, "", "/kv", "kv/", "kv//a");
        check(v::isValidSecretPathV2, true, "\\Folder", "\\Folder\\Sub Folder", "Folder\\Sub");
        check(v::isValidSecretPathV2, false, null, "", "\\", "\\Folder\\", "a/b");
    }

    @Test
    void md5() {
        check(v::isMD5, true, "20:3b:97:13:55:1c:5b:0b:e1:8f:6c:27:1a:4b:9e:aF");
        check(v::isMD5, false, null, "20:3b:97:13:55:1c:5b:0b:e1:8f:6c:27:1a:4b:9e", "20:3b:97:13:55:1c:5b:0b:e1:8f:6c:27:1a:4b:9e:z0");
    }
}
