/*
 * Checks a source DTO submitted from a form and returns field-level errors rather than throwing,
 * and also tells whether the requesting user is a system admin. validate runs the shared id, name
 * and type checks first; only when the type key matches a SourceType does it cast the DTO to that
 * kind and run the per-kind method. Each per-kind method appends to the same list, always checking
 * connection settings and checking credential fields only when withCredentials is true. Messages
 * come from the Translator by key, format tests come from the Validator, and the Serializer is
 * used only to parse Google credentials.
 */
package io.raldavio.smb.services.impl;

import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.google.common.base.Strings;
import com.oracle.bmc.OCID;
import com.oracle.bmc.http.signing.internal.PEMFileRSAPrivateKeySupplier;

import io.raldavio.smb.models.domain.source.SourceType;
import io.raldavio.smb.models.dto.FieldErrorDto;
import io.raldavio.smb.models.dto.source.AkvSourceDto;
import io.raldavio.smb.models.dto.source.AsmSourceDto;
import io.raldavio.smb.models.dto.source.CacSourceDto;
import io.raldavio.smb.models.dto.source.GsmSourceDto;
import io.raldavio.smb.models.dto.source.HcvSourceDto;
import io.raldavio.smb.models.dto.source.OcvSourceDto;
import io.raldavio.smb.models.dto.source.SourceDto;
import io.raldavio.smb.models.dto.source.TssSourceDto;
import io.raldavio.smb.models.external.aws.AwsCredentialType;
import io.raldavio.smb.models.external.google.GcpServiceAccountKey;
import io.raldavio.smb.models.external.hashicorp.HashiEngineType;
import io.raldavio.smb.services.MvcValidator;
import io.raldavio.smb.services.Serializer;
import io.raldavio.smb.services.Translator;
import io.raldavio.smb.services.Validator;
import io.raldavio.smb.utils.exceptions.SerializationException;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.NotImplementedException;
import org.springframework.beans.factory.annotation.Autowired;

import software.amazon.awssdk.regions.Region;

@BambooComponent("mvcValidator")
public class MvcValidatorImpl implements MvcValidator {

    /**
     * Translation keys handed to Translator.get; most messages take the field's display label as
     * an argument, such as ERR_EMPTY with "Name".
     */
    private static final String ERR_EMPTY = "error.is_empty";
    private static final String ERR_NOT_GUID = "error.not_guid";
    private static final String ERR_NOT_OCID = "error.not_ocid";
    private static final String ERR_DUPLICATE = "error.in_use";
    private static final String ERR_INVALID_URL = "error.invalid_url";
    private static final String ERR_SECRET_PATH = "error.secret_path";
    private static final String ERR_SECRET_PATH_V2 = "error.secret_path_v2";

    /**
     * Field identifiers stored in FieldErrorDto; each equals the DTO field it reports on, such as
     * model.rootUrl under rootUrl.
     */
    private static final String FIELD_ID = "id";
    private static final String FIELD_NAME = "name";
    private static final String FIELD_TYPE = "type";
    private static final String FIELD_ROOT_URL = "rootUrl";
    private static final String FIELD_SECRET_PATH = "secretPath";

    private final Serializer serializer;
    private final Translator translator;
    private final Validator validator;

    @Autowired
    public MvcValidatorImpl(Serializer serializer, Translator translator, Validator validator) {
        this.serializer = serializer;
        this.translator = translator;
        this.validator = validator;
    }

    @Override
    public boolean isSystemAdmin(UserManager userManager, HttpServletRequest request) {
        // A null profile makes the && short-circuit, so the request yields false without asking
        // isSystemAdmin about any user key.
        UserProfile userProfile = userManager.getRemoteUser(request);
        return userProfile != null && userManager.isSystemAdmin(userProfile.getUserKey());
    }

