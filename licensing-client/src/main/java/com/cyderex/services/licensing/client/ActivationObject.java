/*
 * Parses a signed activation JSON and checks its RSA signature against a public key bundled on the
 * classpath. It then copies JSON keys into the private fields that share their names, and indexes
 * the configuration options, which arrive as a list of name/value objects, into a map. The
 * package-private getConfigurationOption reads that map. The caller's password is not read from
 * the JSON but is mixed into the signed text, so verification only succeeds with the password that
 * was signed. serialize stores the JSON as Base64, and deserialize rebuilds it through fromJson,
 * so every load verifies the signature again.
 */
package com.cyderex.services.licensing.client;

import com.google.common.base.Charsets;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.io.Files;
import com.google.common.io.Resources;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.parser.JSONParser;

import org.apache.commons.codec.binary.Base64;

public final class ActivationObject extends AbstractLicensingElement {

    /**
     * Kept verbatim so toJsonString returns exactly the received text, including keys this class
     * does not map.
     */
    private final String jsonString;
    private String username;
    private String serial;
    private Edition edition;
    private List<String> macAddresses;
    private Date expirationDate;
    private Date activationDate;
    private List<Map<String, String>> configurationOptions;
    /**
     * Built after the fields are set. Values come from each entry's "value" key and can be any
     * JSON type, such as a Boolean, despite the declared String map type.
     */
    private Map<String, Object> configurationOptionMap;

    /**
     * forLicenseServer selects which of the two bundled public keys verifies the signature.
     */
    public static ActivationObject fromJson(String json, String password, boolean forLicenseServer)
            throws LicensingException {
        return new ActivationObject(json, password, forLicenseServer);
    }

