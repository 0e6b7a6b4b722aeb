package io.raldavio.smb.models;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.raldavio.smb.models.domain.bamboo.BambooKeyType;
import io.raldavio.smb.models.domain.bamboo.BambooType;
import io.raldavio.smb.models.domain.secret.SecretVariable;
import io.raldavio.smb.models.domain.setting.Setting;
import io.raldavio.smb.models.domain.setting.SettingType;
import io.raldavio.smb.models.domain.source.SourceType;
import io.raldavio.smb.models.domain.source.WebhookTriggerType;

import org.apache.commons.lang.NotImplementedException;
import org.junit.jupiter.api.Test;

class ModelRulesTest {

    private static void assertKey(String input, BambooType type, String parent, String child) {
        BambooKeyType keyType = BambooKeyType.from(input);
        assertEquals(type, keyType.getType(), input);
        assertEquals(parent, keyType.getParentKey(), input);
        assertEquals(child, keyType.getChildKey(), input);
    }

    @Test
    void bambooKeyTypeParsesEachKindOfKey() {
        assertKey("PROJ", BambooType.PROJECT, "PROJ", null);
        assertKey("PROJ-PLAN", BambooType.PLAN, "PROJ", "PLAN");
        assertKey("12", BambooType.DEPLOYMENT, "12", null);
        assertKey("12-34", BambooType.ENVIRONMENT, "12", "34");
        assertNull(BambooKeyType.from("PROJ-PLAN-JOB"));
        assertNull(BambooKeyType.from("1-2-3"));
        assertNull(BambooKeyType.from(""));
        assertNull(BambooKeyType.from(null));
    }

    @Test
    void secretVariableRawFormKeyPartsAndEquality() {
        SecretVariable plain = new SecretVariable("vault", "db/creds/password");
        SecretVariable versioned = new SecretVariable("vault", "db/creds/password", "2");
        assertEquals("%vault:db/creds/password%", plain.getRaw());
        assertEquals("%vault:db/creds/password:2%", versioned.getRaw());
        assertEquals("db/creds", plain.getKeyStem());
        assertEquals("password", plain.getKeyLeaf());
        assertEquals("", new SecretVariable("vault", "token").getKeyStem());
        assertEquals("token", new SecretVariable("vault", "token").getKeyLeaf());
        assertArrayEquals(new String[0], new SecretVariable("vault", "").getKeyParts());

        assertEquals(plain, new SecretVariable("vault", "db/creds/password", "").setResolved("x"));
        assertEquals(plain.hashCode(), new SecretVariable("vault", "db/creds/password").setError("e").hashCode());
        assertNotEquals(plain, versioned);
    }

    @Test
    void settingIsTypedOnCreateAndOnSetValue() {
        Setting flag = Setting.create(1, "flag", null, "boolean", "TRUE");
        assertEquals(Boolean.TRUE, flag.getValue());
        flag.setValue("nonsense");
        assertEquals(Boolean.FALSE, flag.getValue());

        Setting timeout = Setting.createNew("timeout", null, "integer", "10");
        assertEquals(10, timeout.getValue());
        timeout.setValue(30);
        assertEquals(30, timeout.getValue());
        assertThrows(NumberFormatException.class, () -> timeout.setValue("abc"));

        assertEquals(1.5f, Setting.create(2, "f", "scope", "float", "1.5").getValue());
        assertEquals("text", Setting.create(3, "s", "", "string", "text").getValue());
        assertThrows(NotImplementedException.class, () -> Setting.create(4, "x", null, "date", "1"));
    }

    @Test
    void fromKeyRejectsUnknownKeys() {
        assertThrows(NotImplementedException.class, () -> SourceType.fromKey("HCV"));
        assertThrows(NotImplementedException.class, () -> SourceType.fromKey(null));
        assertThrows(NotImplementedException.class, () -> SettingType.fromKey("long"));
        assertThrows(NotImplementedException.class, () -> BambooType.fromKey("job"));
        assertThrows(NotImplementedException.class, () -> WebhookTriggerType.fromKey("never"));
    }
}