    /**
     * knownNames may be null to skip the duplicate check; isUpdate switches the id rule between
     * must-be-GUID and must-be-empty; the returned list is empty when every check passes.
     */
    @Override
    public List<FieldErrorDto> validate(SourceDto model, List<String> knownNames, boolean isUpdate, boolean withCredentials) {
        List<FieldErrorDto> errors = new ArrayList<>();

        validateSourceId(model, isUpdate, errors);

        validateSourceName(model, knownNames, errors);

        // Stops early when the type is missing or unknown, because the switch needs a key that
        // fromKey can resolve; id and name errors found so far are still returned.
        if (!isValidType(model, errors)) {
            return errors;
        }

        // Each cast needs the DTO's runtime class to match its type key; an HcvSourceDto carrying
        // the Azure key throws ClassCastException instead of adding an error.
        switch (SourceType.fromKey(model.type)) {
            case AZURE_KEYVAULT: validateAkvModel(errors, (AkvSourceDto) model, withCredentials); break;
            case HASHICORP_VAULT: validateHcvModel(errors, (HcvSourceDto) model, withCredentials); break;
            case AWS_SECRETS_MANAGER: validateAsmModel(errors, (AsmSourceDto) model, withCredentials); break;
            case GCP_SECRET_MANAGER: validateGsmModel(errors, (GsmSourceDto) model, withCredentials); break;
            case CYBERARK_CONJUR: validateCacModel(errors, (CacSourceDto) model, withCredentials); break;
            case ORACLE_VAULT: validateOcvModel(errors, (OcvSourceDto) model, withCredentials); break;
            case THYCOTIC_SECRET_SERVER: validateTssModel(errors, (TssSourceDto) model, withCredentials); break;
            // Reached only for a SourceType value that isValidType accepts but no case above
            // handles, so a new source kind needs a branch here.
            default: throw new NotImplementedException();
        }

        return errors;
    }

    /**
     * On update the id must pass the GUID check; on create it must be null or empty, so a create
     * request with id "x" gets error.should_be_empty.
     */
    private void validateSourceId(SourceDto model, boolean isUpdate, List<FieldErrorDto> errors) {
        final String IdDisplay = "Id";

        if (isUpdate) {
            if (!validator.isGuid(model.id)) {
                errors.add(new FieldErrorDto(FIELD_ID, translator.get(ERR_NOT_GUID, IdDisplay)));
            }
        } else {
            if (model.id != null && !model.id.isEmpty()) {
                errors.add(new FieldErrorDto(FIELD_ID, translator.get("error.should_be_empty", IdDisplay)));
            }
        }
    }

    /**
     * Format and duplicate checks are independent: an invalid name that is also in knownNames gets
     * two errors on the name field, while an empty name skips only the format check.
     */
    private void validateSourceName(SourceDto model, List<String> knownNames, List<FieldErrorDto> errors) {
        final String NameDisplay = "Name";

        // Check name
        if (Strings.isNullOrEmpty(model.name)) {
            errors.add(new FieldErrorDto(FIELD_NAME, translator.get(ERR_EMPTY, NameDisplay)));
        } else if (!validator.isAlphanumWithDash(model.name)) {
            errors.add(new FieldErrorDto(FIELD_NAME, translator.get("error.not_alphanum_dash", NameDisplay)));
        }

        // Check duplicates
        // - skip if no list of known names is passed
        // - check for duplicates in list
        if (knownNames != null && knownNames.contains(model.name)) {
            errors.add(new FieldErrorDto(FIELD_NAME, translator.get(ERR_DUPLICATE, NameDisplay)));
        }
    }

    /**
     * Adds exactly one error when it returns false: error.is_empty for a null or empty key,
     * error.invalid_value for a key matching no SourceType. The match is an exact, case-sensitive
     * equals over every enum value.
     */
    private boolean isValidType(SourceDto model, List<FieldErrorDto> errors) {
        final String TypeDisplay = "Type";

        if (Strings.isNullOrEmpty(model.type)) {
            errors.add(new FieldErrorDto(FIELD_TYPE, translator.get(ERR_EMPTY, TypeDisplay)));
            return false;
        }

        boolean isCorrectType = false;
        for (SourceType type: SourceType.values()) {
            if (type.getKey().equals(model.type)) {
                isCorrectType = true;
                break;
            }
        }

        if (!isCorrectType) {
            errors.add(new FieldErrorDto(FIELD_TYPE, translator.get("error.invalid_value", TypeDisplay)));
            return false;
        }

        return true;
    }