    private ActivationObject(String json, String password, boolean forLicenseServer) throws LicensingException {
        this.jsonString = json;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            JSONParser parser = new JSONParser(JSONParser.DEFAULT_PERMISSIVE_MODE);
            Object parsedObject = parser.parse(json);
            if (!(parsedObject instanceof JSONObject)) {
                throw new LicensingException("Unable to parse the activation:\n" + json, null, ErrorType.INVALID_ACTIVATION);
            }
            JSONObject jsonObject = (JSONObject) parsedObject;
            // Runs on the raw JSON before any field is copied. getStringToVerify casts
            // macAddresses and configurationOptions to JSONArray and iterates them, so if either
            // is missing the resulting exception is reported below as INVALID_ACTIVATION.
            verifySignature(jsonObject, password, forLicenseServer);
            // Each private field is looked up under its own name. A key whose JSON type does not
            // match the field type is skipped silently, so a numeric edition leaves edition null.
            for (Field f : getFields()) {
                Object value = jsonObject.get(f.getName());
                if (value == null) {
                    continue;
                }
                if (value instanceof String && f.getType() == String.class) {
                    f.set(this, value);
                } else if (value instanceof String && f.getType() == Date.class) {
                    // Parsed with the yyyy-MM-dd pattern in the JVM's default time zone, which
                    // gives midnight of that day. Trailing text after the date is ignored by
                    // parse.
                    f.set(this, new Date(sdf.parse((String) value).getTime()));
                } else if (value instanceof String && f.getType() == Edition.class) {
                    // An unknown edition name throws INVALID_EDITION, which the LicensingException
                    // catch rethrows unchanged.
                    f.set(this, Edition.fromExternalName((String) value));
                } else if (value instanceof JSONArray && f.getType() == List.class) {
                    JSONArray jsonArray = (JSONArray) value;
                    // ImmutableList.copyOf rejects null elements, so a null inside a JSON array
                    // fails the activation.
                    f.set(this, ImmutableList.copyOf(jsonArray));
                }
            }
            configurationOptionMap = Maps.newHashMap();
            // Non-null here: verifySignature has already iterated configurationOptions as an
            // array, and the field loop copied it.
            for (Map<String, String> entry : configurationOptions) {
                String key = entry.get("name");
                Object val = entry.get("value");
                // Entries with a missing or empty name are dropped. If a name repeats, the last
                // entry's value wins.
                if (!Strings.isNullOrEmpty(key)) {
                    configurationOptionMap.put(key, val);
                }
            }
        } catch (LicensingException e) {
            throw e;
        } catch (Throwable e) {
            throw new LicensingException("Activation failed", e, ErrorType.INVALID_ACTIVATION);
        }
    }

    public String getUsername() {
        return username;
    }

    public String getSerial() {
        return serial;
    }

    public Edition getEdition() {
        return edition;
    }

    public List<String> getMacAddresses() {
        return macAddresses;
    }

    /**
     * Returns a copy so callers cannot change the stored date. Returns null when the activation
     * had no expiration date.
     */
    public Date getExpirationDate() {
        if (expirationDate != null) {
            return new Date(expirationDate.getTime());
        }
        return null;
    }

    public Date getActivationDate() {
        if (activationDate != null) {
            return new Date(activationDate.getTime());
        }
        return null;
    }

    /**
     * Package private
     */
    Object getConfigurationOption(ConfigurationOption feature) {
        // Looks up by the constant's name, so option names in the JSON must match the enum
        // spelling exactly.
        return getConfigurationOption(feature.name());
    }

    /**
     * Package private
     */
    Object getConfigurationOption(String feature) {
        // Returns null both for an absent option and for an option whose value was null.
        return configurationOptionMap.get(feature);
    }

    private void verifySignature(JSONObject json, String password,
            boolean forLicenseServer) throws IOException, NoSuchAlgorithmException,
            InvalidKeySpecException, InvalidKeyException, SignatureException,
            LicensingException {
        String toVerify = getStringToVerify(json, password);
        PublicKey pk = loadPublicKey(forLicenseServer);
        // Verifies SHA1withRSA over the UTF-8 bytes of the joined text, against the Base64-decoded
        // "signature" value.
        Signature verifier = Signature.getInstance("SHA1withRSA");
        verifier.initVerify(pk);
        verifier.update(toVerify.getBytes("UTF-8"));
        byte[] sign = Base64.decodeBase64((String) json.get("signature"));
        if (!verifier.verify(sign)) {
            throw new LicensingException("Invalid signature", null,
                    ErrorType.INVALID_SIGNATURE);
        }
    }

    /**
     * Joins values with "|" in a fixed order, writing nulls as empty strings. The order is
     * username, the caller's password, serial, edition, each MAC address, the two dates as raw
     * strings, then the name and value of each option in array order. Example: "u","p","s","E",
     * one MAC "m", dates "d1" and "d2" and no options give "u|p|s|E|m|d1|d2".
     */
    private String getStringToVerify(JSONObject json, String password) {
        List<Object> fields = Lists.newArrayList();
        fields.add(json.get("username"));
        fields.add(password);
        fields.add(json.get("serial"));
        fields.add(json.get("edition"));
        JSONArray macAddressesJsonArray = (JSONArray) json.get("macAddresses");
        for (Object val : macAddressesJsonArray) {
            fields.add(val);
        }
        fields.add(json.get("expirationDate"));
        fields.add(json.get("activationDate"));
        JSONArray configurationOptionsJsonArray = (JSONArray) json.get("configurationOptions");
        for (Object val : configurationOptionsJsonArray) {
            Map<?, ?> entry = (Map<?, ?>) val;
            fields.add(entry.get("name"));
            fields.add(entry.get("value"));
        }
        // Values are joined through toString, so a Boolean option value true contributes "true".
        return Joiner.on("|").useForNull("").join(fields);
    }

    /**
     * Resources.getResource throws IllegalArgumentException if the key file is not on the
     * classpath beside this class, and the constructor reports that as INVALID_ACTIVATION.
     */
    private PublicKey loadPublicKey(boolean forLicenseServer) throws IOException,
            NoSuchAlgorithmException, InvalidKeySpecException {
        URL publicKeyUrl = Resources.getResource(getClass(),
                forLicenseServer ? "cyderex_licensing_server.public_key.der" : "cyderex_licensing.public_key.der");
        byte[] pk = Resources.toByteArray(publicKeyUrl);
        X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(pk);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        return keyFactory.generatePublic(publicKeySpec);
    }

    @Override
    public String toJsonString() throws LicensingException {
        return jsonString;
    }

    public void serialize(File file) throws IOException {
        // The stored copy drops any top-level password key. The signed text never reads that key,
        // so the file still verifies on load when the right password is given.
        serialize(tryRemovePassword(jsonString), file);
    }

    private static void serialize(String jsonAcivation, File file) throws IOException {
        byte[] bytes = jsonAcivation.getBytes(Charsets.UTF_8);
        // Chunked Base64 in the standard alphabet, not URL-safe. Decoding on read skips the line
        // breaks.
        byte[] encodedBytes = Base64.encodeBase64(bytes, true, false);
        String encoded = new String(encodedBytes, Charsets.UTF_8);
        File parent = file.getParentFile();
        // getParentFile is null for a bare file name, and the file is then written relative to the
        // working directory.
        if (parent != null) {
            parent.mkdirs();
        }
        Files.write(encoded, file, Charsets.UTF_8);
    }

    private static String tryRemovePassword(String jsonAcivation) {
        try {
            JSONParser parser = new JSONParser(JSONParser.DEFAULT_PERMISSIVE_MODE);
            Object parsedObject = parser.parse(jsonAcivation);
            if (!(parsedObject instanceof JSONObject)) {
                return jsonAcivation;
            }
            JSONObject jsonObject = (JSONObject) parsedObject;
            jsonObject.remove("password");
            // Re-serializing can change key order and formatting. Verification reads values by
            // key, so that does not affect the signature check.
            return jsonObject.toJSONString();
        } catch (Throwable e) {
            // If any parsing error occurs, we return the original string
            return jsonAcivation;
        }
    }

    public static ActivationObject deserialize(File file, String password, boolean forLicenseServer)
            throws IOException, LicensingException {
        // decodeBase64 skips characters outside the Base64 alphabet instead of failing, so damaged
        // content usually shows up later as a parse or signature error.
        String encoded = Files.toString(file, Charsets.UTF_8);
        byte[] encodedBytes = encoded.getBytes(Charsets.UTF_8);
        byte[] bytes = Base64.decodeBase64(encodedBytes);
        String jsonAcivation = new String(bytes, Charsets.UTF_8);
        return ActivationObject.fromJson(jsonAcivation, password, forLicenseServer);
    }
}
