/*
 * Wraps one Gson instance, built once, with HTML escaping off, lazy number parsing and a factory
 * for polymorphic sources. Any Gson runtime error becomes SerializationException, and so does a
 * null result from reading, so deserialize never returns null. The factory steps in only for the
 * declared types SourceDto and Source: on write it hands a subclass to that subclass's adapter,
 * and on read it parses a JSON tree, reads its type property and picks the concrete class through
 * concreteClass.
 */
package io.raldavio.smb.services.impl;

import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.ToNumberPolicy;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import io.raldavio.smb.models.domain.source.AkvSource;
import io.raldavio.smb.models.domain.source.AsmSource;
import io.raldavio.smb.models.domain.source.CacSource;
import io.raldavio.smb.models.domain.source.GsmSource;
import io.raldavio.smb.models.domain.source.HcvSource;
import io.raldavio.smb.models.domain.source.OcvSource;
import io.raldavio.smb.models.domain.source.Source;
import io.raldavio.smb.models.domain.source.SourceType;
import io.raldavio.smb.models.domain.source.TssSource;
import io.raldavio.smb.models.dto.source.AkvSourceDto;
import io.raldavio.smb.models.dto.source.AsmSourceDto;
import io.raldavio.smb.models.dto.source.CacSourceDto;
import io.raldavio.smb.models.dto.source.GsmSourceDto;
import io.raldavio.smb.models.dto.source.HcvSourceDto;
import io.raldavio.smb.models.dto.source.OcvSourceDto;
import io.raldavio.smb.models.dto.source.SourceDto;
import io.raldavio.smb.models.dto.source.TssSourceDto;
import io.raldavio.smb.services.Serializer;
import io.raldavio.smb.utils.exceptions.SerializationException;

import java.io.IOException;
import java.lang.reflect.Type;

/**
 * JSON on Gson; a {@link SourceDto} or {@link Source} is read as the concrete class its {@code type} names.
 */
@BambooComponent("serializer")
public class SerializerImpl implements Serializer {

    private final Gson gson = new GsonBuilder()
            .disableHtmlEscaping()
            .setObjectToNumberStrategy(ToNumberPolicy.LAZILY_PARSED_NUMBER)
            .registerTypeAdapterFactory(new SourceAdapterFactory())
            .create();

    @Override
    public String serialize(Object object) throws SerializationException {
        try {
            return gson.toJson(object);
        } catch (RuntimeException ex) {
            throw new SerializationException(ex.getMessage(), ex);
        }
    }

    @Override
    public <T> T deserialize(String json, Class<T> type) throws SerializationException {
        return deserialize(json, (Type) type);
    }

    @Override
    public <T> T deserialize(String json, Type type) throws SerializationException {
        final T result;
        try {
            result = gson.fromJson(json, type);
        } catch (RuntimeException ex) {
            throw new SerializationException(ex.getMessage(), ex);
        }
        // Gson gives null for empty or blank input and for a JSON null; these become an exception
        // here.
        if (result == null) {
            throw new SerializationException("No JSON content");
        }
        return result;
    }

    /**
     * @return The concrete class of the source type key, or null for an unknown key
     */
    private static Class<?> concreteClass(Class<?> base, String typeKey) {
        final SourceType type;
        try {
            // Any RuntimeException from fromKey becomes a null result, leaving the caller to
            // decide between failing and falling back.
            type = SourceType.fromKey(typeKey);
        } catch (RuntimeException ex) {
            return null;
        }
        // Only SourceDto selects DTO classes; the factory passes no base other than SourceDto or
        // Source.
        final boolean dto = base == SourceDto.class;
        switch (type) {
            case AZURE_KEYVAULT: return dto ? AkvSourceDto.class : AkvSource.class;
            case HASHICORP_VAULT: return dto ? HcvSourceDto.class : HcvSource.class;
            case AWS_SECRETS_MANAGER: return dto ? AsmSourceDto.class : AsmSource.class;
            case GCP_SECRET_MANAGER: return dto ? GsmSourceDto.class : GsmSource.class;
            case CYBERARK_CONJUR: return dto ? CacSourceDto.class : CacSource.class;
            case ORACLE_VAULT: return dto ? OcvSourceDto.class : OcvSource.class;
            case THYCOTIC_SECRET_SERVER: return dto ? TssSourceDto.class : TssSource.class;
            default: return null;
        }
    }

    /**
     * Reads the base source classes by their type key and writes any source by its runtime class.
     */
    private static final class SourceAdapterFactory implements TypeAdapterFactory {
        @Override
        @SuppressWarnings("unchecked")
        public <T> TypeAdapter<T> create(final Gson gson, final TypeToken<T> token) {
            final Class<?> base = token.getRawType();
            // Null lets Gson use its other adapters for every other type, including the concrete
            // subclasses, so reading or writing a subclass never comes back into this factory.
            if (base != SourceDto.class && base != Source.class) {
                return null;
            }
            // getDelegateAdapter needs this factory to skip it and return the plain reflective
            // adapter of the base class.
            final TypeAdapterFactory self = this;
            return new TypeAdapter<T>() {
                @Override
                public void write(JsonWriter out, T value) throws IOException {
                    // A null or a plain base-class value uses the reflective adapter; a subclass
                    // uses its own adapter so its extra fields are written too.
                    if (value == null || value.getClass() == base) {
                        gson.getDelegateAdapter(self, token).write(out, value);
                    } else {
                        ((TypeAdapter<Object>) gson.getAdapter(value.getClass())).write(out, value);
                    }
                }

                @Override
                public T read(JsonReader in) throws IOException {
                    // Reading the whole value into a tree first lets the type property be
                    // inspected before the target class is chosen, wherever it appears in the
                    // object.
                    final JsonElement tree = gson.getAdapter(JsonElement.class).read(in);
                    if (tree == null || tree.isJsonNull()) {
                        return null;
                    }
                    if (!tree.isJsonObject()) {
                        throw new JsonParseException("A source must be a JSON object");
                    }
                    final JsonElement typeKey = ((JsonObject) tree).get("type");
                    // A missing type, or one that is an object or array, is treated like an
                    // unknown key.
                    Class<?> concrete = typeKey != null && typeKey.isJsonPrimitive()
                            ? concreteClass(base, typeKey.getAsString()) : null;
                    if (concrete == null) {
                        // A Source must name a known type, while a SourceDto without one falls
                        // back to a bare SourceDto, e.g. {"type":"x"} reads as SourceDto with only
                        // the base fields.
                        if (base == Source.class) {
                            throw new JsonParseException("Unknown source type");
                        }
                        return gson.getDelegateAdapter(self, token).fromJsonTree(tree);
                    }
                    // E.g. for a Source whose type is the key of HASHICORP_VAULT the tree is read
                    // as an HcvSource by that class's own adapter.
                    return (T) gson.getAdapter(concrete).fromJsonTree(tree);
                }
            };
        }
    }
}