    /*
     * Azure Key Vault
     */
    private void validateAkvModel(List<FieldErrorDto> errors, AkvSourceDto model, boolean withCredentials) {
        // Tenant id
        if (!validator.isGuid(model.tenantId)) {
            // Tenant id and, with credentials, client id must both pass the GUID check; the vault
            // name has its own rule in Validator.
            errors.add(new FieldErrorDto("tenantId", translator.get(ERR_NOT_GUID, "Tenant Id")));
        }
        // Vault
        if (!validator.isValidAkvVaultName(model.vault)) {
            errors.add(new FieldErrorDto("vault", translator.get("error.akv_vault_name", "Vault")));
        }

        // Credentials: only checked when requested
        if (withCredentials) {
            // Client id
            if (!validator.isGuid(model.clientId)) {
                errors.add(new FieldErrorDto("clientId", translator.get(ERR_NOT_GUID, "Client Id")));
            }
            // Client secret
            if (Strings.isNullOrEmpty(model.clientSecret)) {
                // Client secret has no format rule; any non-empty string passes.
                errors.add(new FieldErrorDto("clientSecret", translator.get(ERR_EMPTY, "Client Secret")));
            }
        }
    }

    /*
     * Hashicorp Vault
     */
    private void validateHcvModel(List<FieldErrorDto> errors, HcvSourceDto model, boolean withCredentials) {
        // Root url
        if (!validator.isUrl(model.rootUrl)) {
            // error.invalid_url is translated without a label argument, unlike most messages here.
            errors.add(new FieldErrorDto(FIELD_ROOT_URL, translator.get(ERR_INVALID_URL)));
        }

        // Namespace: optional + check only if not empty
        if (!Strings.isNullOrEmpty(model.namespace) && !validator.isValidNamespace(model.namespace)) {
            errors.add(new FieldErrorDto("namespace", translator.get("error.namespace")));
        }

        // Auth Path
        if (!validator.isValidSecretPath(model.authPath)) {
            // Auth path has no empty guard, unlike namespace and secret path, so isValidSecretPath
            // alone decides whether an empty value passes.
            errors.add(new FieldErrorDto("authPath", translator.get(ERR_SECRET_PATH, "Auth Path")));
        }

        // Engine type
        try {
            // fromKey is called only to see whether it throws; its return value is not inspected,
            // and any exception counts as an invalid engine type.
            HashiEngineType.fromKey(model.engineType);
        } catch (Exception ex) {
            errors.add(new FieldErrorDto("engineType", translator.get("error.hcv_invalid_engine_type")));
        }

        // Engine path
        if (!validator.isValidSecretPath(model.enginePath)) {
            errors.add(new FieldErrorDto("enginePath", translator.get(ERR_SECRET_PATH, "Engine Path")));
        }

        // Secret path: optional + check only if not empty
        if (!Strings.isNullOrEmpty(model.secretPath) && !validator.isValidSecretPath(model.secretPath)) {
            errors.add(new FieldErrorDto(FIELD_SECRET_PATH, translator.get(ERR_SECRET_PATH, "Secret Path")));
        }

        // Credentials: only checked when requested
        if (withCredentials) {
            // Role Id
            if (!validator.isGuid(model.roleId)) {
                // Role id and secret id must pass the GUID check, not merely be non-empty.
                errors.add(new FieldErrorDto("roleId", translator.get(ERR_NOT_GUID, "Role Id")));
            }
            // Secret Id
            if (!validator.isGuid(model.secretId)) {
                errors.add(new FieldErrorDto("secretId", translator.get(ERR_NOT_GUID, "Secret Id")));
            }
        }
    }

    /*
     * AWS Secrets Manager
     */
    private void validateAsmModel(List<FieldErrorDto> errors, AsmSourceDto model, boolean withCredentials) {
        // Region
        try {
            // Region.of serves only as a check; its result is discarded and any exception it
            // throws rejects the region.
            Region.of(model.region);
        } catch (Exception ex) {
            errors.add(new FieldErrorDto("region", translator.get("error.aws_invalid_region")));
        }
        // Secret path: optional + check only if not empty
        if (!Strings.isNullOrEmpty(model.secretPath) && !validator.isValidSecretPath(model.secretPath)) {
            errors.add(new FieldErrorDto(FIELD_SECRET_PATH, translator.get(ERR_SECRET_PATH, "Secret Path")));
        }

        // Credentials: only checked when requested
        if (withCredentials) {
            // Credential type
            AwsCredentialType credentialType = null;
            // credentialType stays null when fromKey throws, and that path also adds the error.
            try {
                credentialType = AwsCredentialType.fromKey(model.credentialType);
            } catch (Exception ex) {
                errors.add(new FieldErrorDto("credentialType", translator.get("error.invalid_value", "Credentials")));
            }
            // A null type ends the method, since the key checks below depend on it; a null
            // returned by fromKey without an exception ends it with no error added.
            if (credentialType == null) {
                return;
            }

            // Access key
            if (credentialType == AwsCredentialType.EXPLICIT) {
                // - explicit access key id
                if (Strings.isNullOrEmpty(model.accessKeyId)) {
                    // Reached only for EXPLICIT; other credential types pass with both key fields
                    // empty.
                    errors.add(new FieldErrorDto("accessKeyId", translator.get(ERR_EMPTY, "Access Key Id")));
                }
                // - explicit secret access key
                if (Strings.isNullOrEmpty(model.secretAccessKey)) {
                    errors.add(new FieldErrorDto("secretAccessKey", translator.get(ERR_EMPTY, "Secret Access Key")));
                }
            }
        }
    }

    /*
     * Google Secret Manager
     */
    private void validateGsmModel(List<FieldErrorDto> errors, GsmSourceDto model, boolean withCredentials) {
        // Project id
        if (Strings.isNullOrEmpty(model.projectId)) {
            errors.add(new FieldErrorDto("projectId", translator.get(ERR_EMPTY, "Project Id")));
        }

        // Credentials: only checked when requested
        if (withCredentials) {
            // Empty and unparsable credentials both end in the same single error.credentials
            // message. The JSON is parsed into GcpServiceAccountKey only to prove that it
            // deserializes, and the result is dropped; only SerializationException is caught, so
            // any other exception from the serializer leaves validate.
            boolean isValid = true;
            if (Strings.isNullOrEmpty(model.credentials)) {
                isValid = false;
            } else {
                try {
                    serializer.deserialize(model.credentials, GcpServiceAccountKey.class);
                } catch (SerializationException ex) {
                    isValid = false;
                }
            }
            if (!isValid) {
                errors.add(new FieldErrorDto("credentials", translator.get("error.credentials")));
            }
        }
    }

    /*
     * CyberArk Conjur
     */
    private void validateCacModel(List<FieldErrorDto> errors, CacSourceDto model, boolean withCredentials) {
        // Root url
        if (!validator.isUrl(model.rootUrl)) {
            errors.add(new FieldErrorDto(FIELD_ROOT_URL, translator.get(ERR_INVALID_URL)));
        }
        // Account
        if (Strings.isNullOrEmpty(model.account)) {
            errors.add(new FieldErrorDto("account", translator.get(ERR_EMPTY, "Account")));
        }
        // Secret path: optional + check only if not empty
        if (!Strings.isNullOrEmpty(model.secretPath) && !validator.isValidSecretPath(model.secretPath)) {
            errors.add(new FieldErrorDto(FIELD_SECRET_PATH, translator.get(ERR_SECRET_PATH, "Secret Path")));
        }

        // Credentials: only checked when requested
        if (withCredentials) {
            // Login
            if (Strings.isNullOrEmpty(model.login)) {
                // Login must follow the secret-path rule, and the else-if keeps an empty login to
                // one error rather than two.
                errors.add(new FieldErrorDto("login", translator.get(ERR_EMPTY, "Login")));
            } else if (!validator.isValidSecretPath(model.login))  {
                errors.add(new FieldErrorDto("login", translator.get(ERR_SECRET_PATH, "Login")));
            }
            // API key
            if (Strings.isNullOrEmpty(model.apiKey)) {
                errors.add(new FieldErrorDto("apiKey", translator.get(ERR_EMPTY, "Api Key")));
            }
        }
    }

    /*
     * Oracle Cloud Infrastructure Vault
     */
    private void validateOcvModel(List<FieldErrorDto> errors, OcvSourceDto model, boolean withCredentials) {
        // Region
        try {
            // The Oracle Region is written fully qualified because Region already names the AWS
            // class imported above; any exception from fromRegionId marks the region invalid.
            com.oracle.bmc.Region.fromRegionId(model.regionId);
        } catch (Exception ex) {
            errors.add(new FieldErrorDto("regionId", translator.get("error.oci_invalid_region")));
        }
        // Tenancy id
        if (!OCID.isValid(model.tenancyId)) {
            // Tenancy, compartment, vault and, with credentials, user ids all use the OCI SDK's
            // identifier format check.
            errors.add(new FieldErrorDto("tenancyId", translator.get(ERR_NOT_OCID, "Tenancy Id")));
        }
        // Compartment id
        if (!OCID.isValid(model.compartmentId)) {
            errors.add(new FieldErrorDto("compartmentId", translator.get(ERR_NOT_OCID, "Compartment Id")));
        }
        // Vault id
        if (!OCID.isValid(model.vaultId)) {
            errors.add(new FieldErrorDto("vaultId", translator.get(ERR_NOT_OCID, "Vault Id")));
        }

        // Credentials: only checked when requested
        if (withCredentials) {
            // User id
            if (!OCID.isValid(model.userId)) {
                errors.add(new FieldErrorDto("userId", translator.get(ERR_NOT_OCID, "User Id")));
            }
            // Private key
            if (Strings.isNullOrEmpty(model.privateKey)) {
                errors.add(new FieldErrorDto("privateKey", translator.get(ERR_EMPTY, "Private Key")));
            } else {
                // Check if key can be loaded
                try {
                    // The key is loaded, not only tested for emptiness: its text is turned into
                    // UTF-8 bytes and a supplier is built from it, and any exception while doing
                    // so is reported as an invalid key.
                    ByteArrayInputStream privateKeyStream = new ByteArrayInputStream(model.privateKey.getBytes(StandardCharsets.UTF_8));
                    // A missing password is passed as a null passphrase, not as an empty array.
                    char[] passphraseCharacters = model.privateKeyPassword != null ? model.privateKeyPassword.toCharArray() : null;
                    new PEMFileRSAPrivateKeySupplier(privateKeyStream, passphraseCharacters);
                } catch (Exception ex) {
                    errors.add(new FieldErrorDto("privateKey", translator.get("error.private_key_invalid")));
                }
            }
            // Private key fingerprint
            if (!validator.isMD5(model.privateKeyFingerprint)) {
                // The fingerprint must only have the format isMD5 accepts; it is not compared with
                // the key loaded above.
                errors.add(new FieldErrorDto("privateKeyFingerprint", translator.get("error.not_md5", "Key Fingerprint")));
            }
        }
    }

    /*
     * Thycotic Secret Server
     */
    private void validateTssModel(List<FieldErrorDto> errors, TssSourceDto model, boolean withCredentials) {
        // Root url
        if (!validator.isUrl(model.rootUrl)) {
            errors.add(new FieldErrorDto(FIELD_ROOT_URL, translator.get(ERR_INVALID_URL)));
        }
        // Secret path: optional + check only if not empty
        if (!Strings.isNullOrEmpty(model.secretPath) && !validator.isValidSecretPathV2(model.secretPath)) {
            // Unlike the other kinds, this secret path uses isValidSecretPathV2 and its own
            // message key, so it follows a different path rule.
            errors.add(new FieldErrorDto(FIELD_SECRET_PATH, translator.get(ERR_SECRET_PATH_V2, "Secret Path")));
        }

        // Credentials: only checked when requested
        if (withCredentials) {
            // Username
            if (Strings.isNullOrEmpty(model.username)) {
                errors.add(new FieldErrorDto("username", translator.get(ERR_EMPTY, "Username")));
            }
            // Password
            if (Strings.isNullOrEmpty(model.password)) {
                // Username and password need only be non-empty.
                errors.add(new FieldErrorDto("password", translator.get(ERR_EMPTY, "Password")));
            }
        }
    }
}
